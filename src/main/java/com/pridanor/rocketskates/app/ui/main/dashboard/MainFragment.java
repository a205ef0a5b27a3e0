/*
 * Hosts the tabbed dashboard. onCreateView inflates the layout, hands the toolbar to the hosting
 * MainActivity, registers a receiver for three Bluetooth broadcast actions and then wires a
 * PagerAdapter into the ViewPager and TabLayout. When a connected broadcast arrives, the receiver
 * reads the shared AppState.lastDeviceName, writes a page selector (0, 1 or 2) into the shared
 * AppState.mFragmentToShow and asks the adapter to refresh its pages. onDestroy unregisters the
 * receiver. setPagerItem lets callers switch tabs.
 */
package com.pridanor.rocketskates.app.ui.main.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.main.MainActivity;
import com.pridanor.rocketskates.app.ui.main.PagerAdapter;

public class MainFragment extends Fragment {
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    /**
     * Created in setupViewPager; the receiver calls notifyDataSetChanged on it after each selector
     * change.
     */
    private PagerAdapter pagerAdapter;

    public MainFragment() {
        // Required empty public constructor
    }


//for tab view
    private void setupTabTextColor() {
    }

    //for BT Receiver
    private BroadcastReceiver connectionStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the connected action changes anything; the other two actions have empty
            // branches. Example: null gives 0, "TS12" gives 1 and "B7" gives 2. A name matching
            // neither pattern, such as "X1" or "R" with no digit, leaves the selector unchanged
            // and triggers no refresh.
            if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED)) {
                if (AppState.lastDeviceName == null) {
                    AppState.mFragmentToShow = 0;
                    pagerAdapter.notifyDataSetChanged();
                } else {
                    // String.matches must match the whole name, so it has to start with R or TS
                    // followed by at least one digit. "R5abc" matches and "RX" does not.
                    if (AppState.lastDeviceName.matches("^(R|TS)\\d+.*")) {
                        Log.e("connectionStateReceiver", "connectionStateReceiver000000000");
                        AppState.mFragmentToShow = 1;
                        pagerAdapter.notifyDataSetChanged();
                    } else if(AppState.lastDeviceName.matches("^(B)\\d+.*")){
                        Log.e("connectionStateReceiver", "connectionStateReceiver11111111");
                        AppState.mFragmentToShow = 2;
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
            } else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED)) {
            } else if (intent.getAction().equals(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED)) {
            }
        }
    };

    private void setupViewPager() {
        // Uses the child fragment manager so that the page fragments are nested inside this
        // fragment.
        pagerAdapter = new PagerAdapter(getChildFragmentManager(), getActivity());
        mViewPager.setAdapter(pagerAdapter);
        // Must follow setAdapter, because the tabs are built from the adapter's pages.
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    /**
     * Only valid after onCreateView has run, since mViewPager is assigned there.
     */
    public void setPagerItem(int item) {
        mViewPager.setCurrentItem(item);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        mTabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);

        //tabbar
        Toolbar mToolbar = (Toolbar) view.findViewById(R.id.toolbar_tabbar);
        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException.
        final MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setToolBar(mToolbar);

        //bluetooth receiver
        getActivity().registerReceiver(connectionStateReceiver, createSkateStateUpdateIntentFilter());
        // Runs after the findViewById calls because it uses both mTabLayout and mViewPager.
        setupViewPager();
        return view;
    }


    private IntentFilter createSkateStateUpdateIntentFilter() {
        final IntentFilter l_Filter = new IntentFilter();

        l_Filter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_CONNECTED);
        l_Filter.addAction(ActonRApp.BroadcastCode.BLE_DEVICE_DISCONNECTED);
        l_Filter.addAction(ActonRApp.BroadcastCode.BLE_DATA_RECEIVED);

        return l_Filter;
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException if the receiver was never registered,
        // for example when no view was created. The try keeps that from skipping super.onDestroy.
        try {
            getActivity().unregisterReceiver(connectionStateReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
