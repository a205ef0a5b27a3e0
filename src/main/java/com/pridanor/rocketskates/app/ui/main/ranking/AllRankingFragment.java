/*
 * Lists the global ranking kept in AppState.allrankings, capped at 100 users, and draws the first
 * three rows in a separate layout with medal images and colours. A loading layout hides the list
 * until AppState.loadingdone is already set or an ALL_DONE broadcast arrives. onStop puts the
 * loading layout back, and onResume reveals the list again if loading has finished. Tapping a row
 * stores that user and their rank in AppState and opens UserProfileActivity. The fragment only
 * reads the shared list; the shown code never fills it.
 */
package com.pridanor.rocketskates.app.ui.main.ranking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

public class AllRankingFragment extends Fragment {

    private ListView rankingsList;
    private RankingsListAdapter rankingsListAdapter;
    private RelativeLayout loadinglayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab, container, false);
        initView(view);
        // Registered per view creation and unregistered once in onDestroy, which catches the error
        // raised if it was never registered.
        getActivity().registerReceiver(allRankingDoneReceiver, allRankingDoneIntentFilter());
        return view;
    }

    private void initView(View view) {
        rankingsList = (ListView) view.findViewById(R.id.rankings_list);
        loadinglayout = (RelativeLayout) view.findViewById(R.id.allranking_loading);
        rankingsListAdapter = new RankingsListAdapter(getActivity());
        rankingsList.setAdapter(rankingsListAdapter);

        rankingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter positions equal indexes in AppState.allrankings, and the stored rank is
                // 1-based: tapping row 0 stores rank 1.
                AppState.topUser = AppState.allrankings.get(position);
                AppState.topUserRank = position + 1;
                startActivity(new Intent(getActivity(),UserProfileActivity.class));
            }
        });

        // If loading finished before this receiver was registered, the ALL_DONE broadcast has
        // already passed, so the list is revealed here instead.
        if(AppState.loadingdone){
            rankingsListAdapter.notifyDataSetChanged();
            loadinglayout.setVisibility(View.GONE);
            rankingsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reveals the list and refreshes the adapter once the shared rankings are loaded.
     */
    private BroadcastReceiver allRankingDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ActonRApp.BroadcastCode.ALL_DONE)) {
                // update data
                loadinglayout.setVisibility(View.GONE);
                rankingsListAdapter.notifyDataSetChanged();
                rankingsList.setVisibility(View.VISIBLE);
            }
        }

    };

    private IntentFilter allRankingDoneIntentFilter() {
        final IntentFilter allRankingDoneIntentFilter = new IntentFilter();
        allRankingDoneIntentFilter.addAction(ActonRApp.BroadcastCode.ALL_DONE);
        return allRankingDoneIntentFilter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the loading state that onStop set, but only when loading has finished; otherwise
        // the list stays hidden until ALL_DONE.
        if(AppState.loadingdone){
            rankingsListAdapter.notifyDataSetChanged();
            loadinglayout.setVisibility(View.GONE);
            rankingsList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the list whenever the fragment stops, so the next onResume decides again whether
        // the data is ready.
        loadinglayout.setVisibility(View.VISIBLE);
        rankingsList.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        try {
            getActivity().unregisterReceiver(allRankingDoneReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Reads AppState.allrankings directly on every call and keeps no copy, so notifyDataSetChanged
     * is how changes to the shared list reach the ListView.
     */
    private class RankingsListAdapter extends BaseAdapter {
        private Context context;
        private final int TYPE_ITEM = 0;
        private final int TYPE_TOP_ITEM = 1;

        public RankingsListAdapter(Context ctx) {
            context = ctx;
        }

        @Override
        public int getCount() {
            // Shows at most 100 rows, one for each user in allrankings.
            return AppState.allrankings.size() < 100 ? AppState.allrankings.size() : 100;
        }

        @Override
        public Object getItem(int position) {
            return AppState.allrankings.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let the ListView recycle top rows and normal rows separately. Because
            // of this, the tag on a recycled convertView always has the holder class that matches
            // its type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0 to 2 use the medal layout. Position 3 is the first plain row and shows
            // rank "4".
            return position < 3 ? TYPE_TOP_ITEM : TYPE_ITEM;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            final int type = getItemViewType(position);
            if (type == TYPE_TOP_ITEM) {
                final TopViewHolder holder;
                if (convertView == null) {
                    holder = new TopViewHolder();
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    convertView = inflater.inflate(R.layout.rankings_list_top_item, null);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.user_image);
                    holder.userName = (TextView) convertView.findViewById(R.id.user_name_text);
                    holder.mileage = (TextView) convertView.findViewById(R.id.mileage_text);
                    holder.rankImage = (ImageView) convertView.findViewById(R.id.rank_text);
                    convertView.setTag(holder);
                } else {
                    holder = (TopViewHolder) convertView.getTag();
                }
                // Binding is skipped for an empty list, which leaves the row unbound.
                if (AppState.allrankings.size() != 0) {
                    ParseUser tempUser = AppState.allrankings.get(position);
                    // When the user has no photo, an empty URL is passed to Glide; the request
                    // carries R.drawable.alien as its placeholder.
                    String url = "";
                    if (tempUser.getParseFile("photo") != null) {
                        url = tempUser.getParseFile("photo").getUrl();
                    }
                    Glide.with(context).load(url)
                            .dontAnimate()
                            .placeholder(R.drawable.alien)
                            .into(holder.imageView);


                    holder.userName.setText(tempUser.getString("username"));
                    if (tempUser.getNumber("mileage") != null) {
                        // The unit suffix follows AppState.useMile. A user with no mileage value
                        // shows "0mi" or "0km".
                        holder.mileage.setText(Utils.formatDistance(tempUser.getNumber("mileage").doubleValue()) + (AppState.useMile ? "mi" : "km"));
                    } else {
                        holder.mileage.setText("0" + (AppState.useMile ? "mi" : "km"));
                    }

                    // The medal image and both text colours are set on every bind, so a recycled
                    // top row never keeps another place's styling. Position 0 gets rank_no1 and
                    // colour 0xffffca85.
                    switch (position) {
                        case 0:
                            holder.rankImage.setImageResource(R.drawable.rank_no1);
                            holder.mileage.setTextColor(0xffffca85);
                            holder.userName.setTextColor(0xffffca85);
                            break;
                        case 1:
                            holder.rankImage.setImageResource(R.drawable.rank_no2);
                            holder.mileage.setTextColor(0xffa8a8a8);
                            holder.userName.setTextColor(0xffa8a8a8);
                            break;
                        case 2:
                            holder.rankImage.setImageResource(R.drawable.rank_no3);
                            holder.mileage.setTextColor(0xffce743b);
                            holder.userName.setTextColor(0xffce743b);
                            break;
                    }
                }
            } else if (type == TYPE_ITEM) {
                final ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    Log.e("convertView", "==null");
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    convertView = inflater.inflate(R.layout.rankings_list_item, null);
                    holder.imageView = (ImageView) convertView.findViewById(R.id.user_image);
                    holder.userName = (TextView) convertView.findViewById(R.id.user_name_text);
                    holder.mileage = (TextView) convertView.findViewById(R.id.mileage_text);
                    holder.rank = (TextView) convertView.findViewById(R.id.rank_text);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                if (AppState.allrankings.size() != 0) {
                    ParseUser tempUser = AppState.allrankings.get(position);
                    String url = "";
                    if (tempUser.getParseFile("photo") != null) {
                        url = tempUser.getParseFile("photo").getUrl();
                    }

                    Glide.with(context).load(url)
                            .dontAnimate()
                            .placeholder(R.drawable.alien)
                            .into(holder.imageView);


                    holder.userName.setText(tempUser.getString("username"));
                    if (tempUser.getNumber("mileage") != null) {
                        holder.mileage.setText(Utils.formatDistance(tempUser.getNumber("mileage").doubleValue()) + (AppState.useMile ? "mi" : "km"));
                    } else {
                        holder.mileage.setText("0" + (AppState.useMile ? "mi" : "km"));
                    }

                    // Plain rows show their 1-based rank as text, unlike the top rows, which use
                    // an image.
                    holder.rank.setText(String.valueOf(position + 1));
                }
            }
            return convertView;
        }
    }

    /**
     * Holds the views of a top-three row, stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    private final class TopViewHolder {
        ImageView imageView;
        ImageView rankImage;
        TextView userName;
        TextView mileage;
    }

    /**
     * Same role for plain rows, with a text rank in place of the medal image.
     */
    private final class ViewHolder {
        ImageView imageView;
        TextView userName;
        TextView mileage;
        TextView rank;
    }

}
