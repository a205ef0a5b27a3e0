/*
 * Supplies the four pages of the main screen in the order of TITLES, which also names their tabs.
 * The status page reads AppState.mFragmentToShow when it is built. Because getItemPosition keeps
 * every page in place, a later notifyDataSetChanged passes the current value to the existing
 * status page through updateData instead of building a new one.
 */
package com.pridanor.rocketskates.app.ui.main;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.main.account.ProfileFragment;
import com.pridanor.rocketskates.app.ui.main.account.SettingsFragment;
import com.pridanor.rocketskates.app.ui.main.dashboard.MainStatusFragment;
import com.pridanor.rocketskates.app.ui.main.ranking.RankingFragment;

/**
 * The main screen's pages: status, ranking, profile and settings. A data change tells the status
 * page which child to show (AppState.mFragmentToShow).
 */
public class PagerAdapter extends FragmentPagerAdapter {
    /**
     * getItem's positions 0 to 3 and these titles must stay in the same order; getCount comes from
     * this array's length.
     */
    private static final int[] TITLES = {
            R.string.tab_status, R.string.tab_ranking, R.string.tab_profile, R.string.tab_settings
    };
    private final Context context;

    public PagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // getItem runs only when the pager has no fragment for a position yet, so this
                // reads mFragmentToShow once per page made.
                return MainStatusFragment.newInstance(AppState.mFragmentToShow);
            case 1:
                return RankingFragment.newInstance();
            case 2:
                return ProfileFragment.newInstance();
            default:
                return SettingsFragment.newInstance();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TITLES[position]);
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof MainStatusFragment) {
            ((MainStatusFragment) object).updateData(AppState.mFragmentToShow);
        }
        // The base adapter answers unchanged, so the pager keeps each fragment instead of
        // recreating it.
        return super.getItemPosition(object);
    }
}
