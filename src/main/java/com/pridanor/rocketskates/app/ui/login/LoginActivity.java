/*
 * Runs the sign-in flow. It waits until the app service is ready, then resumes a cached Parse user
 * or a saved session token, or else shows an intro screen. From the intro, fragments lead to
 * password login, Facebook login, registration or a password reset, and they call back into the
 * host by casting getActivity() to LoginActivity. The Facebook path first fills the static profile
 * fields, then doFbLogin reads them to build or update the Parse user. Successful logins end in
 * loginSuccess, which replaces this activity with the main or setup screen. A looping background
 * video is swapped as the screens change and restored across pause and resume.
 */
package com.pridanor.rocketskates.app.ui.login;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.VideoView;

import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Local;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.User;
import com.pridanor.rocketskates.app.service.AppService;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.pridanor.rocketskates.app.ui.main.MainActivity;
import com.selrolin.fontify.TextView;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseSession;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LoginActivity extends BaseActivity {
    /**
     * Static handle to the most recently created instance, assigned in onCreate after the views
     * exist.
     */
    public static LoginActivity instance;
    private static final String TAG = "LoginActivity";
    /**
     * Request code for SignUpActivity, started by the intro fragment. Both the intro and the form
     * fragment check it in their onActivityResult.
     */
    private static final int REQ_REGISTER = 1075;
    /**
     * Compared with ParseException.getCode() in promptLoginFailed to choose a specific toast. Any
     * other code gets the generic failure message.
     */
    private static final int USERNAMEMISSING = 200;
    private static final int PASSWORDMISSING = 201;
    private LoginIntroFragment loginIntroFragment;
    private LoginFormFragment loginFormFragment;
    private LoginProgressFragment loginProgressFragment;
    private ForgotPasswordFragment forgotPasswordFragment;
    private VideoView introVideo;
    /**
     * Set in onPause together with videoPosition, so onResume only seeks after a real pause; the
     * first resume plays from the start.
     */
    private boolean videoPaused = false;
    private int videoPosition = 0;
    /**
     * These static profile values are written by the Facebook me-request callback in
     * LoginFormFragment and read by doFbLogin. Because they are static, they outlive the activity,
     * and a value left over from an earlier attempt stays until it is overwritten. Gender starts
     * as "M" and email as "".
     */
    private static String gender = "M";
    private static String email = "";
    private static String userName;
    private static String fbId;
    private static String dob;


    /**
     * Registered only when AppService is not yet available, so startLogin runs once the service
     * announces its init broadcast. The action check ignores any other intent.
     */
    private BroadcastReceiver serviceInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ActonRApp.BroadcastCode.APP_SERVICE_INIT)) {
                startLogin();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        initViews(savedInstanceState);
        instance = this;
        loginIntroFragment = new LoginIntroFragment();
        loginFormFragment = new LoginFormFragment();
        loginProgressFragment = new LoginProgressFragment();
        forgotPasswordFragment = new ForgotPasswordFragment();

        // Exactly one route reaches startLogin: straight away if the service already exists,
        // otherwise through serviceInitReceiver when the broadcast arrives.
        if (AppService.get() == null) {
            registerReceiver(serviceInitReceiver,
                    new IntentFilter(ActonRApp.BroadcastCode.APP_SERVICE_INIT));
        } else {
            startLogin();
        }
        // The SDK check is needed because Activity.requestPermissions exists only from API 23.
        // Older versions grant the permission at install time.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    123);

        }
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException when the receiver was never
        // registered, which happens whenever AppService was already up in onCreate. That exception
        // is swallowed so destruction continues.
        try {
            unregisterReceiver(serviceInitReceiver);
        } catch (IllegalArgumentException ignored) {
            //  do nothing.
        }
        super.onDestroy();
    }

    private void startLogin() {
        // Priority order: a user Parse already holds, then a token kept in AppState, then the
        // intro screen. This first path skips loginSuccess, so it shows no toast, does not store
        // the token, and always opens MainActivity, whatever lastDeviceAddr holds.
        if (ParseUser.getCurrentUser() != null) {
            AppState.me = new User(ParseUser.getCurrentUser());
            AppState.loginToken = ParseUser.getCurrentUser().getSessionToken();
            Remote.login(AppState.loginToken, new Remote.RemoteCallback());
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();

        } else if (AppState.loginToken != null) {
            doTokenLogin(AppState.loginToken);
        } else {
            showLoginIntro();
        }
    }

    private static String getFBGender() {

        return gender;
    }

    private static void setFBGender(String gender) {

        LoginActivity.gender = gender;
    }

    private static String getFBUserName() {

        return userName;
    }

    private static void setFBUserName(String userName) {

        LoginActivity.userName = userName;
    }

    private static String getFBEmail() {

        return email;
    }

    private static void setFBEmail(String email) {

        LoginActivity.email = email;
    }

    private static String getFbId() {
        return fbId;
    }

    private static void setFbId(String fbId) {
        LoginActivity.fbId = fbId;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        introVideo = (VideoView) findViewById(R.id.intro_video);
        // Builds an android.resource URI from the package name and the raw resource id. The same
        // pattern is repeated in each show method.
        introVideo.setVideoURI(Uri.parse("android.resource://com.pridanor.rocketskates.app/" + R.raw.intro_video_1));
        introVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Looping keeps the clip running behind the fragments for as long as a screen
                // stays up.
                mediaPlayer.setLooping(true);

                final int videoWidth = mediaPlayer.getVideoWidth();
                final int videoHeight = mediaPlayer.getVideoHeight();
                // Both ratios are width over height. The smaller ratio decides which side is
                // pinned to the screen, so the video covers the whole display and overflows on the
                // other side.
                final float videoProportion = (float) videoWidth / (float) videoHeight;
                int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
                float screenProportion = (float) screenWidth / (float) screenHeight;

                ViewGroup.LayoutParams lp = introVideo.getLayoutParams();
                // Example: a 1920x1080 video (ratio 1.78) on a 1080x1920 screen (ratio 0.56) takes
                // the else branch, giving width 1.78*1920 = 3413 and height 1920. A 0.5 video on
                // the same screen takes this branch instead, giving width 1080 and height 1080/0.5
                // = 2160.
                if (videoProportion < screenProportion) {
                    lp.width = screenWidth;
                    lp.height = (int) ((float) screenWidth / videoProportion);
                } else {
                    lp.width = (int) (videoProportion * (float) screenHeight);
                    lp.height = screenHeight;
                }
                introVideo.setLayoutParams(lp);
            }
        });
    }

    public void showLoginIntro() {
        // Not added to the back stack, so the intro becomes the base screen.
        // commitAllowingStateLoss lets this run from background login callbacks even after the
        // state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, loginIntroFragment).commitAllowingStateLoss();
        // The playback is stopped before the URI is replaced so the new clip starts from its
        // beginning. The intro uses clip 1; every other screen uses clip 2.
        if (introVideo.isPlaying()) {
            introVideo.stopPlayback();
        }
        introVideo.setVideoURI(Uri.parse("android.resource://com.pridanor.rocketskates.app/" + R.raw.intro_video_1));
        introVideo.start();
    }

    public void showLoginForm() {
        // Added to the back stack, so the forgot-password fragment's popBackStack returns here.
        // onBackPressed navigates by calling the show methods directly.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, loginFormFragment).addToBackStack(null).commitAllowingStateLoss();
        if (introVideo.isPlaying()) {
            introVideo.stopPlayback();
        }
        introVideo.setVideoURI(Uri.parse("android.resource://com.pridanor.rocketskates.app/" + R.raw.intro_video_2));
        introVideo.start();
    }

    public void showLoginProgress() {
        // Shown while password, token or Facebook login is in flight. onBackPressed has no branch
        // for it, so Back does nothing during a login.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, loginProgressFragment).addToBackStack(null).commitAllowingStateLoss();
        if (introVideo.isPlaying()) {
            introVideo.stopPlayback();
        }
        introVideo.setVideoURI(Uri.parse("android.resource://com.pridanor.rocketskates.app/" + R.raw.intro_video_2));
        introVideo.start();
    }

    public void showForgotPassword() {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, forgotPasswordFragment).addToBackStack(null).commitAllowingStateLoss();
        if (introVideo.isPlaying()) {
            introVideo.stopPlayback();
        }
        introVideo.setVideoURI(Uri.parse("android.resource://com.pridanor.rocketskates.app/" + R.raw.intro_video_2));
        introVideo.start();
    }

    /**
     * Stores the login token and opens SetupActivity for a user who never connected a skate,
     * MainActivity for the others. finish() keeps the login screens out of the back stack.
     */
    private void loginSuccess() {
        Toast.makeText(LoginActivity.this, R.string.LoginActivity_Login_succeeded, Toast.LENGTH_SHORT).show();
        // The stored token comes from the application context so that a later launch can reach the
        // token branch of startLogin.
        Local.storeLoginToken(getApplicationContext());
        // Receives AppState.loginToken as it stands now. In the password and token paths, the
        // background session lookup may replace that value after this call.
        Remote.login(AppState.loginToken, new Remote.RemoteCallback());

        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // A missing lastDeviceAddr chooses SetupActivity over MainActivity.
        if (AppState.lastDeviceAddr == null) {
            intent = new Intent(LoginActivity.this, SetupActivity.class);
        }
        startActivity(intent);
        finish();


    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoPaused) {
            // Without this seek, resuming would restart the looping clip at zero instead of where
            // onPause left it.
            introVideo.seekTo(videoPosition);
        }
        introVideo.start();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is read after pausing, so the value saved is the frame that stays on
        // screen.
        introVideo.pause();
        videoPaused = true;
        videoPosition = introVideo.getCurrentPosition();
    }

    /**
     * Restores a session through ParseUser.becomeInBackground using AppState.loginToken, the same
     * value startLogin passes in as token. Success follows the same steps as doLogin.
     */
    private void doTokenLogin(String token) {
        showLoginProgress();
        ParseUser.becomeInBackground(AppState.loginToken, new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (parseUser != null) {
                    AppState.me = new User(parseUser);
                    // The user's own session token is set first. The session fetched below may
                    // overwrite it later, because that callback runs after the lookup finishes.
                    AppState.loginToken = parseUser.getSessionToken();
                    ParseSession.getCurrentSessionInBackground(new GetCallback<ParseSession>() {
                        @Override
                        public void done(ParseSession parseSession, ParseException e) {
                            // Without the session the user's token stays.
                            if (parseSession != null) {
                                AppState.loginToken = parseSession.getSessionToken();
                            }
                        }
                    });
                    // The location is attached only when a GPS fix is known. The save runs in the
                    // background, and loginSuccess does not wait for it.
                    if (AppState.lastGpsLocation != null) {
                        ParseGeoPoint parseGeoPoint = new ParseGeoPoint(AppState.lastGpsLocation.getLatitude(), AppState.lastGpsLocation.getLongitude());
                        parseUser.put("geo",parseGeoPoint);
                        parseUser.saveInBackground(new SaveCallback(){
                            @Override
                            public void done(ParseException e) {
                                Log.e("geo",AppState.lastGpsLocation.toString());
                            }
                        });
                    }
                    loginSuccess();
                } else {
                    // Clearing the stored token stops the next launch from retrying the same
                    // rejected token. The user goes back to the intro.
                    Local.clearLoginToken(getApplicationContext());
                    promptLoginFailed(e);
                    showLoginIntro();
                }
            }
        });


    }


    /**
     * Password login. The form fragment calls it only when both fields are non-empty.
     */
    private void doLogin(String userName, String password) {
        showLoginProgress();

        ParseUser.logInInBackground(userName, password, new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                if (parseUser != null) {
                    AppState.me = new User(parseUser);
                    AppState.loginToken = parseUser.getSessionToken();
                    ParseSession.getCurrentSessionInBackground(new GetCallback<ParseSession>() {
                        @Override
                        public void done(ParseSession parseSession, ParseException e) {
                            // Without the session the user's token stays.
                            if (parseSession != null) {
                                AppState.loginToken = parseSession.getSessionToken();
                            }
                        }
                    });
                    if (AppState.lastGpsLocation != null) {
                        ParseGeoPoint parseGeoPoint = new ParseGeoPoint(AppState.lastGpsLocation.getLatitude(), AppState.lastGpsLocation.getLongitude());
                        parseUser.put("geo",parseGeoPoint);
                        parseUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                Log.e("geo",AppState.lastGpsLocation.toString());
                            }
                        });
                    }
                    loginSuccess();
                } else {
                    // On failure the user returns to the form, not the intro, so they can correct
                    // the credentials.
                    promptLoginFailed(e);
                    showLoginForm();
                }
            }
        });

    }

    /**
     * Logs in through ParseFacebookUtils using the activity's Facebook session. It relies on the
     * static profile fields already being set by LoginFormFragment. There are three outcomes: a
     * new Parse user is filled in, an existing one is updated, or an error toast is shown and the
     * intro returns.
     */
    private void doFbLogin(String fbToken) {
        showLoginProgress();

        ParseFacebookUtils.logIn(LoginActivity.this, new LogInCallback() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {
                // A new account receives only values that are present, with defaults for the rest.
                // The existing-account branch below overwrites gender and fbId unconditionally.
                if (e == null && parseUser.isNew()) {
                    Log.e("doFbLogin", "done");
                    AppState.loginToken = parseUser.getSessionToken();
                    // An email already on the Parse user is kept. Otherwise the static email is
                    // used, which may be the "" default or a "dup."-prefixed value.
                    if (parseUser.getEmail() == null) {
                        parseUser.setEmail(getFBEmail());
                    }
                    if (getFBUserName() != null) {
                        parseUser.setUsername(getFBUserName());
                    } else {
                        // With no Facebook name, the username falls back to a fixed prefix plus
                        // the current Date.toString(), so it changes with every attempt.
                        parseUser.setUsername("ACTON" + new Date().toString());
                    }
                    if (getFBGender() != null) {
                        parseUser.put("gender", getFBGender());
                    } else {
                        parseUser.put("gender", "M");
                    }
                    if (getFbId() != null) {
                        parseUser.put("fbId", getFbId());
                    }
                    // dob is always set to the moment of sign-up. No Facebook value is used for
                    // it.
                    parseUser.put("dob", new Date());
                    if (AppState.lastGpsLocation != null) {
                        ParseGeoPoint parseGeoPoint = new ParseGeoPoint(AppState.lastGpsLocation.getLatitude(), AppState.lastGpsLocation.getLongitude());
                        parseUser.put("geo", parseGeoPoint);

                    }
                    AppState.me = new User(parseUser);
                    // Saving happens before loginSuccess, as described on saveThenLoginSuccess.
                    saveThenLoginSuccess(parseUser);

                } else if (e == null && parseUser != null) {

                    Log.e("doFbLogin", "error");
                    // The email is replaced whenever it is missing or differs from the static
                    // Facebook email, including the "dup." variant.
                    if (parseUser.getEmail()==null||!parseUser.getEmail().equals(getFBEmail())) {
                        parseUser.setEmail(getFBEmail());
                    }
                    // The username is replaced only when it differs from the Facebook name and is
                    // exactly 25 characters long. Every other existing username is left as it is.
                    if (!parseUser.getUsername().equals(getFBUserName()) && parseUser.getUsername().length() == 25) {
                        parseUser.setUsername(getFBUserName());
                    }
                    // These put calls run even when the static values are null, so null can be
                    // written to gender and fbId.
                    parseUser.put("gender", getFBGender());
                    parseUser.put("fbId", getFbId());
                    if (AppState.lastGpsLocation != null) {
                        ParseGeoPoint parseGeoPoint = new ParseGeoPoint(AppState.lastGpsLocation.getLatitude(), AppState.lastGpsLocation.getLongitude());

                        parseUser.put("geo", parseGeoPoint);

                    }
                    AppState.loginToken = parseUser.getSessionToken();
                    AppState.me = new User(parseUser);

                    saveThenLoginSuccess(parseUser);

                } else {
                    // Reached on any error and also when no user comes back without an error. In
                    // both cases the user goes back to the intro.
                    promptLoginFailed(e);
                    showLoginIntro();
                }

            }
        });


    }

    /**
     * The skates API reads the user from Parse at log-in, so the Facebook values are saved first.
     */
    private void saveThenLoginSuccess(ParseUser parseUser) {
        // loginSuccess runs in the callback whether or not the save failed, so a failed save still
        // leads into the app.
        parseUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                loginSuccess();
            }
        });
    }

    private void promptLoginFailed(ParseException e) {
        // Requires a non-null exception, since getCode() is called on it directly.
        Log.e(TAG, String.valueOf(e.getCode()));
        if (e.getCode() == USERNAMEMISSING) {
            Toast.makeText(getApplicationContext(), R.string.LoginActivity_username_missing, Toast.LENGTH_SHORT).show();
        } else if (e.getCode() == PASSWORDMISSING) {
            Toast.makeText(getApplicationContext(), R.string.LoginActivity_password_missing, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(LoginActivity.this, R.string.LoginActivity_Login_failed, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back on the intro sends the task to the background without finishing it. Form goes to
        // the intro and forgot-password goes to the form.
        if (loginIntroFragment.isVisible()) {
            moveTaskToBack(false);
        } else if (loginFormFragment.isVisible()) {
            showLoginIntro();
        } else if (forgotPasswordFragment.isVisible()) {
            showLoginForm();
        }

    }

    /**
     * Collects the username and password and hosts the Facebook login button. Its
     * UiLifecycleHelper receives the fragment's lifecycle and activity results, which lets the
     * Facebook session report state changes to the callback below.
     */
    public static class LoginFormFragment extends Fragment {
        private TextView loginButton;
        private TextView forgotPassword;
        private EditText userNameText;
        private EditText passwordText;
        private LoginButton fbLoginButton;
        private UiLifecycleHelper uiHelper;
        RequestAsyncTask request;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // When the Facebook session opens, the callback first requests the profile, then asks
            // Parse for a conflicting account, stores the profile values, and finally hands
            // control to doFbLogin.
            uiHelper = new UiLifecycleHelper(getActivity(),
                    new Session.StatusCallback() {
                        @Override
                        public void call(Session session, SessionState state, Exception exception) {
                            if (state.isOpened()) {
                                final String fbToken = session.getAccessToken();
                                Log.e("call", "call");
                                request = Request.newMeRequest(session, new Request.GraphUserCallback() {

                                    @Override
                                    public void onCompleted(final GraphUser user, final Response response) {

                                        Log.e("onCompleted", "onCompleted");
                                        // Looks for another account whose username equals the
                                        // Facebook name, or whose email equals the Facebook email
                                        // when one is given.
                                        ParseQuery<ParseUser> query1 = ParseUser.getQuery();
                                        ParseQuery<ParseUser> query2 = ParseUser.getQuery();
                                        query1.whereEqualTo("username", user.getName());
                                        // The email query is asked only when Facebook returned an
                                        // email. Its result decides whether the stored name and
                                        // email get the duplicate markers below.
                                        List<ParseQuery<ParseUser>> queries = new ArrayList<ParseQuery<ParseUser>>();
                                        queries.add(query1);
                                        if (response.getGraphObject().getProperty("email") != null) {
                                            query2.whereEqualTo("email", response.getGraphObject().getProperty("email"));
                                            queries.add(query2);
                                        }
                                        // ParseQuery.or joins the one or two queries. The fbId
                                        // exclusion below is then applied to the combined query.
                                        ParseQuery<ParseUser> mainQuery = ParseQuery.or(queries);
                                        // The person's own account (a returning person) takes nothing from them.
                                        mainQuery.whereNotEqualTo("fbId", user.getId());

                                        mainQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                                            public void done(ParseUser object, ParseException e) {
                                                if (object != null && user != null) {
                                                    // Name or e-mail already taken: keep marked variants for the Facebook sign-up.
                                                    Log.e("getFirstInBackground", "1111111");
                                                    // Example: Facebook name "Ann Lee" with email a@x.
                                                    // Another account with username "Ann Lee" and a
                                                    // different fbId gives the stored values "Ann Lee1"
                                                    // and "dup.a@x".
                                                    setFBUserName(user.getName() + "1");
                                                    if (response.getGraphObject().getProperty("email") != null) {
                                                        setFBEmail("dup." + response.getGraphObject().getProperty("email").toString());
                                                    }
                                                    if (response.getGraphObject().getProperty("gender") != null) {
                                                        // Only "male" maps to "M". Any other non-null value
                                                        // maps to "F", and a missing gender becomes "O".
                                                        setFBGender("male".equals(response.getGraphObject().getProperty("gender").toString()) ? "M" : "F");
                                                    } else {
                                                        setFBGender("O");
                                                    }
                                                    // fbId is stored in both branches so doFbLogin can
                                                    // link the account. When user is null, neither
                                                    // branch runs and the earlier static values remain.
                                                    setFbId(user.getId());
                                                } else if (object == null && user != null) {
                                                    Log.e("getFirstInBackground", "222222");
                                                    setFBUserName(user.getName());
                                                    if (response.getGraphObject().getProperty("email") != null) {
                                                        setFBEmail(response.getGraphObject().getProperty("email").toString());
                                                    }
                                                    if (response.getGraphObject().getProperty("gender") != null) {
                                                        setFBGender("male".equals(response.getGraphObject().getProperty("gender").toString()) ? "M" : "F");
                                                    } else {
                                                        setFBGender("O");
                                                    }
                                                    setFbId(user.getId());
                                                }
                                                // Log in once this person's values are stored.
                                                if (fbToken != null) {
                                                    Log.e("fbToken", "fbToken");

                                                    ((LoginActivity) getActivity()).doFbLogin(fbToken);


                                                }
                                            }
                                        });
                                    }
                                }).executeAsync();

                            }
                        }
                    });
            // Must run after the helper is built so that it can restore the Facebook session from
            // savedInstanceState.
            uiHelper.onCreate(savedInstanceState);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_login_form, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            initView(view);
        }

        private void initView(View view) {

            userNameText = (EditText) view.findViewById(R.id.user_name_text);
            passwordText = (EditText) view.findViewById(R.id.password_text);
            loginButton = (TextView) view.findViewById(R.id.login_button);
            forgotPassword = (TextView) view.findViewById(R.id.forgot_password);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard through the window token before the progress screen
                    // replaces the form.
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getActivity()
                                .getWindow().getDecorView()
                                .getWindowToken(), 0);
                    }
                    // Empty fields get a toast and no network call. The text is passed on exactly
                    // as typed, with no trimming.
                    if (!userNameText.getText().toString().isEmpty() && !passwordText.getText().toString().isEmpty()) {
                        ((LoginActivity) getActivity()).doLogin(
                                userNameText.getText().toString(),
                                passwordText.getText().toString());
                    } else {
                        Toast.makeText(getActivity(),
                                R.string.LoginActivity_username_password_missing,
                                Toast.LENGTH_SHORT).show();
                    }

                }
            });
            forgotPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((LoginActivity) getActivity()).showForgotPassword();
                }
            });

            fbLoginButton = (LoginButton) view.findViewById(R.id.fb_login_button);

            // Binding the button to this fragment routes the Facebook login result to this
            // fragment's onActivityResult.
            fbLoginButton.setFragment(this);
            // Requests the profile and email permissions. The email is what the duplicate query
            // and doFbLogin use.
            fbLoginButton.setReadPermissions(Arrays.asList(
                    "public_profile", "email"));

        }

        @Override
        public void onResume() {
            super.onResume();
            uiHelper.onResume();
        }

        @Override
        public void onPause() {
            super.onPause();
            uiHelper.onPause();

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            uiHelper.onDestroy();
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            // Registration results land here when SignUpActivity was started from this fragment.
            // Every other result goes to the Facebook helper.
            if (requestCode==REQ_REGISTER&& resultCode == Activity.RESULT_OK){
                ((LoginActivity) getActivity()).loginSuccess();
            }else {
                uiHelper.onActivityResult(requestCode, resultCode, data);
                // The read permissions are set again after each forwarded result.
                fbLoginButton.setReadPermissions(Arrays.asList(
                        "public_profile", "email"));

            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

        }


    }

    /**
     * Sends a Parse password-reset request for the typed email and reports the outcome in a toast.
     */
    public static class ForgotPasswordFragment extends Fragment {
        private EditText emailText;
        private TextView checkButton;
        private TextView back;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_forgot_password, container, false);
        }

        @Override
        public void onViewCreated(View view,
                                  @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            initView(view);
        }

        private void initView(View view) {
            emailText = (EditText) view.findViewById(R.id.find_user_email_text);
            checkButton = (TextView) view.findViewById(R.id.email_check_button);
            back = (TextView) view.findViewById(R.id.email_check_back);
            checkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The email is sent as typed, even when empty. A failure shows the server's
                    // reason.
                    ParseUser.requestPasswordResetInBackground(emailText.getText().toString(), new RequestPasswordResetCallback() {
                        public void done(ParseException e) {
                            if (e == null) {
                                Toast.makeText(getActivity(), R.string.LoginActivity_send,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Log.e("找回密码", e.getMessage());
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            });
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pops the entry added by showForgotPassword, which returns to the form. The
                    // background clip keeps playing unchanged.
                    getFragmentManager().popBackStack();
                }
            });
        }

    }

    /**
     * First screen: one button opens the password form, the other starts registration.
     */
    public static class LoginIntroFragment extends Fragment {
        private Button loginButton;
        private Button registerButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_login_intro, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            initView(view);

        }

        private void initView(View view) {
            loginButton = (Button) view.findViewById(R.id.login_button);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((LoginActivity) getActivity()).showLoginForm();
                }
            });
            registerButton = (Button) view.findViewById(R.id.register_button);
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SignUpActivity.class);
                    // Started from the fragment, not the activity, so the result comes back to
                    // this fragment's onActivityResult.
                    startActivityForResult(intent, REQ_REGISTER);
                }
            });

        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // A successful registration finishes login, as on the form.
            if (requestCode == REQ_REGISTER && resultCode == Activity.RESULT_OK) {
                ((LoginActivity) getActivity()).loginSuccess();
            }
        }
    }

    /**
     * Only inflates a progress layout. Login callbacks replace it when they finish.
     */
    public static class LoginProgressFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_login_progress, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

        }


    }
}
