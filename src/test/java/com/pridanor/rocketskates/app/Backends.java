package com.pridanor.rocketskates.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseUser;

import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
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

    /** Signs a person in to the Facebook stand-in; returns its answer (access_token, id). */
    public static JSONObject facebookSignIn(String name, String email) throws Exception {
        return post("https://graph.facebook.com/stub/login", "application/json",
                new JSONObject().put("name", name).put("email", email).put("gender", "female").toString());
    }

    /** Posts a request to the skates API stand-in as the app does: the token, then name-value pairs. */
    public static JSONObject skatesApi(String path, String token, String... nameValues) throws Exception {
        StringBuilder body = new StringBuilder("token=" + URLEncoder.encode(token, "UTF-8"));
        for (int i = 0; i < nameValues.length; i += 2) {
            body.append('&').append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
        }
        return post("https://api.skates.example/v1/" + path, "application/x-www-form-urlencoded", body.toString());
    }

    private static JSONObject post(String url, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** A one-minute ride of 500 m that the skates API keeps for the user, started at the time given. */
    public static void ride(String token, long start) throws Exception {
        skatesApi("route/uploadRoute", token, "startTime", "" + start, "endTime", "" + (start + 60000),
                "length", "500", "path", "0:u33dbm,60000:u33dbt");
    }

    /** The mails the Parse Server stand-in wrote to this address, as JSON texts. */
    public static java.util.List<String> mailsTo(String address) throws Exception {
        java.util.List<String> found = new java.util.ArrayList<String>();
        File[] files = new File(System.getProperty("jdk.net.hosts.file")).getParentFile()
                .toPath().resolve("mail").toFile().listFiles();
        for (File file : files == null ? new File[0] : files) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (new JSONObject(text).optString("to").equals(address)) {
                found.add(text);
            }
        }
        return found;
    }
}
