/*
 * Creates a new Parse account. A form fragment checks the username, email and password, copies
 * them into the activity and calls register. register signs up, logs in with the same credentials,
 * stores the user and token in AppState, and finishes with RESULT_OK. Behind the form a bundled
 * video loops, scaled to cover the screen; onPause saves its position and onResume restores it.
 * Fine location permission is requested on Android M and later whenever it is missing, and the
 * last GPS fix, if any, is saved on the user after login.
 */
package com.pridanor.rocketskates.app.ui.login;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.VideoView;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.User;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.selrolin.fontify.TextView;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseSession;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.Calendar;
import java.util.Date;

public class SignUpActivity extends BaseActivity {

    private static final String TAG = "SignUpActivity";

    private SignUpUserFragment userFragment;

    private VideoView introVideo;

    /**
     * No code in this class reassigns weight, gender or height, so every sign-up sends these
     * initial values.
     */
    private int weight = 50;
    private String gender = "M";
    private int height = 48;
    private String dob;
    /**
     * Filled by SignUpUserFragment only after all checks pass; read by register and by its login
     * callback.
     */
    private String userName;
    private String password;
    private String email;

    /**
     * One or more ASCII letters or digits: "rider7" passes, while "rider_7" and an empty field
     * fail.
     */
    private static final String USER_NAME_PATTERN = "^[A-Za-z0-9]+$";
    /**
     * 1 to 24 characters with no whitespace, so a space or a 25th character fails.
     */
    private static final String USER_PASSWORD_PATTERN = "^[^\\s]{1,24}$";
    private static final String EMAIL_PATTERN = "[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?";

    /**
     * Parse error codes for a taken username and a taken email, compared with
     * ParseException.getCode in the sign-up callback.
     */
    private static final int USERNAME_TAKEN = 202;
    private static final int USER_EMAIL_TAKEN = 203;
    private static Calendar dobCal;

    /**
     * The form fragment comes with each activity instance. initViews shows it without checking
     * savedInstanceState, so after recreation it replaces whatever the manager restored.
     */
    public SignUpActivity(){
        super();
        this.userFragment = new SignUpUserFragment();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_signup);
        introVideo = (VideoView) findViewById(R.id.signup_video);
        // The URI is built from the package name and the raw resource id, so VideoView plays the
        // bundled file.
        introVideo.setVideoURI(Uri.parse("android.resource://com.pridanor.rocketskates.app/"+R.raw.signup_video));
        introVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
                int videoWidth = mp.getVideoWidth();
                int videoHeight = mp.getVideoHeight();
                // Cover scaling. A 16:9 video (about 1.78) on a 1080x1920 screen (0.5625) takes
                // the else branch: width becomes 1.78*1920≈3413 and height 1920, so the video
                // overflows sideways. A 0.5 video on that screen gets width 1080 and height 2160.
                float videoProportion = (float) videoWidth / (float) videoHeight;

                int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
                int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
                float screenProportion = (float) screenWidth / (float) screenHeight;

                android.view.ViewGroup.LayoutParams lp = introVideo.getLayoutParams();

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
        introVideo.start();

        showUserFragment();

