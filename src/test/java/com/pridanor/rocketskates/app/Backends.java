package com.pridanor.rocketskates.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseUser;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Test helpers for the backends that stubs/start.sh runs: new users in Parse Server, and waiting
 * for answers while the main looper runs their callbacks.
 */
public final class Backends {
    private Backends() {
    }

    /** A name no earlier run has used. */
    public static String uniqueName(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** Signs a new user up through the Parse SDK, with the given mileage; they stay logged in. */
    public static ParseUser signUp(String name, double mileage) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setPassword("secret-" + name);
        user.setEmail(name + "@mail.example");
        user.put("mileage", mileage);
        user.put("gender", "M");
        user.signUp();
        return user;
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the backend");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
