/*
 * Robolectric tests of the sign-up screen reached from the login intro, run against a Parse server
 * through the Backends helpers. openFromIntro clicks the intro's register button, checks that the
 * captured for-result intent targets SignUpActivity, and builds that activity from it. submit
 * fills the four form fields, presses done and returns the latest toast text. openFromIntro also
 * writes the static fields login and signUpIntent, which a test later uses to hand the sign-up
 * result back to the intro, so it must run before those fields are read.
 */
package com.pridanor.rocketskates.app.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.parse.ParseUser;
import com.pridanor.rocketskates.app.AppStart;
import com.pridanor.rocketskates.app.Backends;
import com.pridanor.rocketskates.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    /**
     * Every test starts the app through AppStart, so each one is followed by AppStart.stop.
     */
    @After
    public void tearDown() {
        AppStart.stop();
    }

    /**
     * Written by openFromIntro and read afterwards to deliver the sign-up result to the activity
     * that asked for it.
     */
    private static LoginActivity login;
    private static Intent signUpIntent;

    /** The sign-up screen as the intro's register button opens it, for a result. */
    private static SignUpActivity openFromIntro() {
        login = AppStart.launch().get();
        // The intro is the fragment in LoginActivity's fragment_container, and its register button
        // is expected to start SignUpActivity for a result.
        login.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getView().findViewById(R.id.register_button).performClick();
        // getNextStartedActivityForResult takes the intent off the shadow's queue, so it is kept
        // here for receiveResult, which matches the result to this same intent.
        signUpIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(SignUpActivity.class.getName(), signUpIntent.getComponent().getClassName());
        // Robolectric does not launch started activities itself, so the screen is built from the
        // captured intent; setup runs it through create, start and resume.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, signUpIntent).setup().get();
        AppStart.idle();
        return signUp;
    }

    private static String submit(SignUpActivity signUp, String name, String email, String password, String confirm) {
        // The form is whatever fragment fills the sign-up screen's own container; the fields and
        // done button are looked up in its view.
        Fragment form = signUp.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((EditText) form.getView().findViewById(R.id.user_name_text)).setText(name);
        ((EditText) form.getView().findViewById(R.id.user_email_text)).setText(email);
        ((EditText) form.getView().findViewById(R.id.password_text)).setText(password);
        ((EditText) form.getView().findViewById(R.id.password_confirm_text)).setText(confirm);
        form.getView().findViewById(R.id.done_button).performClick();
        AppStart.idle();
        // For form errors, this toast is the message. Server checks answer later, so their callers
        // wait on the toast rather than using this value.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void signUpCreatesTheParseUserAndTheLoginScreenSignsIn() throws Exception {
        SignUpActivity signUp = openFromIntro();
        String name = Backends.uniqueName("gil");
        submit(signUp, name, name + "@mail.example", "pass1", "pass1");

        // Finishing marks the end of the sign-up call, so the result code is only checked after
        // it.
        Backends.await(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        // The result reaches the intro that asked for it: the sign-in ends as a log-in does.
        shadowOf(login).receiveResult(signUpIntent, Activity.RESULT_OK, null);
        assertEquals(SetupActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        ParseUser user = ParseUser.getCurrentUser();
        // The session token of the new current user is expected in the user_pref preferences under
        // SAVED_TOKEN.
        assertEquals(user.getSessionToken(), RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.pridanor.rocketskates.app.pref.user_pref", Context.MODE_PRIVATE)
                .getString("SAVED_TOKEN", null));
        assertEquals(name, user.getUsername());
        // The form asks for no weight, height, gender or birth date, yet the new user is expected
        // to carry 50, 48, "M" and a non-null dob.
        assertEquals(50, user.getNumber("weight").intValue());
        assertEquals(48, user.getNumber("height").intValue());
        assertEquals("M", user.getString("gender"));
        assertNotNull(user.getDate("dob"));
    }

    @Test
    public void signUpChecksTheFormAndTakenNames() throws Exception {
        String taken = Backends.uniqueName("hal");
        // Creates a user named taken on the server first. The log-out leaves no current user when
        // the intro is launched.
        Backends.signUp(taken, 0);
        ParseUser.logOut();
        SignUpActivity signUp = openFromIntro();
        String name = Backends.uniqueName("ivy");

        // Each case breaks one field and keeps the ones before it valid, so the toast names that
        // field's check: "ivy!" as the name, "no-at-sign" as the email, "p w" with a space as the
        // password, and "p" against "q" for the confirmation.
        assertEquals(signUp.getString(R.string.signupactivity_invalid_username), submit(signUp, "ivy!", name + "@mail.example", "p", "p"));
        assertEquals(signUp.getString(R.string.signupactivity_invalid_email), submit(signUp, name, "no-at-sign", "p", "p"));
        assertEquals(signUp.getString(R.string.signupactivity_invalid_password), submit(signUp, name, name + "@mail.example", "p w", "p w"));
        assertEquals(signUp.getString(R.string.signupactivity_invalid_confirm_password), submit(signUp, name, name + "@mail.example", "p", "q"));

        // The taken name with a fresh email should be refused as an existing user name. The
        // server's answer comes after submit returns, so the toast is waited on.
        submit(signUp, taken, name + "@mail.example", "p", "p");
        Backends.await(() -> signUp.getString(R.string.signupactivity_username_already_exist).equals(ShadowToast.getTextOfLatestToast()));
        // A fresh name with taken + "@mail.example" expects that address to be the one already
        // registered for taken, and the email toast to follow.
        submit(signUp, name, taken + "@mail.example", "p", "p");
        Backends.await(() -> signUp.getString(R.string.signupactivity_email_already_exist).equals(ShadowToast.getTextOfLatestToast()));
    }
}
