/*
 * Drives one skating run end to end: fixes are simulated on the GPS provider while the main looper
 * clock is advanced between them. The test then checks the route and odometer kept in AppState,
 * pauses and finishes the run, and hands the route screen a camera shot across a recreate. Finally
 * it saves the route and finds it in the route list. moveTo and wait are the two levers: each fix
 * is followed by idling, and wait moves time forward so elapsed time and fix timestamps grow.
 * cameraInstalled and shoot are public so other tests can fake a camera the same way; shoot needs
 * the intent the app started for the capture.
 */
package com.pridanor.rocketskates.app.ui.main.funplus;

import static com.pridanor.rocketskates.app.ui.status.ConnectActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.widget.ListView;

import com.pridanor.rocketskates.app.AppStart;
import com.pridanor.rocketskates.app.Backends;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.Route;
import com.pridanor.rocketskates.app.ui.main.funplus.routeMapping.SkatingActivity;
import com.pridanor.rocketskates.app.ui.main.funplus.routeMapping.SkatingRouteActivity;
import com.pridanor.rocketskates.app.ui.main.profile.RouteListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.time.Duration;

/** A skating run with the location stand-ins fed a path, from the run to the route list. */
@RunWith(RobolectricTestRunner.class)
public class SkatingActivityTest {

    /**
     * AppState fields are static and outlive the test, so the fix and route are cleared to keep
     * the next test from starting mid-run.
     */
    @After
    public void tearDown() {
        AppStart.stop();
        AppState.lastGpsLocation = null;
        AppState.currentRoute = null;
    }

    private static void moveTo(double latitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(13.40);
        here.setTime(System.currentTimeMillis());
        // SystemClock here follows the looper's idle clock, so a fix made after wait(60) carries a
        // timestamp 60 s later than one made before it.
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(here);
        // Runs the queued listener callbacks so the app has handled the fix before the caller
        // continues.
        AppStart.idle();
    }

    /** A camera app takes a shot into the file it is given. */
    public static void cameraInstalled() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.example";
        cameraApp.activityInfo.name = "camera.example.Capture";
        // Registers a resolver entry for the capture intent so the package manager reports an
        // activity able to take it; the package and class names are arbitrary and nothing runs
        // under them.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(camera, cameraApp);
    }

    /** The camera's shot, written where the intent asks. */
    public static void shoot(Intent shot) throws Exception {
        // getParcelableExtra returns null when the app put no output Uri on the intent, and the
        // next use of output then throws, so the app must ask for a file target; the Uri's path is
        // opened directly as a file path.
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        // Any decodable image serves here; the size, colour and quality only need to produce a
        // valid JPEG in that file.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void runRecordsDistanceAndTimeThenTheRouteIsSavedAndListed() throws Exception {
        AppStart.openMainAs(Backends.uniqueName("ivo"), 0);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Counted before the run so that, once the activity is destroyed, an equal count shows it
        // removed every GPS listener it added.
        int listeners = shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
        // This fix arrives before the start button is pressed and becomes the route's first point.
        moveTo(52.5200);
        ActivityController<SkatingActivity> run = Robolectric.buildActivity(SkatingActivity.class).setup();
        SkatingActivity skating = run.get();
        skating.findViewById(R.id.start_button).performClick();
        AppStart.idle();

        wait(15);
        moveTo(52.5200);
        wait(60);
        // 52.5200 to 52.5290 is 0.009 degrees of latitude at a fixed longitude; at about 111 km a
        // degree that is close to 1000 m, which the length check below only requires to exceed
        // 900.
        moveTo(52.5290);
        wait(60);
        assertTrue(AppState.currentRoute.getLength() > 900);
        // The fix before the run, then one point a fix.
        assertEquals(3, AppState.currentRoute.getLatLngPoints().size());
        // Looper time since the start is 15 + 60 + 60 = 135 s, so 120000 ms is a lower bound the
        // odometer must reach.
        assertTrue(AppState.odometer.getElapsedTime() >= 120000);
        // Through a parcel, as between screens, the route keeps its own points, not the last fix.
        Parcel parcel = Parcel.obtain();
        AppState.currentRoute.writeToParcel(parcel, 0);
        // Rewinds to the start of the written data; without it createFromParcel would begin
        // reading at the end.
        parcel.setDataPosition(0);
        assertEquals(3, Route.CREATOR.createFromParcel(parcel).getLatLngPoints().size());

        skating.findViewById(R.id.pause_button).performClick();
        long paused = AppState.odometer.getElapsedTime();
        wait(60);
        assertEquals(paused, AppState.odometer.getElapsedTime());
        // A second click on the same button resumes, and the 10 s that follow must be added to the
        // paused value.
        skating.findViewById(R.id.pause_button).performClick();
        wait(10);
        skating.findViewById(R.id.finish_button).performClick();
        assertTrue(AppState.odometer.getElapsedTime() >= paused + 10000);
        run.pause().stop().destroy();
        assertEquals(listeners, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        Intent intent = shadowOf(skating).getNextStartedActivity();
        assertEquals(SkatingRouteActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the intent the finish button started, so the route screen receives the extras
        // the run put on it.
        ActivityController<SkatingRouteActivity> routeScreen = Robolectric.buildActivity(SkatingRouteActivity.class, intent).setup();

        cameraInstalled();
        routeScreen.get().findViewById(R.id.selfie_button).performClick();
        // Taken before the recreate, since the request code and output target belong to the
        // request made by the first instance.
        ShadowActivity.IntentForResult shot = shadowOf(routeScreen.get()).getNextStartedActivityForResult();
        // The phone turns while the camera app is open; the shot reaches the new screen.
        routeScreen.recreate();
        SkatingRouteActivity route = routeScreen.get();
        // No layout pass runs in this test, so the button is given a 64 by 64 size by hand before
        // the shot arrives.
        route.findViewById(R.id.selfie_button).layout(0, 0, 64, 64);
        shoot(shot.intent);
        // The result intent is empty: the shot is found in the file named at request time, not in
        // the returned data.
        shadowOf(route).callOnActivityResult(shot.requestCode, Activity.RESULT_OK, new Intent());

        route.findViewById(R.id.save_button).performClick();
        // Saving finishes the screen asynchronously, so the toast is read only after isFinishing
        // turns true.
        until(route::isFinishing);
        assertEquals("Route saved!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        RouteListActivity list = Robolectric.buildActivity(RouteListActivity.class).setup().get();
        // The user name is unique per test, so a count of one means this run's route was stored
        // and listed for this user.
        until(() -> ((ListView) list.findViewById(R.id.route_list_view)).getAdapter().getCount() == 1);
    }
}
