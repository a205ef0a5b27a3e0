/*
 * Hosts main-screen pages in a bare activity and drives each one against the app's shared AppState
 * and the connect helpers from ConnectActivityTest. Host builds the activity_main layout and adds
 * a fresh instance of whatever fragment class host() last placed in its static field, so host()
 * must set that field before each activity is built. setUp clears the weather and the last fix
 * before every test, and tearDown disconnects and stops after it, so a value left by one test
 * cannot satisfy the next test's waits. The tests cover weather on the home page, the remote
 * control, the explore figure and the support rows.
 */
package com.pridanor.rocketskates.app.ui.main.funplus;

import static com.pridanor.rocketskates.app.ui.status.ConnectActivityTest.connectedTo;
import static com.pridanor.rocketskates.app.ui.status.ConnectActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.pridanor.rocketskates.app.AppStart;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.main.home.HomeFragment;
import com.pridanor.rocketskates.app.ui.main.instructions.InstructionsFragment;
import com.pridanor.rocketskates.app.ui.status.ConnectActivityTest;
import com.pridanor.rocketskates.stubs.SkateStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pages of ui/main that no screen hosts, each in a plain activity as a caller would host it. */
@RunWith(RobolectricTestRunner.class)
public class FunplusTest {

    /**
     * Robolectric creates this activity by reflection, so the page to show arrives through the
     * static page field rather than a constructor argument; every Host built afterwards shows the
     * same page until host() replaces it.
     */
    public static class Host extends AppCompatActivity {
        static Class<? extends Fragment> page;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            try {
                // page.newInstance() needs a public no-argument constructor on the fragment, and a
                // failure to create it surfaces as an IllegalStateException during onCreate;
                // commitNow attaches the fragment synchronously, so its views exist as soon as
                // setup() returns.
                getSupportFragmentManager().beginTransaction().add(R.id.main_container, page.newInstance()).commitNow();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Host host(Class<? extends Fragment> page) {
        Host.page = page;
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        ConnectActivityTest.disconnectAndStop();
    }

    /** No weather and no fix yet, as in a new process. */
    @org.junit.Before
    public void setUp() {
        // -1 is the value the weather wait in the first test polls away from; a value left by an
        // earlier test would end that wait at once.
        AppState.weatherId = -1;
        AppState.lastGpsLocation = null;
    }

    @Test
    public void locationUpdateFillsTheWeatherOnTheHomePage() throws Exception {
        AppStart.launch();
        AppStart.openMainAs(com.pridanor.rocketskates.app.Backends.uniqueName("wes"), 0);
        Host home = host(HomeFragment.class);
        Location berlin = new Location(LocationManager.GPS_PROVIDER);
        berlin.setLatitude(52.52);
        berlin.setLongitude(13.40);
        berlin.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix is simulated only after the home page is hosted, so any listener the page
        // registers is already in place to receive it.
        shadowOf(manager).simulateLocation(berlin);

        until(() -> AppState.weatherId != -1);
        assertEquals(52.52, AppState.lastGpsLocation.getLatitude(), 1e-9);
        // The expected 8.99 reaches the page below as the text 8 plus a suffix, so the page drops
        // the fraction rather than rounding up to 9.
        assertEquals(8.99, AppState.weatherTemperature, 0.01);
        // Runs posted main-thread work so the page's text views reflect the new weather before
        // they are read.
        AppStart.idle();
        assertEquals("8\u02da", ((TextView) home.findViewById(R.id.temperature_text)).getText().toString());
        assertEquals(AppState.weatherDesc, ((TextView) home.findViewById(R.id.weather_desc_text)).getText().toString());
    }

    @Test
    public void remoteControlSwitchAndJoystickDriveTheSkate() throws Exception {
        SkateStandIn skate = SkateStandIn.named("R5-0050");
        connectedTo(skate);
        ConnectActivityTest.pushTheStick(host(RemoteControlFragment.class), skate);
    }

    @Test
    public void exploreShowsItsFigure() {
        AppStart.launch();
        Host explore = host(ExploreFragment.class);
        assertEquals(View.VISIBLE, explore.findViewById(R.id.figure).getVisibility());
    }

    @Test
    public void supportRowsOpenHelpshiftAndThePhone() throws Exception {
        AppStart.launch();
        Host support = host(InstructionsFragment.class);
        support.findViewById(R.id.faq_row).performClick();
        // The FAQ start is awaited rather than checked at once, and getNextStartedActivity then
        // consumes it, so the next peek sees only the intent started by the submit row.
        until(() -> shadowOf(support).peekNextStartedActivity() != null);
        Intent faq = shadowOf(support).getNextStartedActivity();
        assertTrue(faq.getComponent().getClassName().startsWith("com.helpshift"));
        support.findViewById(R.id.submit_row).performClick();
        until(() -> shadowOf(support).peekNextStartedActivity() != null);
        assertTrue(shadowOf(support).getNextStartedActivity().getComponent().getClassName().startsWith("com.helpshift"));
        // The call row's intent is read without a wait, so it must be started within the click
        // itself; it carries ACTION_CALL with the tel string resource as its data.
        support.findViewById(R.id.call_row).performClick();
        Intent call = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(support.getString(R.string.tel), call.getData().toString());
    }
}
