/*
 * Hosts the ranking screen: a header with the current user's name, photo, mileage and rank, above
 * a tabbed pager of ranking lists. When the view is built, it queries up to 300 users ordered by
 * mileage, fills allrankings and splits the users into the RocketSkates and Blink lists by their
 * "devices" array. It then broadcasts three done actions and sets three done flags, which the list
 * fragments read. The rank comes separately from the "getRanking" cloud function. onDestroyView
 * clears the lists and flags, so the next view starts from the loading state.
 */
package com.pridanor.rocketskates.app.ui.main.ranking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.main.MainActivity;
import com.pridanor.rocketskates.app.utils.Utils;
import com.bumptech.glide.Glide;
import com.selrolin.fontify.TextView;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class RankingFragment extends Fragment {
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private RankingPagerAdapter pagerAdapter;
    private ImageView userImage;
    private TextView userNameText;
    private TextView mileageText;
    private TextView mileageUnitText;
    private TextView rankText;
    private Toolbar toolbar;

    public static RankingFragment newInstance() {
        RankingFragment fragment = new RankingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RankingFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ranking, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.ranking_toolbar);
        ((MainActivity) getActivity()).setToolBar(toolbar);
        initView(view);
        setupViewPager();
        return view;
    }

    private void initView(View view) {
        mTabLayout = (TabLayout) view.findViewById(R.id.ranking_layout);
        mViewPager = (ViewPager) view.findViewById(R.id.rank_pager);
        userNameText = (TextView) view.findViewById(R.id.user_name_text);
        userImage = (ImageView) view.findViewById(R.id.user_image);
        mileageText = (TextView) view.findViewById(R.id.mileage_text);
        mileageUnitText = (TextView) view.findViewById(R.id.mileage_unit_text);
        rankText = (TextView) view.findViewById(R.id.rank_text);
        // Header name comes from AppState.me, and the photo comes from the current Parse user's
        // "photo" file, with an empty URL when there is none.
        userNameText.setText(AppState.me.userName);
        String url = "";
        if (ParseUser.getCurrentUser().getParseFile("photo") != null)
            url = ParseUser.getCurrentUser().getParseFile("photo").getUrl();
        Glide.with(RankingFragment.this.getContext())
                .load(url)
                .dontAnimate()
                .placeholder(R.drawable.alien_200)
                .into(userImage);
        // Takes the top 300 users by mileage, highest first; the Blink list adapter shows at most
        // 50 of its share.
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.orderByDescending("mileage");
        query.setLimit(300);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                // An answer for a view already gone leaves the lists its onDestroyView cleared.
                if (getView() == null) {
                    return;
                }
                // On success all three lists are rebuilt from scratch, so a repeated load does not
                // duplicate users.
                if (e == null) {
                    AppState.allrankings.clear();
                    AppState.rocketskatesrankings.clear();
                    AppState.blinkrankings.clear();
                    for (ParseUser user : objects) {
                        AppState.allrankings.add(user);
                        // A single "RocketSkates" or "Blink" entry puts the user into that list.
                        // Two entries put the user into both lists without checking the names. A
                        // null array or any other length leaves the user only in allrankings.
                        // Query order is kept, so each list stays sorted by mileage.
                        if (user.getJSONArray("devices") != null)
                            if (user.getJSONArray("devices").length() == 1) {
                                try {
                                    if (user.getJSONArray("devices").getString(0).equals("RocketSkates")) {
                                        AppState.rocketskatesrankings.add(user);
                                    } else if (user.getJSONArray("devices").getString(0).equals("Blink")) {
                                        AppState.blinkrankings.add(user);
                                    }
                                } catch (JSONException e1) {
                                    // A user whose entry cannot be read stays only in allrankings.
                                    e1.printStackTrace();
                                }
                            } else if (user.getJSONArray("devices").length() == 2) {
                                AppState.rocketskatesrankings.add(user);
                                AppState.blinkrankings.add(user);
                            }
                    }
                    // Lists whose views already exist are told through broadcasts. Views created
                    // later read the done flags below.
                    try {
                        getContext().sendBroadcast(new Intent(ActonRApp.BroadcastCode.ALL_DONE));
                        getContext().sendBroadcast(new Intent(ActonRApp.BroadcastCode.ROCKETSKATES_DONE));
                        getContext().sendBroadcast(new Intent(ActonRApp.BroadcastCode.BLINK_DONE));
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                    // The list fragments read these flags when their view is built and on resume.
                    AppState.loadingdone = true;
                    AppState.rsloadingdone = true;
                    AppState.blinkloadingdone = true;

                    Log.e("blinkrankings", String.valueOf(AppState.blinkrankings.size()));
                    Log.e("rocketskatesrankings", String.valueOf(AppState.rocketskatesrankings.size()));
                } else {
                    // On error the lists and flags are left untouched, so the lists keep showing
                    // their loading layout.
                    Log.e("done: ", e.toString());
                }
            }
        });

        // Header mileage comes from AppState.me, not from the query result.
        mileageText.setText(Utils.formatDistance(AppState.me.totalSkatingMileage));
        mileageUnitText.setText(AppState.useMile ? "mi" : "km");

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        // Asks the cloud function for the rank of the current user's objectId. An error, or a
        // result of 0 or 500, leaves rankText unchanged.
        ParseCloud.callFunctionInBackground("getRanking", params, new FunctionCallback<Integer>() {
            @Override
            public void done(Integer result, ParseException e) {
                if (e == null && result != 0 && result != 500) {
                    rankText.setText(result.toString());
                }
            }
        });
    }

    private void setupViewPager() {
        // The child fragment manager nests the tab fragments inside this fragment's lifecycle.
        pagerAdapter = new RankingPagerAdapter(getChildFragmentManager(), getActivity());

        mViewPager.setAdapter(pagerAdapter);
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
     * item is a tab index; mViewPager only exists after onCreateView has run.
     */
    public void setPagerItem(int item){
        mViewPager.setCurrentItem(item);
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
    public void onDestroyView() {
        super.onDestroyView();
        // With the lists emptied and the flags false, the next view shows loading until its own
        // query completes, and a late answer from the old query is dropped by its getView check.
        AppState.allrankings.clear();
        AppState.blinkrankings.clear();
        AppState.rocketskatesrankings.clear();
        AppState.loadingdone = false;
        AppState.rsloadingdone = false;
        AppState.blinkloadingdone = false;
    }
}
