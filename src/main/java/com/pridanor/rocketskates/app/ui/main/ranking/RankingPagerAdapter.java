/*
 * Supplies three ranking pages, named by TITLES in the same order as getItem's positions.
 */
package com.pridanor.rocketskates.app.ui.main.ranking;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pridanor.rocketskates.app.R;

/**
 * The ranking lists: all skaters, RocketSkates riders and Blink riders.
 */
public class RankingPagerAdapter extends FragmentPagerAdapter {
    private static final int[] TITLES = {
            R.string.ranking_all, R.string.ranking_rocketskates, R.string.ranking_blink
    };
    /**
     * Used to look up the title string resources.
     */
    private final Context context;

    public RankingPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 and 1 map to the first two titles; any other position, here only 2, gives
        // the third list.
        switch (position) {
            case 0:
                return new AllRankingFragment();
            case 1:
                return RocketSkatesRankingFragment.newInstance();
            default:
                return BlinkRankingFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        // The page count follows the titles, so adding a page needs both a title and a case in
        // getItem.
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TITLES[position]);
    }
}
