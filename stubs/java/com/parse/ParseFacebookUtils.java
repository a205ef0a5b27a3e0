/*
 * A background task builds the auth data from the Graph user's id, the session token and its
 * expiry as UTC ISO-8601 text; Parse then logs in with it, and the callback runs on the UI thread,
 * with non-Parse errors wrapped in ParseException.
 */
package com.parse;

import android.app.Activity;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import bolts.Continuation;
import bolts.Task;

/**
 * Stand-in for Parse's Facebook utilities in the form the app calls (that form is not served):
 * logs in to Parse with the "facebook" auth data of the active Facebook session, creating the
 * Parse user on its first log-in.
 */
public final class ParseFacebookUtils {
    private ParseFacebookUtils() {
    }

    public static void logIn(Activity activity, final LogInCallback callback) {
        final Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            callback.done(null, new ParseException(ParseException.OTHER_CAUSE, "No open Facebook session"));
            return;
        }
        Task.callInBackground(new Callable<Map<String, String>>() {
            @Override
            public Map<String, String> call() throws Exception {
                Response response = Request.newMeRequest(session, null).executeAndWait();
                GraphUser user = response.getGraphObjectAs(GraphUser.class);
                if (user == null) {
                    throw new ParseException(ParseException.OTHER_CAUSE, "Facebook user not found");
                }
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                Map<String, String> authData = new HashMap<String, String>();
                authData.put("id", user.getId());
                authData.put("access_token", session.getAccessToken());
                authData.put("expiration_date", iso.format(session.getExpirationDate()));
                return authData;
            }
        }).onSuccessTask(new Continuation<Map<String, String>, Task<ParseUser>>() {
            @Override
            public Task<ParseUser> then(Task<Map<String, String>> task) {
                return ParseUser.logInWithInBackground("facebook", task.getResult());
            }
        }).continueWith(new Continuation<ParseUser, Void>() {
            @Override
            public Void then(Task<ParseUser> task) {
                Exception error = task.getError();
                if (error != null && !(error instanceof ParseException)) {
                    error = new ParseException(error);
                }
                callback.done(task.getResult(), (ParseException) error);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }
}
