package com.pridanor.rocketskates.app.ui.login;

import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.pridanor.rocketskates.app.AppStart;
import com.pridanor.rocketskates.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void tearDown() {
        AppStart.stop();
    }

    @Test
    public void launcherShowsIntroOnceServiceIsUp() {
        LoginActivity login = AppStart.launch().get();
        Fragment shown = login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof LoginActivity.LoginIntroFragment);
        assertTrue(shown.getView().findViewById(R.id.login_button).isShown());
    }
}
