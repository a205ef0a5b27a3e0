package com.pridanor.rocketskates.app.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens: onCreate hands the saved state to initViews, and a modal progress
 * dialog covers the screen while a request runs. A branch screen (isBranch) shows the up button
 * on its action bar, which calls onNavButtonClicked. A screen with handlerEnabled has a Handler
 * on the main thread for its timed work.
 */
public class BaseActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (handlerEnabled()) {
            handler = new Handler();
        }
        initViews(savedInstanceState);
        if (isBranch() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void initViews(Bundle savedInstanceState) {
    }

    protected boolean isBranch() {
        return false;
    }

    protected boolean handlerEnabled() {
        return false;
    }

    public Handler getHandler() {
        return handler;
    }

    protected boolean showConnectionIndicator() {
        return false;
    }

    protected void onNavButtonClicked() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onNavButtonClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgress() {
        showProgress(null);
    }

    public void showProgress(String message) {
        cancelProgress();
        progressDialog = ProgressDialog.show(this, null, message, true, false);
    }

    public void cancelProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
