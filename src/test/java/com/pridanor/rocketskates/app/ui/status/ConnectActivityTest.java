/*
 * Tests the connect screen's scan and connect against SkateStandIn, what the main, status and
 * control screens show afterwards, and how the screen behaves with Bluetooth off. The static
 * helpers are shared with other tests. mainWithBluetooth grants permissions and signs in, and
 * openConnect taps the no-device page. A scan fills AppService.skateList, the device list shows
 * it, and tapping a row connects. until runs the main looper and gives background threads time, so
 * asynchronous results can be awaited. State lives in the AppService instance and static AppState
 * fields, which disconnectAndStop resets after each test.
 */
package com.pridanor.rocketskates.app.ui.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetix.r.sdk.SkateID;
import com.melnetix.r.sdk.SkateScanner;
import com.melnetix.r.sdk.SpeedUnit;
import com.pridanor.rocketskates.app.AppStart;
import com.pridanor.rocketskates.app.Backends;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.main.MainActivity;
import com.pridanor.rocketskates.app.ui.main.control.ControlActivity;
import com.pridanor.rocketskates.stubs.SkateStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    @After
    public void tearDown() throws Exception {
        disconnectAndStop();
    }

    /** Ends a test that may have left the skate connected. */
    public static void disconnectAndStop() throws Exception {
        // Tests that never connected have no service or no skate, so disconnecting is skipped for
        // them.
        if (AppService.get() != null && AppService.get().skate != null) {
            AppService.get().skate.disconnect();
            // The app is stopped only after the disconnect has completed.
            until(() -> !AppService.get().skate.isConnected());
        }
        AppStart.stop();
        // These static fields are cleared so that a test does not start with the previous test's
        // last device or fragment choice.
        AppState.lastDeviceName = null;
        AppState.mFragmentToShow = 0;
    }

    /** Runs the app's clock and threads until the condition holds (30 s of app time at most). */
    public static void until(Callable<Boolean> condition) throws Exception {
        // Each pass moves the main looper's clock by 50 ms and sleeps 10 ms of real time for other
        // threads. 600 passes × 50 ms gives the 30 s limit, and the check is made again afterwards
        // so a timeout fails with its message.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.call());
    }

    /** The connect screen as the no-device page's tap opens it. */
    public static ActivityController<ConnectActivity> openConnect(MainActivity main) {
        // The tap's intent is taken (and removed) from the main screen's record, checked to target
        // ConnectActivity, and used to build the screen.
        main.findViewById(R.id.nodev_status_tap).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ConnectActivity.class, intent).setup();
    }

    /** The user allows the app Bluetooth, and it is on. */
    public static void bluetoothAllowed() {
        // Grants both Bluetooth runtime permissions on the shadow application, then
        // SkateStandIn.bluetoothOn turns the adapter on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        SkateStandIn.bluetoothOn();
    }

    public static MainActivity mainWithBluetooth() throws Exception {
        bluetoothAllowed();
        // A unique name gives each test its own account.
        return AppStart.openMainAs(Backends.uniqueName("rae"), 0);
    }

    @Test
    public void scanListsTheSkateAndConnectingShowsItsStatusPage() throws Exception {
        MainActivity main = mainWithBluetooth();
        SkateStandIn skate = SkateStandIn.appear("R1-0042", "00:11:22:33:44:55");
        ConnectActivity connect = openConnect(main).get();

        connect.findViewById(R.id.scan_button).performClick();
        // The service's list fills before the fragment's adapter, so the two counts are awaited
        // one after the other.
        until(() -> AppService.get().skateList.size() == 1);
        ListView devices = (ListView) connect.getSupportFragmentManager()
                .findFragmentById(R.id.device_list_container).getView();
        until(() -> devices.getAdapter().getCount() == 1);
        assertTrue(devices.getAdapter().getItem(0).toString().startsWith(skate.name));

        // Tapping the only row connects to it, after which the connect screen finishes itself.
        devices.performItemClick(null, 0, 0);
        until(() -> AppService.get().skate.isConnected() && connect.isFinishing());
        assertEquals(skate.name, AppState.lastDeviceName);

        // The battery view is absent until the status page has been built, so the null check comes
        // before reading its text; 80% and NORMAL are the values the test expects from the skate's
        // status.
        until(() -> main.findViewById(R.id.left_battery_text) != null
                && "80%".equals(((TextView) main.findViewById(R.id.left_battery_text)).getText().toString()));
        assertEquals("NORMAL", ((TextView) main.findViewById(R.id.left_mode_text)).getText().toString());
    }

    /** The main screen with the skate connected through the connect screen. */
    public static MainActivity connectedTo(SkateStandIn skate) throws Exception {
        return connectedTo(mainWithBluetooth(), skate);
    }

    public static MainActivity connectedTo(MainActivity main, SkateStandIn skate) throws Exception {
        // The skate is given an address before the scan so it can be found; exactly one skate is
        // expected in the list.
        skate.at("00:11:22:33:44:66");
        ActivityController<ConnectActivity> controller = openConnect(main);
        ConnectActivity connect = controller.get();
        connect.findViewById(R.id.scan_button).performClick();
        until(() -> AppService.get().skateList.size() == 1);
        ((ListView) connect.getSupportFragmentManager().findFragmentById(R.id.device_list_container).getView())
                .performItemClick(null, 0, 0);
        until(() -> AppService.get().skate.isConnected() && connect.isFinishing());
        // Android ends the screen that finished.
        controller.pause().stop().destroy();
        // Returns only once at least one status frame has been exchanged, so callers start with a
        // live status page.
        until(() -> skate.statusFrames() > 0);
        return main;
    }

    /**
     * With a skate named R1-0043, the status page's control tap is expected to open
     * R5ControlActivity.
     */
    @Test
    public void joystickOnTheControlScreenDrivesTheSkate() throws Exception {
        SkateStandIn skate = SkateStandIn.named("R1-0043");
        MainActivity main = connectedTo(skate);
        until(() -> main.findViewById(R.id.rs_status_control) != null);
        main.findViewById(R.id.rs_status_control).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(com.pridanor.rocketskates.app.ui.main.control.R5ControlActivity.class.getName(),
                intent.getComponent().getClassName());
        android.app.Activity control = Robolectric.buildActivity(
                com.pridanor.rocketskates.app.ui.main.control.R5ControlActivity.class, intent).setup().get();

        android.view.View stick = control.findViewById(R.id.r5_joystickview);
        // The explicit 100×300 bounds fix the coordinates: the press at (50, 150) is the centre,
        // and moving to (50, 0) pushes the stick fully to its top edge.
        stick.layout(0, 0, 100, 300);
        stick.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 50, 150, 0));
        stick.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 50, 0, 0));
        // Both boards run, the second on the frame sent to it after the first's.
        until(() -> skate.rpm() > 0 && AppService.get().skate.getSpeed(SkateID.SLAVE, SpeedUnit.RPM) > 0);

        // Releasing the stick must bring the skate's rpm back to 0.
        stick.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 50, 0, 0));
        until(() -> skate.rpm() == 0);
    }

    /** Turns the screen's remote on and pushes its two-axis stick forward: the skate runs. */
    public static View pushTheStick(android.app.Activity screen, SkateStandIn skate) throws Exception {
        ((CompoundButton) screen.findViewById(R.id.remote_toggle)).setChecked(true);
        // Waits until the skate reports control 'R' before touching the stick.
        until(() -> skate.control() == 'R');
        View stick = screen.findViewById(R.id.joystick);
        // With 300×300 bounds, (150, 150) is the centre and (150, 0) pushes the stick fully up.
        stick.layout(0, 0, 300, 300);
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 150, 0));
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 0, 0));
        until(() -> skate.rpm() > 0);
        return stick;
    }

    /**
     * With a skate named R5-0048, the control tap is expected to open ControlActivity, which has
     * the two-axis stick.
     */
    @Test
    public void lettingGoOfTheRemoteStickStopsTheSkate() throws Exception {
        SkateStandIn skate = SkateStandIn.named("R5-0048");
        MainActivity main = connectedTo(skate);
        until(() -> main.findViewById(R.id.rs_status_control) != null);
        main.findViewById(R.id.rs_status_control).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ControlActivity.class.getName(), intent.getComponent().getClassName());
        ControlActivity control = Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
        View stick = pushTheStick(control, skate);
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 0, 0));
        until(() -> skate.rpm() == 0);
    }

    @Test
    public void skateSwitchedOffGreysTheStatusPageAndAsksToConnect() throws Exception {
        SkateStandIn skate = SkateStandIn.named("R2-0044");
        MainActivity main = connectedTo(skate);
        until(() -> main.findViewById(R.id.rs_status_tap) != null);
        // While the skate is connected, the status page's tap-to-connect view is hidden.
        assertEquals(android.view.View.GONE, main.findViewById(R.id.rs_status_tap).getVisibility());

        skate.switchOff();
        until(() -> !AppService.get().skate.isConnected());
        // After the disconnect, the app's pending work is run before checking that the tap view is
        // shown again.
        AppStart.idle();
        assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.rs_status_tap).getVisibility());
    }

    @Test
    public void bluetoothTurnedOffDuringAScanEndsIt() throws Exception {
        ConnectActivity connect = openConnect(mainWithBluetooth()).get();
        connect.findViewById(R.id.scan_button).performClick();
        // A phone that does not scan with Bluetooth off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Six seconds of main-looper time pass, and the scan must have stopped by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(SkateScanner.get().isScanning());
    }

    @Test
    public void withBluetoothOffTheConnectScreenAsksToTurnItOn() throws Exception {
        MainActivity main = mainWithBluetooth();
        // Bluetooth is turned off after sign-in but before the connect screen opens, so the screen
        // starts in its Bluetooth-off state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ConnectActivity connect = openConnect(main).get();

        assertEquals(connect.getString(R.string.connectactivity_turn_on),
                ((TextView) connect.findViewById(R.id.bluetooth_status_text)).getText().toString());
        connect.findViewById(R.id.scan_button).performClick();
        // With Bluetooth off, the scan button asks the system to enable Bluetooth instead of
        // scanning.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(connect).getNextStartedActivity().getAction());
    }
}
