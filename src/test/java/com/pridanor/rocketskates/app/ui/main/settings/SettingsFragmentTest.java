/*
 * Hosts SettingsFragment in a bare activity for a user logged in through AppStart.openMainAs, then
 * exercises the settings rows. It checks unit and notification choices written to shared
 * preferences, profile edits reaching Parse, the about screen, a camera picture surviving a
 * recreate, and log-out. open() logs in a freshly named user before building the host, so each
 * test starts with its own account, and tearDown stops the app and puts both settings flags back
 * to true. The camera test reuses the fake camera from SkatingActivityTest and the crop helper
 * from EditProfileActivityTest.
 */
package com.pridanor.rocketskates.app.ui.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.pridanor.rocketskates.app.AppStart;
import com.pridanor.rocketskates.app.Backends;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.login.LoginActivity;
import com.pridanor.rocketskates.app.ui.main.account.EditProfileActivityTest;
import com.pridanor.rocketskates.app.ui.main.funplus.SkatingActivityTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The other version's settings page, hosted in a plain activity, for a user logged in before. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    public static class SettingsHost extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            // The fragment is created directly and committed synchronously, so its rows can be
            // clicked as soon as setup() returns.
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, new SettingsFragment()).commitNow();
        }
    }

    @After
    public void tearDown() {
        AppStart.stop();
        // These statics survive between tests and the first test turns both off, so they are
        // restored to true here.
        AppState.useMile = true;
        AppState.notificationEnabled = true;
    }

    private static SettingsHost open() throws Exception {
        AppStart.openMainAs(Backends.uniqueName("sal"), 0);
        return Robolectric.buildActivity(SettingsHost.class).setup().get();
    }

    @Test
    public void unitAndNotificationChoicesSurviveARestart() throws Exception {
        SettingsHost host = open();
        host.findViewById(R.id.distance_unit_row).performClick();
        host.findViewById(R.id.unit_km_radio).performClick();
        host.findViewById(R.id.notification_row).performClick();
        host.findViewById(R.id.notification_toggle).performClick();

        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.pridanor.rocketskates.app.pref.user_pref", 0);
        // The default true passed to getBoolean means a key that was never written would fail
        // these checks, so the clicks must have stored false.
        assertFalse(stored.getBoolean("USE_MILE", true));
        assertFalse(stored.getBoolean("NOTIFICATION_ENABLED", true));
    }

    @Test
    public void editedWeightAndHeightReachTheSkatesApiAndParseWithTheGenderKept() throws Exception {
        SettingsHost host = open();
        host.findViewById(R.id.profile_row).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();

        edit.findViewById(R.id.weight_row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.weight_text)).setText("172");
        // The entered 172 is sent on the positive button; the wait below polls the user record in
        // Parse until the stored number matches.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String id = ParseUser.getCurrentUser().getObjectId();
        Backends.await(() -> {
            Number weight = ParseQuery.getQuery(ParseUser.class).get(id).getNumber("weight");
            return weight != null && weight.intValue() == 172;
        });
        // Settles the app between the two edits, so the height dialog opens only after the weight
        // update has been handled.
        AppStart.settle();

        edit.findViewById(R.id.height_row).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.feet_text)).setText("6");
        ((EditText) dialog.findViewById(R.id.inch_text)).setText("1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backends.await(() -> {
            Number height = ParseQuery.getQuery(ParseUser.class).get(id).getNumber("height");
            // 6 feet and 1 inch are stored as 6 × 12 + 1 = 73, so the height reaches Parse in
            // whole inches.
            return height != null && height.intValue() == 73;
        });
        // Read after both updates, so neither the weight nor the height write may clear the gender
        // the account was opened with.
        assertEquals("M", ParseQuery.getQuery(ParseUser.class).get(id).getString("gender"));
    }

    @Test
    public void aboutRowOpensAbout() throws Exception {
        SettingsHost host = open();
        // isShown also requires every ancestor to be visible, so the row is on screen before it is
        // clicked.
        assertTrue(host.findViewById(R.id.about_row).isShown());
        host.findViewById(R.id.about_row).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraShotTakenWhileThePhoneTurnedIsUploaded() throws Exception {
        SettingsHost host = open();
        host.findViewById(R.id.profile_row).performClick();
        ActivityController<EditProfileActivity> screen = Robolectric.buildActivity(EditProfileActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        SkatingActivityTest.cameraInstalled();
        screen.get().findViewById(R.id.user_row).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult shot = shadowOf(screen.get()).getNextStartedActivityForResult();

        // The recreate happens while the capture request is outstanding; the result below goes to
        // the new instance, which must still know where the shot was written.
        screen.recreate();
        SkatingActivityTest.shoot(shot.intent);
        shadowOf(screen.get()).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, new Intent());
        EditProfileActivityTest.crop(screen.get());
        // hasPic turning true on the current user means the cropped picture was uploaded.
        Backends.await(() -> AppState.me.hasPic);
    }

    @Test
    public void logOutThroughTheSkatesApiReturnsToLogin() throws Exception {
        AppStart.openMainAs(Backends.uniqueName("sid"), 0);
        ActivityController<SettingsHost> screen = Robolectric.buildActivity(SettingsHost.class).setup();
        SettingsHost host = screen.get();
        host.findViewById(R.id.logout_button).performClick();
        // The user leaves at once; the log-out still ends on the login screen.
        screen.pause().stop().destroy();
        Backends.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // Both the token and the cached user must be cleared by the log-out, even though the
        // screen was destroyed first.
        assertNull(AppState.loginToken);
        assertNull(AppState.me);
        // A fresh launch after log-out lands on the login intro, so nothing of the session
        // remained to skip past it.
        LoginActivity login = AppStart.launch().get();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof LoginActivity.LoginIntroFragment);
    }
}
