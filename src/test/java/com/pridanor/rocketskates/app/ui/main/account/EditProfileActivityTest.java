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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
        AppStart.mainPager(main).setCurrentItem(3);
        AppStart.idle();
        main.findViewById(R.id.profile_row).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
    }

    private static ParseUser onServer() throws Exception {
        return ParseQuery.getQuery(ParseUser.class).get(ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void weightIsSavedToParseAndShownAgain() throws Exception {
        EditProfileActivity edit = openFromSettings(AppStart.openMainAs(Backends.uniqueName("pia"), 0));
        edit.findViewById(R.id.weight_row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.weight_text)).setText("160");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        Backends.await(() -> onServer().getNumber("weight") != null && onServer().getNumber("weight").intValue() == 160);
        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        assertEquals("160" + again.getString(R.string.editprofileactivity_lbs),
                ((TextView) again.findViewById(R.id.weight_text)).getText().toString());
    }

    @Test
    public void pickedAndCroppedPhotoIsSavedAsAParseFile() throws Exception {
        EditProfileActivity edit = openFromSettings(AppStart.openMainAs(Backends.uniqueName("quin"), 0));
        edit.findViewById(R.id.user_row).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        AppStart.idle();

        // The gallery hands back a picture.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        File picture = new File(edit.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(600, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        // The crop screen writes its square into the file it was given.
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(bitmap, 0, 0, 500, 500).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

        Backends.await(() -> onServer().getParseFile("photo") != null);
        assertNotNull(onServer().getParseFile("photo").getData());
    }
}
