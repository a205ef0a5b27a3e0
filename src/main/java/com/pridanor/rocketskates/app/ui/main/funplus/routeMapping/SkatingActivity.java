/*
 * Runs a skating session screen. On first creation the map fragment fills the map container and
 * the pre-run panel fills the UI container. The start button calls showRunUI, which swaps in the
 * run panel, hides the map and starts AppState.odometer recording. The run panel refreshes time,
 * distance and speed once a second through the activity's handler, and its pause and finish
 * buttons drive both the odometer and that refresh loop. Finishing opens SkatingRouteActivity, and
 * the navigation button stops recording and closes the screen.
 */
package com.pridanor.rocketskates.app.ui.main.funplus.routeMapping;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnetix.r.sdk.SkateID;
import com.melnetix.r.sdk.SpeedUnit;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.service.GpsService;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.pridanor.rocketskates.app.utils.Utils;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.model.LatLng;

public class SkatingActivity extends BaseActivity {

    private static final String TAG = "SkatingActivity";

    private RunMapFragment mapFragment;
    private UIBeforeRunFragment uiBeforeRunFragment;
    private UIRunFragment uiRunFragment;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_skating);
        // The fragments are created and the fields assigned only on a fresh start. After
        // recreation the fragment manager restores the fragments, and these fields stay unset.
        if (savedInstanceState == null) {
            mapFragment = new RunMapFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.map_container, mapFragment).commit();

            // Start with UI before run
            uiBeforeRunFragment = new UIBeforeRunFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.ui_container, uiBeforeRunFragment).commit();
        }
    }

    public void showRunUI() {
        // Created lazily once and reused if showRunUI runs again.
        if (uiRunFragment == null) {
            uiRunFragment = new UIRunFragment();
        }
        getSupportFragmentManager().beginTransaction().remove(mapFragment);
        // Replacing removes UIBeforeRunFragment from the UI container and puts the run panel
        // there.
        getSupportFragmentManager().beginTransaction().replace(R.id.ui_container, uiRunFragment).commit();

        // Hiding the container leaves the run panel as the only visible UI. The map fragment keeps
        // its location updates until its view is destroyed.
        findViewById(R.id.map_container).setVisibility(View.GONE);

        // Recording starts after the swap. The run panel's refresh loop reads elapsed time from
        // this odometer.
        AppState.odometer.startRecording();
    }

    @Override
    protected boolean handlerEnabled() {
        return true;
    }

    @Override
    protected boolean isBranch() {
        return true;
    }

    @Override
    protected void onNavButtonClicked() {
        // Stops the odometer before closing, so leaving through navigation does not leave a
        // recording running.
        AppState.odometer.stopRecording();
        finish();
    }

    /**
     * Map fragment that asks for GPS fixes every 2000 ms or 10 m. The first fix places the camera
     * at zoom 11 and turns on the my-location layer; later fixes pan the camera to
     * AppState.lastGpsLocation.
     */
    public static class RunMapFragment extends SupportMapFragment implements AMapLocationListener {

        private static final String TAG = "RunMapFragment";
        private AMap map;
        private LocationManagerProxy locationManager;
        /**
         * Set on the first fix that arrives while GpsService reports GPS enabled. After that,
         * every fix takes the panning path.
         */
        private boolean firstLocationObtained;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            initView(view);
        }

        @Override
        public void onDestroyView() {
            // The my-location layer turned on in onFirstLocationObtained keeps its own request.
            map.setMyLocationEnabled(false);
            super.onDestroyView();
            // Location updates are removed after super, pairing with the request made in initView.
            locationManager.removeUpdates(this);
        }

        private void initView(View view) {
            map = this.getMap();

            // Move "my location" button from top to bottom right, where the map has it under the
            // ids 1 and 2 (the served map2d 5.2.0 has no such views and keeps its own place).
            if (view.findViewById(1) != null) {
                // The button is found as the view with id 2 inside the parent of the view with id
                // 1.
                View locationButton = ((View) view.findViewById(1).getParent()).findViewById(2);
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
                // A rule value of 0 clears the top alignment before bottom alignment is set. The
                // margins then put the button 30 px from the right and 290 px from the bottom.
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                rlp.setMargins(0, 0, 30, 290);
            }
            // The map follows the user's location.
            locationManager = LocationManagerProxy.getInstance(getActivity());
            // Provider "gps" with a minimum of 2000 ms and 10 m between updates; this fragment
            // itself receives them.
            locationManager.requestLocationData("gps", 2000, 10, this);
        }

        /// ref. onLocationChanged
        private void onFirstLocationObtained(boolean cameraAnimated) {
            // Both callers make sure AppState.lastGpsLocation is set before this runs. Zoom 11 is
            // fixed.
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(AppState.lastGpsLocation.getLatitude(),
                            AppState.lastGpsLocation.getLongitude()), 11);
            // The animated path is taken only when no location was known before this fix. The
            // callback is empty, so nothing waits on the animation's end.
            if (cameraAnimated) {
                map.animateCamera(cameraUpdate, new AMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else {
                map.moveCamera(cameraUpdate);
            }
            // Turned on only after the camera is placed, and turned off again in onDestroyView.
            map.setMyLocationEnabled(true);
        }

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Only the first fix places the camera at zoom 11; its animation is not followed.
            if (GpsService.isGpsEnabled() && !firstLocationObtained) {
                firstLocationObtained = true;
                // animation
                if (AppState.lastGpsLocation != null) {
                    Log.i(TAG, "location is known before map is loaded");
                    onFirstLocationObtained(false);
                } else {
                    Log.i(TAG, "location unknown, requesting");
                    Log.i(TAG, "first location obtained");
                    // This fix is the last location known now.
                    AppState.lastGpsLocation = aMapLocation;
                    onFirstLocationObtained(true);
                }
                // Returning keeps the first fix from also triggering the pan below.
                return;
            }
            // Later fixes centre on AppState.lastGpsLocation rather than on aMapLocation, keeping
            // the zoom set by the first fix.
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(
                    new LatLng(AppState.lastGpsLocation.getLatitude(),
                            AppState.lastGpsLocation.getLongitude()));
            map.animateCamera(cameraUpdate);
        }

        /**
         * These android.location callbacks, inherited through AMapLocationListener, are left
         * empty. Only the AMapLocation overload acts.
         */
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    /**
     * Pre-run panel: a start button that switches the host to the run UI, and a text showing the
     * skate's mode.
     */
    public static class UIBeforeRunFragment extends Fragment {

        // UI components
        private Button startButton;
        private TextView modeText;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_ui_before_skating, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            initView(view);
        }

        private void initView(View view) {
            startButton = (Button) view.findViewById(R.id.start_button);
            modeText = (TextView) view.findViewById(R.id.mode_text);

            // The click casts the host to SkatingActivity, so this fragment only works inside that
            // activity.
            startButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ((SkatingActivity) getActivity()).showRunUI();
                }
            });

            // Shows the MASTER skate's mode only when a connected skate exists; otherwise the
            // layout's own text stays.
            if (AppService.get().skate != null && AppService.get().skate.isConnected()) {
                modeText.setText(AppService.get().skate.getMode(SkateID.MASTER).toString());
            }
        }
    }

    /**
     * Run panel showing the user, elapsed time, distance in miles and speed. A self-rescheduling
     * runnable refreshes these through the activity's handler.
     */
    public static class UIRunFragment extends Fragment {

        // UI components
        private ImageView userImage;
        private TextView userNameText;
        private TextView timeText;
        private TextView mileageText;
        private TextView speedText;
        private RelativeLayout pauseButton;
        private ImageView pauseButtonImage;
        private TextView pauseText;
        private RelativeLayout finishButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_ui_skating, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            initView(view);
        }

        private void initView(View view) {
            userImage = (ImageView) view.findViewById(R.id.user_image);
            userNameText = (TextView) view.findViewById(R.id.user_name_text);
            timeText = (TextView) view.findViewById(R.id.time_text);
            mileageText = (TextView) view.findViewById(R.id.mileage_text);
            speedText = (TextView) view.findViewById(R.id.speed_text);
            pauseButton = (RelativeLayout) view.findViewById(R.id.pause_button);
            pauseButtonImage = (ImageView) view.findViewById(R.id.skating_pause_image);
            pauseText = (TextView) view.findViewById(R.id.skating_pause_text);
            finishButton = (RelativeLayout) view.findViewById(R.id.finish_button);

            // Fills in the user's picture and name once; they are not refreshed afterwards.
            Remote.getMyPic(userImage);
            userNameText.setText(AppState.me.userName);

            ((SkatingActivity) getActivity()).getHandler().post(uiUpdate);

            // Pause and resume are decided by the odometer's state, not by a flag in this
            // fragment. Pausing removes the pending refresh, and resuming posts it again, which
            // restarts the once-a-second loop.
            pauseButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (AppState.odometer.isRecording()) {
                        AppState.odometer.pauseRecording();
                        pauseButtonImage.setImageResource(R.drawable.skating_resume_button);
                        pauseText.setText("RESUME");

                        // Stop UI refresh
                        ((SkatingActivity) getActivity()).getHandler().removeCallbacks(uiUpdate);
                    } else {
                        AppState.odometer.resumeRecording();
                        pauseButtonImage.setImageResource(R.drawable.skating_pause_button);
                        pauseText.setText("PAUSE");

                        // Start UI refresh
                        ((SkatingActivity) getActivity()).getHandler().post(uiUpdate);
                    }
                }
            });

            // Order matters: recording stops and pending refreshes are removed before the result
            // activity starts and this one finishes, so no tick runs on a closing activity.
            finishButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Stop recording
                    AppState.odometer.stopRecording();
                    // Stop UI refresh
                    ((SkatingActivity) getActivity()).getHandler().removeCallbacks(uiUpdate);

                    // Start skating result UI
                    Intent skatingRouteIntent = new Intent(getActivity(), SkatingRouteActivity.class);
                    startActivity(skatingRouteIntent);
                    getActivity().finish();
                }
            });
        }

        /**
         * A single field instance is needed so removeCallbacks can find the posts made earlier.
         */
        private Runnable uiUpdate = new Runnable() {
            @Override
            public void run() {
                // Once the fragment is detached, getActivity() is null, so the runnable neither
                // updates nor reposts itself and the loop ends.
                if (getActivity() != null) {
                    // Update every one second
                    ((SkatingActivity) getActivity()).getHandler().postDelayed(this, 1000);
                    // The next tick is already scheduled before these reads, so it recurs every
                    // second even while values are unchanged.
                    long elapsedTime = AppState.odometer.getElapsedTime();
                    // Route length in metres divided by 1609.34 gives miles. For example, 3218.68
                    // m becomes 2.0, shown as "2.0".
                    float distance = AppState.currentRoute.getLength() / 1609.34f;   // Meters to miles
                    timeText.setText(Utils.getTimeString(elapsedTime));
                    mileageText.setText(String.format("%.1f", distance));

                    if (AppService.get().skate != null && AppService.get().skate.isConnected()) {
                        // Speed is the MASTER skate's reading in MPH. Without a connected skate,
                        // the last shown value stays.
                        speedText.setText(String.format("%.1f", AppService.get().skate.getSpeed(SkateID.MASTER, SpeedUnit.MPH)));
                    }
                }
            }
        };
    }
}
