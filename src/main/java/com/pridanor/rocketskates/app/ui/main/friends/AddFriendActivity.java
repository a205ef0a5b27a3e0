/*
 * Searches for users by the typed text and lists each match, opening a user profile when a row is
 * tapped. initViews wires the views, starts an AMap location request, and prepares an animator
 * that collapses the banner. The add button and the keyboard's search action both call search.
 * search empties the shared result list, runs the banner animation on the first search only, and
 * sends a remote query. That query's callbacks either append a Friend to the list or show the
 * no-result label. SearchResultAdapter renders that same list, so changes appear after
 * notifyDataSetChanged.
 */
package com.pridanor.rocketskates.app.ui.main.friends;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.model.Friend;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class AddFriendActivity extends BaseActivity implements
        AMapLocationListener {

    /**
     * Length of the banner collapse, which runs once, on the first search.
     */
    private static final long ANIMATION_DURATION = 350; // millis
    private RelativeLayout banner;
    private EditText searchText;
    private Button addButton;
    private ListView resultList;
    private TextView noResultLabel;
    /**
     * Shared by reference with SearchResultAdapter. search and its callbacks change this list in
     * place and then notify the adapter, so it must never be replaced with a new list.
     */
    private List<Friend> searchResults = new ArrayList<Friend>();
    /**
     * Set to false after the first search, so the banner collapses once and stays collapsed.
     */
    private boolean firstSearch = true;

    /**
     * Drives the banner collapse, from 0 (banner fully shown) to 1 (collapsed).
     */
    private ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
    private LocationManagerProxy mLocationManagerProxy;
    /**
     * Static, so the latest reported address is shared by every instance of this activity.
     */
    private static String address;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_friend);
        // Location fixes arrive through onLocationChanged(AMapLocation) on this activity, which is
        // passed as the listener.
        mLocationManagerProxy = LocationManagerProxy
                .getInstance(AddFriendActivity.this);
        mLocationManagerProxy.requestLocationData(
                "lbs", -1, 15, this);

        banner = (RelativeLayout) findViewById(R.id.banner_box);
        searchText = (EditText) findViewById(R.id.search_text);
        addButton = (Button) findViewById(R.id.add_button);
        resultList = (ListView) findViewById(R.id.result_list);
        noResultLabel = (TextView) findViewById(R.id.no_result_label);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        // The adapter must exist before search can run, because search notifies it.
        searchResultAdapter = new SearchResultAdapter(this, searchResults);
        resultList.setAdapter(searchResultAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Intent i = new Intent(AddFriendActivity.this,
                        UserProfileActivity.class);
                // Position indexes searchResults directly, because the adapter reads that same
                // list.
                i.putExtra(ActonRApp.Extras.USER, searchResults.get(position));
                startActivity(i);
            }
        });

        searchText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            search();
                            handled = true;
                        }
                        return handled;
                    }
                });

        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float radio = (Float) animator.getAnimatedValue();
                // At value r the top margin is -r times (banner height minus action bar height),
                // so the banner slides up until only a strip of action-bar height is left, while
                // alpha fades from 1 to 0. For example, a 300 px banner with a 56 px action bar at
                // r = 0.5 gets a margin of -122 and alpha 0.5.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) banner.getLayoutParams();
                lp.topMargin = (int) (-radio * (banner.getHeight() - getResources()
                        .getDimension(R.dimen.actionbar_height)));
                banner.setAlpha(1 - radio);
                banner.setLayoutParams(lp);
            }
        });

    }

    private void search() {
        searchText.clearComposingText();
        // Old results are removed and the label hidden before the request, so an empty list with
        // no label means a search is still pending.
        searchResults.clear();
        searchResultAdapter.notifyDataSetChanged();
        noResultLabel.setVisibility(View.GONE);
        if (firstSearch) {
            animator.start();
            firstSearch = false;
        }
        // Both callbacks cancel this progress indicator. Only the latest search's answer counts,
        // so an earlier one cannot join the new results.
        showProgress();
        // The pre-incremented counter is copied into a final local, so the anonymous callbacks can
        // compare it with searches when they run later.
        final int search = ++searches;
        Remote.searchUser(searchText.getText().toString(),
                new Remote.RemoteCallback() {
                    @Override
                    public void data(JsonElement data) {
                        if (search != searches) {
                            return;
                        }
                        cancelProgress();
                        // Each data call appends one Friend built from the returned JSON object,
                        // so several calls for the same search add several rows.
                        searchResults.add(new Friend(data.getAsJsonObject()));
                        searchResultAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void error(Exception e) {
                        if (search != searches) {
                            return;
                        }
                        cancelProgress();
                        // An error leaves the list empty, as cleared above, and shows the
                        // no-result label instead.
                        noResultLabel.setVisibility(View.VISIBLE);
                    }
                });
    }

    private SearchResultAdapter searchResultAdapter;
    private int searches;

    /**
     * Reads the activity's result list by reference without copying it, so getCount follows every
     * add and clear.
     */
    private static class SearchResultAdapter extends BaseAdapter {
        private Context context;
        private List<Friend> data;

        public SearchResultAdapter(Context c, List<Friend> data) {
            context = c;
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are plain positions, so they are reused after the list is cleared.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is passed in. A recycled row gets its
            // name and picture overwritten below.
            if (convertView == null) {
                convertView = ((LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.search_result_list_item, null);
            }
            Friend f = data.get(position);
            ((TextView) convertView.findViewById(R.id.user_name_text))
                    .setText(f.userName);
            // The row's picture is loaded through Remote into its image view.
            Remote.getUserPic(f,
                    (ImageView) convertView.findViewById(R.id.user_image));
            return convertView;
        }

    }

    @Override
    protected boolean isBranch() {
        return true;
    }

    @Override
    protected void onNavButtonClicked() {
        // The navigation button closes this activity.
        finish();
    }

    @Override
    public void onLocationChanged(Location location) {
		
    }

    @Override
	public void onLocationChanged(AMapLocation aMapLocation) {
        // Each AMap fix overwrites the static address with the newest one.
        address = aMapLocation.getAddress();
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

	
}
