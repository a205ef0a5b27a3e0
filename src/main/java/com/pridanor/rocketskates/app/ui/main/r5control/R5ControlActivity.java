/*
 * Shows the master skate's live speed and turns joystick moves into movement commands for the
 * connected skate. initViews inflates the layout, registers a receiver for the data-received and
 * disconnected broadcasts, and wires the joystick listener. On each data broadcast the speed label
 * is re-read from AppService's skate in the unit AppState.useMile selects, and on a disconnect it
 * falls back to zero. onDestroy unregisters the receiver that initViews registered.
 */
package com.pridanor.rocketskates.app.ui.main.r5control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.melnetix.r.sdk.SkateControl;
import com.melnetix.r.sdk.SkateID;
import com.melnetix.r.sdk.SpeedUnit;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.pridanor.rocketskates.app.ui.component.R5JoystickView;

public class R5ControlActivity extends BaseActivity {
    private TextView r5Speed;
    R5JoystickView r5JoystickView;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        setContentView(R.layout.activity_r5_control);

        // Registered here and unregistered in onDestroy, so each creation must reach onDestroy
        // exactly once for the pair to match.
        registerReceiver(broadcastReceiver, buildBroadcastIntentFilter());

        r5Speed = (TextView)findViewById(R.id.r5_speed);
        // Starts at zero with the unit suffix until the first data broadcast arrives.
        r5Speed.setText("0.0" + (AppState.useMile?"MPH":"KM/H"));

        r5JoystickView = (R5JoystickView)findViewById(R.id.r5_joystickview);
        r5JoystickView.setOnJoystickMoveListener(new R5JoystickView.OnJoystickMoveListener() {
            @Override
            public void onValueChanged(int newValue) {
                // Each joystick change first puts the skate into remote-controller mode and then
                // sends the value; with no skate, or one not connected, the move is dropped.
                if(AppService.get().skate != null && AppService.get().skate.isConnected()) {
                    AppService.get().skate.setControl(SkateControl.REMOTE_CONTROLLER);
                    AppService.get().skate.setMovement(newValue);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
    }

    private void updateSkateInfo() {
        if(AppService.get().skate!=null) {
            // Speed is read in the chosen unit and shown with one decimal, e.g. 12.345 with
            // useMile false gives "12.3KM/H"; format uses the default locale, so the separator may
            // be a comma.
            r5Speed.setText(String.format("%.1f", AppService.get().skate.getSpeed(SkateID.MASTER, AppState.useMile ? SpeedUnit.MPH : SpeedUnit.KPH)) + (AppState.useMile ? "MPH" : "KM/H"));
        }
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the two actions added in buildBroadcastIntentFilter reach here.
            if(intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED)) {
                updateSkateInfo();
            } else if(intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED)) {
                r5Speed.setText("0.0" + (AppState.useMile?"MPH":"KM/H"));
            }
        }
    };

    private IntentFilter buildBroadcastIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED);
        intentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED);
        return intentFilter;
    }

    @Override
    protected boolean isBranch() {
        return true;
    }

    @Override
    protected boolean showConnectionIndicator() {
        return false;
    }

    @Override
    protected void onNavButtonClicked() {
        finish();
    }

}
