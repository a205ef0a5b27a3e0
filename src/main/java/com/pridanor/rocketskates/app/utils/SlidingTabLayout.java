/*
 * Builds one equally wide TextView tab for each page of the pager's adapter inside a horizontal
 * strip, and draws a bar under the tab of the pager's current item. A tap calls setCurrentItem.
 * Every page selection, by tap or swipe, invalidates the strip so the bar is redrawn under the new
 * tab.
 */
package com.pridanor.rocketskates.app.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A strip of tabs over a ViewPager: one tab a page, named by the adapter (TabItemName) or by its
 * page titles; tapping a tab shows its page, and the page shown is underlined.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** An adapter that names its tabs. */
    public interface TabItemName {
        String getTabName(int position);
    }

    private final LinearLayout strip;
    private final Paint underline = new Paint();
    /**
     * Null until setViewPager is called; until then no bar is drawn.
     */
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the strip to the scroll view's width so the weighted tabs fill it.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                // Tabs are added in page order, so the child at the current item is that page's
                // tab. The bar is 6 pixels high along the strip's bottom edge.
                View selected = viewPager == null ? null : getChildAt(viewPager.getCurrentItem());
                if (selected != null) {
                    canvas.drawRect(selected.getLeft(), getHeight() - 6, selected.getRight(), getHeight(), underline);
                }
            }
        };
        strip.setWillNotDraw(false);
        underline.setColor(Color.parseColor("#E8542B"));
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Old tabs are removed, so calling again with another pager rebuilds the strip.
        strip.removeAllViews();
        // The pager must already have its adapter; its count sets the number of tabs.
        android.support.v4.view.PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            // An adapter that implements TabItemName names its tabs with getTabName; otherwise its
            // page titles are used.
            tab.setText(adapter instanceof TabItemName ? ((TabItemName) adapter).getTabName(i) : adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(24, 24, 24, 24);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives each tab an equal share, e.g. four tabs each take a
            // quarter.
            strip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                strip.invalidate();
            }
        });
    }
}
