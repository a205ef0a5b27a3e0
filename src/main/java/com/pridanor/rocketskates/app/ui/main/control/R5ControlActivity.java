/*
 * Offers a single-axis throttle for a connected skate. On each change, the custom joystick reports
 * only a power value. The skate is switched to `REMOTE_CONTROLLER` and then given that power
 * through `setMovement(power)`. A receiver for data and disconnect broadcasts lives from
 * `onCreate` to `onDestroy`, but both of its branches take no action. Nothing on this screen
 * changes the skate's control mode on pause or exit.
 */
package com.pridanor.rocketskates.app.ui.main.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.melnetix.r.sdk.SkateControl;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.component.R5JoystickView;

public class R5ControlActivity extends AppCompatActivity {
    private Toolbar toolbar;
    R5JoystickView r5JoystickView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_r5_control);
        // The receiver touches no views, so registering it before the layout's views are looked up
        // has no effect on them.
        registerReceiver(broadcastReceiver, buildBroadcastIntentFilter());
        toolbar = (Toolbar) findViewById(R.id.r5control_toolbar);
        // The null check covers only the title.
        if (toolbar != null) {
            toolbar.setTitle("");
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        r5JoystickView = (R5JoystickView) findViewById(R.id.r5_joystickview);
        r5JoystickView.setOnJoystickMoveListener(new R5JoystickView.OnJoystickMoveListener() {
            @Override
            public void onValueChanged(int power) {
                if(AppService.get().skate != null && AppService.get().skate.isConnected()) {
                    // The control mode is sent before every movement, so each throttle change
                    // first puts the skate in remote-controller mode and then applies the power.
                    AppService.get().skate.setControl(SkateControl.REMOTE_CONTROLLER);
                    AppService.get().skate.setMovement(power);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in `onCreate`.
        this.unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both branches are empty, so these broadcasts currently change nothing on this
            // screen.
            if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED)) {


            } else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED)) {


            }
        }
    };

    private IntentFilter buildBroadcastIntentFilter() {
        IntentFilter broadcastIntentFilter = new IntentFilter();
        broadcastIntentFilter.addAction(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED);
        broadcastIntentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED);
        return broadcastIntentFilter;
    }
}
