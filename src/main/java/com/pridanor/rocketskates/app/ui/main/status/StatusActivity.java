/*
 * Shows live telemetry for the connected skate pair. Battery temperature, charge, voltage, current
 * draw, control state and mode come from the SkateID.MASTER unit on the left and the SkateID.SLAVE
 * unit on the right, plus a weight value. updateData reads everything from AppService.skate, once
 * when the views are built and again on each BLE_DATA_RECEIVED broadcast. The receiver lives from
 * onCreate to onDestroy. When no skate is connected, the fields are left as they are.
 */
package com.pridanor.rocketskates.app.ui.main.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnetix.r.sdk.Skate;
import com.melnetix.r.sdk.SkateID;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.BaseActivity;

public class StatusActivity extends BaseActivity
{
    @SuppressWarnings("unused")
    private static final String TAG = "StatusActivity";

    private ImageView           skateCommIcon;
    private TextView            leftTemperatureText,
                                leftBatteryText,
                                leftVoltageText,
                                leftCurrentText,
                                leftStateText,
                                leftModeText,
                                leftWeightText,
                                rightTemperatureText,
                                rightBatteryText,
                                rightVoltageText,
                                rightCurrentText,
                                rightStateText,
                                rightModeText,
                                rightWeightText;

    /**
     * Only data-received events refresh the screen. The connect and disconnect branches do
     * nothing, so a disconnect leaves the last readings on screen.
     */
    private BroadcastReceiver   connectionStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED)) {
                //Skate connected
            }
            else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED)) {
                //Skate disconnected
            }
            else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED)) {
                updateData();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, which has no try/catch, so this registration
        // must always happen before onDestroy runs.
        registerReceiver(connectionStateReceiver, createSkateStateUpdateIntentFilter());
    }

    @Override
    protected void initViews(Bundle savedInstanceState) 
    {
        setContentView(R.layout.activity_status);

        leftTemperatureText = (TextView) findViewById(R.id.left_temperature_text);
        leftBatteryText = (TextView) findViewById(R.id.left_battery_text);
        leftVoltageText = (TextView) findViewById(R.id.left_voltage_text);
        leftCurrentText = (TextView) findViewById(R.id.left_current_text);
        leftStateText = (TextView) findViewById(R.id.left_state_text);
        leftModeText = (TextView) findViewById(R.id.left_mode_text);
        leftWeightText = (TextView) findViewById(R.id.left_weight_text);
        rightTemperatureText = (TextView) findViewById(R.id.right_temperature_text);
        rightBatteryText = (TextView) findViewById(R.id.right_battery_text);
        rightVoltageText = (TextView) findViewById(R.id.right_voltage_text);
        rightCurrentText = (TextView) findViewById(R.id.right_current_text);
        rightStateText = (TextView) findViewById(R.id.right_state_text);
        rightModeText = (TextView) findViewById(R.id.right_mode_text);
        rightWeightText = (TextView) findViewById(R.id.right_weight_text);
        skateCommIcon = (ImageView) findViewById(R.id.skate_comm_icon);
        // Fills the fields right away so the screen does not wait for the next data broadcast.
        updateData();
    }

    @Override
    protected boolean isBranch()
    {
        return true;
    }

    @Override
    protected void onNavButtonClicked()
    {
        finish();
    }

    @Override
    protected boolean showConnectionIndicator()
    {
        return false;
    }
    
    private void updateData()
    {
        // Without a connected skate, this returns without touching any view, so the layout's
        // default text or the last readings stay visible.
        if (AppService.get().skate != null
            && AppService.get().skate.isConnected()) {
            Skate skate = AppService.get().skate;
            // Each reading is formatted with String.format under the default locale. A capacity of
            // 87 gives "87%", and a voltage of 41.96 gives "42.0V", or "42,0V" in locales that use
            // a comma. Integer fields use %d, and voltage and drain are rounded to one decimal
            // place.
            leftTemperatureText.setText(String.format("%d\u00B0C", skate.getBatteryTemp(SkateID.MASTER)));
            rightTemperatureText.setText(String.format("%d\u00B0C", skate.getBatteryTemp(SkateID.SLAVE)));
            leftBatteryText.setText(String.format("%d%%", skate.getBatteryCapacity(SkateID.MASTER)));
            rightBatteryText.setText(String.format("%d%%", skate.getBatteryCapacity(SkateID.SLAVE)));
            leftVoltageText.setText(String.format("%.1fV", skate.getVoltage(SkateID.MASTER)));
            rightVoltageText.setText(String.format("%.1fV", skate.getVoltage(SkateID.SLAVE)));
            leftCurrentText.setText(String.format("%.1fA", skate.getDrain(SkateID.MASTER)));
            rightCurrentText.setText(String.format("%.1fA", skate.getDrain(SkateID.SLAVE)));
            leftStateText.setText(String.format("%s", skate.getControl(SkateID.MASTER)));
            rightStateText.setText(String.format("%s", skate.getControl(SkateID.SLAVE)));
            leftModeText.setText(String.format("%s", skate.getMode(SkateID.MASTER)));
            rightModeText.setText(String.format("%s", skate.getMode(SkateID.SLAVE)));
            // getWeight takes no SkateID, so both sides show the same number.
            leftWeightText.setText(String.format("%d lbs", skate.getWeight()));
            rightWeightText.setText(String.format("%d lbs", skate.getWeight()));
        }
    }

    private IntentFilter createSkateStateUpdateIntentFilter() 
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED);
        intentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED);
        intentFilter.addAction(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED);
        return intentFilter;
    }

    @Override
    protected void onDestroy() 
    {
        // Matches the registration in onCreate, so no broadcast reaches the activity after it is
        // destroyed.
        unregisterReceiver(connectionStateReceiver);
        super.onDestroy();
    }
}
