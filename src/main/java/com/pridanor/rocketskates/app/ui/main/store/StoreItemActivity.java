/*
 * Detail card for one rental listing, which arrives as a parcelable RentalInfo extra. It tints the
 * card by model and fills in the distance, price, description and the owner's name and picture.
 * The viewer can email the owner from it. When the listing belongs to the current user, a delete
 * button removes it through Remote and closes the screen on success.
 */
package com.pridanor.rocketskates.app.ui.main.store;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.RentalInfo;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.pridanor.rocketskates.app.utils.Utils;

import java.text.DecimalFormat;

public class StoreItemActivity extends BaseActivity {
    private RelativeLayout card;

    private ImageView userImage;
    private TextView userNameText;
    private ImageButton mailButton;
    private ImageButton deleteButton;

    private TextView modelText;
    private TextView distanceText;
    private TextView priceText;
    private TextView descText;

    private View divider;
    private RelativeLayout userBox;
    private RelativeLayout descBox;

    private RentalInfo data;

    @Override
    protected void initViews(Bundle savedInstanceState){
        setContentView(R.layout.activity_store_item);
        // Every step below reads data, so the launching intent must carry this extra.
        data = getIntent().getParcelableExtra(ActonRApp.Extras.DATA);
        userImage = (ImageView)findViewById(R.id.user_image);
        userNameText = (TextView) findViewById(R.id.user_name_text);
        mailButton = (ImageButton)findViewById(R.id.mail_button);
        deleteButton = (ImageButton)findViewById(R.id.delete_button);
        modelText = (TextView)findViewById(R.id.model_text);
        distanceText = (TextView)findViewById(R.id.distance_text);
        priceText = (TextView)findViewById(R.id.price_text);
        card = (RelativeLayout)findViewById(R.id.card);
        divider = findViewById(R.id.divider);
        userBox = (RelativeLayout)findViewById(R.id.user_box);
        descBox = (RelativeLayout)findViewById(R.id.desc_box);
        descText = (TextView)findViewById(R.id.desc_text);
        // Lets a long description scroll inside its own text view.
        descText.setMovementMethod(new ScrollingMovementMethod());

        // Models other than R6, R8 and R10 keep the layout's default colors.
        if (data.model.equals("R6")){
            showR6();
        }else if (data.model.equals("R8")){
            showR8();
        }else if(data.model.equals("R10")){
            showR10();
        }

        // A negative distance from Utils.getDistance leaves the distance text as the layout sets
        // it; otherwise the unit suffix follows AppState.useMile.
        double dist = Utils.getDistance(data.user.location);
        if (dist >= 0) {
            distanceText.setText(Utils.formatDistance(dist) + (AppState.useMile ? " mi" : " km"));
        }

        // An empty description hides its whole box instead of showing a blank area.
        if (data.description.length() == 0){
            descBox.setVisibility(View.GONE);
        }else{
            descText.setText(data.description);
        }
        Remote.getUserPic(data.user, userImage);
        userNameText.setText(data.user.userName);
        modelText.setText(data.model);
        // The ###.# pattern drops a trailing zero and keeps at most one decimal, so 12.0 with HOUR
        // shows $12/hr and 7.5 with any other unit shows $7.5/day. A zero or negative price shows
        // the free label.
        if (data.price > 0) {
            priceText.setText("$" + (new DecimalFormat("###.#")).format(data.price) + (data.priceUnit.equals("HOUR") ? "/hr" : "/day"));
        }else{
            priceText.setText(R.string.storeitemactivity_free);
        }

        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // Builds an email intent addressed to the listing's email, with a subject and body
                // that name both users.
                intent.setType("plain/text");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{data.email});
                intent.putExtra(Intent.EXTRA_SUBJECT, String.format("RocketSkates Lease Request From %s", AppState.me.userName));
                intent.putExtra(Intent.EXTRA_TEXT, String.format("Hi %s,\nI saw your RocketSkates lease offer in the app, and I'm very interested in it.", data.user.userName));
                startActivity(intent);
            }
        });

        // Only the listing's owner gets a visible delete button; for anyone else the button keeps
        // its layout visibility and has no listener.
        if (data.user.id.equals(AppState.me.userId)){
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProgress();
                    // Removal is keyed by the current user's first skate; success closes the
                    // screen, and an error only shows a toast.
                    Remote.removeRentalInfo(AppState.me.skates.get(0), new Remote.RemoteCallback() {
                        @Override
                        public void run() {
                            cancelProgress();
                            finish();
                        }

                        @Override
                        public void error(Exception e) {
                            cancelProgress();
                            Toast.makeText(StoreItemActivity.this, R.string.storeitemactivity_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    /**
     * Each show method sets the card background, divider, user box and model text color for one
     * model.
     */
    private void showR6(){
        card.setBackgroundResource(R.drawable.store_item_background_r6);
        divider.setBackgroundResource(R.color.r6_red);
        userBox.setBackgroundResource(R.drawable.store_item_foreground_r6);
        modelText.setTextColor(getResources().getColor(R.color.r6_red));
    }
    private void showR8(){
        card.setBackgroundResource(R.drawable.store_item_background_r8);
        divider.setBackgroundResource(R.color.r8_silver);
        userBox.setBackgroundResource(R.drawable.store_item_foreground_r8);
        modelText.setTextColor(getResources().getColor(R.color.r8_silver));
    }
    private void showR10(){
        card.setBackgroundResource(R.drawable.store_item_background_r10);
        divider.setBackgroundResource(R.color.r10_black);
        userBox.setBackgroundResource(R.drawable.store_item_foreground_r10);
        modelText.setTextColor(getResources().getColor(R.color.r10_black));
    }

    @Override
    protected boolean isBranch(){
        return true;
    }

    @Override
    protected void onNavButtonClicked(){
        finish();
    }
}
