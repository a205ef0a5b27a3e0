/*
 * Lets the user scan for skates over Bluetooth, and closes once a connected skate reports its
 * model. The scan button checks Bluetooth and location permission, clears the shared skate list in
 * AppService and starts SkateScanner. The scan listener adds each skate it finds to that list,
 * then refreshes the device list fragment and the status text. A receiver registered in onCreate
 * and unregistered in onDestroy handles skate connection, status and data events by refreshing the
 * list and calling updateReadyState. It handles adapter on/off changes by showing or removing the
 * fragment and updating the status text.
 */
package com.pridanor.rocketskates.app.ui.status;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.melnetix.r.sdk.Skate;
import com.melnetix.r.sdk.SkateScanListener;
import com.melnetix.r.sdk.SkateScanner;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.component.DeviceListFragment;
import com.parse.ParseUser;

import java.util.List;

public class ConnectActivity extends AppCompatActivity {
    private static final String TAG = "ConnectActivity";
    /**
     * Matches names that start with R or TS followed by at least one digit: "TS12x" and "R3"
     * match, "RX1" does not.
     */
    private static final String ROCKETSKATES_DEVICE_NAME_PATTERN = "^(R|TS)\\d+.*";
    private static final String BLINK_DEVICE_NAME_PATTERN = "^B\\d+.*";


    private TextView bluetoothStatusText;
    private FloatingActionButton scanButton;
    private Toolbar toolbar;

    private DeviceListFragment deviceListFragment;
    /**
     * Set on every scan tap made while Bluetooth is on, even when only a permission request
     * follows; onDestroy stops the scanner only when this is true.
     */
    private boolean isstaredscan=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are built before the receiver is registered, so a broadcast arriving at once finds
        // the fragment and text view in place.
        initViews(savedInstanceState);

