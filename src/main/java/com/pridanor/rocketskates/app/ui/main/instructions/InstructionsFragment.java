/*
 * Builds the help page: three rows open the Helpshift FAQ list, open a Helpshift conversation, or
 * place a phone call, and a staggered entrance animation plays once the views are found.
 * onCreateView only inflates the layout, then onViewCreated hands the finished view to initView.
 * initView fills every view field before it attaches the click handlers and calls playAnimation,
 * which needs those fields set. The animation times are fixed offsets from the moment
 * playAnimation runs, so the pieces appear in a set order.
 */
package com.pridanor.rocketskates.app.ui.main.instructions;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pridanor.rocketskates.app.R;
import com.helpshift.Helpshift;

public class InstructionsFragment extends Fragment {
    private static final String TAG = "InstructionsFragment";

    private ImageView volcanoImage;
    private ImageView volcanoLineImage;
    private RelativeLayout faqRow;
    private ImageView faqIcon;
    private RelativeLayout faqLabel;
    private RelativeLayout submitRow;
    private ImageView submitIcon;
    private RelativeLayout submitLabel;
    private RelativeLayout callRow;
    private ImageView callIcon;
    private RelativeLayout callLabel;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_instructions,container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here rather than in onCreateView because the lookups need the inflated view passed
        // in.
        initView(view);
    }

    private void initView(View parentView) {
        volcanoImage = (ImageView) parentView.findViewById(R.id.volcano_image);
        volcanoLineImage = (ImageView) parentView.findViewById(R.id.volcano_line_image);

        faqRow = (RelativeLayout) parentView.findViewById(R.id.faq_row);
        faqIcon = (ImageView) parentView.findViewById(R.id.faq_icon);
        faqLabel = (RelativeLayout) parentView.findViewById(R.id.faq_label);

        submitRow = (RelativeLayout) parentView.findViewById(R.id.submit_row);
        submitIcon = (ImageView) parentView.findViewById(R.id.submit_icon);
        submitLabel = (RelativeLayout) parentView.findViewById(R.id.submit_label);

        callRow  = (RelativeLayout) parentView.findViewById(R.id.call_row);
        callIcon = (ImageView) parentView.findViewById(R.id.call_icon);
        callLabel = (RelativeLayout) parentView.findViewById(R.id.call_label);

        faqRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity supplies the hosting activity that Helpshift opens its screen from.
                Helpshift.showFAQs(getActivity());
            }
        });
        submitRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helpshift.showConversation(getActivity());
            }
        });
        callRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call at once instead of opening the dialer, which Android
                // allows only when the app holds the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL);
                // The data for ACTION_CALL must be a tel: URI, so the R.string.tel resource has to
                // hold one in full.
                intent.setData(Uri.parse(getString(R.string.tel)));
                startActivity(intent);
            }
        });

        playAnimation();

    }

    /**
     * Timeline in milliseconds: the volcano bounces in over 0–700, its line grows over 550–1150,
     * and each icon with its label appears at 750, 850 and 950, so everything has settled by 1350.
     */
    private void playAnimation() {
        Animation animation;
        // The 0.5f pivots are fractions of the view's own size, so it scales from its centre.
        animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new BounceInterpolator());
        animation.setDuration(700);
        volcanoImage.startAnimation(animation);

        // X stays at 1 and Y grows from 0 to 1 about a pivot at the bottom edge (fraction 1), so
        // the line rises upward from its base.
        animation = new ScaleAnimation(1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        // Starting at 550 lets the line begin during the last 150 ms of the 700 ms bounce.
        animation.setStartOffset(550);
        animation.setDuration(600);
        volcanoLineImage.startAnimation(animation);

        animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(350);
        animation.setStartOffset(750);
        callIcon.startAnimation(animation);
        // Each icon needs its own Animation object, because one instance holds only one start
        // offset.
        Animation animation2 = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation2.setDuration(350);
        animation2.setStartOffset(850);
        submitIcon.startAnimation(animation2);
        Animation animation3 = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation3.setDuration(350);
        animation3.setStartOffset(950);

        faqIcon.startAnimation(animation3);
        // Alpha and offset are set first, so during the 750 ms delay the label stays hidden and 60
        // px to the left instead of showing in its final place.
        callLabel.setAlpha(0);
        callLabel.setTranslationX(-60f);
        callLabel.animate().alpha(1.f).translationX(0).setDuration(400).setStartDelay(750).start();
        submitLabel.setAlpha(0);
        submitLabel.setTranslationX(-60f);
        submitLabel.animate().alpha(1.f).translationX(0).setDuration(400).setStartDelay(850).start();
        faqLabel.setAlpha(0);
        faqLabel.setTranslationX(-60f);
        faqLabel.animate().alpha(1.f).translationX(0).setDuration(400).setStartDelay(950).start();
    }

}
