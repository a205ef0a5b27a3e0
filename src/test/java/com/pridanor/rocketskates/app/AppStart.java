package com.pridanor.rocketskates.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.pridanor.rocketskates.app.service.AppService;
import android.support.v4.view.ViewPager;

import com.pridanor.rocketskates.app.ui.login.LoginActivity;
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

    /**
     * Lets the answers still under way (Parse's callbacks run on the main looper) land in this
     * test, then ends the service, so that the next test starts the program afresh.
     */
    public static void stop() {
        for (int i = 0; i < 10; i++) {
            idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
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

}
