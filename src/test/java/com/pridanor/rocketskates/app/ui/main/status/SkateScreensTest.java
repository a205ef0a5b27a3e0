/*
 * Starts the skate screens on their own, each hosted or built the way its caller starts it, and
 * checks them against SkateStandIn skates through the connect helpers in ConnectActivityTest.
 * Readings flow from the simulated skate through AppService into the views, where tests wait with
 * until or Backends.await for battery, state and mode texts. Commands go back through dialog
 * clicks, the mode wheel or the joystick, and the test then reads what the skate received.
 * assertFamilyRecorded follows a connection to the user's record in Parse and then through the
 * main pager to the profile badge and the ranking list. tearDown disconnects and stops after every
 * test, since service and skate state outlive a single test.
 */
package com.pridanor.rocketskates.app.ui.main.status;

import static com.pridanor.rocketskates.app.ui.status.ConnectActivityTest.connectedTo;
import static com.pridanor.rocketskates.app.ui.status.ConnectActivityTest.mainWithBluetooth;
import static com.pridanor.rocketskates.app.ui.status.ConnectActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.pridanor.rocketskates.app.AppStart;
import com.pridanor.rocketskates.app.Backends;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.login.SetupActivity;
import com.pridanor.rocketskates.app.ui.main.MainActivity;
import com.pridanor.rocketskates.app.ui.main.dashboard.DashboardFragment;
import com.pridanor.rocketskates.app.ui.main.home.HomeFragment;
import com.pridanor.rocketskates.app.ui.main.r5control.R5ControlActivity;
import com.pridanor.rocketskates.app.ui.status.ConnectActivityTest;
import com.pridanor.rocketskates.stubs.SkateStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The other version's skate screens, each started as a caller would start it. */
@RunWith(RobolectricTestRunner.class)
public class SkateScreensTest {

