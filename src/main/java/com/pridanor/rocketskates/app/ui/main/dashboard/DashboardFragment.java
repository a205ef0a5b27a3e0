/*
 * Shows the connected skate's speed, battery percent, riding mode and the user's total mileage,
 * plus a button that connects or disconnects. A receiver registered in `onCreateView` and removed
 * in `onDestroyView` drives the updates. Each data broadcast refreshes mode and speed. The first
 * one after a reset also starts a `Timer` that counts the battery ring up one percent per tick
 * until it reaches the reported capacity. The counter `i`, the flag `isFrist` and `timer` are
 * shared by the receiver, the disconnect dialog, `onPause` and the timer tasks. Setting `isFrist`
 * to true and `i` to 0 and cancelling the timer restarts the count. The host activity must
 * implement `OnFragmentInteractionListener`, or attaching throws.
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

import com.melnetix.r.sdk.SkateID;
import com.melnetix.r.sdk.SkateMode;
import com.melnetix.r.sdk.SpeedUnit;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.component.DonutProgress;
import com.pridanor.rocketskates.app.ui.status.ConnectActivity;
import com.pridanor.rocketskates.app.utils.Utils;
import com.selrolin.fontify.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class DashboardFragment extends Fragment {
    /**
     * Index-aligned with `MODES`: a dialog choice indexes this array, and `getCurrentModeIndex`
     * maps a mode back to its label, so `PERFORMANCE` is shown as "PRO".
     */
    private final static SkateMode[] SKATE_MODES = new SkateMode[]{
            SkateMode.BEGINNER, SkateMode.NORMAL, SkateMode.PERFORMANCE
    };

    private final static String[] MODES = new String[]{
        "BEGINNER", "NORMAL", "PRO"
    };

    /**
     * Set in `onAttach` and cleared in `onDetach`, so it is non-null only while attached.
     */
    private OnFragmentInteractionListener mListener;
    private DonutProgress progress;
    private TextView percent;
    private TextView speed;
    private TextView speedUnit;
    private TextView mileage;
    private TextView mileageUnit;
    private TextView mode;
    private FloatingActionButton bt;

    /**
     * The percent currently shown by the battery count. It only rises, by one per tick, and is set
     * back to 0 on connect, disconnect, pause and a disconnect chosen in the dialog.
     */
    private int i = 0;
    /**
     * Stays null until the first data broadcast after the view is created. A cancelled `Timer`
     * cannot be scheduled again, so each restart creates a new one.
     */
    private Timer timer;
    /**
     * When true, the next data broadcast starts a new count timer; `updateSkateInfo` sets it false
     * after that.
     */
    private boolean isFrist = true;

    public DashboardFragment() {
        // Required empty public constructor
    }

    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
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
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        initView(view);
        // Registered on the host activity; `onDestroyView` removes it, so one registration matches
        // each created view.
        getActivity().registerReceiver(broadcastReceiver, buildBroadcastIntentFilter());
        return view;
    }

    private void initView(View view) {
        progress = (DonutProgress)view.findViewById(R.id.dashboard_progress);
        percent = (TextView)view.findViewById((R.id.dashboard_percent));
        speed = (TextView)view.findViewById((R.id.dashboard_speed));
        speedUnit = (TextView)view.findViewById(R.id.dashboard_speed_unit);
        mileage = (TextView)view.findViewById((R.id.dashboard_mileage));
        mileageUnit = (TextView)view.findViewById((R.id.dashboard_mileage_unit));
        mode = (TextView)view.findViewById((R.id.dashboard_mode));
        bt = (FloatingActionButton)view.findViewById((R.id.dashboard_bt));

        mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppService.get().skate != null && AppService.get().skate.isConnected()) {
                    // The mode list is offered only while connected.
                    new AlertDialog.Builder(getActivity())
                            .setItems(MODES, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Connection is checked again because the skate may drop while
                                    // the dialog is open.
                                    if(AppService.get().skate != null && AppService.get().skate.isConnected()){
                                        try {
                                            // `which` is 0 to 2 and picks the mode at the same
                                            // index. A failure is printed and ignored. The label
                                            // changes only when the next data broadcast runs
                                            // `updateSkateInfo`.
                                            AppService.get().skate.setMode(SKATE_MODES[which]);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            })
                            .show();
                }
            }
        });

        // Needs `AppState.me` to be set when the view is built.
        mileage.setText(Utils.formatDistance(AppState.me.totalSkatingMileage));
        // Both unit labels are set only here, so a unit changed elsewhere shows in the labels once
        // the view is built again. Speed values, however, read the flag on every update.
        mileageUnit.setText(AppState.useMile ? "mi" : "km");
        speedUnit.setText(AppState.useMile ? "mph" : "km/h");
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(AppService.get().skate != null && AppService.get().skate.isConnected()) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.homefragment_to_disconnect);
                    builder.setItems(new CharSequence[]{getString(R.string.homefragment_yes),getString(R.string.homefragment_no)},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int selected) {
                                    // Index 0 is the "yes" item.
                                    if(selected == 0 && AppService.get().skate.isConnected()){
                                        try {
                                            // Inside a try because `timer` is still null if no
                                            // data has arrived since the view was built.
                                            timer.cancel();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        AppService.get().skate.disconnect();
                                        // Resetting the flag and counter makes the next connection
                                        // start the battery count from zero.
                                        isFrist = true;
                                        i = 0;
                                    }
                                }
                            }
                    );
                    builder.create().show();
                }
                else{
                    // With no connected skate, the button opens the connect screen instead.
                    startActivity(new Intent(getActivity(), ConnectActivity.class));
                }
            }
        });
    }



    private void skateEnabled() {
        // A red tint marks the button as connected; `clearSkateInfo` sets it back to grey.
        bt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#e72f2c")));
    }

    private void skateDisabled() {
        clearSkateInfo();
    }

    /**
     * Resets only the views. Callers reset `i`, `isFrist` and the timer themselves.
     */
    private void clearSkateInfo() {
        speed.setText("0.0");
        progress.setProgress(0);
        percent.setText("- -");
        bt.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#cccccc")));
    }

    /**
     * Runs on each data broadcast. The skate's model string decides which getters supply speed and
     * battery. Speed is formatted to one decimal in mph or km/h per `AppState.useMile`, using the
     * default locale, so the separator may be a comma.
     */
    private void updateSkateInfo() {
        if(AppService.get().skate != null) {
            mode.setText(MODES[getCurrentModeIndex()]);
            // R1, R2 and R3 take speed from the `MASTER` skate and battery from
            // `getR5BatteryCapacity`.
            if("R1".equals(AppService.get().skate.getModel()) || "R2".equals(AppService.get().skate.getModel()) || "R3".equals(AppService.get().skate.getModel())) {
                speed.setText(String.format("%.1f",AppService.get().skate.getSpeed(SkateID.MASTER, AppState.useMile ? SpeedUnit.MPH : SpeedUnit.KPH)));
                if(isFrist){
                    timer = new Timer();
                    // Waits 100 ms, then ticks every 20 ms. With capacity 80, that takes 80 ticks,
                    // about 100 + 79 × 20 = 1680 ms to show 80%. After that, ticks change nothing
                    // unless capacity rises above `i`; the count never goes down.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Timer tasks run on a background thread, so view updates are posted
                            // to the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A failing battery read or view update is caught and only
                                        // skips that tick.
                                        if(i < AppService.get().skate.getR5BatteryCapacity()){
                                            progress.setProgress(i + 1);
                                            percent.setText(String.valueOf(i + 1)+"%");
                                            i += 1;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    },100,20);
                }
                // Set even when a timer already runs, so later broadcasts only refresh mode and
                // speed.
                isFrist = false;
            } else if ("B1".equals(AppService.get().skate.getModel()) || "B2".equals(AppService.get().skate.getModel())){
                // B1 and B2 use the blink getters for both speed and battery.
                speed.setText(String.format("%.1f",AppService.get().skate.getBlinkSpeed(AppState.useMile ? SpeedUnit.MPH : SpeedUnit.KPH)));
                if(isFrist){
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(i < AppService.get().skate.getBlinkBatteryCapacity()){
                                            progress.setProgress(i + 1);
                                            percent.setText(String.valueOf(i + 1)+"%");
                                            i += 1;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    },100,20);
                }
                isFrist = false;
            } else {
                // Any other model uses `MASTER` speed and the overall battery capacity.
                speed.setText(String.format("%.1f",AppService.get().skate.getSpeed(SkateID.MASTER, AppState.useMile ? SpeedUnit.MPH : SpeedUnit.KPH)));
                if(isFrist){
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if(i < AppService.get().skate.getOverallBatteryCapacity()){
                                            progress.setProgress(i + 1);
                                            percent.setText(String.valueOf(i + 1)+"%");
                                            i += 1;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    },100,20);
                }
                isFrist = false;
            }
        }
    }

    /**
     * Returns the first index whose mode matches either the `MASTER` mode or the blink mode. With
     * no skate, or no match, it returns 0, which shows "BEGINNER".
     */
    private static int getCurrentModeIndex() {
        if(AppService.get().skate != null) {
            for(int i = 0; i < SKATE_MODES.length; i++) {
                if(AppService.get().skate.getMode(SkateID.MASTER) == SKATE_MODES[i] || AppService.get().skate.getBlinkMode() == SKATE_MODES[i])
                    return i;
            }
            return 0;
        }
        return 0;
    }


    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED)) {
                updateSkateInfo();
            }
            else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED)){
                try {
                    // The flag and counter are reset before `cancel`, so a NullPointerException
                    // from a timer that was never created still leaves them reset.
                    isFrist = true;
                    i = 0;
                    timer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only the button tint changes here; speed and battery wait for the first data
                // broadcast.
                skateEnabled();
            }
            else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED)) {
                try {
                    isFrist = true;
                    i = 0;
                    timer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Clears the displayed values, so no stale readings remain after the skate drops.
                skateDisabled();
            }
        }
    };

    private IntentFilter buildBroadcastIntentFilter() {
        IntentFilter broadcastIntentFilter = new IntentFilter();
        broadcastIntentFilter.addAction(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED);
        broadcastIntentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED);
        broadcastIntentFilter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED);
        return broadcastIntentFilter;
    }

    /**
     * Forwards to the host only while the fragment is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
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

        // Syncs the button tint and cleared values with the current connection each time the page
        // is shown, for example after returning from the connect screen.
        boolean hasSkates = AppService.get().skate != null && AppService.get().skate.isConnected();
        if(!hasSkates) {
            skateDisabled();
        } else {
            skateEnabled();
        }
    }

    @Override
    public void onDestroyView() {
        try{
            getActivity().unregisterReceiver(broadcastReceiver);
            // The timer is cancelled here too, so its tasks stop posting updates once the views
            // are gone.
            if(timer != null) {
                timer.cancel();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Stops the battery count while the fragment is not shown; the next data broadcast
        // starts it again from zero.
        try {
            isFrist = true;
            i = 0;
            if(timer != null) {
                timer.cancel();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * The host activity implements this to receive URIs from `onButtonPressed`.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
