/*
 * Drives a connected skate from an on-screen joystick. A switch gates remote control. Turning it
 * on puts the skate in `REMOTE` and enables the joystick. Turning it off puts the skate in
 * `UNLOCK` and disables the joystick. Connection broadcasts enable the switch when a skate
 * connects, and uncheck and disable it when the skate disconnects. `onPause` releases the skate to
 * `UNLOCK`, and `onResume` sends `REMOTE` again while the switch is still on. Every skate call
 * first checks that `AppService.get().skate` is non-null and connected.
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
import android.widget.CompoundButton;
import android.widget.Switch;

import com.melnetix.r.sdk.SkateControl;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.component.JoystickView;

public class ControlActivity extends AppCompatActivity{
    private Toolbar toolbar;
    private JoystickView joystick;
    private Switch remoteSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);
        initViews(savedInstanceState);

        // Registered in `onCreate` and removed in `onDestroy`, so the switch keeps tracking the
        // connection while the screen is paused.
        this.registerReceiver(broadcastReceiver, buildBroadcastIntentFilter());
    }

    protected void initViews(final Bundle savedInstanceState) {
        toolbar = (Toolbar) findViewById(R.id.control_toolbar);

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

        joystick = (JoystickView) findViewById(R.id.joystick);
        joystick.setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {
            @Override
            public void onValueChanged(int angle, int power) {
                // Each joystick change is sent at once as `setMovement(power, angle)`; with no
                // connected skate the value is dropped.
                if(AppService.get().skate != null && AppService.get().skate.isConnected()) {
                    AppService.get().skate.setMovement(power, angle);
                }
            }
        });

        remoteSwitch = (Switch) findViewById(R.id.remote_toggle);
        remoteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Calls this class's own `setEnabled` helper, which switches both the skate's
                // control mode and the joystick.
                setEnabled(isChecked);
            }
        });
        // The switch can be used only if a skate is connected when the screen opens; otherwise it
        // waits for the connect broadcast.
        remoteSwitch.setEnabled((AppService.get().skate != null && AppService.get().skate.isConnected()));
        // Starts unchecked-equivalent: the joystick is disabled and a connected skate is put in
        // `UNLOCK`, matching a switch that is off.
        setEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED)) {
                remoteSwitch.setEnabled(true);
            }
            else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED)) {
                // Unchecking fires the switch listener, which disables the joystick. The skate
                // call inside it runs only if the skate still reports a connection.
                remoteSwitch.setChecked(false);
                remoteSwitch.setEnabled(false);
            }
        }
    };

    private IntentFilter buildBroadcastIntentFilter() {
        IntentFilter broadcastIntentFilter = new IntentFilter();
        broadcastIntentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED);
        broadcastIntentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED);
        return broadcastIntentFilter;
    }

    /**
     * Skate mode and joystick state change together, so the joystick is never live while the skate
     * is unlocked from remote control. The skate call is skipped when no skate is connected, but
     * the joystick is still updated.
     */
    private void setEnabled(boolean enabled) {
        if(AppService.get().skate != null && AppService.get().skate.isConnected()) {
            AppService.get().skate.setControl(enabled ? SkateControl.REMOTE : SkateControl.UNLOCK);
        }
        joystick.setEnabled(enabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        /*
         * Restore remote control from the switch state.
         */
        if(remoteSwitch.isChecked()) {
            if(AppService.get().skate != null && AppService.get().skate.isConnected()) {
                AppService.get().skate.setControl(SkateControl.REMOTE);
            } else {
                // The skate is gone, so the switch is flipped off. That fires the listener, which
                // disables the joystick.
                remoteSwitch.toggle();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        /*
         * Release remote control while the screen is not shown.
         */
        if(AppService.get().skate != null && AppService.get().skate.isConnected()) {
            // Only the skate is released; the switch stays checked, so `onResume` can restore
            // `REMOTE`.
            AppService.get().skate.setControl(SkateControl.UNLOCK);
        }
    }
}
