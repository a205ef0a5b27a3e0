/*
 * Lists rental offers fetched from the server and opens a detail screen for the tapped offer. The
 * activity and its adapter share one `storeData` list, so the server callback refills that list in
 * place and then tells the adapter to redraw. The list is fetched again on every resume. A tap
 * passes the matching `RentalInfo` to `StoreItemActivity` as an intent extra.
 */
package com.pridanor.rocketskates.app.ui.main.store;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.RentalInfo;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.pridanor.rocketskates.app.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;

public class StoreListActivity extends BaseActivity {
    private ListView storeList;
    private StoreListAdapter storeListAdapter;
    /**
     * The adapter holds this same list instance, so it must be changed in place (clear and add);
     * assigning a new list would leave the adapter drawing the old one.
     */
    private ArrayList<RentalInfo> storeData = new ArrayList<>();

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_store_list);
        storeList = (ListView)findViewById(R.id.store_list);
        storeListAdapter = new StoreListAdapter(this, storeData);
        storeList.setAdapter(storeListAdapter);
        storeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent itemIntent = new Intent(StoreListActivity.this, StoreItemActivity.class);
                // `position` indexes `storeData` directly because the adapter draws from the same
                // list, so row and item always match.
                itemIntent.putExtra(ActonRApp.Extras.DATA, storeData.get(position));
                startActivity(itemIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on each resume means the list is refreshed after returning from the detail
        // screen.
        showProgress();
        Remote.listRentalInfo(new Remote.RemoteCallback() {
            @Override
            public void data(JsonElement data) {
                cancelProgress();
                JsonArray array = data.getAsJsonArray();
                // Clearing first stops repeated resumes from appending duplicate rows.
                storeData.clear();
                for (JsonElement obj : array) {
                    storeData.add(new RentalInfo(obj.getAsJsonObject()));
                }
                // The adapter is notified only once, after the whole list has been rebuilt.
                storeListAdapter.notifyDataSetChanged();
            }

            @Override
            public void error(Exception e) {
                // On failure the list is not cleared, so the rows from the last successful load
                // stay visible.
                cancelProgress();
                Toast.makeText(StoreListActivity.this, R.string.storelistactivity_error, Toast.LENGTH_SHORT).show();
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

    /**
     * Being static, the adapter keeps no hidden reference to the activity; it renders only the
     * context and list it is given.
     */
    private static class StoreListAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<RentalInfo> data;

        public StoreListAdapter(Context context, ArrayList<RentalInfo> data) {
            this.context = context;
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
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row still shows the previous item's text, so every field below is set
            // each time.
            if (convertView == null) {
                convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.store_list_item, null);
            }
            RentalInfo r = data.get(position);
            ((TextView)convertView.findViewById(R.id.user_name_text)).setText(r.user.userName);
            // For example, model "X", price 12.5 and unit "day" give "X    $12.50/day".
            String infoText = String.format("%s    $%.2f/%s", r.model, r.price, r.priceUnit);
            // A price of exactly 0 replaces the price text with FREE, giving "X    FREE".
            if (r.price == 0) {
                infoText = String.format("%s    FREE", r.model);
            }
            ((TextView)convertView.findViewById(R.id.rental_info_text)).setText(infoText);
            double dist = Utils.getDistance(r.user.location);
            // A negative distance is treated as unknown, so no distance is shown.
            if (dist >= 0) {
                ((TextView)convertView.findViewById(R.id.distance_text)).setText(Utils.formatDistance(dist) + (AppState.useMile ? " mi" : " km"));
            } else {
                // Clear the distance left over from a recycled row
                ((TextView)convertView.findViewById(R.id.distance_text)).setText("");
            }
            return convertView;
        }
    }
}
