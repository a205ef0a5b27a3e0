/*
 * Tests the store fragment hosted in a bare activity against the live backends. In the first path,
 * a skate is connected through ConnectActivityTest, bound from the bind list, and leased through
 * PublishLeaseActivity. The user's rental is then found in StoreListActivity, opened in
 * StoreItemActivity and deleted. Other tests cover an owner whose bind and rental already exist
 * before sign-in, leaving the screen while the bind request is pending, and a refused request.
 * Service and AppState are shared static state, so every test ends with ConnectActivityTest's
 * cleanup.
 */
package com.pridanor.rocketskates.app.ui.main.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.parse.ParseUser;
import com.pridanor.rocketskates.app.AppStart;
import com.pridanor.rocketskates.app.Backends;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.AppState;
import com.pridanor.rocketskates.app.ui.BaseActivity;
import com.pridanor.rocketskates.app.ui.status.ConnectActivityTest;
import com.pridanor.rocketskates.stubs.SkateStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The store page of the other version, hosted in a plain screen of the app. */
@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {

    /**
     * The fragment is added with commitNow rather than a queued commit, so it is attached when the
     * transaction returns and tests can look up its views right after openStore.
     */
    public static class StoreHost extends BaseActivity {
        @Override
        protected void initViews(Bundle savedInstanceState) {
            setContentView(R.layout.activity_main);
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, new StoreFragment()).commitNow();
        }
    }

    /**
     * Uses the same cleanup as the connect tests: it drops any connected skate, stops the app and
     * clears the AppState fields those tests rely on.
     */
    @After
    public void tearDown() throws Exception {
        ConnectActivityTest.disconnectAndStop();
    }

    private static StoreHost openStore() {
        // setup() drives the activity through create, start, resume and visible, so the fragment's
        // views are laid out on return.
        return Robolectric.buildActivity(StoreHost.class).setup().get();
    }

    /**
     * A user whose skate the skates API keeps bound, with its rental, signs in again through the
     * launcher and skips the setup; the skates API's data about them has arrived.
     */
    private static void returningOwnerOf(String skate) throws Exception {
        // A unique name gives each run a fresh account, so binds and rentals from earlier runs
        // cannot match.
        String name = Backends.uniqueName("ula");
        String token = Backends.signUp(name, 0).getSessionToken();
        Backends.skatesApi("store/bind", token, "skateId", skate);
        Backends.skatesApi("store/addRentalInfo", token, "skateId", skate, "model", "R7", "description", "Mine",
                "price", "5", "priceUnit", "day", "email", name + "@mail.example");
        // Logging out drops the session from the sign-up, so the next login goes through the
        // launcher as a returning user.
        ParseUser.logOut();
        AppStart.skipSetup(AppStart.logIn(name));
        // The share code only arrives with the skates API's data for this user, so tests that read
        // the share box must wait for it.
        Backends.await(() -> AppState.me.shareCode != null);
    }

    /**
     * getNextStartedActivity removes the intent from Robolectric's record, so each started screen
     * can be taken once; the tests first wait with peekNextStartedActivity, which leaves the
     * record unchanged.
     */
    private static <T> T next(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The raw Class cast is needed because buildActivity wants an Activity subclass and T
        // carries no such bound.
        return type.cast(Robolectric.buildActivity((Class) type, intent).setup().get());
    }

    @Test
    public void boundSkateIsLeasedListedOpenedAndRemoved() throws Exception {
        String skate = Backends.uniqueName("R6-");
        ConnectActivityTest.connectedTo(SkateStandIn.named(skate));
        StoreHost store = openStore();
        ((ListView) store.findViewById(R.id.bind_list)).performItemClick(null, 0, 0);
        // The share box only becomes visible once the bind request has been answered, so the id
        // and code checks below wait for it.
        Backends.await(() -> store.findViewById(R.id.share_code_box).getVisibility() == View.VISIBLE);
        assertEquals(skate, ((TextView) store.findViewById(R.id.skate_id_text)).getText().toString());
        assertTrue(((TextView) store.findViewById(R.id.share_code_text)).getText().length() > 0);

        // The lease button starts the next screen after a backend round trip, so the started
        // intent is awaited before it is taken.
        store.findViewById(R.id.lease_button).performClick();
        Backends.await(() -> shadowOf(store).peekNextStartedActivity() != null);
        PublishLeaseActivity publish = next(store, PublishLeaseActivity.class);
        ((EditText) publish.findViewById(R.id.desc_text)).setText("Nearly new");
        // $30 a day, then priced by the hour: no more than the hour's bound of $20.
        ((SeekBar) publish.findViewById(R.id.price_bar)).setProgress(30);
        publish.findViewById(R.id.hour_radio_button).performClick();
        assertEquals("20.00", ((TextView) publish.findViewById(R.id.price_text)).getText().toString());
        publish.findViewById(R.id.publish_button).performClick();
        Backends.await(() -> shadowOf(publish).peekNextStartedActivity() != null);

        // Publishing opens the store list, which fills from the backend; the count is awaited
        // before searching it.
        StoreListActivity list = next(publish, StoreListActivity.class);
        ListView rentals = (ListView) list.findViewById(R.id.store_list);
        Backends.await(() -> rentals.getAdapter().getCount() > 0);
        // The loop keeps the last row whose user is the signed-in one; if there is none, mine
        // stays -1 and the assertion fails.
        int mine = -1;
        for (int i = 0; i < rentals.getAdapter().getCount(); i++) {
            if (ParseUser.getCurrentUser().getUsername().equals(((com.pridanor.rocketskates.app.data.model.RentalInfo)
                    rentals.getAdapter().getItem(i)).user.userName)) {
                mine = i;
            }
        }
        assertTrue(mine >= 0);
        rentals.performItemClick(null, mine, mine);
        StoreItemActivity item = next(list, StoreItemActivity.class);
        // The skate was named with the prefix R6-, and the item screen is expected to show R6 as
        // its model.
        assertEquals("R6", ((TextView) item.findViewById(R.id.model_text)).getText().toString());
        // The rental belongs to the signed-in user, and the test expects the delete button to be
        // shown for it.
        assertEquals(View.VISIBLE, item.findViewById(R.id.delete_button).getVisibility());

        item.findViewById(R.id.delete_button).performClick();
        // A successful delete is detected only by the item screen finishing.
        Backends.await(item::isFinishing);
    }

    /**
     * The host is destroyed before the bind reply can arrive. The second of real time lets the
     * reply come back, and settle runs the work it queues. The test has no assertion and passes as
     * long as nothing throws when the reply reaches the destroyed fragment.
     */
    @Test
    public void storeLeftBeforeTheBindAnswerStaysClosed() throws Exception {
        ConnectActivityTest.connectedTo(SkateStandIn.named(Backends.uniqueName("R9-")));
        ActivityController<StoreHost> store = Robolectric.buildActivity(StoreHost.class).setup();
        ((ListView) store.get().findViewById(R.id.bind_list)).performItemClick(null, 0, 0);
        store.pause().stop().destroy();
        Thread.sleep(1000);
        AppStart.settle();
    }

    @Test
    public void returningOwnerSeesTheBoundSkateAndRemovesTheRental() throws Exception {
        String skate = Backends.uniqueName("R7-");
        returningOwnerOf(skate);
        StoreHost store = openStore();
        // No wait is needed here, because returningOwnerOf has already waited for the user's data.
        assertEquals(View.VISIBLE, store.findViewById(R.id.share_code_box).getVisibility());
        assertEquals(skate, ((TextView) store.findViewById(R.id.skate_id_text)).getText().toString());

        // The skate already has a rental, so lease leads straight to StoreItemActivity rather than
        // to the publish screen.
        store.findViewById(R.id.lease_button).performClick();
        Backends.await(() -> shadowOf(store).peekNextStartedActivity() != null);
        StoreItemActivity item = next(store, StoreItemActivity.class);
        item.findViewById(R.id.delete_button).performClick();
        Backends.await(item::isFinishing);
    }

    @Test
    public void refusedRequestShowsTheStoresError() throws Exception {
        returningOwnerOf(Backends.uniqueName("R8-"));
        StoreHost store = openStore();
        // The session ends elsewhere.
        Backends.skatesApi("account/logout", ParseUser.getCurrentUser().getSessionToken());
        store.findViewById(R.id.lease_button).performClick();
        // The toast is polled because the refusal arrives asynchronously.
        Backends.await(() -> store.getString(R.string.storefragment_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
