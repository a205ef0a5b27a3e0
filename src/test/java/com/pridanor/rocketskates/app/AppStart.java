package com.pridanor.rocketskates.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.pridanor.rocketskates.app.service.AppService;
import android.support.v4.view.ViewPager;

import com.pridanor.rocketskates.app.ui.login.LoginActivity;
import com.pridanor.rocketskates.app.ui.login.SetupActivity;
import com.pridanor.rocketskates.app.ui.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the program as Android does under Robolectric: the application (ActonRApp, from the
 * manifest) has run its onCreate; the launcher activity opens, then the services that the
 * application asked for are created, and the main looper runs what they posted.
 */
public final class AppStart {
    private static ServiceController<AppService> service;

    private AppStart() {
    }

    /** A user who allowed the location that the launcher asks for; then the launch. */
    public static ActivityController<LoginActivity> launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        startRequestedServices();
        idle();
        return login;
    }

    public static void startRequestedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AppService.class.getName().equals(intent.getComponent().getClassName())) {
                service = Robolectric.buildService(AppService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the answers still under way (their callbacks run on the main looper) land. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
    }

    /**
     * Lets the answers still under way land in this test, then ends the service, so that the next
     * test starts the program afresh.
     */
    public static void stop() {
        settle();
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** A user who signed up before: the launcher goes on to MainActivity, which opens. */
    public static MainActivity openMainAs(String name, double mileage) throws Exception {
        Backends.signUp(name, mileage);
        LoginActivity login = launch().get();
        Intent main = shadowOf(login).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle();
        return activity;
    }

    public static ViewPager mainPager(MainActivity main) {
        return (ViewPager) main.findViewById(R.id.view_pager);
    }

    /** Signs the user in through the launcher's log-in form; returns the screen it opens next. */
    public static Intent logIn(String name) throws Exception {
        ActivityController<LoginActivity> controller = launch();
        LoginActivity login = controller.get();
        shown(login).findViewById(R.id.login_button).performClick();
        idle();
        ((EditText) shown(login).findViewById(R.id.user_name_text)).setText(name);
        ((EditText) shown(login).findViewById(R.id.password_text)).setText("secret-" + name);
        shown(login).findViewById(R.id.login_button).performClick();
        return nextScreen(controller);
    }

    private static View shown(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    /** The screen the log-in opens, once it has; the launcher, finished, then ends. */
    public static Intent nextScreen(ActivityController<LoginActivity> controller) throws Exception {
        Backends.await(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause().stop().destroy();
        return next;
    }

    /** The first-run setup, as a sign-in opens it, left with Skip: the main screen opens. */
    public static MainActivity skipSetup(Intent setup) {
        SetupActivity activity = Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
        activity.findViewById(R.id.skip_button).performClick();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Logs out on the main screen's settings page; the launcher opens next. */
    public static void logOut(MainActivity main) throws Exception {
        mainPager(main).setCurrentItem(3);
        idle();
        main.findViewById(R.id.logout_button).performClick();
        Backends.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        shadowOf(main).getNextStartedActivity();
    }

}
