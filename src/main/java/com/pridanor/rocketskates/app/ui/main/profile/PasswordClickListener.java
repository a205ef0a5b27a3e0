/*
 * Answers a tap on the profile page's password button with a short toast of the R.string.password
 * text; it opens no other screen.
 */
package com.pridanor.rocketskates.app.ui.main.profile;

import android.view.View;
import android.widget.Toast;

import com.pridanor.rocketskates.app.R;

class PasswordClickListener implements View.OnClickListener {
    final ProfileFragment profileFragment;

    PasswordClickListener(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(profileFragment.getActivity(), R.string.password, Toast.LENGTH_SHORT).show();
    }
}
