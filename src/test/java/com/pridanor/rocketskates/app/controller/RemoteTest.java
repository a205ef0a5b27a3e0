/*
 * Exercises two backend calls against users signed up in Parse. Remote.searchUser returns its
 * answer through a callback, whose result is awaited on the main looper. The getRanking cloud
 * function is called directly. Names are unique, so users from earlier runs cannot match.
 */
package com.pridanor.rocketskates.app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonElement;
import com.parse.ParseCloud;
import com.parse.ParseUser;
import com.pridanor.rocketskates.app.Backends;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.Friend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/** The backend paths the jobs rest on, from the app's process as its start code set it up. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    @Test
    public void searchUserFindsSomeoneWhoSignedUpInParse() throws Exception {
        String other = Backends.uniqueName("rider");
        String otherId = Backends.signUp(other, 3.5).getObjectId();
        // signUp leaves the user logged in, so this session token is live when the search runs.
        AppState.loginToken = Backends.signUp(Backends.uniqueName("seeker"), 1).getSessionToken();

        final AtomicReference<Friend> found = new AtomicReference<Friend>();
        final AtomicReference<Exception> failed = new AtomicReference<Exception>();
        Remote.searchUser(other, new Remote.RemoteCallback() {
            @Override
            public void data(JsonElement data) {
                found.set(new Friend(data.getAsJsonObject()));
            }

            @Override
            public void error(Exception e) {
                // A null error still ends the wait, recorded as a refusal, so await does not run
                // out its full 20 seconds.
                failed.set(e == null ? new Exception("refused") : e);
            }
        });
        // The callbacks land on the main looper, which await runs until either reference is set.
        Backends.await(() -> found.get() != null || failed.get() != null);

        assertNull(failed.get());
        assertEquals(otherId, found.get().id);
        assertEquals(other, found.get().userName);
        assertEquals(3.5, found.get().totalSkatingMileage, 1e-9);
    }

    @Test
    public void getRankingCountsRidersWithMoreMileage() throws Exception {
        // Worked case: first has top+2 and second has top+1, so two riders are ahead of third,
        // whose place is 3.
        double top = System.currentTimeMillis(); // above every rider of earlier runs
        Backends.signUp(Backends.uniqueName("first"), top + 2);
        Backends.signUp(Backends.uniqueName("second"), top + 1);
        ParseUser me = Backends.signUp(Backends.uniqueName("third"), top);

        // This runs synchronously on the test thread, and the generic return is taken as an
        // Integer.
        Integer place = ParseCloud.callFunction("getRanking",
                Collections.singletonMap("userId", (Object) me.getObjectId()));
        assertEquals(3, place.intValue());
    }
}
