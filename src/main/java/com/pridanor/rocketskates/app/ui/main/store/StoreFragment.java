/*
 * Store tab that offers a shop link, the rental list, coupon sharing and a panel for tying a
 * connected skate to the account. The panel swaps between a bind box and a share code box. The
 * bind box lists ids copied from AppState.connectedSkates; the share code box shows the first
 * owned skate and its share code. Binding moves to the share code box and unbinding moves back.
 * The lease button asks Remote for the first skate's rental record and opens either that listing
 * or the publish screen. Each Remote call shows the host BaseActivity's progress indicator, keeps
 * its handle in request and clears the indicator in every callback.
 */
package com.pridanor.rocketskates.app.ui.main.store;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.RentalInfo;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.google.gson.JsonElement;
import com.koushikdutta.async.future.Cancellable;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class StoreFragment extends Fragment {

    private RelativeLayout coupon;
    private ImageView couponImage;

    private Button leaseButton;
    private Button buyButton;
    private Button tryButton;
    private ListView bindList;
    private RelativeLayout bindBox;
    private BindListAdapter bindListAdapter;
    private RelativeLayout shareCodeBox;
    private TextView skateIdText;
    private TextView shareCodeText;
    private Button unbindButton;


    /**
     * Holds the last bind, unbind or rental query so onPause can cancel it.
     */
    private Cancellable request;

    /**
     * List adapter for skate ids; showBindBox replaces its data list directly and then notifies
     * the list view.
     */
    private static class BindListAdapter extends BaseAdapter{
        private Context context;
        private ArrayList<String> data;

        public BindListAdapter(Context context){
            this.context = context;
            // The rows are a shallow copy of AppState.connectedSkates, taken when the adapter is
            // built and again each time the bind box shows.
            data = (ArrayList<String>)AppState.connectedSkates.clone();
        }
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are positions, so they do not stay tied to a skate across a data refresh.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the row view the list passes back and inflates only when none is offered;
            // each row shows the id at its position.
            if (view == null){
                view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.bind_skate_list_item, null);
            }
            ((TextView)view.findViewById(R.id.skate_id_text)).setText(data.get(i));
            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflates without attaching to the container; the views are wired in onViewCreated.
        return inflater.inflate(R.layout.fragment_store, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View view){
        buyButton = (Button) view.findViewById(R.id.buy_button);
        tryButton = (Button) view.findViewById(R.id.try_button);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://shop.example/page/skates"));
                startActivity(intent);
            }
        });
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the rental listings.
                startActivity(new Intent(getActivity(), StoreListActivity.class));
            }
        });
        bindBox = (RelativeLayout)view.findViewById(R.id.bind_box);
        bindList = (ListView)view.findViewById(R.id.bind_list);

        // Built before the first showBindBox call so that method can replace its data.
        bindListAdapter = new BindListAdapter(getActivity());
        bindList.setAdapter(bindListAdapter);
        bindList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((BaseActivity)getActivity()).showProgress();
                // Position i indexes the adapter's copy, the rows shown.
                request = Remote.bindSkate((String) bindListAdapter.getItem(i), new Remote.RemoteCallback() {
                    @Override
                    public void run() {
                        ((BaseActivity)getActivity()).cancelProgress();
                        // Success switches to the share code box, which reads the skate id and
                        // share code from AppState as they stand at that moment.
                        showShareCodeBox();
                    }

                    @Override
                    public void error(Exception e) {
                        ((BaseActivity)getActivity()).cancelProgress();
                        // On error the bind box stays shown, so the user can pick a skate again.
                        Toast.makeText(getActivity(), R.string.storefragment_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        shareCodeBox = (RelativeLayout)view.findViewById(R.id.share_code_box);
        skateIdText = (TextView)view.findViewById(R.id.skate_id_text);
        unbindButton = (Button)view.findViewById(R.id.unbind_button);
        shareCodeText = (TextView)view.findViewById(R.id.share_code_text);
        leaseButton = (Button)view.findViewById(R.id.lease_button);

        unbindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity)getActivity()).showProgress();
                // Unbinds the account's first skate, so this button needs AppState.me.skates to be
                // non-empty; success returns to the bind box with a fresh copy of the connected
                // skates.
                request = Remote.unbindSkate(AppState.me.skates.get(0), new Remote.RemoteCallback() {
                    @Override
                    public void run() {
                        ((BaseActivity)getActivity()).cancelProgress();
                        showBindBox();
                    }

                    @Override
                    public void error(Exception e) {
                        ((BaseActivity)getActivity()).cancelProgress();
                        Toast.makeText(getActivity(), R.string.storefragment_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        leaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity)getActivity()).showProgress();
                // Remote chooses which callback fires. The data callback parses the returned JSON
                // into a RentalInfo and opens it in StoreItemActivity, run opens
                // PublishLeaseActivity to create a listing, and error only shows a toast.
                request = Remote.queryRentalInfo(AppState.me.skates.get(0), new Remote.RemoteCallback() {
                    @Override
                    public void run() {
                        ((BaseActivity)getActivity()).cancelProgress();
                        startActivity(new Intent(getActivity(), PublishLeaseActivity.class));
                    }

                    @Override
                    public void error(Exception e) {
                        ((BaseActivity)getActivity()).cancelProgress();
                        Toast.makeText(getActivity(), R.string.storefragment_error, Toast.LENGTH_SHORT).show();
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void data(JsonElement data){
                        ((BaseActivity)getActivity()).cancelProgress();
                        // getAsJsonObject needs the response to be a JSON object; the RentalInfo
                        // goes in as an intent extra that StoreItemActivity reads back with
                        // getParcelableExtra.
                        RentalInfo info = new RentalInfo(data.getAsJsonObject());
                        Intent intent = new Intent(getActivity(), StoreItemActivity.class);
                        intent.putExtra(ActonRApp.Extras.DATA, info);
                        startActivity(intent);
                    }
                });
            }
        });

        coupon = (RelativeLayout)view.findViewById(R.id.coupon);
        couponImage = (ImageView)view.findViewById(R.id.coupon_image);

        coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareCoupon();
            }
        });

        // Tap and long press both share the coupon; the long press returns true, consuming the
        // event so no click follows it.
        coupon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                shareCoupon();
                return true;
            }
        });

        // Tints the coupon while pressed and clears the tint on release or cancel. It returns false
        // so that click and long click still receive the touch.
        coupon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN){
                    // A translucent gray overlay (alpha 40 of 255) marks the pressed state.
                    couponImage.setColorFilter(Color.argb(40, 155, 155, 155));
                }else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL){
                    couponImage.clearColorFilter();
                }
                return false;
            }
        });
        // Starts on the share code box only when the user owns a skate and has a share code;
        // otherwise it starts on the bind box.
        if (AppState.me.skates.size() > 0 && AppState.me.shareCode != null){
            showShareCodeBox();
        }else{
            showBindBox();
        }
    }

    @Override
    public void onPause(){
        // Cancels the pending bind, unbind or rental query when the fragment pauses, since its
        // callbacks call getActivity().
        if (request != null){
            request.cancel();
        }
        super.onPause();
    }

    private void showBindBox(){
        // Refreshes the rows from a new copy of AppState.connectedSkates before showing the box,
        // so skates connected since the last view appear.
        bindListAdapter.data = (ArrayList<String>)AppState.connectedSkates.clone();
        bindListAdapter.notifyDataSetChanged();
        bindBox.setVisibility(View.VISIBLE);
        shareCodeBox.setVisibility(View.GONE);
    }
    private void showShareCodeBox(){
        // Needs at least one skate in AppState.me.skates.
        skateIdText.setText(AppState.me.skates.get(0));
        shareCodeText.setText(AppState.me.shareCode);
        bindBox.setVisibility(View.GONE);
        shareCodeBox.setVisibility(View.VISIBLE);
    }

    private void shareCoupon(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(android.content.Intent.ACTION_SEND);
        // Builds a plain text message carrying the user's share code and sends it through the
        // system chooser, so the user picks the target app.
        sendIntent.putExtra(Intent.EXTRA_TEXT, String.format("Join the RocketSkating Club! Use my coupon code '%s' to get your own RocketSkates\u2122 at $20 off.", AppState.me.shareCode));

        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.storefragment_share)));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // After detaching, clears the support Fragment's private mChildFragmentManager field
            // by reflection. If the field is missing or cannot be set, the checked exception is
            // rethrown as a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
