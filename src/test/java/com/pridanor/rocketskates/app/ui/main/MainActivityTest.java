/*
 * Robolectric tests of the main screen for a signed-in user opened with AppStart.openMainAs. They
 * cover the four tabs, the status page chosen by the connected skates' name, the ranking list and
 * its profile screen, the profile and settings pages, the distance-unit dialog, and logging out.
 * Tests turn the pager from AppStart.mainPager, send broadcasts, then read views and the static
 * fields of AppState. Because those fields outlive a test, tearDown clears the ones the tests set
 * after stopping the app.
 */
package com.pridanor.rocketskates.app.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.parse.ParseUser;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.AppStart;
import com.pridanor.rocketskates.app.Backends;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.login.LoginActivity;
import com.pridanor.rocketskates.app.ui.main.dashboard.NoDevFragment;
import com.pridanor.rocketskates.app.ui.main.dashboard.RocketskatesStatusFragment;
import com.pridanor.rocketskates.app.ui.main.dashboard.StatusFragment;
import com.pridanor.rocketskates.app.ui.main.ranking.UserProfileActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * AppState fields are static and stay set across tests in the same run, so the device name and
     * fragment index go back to null and 0 here.
     */
    @After
    public void tearDown() {
        AppStart.stop();
        AppState.lastDeviceName = null;
        AppState.mFragmentToShow = 0;
    }

    private static Fragment statusChild(MainActivity main) {
        // The status page is a child fragment of the fragment in main_container. It is found by
        // the nodevFragment id whichever class currently fills it.
        FragmentManager pages = main.getSupportFragmentManager().findFragmentById(R.id.main_container).getChildFragmentManager();
        return pages.findFragmentById(R.id.nodevFragment);
    }

    @Test
    public void mainShowsFourTabsStartingWithTheStatusPage() throws Exception {
        MainActivity main = AppStart.openMainAs(Backends.uniqueName("kim"), 0);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(main.getString(R.string.tab_status), tabs.getTabAt(0).getText());
        assertEquals(main.getString(R.string.tab_settings), tabs.getTabAt(3).getText());
        // With no skates connected, the first page holds NoDevFragment.
        assertTrue(statusChild(main) instanceof NoDevFragment);
    }

    @Test
    public void statusPageFollowsTheConnectedSkatesKind() throws Exception {
        MainActivity main = AppStart.openMainAs(Backends.uniqueName("lee"), 0);
        // Paired by index with pages: "R1" and "TS3" expect RocketskatesStatusFragment and "B2"
        // expects StatusFragment. The name must be set before the broadcast, which makes the page
        // read it.
        String[] names = {"R1", "B2", "TS3"};
        Class<?>[] pages = {RocketskatesStatusFragment.class, StatusFragment.class, RocketskatesStatusFragment.class};
        for (int i = 0; i < names.length; i++) {
            AppState.lastDeviceName = names[i];
            main.sendBroadcast(new Intent(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED));
            // Runs the queued broadcast so the child fragment is swapped before it is checked.
            AppStart.idle();
            assertTrue(names[i] + " shows " + pages[i].getSimpleName(), pages[i].isInstance(statusChild(main)));
        }
    }

    @Test
    public void rankingListsRidersByMileageWithTheUsersPlace() throws Exception {
        // first is signed up with top + 1 and the current user with top, so first is expected to
        // rank above and the user's place to read "2".
        double top = System.currentTimeMillis();
        String first = Backends.uniqueName("max");
        Backends.signUp(first, top + 1);
        ParseUser.logOut();
        MainActivity main = AppStart.openMainAs(Backends.uniqueName("ned"), top);
        // Page 1 is the ranking page. Its data comes from the server, so both the rank text and
        // the list are waited on.
        AppStart.mainPager(main).setCurrentItem(1);
        AppStart.idle();

        TextView rank = (TextView) main.findViewById(R.id.rank_text);
        Backends.await(() -> "2".equals(rank.getText().toString()));
        ListView list = (ListView) main.findViewById(R.id.rankings_list);
        Backends.await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
        // The list is given a size before its rows are built and clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        String top1 = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.user_name_text)).getText().toString();
        String top2 = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.user_name_text)).getText().toString();
        assertEquals(first, top1);
        // Rows follow the ranking order: first in row 0 and the signed-in user in row 1.
        assertEquals(ParseUser.getCurrentUser().getUsername(), top2);

        // The leader's profile: no friend row or buttons, and no skate badge for a user with no skate.
        list.performItemClick(null, 0, 0);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // Robolectric does not start the profile itself, so it is built from the intent the row
        // click queued.
        UserProfileActivity leader = Robolectric.buildActivity(UserProfileActivity.class, profile).setup().get();
        assertEquals(first, ((TextView) leader.findViewById(R.id.account_user_name_text)).getText().toString());
        assertFalse(leader.findViewById(R.id.user_image).isShown());
        assertFalse(leader.findViewById(R.id.invite_to_chat).isShown());
        assertFalse(leader.findViewById(R.id.request_agree_button).isShown());
        assertNull(((ImageView) leader.findViewById(R.id.account_rs)).getDrawable());

        // Android brings the profile back in a new process, where no ranking list named the user.
        AppState.topUser = null;
        // create with a non-null Bundle acts like a restore, and with topUser cleared the screen
        // is expected to finish at once.
        assertTrue(Robolectric.buildActivity(UserProfileActivity.class, profile).create(new Bundle()).get().isFinishing());
    }

    @Test
    public void rankingAnswerForAPageAlreadyLeftLeavesItsListsEmpty() throws Exception {
        MainActivity main = AppStart.openMainAs(Backends.uniqueName("pat"), 0);
        ViewPager pages = AppStart.mainPager(main);
        // Jumps straight to page 3 without smooth scrolling and lets queued work run before the
        // ranking page is brought near.
        pages.setCurrentItem(3, false);
        AppStart.settle();
        // The ranking page comes into reach and asks; the user turns away before the answer.
        pages.setCurrentItem(2, false);
        pages.setCurrentItem(3, false);
        // Gives the server time to answer after the user has turned back to page 3. settle then
        // runs any callback the answer queued.
        Thread.sleep(1500);
        AppStart.settle();
        // The late answer is expected to be dropped: no rankings stored and loadingdone still
        // false.
        assertTrue(AppState.allrankings.isEmpty());
        assertFalse(AppState.loadingdone);
    }

    @Test
    public void profilePageShowsNoSkateBadgeForAUserWithNoSkate() throws Exception {
        MainActivity main = AppStart.openMainAs(Backends.uniqueName("pam"), 0);
        AppStart.mainPager(main).setCurrentItem(2);
        AppStart.idle();
        // The signed-in user has no skates, so both badge images are expected to have no drawable.
        assertNull(((ImageView) main.findViewById(R.id.account_rs)).getDrawable());
        assertNull(((ImageView) main.findViewById(R.id.account_blink)).getDrawable());
    }

    @Test
    public void settingsAndProfilePagesShowNoRowsThatDoNothingThere() throws Exception {
        MainActivity main = AppStart.openMainAs(Backends.uniqueName("ria"), 0);
        AppStart.mainPager(main).setCurrentItem(3);
        AppStart.idle();
        // Page 3 is settings. Only the distance-unit row is shown; the notification and about rows
        // are expected hidden.
        assertTrue(main.findViewById(R.id.distance_unit_row).isShown());
        assertFalse(main.findViewById(R.id.notification_row).isShown());
        assertFalse(main.findViewById(R.id.about_row).isShown());
        // The profile page's own views, apart from the ranking page's alongside.
        android.view.View profile = (android.view.View) main.findViewById(R.id.profile_gender).getParent();
        assertFalse(profile.findViewById(R.id.user_image).isShown());
        assertFalse(profile.findViewById(R.id.user_location_text).isShown());
    }

    @Test
    public void distanceUnitChosenOnTheSettingsPageIsStored() throws Exception {
        MainActivity main = AppStart.openMainAs(Backends.uniqueName("quy"), 0);
        AppStart.mainPager(main).setCurrentItem(3);
        AppStart.idle();
        main.findViewById(R.id.distance_unit_row).performClick();
        // The unit row's click is expected to open this dialog; choosing km and pressing the
        // positive button stores the choice.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.radio_km)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();

        assertEquals(main.getString(R.string.settingsfragment_km), ((TextView) main.findViewById(R.id.distance_unit)).getText().toString());
        // The default passed is true, so a missing USE_MILE key would fail the check just as a
        // stored true would.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.pridanor.rocketskates.app.pref.user_pref", 0).getBoolean("USE_MILE", true));
    }

    @Test
    public void logOutReturnsToLoginWithTheTokenCleared() throws Exception {
        MainActivity main = AppStart.openMainAs(Backends.uniqueName("oz"), 0);
        AppStart.mainPager(main).setCurrentItem(3);
        AppStart.idle();
        main.findViewById(R.id.logout_button).performClick();
        // peekNextStartedActivity leaves the intent in the queue, so the next line can still take
        // it.
        Backends.await(() -> shadowOf(main).peekNextStartedActivity() != null);

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        // Log-out is expected to clear all three places the session lives: the Parse current user,
        // AppState.loginToken and the SAVED_TOKEN preference.
        assertNull(AppState.loginToken);
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.pridanor.rocketskates.app.pref.user_pref", 0).getString("SAVED_TOKEN", null));
    }

    @Test
    public void logOutEndsAlsoWhenTheUserLeftBeforeParseAnswered() throws Exception {
        // Backends.signUp leaves the new user current, so launching the app queues the main
        // screen's intent. The controller is kept so the screen can be destroyed mid log-out.
        Backends.signUp(Backends.uniqueName("ove"), 0);
        Intent start = shadowOf(AppStart.launch().get()).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        MainActivity main = controller.get();
        AppStart.mainPager(main).setCurrentItem(3);
        AppStart.idle();
        main.findViewById(R.id.logout_button).performClick();
        // The screen is torn down right after the click, before Parse answers. The log-out must
        // still open login and clear the stored token.
        controller.pause().stop().destroy();

        Backends.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.pridanor.rocketskates.app.pref.user_pref", 0).getString("SAVED_TOKEN", null));
    }
}
