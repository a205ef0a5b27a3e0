/*
 * Builds a list of the routes of the user that userId returns, filled when Remote.getRouteList
 * answers. Each entry of the response's routeList array becomes a RouteRecord and a row with its
 * start date and distance. Subclasses choose whose routes are shown by overriding userId.
 */
package com.pridanor.rocketskates.app.ui.main.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.RouteRecord;
import com.pridanor.rocketskates.app.utils.Utils;

import java.util.Date;

/**
 * A profile page of the signed-in user's routes, newest first: date and distance of each, from
 * the skates API.
 */
public class ContentFragment extends Fragment {

    public static ContentFragment instance() {
        return new ContentFragment();
    }

    /** Whose routes the page lists. */
    protected String userId() {
        return AppState.me.userId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_content, container, false);
        final ArrayAdapter<String> routes = new ArrayAdapter<String>(getActivity(), R.layout.content_list_item, R.id.content_text);
        list.setAdapter(routes);
        Remote.getRouteList(userId(), new Remote.RemoteCallback() {
            @Override
            public void data(JsonElement data) {
                JsonArray array = data.getAsJsonObject().getAsJsonArray("routeList");
                // Cleared first so a repeated answer replaces the rows.
                routes.clear();
                for (JsonElement route : array) {
                    RouteRecord record = new RouteRecord(route.getAsJsonObject());
                    // The length is divided by 1000 and passed to formatDistance as km, which
                    // converts it to miles when AppState.useMile is set. The suffix checks the
                    // same flag, so 5000 reads "5.0 km" or "3.1 mi".
                    routes.add(Utils.dateToString(new Date(record.startTime)) + "    "
                            + Utils.formatDistance(record.length / 1000) + (AppState.useMile ? " mi" : " km"));
                }
            }
        });
        return list;
    }
}
