/*
 * Lets the user drive the connected skate with an on-screen joystick. A switch turns remote mode
 * on and off through setEnabled: on sends SkateControl.REMOTE, shows the angle and power text and
 * enables the joystick; off sends UNLOCK and hides them. Every skate call first checks that
 * AppService.get().skate is non-null and connected. A broadcast receiver lives from onViewCreated
 * to onDestroyView and enables the switch on a BLE connect, or unchecks and disables it on a
 * disconnect. onPause hands a connected skate back to UNLOCK, and onResume restores REMOTE while
 * the switch is still checked.
 */
package com.pridanor.rocketskates.app.ui.main.funplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melnetix.r.sdk.SkateControl;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.component.JoystickView;
import com.selrolin.fontify.Switch;

public class RemoteControlFragment extends Fragment {

    // UI components
    private JoystickView joystick;
    private TextView joystickInfoText;
    private Switch remoteSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_funplus_remote_control, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView(view);
        // Registered after initView, so remoteSwitch is already assigned when the first broadcast
        // can arrive.
        getActivity().registerReceiver(broadcastReceiver, buildBroadcastIntentFilter());
    }

    @Override
    public void onDestroyView() {
        // Unregisters the same field instance that onViewCreated registered, so each created view
        // gets exactly one register and one unregister.
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Only the two actions added in buildBroadcastIntentFilter reach here. Any other
            // action falls through both branches.
            if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED)) {
                remoteSwitch.setEnabled(true);
            } else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED)) {
                // Reset remote control switch
                remoteSwitch.setChecked(false);
                // If the switch was on, the setChecked(false) above fires the change listener,
                // which runs setEnabled(false) and hides the joystick. Disabling afterwards keeps
                // remote mode off until the next connect broadcast re-enables the switch.
                remoteSwitch.setEnabled(false);
            }
        }
    };

    private IntentFilter buildBroadcastIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED);
        filter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED);
        return filter;
    }

    private void initView(View view) {
        // Joystick
        joystick = (JoystickView) view.findViewById(R.id.joystick);
        joystick.setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {
            @Override
            public void onValueChanged(final int angle, final int power) {
                // For example, angle 90 and power 45 give "ANGLE: 90°" and "POWER: 45%" on two
                // lines. The %% produces a literal percent sign.
                String s = String.format("ANGLE: %d°\nPOWER: %d%%", angle, power);
                joystickInfoText.setText(s);
                // set movement
                if (AppService.get().skate != null && AppService.get().skate.isConnected()) {
                    // The skate takes power first and angle second, the reverse of the callback's
                    // order.
                    AppService.get().skate.setMovement(power, angle);
                }
            }
        });
        // The move listener reads this field when it fires, so the field must be set before the
        // first joystick move; here it is assigned right after the listener is attached.
        joystickInfoText = (TextView) view.findViewById(R.id.joystick_info);

        // Remote toggle
        remoteSwitch = (Switch) view.findViewById(R.id.remote_toggle);
        // The switch is usable only when a connected skate already exists. Otherwise it waits for
        // BLE_DEVICE_CONNECTED.
        remoteSwitch.setEnabled(AppService.get().skate != null && AppService.get().skate.isConnected());
        // Runs before the change listener is attached. The view therefore starts with the joystick
        // disabled and the text hidden, and a connected skate is sent UNLOCK.
        setEnabled(false);
        remoteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setEnabled(isChecked);
            }
        });
    }

    private void setEnabled(boolean enabled) {
        if (AppService.get().skate != null && AppService.get().skate.isConnected()) {
            // Leaving remote mode sends UNLOCK, the same state onPause uses.
            AppService.get().skate.setControl(enabled ? SkateControl.REMOTE : SkateControl.UNLOCK);
        }
        joystickInfoText.setVisibility(enabled ? View.VISIBLE : View.GONE);
        joystick.setEnabled(enabled);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the skate vanished while the fragment was paused, toggle() unchecks the switch. That
        // fires the listener, which hides and disables the joystick instead of sending REMOTE.
        if (remoteSwitch.isChecked()) {
            if (AppService.get().skate != null && AppService.get().skate.isConnected()) {
                AppService.get().skate.setControl(SkateControl.REMOTE);
            } else {
                remoteSwitch.toggle();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The switch stays checked here, so onResume can put the skate back into REMOTE.
        if (AppService.get().skate != null && AppService.get().skate.isConnected()) {
            AppService.get().skate.setControl(SkateControl.UNLOCK);
        }
    }
}
