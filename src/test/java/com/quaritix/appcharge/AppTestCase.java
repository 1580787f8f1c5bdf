/*
 * Base of the Robolectric tests: grants permissions before each test and resets Parse after it. It
 * also offers helpers that read app preferences, wait on the main looper for Parse callbacks or
 * started activities, make test numbers and users, and call the local server's REST API directly.
 */
package com.quaritix.appcharge;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.parse.ParseReset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * Base of the tests: the app runs in Robolectric against the stand-in Parse server of stubs/,
 * which the README's test command starts. rest() talks to that server with the master key.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** What a device grants on install: the manifest's normal permissions. */
    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void resetParse() {
        // Runs after every test, so each one starts without Parse set up.
        ParseReset.reset();
    }

    static SharedPreferences prefs() {
        // The same default preferences the app reads, so tests can seed or inspect them.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The next activity that the app started, waiting for it while Parse answers. */
    static Intent nextStarted() throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Only peeks while waiting; the started activity is taken off the queue just below.
        waitFor(() -> app.peekNextStartedActivity() != null);
        // Consumes the intent, so the next call waits for the activity started after it.
        return app.getNextStartedActivity();
    }

    static String newNumber() {
        // nextInt gives 0 to 999999998, so numbers run from 9000000000 to 9999999998, keeping
        // tests from reusing one user.
        return String.valueOf(9000000000L + new Random().nextInt(999999999));
    }

    /** Signs a user up on the server as SmsListener does, with more fields in JSON. */
    static JSONObject newUser(String number, String fields) throws Exception {
        JSONObject user = new JSONObject(fields);
        // The password is the number plus ".appcharge", which tests reuse when they call logIn.
        user.put("username", number).put("password", number + ".appcharge");
        // Returns the server's reply, whose objectId tests use as a referrer link.
        return rest("POST", "users", user.toString());
    }

    static JSONObject find(String className, String where) throws Exception {
        // where is a JSON query, URL-encoded into the path; only the first match is returned, or
        // null when none match.
        JSONArray results = rest("GET", "classes/" + className + "?where=" + URLEncoder.encode(where, "UTF-8"), null)
                .getJSONArray("results");
        return results.length() == 0 ? null : results.getJSONObject(0);
    }

    /** Runs the main looper, where Parse posts its callbacks, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Parse posts its callbacks to the main looper, which Robolectric runs only when
            // idled, so conditions can only become true here.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // A short sleep lets Parse's background threads make progress between checks.
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static JSONObject rest(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "appcharge");
        // The master key lets tests read and change data and schemas whatever the class
        // permissions allow the app.
        connection.setRequestProperty("X-Parse-Master-Key", "appcharge-master");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // Error replies are read from the error stream, so a failing request returns the server's
        // JSON error instead of throwing.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The "\\A" delimiter reads the whole body as one token; an empty body becomes "{}".
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        }
    }
}
