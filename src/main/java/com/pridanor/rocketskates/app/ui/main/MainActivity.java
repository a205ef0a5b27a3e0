package com.pridanor.rocketskates.app.ui.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.pridanor.rocketskates.app.ui.main.dashboard.MainFragment;
import com.pridanor.rocketskates.app.ui.main.dashboard.StatusFragment;
import com.pridanor.rocketskates.app.ui.main.profile.FriendListActivity;

/**
 * The main screen after sign-in: MainFragment with its tabs. It hosts the Blink status page,
 * which needs its host to take the page's interactions.
 */
public class MainActivity extends BaseActivity implements StatusFragment.OnFragmentInteractionListener {

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, new MainFragment())
                    .commit();
        }
        // The friend-request notification opens the list where the requests are answered.
        if ("friend_request".equals(getIntent().getStringExtra(ActonRApp.Extras.TARGET))) {
            startActivity(new Intent(this, FriendListActivity.class));
        }
    }

    /**
     * Called by the pages that bring their own toolbar.
     */
    public void setToolBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
