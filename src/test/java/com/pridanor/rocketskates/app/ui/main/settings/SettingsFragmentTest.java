package com.pridanor.rocketskates.app.ui.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.pridanor.rocketskates.app.AppStart;
import com.pridanor.rocketskates.app.Backends;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Local;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The other version's settings page, hosted in a plain activity, for a user logged in before. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    public static class SettingsHost extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, new SettingsFragment()).commitNow();
        }
    }

    @After
    public void tearDown() {
        AppStart.stop();
        AppState.useMile = true;
        AppState.notificationEnabled = true;
    }

    /** The token the app kept from its log-in is the Parse session's (LoginActivity stores it). */
    private static SettingsHost open() throws Exception {
        AppStart.openMainAs(Backends.uniqueName("sal"), 0);
        AppState.loginToken = ParseUser.getCurrentUser().getSessionToken();
        return Robolectric.buildActivity(SettingsHost.class).setup().get();
    }

    @Test
    public void unitAndNotificationChoicesSurviveARestart() throws Exception {
        SettingsHost host = open();
        host.findViewById(R.id.distance_unit_row).performClick();
        host.findViewById(R.id.unit_km_radio).performClick();
        host.findViewById(R.id.notification_row).performClick();
        host.findViewById(R.id.notification_toggle).performClick();

        AppState.useMile = true;
        AppState.notificationEnabled = true;
        Local.loadUserPref(RuntimeEnvironment.getApplication());
        assertFalse(AppState.useMile);
        assertFalse(AppState.notificationEnabled);
    }

    @Test
    public void editedWeightReachesTheSkatesApiAndParse() throws Exception {
        SettingsHost host = open();
        host.findViewById(R.id.profile_row).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();

        edit.findViewById(R.id.weight_row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.weight_text)).setText("172");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String id = ParseUser.getCurrentUser().getObjectId();
        Backends.await(() -> {
            Number weight = ParseQuery.getQuery(ParseUser.class).get(id).getNumber("weight");
            return weight != null && weight.intValue() == 172;
        });
    }

    @Test
    public void aboutRowOpensAbout() throws Exception {
        SettingsHost host = open();
        host.findViewById(R.id.about_row).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutThroughTheSkatesApiReturnsToLogin() throws Exception {
        SettingsHost host = open();
        host.findViewById(R.id.logout_button).performClick();
        Backends.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertNull(AppState.loginToken);
        assertNull(AppState.me);
    }
}
