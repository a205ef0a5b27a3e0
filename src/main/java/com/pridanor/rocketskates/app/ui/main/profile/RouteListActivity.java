/*
 * Shows the signed-in user's totals from AppState.me in a header and, below it, their routes
 * fetched by Remote.getRouteList. Each row gives the date, length and average speed of a route,
 * and tapping it opens or closes a map image. The activity owns routeList and gives that same list
 * object to the adapter. loadRouteList refills the list in place and then notifies the adapter,
 * whose override resizes the per-row map flags to match the new row count.
 */
package com.pridanor.rocketskates.app.ui.main.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.RouteRecord;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.pridanor.rocketskates.app.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RouteListActivity extends BaseActivity {
    private static final String TAG = "RouteListActivity";

    private ImageView userImage;
    private TextView userNameText;
    private TextView pointText;
    private TextView mileageText;
    private TextView mileageUnitText;
    private TextView timeText;
    private TextView rideText;
    private TextView locationText;
    private ListView routeListView;

    private RouteListAdapter routeListAdapter;
    /**
     * The adapter keeps this same object, so the list must be changed in place; a new list
     * assigned here would not reach the adapter.
     */
    private ArrayList<RouteRecord> routeList = new ArrayList<RouteRecord>();

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_route_list);

        userImage = (ImageView) findViewById(R.id.user_image);
        userNameText = (TextView) findViewById(R.id.user_name_text);
        pointText = (TextView) findViewById(R.id.point_text);
        mileageText = (TextView) findViewById(R.id.mileage_text);
        mileageUnitText = (TextView) findViewById(R.id.mileage_unit_text);
        timeText = (TextView) findViewById(R.id.time_text);
        rideText = (TextView) findViewById(R.id.rides_text);
        locationText = (TextView) findViewById(R.id.location_text);
        routeListView = (ListView) findViewById(R.id.route_list_view);
        routeListAdapter = new RouteListAdapter(this, routeList);
        routeListView.setAdapter(routeListAdapter);

        Remote.getMyPic(userImage);
        userNameText.setText(AppState.me.userName);

        // Building a String makes setText display the number instead of reading a numeric argument
        // as a string resource id.
        pointText.setText("" + AppState.me.point);
        mileageText.setText(Utils.formatDistance(AppState.me.totalSkatingMileage));
        // The unit label follows AppState.useMile, matching whatever unit formatDistance uses.
        mileageUnitText.setText(AppState.useMile ? "mi" : "km");
        timeText.setText(Utils.formatTime(AppState.me.totalSkatingTime));
        rideText.setText("" + AppState.me.totalRides);
        if(AppState.lastAddress != null){
            locationText.setText(AppState.lastAddress.getLocality());
        }

        loadRouteList();

    }

    private void loadRouteList() {
        showProgress();
        // The progress shown just before is cancelled in both the data and the error callback.
        Remote.getRouteList(AppState.me.userId, new Remote.RemoteCallback() {
            @Override
            public void data(JsonElement data) {
                cancelProgress();
                // Expects an object holding a "routeList" array; each element becomes one
                // RouteRecord.
                JsonArray routeListJSON = data.getAsJsonObject().getAsJsonArray("routeList");
                int len = routeListJSON.size();
                // Clearing first makes a reload replace the rows instead of adding to them.
                routeList.clear();
                for(int i=0;i<len;i++){
                    routeList.add(new RouteRecord(routeListJSON.get(i).getAsJsonObject()));
                }
                // This goes through the adapter's override, which resizes mapShown before
                // redrawing.
                routeListAdapter.notifyDataSetChanged();
            }

            @Override
            public void error(Exception error) {
                // On error the list and the rows stay as they were.
                cancelProgress();
            }
        });
    }

    @Override
    protected boolean isBranch() {
        return true;
    }

    @Override
    protected void onNavButtonClicked() {
        finish();
    }

    private static class RouteListAdapter extends BaseAdapter {
        private List<RouteRecord> data;
        private Context context;
        /**
         * One open or closed flag for each row's map, indexed by position.
         */
        private boolean[] mapShown;

        public RouteListAdapter(Context context, List<RouteRecord> objects) {
            this.context = context;
            this.data = objects;
            // Sized from the list at construction, which is empty at that point, so it starts with
            // length 0.
            mapShown = new boolean[data.size()];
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
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            // Reallocated to the new size on each refresh, so every map starts closed and each
            // position stays in range: going from 0 to 5 rows gives 5 false flags.
            mapShown = new boolean[data.size()];
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.route_list_item, null);
                viewHolder = new ViewHolder(convertView);
                // The holder is kept in the row's tag so recycled rows skip the findViewById
                // lookups.
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            RouteRecord routeRecord = data.get(position);

            // new Date reads startTime as milliseconds since the epoch.
            viewHolder.dateText.setText(new SimpleDateFormat("MM/dd/yyyy").format(new Date(routeRecord.startTime)));
            // Length is divided by 1600 and rounded half up by %.0f: a length of 4000 gives 2.5,
            // shown as "3mi".
            viewHolder.lengthText.setText(String.format("%.0fmi",routeRecord.length/1600.0));
            // The length over the elapsed time (endTime minus startTime) is scaled by 2236 and
            // rounded to a whole number.
            viewHolder.speedText.setText(String.format("%.0fmph",(routeRecord.length/(routeRecord.endTime - routeRecord.startTime)) * 2236.0));
            // Visibility is set in both branches because rows are recycled, and a reused row would
            // otherwise keep the last row's map.
            if(mapShown[position]){
                viewHolder.map.setVisibility(View.VISIBLE);
                // A row that is open when it is redrawn reloads its map through Ion from the route
                // URL, while a tap loads it through Remote.getRouteMap.
                Ion.with(viewHolder.map)
                        .load("https://api.skateapp.example/v1/route/" + data.get(position).routeId);
            }else{
                viewHolder.map.setVisibility(View.GONE);
            }

            final ViewHolder holder = viewHolder;
            // The listener is replaced on every bind so it captures this row's position. It flips
            // the flag and shows or hides the map directly, without notifying the adapter.
            convertView.findViewById(R.id.data_container).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    mapShown[position] = !mapShown[position];
                    if(mapShown[position]){
                        holder.map.setVisibility(View.VISIBLE);
                        Remote.getRouteMap(data.get(position).routeId,holder.map);
                    }else{
                        holder.map.setVisibility(View.GONE);
                    }
                }
            });

            return convertView;
        }

        /**
         * Caches a row's three text views and map image, found once when the row is inflated.
         */
        private static class ViewHolder {
            public TextView dateText;
            public TextView lengthText;
            public TextView speedText;
            public ImageView map;

            public ViewHolder(View view) {
                dateText = (TextView) view.findViewById(R.id.date_text);
                lengthText = (TextView) view.findViewById(R.id.length_text);
                speedText = (TextView) view.findViewById(R.id.speed_text);
                map = (ImageView) view.findViewById(R.id.route_map);
            }
        }
    }
}
