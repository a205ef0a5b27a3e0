/*
 * Lets the user find skates over Bluetooth and leave once one is connected. The scan button checks
 * that the device has Bluetooth and that it is on, then starts a SkateScanner scan; each skate it
 * finds goes into the shared AppService.skateList, and the DeviceListFragment is told to redraw. A
 * broadcast receiver, registered in onCreate and removed in onDestroy, listens for skate connect,
 * disconnect and status events and for adapter on/off changes. On those events it refreshes the
 * list, the status text and the button icon. The activity closes itself as soon as
 * AppService.skate reports a connection.
 */
package com.pridanor.rocketskates.app.ui.main.status;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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

import java.util.List;

public class ConnectActivity extends BaseActivity
{
    private static final String TAG = "ConnectActivity";

    /**
     * Only one fragment instance is created, in initViews. It is placed in device_list_container
     * while Bluetooth is on and removed when it is off. updateDeviceList forwards to it, so it
     * must exist before any list refresh runs.
     */
    private DeviceListFragment         deviceListFragment;
    private TextView                   bluetoothStatusText;
    private ImageButton                scanButton;
    /**
     * Set to true when the scan button starts a scan. Nothing here sets it back to false, so
     * onDestroy calls stopScan whenever any scan was started from this screen.
     */
    private boolean                    isstaredscan = false;

