/*
 * Static helpers for the plan, download and video tests, all bound to the application's
 * MTYDataManager singleton. logIn registers an address and logs in with the six-digit password
 * read from the server's last mail to it. Today's plan items are parsed out of the page's script.
 * setTrialEnd rewrites the server's stored trial entry for the current user by reflection, so a
 * logged-in user must exist first.
 */
package com.obviren.erc0127;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.manager.MTYNetworkManager;
import com.obviren.erc0127.model.APIResult;
import com.obviren.erc0127.model.Book;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ObvirenServer;

/**
 * What the plan, download and video tests share: a logged-in user, a downloaded book and the
 * plan items of the server's Today page (what its getPlanItem(N) hands MTYWebView).
 */
final class PlanTestSupport {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private PlanTestSupport() {
    }

    static MTYDataManager dm() {
        return MTYDataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    static void logIn(ObvirenServer server, String email) {
        assertTrue(dm().registerUser(dm().getDeviceId(), "Tom", email, "").isSuccess());
        // Takes the first six-digit run in the latest mail to the address as the password.
        Matcher m = Pattern.compile("(\\d{6})").matcher(server.lastMailTo(email));
        assertTrue(m.find());
        // Logs in on the same device id used for registration.
        assertTrue(dm().requestLogin(email, m.group(1), "", dm().getDeviceId()).isSuccess());
    }

    static void downloadBook(long bookId) {
        APIResult res = dm().downloadBookSync(bookId, dm().getDeviceId());
        // The download result's data is the book as JSON text, turned into a Book with Gson before
        // both stores save it.
        Book book = new Gson().fromJson((String) res.getData(), Book.class);
        dm().saveBook(book);
        dm().saveBookOnly(book);
    }

    static String todayHtml(ObvirenServer server) {
        // Fetches the Today page's raw HTML through the network manager.
        return (String) MTYNetworkManager.getInstance().executeGetApiString(server.getBaseUrl() + "/reading/today").getData();
    }

    static JSONArray todayItems(ObvirenServer server) throws JSONException {
        // The greedy group stops at the last ';' on the line before getPlanItem, so it holds the
        // whole array text.
        Matcher m = Pattern.compile("var PLAN_ITEMS = (.*);\\s*function getPlanItem").matcher(todayHtml(server));
        assertTrue(m.find());
        return new JSONArray(m.group(1));
    }

    /** The user's free-trial end on the server, as if the hour began earlier (the server keeps it per day). */
    @SuppressWarnings("unchecked")
    static void setTrialEnd(ObvirenServer server, long endMillis) throws Exception {
        // Reaches the server's private "state" field and, inside it, the "trials" map keyed by
        // user id.
        java.lang.reflect.Field stateField = ObvirenServer.class.getDeclaredField("state");
        stateField.setAccessible(true);
        Object state = stateField.get(server);
        java.lang.reflect.Field trials = state.getClass().getDeclaredField("trials");
        trials.setAccessible(true);
        ((Map<String, long[]>) trials.get(state)).put(dm().getUserId(),
                new long[]{java.time.LocalDate.now().toEpochDay(), endMillis});
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
