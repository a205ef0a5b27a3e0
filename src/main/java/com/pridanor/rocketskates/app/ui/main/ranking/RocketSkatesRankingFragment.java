/*
 * Shows up to fifty riders from the shared ranking list in AppState as a list, with the first
 * three drawn in a larger layout, and opens a profile when a row is tapped. Until the rankings are
 * ready, a loading layout covers the list. Two signals swap it for the list: the
 * AppState.rsloadingdone flag, checked when the view is built and on each resume, and a
 * ROCKETSKATES_DONE broadcast that arrives while the fragment is alive. A tap hands the chosen
 * user and rank to UserProfileActivity through AppState, not through intent extras.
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

public class RocketSkatesRankingFragment extends Fragment {

  private ListView rankingsList;
  private RankingsListAdapter rankingsListAdapter;

  /**
   * Loading view shown in place of the list; every code path toggles it and rankingsList together,
   * so exactly one of the two is visible.
   */
  private RelativeLayout loadinglayout;

  /**
   * The argument bundle is empty, and nothing in this fragment reads it.
   */
  public static RocketSkatesRankingFragment newInstance() {
    RocketSkatesRankingFragment fragment = new RocketSkatesRankingFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }
  public RocketSkatesRankingFragment() {
    // Required empty public constructor
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }


  @Override

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_rocketskates_ranking, container, false);

    // initView must run before the receiver is registered, because onReceive uses the adapter and
    // both views that initView assigns.
    initView(view);

    // The receiver goes on the hosting activity each time a view is created and is removed only in
    // onDestroy.
    getActivity().registerReceiver(rsRankingDoneReceiver, rsRankingDoneIntentFilter());

    return view;
  }

  private void initView(View view) {
    rankingsList= (ListView) view.findViewById(R.id.rsrankings_list);
    loadinglayout= (RelativeLayout) view.findViewById(R.id.rsranking_loading);
    rankingsListAdapter = new RankingsListAdapter(getActivity());
    rankingsList.setAdapter(rankingsListAdapter);

    rankingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes the full ranking list directly, and the rank is one-based, so
        // the first row gives rank 1. Both AppState fields must be set before startActivity,
        // because UserProfileActivity reads them in onCreate.
        AppState.topUser=AppState.rocketskatesrankings.get(position);
        AppState.topUserRank=position+1;
        startActivity(new Intent(getActivity(),UserProfileActivity.class));
      }
    });

    // Covers loading that finished before this view existed, when the broadcast has already gone
    // by.
    if(AppState.rsloadingdone){
      rankingsListAdapter.notifyDataSetChanged();
      loadinglayout.setVisibility(View.GONE);
      rankingsList.setVisibility(View.VISIBLE);
    }

  }

  private IntentFilter rsRankingDoneIntentFilter() {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ActonRApp.BroadcastCode.ROCKETSKATES_DONE);
    return intentFilter;
  }

  /**
   * Registered without a handler, so onReceive runs on the main thread and can touch the views
   * directly.
   */
  private BroadcastReceiver rsRankingDoneReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      if (intent.getAction().equals(ActonRApp.BroadcastCode.ROCKETSKATES_DONE)) {
        rankingsListAdapter.notifyDataSetChanged();
        loadinglayout.setVisibility(View.GONE);
        rankingsList.setVisibility(View.VISIBLE);
      }
    }
  };


  /**
   * Keeps no copy of the data: every call reads AppState.rocketskatesrankings as it is now, so
   * notifyDataSetChanged is what makes new rankings appear.
   */
  private class RankingsListAdapter extends BaseAdapter {

    private Context context;
    private final int TYPE_ITEM = 0;
    private final int TYPE_TOP_ITEM = 1;

    public RankingsListAdapter(Context context){
      this.context = context;
    }

    @Override
    public int getCount() {
      // Caps the rows at fifty. For example, 120 ranked users give 50 rows and 7 give 7; an empty
      // list gives none.
      return AppState.rocketskatesrankings.size() < 50 ? AppState.rocketskatesrankings.size() : 50;
    }

    public Object getItem(int position) {
      return AppState.rocketskatesrankings.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getViewTypeCount() {
      // Two view types let ListView recycle a row only into a row of the same type, so the getTag
      // casts in getView always find the holder class they expect.
      return 2;
    }

    @Override
    public int getItemViewType(int position) {
      // The literal 1 is TYPE_TOP_ITEM, so positions 0, 1 and 2 use the top layout and position 3
      // onward uses the plain one.
      return (position < 3) ? 1 : 0;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {

      ViewHolder viewHolder;
      TopViewHolder topViewHolder;

      int type = getItemViewType(position);
      if (type == TYPE_TOP_ITEM){
        if (contentView == null){
          topViewHolder = new TopViewHolder();
          LayoutInflater  mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          // Inflated with no parent, so the row is not attached here; ListView adds it itself.
          contentView = (View) mInflater.inflate(R.layout.rankings_list_top_item, null);
          topViewHolder.imageView = (ImageView) contentView.findViewById(R.id.user_image);
          topViewHolder.userName = (TextView) contentView.findViewById(R.id.user_name_text);
          topViewHolder.mileage = (TextView) contentView.findViewById(R.id.mileage_text);
          topViewHolder.rankImage = (ImageView) contentView.findViewById(R.id.rank_text);
          contentView.setTag(topViewHolder);
        }else {
          topViewHolder = (TopViewHolder) contentView.getTag();
        }
        // Guards get(position) on an empty list; getCount already returns 0 in that case.
        if(AppState.rocketskatesrankings.size() != 0){
          ParseUser user = AppState.rocketskatesrankings.get(position);

          // Without a photo the URL stays empty, and Glide keeps the placeholder in the view.
          String avatarUrl = "";
          if (user.getParseFile("photo") != null) {
            avatarUrl = user.getParseFile("photo").getUrl();
          }

          Glide.with(context).load(avatarUrl)
                  .dontAnimate()
                  .placeholder(R.drawable.alien)
                  .into(topViewHolder.imageView);
          topViewHolder.userName.setText(user.getString("username"));
          // A missing mileage shows as "0" with the same unit suffix, which comes from
          // AppState.useMile.
          if(user.getNumber("mileage") != null){
            topViewHolder.mileage.setText(Utils.formatDistance((user.getNumber("mileage")).doubleValue()) + (AppState.useMile? "mi":"km"));
          }else{
            topViewHolder.mileage.setText("0" + (AppState.useMile? "mi":"km"));
          }
          // Only positions 0 to 2 reach this switch, and each sets its own rank image and text
          // colour. Recycled top rows are always overwritten because every case sets all three.
          switch (position){
            case 0 :
              topViewHolder.rankImage.setImageResource(R.drawable.rank_no1);
              topViewHolder.mileage.setTextColor(0xffffca85);
              topViewHolder.userName.setTextColor(0xffffca85);
              break;
            case 1:
              topViewHolder.rankImage.setImageResource(R.drawable.rank_no2);
              topViewHolder.mileage.setTextColor(0xffa8a8a8);
              topViewHolder.userName.setTextColor(0xffa8a8a8);
              break;
            case 2:
              topViewHolder.rankImage.setImageResource(R.drawable.rank_no3);
              topViewHolder.mileage.setTextColor(0xffce743b);
              topViewHolder.userName.setTextColor(0xffce743b);
              break;
          }

        }

      }
      else if(type==TYPE_ITEM){

        if (contentView == null) {
          viewHolder = new ViewHolder();
          Log.e("convertView", "==null");

          LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          // Fields are bound again below on every call, since a recycled row still shows the
          // previous user.
          contentView = (View) inflator.inflate(R.layout.rankings_list_item, null);
          viewHolder.imageView = (ImageView) contentView.findViewById(R.id.user_image);
          viewHolder.userName = (TextView) contentView.findViewById(R.id.user_name_text);
          viewHolder.mileage = (TextView) contentView.findViewById(R.id.mileage_text);
          viewHolder.rank = (TextView) contentView.findViewById(R.id.rank_text);

          contentView.setTag(viewHolder);

        } else {
          viewHolder = (ViewHolder) contentView.getTag();
        }
        if(AppState.rocketskatesrankings.size() != 0){
          ParseUser user = AppState.rocketskatesrankings.get(position);
          String avatarUrl = "";
          if (user.getParseFile("photo") != null) {
            avatarUrl = user.getParseFile("photo").getUrl();
          }
          Glide.with(context).load(avatarUrl)
                  .dontAnimate()
                  .placeholder(R.drawable.alien)
                  .into(viewHolder.imageView);
          viewHolder.userName.setText(user.getString("username"));
          if(user.getNumber("mileage") != null){
            viewHolder.mileage.setText(Utils.formatDistance((user.getNumber("mileage")).doubleValue()) + (AppState.useMile? "mi":"km"));
          }else{
            viewHolder.mileage.setText("0" + (AppState.useMile? "mi":"km"));
          }
          // A plain row shows its rank as a number: position 3 shows "4".
          viewHolder.rank.setText(String.valueOf(position+1));

        }

      }
      return contentView;
    }


  }

  private final class ViewHolder {
    TextView userName;
    ImageView imageView;
    TextView mileage;
    TextView rank;
  }

  private final class TopViewHolder {
    TextView userName;
    ImageView imageView;
    TextView mileage;
    ImageView rankImage;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Restores the list when loading finished while the fragment was stopped, because onStop put
    // the loading view back.
    if(AppState.rsloadingdone){
      rankingsListAdapter.notifyDataSetChanged();
      loadinglayout.setVisibility(View.GONE);
      rankingsList.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Resets to the loading state, so onResume shows the list again only after checking that
    // loading is done.
    loadinglayout.setVisibility(View.VISIBLE);
    rankingsList.setVisibility(View.GONE);
  }

  @Override
  public void onDestroy() {
    try {
      // Unregistering a receiver that is not registered throws IllegalArgumentException, so any
      // failure here is caught and only printed.
      getActivity().unregisterReceiver(rsRankingDoneReceiver);
    } catch (Exception e){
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


}
