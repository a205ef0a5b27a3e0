/*
 * Shows one of three status fragments, NoDevFragment, RocketskatesStatusFragment or
 * StatusFragment, inside its own container. newInstance stores a selector in the arguments and
 * onCreate copies it to mFragmentToShow. onCreateView, however, picks the first child from
 * AppState.lastDeviceName, using the same name patterns as MainFragment. Later, updateData swaps
 * the child only when it is given a selector that differs from the stored one. It relies on
 * onCreateView having already set mFragmentContainerId.
 */
package com.pridanor.rocketskates.app.ui.main.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;

public class MainStatusFragment extends Fragment {

    /**
     * Selector read by updateData: 2 means StatusFragment, 1 means RocketskatesStatusFragment and
     * any other value means NoDevFragment.
     */
    private int mFragmentToShow;
    private int mFragmentContainerId;

    public MainStatusFragment() {
        // Required empty public constructor
    }

    /**
     * create a new instance of this fragment
     *
     * @param fragmentToShow decide which one to show
     * @return A new instance of fragment MainStatusFragment.
     */
    public static MainStatusFragment newInstance(int fragmentToShow) {
        MainStatusFragment fragment = new MainStatusFragment();
        Bundle args = new Bundle();
        // The key must match the one read in onCreate. onCreate reads getArguments without a
        // check, so instances are expected to come from newInstance.
        args.putInt("number", fragmentToShow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentToShow = getArguments().getInt("number");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_main_status, container, false);
        FrameLayout fragmentContainer = (FrameLayout) view.findViewById(R.id.fragmentContainer);
        // Gives the container a fixed id so that findFragmentById and the replace calls in
        // updateData can locate it. The id is kept in mFragmentContainerId.
        int fragmentContainerId = R.id.nodevFragment;
        fragmentContainer.setId(fragmentContainerId);
        mFragmentContainerId = fragmentContainerId;

        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removes any child left in this container by an earlier view creation, so that
        // re-creating the view does not stack a second child.
        Fragment oldFragment = fm.findFragmentById(fragmentContainerId);
        if (oldFragment != null) {
            ft.remove(oldFragment);
        }
        Fragment newFragment;
        // Example: null gives NoDevFragment, "R3" gives RocketskatesStatusFragment, "B10" gives
        // StatusFragment, and "Z1" falls back to NoDevFragment.
        if (AppState.lastDeviceName == null ){
            newFragment = NoDevFragment.newInstance();
        }else{
            if(AppState.lastDeviceName.matches("^(R|TS)\\d+.*")){
                newFragment = RocketskatesStatusFragment.newInstance();
            } else if (AppState.lastDeviceName.matches("^(B)\\d+.*")){
                newFragment = StatusFragment.newInstance();
            }else{
                newFragment = NoDevFragment.newInstance();
            }
        }

        ft.add(fragmentContainerId, newFragment);
        ft.commit();

        return view;
    }

    public void updateData(int fragmentToShow) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The transaction is committed only when the selector changes. Example: with 0 stored, a
        // call with 1 replaces the child with RocketskatesStatusFragment; a second call with 1
        // does nothing.
        if (mFragmentToShow != fragmentToShow) {
            mFragmentToShow = fragmentToShow;
            if (mFragmentToShow == 2) {
                Log.e("updateData", "updateData222222222");
                ft.replace(mFragmentContainerId, StatusFragment.newInstance());
            } else if (mFragmentToShow == 1) {
                Log.e("updateData", "updateData111111111");
                ft.replace(mFragmentContainerId, RocketskatesStatusFragment.newInstance());
            } else {
                Log.e("updateData", "updateData000000000");
                ft.replace(mFragmentContainerId, NoDevFragment.newInstance());
            }
            Log.e("updateData", "updateDataupdateDataupdateData");
            // Allowing state loss lets the swap go through even if the host has already saved its
            // state; the change may then not survive a restore.
            ft.commitAllowingStateLoss();

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
