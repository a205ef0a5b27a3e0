/*
 * Shows the names in AppState.friends, rebuilt when Remote.getFriends calls run, and opens
 * UserProfileActivity with the tapped Friend as the USER extra. Rows are added in the order of
 * AppState.friends, so a row's position is that friend's index there. The two stay aligned only
 * while AppState.friends is unchanged after the last rebuild.
 */
package com.pridanor.rocketskates.app.ui.main.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.Friend;
import com.pridanor.rocketskates.app.ui.main.friends.UserProfileActivity;

/**
 * The profile page of the user's friends (from the skates API); a friend opens their profile.
 */
public class FriendsListFragment extends Fragment {

    public static FriendsListFragment instance() {
        return new FriendsListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_content, container, false);
        final ArrayAdapter<String> names = new ArrayAdapter<String>(getActivity(), R.layout.content_list_item, R.id.content_text);
        list.setAdapter(names);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the friend from AppState.friends by row position, relying on the order
                // kept by the rebuild below.
                Friend friend = AppState.friends.get(position);
                // UserContentFragment on the opened screen reads this extra to choose whose routes
                // to list.
                startActivity(new Intent(getActivity(), UserProfileActivity.class).putExtra(ActonRApp.Extras.USER, friend));
            }
        });
        Remote.getFriends(new Remote.RemoteCallback() {
            @Override
            public void run() {
                // Cleared first so each callback replaces the names rather than appending them.
                names.clear();
                for (Friend friend : AppState.friends) {
                    names.add(friend.userName);
                }
            }
        });
        return list;
    }
}
