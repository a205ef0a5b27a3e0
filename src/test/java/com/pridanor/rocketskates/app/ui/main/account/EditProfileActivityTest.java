/*
 * Robolectric tests of the edit-profile screen opened from the settings page's profile row. They
 * check that a new weight reaches the Parse server and shows again, and that a photo picked from
 * the gallery or shot with the camera, cropped, is stored as the user's photo file. The crop step
 * is played by crop, which answers the screen's crop request by writing a square JPEG into the
 * output file it named. onServer reads the user back from the server so the checks see what was
 * saved, not the local copy.
 */
package com.pridanor.rocketskates.app.ui.main.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.pridanor.rocketskates.app.AppStart;
import com.pridanor.rocketskates.app.Backends;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.ui.main.MainActivity;
import com.pridanor.rocketskates.app.ui.main.funplus.SkatingActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    @After
    public void tearDown() {
        AppStart.stop();
    }

    /** Edit profile as the settings page's profile row opens it. */
    private static EditProfileActivity openFromSettings(MainActivity main) {
        return openScreenFromSettings(main).get();
    }

    private static ActivityController<EditProfileActivity> openScreenFromSettings(MainActivity main) {
        // Page 3 is settings. Its profile row is expected to start EditProfileActivity, which is
        // then built from that intent.
        AppStart.mainPager(main).setCurrentItem(3);
        AppStart.idle();
        main.findViewById(R.id.profile_row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is returned, not just the activity, so a test can recreate the screen.
        return Robolectric.buildActivity(EditProfileActivity.class, intent).setup();
    }

    /** The crop screen writes its square into the file it was given. */
    public static void crop(Activity edit) throws Exception {
        // Must run only after the screen has started its crop request. The file written there is
        // read back through getPath, so the output uri must be a file uri.
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            // A 500 by 500 blue JPEG at quality 90 stands for the cropped square; it is written to
            // the same file the screen asked for.
            Bitmap square = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
            square.eraseColor(Color.BLUE);
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result names the same output uri, as a crop screen would hand back.
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    private static void photoSaved() throws Exception {
        // The photo field appears on the server only after the upload, so it is waited on. getData
        // then fetches the file's bytes, which must exist.
        Backends.await(() -> onServer().getParseFile("photo") != null);
        assertNotNull(onServer().getParseFile("photo").getData());
    }

    private static ParseUser onServer() throws Exception {
        // Fetches the current user again by objectId from the server instead of reading the cached
        // current user's fields.
        return ParseQuery.getQuery(ParseUser.class).get(ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void weightIsSavedToParseAndShownAgain() throws Exception {
        EditProfileActivity edit = openFromSettings(AppStart.openMainAs(Backends.uniqueName("pia"), 0));
        edit.findViewById(R.id.weight_row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.weight_text)).setText("160");
        // "160" typed in the weight dialog and confirmed should reach the server as the number
        // 160.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        Backends.await(() -> onServer().getNumber("weight") != null && onServer().getNumber("weight").intValue() == 160);
        // A fresh screen built without an intent must show the saved weight followed by the lbs
        // unit string, e.g. "160" plus that suffix.
        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals("160" + again.getString(R.string.editprofileactivity_lbs),
                ((TextView) again.findViewById(R.id.weight_text)).getText().toString());
    }

    @Test
    public void pickedAndCroppedPhotoIsSavedAsAParseFile() throws Exception {
        EditProfileActivity edit = openFromSettings(AppStart.openMainAs(Backends.uniqueName("quin"), 0));
        edit.findViewById(R.id.user_row).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the photo menu is the gallery pick; item 1, used below, is the camera.
        menu.getListView().performItemClick(null, 0, 0);
        AppStart.idle();

        // The gallery hands back a picture.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        File picture = new File(edit.getCacheDir(), "picked.png");
        // A 600 by 500 PNG in the cache directory stands for the picked picture. Its file uri is
        // returned as the result's data, after which the screen is expected to ask for a crop.
        Bitmap bitmap = Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        crop(edit);
        photoSaved();
    }

    @Test
    public void cameraShotTakenWhileThePhoneTurnedIsCroppedAndSaved() throws Exception {
        ActivityController<EditProfileActivity> screen = openScreenFromSettings(AppStart.openMainAs(Backends.uniqueName("rob"), 0));
        SkatingActivityTest.cameraInstalled();
        screen.get().findViewById(R.id.user_row).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        AppStart.idle();
        // The camera request is taken before the screen is recreated, because its request code is
        // needed to answer the new instance.
        ShadowActivity.IntentForResult shot = shadowOf(screen.get()).getNextStartedActivityForResult();

        // Recreating the activity plays a turn of the phone while the camera is open. The result
        // then goes to the new instance, which must still carry the flow on to the crop.
        screen.recreate();
        SkatingActivityTest.shoot(shot.intent);
        // The camera answers with an empty intent. The picture is whatever shoot wrote for the
        // shot's own intent.
        shadowOf(screen.get()).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, new Intent());
        crop(screen.get());
        photoSaved();
    }
}
