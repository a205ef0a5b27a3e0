package com.pridanor.rocketskates.app.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: onCreate hands the saved state to initViews, and a modal progress
 * dialog covers the screen while a request runs.
 */
public class BaseActivity extends AppCompatActivity {
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(savedInstanceState);
    }

    protected void initViews(Bundle savedInstanceState) {
    }

    public void showProgress() {
        cancelProgress();
        progressDialog = ProgressDialog.show(this, null, null, true, false);
    }

    public void cancelProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}
