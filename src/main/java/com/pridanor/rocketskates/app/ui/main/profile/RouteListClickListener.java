/*
 * Opens RouteListActivity from the profile page's route-list button, starting it through the
 * fragment that owns this listener.
 */
package com.pridanor.rocketskates.app.ui.main.profile;

import android.content.Intent;
import android.view.View;

class RouteListClickListener implements View.OnClickListener {
    final ProfileFragment profileFragment;

    RouteListClickListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onClick(View v) {
        profileFragment.startActivity(new Intent(profileFragment.getActivity(), RouteListActivity.class));
    }
}
