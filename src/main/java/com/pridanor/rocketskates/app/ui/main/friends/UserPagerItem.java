/*
 * Holds a pager page's title and creates its fragment on request; each call goes through
 * UserContentFragment.instance().
 */
package com.pridanor.rocketskates.app.ui.main.friends;

import android.support.v4.app.Fragment;

public class UserPagerItem {
    private String mTitle;
    
    public UserPagerItem(String title) {
        mTitle = title;
    }
    
    Fragment createFragment() {
        return UserContentFragment.instance();
    }
    
    public String getTitle() {
        return mTitle;
    }
}