        // Android M update, apply for accessing location
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runs on each initViews while the permission is missing, not only the first time.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
        }

    }

    private void showUserFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, userFragment)
                .commit();
    }

    private void register() {
        // Every callback path ends with cancelProgress: login success, failed login and failed
        // sign-up.
        showProgress();


        // This local shadows the dob field, so the value sent is the moment of registration.
        Date dob = new Date();

        ParseUser user = new ParseUser();
        user.setUsername(userName);
        user.setPassword(password);
        user.setEmail(email);
        user.put("weight", weight);
        user.put("height", height);
        user.put("gender", gender);
        user.put("dob", dob);

        // Sign-up does not hand back a session here, so a separate login follows. The login's
        // token is kept at once; the session's own arrives asynchronously.
        user.signUpInBackground(new SignUpCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    // Uses the fields that the form set before calling register, so the login uses
                    // the credentials just registered.
                    ParseUser.logInInBackground(userName, password, new LogInCallback() {
                        public void done(final ParseUser user, ParseException e) {
                            if (user != null) {
                                AppState.me = new User(user);
                                AppState.loginToken = user.getSessionToken();
                                ParseSession.getCurrentSessionInBackground(new GetCallback<ParseSession>() {
                                    @Override
                                    public void done(ParseSession parseSession, ParseException e) {
                                        // Without the session the login's token stays.
                                        if (parseSession != null) {
                                            AppState.loginToken = parseSession.getSessionToken();
                                        }
                                    }
                                });

                                Toast.makeText(SignUpActivity.this, R.string.signupactivity_register_succeeded, Toast.LENGTH_LONG).show();

                                // Tells the caller that registration succeeded; the login screen
                                // finishes the sign-in and opens the next screen.
                                setResult(Activity.RESULT_OK);

                                // Put location information of user
                                if (AppState.lastGpsLocation != null) {
                                    ParseGeoPoint point = new ParseGeoPoint(AppState.lastGpsLocation.getLatitude(),AppState.lastGpsLocation.getLongitude());
                                    user.put("geo",point);
                                    user.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            Log.e("geo",AppState.lastGpsLocation.toString());
                                        }
                                    });
                                }else {
                                    Log.e("geo","ssssssssssss");
                                }

                                cancelProgress();
                                // finish returns to the caller while the geo save may still be
                                // running.
                                finish();
                            } else {
                                // The account exists; the user may log in with it later.
                                Toast.makeText(SignUpActivity.this, R.string.LoginActivity_Login_failed, Toast.LENGTH_LONG).show();
                                cancelProgress();
                            }
                        }
                    });
                } else {
                    // Only the taken-username and taken-email codes get their own message; any
                    // other code shows a generic failure and logs the message.
                    if (e.getCode() == USERNAME_TAKEN){
                        Toast.makeText(getApplicationContext(), R.string.signupactivity_username_already_exist, Toast.LENGTH_SHORT).show();
                    }else if (e.getCode() == USER_EMAIL_TAKEN){
                        Toast.makeText(getApplicationContext(), R.string.signupactivity_email_already_exist, Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(SignUpActivity.this, R.string.signupactivity_register_failed, Toast.LENGTH_LONG).show();
                        Log.e("注册", e.getMessage());
                    }

                    cancelProgress();
                }
            }
        });

    }

    public static class SignUpUserFragment extends Fragment {
        private TextView backButton;
        private EditText userNameText;
        private EditText passwordText;
        private EditText passwordConfirmText;
        private EditText emailText;
        private TextView doneButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_signup_user, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            userNameText = (EditText) view.findViewById(R.id.user_name_text);
            passwordText = (EditText) view.findViewById(R.id.password_text);
            passwordConfirmText = (EditText) view.findViewById(R.id.password_confirm_text);
            emailText = (EditText) view.findViewById(R.id.user_email_text);

            doneButton = (TextView) view.findViewById(R.id.done_button);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignUpActivity activity = (SignUpActivity) getActivity();
                    // Checks run in the order username, email, password, confirmation. Only the
                    // first failure is toasted, and nothing is copied to the activity unless all
                    // pass.
                    if (!userNameText.getText().toString().matches(USER_NAME_PATTERN)) {
                        Toast.makeText(getActivity(), R.string.signupactivity_invalid_username, Toast.LENGTH_SHORT).show();
                    } else if (!emailText.getText().toString().matches(EMAIL_PATTERN)) {
                        Toast.makeText(getActivity(), R.string.signupactivity_invalid_email, Toast.LENGTH_SHORT).show();
                    } else if (!passwordText.getText().toString().matches(USER_PASSWORD_PATTERN)) {
                        Toast.makeText(getActivity(), R.string.signupactivity_invalid_password, Toast.LENGTH_SHORT).show();
                    } else if (!passwordText.getText().toString().equals(passwordConfirmText.getText().toString())) {
                        Toast.makeText(getActivity(), R.string.signupactivity_invalid_confirm_password, Toast.LENGTH_SHORT).show();
                    } else {
                        // Writes private fields of the enclosing activity, which the nested class
                        // may access.
                        activity.userName = userNameText.getText().toString();
                        activity.password = passwordText.getText().toString();
                        activity.email = emailText.getText().toString();

                        ((SignUpActivity) getActivity()).register();
                    }
                }
            });

            backButton = (TextView) view.findViewById(R.id.back_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes without setResult, so the caller receives the default cancelled
                    // result.
                    getActivity().finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // videoPaused is false on the first resume, so playback starts from the beginning; after a
        // pause it seeks to the position saved in onPause.
        if (videoPaused) {
            introVideo.seekTo(videoPosition);
        }
        introVideo.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        introVideo.pause();
        videoPaused = true;
        // The position is read after pause, so it is the frame where playback stopped.
        videoPosition = introVideo.getCurrentPosition();
    }

    private boolean videoPaused = false;
    private int videoPosition = 0;
}
