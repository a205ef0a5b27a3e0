/*
 * Lists the user's friend requests first and then their friends, and opens UserProfileActivity for
 * any tapped row with that Friend as an extra. Each onResume calls Remote.getFriends, then copies
 * AppState.friendRequests and AppState.friends into the adapter and redraws it. The activity also
 * registers itself with the AMap location proxy in initViews and unregisters in onDestroy, so the
 * two calls must stay paired. Between those calls, each AMap fix overwrites the static address
 * field.
 */
package com.pridanor.rocketskates.app.ui.main.profile;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.Friend;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.pridanor.rocketskates.app.ui.main.friends.UserProfileActivity;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

import java.util.ArrayList;

public class FriendListActivity extends BaseActivity implements AMapLocationListener {
    /**
     * Created in initViews and used again in onDestroy to remove this activity's updates.
     */
    LocationManagerProxy mLocationManagerProxy;

    /**
     * Static, so its value outlives this activity and is shared by every instance. Only the AMap
     * location callback writes it.
     */
    private static String address;

    private ListView friendList;
    private FriendListAdapter friendListAdapter;
    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_friend_list);

        friendList = (ListView) findViewById(R.id.friend_list);
        friendListAdapter = new FriendListAdapter(this);
        friendList.setAdapter(friendListAdapter);

        friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent userProfileIntent = new Intent(FriendListActivity.this, UserProfileActivity.class);
                // getItem returns Object and maps the position across both lists, so the cast
                // gives either a request or a friend.
                userProfileIntent.putExtra(ActonRApp.Extras.USER, (Friend) friendListAdapter.getItem(position));
                startActivity(userProfileIntent);
            }
        });

        mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        // Fixes are sent to onLocationChanged(AMapLocation) below until onDestroy removes this
        // listener.
        mLocationManagerProxy.requestLocationData(
                "lbs", -1, 15, this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws at once with the copies the adapter already holds, before the network reply
        // arrives.
        friendListAdapter.notifyDataSetChanged();
        showProgress();
        // The callback reads AppState after the request returns, so it relies on getFriends having
        // refreshed those lists.
        Remote.getFriends(new Remote.RemoteCallback() {
            @Override
            public void run() {
                cancelProgress();
                // Cloning gives the adapter its own lists, so later changes to AppState do not
                // alter the rows until the next copy and notify.
                friendListAdapter.friendRequests = (ArrayList<Friend>) AppState.friendRequests.clone();
                friendListAdapter.friends = (ArrayList<Friend>) AppState.friends.clone();
                friendListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing updates before super.onDestroy means the AMap proxy stops calling back into
        // this activity once it is finishing.
        mLocationManagerProxy.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    protected boolean isBranch() {
        return true;
    }

    @Override
    protected void onNavButtonClicked() {
        finish();
    }

    /**
     * The platform LocationListener callbacks come with AMapLocationListener and are left empty,
     * so only the AMap fix further down stores anything.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        address = aMapLocation.getAddress();
    }


    /**
     * Rows come from shallow copies of the AppState lists, taken when the adapter is built; both
     * are copied again when getFriends answers.
     */
    private static class FriendListAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Friend> friendRequests;
        private ArrayList<Friend> friends;

        public FriendListAdapter(Context context) {
            this.context = context;
            friendRequests = (ArrayList<Friend>) AppState.friendRequests.clone();
            friends = (ArrayList<Friend>) AppState.friends.clone();
        }

        @Override
        public int getCount() {
            // Requests come first, then friends: for example, 2 requests and 3 friends make 5
            // rows.
            return friendRequests.size() + friends.size();
        }

        @Override
        public Object getItem(int position) {
            // With 2 requests, positions 0 and 1 are requests and position 2 maps to
            // friends.get(0).
            return position < friendRequests.size() ? friendRequests.get(position) : friends.get(position - friendRequests.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                // A null parent inflates a row that is not attached to the list, so its layout
                // params come from the list when the row is added.
                convertView = inflater.inflate(R.layout.friend_list_item, null);
            }

            Friend f = (Friend) getItem(position);
            TextView userNameText = (TextView) convertView.findViewById(R.id.user_name_text);
            userNameText.setText(f.userName);
            // Runs on every bind, so a recycled row gets the picture of its new user.
            Remote.getUserPic(f, (ImageView) convertView.findViewById(R.id.user_image));

            // Both branches set the visibility, so a recycled row never keeps the request label of
            // the user it showed before.
            convertView.findViewById(R.id.request_label).setVisibility(f.friendRelation == Friend.FriendRelation.REQUEST_RECEIVED?View.VISIBLE:View.GONE);

            return convertView;
        }
    }
}
