package com.pridanor.rocketskates.app.ui.main;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.ui.BaseActivity;

/**
 * The main screen after sign-in.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
    }

    /**
     * Called by the pages that bring their own toolbar.
     */
    public void setToolBar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
