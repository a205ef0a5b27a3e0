/*
 * Shows the ranking list for the Blink device, read from the shared AppState.blinkrankings list
 * and capped at 50 rows, with the first three rows in their own layout. A loading layout stays
 * visible until the data is ready. The fragment learns that the data is ready in two ways: a
 * BLINK_DONE broadcast received while its view exists, or the AppState.blinkloadingdone flag
 * checked when the view is built and on resume. Tapping a row stores that user and their 1-based
 * rank in AppState and opens UserProfileActivity. The receiver is registered in onCreateView and
 * unregistered in onDestroy.
 */
package com.pridanor.rocketskates.app.ui.main.ranking;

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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.utils.Utils;
import com.bumptech.glide.Glide;
import com.selrolin.fontify.TextView;
import com.parse.ParseUser;

public class BlinkRankingFragment extends Fragment {
    /**
     * Attaches an empty argument bundle; nothing in this fragment reads arguments.
     */
    public static BlinkRankingFragment newInstance() {
        BlinkRankingFragment fragment = new BlinkRankingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public BlinkRankingFragment() {
    }

    private ListView rankingsList;
    private RankingsListAdapter rankingsListAdapter;
    private RelativeLayout loadinglayout;
    /**
     * Reacts only to BLINK_DONE and touches the list, adapter and loading views, so it must not
     * fire before initView has assigned them.
     */
    private BroadcastReceiver blinkRankingDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ActonRApp.BroadcastCode.BLINK_DONE)) {
                // The adapter reads AppState.blinkrankings directly, so this makes getCount
                // re-read the list size and rebinds the visible rows.
                rankingsListAdapter.notifyDataSetChanged();
                loadinglayout.setVisibility(View.GONE);
                rankingsList.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blink_ranking, container, false);
        // initView has to run before the receiver is registered, because onReceive uses the fields
        // that initView sets.
        initView(view);
        getActivity().registerReceiver(blinkRankingDoneReceiver, blinkRankingDoneIntentFilter());
        return view;
    }

    private void initView(View view) {
        rankingsList = (ListView) view.findViewById(R.id.blinkrankings_list);
        loadinglayout = (RelativeLayout) view.findViewById(R.id.blinkranking_loading);
        rankingsListAdapter = new RankingsListAdapter(getActivity());
        rankingsList.setAdapter(rankingsListAdapter);
        rankingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight to the list index because the adapter never reorders
                // rows; the rank is 1-based, so a tap at position 0 stores rank 1.
                AppState.topUser = AppState.blinkrankings.get(position);
                AppState.topUserRank = position + 1;
                startActivity(new Intent(getActivity(), UserProfileActivity.class));
            }
        });

        // Covers loading that finished before this view existed, when the BLINK_DONE broadcast had
        // no receiver yet.
        if (AppState.blinkloadingdone) {
            rankingsListAdapter.notifyDataSetChanged();
            loadinglayout.setVisibility(View.GONE);
            rankingsList.setVisibility(View.VISIBLE);
        }
    }

    private IntentFilter blinkRankingDoneIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActonRApp.BroadcastCode.BLINK_DONE);
        return intentFilter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the list again after onStop hid it, but only if the data is still marked ready.
        if (AppState.blinkloadingdone) {
            rankingsListAdapter.notifyDataSetChanged();
            loadinglayout.setVisibility(View.GONE);
            rankingsList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Puts the loading state back on stop. If RankingFragment has cleared the flag in the
        // meantime, the list stays hidden until the next BLINK_DONE.
        loadinglayout.setVisibility(View.VISIBLE);
        rankingsList.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the exception is printed and destruction continues.
            getActivity().unregisterReceiver(blinkRankingDoneReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Caches the views of an ordinary row so that a recycled row skips the findViewById lookups.
     */
    private final class ViewHolder {
        TextView userName;
        TextView mileage;
        TextView rank;
        ImageView imageView;
    }

    /**
     * Holder for the three top rows, where the rank is shown as an image instead of a number.
     */
    private final class TopViewHolder {
        TextView userName;
        TextView mileage;
        ImageView imageView;
        ImageView rankImage;
    }

    private class RankingsListAdapter extends BaseAdapter {

        private Context context;
        private final int TYPE_ITEM = 0;
        private final int TYPE_TOP_ITEM = 1;

        public RankingsListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Shows at most 50 rows: 120 Blink users give 50 rows, and 7 give 7.
            return AppState.blinkrankings.size() < 50 ? AppState.blinkrankings.size() : 50;
        }

        @Override
        public Object getItem(int position) {
            return AppState.blinkrankings.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * There are two row layouts, so ListView only hands back a recycled convertView that was
         * built for the same type.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0 to 2 use the top layout and the rest use the ordinary one; for example,
            // position 2 is TYPE_TOP_ITEM and position 3 is TYPE_ITEM.
            return position < 3 ? TYPE_TOP_ITEM : TYPE_ITEM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            TopViewHolder topViewHolder;

            // A non-null convertView is cast to the holder of this type; the view type count is
            // what keeps the tag and the type matched.
            int type = getItemViewType(position);
            if (type == TYPE_TOP_ITEM) {
                if (convertView == null) {
                    topViewHolder = new TopViewHolder();
                    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = mInflater.inflate(R.layout.rankings_list_top_item, null);
                    topViewHolder.imageView = (ImageView) convertView.findViewById(R.id.user_image);
                    topViewHolder.userName = (TextView) convertView.findViewById(R.id.user_name_text);
                    topViewHolder.mileage = (TextView) convertView.findViewById(R.id.mileage_text);
                    topViewHolder.rankImage = (ImageView) convertView.findViewById(R.id.rank_text);
                    convertView.setTag(topViewHolder);
                } else
                    topViewHolder = (TopViewHolder) convertView.getTag();

                // Binding is skipped when the list is empty, for example after
                // RankingFragment.onDestroyView has cleared it.
                if (AppState.blinkrankings.size() != 0) {
                    ParseUser user = AppState.blinkrankings.get(position);
                    // The URL stays empty when the user has no photo. The request still goes
                    // through Glide, so any earlier request for this recycled image view is
                    // replaced.
                    String url = "";
                    if (user.getParseFile("photo") != null)
                        url = user.getParseFile("photo").getUrl();
                    Glide.with(context)
                            .load(url)
                            .dontAnimate()
                            .placeholder(R.drawable.alien)
                            .into(topViewHolder.imageView);
                    topViewHolder.userName.setText(user.getString("username"));
                    // Mileage is formatted by Utils.formatDistance and given a unit suffix chosen
                    // by AppState.useMile; a missing value shows as "0km" or "0mi".
                    if (user.getNumber("mileage") != null)
                        topViewHolder.mileage.setText(Utils.formatDistance(user.getNumber("mileage").doubleValue()) + (AppState.useMile ? "mi" : "km"));
                    else
                        topViewHolder.mileage.setText("0" + (AppState.useMile ? "mi" : "km"));

                    // Each top position gets its own rank image and its own color for the name and
                    // mileage. The three cases cover every position of this type, because only
                    // positions 0 to 2 are TYPE_TOP_ITEM.
                    switch (position) {
                        case 0:
                            topViewHolder.rankImage.setImageResource(R.drawable.rank_no1);
                            topViewHolder.mileage.setTextColor(0xFFFFCA85);
                            topViewHolder.userName.setTextColor(0xFFFFCA85);
                            break;
                        case 1:
                            topViewHolder.rankImage.setImageResource(R.drawable.rank_no2);
                            topViewHolder.mileage.setTextColor(0xFFA8A8A8);
                            topViewHolder.userName.setTextColor(0xFFA8A8A8);
                            break;
                        case 2:
                            topViewHolder.rankImage.setImageResource(R.drawable.rank_no3);
                            topViewHolder.mileage.setTextColor(0xFFCE743B);
                            topViewHolder.userName.setTextColor(0xFFCE743B);
                            break;
                    }
                }
            } else if (type == TYPE_ITEM) {
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    Log.e("convertView", "==null");
                    LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Ordinary rows use a separate layout whose rank view is a TextView.
                    convertView = mInflater.inflate(R.layout.rankings_list_item, null);
                    viewHolder.imageView = (ImageView) convertView.findViewById(R.id.user_image);
                    viewHolder.userName = (TextView) convertView.findViewById(R.id.user_name_text);
                    viewHolder.mileage = (TextView) convertView.findViewById(R.id.mileage_text);
                    viewHolder.rank = (TextView) convertView.findViewById(R.id.rank_text);
                    convertView.setTag(viewHolder);
                } else
                    viewHolder = (ViewHolder) convertView.getTag();

                if (AppState.blinkrankings.size() != 0) {
                    ParseUser user = AppState.blinkrankings.get(position);
                    String url = "";
                    if (user.getParseFile("photo") != null)
                        url = user.getParseFile("photo").getUrl();
                    Glide.with(context)
                            .load(url)
                            .dontAnimate()
                            .placeholder(R.drawable.alien)
                            .into(viewHolder.imageView);
                    viewHolder.userName.setText(user.getString("username"));
                    if (user.getNumber("mileage") != null)
                        viewHolder.mileage.setText(Utils.formatDistance(user.getNumber("mileage").doubleValue()) + (AppState.useMile ? "mi" : "km"));
                    else
                        viewHolder.mileage.setText("0" + (AppState.useMile ? "mi" : "km"));
                    // The rank is 1-based, so position 3 shows "4".
                    viewHolder.rank.setText(String.valueOf(position + 1));
                }
            }

            return convertView;
        }
    }
}
