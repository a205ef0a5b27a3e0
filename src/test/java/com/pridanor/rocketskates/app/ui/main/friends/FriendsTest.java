/*
 * Robolectric tests of the social screens — finding and asking a friend, accepting through a
 * notification, chatting, and the profile page's buttons and tabs — with users signing in one
 * after another through AppStart. start builds an activity from a given intent or a plain one for
 * its class, and next takes the intent an activity queued, checks its target class and builds it.
 * ProfileHost puts ProfileFragment in activity_main's container so the page can be tested alone.
 * AnsweringGeocoder replaces Geocoder for one test with a locality made from the coordinates.
 * tearDown also resets AppState, whose friend and user data are static and outlive a test.
 */
package com.pridanor.rocketskates.app.ui.main.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.pridanor.rocketskates.app.AppStart;
import com.pridanor.rocketskates.app.Backends;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.model.Friend;
import com.pridanor.rocketskates.app.ui.main.MainActivity;
import com.pridanor.rocketskates.app.ui.main.chat.ChatActivity;
import com.pridanor.rocketskates.app.ui.main.profile.FriendListActivity;
import com.pridanor.rocketskates.app.ui.main.profile.RouteListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The skates API's social screens of the other version, used by two skaters in turn. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @After
    public void tearDown() {
        AppStart.stop();
        AppState.reset();
    }

    /** Signs the user in through the launcher, skipping the first-run setup: the main screen. */
    private static MainActivity signIn(String name) throws Exception {
        return AppStart.skipSetup(AppStart.logIn(name));
    }

    /** Signs a new user up elsewhere, then in through the launcher. */
    private static MainActivity signUpAndIn(String name) throws Exception {
        Backends.signUp(name, 0);
        // The log-out leaves no current user, so the launcher performs a real sign-in.
        ParseUser.logOut();
        return signIn(name);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // With a null intent, an explicit intent for the class is used; the activity is run
        // through create, start and resume.
        return Robolectric.buildActivity(type, intent == null ? new Intent(RuntimeEnvironment.getApplication(), type) : intent).setup().get();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the queue, so each started screen can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    @Test
    public void oneAsksTheOtherAcceptsAndBothSeeEachOther() throws Exception {
        String amy = Backends.uniqueName("amy");
        String bo = Backends.uniqueName("bo");
        // bo must exist on the server before amy searches for him.
        Backends.signUp(bo, 0);
        ParseUser.logOut();

        // Amy finds Bo and asks to be friends.
        MainActivity amyMain = signUpAndIn(amy);
        AddFriendActivity add = start(AddFriendActivity.class, null);
        ((EditText) add.findViewById(R.id.search_text)).setText(bo);
        add.findViewById(R.id.add_button).performClick();
        // The search answer comes later, and bo's unique name should match exactly one user.
        Backends.await(() -> list(add, R.id.result_list).getAdapter().getCount() == 1);
        list(add, R.id.result_list).performItemClick(null, 0, 0);
        UserProfileActivity boProfile = next(add, UserProfileActivity.class);
        assertTrue(boProfile.findViewById(R.id.user_image).isShown());
        boProfile.findViewById(R.id.invite_to_chat).performClick();
        // Pressing invite_to_chat on a stranger's profile sends the request; the button is
        // expected to go once the server has taken it.
        Backends.await(() -> boProfile.findViewById(R.id.invite_to_chat).getVisibility() == View.GONE);
        // Amy logs out so bo can sign in within the same app.
        AppStart.logOut(amyMain);

        // Bo is told at log-in; the notification opens his friend list, where he accepts.
        MainActivity boMain = signIn(bo);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Bo's pending request should raise exactly one notification after he signs in.
        Backends.await(() -> shadowOf(notifications).size() == 1);
        // The notification's pending intent keeps its intents in order; the last is the screen
        // opened on top, a MainActivity that is expected to forward to the friend list.
        Intent[] tapped = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntents();
        MainActivity opened = start(MainActivity.class, tapped[tapped.length - 1]);
        FriendListActivity boFriends = next(opened, FriendListActivity.class);
        // The list holds amy's request, so its single row opens her profile with the agree button.
        Backends.await(() -> list(boFriends, R.id.friend_list).getAdapter().getCount() == 1);
        list(boFriends, R.id.friend_list).performItemClick(null, 0, 0);
        UserProfileActivity amyProfile = next(boFriends, UserProfileActivity.class);
        amyProfile.findViewById(R.id.request_agree_button).performClick();
        Backends.await(() -> amyProfile.findViewById(R.id.request_agree_button).getVisibility() == View.GONE);

        FriendListActivity boList = start(FriendListActivity.class, null);
        // A newly opened friend list reloads the friends into AppState, which must then hold amy
        // as the only friend.
        Backends.await(() -> AppState.friends.size() == 1 && amy.equals(AppState.friends.get(0).userName));
        AppStart.logOut(boMain);
        signIn(amy);
        // Her first open of the list after logging in, from her profile page, shows what the
        // request answered.
        ProfileHost amyProfilePage = start(ProfileHost.class, null);
        amyProfilePage.findViewById(R.id.friend_list_button).performClick();
        ListView amyList = list(next(amyProfilePage, FriendListActivity.class), R.id.friend_list);
        Backends.await(() -> amyList.getAdapter().getCount() == 1);
        // Row 0 of amy's list is built directly from the adapter and must carry bo's name.
        assertEquals(bo, ((TextView) amyList.getAdapter().getView(0, null, amyList).findViewById(R.id.user_name_text)).getText().toString());
    }

    @Test
    public void emptySearchShowsNoResult() throws Exception {
        signUpAndIn(Backends.uniqueName("cy"));
        AddFriendActivity add = start(AddFriendActivity.class, null);
        // The search text is left empty, so the no-result label is expected instead of a list.
        add.findViewById(R.id.add_button).performClick();
        Backends.await(() -> add.findViewById(R.id.no_result_label).getVisibility() == View.VISIBLE);
    }

    @Test
    public void chatShowsTheTextSentToAFriend() throws Exception {
        signUpAndIn(Backends.uniqueName("di"));
        // The friend exists only locally. Gson's JsonParser reads the unquoted keys and
        // single-quoted strings leniently.
        Friend friend = new Friend(new com.google.gson.JsonParser().parse("{id:'Fr1end', userName:'eve', gender:'F',"
                + " location:null, totalSkatingMileage:2, totalSkatingTime:0, totalRides:1, friendRelation:3, point:0, hasPic:false}")
                .getAsJsonObject());
        UserProfileActivity profile = start(UserProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class).putExtra("user", friend));
        profile.findViewById(R.id.invite_to_chat).performClick();
        ChatActivity chat = next(profile, ChatActivity.class);
        ((EditText) chat.findViewById(R.id.message_text)).setText("See you at the park");
        chat.findViewById(R.id.send_button).performClick();
        AppStart.idle();
        ListView messages = list(chat, R.id.message_list);
        // The sent text is expected as the adapter's last item, compared as a plain string.
        assertEquals("See you at the park", messages.getAdapter().getItem(messages.getAdapter().getCount() - 1));
    }

    /** A plain activity hosting the other version's profile page. */
    public static class ProfileHost extends android.support.v7.app.AppCompatActivity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // activity_main supplies the main_container that ProfileFragment is added to.
            setContentView(R.layout.activity_main);
            // commitNow adds the fragment at once, so its buttons exist when setup returns and the
            // test looks them up.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new com.pridanor.rocketskates.app.ui.main.profile.ProfileFragment()).commitNow();
        }
    }

    /** The device's geocoder, answering with the place of each location. */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            // Locale.US fixes the decimal point, so latitude 52.52 and longitude 13.40 become
            // "Place 52.52 13.40".
            address.setLocality(String.format(Locale.US, "Place %.2f %.2f", latitude, longitude));
            // One address is returned whatever maxResults asks for.
            return Collections.singletonList(address);
        }
    }

    /** A user with two rides kept by the skates API signs in again; the profile page's buttons. */
    @Test
    @Config(shadows = AnsweringGeocoder.class)
    public void profileButtonsOpenTheRoutesWithTheUsersRidesAndTheFriends() throws Exception {
        String fin = Backends.uniqueName("fin");
        // signUp returns the new user, whose session token is used to record rides under fin.
        String token = Backends.signUp(fin, 0).getSessionToken();
        Backends.ride(token, 1000000L);
        Backends.ride(token, 2000000L);
        ParseUser.logOut();
        signIn(fin);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        // The simulated GPS fix is what the app hands to the replaced geocoder.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        // Both the address and the ride count arrive later, so the test waits until both are
        // loaded before opening the routes screen.
        Backends.await(() -> AppState.lastAddress != null && AppState.me.totalRides == 2);

        ProfileHost host = start(ProfileHost.class, null);
        host.findViewById(R.id.route_list_button).performClick();
        RouteListActivity routes = next(host, RouteListActivity.class);
        // The routes screen is expected to show 2 rides, "0:02" as time, and the geocoder's
        // locality as the place.
        assertEquals("2", text(routes, R.id.rides_text));
        assertEquals("0:02", text(routes, R.id.time_text));
        assertEquals("Place 52.52 13.40", text(routes, R.id.location_text));
        Backends.await(() -> list(routes, R.id.route_list_view).getAdapter().getCount() == 2);
        host.findViewById(R.id.friend_list_button).performClick();
        next(host, FriendListActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileTabsListTheUsersRoutes() throws Exception {
        String gus = Backends.uniqueName("gus");
        Backends.ride(Backends.signUp(gus, 0).getSessionToken(), 1000000L);
        ParseUser.logOut();
        signIn(gus);
        ProfileHost host = start(ProfileHost.class, null);
        assertEquals(gus, text(host, R.id.user_name_text));
        assertTrue(host.findViewById(R.id.user_image).isShown());
        // The tab strip is the first child of the profile_tab layout; it must hold three tabs.
        android.view.ViewGroup strip = (android.view.ViewGroup) ((android.view.ViewGroup) host.findViewById(R.id.profile_tab)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) host.findViewById(R.id.profile_viewpager);
        // The pager's first page is expected to become a ListView holding gus's single ride once
        // the routes load.
        Backends.await(() -> {
            View page = pager.getChildAt(0);
            return page instanceof ListView && ((ListView) page).getAdapter().getCount() == 1;
        });

        // Back from a screen stacked over it, the page's view is made again, with its three tabs.
        android.support.v4.app.Fragment page = host.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Detaching and attaching the fragment destroys its view and makes it again; the strip
        // must still hold exactly three tabs afterwards.
        host.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        assertEquals(3, ((android.view.ViewGroup) ((android.view.ViewGroup) host.findViewById(R.id.profile_tab)).getChildAt(0)).getChildCount());
    }
}
