/*
 * Shows the user's picture, name and last known locality over a pager with three tabs (routes,
 * photos, friends), and wires the page's feature buttons. onViewCreated runs initView first and
 * then initFeatureButtons, which finds the buttons through getView(). The mTab list is shared by
 * PagerItem and ViewPagerAdapter: its order gives the tab order, the titles and which fragment
 * each page gets. Tapping the friend-list button opens FriendListActivity, the route-list button
 * opens RouteListActivity, and the password button shows a toast.
 */
package com.pridanor.rocketskates.app.ui.main.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.User;
import com.pridanor.rocketskates.app.utils.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment {

	private ImageView userImage;
	private TextView userNameText;
	private TextView locationText;

	private ViewPager viewPager;
	private SlidingTabLayout slidingTabLayout;

	/**
	 * Read by the pager adapter for page count, titles and fragments, so it must be filled before
	 * the adapter is set.
	 */
	private List<PagerItem> mTab = new ArrayList<PagerItem>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		initView(view);
		initFeatureButtons();
	}

	private void initView(View view) {
		userImage = (ImageView) view.findViewById(R.id.user_image);
		userNameText = (TextView) view.findViewById(R.id.user_name_text);
		locationText = (TextView) view.findViewById(R.id.user_location_text);

		viewPager = (ViewPager) view.findViewById(R.id.profile_viewpager);
		slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.profile_tab);

		// A view made again gets the three tabs anew, not three more.
		mTab.clear();
		mTab.add(new PagerItem(getString(R.string.profilefragment_routes)));
		mTab.add(new PagerItem(getString(R.string.profilefragment_photos)));
		mTab.add(new PagerItem(getString(R.string.profilefragment_friends)));

		// The child fragment manager is used because the pages are nested inside this fragment.
		viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager()));
		slidingTabLayout.setViewPager(viewPager);

		// AppState.me must be set here, since its userName is read without a null check.
		User me = AppState.me;
		Remote.getMyPic(userImage);
		userNameText.setText(me.userName);
		// With no address saved, the locality text keeps whatever the layout gives it.
		if(AppState.lastAddress!=null){
			locationText.setText(AppState.lastAddress.getLocality());
		}
	}

	private void initFeatureButtons() {
		// The user row and the buttons of the shared layout that this page has.
		getView().findViewById(R.id.user_row).setVisibility(View.VISIBLE);
		getView().findViewById(R.id.feature_buttons).setVisibility(View.VISIBLE);
		// Each listener holds this fragment so it can start activities or show a toast from its
		// host.
		getView().findViewById(R.id.friend_list_button).setOnClickListener(new FriendListClickListener(this));
		getView().findViewById(R.id.route_list_button).setOnClickListener(new RouteListClickListener(this));
		getView().findViewById(R.id.password_button).setOnClickListener(new PasswordClickListener(this));
		getView().getMeasuredWidth();
		getView().requestLayout();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the list lets the PagerItems, and the fragment each one refers to, be released
		// with the fragment.
		mTab.clear();
	}

	public class PagerItem {
		private String mTitle;

		public PagerItem(String title) {
			mTitle = title;
		}

		/**
		 * FragmentPagerAdapter calls getItem, and so this method, only when it has no fragment for
		 * that page yet.
		 */
		Fragment createFragment() {
			// Choosing by title means only the friends tab gets FriendsListFragment; routes and
			// photos both get ContentFragment. The outer fragment's getString needs the fragment
			// to be attached.
			if(getString(R.string.profilefragment_friends).equals(mTitle)){
				return FriendsListFragment.instance();
			}
			return ContentFragment.instance();
		}

		public String getTitle() {
			return mTitle;
		}
	}

	private class ViewPagerAdapter extends FragmentPagerAdapter implements SlidingTabLayout.TabItemName {
		
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			return mTab.get(i).createFragment();
		}

		@Override
		public int getCount() {
			return mTab.size();
		}

		@Override
		public String getTabName(int position) {
			// Gives SlidingTabLayout the tab title at the same index the pager uses for that page.
			return mTab.get(position).getTitle();
		}
	}
}
