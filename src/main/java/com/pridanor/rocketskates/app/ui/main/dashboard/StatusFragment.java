/*
 * Shows the live status of the connected skate, read from the shared AppService skate object, and
 * lets the user start a repair or open the connection screen. onCreateView inflates the layout,
 * binds the views in initView and registers a receiver for connect, disconnect and data
 * broadcasts. initView, onResume and the disconnect and data broadcasts each call updateData,
 * which fills the views from the skate, or greys them out when no skate is connected. On connect,
 * the receiver only records in AppState which dashboard fragment should be shown next. The host
 * activity must implement OnFragmentInteractionListener or onAttach throws, and the receiver is
 * unregistered in onDestroy.
 */
package com.pridanor.rocketskates.app.ui.main.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.melnetix.r.sdk.Skate;
import com.melnetix.r.sdk.SkateControl;
import com.melnetix.r.sdk.SkateMode;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.status.ConnectActivity;
import com.selrolin.fontify.TextView;

public class StatusFragment extends Fragment {

    private String TAG = StatusFragment.class.getSimpleName();
    private ImageView mBlink_status_bg;
    private TextView mBlink_status_tap;
    private FloatingActionButton mBlink_status_repair;
    private FloatingActionButton mBlink_status_bt;
    private TextView mBlink_status_battery;
    private TextView mBlink_status_tem;
    private TextView mBlink_status_voltage;
    private TextView mBlink_status_current;
    private TextView mBlink_status_weight;
    private TextView mBlink_status_mode;
    private OnFragmentInteractionListener mListener;

    /**
     * Paired by index with MODES, so index 2 pairs PERFORMANCE with the label PRO, which matches
     * the label updateData writes for that mode.
     */
    private static final SkateMode[] SKATE_MODES = new SkateMode[]{
            SkateMode.BEGINNER, SkateMode.NORMAL, SkateMode.PERFORMANCE
    };

    private static final String[] MODES = new String[]{
            "BEGINNER", "NORMAL", "PRO"
    };

