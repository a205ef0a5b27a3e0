package com.pridanor.rocketskates.app.ui.main.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseUser;
import com.pridanor.rocketskates.app.AppStart;
import com.pridanor.rocketskates.app.Backends;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.data.Route;
import com.pridanor.rocketskates.app.data.model.Friend;
import com.pridanor.rocketskates.app.data.model.User;
import com.pridanor.rocketskates.app.ui.main.chat.ChatActivity;
import com.pridanor.rocketskates.app.ui.main.profile.FriendListActivity;
import com.pridanor.rocketskates.app.ui.main.profile.RouteListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/** The skates API's social screens of the other version, used by two skaters in turn. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @After
    public void tearDown() {
        AppStart.stop();
        AppState.reset();
    }

    /** Signs in as the user, as the app keeps them: Parse's user, the token and AppState.me. */
    private static void signIn(String name) throws Exception {
        ParseUser.logIn(name, "secret-" + name);
        AppState.loginToken = ParseUser.getCurrentUser().getSessionToken();
        AppState.me = new User(ParseUser.getCurrentUser());
        AppState.reset();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent == null ? new Intent(RuntimeEnvironment.getApplication(), type) : intent).setup().get();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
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
        Backends.signUp(bo, 0);
        Backends.signUp(amy, 0);
        AppStart.launch();

        // Amy finds Bo and asks to be friends.
        signIn(amy);
        AddFriendActivity add = start(AddFriendActivity.class, null);
        ((EditText) add.findViewById(R.id.search_text)).setText(bo);
        add.findViewById(R.id.add_button).performClick();
        Backends.await(() -> list(add, R.id.result_list).getAdapter().getCount() == 1);
        list(add, R.id.result_list).performItemClick(null, 0, 0);
        UserProfileActivity boProfile = next(add, UserProfileActivity.class);
        boProfile.findViewById(R.id.invite_to_chat).performClick();
        Backends.await(() -> boProfile.findViewById(R.id.invite_to_chat).getVisibility() == View.GONE);

        // Bo is told at log-in, and accepts from his friend list.
        signIn(bo);
        Remote.postLogin();
        Backends.await(() -> AppState.friendRequests.size() == 1);
        FriendListActivity boFriends = start(FriendListActivity.class, null);
        Backends.await(() -> list(boFriends, R.id.friend_list).getAdapter().getCount() == 1);
        list(boFriends, R.id.friend_list).performItemClick(null, 0, 0);
        UserProfileActivity amyProfile = next(boFriends, UserProfileActivity.class);
        amyProfile.findViewById(R.id.request_agree_button).performClick();
        Backends.await(() -> amyProfile.findViewById(R.id.request_agree_button).getVisibility() == View.GONE);

        FriendListActivity boList = start(FriendListActivity.class, null);
        Backends.await(() -> AppState.friends.size() == 1 && amy.equals(AppState.friends.get(0).userName));
        signIn(amy);
        FriendListActivity amyList = start(FriendListActivity.class, null);
        Backends.await(() -> AppState.friends.size() == 1 && bo.equals(AppState.friends.get(0).userName));
    }

    @Test
    public void emptySearchShowsNoResult() throws Exception {
        String cy = Backends.uniqueName("cy");
        Backends.signUp(cy, 0);
        AppStart.launch();
        signIn(cy);
        AddFriendActivity add = start(AddFriendActivity.class, null);
        add.findViewById(R.id.add_button).performClick();
        Backends.await(() -> add.findViewById(R.id.no_result_label).getVisibility() == View.VISIBLE);
    }

    @Test
    public void chatShowsTheTextSentToAFriend() throws Exception {
        String di = Backends.uniqueName("di");
        Backends.signUp(di, 0);
        AppStart.launch();
        signIn(di);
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
        assertEquals("See you at the park", messages.getAdapter().getItem(messages.getAdapter().getCount() - 1));
    }

    /** Uploads a three-point route for the signed-in user through the skates API. */
    private static void uploadRoute() throws Exception {
        AppState.currentRoute = new Route();
        for (int i = 0; i < 3; i++) {
            Location at = new Location("gps");
            at.setLatitude(52.52 + i * 0.001);
            at.setLongitude(13.40);
            at.setTime(1000000L + i * 60000);
            AppState.currentRoute.addLocation(at);
        }
        AtomicBoolean uploaded = new AtomicBoolean();
        Remote.uploadRoute(new Remote.RemoteCallback() {
            @Override
            public void data(com.google.gson.JsonElement data) {
                uploaded.set(true);
            }
        });
        Backends.await(uploaded::get);
    }

    @Test
    public void uploadedRouteShowsInTheRouteList() throws Exception {
        String fin = Backends.uniqueName("fin");
        Backends.signUp(fin, 0);
        AppStart.launch();
        signIn(fin);
        uploadRoute();

        RouteListActivity routes = start(RouteListActivity.class, null);
        Backends.await(() -> list(routes, R.id.route_list_view).getAdapter().getCount() == 1);
        assertTrue(AppState.me.totalRides >= 1);
    }

    /** A plain activity hosting the other version's profile page. */
    public static class ProfileHost extends android.support.v7.app.AppCompatActivity {
        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, new com.pridanor.rocketskates.app.ui.main.profile.ProfileFragment()).commitNow();
        }
    }

    @Test
    public void profileTabsListTheUsersRoutes() throws Exception {
        String gus = Backends.uniqueName("gus");
        Backends.signUp(gus, 0);
        AppStart.launch();
        signIn(gus);
        uploadRoute();
        ProfileHost host = start(ProfileHost.class, null);
        android.view.ViewGroup strip = (android.view.ViewGroup) ((android.view.ViewGroup) host.findViewById(R.id.profile_tab)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) host.findViewById(R.id.profile_viewpager);
        Backends.await(() -> {
            View page = pager.getChildAt(0);
            return page instanceof ListView && ((ListView) page).getAdapter().getCount() == 1;
        });
    }
}
