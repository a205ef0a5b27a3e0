/*
 * Shows the static about screen; as a branch screen, its navigation button simply finishes it.
 */
package com.pridanor.rocketskates.app.ui.main.settings;

import android.os.Bundle;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.ui.BaseActivity;

public class AboutActivity extends BaseActivity {
    protected void initViews(Bundle b) {
        setContentView(R.layout.activity_about);
    }

    protected boolean isBranch() {
        return true;
    }
    protected void onNavButtonClicked() {
        finish();
    }
}