    /**
     * Registered on the host activity rather than the fragment, so it keeps receiving while the
     * fragment is paused, until onDestroy unregisters it.
     */
    private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED)) {
                // The name must start with R or TS followed by a digit for value 1, or with B and
                // a digit for value 2. For example "TS300" gives 1, "B7" gives 2, and "RX1" gives
                // 0 because no digit follows the prefix. This branch does not repaint the views.
                if (AppState.lastDeviceName.matches("^(R|TS)\\d+.*")) {
                    AppState.mFragmentToShow = 1;
                } else if (AppState.lastDeviceName.matches("^(B)\\d+.*")) {
                    AppState.mFragmentToShow = 2;
                } else {
                    AppState.mFragmentToShow = 0;
                }
            } else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED)) {
                // After a disconnect the skate is null or reports not connected, so updateData
                // takes its greyed-out branch.
                updateData();
            } else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED)) {
                updateData();
            }
        }
    };

    public StatusFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments Bundle is empty; nothing in this fragment reads it.
     */
    public static StatusFragment newInstance() {
        StatusFragment fragment = new StatusFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_status, container, false);
        initView(view);

        // Registered each time the view is created, and paired with the single unregister in
        // onDestroy.
        getActivity().registerReceiver(connectionStateReceiver,createSkateStateUpdateIntentFilter());
        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initView(View view) {
        mBlink_status_bg = (ImageView) view.findViewById(R.id.blink_status_bg);
        mBlink_status_tap = (TextView) view.findViewById(R.id.blink_status_tap);
        mBlink_status_repair = (FloatingActionButton) view.findViewById(R.id.blink_status_repair);
        mBlink_status_bt = (FloatingActionButton) view.findViewById(R.id.blink_status_bt);
        mBlink_status_battery = (TextView) view.findViewById(R.id.blink_status_battery);
        mBlink_status_tem = (TextView) view.findViewById(R.id.blink_status_tem);
        mBlink_status_voltage = (TextView) view.findViewById(R.id.blink_status_voltage);
        mBlink_status_current = (TextView) view.findViewById(R.id.blink_status_current);
        mBlink_status_weight = (TextView) view.findViewById(R.id.blink_status_weight);
        mBlink_status_mode = (TextView) view.findViewById(R.id.blink_status_mode);

        mBlink_status_repair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens only while a skate is connected; otherwise the click does
                // nothing.
                if (AppService.get().skate != null && AppService.get().skate.isConnected()) {
                    new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.repair_title)).setItems(new CharSequence[]{getString(R.string.repair_yes), getString(R.string.repair_no)}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Item 0 is the repair_yes entry and sends PUSH_TO_START to the skate.
                            // Choosing repair_no (index 1) just closes the dialog.
                            switch (which) {
                                case 0:
                                    AppService.get().skate.setControl(SkateControl.PUSH_TO_START);
                                    break;
                            }
                        }
                    }).show();
                }
            }
        });

        mBlink_status_tap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap label opens ConnectActivity only when no skate is connected. updateData
                // hides this label while connected, so in practice it is reachable only in the
                // disconnected state.
                if (AppService.get().skate == null || !AppService.get().skate.isConnected()) {
                    startActivity(new Intent(getActivity(), ConnectActivity.class));
                }
            }
        });

        // Paints the current state straight away, so the views are correct before any broadcast
        // arrives.
        updateData();
    }

    /**
     * Chooses between two looks by checking the same condition as the click handlers. When
     * connected, it shows readings and uses red button tints; otherwise it shows the tap prompt
     * and grey tints. Readings are not cleared on disconnect, so the last values stay visible
     * under the grey background.
     */
    private void updateData() {
        if (AppService.get().skate != null && AppService.get().skate.isConnected()) {
            Skate skate = AppService.get().skate;
            // Battery is an integer percentage, for example 87 becomes "87%". Voltage and drain
            // are shown to one decimal place, for example 36.24 becomes "36.2V".
            mBlink_status_battery.setText(String.format("%d%%", skate.getBlinkBatteryCapacity()));
            mBlink_status_voltage.setText(String.format("%.1fV", skate.getBlinkVoltage()));
            mBlink_status_current.setText(String.format("%.1fA", skate.getBlinkDrain()));

            /** BG COLOR */
            mBlink_status_bg.setBackgroundColor(Color.parseColor("#252525"));
            mBlink_status_tap.setVisibility(View.GONE);
            mBlink_status_bt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#e72f2c")));
            mBlink_status_repair.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#e72f2c")));

            // Compares the mode's string form, so the PERFORMANCE mode shows as "PRO" and any
            // other mode shows its own string, for example "NORMAL".
            if ("PERFORMANCE".equals(String.valueOf(skate.getBlinkMode()))) {
                mBlink_status_mode.setText("PRO");
            } else {
                mBlink_status_mode.setText(String.format("%s", skate.getBlinkMode()));
            }

            mBlink_status_weight.setText(String.format("%d lbs", skate.getWeight()));

            // updateData runs on every data broadcast, so this toast appears on each update for
            // which getRePairing returns 'P', not just once.
            if (('P') == skate.getRePairing()) {
                Toast.makeText(getActivity(), getString(R.string.repaired), Toast.LENGTH_SHORT).show();
            }
        } else {
            /** BG COLOR */
            mBlink_status_bg.setBackgroundColor(Color.parseColor("#B6B6B7"));
            mBlink_status_tap.setVisibility(View.VISIBLE);
            mBlink_status_bt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#cccccc")));
            mBlink_status_repair.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#cccccc")));
        }
    }

    /**
     * Covers the three actions handled in connectionStateReceiver; any action left out here would
     * never reach onReceive.
     */
    private IntentFilter createSkateStateUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED);
        intentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED);
        intentFilter.addAction(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED);
        return intentFilter;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time, so onButtonPressed can rely on the activity being the
        // listener until onDetach clears it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repaints whenever the fragment becomes visible again, so it matches the current
        // connection state.
        updateData();
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered, for example when onCreateView never ran. That exception is caught and
            // printed so that super.onDestroy still runs.
            getActivity().unregisterReceiver(connectionStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
