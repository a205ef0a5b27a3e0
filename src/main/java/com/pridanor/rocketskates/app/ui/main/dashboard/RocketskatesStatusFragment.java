/*
 * Status screen for a connected skate pair, reading live values from the Skate held by AppService.
 * initView binds the views, wires the control and connect buttons, and calls updateData once. The
 * receiver registered in onCreateView calls updateData again on each disconnect and data
 * broadcast; on connect it only updates the shared AppState.mFragmentToShow selector. updateData
 * has two modes. Without a connected skate it greys the screen and shows the connect prompt. With
 * one, it colours the buttons red and fills the left and right panels from the MASTER and SLAVE
 * units.
 */
package com.pridanor.rocketskates.app.ui.main.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melnetix.r.sdk.Skate;
import com.melnetix.r.sdk.SkateID;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.main.control.ControlActivity;
import com.pridanor.rocketskates.app.ui.main.control.R5ControlActivity;
import com.pridanor.rocketskates.app.ui.status.ConnectActivity;
import com.selrolin.fontify.TextView;

/**
 * fragment with Rocketskates status display
 */

public class RocketskatesStatusFragment extends Fragment {

    private String TAG = "RocketskatesStatusFragment";

    //no skate here
    private TextView mRs_status_tap;

    //connected state
    private TextView mLeft_temperature_text;
    /**
     * Left-panel text views are filled from the SkateID.MASTER unit in updateData.
     */
    private TextView mLeft_battery_text;
    private TextView mLeft_voltage_text;
    private TextView mLeft_current_text;
    private TextView mLeft_weight_text;
    private TextView mLeft_mode_text;

    /**
     * Right-panel text views are filled from the SkateID.SLAVE unit.
     */
    private TextView mRight_temperature_text;
    private TextView mRight_battery_text;
    private TextView mRight_voltage_text;
    private TextView mRight_current_text;
    private TextView mRight_weight_text;
    private TextView mRight_mode_text;


    /**
     * Background is grey #B6B6B7 while disconnected and dark #252525 while connected.
     */
    private ImageView mRs_status_bg;

    /**
     * Both buttons are tinted grey #cccccc while disconnected and red #e72f2c while connected.
     */
    private FloatingActionButton mRs_status_bt;
    private FloatingActionButton mRs_status_control;

    public RocketskatesStatusFragment() {
        // Required empty public constructor
    }

