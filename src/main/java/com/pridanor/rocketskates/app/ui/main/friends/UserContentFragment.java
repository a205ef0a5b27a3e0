/*
 * Lists the routes of the user passed to the host activity instead of the signed-in user's.
 */
package com.pridanor.rocketskates.app.ui.main.friends;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.data.model.Friend;
import com.pridanor.rocketskates.app.ui.main.profile.ContentFragment;

/**
 * A page of the routes of the user that UserProfileActivity shows.
 */
public class UserContentFragment extends ContentFragment {

    public static UserContentFragment instance() {
        return new UserContentFragment();
    }

    @Override
    protected String userId() {
        // Needs a Friend as the USER extra on the host activity's intent, as FriendsListFragment
        // puts it.
        return ((Friend) getActivity().getIntent().getParcelableExtra(ActonRApp.Extras.USER)).id;
    }
}