    /** A plain activity hosting the dashboard, as its caller must: it takes its interactions. */
    public static class DashboardHost extends AppCompatActivity implements DashboardFragment.OnFragmentInteractionListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            // The fragment is committed synchronously so the mode, battery and Bluetooth views
            // exist once setup() returns.
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, DashboardFragment.newInstance()).commitNow();
        }

        /**
         * Interactions are accepted and dropped; the tests only read the dashboard's own views.
         */
        @Override
        public void onFragmentInteraction(Uri uri) {
        }
    }

    /** A plain activity hosting the home page. */
    public static class HomeHost extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, new HomeFragment()).commitNow();
        }
    }

    @After
    public void tearDown() throws Exception {
        ConnectActivityTest.disconnectAndStop();
    }

    /**
     * The family the skate told, where the user's pages read it: in Parse, as the profile page's
     * badge, and as a row in that family's ranking tab (the ranking page asks again when it is
     * made anew, after a turn to the last page).
     */
    private static void assertFamilyRecorded(MainActivity main, String family, int badge, int tab, int listId) throws Exception {
        // The user name drives every check below: the Parse query, then the ranking row whose name
        // text must match it.
        String name = ParseUser.getCurrentUser().getUsername();
        // Polls the server until this user's record has the family in its devices array.
        until(() -> ParseUser.getQuery().whereEqualTo("username", name).whereContainsAll("devices", java.util.Collections.singletonList(family)).count() == 1);
        ViewPager pages = AppStart.mainPager(main);
        // Page 2 of the main pager holds the profile page with the family badge.
        pages.setCurrentItem(2);
        AppStart.idle();
        // getCreatedFromResId gives the resource the drawable was made from, so the badge is
        // compared by resource id rather than by pixels.
        assertEquals(badge, shadowOf(((ImageView) main.findViewById(R.id.account_rs)).getDrawable()).getCreatedFromResId());
        // Without a smooth scroll, which needs drawing to end, the page left behind goes at once.
        pages.setCurrentItem(3, false);
        pages.setCurrentItem(1, false);
        // After this idle the ranking page has been made anew; tab then picks the family's tab in
        // its pager, 1 and 2 being used below for the two families.
        AppStart.idle();
        ((ViewPager) main.findViewById(R.id.rank_pager)).setCurrentItem(tab);
        AppStart.idle();
        ListView list = (ListView) main.findViewById(listId);
        Backends.await(() -> {
            // The adapter may still be null or empty while the ranking loads, so the loop guards
            // it on each pass and Backends.await repeats it; getView with no recycled view builds
            // each row fresh to read its name.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (name.equals(((TextView) row.findViewById(R.id.user_name_text)).getText().toString())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void newUserSetsUpTheirSkateAtSignInAndLaterGoesStraightToMain() throws Exception {
        ConnectActivityTest.bluetoothAllowed();
        String name = Backends.uniqueName("sue");
        Backends.signUp(name, System.currentTimeMillis());
        // Logging out after sign-up makes AppStart.logIn go through the full login, which sends
        // this new account to setup.
        ParseUser.logOut();
        SkateStandIn skate = SkateStandIn.appear("R5-0007", "00:11:22:33:44:77");
        Intent next = AppStart.logIn(name);
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class, next).setup();
        controller.get().findViewById(R.id.setup_button).performClick();
        // The scan button only exists once setup reaches step 2, so its appearance is the wait
        // condition.
        until(() -> controller.get().findViewById(R.id.scan_button) != null);
        // The phone turns: step 2 comes back in a new activity, which hears the skate's broadcasts.
        controller.recreate();
        SetupActivity setup = controller.get();
        setup.findViewById(R.id.scan_button).performClick();
        until(() -> AppService.get().skateList.size() == 1);
        // The device list is added at runtime as the container's first child, so it is found by
        // position rather than by id.
        ListView devices = (ListView) ((android.view.ViewGroup) setup.findViewById(R.id.device_list_container)).getChildAt(0);
        until(() -> devices.getAdapter().getCount() == 1);
        devices.performItemClick(null, 0, 0);

        until(() -> setup.findViewById(R.id.ready_button).getVisibility() == View.VISIBLE);
        // The user looks at Ready a moment, while the skate answers; leaving the screen ends it.
        until(() -> skate.statusFrames() > 0);
        // The skate goes off and on again; picked once more in the list, it connects anew.
        skate.switchOff();
        until(() -> !AppService.get().skate.isConnected());
        devices.performItemClick(null, 0, 0);
        // Snapshot of the status count, so the wait below needs frames from the new connection
        // rather than the old one.
        int frames = skate.statusFrames();
        until(() -> AppService.get().skate.isConnected() && skate.statusFrames() > frames);
        setup.findViewById(R.id.ready_button).performClick();
        controller.pause().stop().destroy();
        Intent main = shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity mainScreen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertFamilyRecorded(mainScreen, "RocketSkates", R.drawable.account_rs, 1, R.id.rsrankings_list);

        AppStart.logOut(mainScreen);
        // Logging in again with the same name now goes straight to main, since setup is done for
        // this account.
        assertEquals(MainActivity.class.getName(), AppStart.logIn(name).getComponent().getClassName());
    }

    @Test
    public void blinkConnectedFromTheStatusPageIsRecordedAsTheUsersFamily() throws Exception {
        ConnectActivityTest.bluetoothAllowed();
        MainActivity main = AppStart.openMainAs(Backends.uniqueName("bea"), System.currentTimeMillis());
        // Here the connection is made from the main screen's status page rather than in setup, and
        // the family must still be recorded.
        connectedTo(main, SkateStandIn.named("B1-0011"));
        assertFamilyRecorded(main, "Blink", R.drawable.account_blink, 2, R.id.blinkrankings_list);
    }

    @Test
    public void connectScreenScansAndConnectsThenCloses() throws Exception {
        mainWithBluetooth();
        SkateStandIn.appear("R5-0009", "00:11:22:33:44:88");
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConnectActivity.class)).setup().get();
        connect.findViewById(R.id.scan_button).performClick();
        until(() -> AppService.get().skateList.size() == 1);
        ListView devices = (ListView) ((android.view.ViewGroup) connect.findViewById(R.id.device_list_container)).getChildAt(0);
        until(() -> devices.getAdapter().getCount() == 1);
        devices.performItemClick(null, 0, 0);
        // Both conditions are awaited together: the connection must be up and the screen must
        // close itself after connecting.
        until(() -> AppService.get().skate.isConnected() && connect.isFinishing());
    }

    @Test
    public void statusScreenShowsBothBoardsReadings() throws Exception {
        connectedTo(SkateStandIn.named("R2-0045"));
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // The right battery text is the wait condition; the left board's texts are read once it
        // shows, without a wait of their own, so they must already be filled.
        until(() -> "80%".equals(((TextView) status.findViewById(R.id.right_battery_text)).getText().toString()));
        assertEquals("UNLOCK", ((TextView) status.findViewById(R.id.left_state_text)).getText().toString());
        assertEquals("NORMAL", ((TextView) status.findViewById(R.id.left_mode_text)).getText().toString());
    }

    @Test
    public void dashboardModeChangeComesBackInTheSkatesStatus() throws Exception {
        SkateStandIn skate = SkateStandIn.named("B2-0008");
        connectedTo(skate);
        ActivityController<DashboardHost> screen = Robolectric.buildActivity(DashboardHost.class).setup();
        DashboardHost host = screen.get();
        TextView mode = (TextView) host.findViewById(R.id.dashboard_mode);
        until(() -> "NORMAL".equals(mode.getText().toString()));
        // Away and back as the battery count starts: it starts again and reaches the skate's 80%.
        screen.pause().resume();
        until(() -> "80%".equals(((TextView) host.findViewById(R.id.dashboard_percent)).getText().toString()));

        // The mode dialog is the support-library AlertDialog, unlike the framework one from the
        // Bluetooth button below; its item 2 selects the mode the skate reports as 'P'.
        mode.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // Waits on both ends: the skate must hold the new mode and the text must show it, so the
        // change came back through the skate's status.
        until(() -> skate.mode() == 'P' && "PRO".equals(mode.getText().toString()));

        // Item 0 of the Bluetooth dialog disconnects, which the wait below confirms on the
        // service's skate.
        host.findViewById(R.id.dashboard_bt).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        until(() -> !AppService.get().skate.isConnected());
    }

    @Test
    public void homeShowsTheBatteryAndItsModeWheelSetsTheMode() throws Exception {
        SkateStandIn skate = SkateStandIn.named("R2-0047");
        connectedTo(skate);
        HomeHost host = Robolectric.buildActivity(HomeHost.class).setup().get();
        until(() -> "80%".equals(((TextView) host.findViewById(R.id.battery_text)).getText().toString()));
        // The unit text follows the AppState.useMile flag, whatever value earlier tests left in
        // it.
        assertEquals(AppState.useMile ? "mi" : "km", ((TextView) host.findViewById(R.id.mileage_unit_text)).getText().toString());

        ((android.support.v4.view.ViewPager) host.findViewById(R.id.mode_wheel)).setCurrentItem(0);
        // Turning the wheel to item 0 must reach the skate as mode 'B'.
        until(() -> skate.mode() == 'B');
    }

    @Test
    public void homeRemoteControlSendsWellFormedFramesToABlink() throws Exception {
        SkateStandIn skate = SkateStandIn.named("B2-0010");
        connectedTo(skate);
        HomeHost host = Robolectric.buildActivity(HomeHost.class).setup().get();
        // The control entry is awaited before clicking, because it becomes visible only after the
        // page has loaded with the connected skate.
        until(() -> host.findViewById(R.id.control).getVisibility() == View.VISIBLE);
        host.findViewById(R.id.control_text).performClick();
        R5ControlActivity control = Robolectric.buildActivity(R5ControlActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        View stick = control.findViewById(R.id.r5_joystickview);
        // With no layout pass the stick is given a 100 by 300 box by hand; the touch starts at its
        // centre (50, 150) and moves straight up to (50, 0), the top edge.
        stick.layout(0, 0, 100, 300);
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 150, 0));
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 0, 0));

        // A remote controller frame ends with its marker R.
        until(() -> skate.lastCommand()[skate.lastCommand().length - 3] == 'R');
        // ISO-8859-1 maps each byte to one char, so the first four bytes compare directly to the
        // four-letter prefix.
        assertEquals("AS3Q", new String(skate.lastCommand(), 0, 4, "ISO-8859-1"));
        // Pushing straight up must reach the skate as control 'U'.
        assertEquals('U', skate.control());
    }

    @Test
    public void r5JoystickDrivesTheSkate() throws Exception {
        SkateStandIn skate = SkateStandIn.named("R3-0046");
        connectedTo(skate);
        // Built without an intent, as a caller opening the control screen directly would build it.
        R5ControlActivity control = Robolectric.buildActivity(R5ControlActivity.class).setup().get();
        View stick = control.findViewById(R.id.r5_joystickview);
        stick.layout(0, 0, 100, 300);
        // The same push as above, from the centre to the top edge; the skate's rpm must rise above
        // zero.
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 150, 0));
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 0, 0));
        until(() -> skate.rpm() > 0);
    }
}
