/*
 * Placeholder shown when no recognised skate is connected; tapping the prompt text opens
 * ConnectActivity. onCreateView registers this fragment's own receiver for three Bluetooth
 * actions, and onDestroy unregisters it. On connected and data-received broadcasts, the receiver
 * classifies AppState.lastDeviceName into the shared AppState.mFragmentToShow selector without
 * touching this fragment's views. Disconnect broadcasts are ignored, and onResume only logs.
 */
package com.pridanor.rocketskates.app.ui.main.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.status.ConnectActivity;
import com.selrolin.fontify.TextView;

/**
 * fragment with NoDev
 */

public class NoDevFragment extends Fragment {

    private String TAG = "NoDevFragment";

    private TextView tap;

    public NoDevFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty arguments bundle; this fragment reads no arguments.
     */
    public static NoDevFragment newInstance() {
        NoDevFragment fragment = new NoDevFragment();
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
        View view = inflater.inflate(R.layout.fragment_no_dev, container, false);

        tap = (TextView) view.findViewById(R.id.nodev_status_tap);
        tap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts ConnectActivity from the host activity, so the user can pick a device.
                startActivity(new Intent(getActivity(), ConnectActivity.class));
            }
        });

        // Registration is tied to view creation, while the matching unregister is in onDestroy.
        getActivity().registerReceiver(connectionStateReceiver, createSkateStateUpdateIntentFilter());
        return view;
    }


    //for BT Receiver
    private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both handled branches call matches on lastDeviceName directly, so they rely on it
            // being set when these broadcasts arrive. Example: "R2" gives 1, "B3" gives 2 and
            // "Skate" gives 0. Unlike MainFragment, an unmatched name resets the selector to 0
            // here, and no adapter refresh is triggered.
            if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED)) {
                if (AppState.lastDeviceName.matches("^(R|TS)\\d+.*")) {
                    AppState.mFragmentToShow = 1;
                } else if (AppState.lastDeviceName.matches("^(B)\\d+.*")) {
                    AppState.mFragmentToShow = 2;
                }else{
                    AppState.mFragmentToShow = 0;
                }
            } else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED)) {
            } else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED)) {
                // The same classification repeats on every data broadcast, so the selector follows
                // the most recent device name.
                if (AppState.lastDeviceName.matches("^(R|TS)\\d+.*")) {
                    AppState.mFragmentToShow = 1;
                } else if (AppState.lastDeviceName.matches("^(B)\\d+.*")) {
                    AppState.mFragmentToShow = 2;
                }else{
                    AppState.mFragmentToShow = 0;
                }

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
    public void onResume() {
        super.onResume();

        Log.e(TAG, "onResume");
        // The receiver field is set when the fragment is constructed, so this logs whether that
        // has happened.
        Log.e(TAG + "onResume", String.valueOf(connectionStateReceiver == null));
    }

    @Override
    public void onDestroy() {
        // Guards against unregisterReceiver throwing when the receiver is not registered, so that
        // super.onDestroy still runs.
        try {
            getActivity().unregisterReceiver(connectionStateReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
