/*
 * Runs a two-screen setup flow. An intro screen either moves on to a skate pairing screen or skips
 * straight to the main screen. On the pairing screen the user scans for skates and continues once
 * a current skate exists. The activity registers one receiver in onCreate and removes it in
 * onDestroy, and it passes skate connection, skate data and Bluetooth adapter broadcasts to the
 * pairing fragment only while that fragment is visible. The discovered list and the current skate
 * live in the shared AppService singleton: the scan listener fills the list, and the receiver
 * clears both when Bluetooth turns off. A running scan is stopped when the pairing fragment pauses
 * and again when the activity is destroyed.
 */
package com.pridanor.rocketskates.app.ui.login;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melnetix.r.sdk.Skate;
import com.melnetix.r.sdk.SkateScanListener;
import com.melnetix.r.sdk.SkateScanner;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.pridanor.rocketskates.app.ui.component.DeviceListFragment;
import com.pridanor.rocketskates.app.ui.main.MainActivity;
import com.parse.ParseUser;

import java.lang.reflect.Field;
import java.util.List;

public class SetupActivity extends BaseActivity {
    private static final String TAG = "SetupActivity";

    /**
     * Null after a restore, because initViews creates it only on a fresh start; only
     * showSetupIntro reads it.
     */
    private SetupIntroFragment setupIntroFragment;
    /**
     * The receiver calls isVisible on this without a null check, so initViews sets it on both of
     * its paths.
     */
    private SetupStep2Fragment setupStep2Fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // activity lifetime; the visibility check inside it limits when it acts.
        registerReceiver(bluetoothStateReceiver, createSkateStateUpdateIntentFilter());
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setup);
        // Fragments are created and shown only on a fresh start. After a restore, the fragment
        // manager brings back the shown fragment itself, and step 2 is taken from it when shown.
        if (savedInstanceState == null) {
            setupIntroFragment = new SetupIntroFragment();
            setupStep2Fragment = new SetupStep2Fragment();
            showSetupIntro();
        } else {
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // If the restored container holds the intro, a new unattached step 2 is made.
            // showSetupStep2 adds it later, and until then isVisible is false, so broadcasts are
            // ignored.
            setupStep2Fragment = shown instanceof SetupStep2Fragment ? (SetupStep2Fragment) shown : new SetupStep2Fragment();
        }
    }

    private void showSetupIntro() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, setupIntroFragment)
                .commit();
    }

    /**
     * Pushed onto the back stack so that popBackStack in step 2, and the system back key, return
     * to the intro. The intro replace is not pushed, so back from the intro leaves the activity.
     */
    private void showSetupStep2() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, setupStep2Fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * The three app actions report skate connection changes, and the data action the skate's
     * frames, its model among them. ACTION_STATE_CHANGED reports the Bluetooth adapter turning on
     * or off.
     */
    private IntentFilter createSkateStateUpdateIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED);
        filter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED);
        filter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_STATUS_CHANGED);
        filter.addAction(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // isVisible is false before step 2 is added and after back returns to the intro, so
            // broadcasts arriving then are dropped, not queued.
            if (setupStep2Fragment.isVisible()) {
                String action = intent.getAction();
                // The list and the Ready state are both read from AppService, so each skate event
                // redraws both from scratch.
                if (action.equals(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED) ||
                        action.equals(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED) ||
                        action.equals(ActonRApp.BroadcastCode.BLE_DEVICE_STATUS_CHANGED) ||
                        action.equals(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED)) {
                    setupStep2Fragment.updateDeviceList();
                    setupStep2Fragment.updateReadyState();
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // -1 is the fallback when an extra is absent. It matches neither STATE_OFF nor
                    // STATE_ON, so such a broadcast is only logged, as are the TURNING_ON and
                    // TURNING_OFF states.
                    int oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                    int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    Log.i(TAG, "BT state: " + oldState + "->" + newState);
                    // With Bluetooth off, the current skate and the discovered list are cleared
                    // before the refresh, so the list shows empty and Ready goes.
                    if (newState == BluetoothAdapter.STATE_OFF) {
                        AppService.get().skate = null;
                        AppService.get().skateList.clear();
                        setupStep2Fragment.updateDeviceList();
                        setupStep2Fragment.updateReadyState();
                        setupStep2Fragment.updateBluetoothStatus();
                    } else if (newState == BluetoothAdapter.STATE_ON) {
                        setupStep2Fragment.updateBluetoothStatus();
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(bluetoothStateReceiver);
        // Checked separately from step 2's onPause, so a scan still running at destroy is stopped
        // even if the fragment never paused.
        if (SkateScanner.get().isScanning()) {
            SkateScanner.get().stopScan();
        }
        super.onDestroy();
    }

    public static class SetupIntroFragment extends Fragment {
        private Button setupButton;
        private Button skipButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_setup_intro, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            initView(view);
        }

        private void initView(View view) {
            setupButton = (Button) view.findViewById(R.id.setup_button);
            // The cast assumes SetupActivity hosts this fragment. The private showSetupStep2 is
            // reachable because this is a nested class.
            setupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SetupActivity) getActivity()).showSetupStep2();
                }
            });

            skipButton = (Button) view.findViewById(R.id.skip_button);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing here means back from the main screen does not return to setup.
                    Intent mainActivityIntent = new Intent(getActivity(), MainActivity.class);
                    startActivity(mainActivityIntent);
                    getActivity().finish();
                }
            });
        }
    }

    public static class SetupStep2Fragment extends Fragment {
        private Button backButton;
        private Button readyButton;
        private TextView bluetoothStatusText;
        private DeviceListFragment deviceListFragment;
        private ImageButton scanButton;
        /**
         * Whole-model match: R or TS, then at once one or more digits, then anything. For example
         * "R2" and "TS10x" pass, but "RX1" fails because a digit must follow the prefix.
         */
        private static final String ROCKETSKATES_DEVICE_NAME_PATTERN = "^(R|TS)\\d+.*";
        /**
         * B followed by digits, for example "B3". A model matching neither pattern adds no label
         * in updateReadyState.
         */
        private static final String BLINK_DEVICE_NAME_PATTERN = "^B\\d+.*";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_setup_step2, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            backButton = (Button) view.findViewById(R.id.back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns to the intro because showSetupStep2 pushed its transaction.
                    getFragmentManager().popBackStack();
                }
            });

            readyButton = (Button) view.findViewById(R.id.ready_button);
            readyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent mainActivityIntent = new Intent(getActivity(), MainActivity.class);
                    startActivity(mainActivityIntent);
                    getActivity().finish();
                }
            });

            bluetoothStatusText = (TextView) view.findViewById(R.id.bluetooth_status_text);
            // A new list fragment is made with each view. Only bluetoothEnabled puts it into the
            // container, so with Bluetooth off the list container stays empty.
            deviceListFragment = new DeviceListFragment();

            scanButton = (ImageButton) view.findViewById(R.id.scan_button);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On a device without Bluetooth hardware the tap does nothing.
                    if (SkateScanner.get().hasBluetooth()) {
                        if (!SkateScanner.get().hasBluetooth() || SkateScanner.get().isBluetoothEnabled()) {
                            // The previous scan's results are cleared and redrawn empty first.
                            // onSkateDiscovered then appends skates one at a time.
                            AppService.get().skateList.clear();
                            updateDeviceList();

                            // Both scan start and scan end call updateBluetoothStatus, which picks
                            // the scanning or click-to-scan text as it stands at that moment.
                            // onScanEnded redraws from AppService.skateList and does not read the
                            // list it is handed.
                            SkateScanner.get().setScanListener(new SkateScanListener() {
                                @Override
                                public void onScanStarted() {
                                    updateBluetoothStatus();
                                }

                                @Override
                                public void onScanEnded(List<Skate> skateList) {
                                    updateBluetoothStatus();
                                    updateDeviceList();
                                }

                                @Override
                                public void onSkateDiscovered(Skate skate) {
                                    AppService.get().skateList.add(skate);
                                    updateDeviceList();
                                }

                                @Override
                                public void onError() {

                                }
                            });
                            SkateScanner.get().startScan();
                        } else {
                            // Bluetooth is off, so the system enable dialog is shown. When the
                            // adapter comes on, the receiver's STATE_ON branch refreshes this
                            // screen.
                            promptBluetooth();
                        }
                    }
                }
            });

            // Without Bluetooth, the status text and Ready state are never set and keep their
            // layout defaults.
            if (!SkateScanner.get().hasBluetooth()) {
                Log.e(TAG, "Error: device doesn't support Bluetooth");
            } else {
                updateBluetoothStatus();
                updateReadyState();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // A scan never continues while step 2 is hidden; the user must tap scan again after
            // returning.
            if (SkateScanner.get().isScanning()) {
                SkateScanner.get().stopScan();
            }
        }

        /**
         * Called from the receiver and from scan callbacks, which may arrive while no activity is
         * attached; the null check skips all view work then. commitAllowingStateLoss lets the swap
         * run after state was saved, but such a swap is not kept on restore.
         */
        private void bluetoothEnabled() {
            if (null != getActivity()) {
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.device_list_container, deviceListFragment)
                        .commitAllowingStateLoss();
                bluetoothStatusText.setText(SkateScanner.get().isScanning() ? R.string.setupactivity_scanning : R.string.setupactivity_click_to_scan);
                scanButton.setImageResource(R.drawable.bluetooth_button_active);
            }
        }

        private void bluetoothDisabled() {
            if (null != getActivity()) {
                // deviceListFragment is null until onViewCreated has run.
                if (null != deviceListFragment) {
                    getChildFragmentManager()
                            .beginTransaction()
                            .remove(deviceListFragment)
                            .commitAllowingStateLoss();
                }
                bluetoothStatusText.setText(R.string.setupactivity_click_to_turn_on);
                scanButton.setImageResource(R.drawable.bluetooth_button_inactive);
            }
        }

        public void updateBluetoothStatus() {
            if (SkateScanner.get().isBluetoothEnabled()) {
                bluetoothEnabled();
            } else {
                bluetoothDisabled();
            }
        }

        public void updateDeviceList() {
            // Precondition: onViewCreated has run, since deviceListFragment is set only there.
            deviceListFragment.updateDeviceList();
        }

        private void promptBluetooth() {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ActonRApp.RequestCode.REQUEST_BLUETOOTH);
        }

        /**
         * Ready is shown and back hidden exactly when AppService holds a current skate, so a
         * paired user can only go forward.
         */
        public void updateReadyState() {
            boolean ready = AppService.get().skate != null;
            if (ready) {
                readyButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                // 添加设备信息
                ParseUser parseUser = ParseUser.getCurrentUser();
                if (parseUser != null) {
                    String devices = "";
                    // addUnique keeps each label once in the user's devices array even though this
                    // runs on every refresh with a skate present. Each such refresh still starts a
                    // background save.
                    if (AppService.get().skate.getModel().matches(ROCKETSKATES_DEVICE_NAME_PATTERN)) {
                        devices = "RocketSkates";
                        parseUser.addUnique("devices", devices);
                        parseUser.saveInBackground();
                    } else if (AppService.get().skate.getModel().matches(BLINK_DEVICE_NAME_PATTERN)) {
                        devices = "Blink";
                        parseUser.addUnique("devices", devices);
                        parseUser.saveInBackground();
                    }
                }
            } else {
                readyButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
            }
        }


        @Override
        public void onDetach() {
            super.onDetach();

            try {
                // Reflection sets the support Fragment's private child-manager field to null, so
                // no child manager is held after detach. If the field is missing or inaccessible,
                // the checked exception is rethrown unchecked and the detach fails.
                Field childFragmentManager = Fragment.class.getDeclaredField(
                        "mChildFragmentManager");
                childFragmentManager.setAccessible(true);
                childFragmentManager.set(this, null);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
