/*
 * Lists the skates of AppService.skateList, one row each with the skate's name and its connection
 * state, and connects to the skate of a tapped row. updateDeviceList copies the service's list
 * into shown and rebuilds the rows from that copy in the same order, so a row's position indexes
 * the skate it names. It does nothing until onCreateView has made the adapter, or while no
 * AppService instance exists, so it can be called at any time.
 */
package com.pridanor.rocketskates.app.ui.component;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melnetix.r.sdk.Skate;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.service.AppService;

import java.util.ArrayList;
import java.util.List;

/**
 * The skates found by the last scan (AppService.skateList), each with its state; picking one
 * connects to it through AppService.
 */
public class DeviceListFragment extends Fragment {
    private ArrayAdapter<String> adapter;
    /**
     * Snapshot of the service's list at the last refresh; tap positions are read from here rather
     * than from skateList, which may have changed since.
     */
    private final List<Skate> shown = new ArrayList<Skate>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_device_list, container, false);
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.device_list_item, R.id.device_name_text);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppService.get().connect(shown.get(position));
                // Refreshes at once so the tapped row shows its new state, such as connecting.
                updateDeviceList();
            }
        });
        updateDeviceList();
        return list;
    }

    public void updateDeviceList() {
        if (adapter == null || AppService.get() == null) {
            return;
        }
        shown.clear();
        shown.addAll(AppService.get().skateList);
        adapter.clear();
        for (Skate skate : shown) {
            adapter.add(skate.getName() + "    " + getString(stateText(skate)));
        }
    }

    /**
     * Any status other than connected or connecting reads as tap to connect.
     */
    private int stateText(Skate skate) {
        switch (skate.getStatus()) {
            case Skate.STATUS_CONNECTED:
                return R.string.device_connected;
            case Skate.STATUS_CONNECTING:
                return R.string.device_connecting;
            default:
                return R.string.device_tap_to_connect;
        }
    }
}