    public static RocketskatesStatusFragment newInstance() {
        RocketskatesStatusFragment fragment = new RocketskatesStatusFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rocketskates_status, container, false);
        // initView runs before the receiver is registered, so every view field is bound before any
        // broadcast can call updateData.
        initView(view);
        getActivity().registerReceiver(connectionStateReceiver, createSkateStateUpdateIntentFilter());
        return view;
    }


    /**
     * Must run before any call to updateData, which dereferences all of these fields.
     */
    private void initView(View view) {
        //bg
        mRs_status_bg = (ImageView) view.findViewById(R.id.rs_status_bg);

        mRs_status_tap = (TextView) view.findViewById(R.id.rs_status_tap);
        mRs_status_control = (FloatingActionButton) view.findViewById(R.id.rs_status_control);
        mRs_status_bt = (FloatingActionButton) view.findViewById(R.id.rs_status_bt);

        mLeft_temperature_text = (TextView) view.findViewById(R.id.left_temperature_text);
        mLeft_battery_text = (TextView) view.findViewById(R.id.left_battery_text);
        mLeft_voltage_text = (TextView) view.findViewById(R.id.left_voltage_text);
        mLeft_current_text = (TextView) view.findViewById(R.id.left_current_text);
        mLeft_mode_text = (TextView) view.findViewById(R.id.left_mode_text);
        mLeft_weight_text = (TextView) view.findViewById(R.id.left_weight_text);

        mRight_temperature_text = (TextView) view.findViewById(R.id.right_temperature_text);
        mRight_battery_text = (TextView) view.findViewById(R.id.right_battery_text);
        mRight_voltage_text = (TextView) view.findViewById(R.id.right_voltage_text);
        mRight_current_text = (TextView) view.findViewById(R.id.right_current_text);
        mRight_mode_text = (TextView) view.findViewById(R.id.right_mode_text);
        mRight_weight_text = (TextView) view.findViewById(R.id.right_weight_text);

        // Acts only when a skate exists and is connected; otherwise the tap does nothing. Models
        // "R1", "R2" and "R3" open R5ControlActivity, and any other model opens ControlActivity.
        // Example: "R2" goes to R5ControlActivity, "R5" to ControlActivity.
        mRs_status_control.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppService.get().skate != null && AppService.get().skate.isConnected()) {
                    if ("R1".equals(AppService.get().skate.getModel()) || "R2".equals(AppService.get().skate.getModel()) || "R3".equals(AppService.get().skate.getModel()))
                        startActivity(new Intent(getActivity(), R5ControlActivity.class));
                    else
                        startActivity(new Intent(getActivity(), ControlActivity.class));
                }
            }
        });

        // Opens ConnectActivity only while no skate is connected, which is also the only state in
        // which updateData shows this prompt.
        mRs_status_tap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppService.get().skate == null || !AppService.get().skate.isConnected()) {
                    startActivity(new Intent(getActivity(), ConnectActivity.class));
                }
            }
        });
        // Fills the screen once up front, so the current state shows before any broadcast arrives.
        updateData();
    }

    private void updateData() {
        // A null skate and a disconnected skate are treated alike. This branch changes only the
        // background, the prompt and the button tints, so the metric text views keep whatever
        // values they last showed.
        if (AppService.get().skate == null || !AppService.get().skate.isConnected()) {

            //bg
            mRs_status_bg.setBackgroundColor(Color.parseColor("#B6B6B7"));

            mRs_status_tap.setVisibility(View.VISIBLE);
            mRs_status_bt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#cccccc")));
            mRs_status_control.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#cccccc")));

        } else {
            final Skate skate = AppService.get().skate;

            //bg
            mRs_status_bg.setBackgroundColor(Color.parseColor("#252525"));

            mRs_status_tap.setVisibility(View.GONE);

            mRs_status_bt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#e72f2c")));
            mRs_status_control.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#e72f2c")));

            // %d prints whole numbers. %.1f rounds to one decimal, so a voltage of 36.48 shows as
            // "36.5V". String.format uses the default locale, so the decimal separator follows the
            // device locale.
            mLeft_temperature_text.setText(String.format("%d°C", skate.getBatteryTemp(SkateID.MASTER)));
            mRight_temperature_text.setText(String.format("%d°C", skate.getBatteryTemp(SkateID.SLAVE)));
            mLeft_battery_text.setText(String.format("%d%%", skate.getBatteryCapacity(SkateID.MASTER)));
            mRight_battery_text.setText(String.format("%d%%", skate.getBatteryCapacity(SkateID.SLAVE)));
            mLeft_voltage_text.setText(String.format("%.1fV", skate.getVoltage(SkateID.MASTER)));
            mRight_voltage_text.setText(String.format("%.1fV", skate.getVoltage(SkateID.SLAVE)));
            mLeft_current_text.setText(String.format("%.1fA", skate.getDrain(SkateID.MASTER)));
            mRight_current_text.setText(String.format("%.1fA", skate.getDrain(SkateID.SLAVE)));
            // The mode is compared by its string form: "PERFORMANCE" is shown as "PRO", and every
            // other mode is shown as its own string form.
            if ("PERFORMANCE".equals(String.valueOf(skate.getMode(SkateID.MASTER))))
                mLeft_mode_text.setText("PRO");
            else
                mLeft_mode_text.setText(String.format("%s", skate.getMode(SkateID.MASTER)));

            if ("PERFORMANCE".equals(String.valueOf(skate.getMode(SkateID.SLAVE))))
                mRight_mode_text.setText("PRO");
            else
                mRight_mode_text.setText(String.format("%s", skate.getMode(SkateID.SLAVE)));

            // Both panels show the same getWeight value, because weight is not read per unit.
            mLeft_weight_text.setText(String.format("%d lbs", skate.getWeight()));
            mRight_weight_text.setText(String.format("%d lbs", skate.getWeight()));
        }
    }

    //for BT Receiver
    private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The connect branch only updates the shared selector and does not refresh these
            // views. It relies on lastDeviceName being set. Example: "TS4" gives 1, "B2" gives 2
            // and "Q9" gives 0.
            if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED)) {
                if (AppState.lastDeviceName.matches("^(R|TS)\\d+.*")) {
                    AppState.mFragmentToShow = 1;
                } else if (AppState.lastDeviceName.matches("^(B)\\d+.*")) {
                    AppState.mFragmentToShow = 2;
                } else {
                    AppState.mFragmentToShow = 0;
                }
            } else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED)) {
                // After a disconnect, updateData switches the screen to the grey, not-connected
                // mode.
                updateData();
            } else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED)) {
                updateData();
            }
        }
    };

    private IntentFilter createSkateStateUpdateIntentFilter() {
        final IntentFilter l_Filter = new IntentFilter();

        l_Filter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED);
        l_Filter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED);
        l_Filter.addAction(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED);

        return l_Filter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {

        // Keeps an unregister failure, such as the receiver never having been registered, from
        // skipping super.onDestroy.
        try {
            getActivity().unregisterReceiver(connectionStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
