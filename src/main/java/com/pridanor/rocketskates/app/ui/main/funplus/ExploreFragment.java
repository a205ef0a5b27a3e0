/*
 * Shows the explore layout and, once its view exists, slides the figure image in from the left so
 * it settles at its laid-out position.
 */
package com.pridanor.rocketskates.app.ui.main.funplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.pridanor.rocketskates.app.R;

public class ExploreFragment extends Fragment {

    private static final String TAG = "ExploreFragment";

    // UI components
    private ImageView figureImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_funplus_explore, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initView(view);
    }

    private void initView(View view) {
        figureImage = (ImageView) view.findViewById(R.id.figure);
        // The X delta runs from -1000 to 0 pixels with Y fixed at 0, so the image starts 1000 px
        // left of where the layout puts it and ends exactly there. No fill-after is needed because
        // the end point is its real position. The decelerating interpolator over 750 ms makes it
        // arrive fast and slow down at the end.
        Animation figureAnimation = new TranslateAnimation(-1000, 0, 0, 0);
        figureAnimation.setDuration(750);
        figureAnimation.setInterpolator(new DecelerateInterpolator());
        figureImage.startAnimation(figureAnimation);
    }
}