    /**
     * Connect, disconnect and status-changed events all do the same thing: redraw the list, then
     * call updateReadyState, which may finish the activity.
     */
    private BroadcastReceiver          connectionStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED)) {
                ConnectActivity.this.updateDeviceList();
                updateReadyState();
            }
            else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED)) {
                ConnectActivity.this.updateDeviceList();
                updateReadyState();
            }
            else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_STATUS_CHANGED)) {
                ConnectActivity.this.updateDeviceList();
                updateReadyState();
            }
            else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Both extras fall back to -1 when missing. The values are only logged, and just
                // newState picks the branch.
                int oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                Log.i(TAG, "BT state: " + oldState + "->" + newState);
                
                // With the radio off, no found skate is reachable, so the current skate and the
                // found list are dropped before the UI is redrawn. TURNING_ON and TURNING_OFF fall
                // through with no action.
                if (newState == BluetoothAdapter.STATE_OFF) {
                    AppService.get().skate = null;
                    AppService.get().skateList.clear();
                    ConnectActivity.this.updateDeviceList();
                    ConnectActivity.this.updateBluetoothStatus();
                } else if (newState == BluetoothAdapter.STATE_ON) {
                    ConnectActivity.this.updateBluetoothStatus();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events still arrive while the activity
        // is stopped.
        registerReceiver(connectionStateReceiver, createSkateStateUpdateIntentFilter());
    }

    @Override
    protected void initViews(Bundle savedInstanceState) 
    {
        setContentView(R.layout.activity_connect);

        deviceListFragment = new DeviceListFragment();
        bluetoothStatusText = (TextView) findViewById(R.id.bluetooth_status_text);
        
        //Clear any previously found skates
        AppService.get().skateList.clear();
        
        scanButton = (ImageButton) findViewById(R.id.scan_button);
        
        scanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Three cases: with no Bluetooth hardware the click is ignored; with Bluetooth off
                // the system enable dialog is shown; otherwise the list is cleared and a new scan
                // starts.
                if (!SkateScanner.get().hasBluetooth()) {
                    //Do nothing
                }
                else {
                    //Device has BT
                    if (SkateScanner.get().hasBluetooth()
                        && !SkateScanner.get().isBluetoothEnabled()) {
                        //prompt to enable BT
                        promptBluetooth();
                    }
                    else {
                        //Make sure to clear any previous list before attempting scan
                        AppService.get().skateList.clear();
                        updateDeviceList();

                        isstaredscan = true;
                        // A new listener is set on the shared scanner for each scan. It replaces
                        // any earlier one, so callbacks go only to this activity's latest scan.
                        SkateScanner.get().setScanListener(new SkateScanListener(){

                            @Override
                            public void onSkateDiscovered(Skate skate)
                            {
                                //Add new found Skate to list
                                AppService.get().skateList.add(skate);
                                // Each discovery appends to the shared list and redraws right
                                // away, so skates show up one by one during the scan.
                                updateDeviceList();
                            }

                            @Override
                            public void onScanStarted()
                            {
                                //Update BT Status
                                updateBluetoothStatus();
                            }

                            @Override
                            public void onScanEnded(List<Skate> list)
                            {
                            	// The scan can end after the activity is gone, and this check
                            	// keeps it from touching destroyed views. The final list in the
                            	// callback is not used; the list built up in skateList is shown
                            	// instead.
                            	if (!isDestroyed()) {
	                                //Update UI to show scan completion
	                                updateBluetoothStatus();
	                                //Update list
	                                updateDeviceList();
                            	}
                            }

                            @Override
                            public void onError()
                            {
                            }
                        });

                        //Start scan
                        SkateScanner.get().startScan();
                    }
                }
            }
        });

        // Devices without Bluetooth keep the layout as inflated. The status text and fragment are
        // never set up, and a connected skate does not close the screen here.
        if (!SkateScanner.get().hasBluetooth()) {
            //Do nothing if device doesn't have BT
            Log.e(TAG, "Error: device doesn't support Bluetooth");
        }
        else {
            //Device has BT
            updateBluetoothStatus();
            updateReadyState();
        }
    }

    private void bluetoothEnabled()
    {
        // commitAllowingStateLoss lets this run from a broadcast that arrives after the activity's
        // state has been saved, where commit would throw IllegalStateException.
        getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.device_list_container, deviceListFragment)
        .commitAllowingStateLoss();

        // The text shows whether a scan is running when Bluetooth comes on: "scanning" while one
        // is in progress, otherwise a prompt to tap scan.
        bluetoothStatusText.setText(SkateScanner.get().isScanning() ?
                                    getString(R.string.connectactivity_scanning)
                                    : getString(R.string.connectactivity_click_to_scan));

        scanButton.setImageResource(R.drawable.bluetooth_button_active);
    }

    private void bluetoothDisabled()
    {
        if (deviceListFragment != null) {
            getSupportFragmentManager()
            .beginTransaction()
            .remove(deviceListFragment)
            .commitAllowingStateLoss();
        }

        bluetoothStatusText.setText(R.string.connectactivity_turn_on);
        scanButton.setImageResource(R.drawable.bluetooth_button_inactive);
    }

    public void updateBluetoothStatus()
    {
        if (SkateScanner.get().isBluetoothEnabled()) {
            bluetoothEnabled();
        } else {
            bluetoothDisabled();
        }
    }
    
    /**
     * Once AppService holds a connected skate, this screen has served its purpose and closes. It
     * is called at startup and after every skate broadcast.
     */
    public void updateReadyState()
    {
        if (AppService.get().skate != null
                && AppService.get().skate.isConnected()) {
            finish();
        }
    }

    private void promptBluetooth()
    {
        // The result of the system dialog is not read here. When the radio turns on, the
        // ACTION_STATE_CHANGED broadcast calls updateBluetoothStatus instead.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, ActonRApp.RequestCode.REQUEST_BLUETOOTH);
    }

    public void updateDeviceList()
    {
        deviceListFragment.updateDeviceList();
    }

    @Override
    protected boolean isBranch()
    {
        return true;
    }

    @Override
    protected boolean showConnectionIndicator()
    {
        return false;
    }

    @Override
    protected void onNavButtonClicked()
    {
        finish();
    }

    /**
     * Adds the three app skate events plus the adapter state action, matching the branches in
     * connectionStateReceiver.
     */
    private IntentFilter createSkateStateUpdateIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED);
        intentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED);
        intentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_STATUS_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        
        return intentFilter;
    }

    @Override
    protected void onDestroy()
    {
        //stop the scanning
        if (isstaredscan) {
            SkateScanner.get().stopScan();
        }
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered.
        // The exception is caught and printed so that super.onDestroy still runs.
        try {
            this.unregisterReceiver(connectionStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
