/*
 * Screen for publishing a lease offer for the user's first skate. The model radios, the price unit
 * radios and a seek bar each have a listener, and these keep the shown color block, the price text
 * and currentPrice in step. The bar's scale depends on the chosen unit. The publish button gathers
 * the form and sends it through Remote.addRentalInfo. On success it opens the store list and
 * closes this screen; on failure it shows a toast and keeps the form.
 */
package com.pridanor.rocketskates.app.ui.main.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.BaseActivity;

public class PublishLeaseActivity extends BaseActivity {
    private RadioGroup modelRadioGroup;
    private RadioGroup priceUnitGroup;
    private EditText descText;
    private EditText emailText;
    private Button publishButton;
    private TextView priceText;
    private TextView priceBoundText;
    private SeekBar priceBar;

    private ImageView redBlock;
    private ImageView grayBlock;
    private ImageView blackBlock;

    /**
     * Price in dollars, assigned only by the seek bar listener and read for display and
     * publishing; it starts at zero, so the text shows 0.00 until the bar moves.
     */
    private float currentPrice = 0;
    @Override
    protected void initViews(Bundle savedInstanceState){
        setContentView(R.layout.activity_publish_lease);
        modelRadioGroup = (RadioGroup) findViewById(R.id.model_radio_group);
        priceText = (TextView)findViewById(R.id.price_text);
        priceUnitGroup = (RadioGroup) findViewById(R.id.price_radio_group);
        priceBar = (SeekBar) findViewById(R.id.price_bar);
        descText = (EditText) findViewById(R.id.desc_text);
        emailText = (EditText)findViewById(R.id.email_text);
        publishButton = (Button)findViewById(R.id.publish_button);
        priceBoundText = (TextView)findViewById(R.id.price_right_label);
        redBlock = (ImageView)findViewById(R.id.red_block);
        grayBlock = (ImageView)findViewById(R.id.gray_block);
        blackBlock = (ImageView)findViewById(R.id.black_block);

        // Prefills the contact address from the signed-in user; the field stays editable, and
        // whatever it holds at publish time is what gets sent.
        emailText.setText(AppState.me.email);

        modelRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updateColorBlocks();
            }
        });

        priceUnitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updatePriceUnit();
            }
        });

        priceBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The day scale is whole dollars and the hour scale is half-dollar steps, so
                // progress 15 gives $15.00 per day or $7.50 per hour. The listener also runs on
                // programmatic setProgress calls, after the unit radio has already changed.
                if (priceUnitGroup.getCheckedRadioButtonId() == R.id.day_radio_button )
                    currentPrice = i;
                else
                    currentPrice = (float)i / 2.0f;
                updatePrice();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String model;
                // With no model checked, the offer falls back to R6.
                switch (modelRadioGroup.getCheckedRadioButtonId()){
                    case R.id.r6_radio_button: model = "R6"; break;
                    case R.id.r8_radio_button: model = "R8"; break;
                    case R.id.r10_radio_button: model = "R10"; break;
                    default: model = "R6"; break;
                }
                String desc = descText.getText().toString();
                // Sends the localized label rather than a fixed code; anything but the hour
                // button, including no selection, counts as day.
                String priceUnit = priceUnitGroup.getCheckedRadioButtonId() == R.id.hour_radio_button ?
                        getString(R.string.publishleaseactivity_hour) : getString(R.string.publishleaseactivity_day);
                String email = emailText.getText().toString();
                showProgress();
                // Reads the first entry of AppState.me.skates, so the user must already own a
                // skate.
                Remote.addRentalInfo(AppState.me.skates.get(0), desc, model, currentPrice, priceUnit, email, new Remote.RemoteCallback() {
                    @Override
                    public void run() {
                        cancelProgress();
                        // Success replaces this screen with the store list; the error path leaves
                        // the form filled in for a retry.
                        startActivity(new Intent(PublishLeaseActivity.this, StoreListActivity.class));
                        finish();
                    }

                    @Override
                    public void error(Exception e) {
                        cancelProgress();
                        Toast.makeText(PublishLeaseActivity.this, R.string.publishleaseactivity_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        priceBar.setInterpolator(new DecelerateInterpolator());
        // Run once here so the blocks, the bar scale and the price text match the radios' initial
        // state before any input.
        updateColorBlocks();
        updatePriceUnit();
    }

    /**
     * Shows the block that matches the checked model and hides the others with INVISIBLE, which
     * keeps their layout space; with no model checked, all three are hidden.
     */
    private void updateColorBlocks(){
        redBlock.setVisibility(modelRadioGroup.getCheckedRadioButtonId() == R.id.r6_radio_button ? View.VISIBLE : View.INVISIBLE);
        grayBlock.setVisibility(modelRadioGroup.getCheckedRadioButtonId() == R.id.r8_radio_button ? View.VISIBLE : View.INVISIBLE);
        blackBlock.setVisibility(modelRadioGroup.getCheckedRadioButtonId() == R.id.r10_radio_button ? View.VISIBLE : View.INVISIBLE);
    }

    private void updatePrice(){
        // Formats with two decimals in the default locale.
        priceText.setText(String.format("%.2f", currentPrice));
    }

    private void updatePriceUnit(){
        // Rescales the bar for the new unit. Because setProgress fires the listener, which reads
        // the already changed radio, currentPrice is recomputed: switching from hour to day at
        // $7.50 seeds progress 7 and leaves $7.00. With neither button checked, the bar is left
        // alone.
        switch (priceUnitGroup.getCheckedRadioButtonId()){
            case R.id.hour_radio_button:
                // Seeds the bar from the price in half-dollars, the hour scale. setMax(40) then
                // clamps any larger progress down to 40, $20.
                priceBar.setProgress((int) (currentPrice * 2));
                priceBar.setMax(40);
                priceBoundText.setText("$20");
                break;
            case R.id.day_radio_button:
                priceBar.setProgress((int) currentPrice);
                priceBar.setMax(100);
                priceBoundText.setText("$100");
                break;
        }
        updatePrice();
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
