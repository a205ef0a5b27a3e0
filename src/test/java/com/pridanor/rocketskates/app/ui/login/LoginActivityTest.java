/*
 * Drives LoginActivity under Robolectric against the running backends. Each test launches the
 * program through AppStart and clicks through the fragments in the fragment container.
 * Backends.await waits for the activities or toasts that the answers produce. The checks cover
 * Parse's current user, the token saved in the user_pref preferences, and AppState. tearDown stops
 * the service after every test, so the next test's application starts afresh.
 */
package com.pridanor.rocketskates.app.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.parse.ParseQuery;
import com.parse.ParseReset;
import com.parse.ParseUser;
import com.pridanor.rocketskates.app.AppStart;
import com.pridanor.rocketskates.app.Backends;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Local;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.main.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void tearDown() {
        // Runs after each test, passed or failed, and lets pending callbacks land before the
        // service is destroyed.
        AppStart.stop();
    }

    private static Fragment shown(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Returns null when no token is stored, which the refused-token test relies on.
     */
    private static String storedToken() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.pridanor.rocketskates.app.pref.user_pref", Context.MODE_PRIVATE)
                .getString("SAVED_TOKEN", null);
    }

    /**
     * Idles the looper after the click, so any fragment swap or toast the click posts has run
     * before the next check.
     */
    private static void click(LoginActivity login, int id) {
        shown(login).getView().findViewById(id).performClick();
        AppStart.idle();
    }

    private static void fillForm(LoginActivity login, String userName, String password) {
        ((EditText) shown(login).getView().findViewById(R.id.user_name_text)).setText(userName);
        ((EditText) shown(login).getView().findViewById(R.id.password_text)).setText(password);
    }

    /**
     * Peeks first so the wait does not use up the intent, then takes it.
     */
    private static Intent awaitNextActivity(final LoginActivity login) throws Exception {
        Backends.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void launcherShowsIntroOnceServiceIsUp() {
        LoginActivity login = AppStart.launch().get();
        assertTrue(shown(login) instanceof LoginActivity.LoginIntroFragment);
        assertTrue(shown(login).getView().findViewById(R.id.login_button).isShown());
    }

    @Test
    public void logInStoresTheSessionTokenAndSetsUpAUserWithNoSkate() throws Exception {
        String name = Backends.uniqueName("ann");
        Backends.signUp(name, 0);
        // signUp leaves the user cached, so logging out makes the form's log-in the only way in.
        ParseUser.logOut();

        Intent next = AppStart.logIn(name);
        // A user with no skate is sent to setup rather than to the main screen.
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ParseUser.getCurrentUser().getSessionToken(), storedToken());
        assertEquals(name, AppState.me.userName);
        assertEquals(ParseUser.getCurrentUser().getObjectId(), AppState.me.userId);
        AppStart.skipSetup(next);
    }

    @Test
    public void logInFailuresStayOnTheForm() throws Exception {
        String name = Backends.uniqueName("ben");
        Backends.signUp(name, 0);
        ParseUser.logOut();
        LoginActivity login = AppStart.launch().get();
        // The first click opens the form from the intro. The second, with both fields empty, only
        // shows the missing-input toast.
        click(login, R.id.login_button);

        click(login, R.id.login_button);
        assertEquals(login.getString(R.string.LoginActivity_username_password_missing), ShadowToast.getTextOfLatestToast());

        fillForm(login, name, "wrong");
        click(login, R.id.login_button);
        // The form fragment shows again once the refused answer arrives, and only then is the
        // toast read.
        Backends.await(() -> shown(login) instanceof LoginActivity.LoginFormFragment);
        assertEquals(login.getString(R.string.LoginActivity_Login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed log-in starts no activity and leaves no current Parse user.
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void cachedParseUserGoesStraightToMain() throws Exception {
        // This user is not logged out, so Parse keeps them cached. The launcher skips the intro,
        // finishes, and hands their session token to AppState.
        Backends.signUp(Backends.uniqueName("cat"), 0);
        LoginActivity login = AppStart.launch().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(ParseUser.getCurrentUser().getSessionToken(), AppState.loginToken);
    }

    /** A user who logged in before; the next start: Parse has no cached user, the start code reads the preferences. */
    private static String loggedInBefore(String name) throws Exception {
        Backends.signUp(name, 0);
        ParseUser.logOut();
        AppStart.logIn(name);
        // Lets the pending answers land, so the token is stored before it is read.
        AppStart.settle();
        String token = storedToken();
        // Only the cached Parse user is dropped. The session stays valid and the token stays in
        // the preferences.
        ParseReset.forgetCurrentUser();
        return token;
    }

    private static void nextStart() {
        // Reloads the user preferences, so the stored token is read back as it would be on a
        // restart.
        Local.loadUserPref(RuntimeEnvironment.getApplication());
    }

    @Test
    public void storedTokenLogsInAgainOnTheNextStart() throws Exception {
        String token = loggedInBefore(Backends.uniqueName("dan"));
        nextStart();
        LoginActivity login = AppStart.launch().get();

        // The still-valid stored token signs the user in again and opens setup, with the same
        // session as before.
        assertEquals(SetupActivity.class.getName(), awaitNextActivity(login).getComponent().getClassName());
        assertEquals(token, ParseUser.getCurrentUser().getSessionToken());
    }

    @Test
    public void refusedTokenIsClearedAndIntroShows() throws Exception {
        String token = loggedInBefore(Backends.uniqueName("rex"));
        // The session ends elsewhere.
        Backends.skatesApi("account/logout", token);
        nextStart();
        LoginActivity login = AppStart.launch().get();

        // Once the skates API has ended the session, the next start is refused. The token is
        // cleared from both the preferences and AppState, the failure toast shows, and the intro
        // returns.
        Backends.await(() -> shown(login) instanceof LoginActivity.LoginIntroFragment);
        assertNull(storedToken());
        assertNull(AppState.loginToken);
        assertEquals(login.getString(R.string.LoginActivity_Login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgotPasswordSendsTheResetMail() throws Exception {
        String name = Backends.uniqueName("eve");
        Backends.signUp(name, 0);
        ParseUser.logOut();
        LoginActivity login = AppStart.launch().get();
        click(login, R.id.login_button);
        click(login, R.id.forgot_password);
        // The forgot-password link on the form swaps in ForgotPasswordFragment.
        assertTrue(shown(login) instanceof LoginActivity.ForgotPasswordFragment);

        ((EditText) shown(login).getView().findViewById(R.id.find_user_email_text)).setText(name + "@mail.example");
        click(login, R.id.email_check_button);
        // Waits for the sent toast. Then exactly one mail to this unique address must exist.
        Backends.await(() -> login.getString(R.string.LoginActivity_send).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Backends.mailsTo(name + "@mail.example").size());
    }

    @Test
    public void forgotPasswordForAnUnknownEmailSendsNothingAndSaysWhy() throws Exception {
        LoginActivity login = AppStart.launch().get();
        click(login, R.id.login_button);
        click(login, R.id.forgot_password);
        String unknown = Backends.uniqueName("nobody") + "@mail.example";
        ((EditText) shown(login).getView().findViewById(R.id.find_user_email_text)).setText(unknown);
        click(login, R.id.email_check_button);
        // Any toast ends the wait, and the exact text is checked after it.
        Backends.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("A user with that email does not exist.", ShadowToast.getTextOfLatestToast());
        // No mail may have been written to the unknown address.
        assertTrue(Backends.mailsTo(unknown).isEmpty());
    }

    /** A Facebook person signs in from the launcher, sees their profile page, then logs out. */
    private static void facebookSignIn(String name, String email) throws Exception {
        // Gets an access token for this person and opens a Facebook session with it directly,
        // without the SDK's log-in screens. The token expires an hour from now (3600000 ms).
        JSONObject facebook = Backends.facebookSignIn(name, email);
        ActivityController<LoginActivity> launched = AppStart.launch();
        click(launched.get(), R.id.login_button);
        Session.openActiveSessionWithAccessToken(launched.get(), AccessToken.createFromExistingAccessToken(
                facebook.getString("access_token"), new Date(System.currentTimeMillis() + 3600000), new Date(),
                AccessTokenSource.WEB_VIEW, Arrays.asList("public_profile", "email")), null);

        // The sign-in opens setup, and skipping it opens the main screen.
        MainActivity main = AppStart.skipSetup(AppStart.nextScreen(launched));
        assertTrue(ParseUser.getCurrentUser().isLinked("facebook"));
        // Page 2 of the main pager is the profile page that shows the user's name and email.
        AppStart.mainPager(main).setCurrentItem(2);
        AppStart.idle();
        assertEquals(name, ((TextView) main.findViewById(R.id.account_user_name_text)).getText().toString());
        assertEquals(email, ((TextView) main.findViewById(R.id.profile_email)).getText().toString());
        // The user is fetched by id from the server, so the name and email are checked as stored
        // there.
        ParseUser onServer = ParseQuery.getQuery(ParseUser.class).get(ParseUser.getCurrentUser().getObjectId());
        assertEquals(name, onServer.getUsername());
        assertEquals(email, onServer.getEmail());
        // After logging out, the next call can sign a different person in on a new launch.
        AppStart.logOut(main);
    }

    @Test
    public void facebookPeopleEachGetAndKeepTheirOwnAccount() throws Exception {
        String fay = Backends.uniqueName("Fay");
        String gus = Backends.uniqueName("Gus");
        facebookSignIn(fay, fay + "@fb.example");
        facebookSignIn(gus, gus + "@fb.example");
        // Fay signs in again after Gus, and the helper's checks confirm her own name and email
        // come back, not Gus's.
        facebookSignIn(fay, fay + "@fb.example");
    }
}