        // Register for BLE connection events
        registerReceiver(connectionStateReceiver, connectSkateStateUpdateIntentFilter());
    }

    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_connect);

        deviceListFragment = new DeviceListFragment();

        bluetoothStatusText = (TextView) findViewById(R.id.bluetooth_status_text);
        // Drops results from any earlier scan, so the list starts empty each time this screen
        // opens.
        AppService.get().skateList.clear();

        toolbar = (Toolbar) findViewById(R.id.connect_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        scanButton = (FloatingActionButton) findViewById(R.id.scan_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SkateScanner.get().hasBluetooth()) {
                    if (SkateScanner.get().hasBluetooth() && !SkateScanner.get().isBluetoothEnabled()) {
                        promptBluetooth();
                    } else {
                        //Start scanning.
                        AppService.get().skateList.clear();
                        updateDeviceList();
                        isstaredscan=true;

                        // Scanning starts only when fine location is already granted; on API 23
                        // and above a missing grant just raises the permission request with code
                        // 123 and no scan begins on that tap.
                        if (ContextCompat.checkSelfPermission(ConnectActivity.this,
                                android.Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                ConnectActivity.this.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                        123);
                            }
                        } else {
                            Log.e("===========","1111111111111");

                            // The listener is installed before startScan so the start, discovery
                            // and end callbacks of this scan all reach it.
                            SkateScanner.get().setScanListener(new SkateScanListener() {
                                @Override
                                public void onError() {
                                }

                                @Override
                                public void onSkateDiscovered(Skate skate) {
                                    AppService.get().skateList.add(skate);
                                    updateDeviceList();
                                }

                                @Override
                                public void onScanStarted() {
                                    updateBluetoothStatus();
                                }

                                @Override
                                public void onScanEnded(List<Skate> skateList) {

                                    // Scan end can be reported after the activity is gone;
                                    // touching the fragment or views then would act on a destroyed
                                    // screen.
                                    if (!isDestroyed()) {
                                        updateBluetoothStatus();
                                        updateDeviceList();
                                    }
                                }
                            });



                            SkateScanner.get().startScan();
                        }
                    }

                }
            }
        });
        if (!SkateScanner.get().hasBluetooth()) {
            Log.e(TAG, "Error: device doesn't support Bluetooth");
        } else {
            updateBluetoothStatus();
            // If a skate is already connected with a known model, this finishes the activity
            // straight away.
            updateReadyState();
        }
    }

    private void bluetoothEnabled() {
        // Replace keeps one fragment in the container however often the status refreshes.
        // commitAllowingStateLoss avoids the IllegalStateException that a plain commit throws when
        // a broadcast arrives after the state is saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.device_list_container, deviceListFragment).commitAllowingStateLoss();
        bluetoothStatusText.setText(
                SkateScanner.get().isScanning() ?
                        getString(R.string.connectactivity_scanning) :
                        getString(R.string.connectactivity_click_to_scan));

        // Tints the scan button to show it is usable; bluetoothDisabled sets the other tint.
        scanButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#e72f2c")));
    }

    private void bluetoothDisabled() {
        if (deviceListFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(deviceListFragment).commitAllowingStateLoss();
        }
        bluetoothStatusText.setText(R.string.connectactivity_turn_on);
        scanButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#cccccc")));
    }

    /**
     * Reads the adapter state on each call, so it can be called from the scan listener and from
     * the receiver alike.
     */
    public void updateBluetoothStatus() {
        if (SkateScanner.get().isBluetoothEnabled()) {
            bluetoothEnabled();
        } else {
            bluetoothDisabled();
        }
    }

    /**
     * This only acts when a connected skate has told its model and a user is signed in; the screen
     * is then closed whatever the model.
     */
    public void updateReadyState() {
        // An empty model means the skate has connected but not yet reported it, so nothing happens
        // until a later broadcast calls this again.
        if (AppService.get().skate != null && AppService.get().skate.isConnected()
                && !AppService.get().skate.getModel().isEmpty()) {
            ParseUser parseUser = ParseUser.getCurrentUser();
            if (parseUser != null) {
                // A model such as "TS5" is stored as RocketSkates and "B2" as Blink; any other
                // model stores nothing.
                if (AppService.get().skate.getModel().matches(ROCKETSKATES_DEVICE_NAME_PATTERN)) {
                    Log.e(TAG, "RocketSkates");
                    // addUnique leaves the devices array unchanged when the value is already
                    // present, so reconnecting the same family adds no duplicate; the save runs
                    // asynchronously and its result is not awaited.
                    parseUser.addUnique("devices", "RocketSkates");
                    parseUser.saveInBackground();
                } else if (AppService.get().skate.getModel().matches(BLINK_DEVICE_NAME_PATTERN)) {
                    Log.e(TAG, "Blink");
                    parseUser.addUnique("devices", "Blink");
                    parseUser.saveInBackground();
                }
                else {
                    Log.e(TAG, "null");
                    finish();
                }
                finish();
            }
        }
    }

    private void promptBluetooth() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Shows the system request to turn Bluetooth on; when the adapter does turn on, the
        // receiver gets ACTION_STATE_CHANGED and refreshes the status.
        startActivityForResult(intent, ActonRApp.RequestCode.REQUEST_BLUETOOTH);
    }

    public void updateDeviceList() {
        deviceListFragment.updateDeviceList();
    }

    // Register for skate connection, status and data broadcasts plus Bluetooth adapter state changes
    private IntentFilter connectSkateStateUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED);
        intentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED);
        intentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_STATUS_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED);
        return intentFilter;
    }

    // Refreshes the device list and ready state on skate broadcasts, and the Bluetooth status on adapter changes
    final private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED)
                    || intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED)
                    || intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED)
                    || intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_STATUS_CHANGED)) {

                updateDeviceList();
                updateReadyState();
            }
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Both extras default to -1 when absent, which matches neither STATE_OFF nor
                // STATE_ON, so such an intent changes nothing.
                final int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                final int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                Log.i(TAG, "BT state: " + previousState + "->" + newState);

                if (newState == BluetoothAdapter.STATE_OFF) {
                    // With the adapter off, the current skate and the found list are cleared so
                    // the screen shows no stale devices.
                    AppService.get().skate = null;
                    AppService.get().skateList.clear();
                    updateDeviceList();
                    updateBluetoothStatus();
                }
                else if (newState == BluetoothAdapter.STATE_ON) {
                    // Transitional states such as turning on or off are ignored; only the final on
                    // state redraws the status.
                    updateBluetoothStatus();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        if (isstaredscan)
        SkateScanner.get().stopScan();
        try {
            // unregisterReceiver throws if the receiver is not registered; catching keeps
            // super.onDestroy running in every case.
            unregisterReceiver(connectionStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
