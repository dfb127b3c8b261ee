/*
 * Robolectric tests of the main tabbed screen against a local test server. They cover first-start
 * setup and the guide, the three tabs and the drawer page, the coupon label, intent "actions" that
 * name methods to run, login and logout through the drawer, and the double back press that exits.
 * The helpers take started intents from the shadow activity and find the front web view of the nav
 * host. Another helper fetches the drawer's page over HTTP with the web view's own User-Agent, so
 * the returned page reflects the current login state.
 */
package com.obviren.erc0127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.obviren.erc0127.common.Options;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.view.MTYWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ObvirenServer;

@RunWith(RobolectricTestRunner.class)
public class MTYMainTabAtvyTest {
    ObvirenServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** The first started activity of that class, skipping others (the coupon page opens on its own). */
    static Intent started(Activity activity, Class<?> cls) {
        // Any intent of the class matches, whatever its extras.
        return started(activity, cls, null);
    }

    static Intent started(Activity activity, Class<?> cls, String flag) {
        Intent intent;
        // Takes started intents from the queue in order until one matches, so skipped intents are
        // gone for later calls; returns null once the queue is empty.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // A null flag matches any intent of the class; otherwise that boolean extra must be
            // true.
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())
                    && (flag == null || intent.getBooleanExtra(flag, false))) {
                return intent;
            }
        }
        return null;
    }

    static MTYWebView front(MTYMainTabAtvy activity) {
        FrameLayout host = activity.findViewById(R.id.nav_host_fragment);
        // Takes the nav host's last child as the visible tab page.
        return (MTYWebView) host.getChildAt(host.getChildCount() - 1);
    }

    /** Opens the drawer and asks the server for its page as the drawer's web view would. */
    static String openedMenuPage(MTYMainTabAtvy activity) throws IOException {
        // Clicking home opens the drawer and loads its URL, which is then requested directly.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        MTYWebView menu = activity.findViewById(R.id.nav_web_view);
        URLConnection connection = new URL(shadowOf(menu).getLastLoadedUrl()).openConnection();
        // After a login the User-Agent ends with the user id (see the reloadAll check), so the
        // fetched page matches the drawer's login state.
        connection.setRequestProperty("User-Agent", menu.getSettings().getUserAgentString());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void firstStartSetsUpShowsTheGuideOnceThenTheLoginScreen() {
        ActivityController<MTYMainTabAtvy> controller = Robolectric.buildActivity(MTYMainTabAtvy.class).setup();
        MTYMainTabAtvy activity = controller.get();

        // A fresh start stores APP_VERSION 10 and turns these options off; the default of true in
        // getBoolean makes any unset key fail.
        assertEquals(10, Options.getInt(activity, "APP_VERSION", 0));
        for (String key : new String[]{"IS_WOMAN", "Opt12", "Opt15", "Opt16", "Opt17", "Opt18"}) {
            assertFalse(key, Options.getBoolean(activity, key, true));
        }
        File mute = new File(activity.getFilesDir(), "mute.m4a");
        // The mute sound is written to the files directory on first start and must be larger than
        // 1000 bytes.
        assertTrue("mute " + mute.length(), mute.length() > 1000);
        assertNotNull(MTYDataManager.getInstance(activity).getStudyStepSetById(-1008));
        assertNotNull(MTYDataManager.getInstance(activity).getRepeatStudyStepSet());

        // The guide opens with isStartGuide and the raw on_stage page, and no login screen is
        // started before it.
        Intent guide = started(activity, MTYWebAtvy.class, "isStartGuide");
        assertEquals(R.raw.on_stage, guide.getIntExtra("fileId", 0));
        assertNull(started(activity, MTYUserAtvy.class));

        // the guide screen shows the raw page with the login state filled in
        MTYWebAtvy guideScreen = Robolectric.buildActivity(MTYWebAtvy.class, guide).setup().get();
        MTYWebView page = MTYWebAtvyTest.webViewOf(guideScreen);
        // The page is loaded as data with a base URL rather than from a URL, so its HTML can be
        // checked for the filled-in login flag.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("var isLoggedIn = false;"));
        assertEquals("https://www.reading.example", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        assertFalse(guideScreen.getSupportActionBar().isShowing());

        // back from the guide: the logged-out user is sent to login, the guide does not come again
        controller.pause().resume();
        // Pausing and resuming models the return from the guide: the first resume starts login
        // with type 1, and a second resume starts no guide.
        Intent login = started(activity, MTYUserAtvy.class);
        assertEquals(1, login.getIntExtra("type", 0));
        controller.pause().resume();
        assertNull(started(activity, MTYWebAtvy.class, "isStartGuide"));
    }

    @Test
    public void tabsDrawerAndCouponLabelShowTheServersPages() {
        MTYMainTabAtvy activity = Robolectric.buildActivity(MTYMainTabAtvy.class).setup().get();
        String base = server.getBaseUrl();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Tab 0 loads /reading/today on start, and each selection reloads the front view with that
        // tab's path.
        assertEquals("오늘의 학습", tabs.getTabAt(0).getText());
        assertEquals(base + "/reading/today", shadowOf(front(activity)).getLastLoadedUrl());

        tabs.getTabAt(1).select();
        assertEquals(base + "/reading/plan", shadowOf(front(activity)).getLastLoadedUrl());
        tabs.getTabAt(2).select();
        assertEquals(base + "/reading/planBooks", shadowOf(front(activity)).getLastLoadedUrl());
        tabs.getTabAt(0).select();
        assertEquals(base + "/reading/today", shadowOf(front(activity)).getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        MTYWebView menu = activity.findViewById(R.id.nav_web_view);
        // The drawer URL carries the app version as a query parameter.
        assertEquals(base + "/reading/menu?version=1.0.5", shadowOf(menu).getLastLoadedUrl());

        // the auth load answers "no coupon": the label says free and the coupon page opens
        TestServer.idleUntil(() -> {
            // Each poll drains started intents until the coupon page with the android URL appears,
            // which follows the auth answer of no coupon.
            Intent coupon = started(activity, MTYWebAtvy.class);
            return coupon != null && (base + "/reading/coupon?os=android").equals(coupon.getStringExtra("url"));
        });
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        View label = toolbar.getMenu().findItem(R.id.action_coupon).getActionView();
        assertEquals("  무료이용  ", ((TextView) label).getText().toString());
        // the menu made anew for the label asks for no second auth load, so no second coupon page
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Every web screen started later must have no url extra, which means none is the coupon
        // page.
        for (Intent again; (again = started(activity, MTYWebAtvy.class)) != null; ) {
            assertNull(again.getStringExtra("url"));
        }
    }

    @Test
    public void actionsRunNamedMethodsAndDoubleBackExits() throws IOException {
        ActivityController<MTYMainTabAtvy> controller = Robolectric.buildActivity(MTYMainTabAtvy.class).setup();
        MTYMainTabAtvy activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tabs);

        // Names are split on commas and may carry spaces; the unknown one shows no toast and the
        // rest still run, leaving tab 1 selected.
        controller.newIntent(new Intent().putExtra("actions", "gotoPlan, noSuchAction, onBackPressed, closeMenu"));
        assertEquals(1, tabs.getSelectedTabPosition());
        assertNull(ShadowToast.getLatestToast());
        // Kept so it can be checked later that this already-built tab view picks up the new
        // User-Agent.
        MTYWebView plan = front(activity);
        assertTrue(openedMenuPage(activity).contains("로그인 / 가입"));

        // after a login, reloadAll gives every tab the user's id in its User-Agent
        MTYDataManager dm = MTYDataManager.getInstance(activity);
        // Registration mails a code, and the first run of six digits in that mail is used to log
        // in.
        assertTrue(dm.registerUser("device-a", "Tom", "tom@example.com", "").isSuccess());
        Matcher m = Pattern.compile("(\\d{6})").matcher(server.lastMailTo("tom@example.com"));
        assertTrue(m.find());
        assertTrue(dm.requestLogin("tom@example.com", m.group(1), "", "device-a").isSuccess());
        // reloadAll must update views that already exist; gotoToday then selects tab 0.
        controller.newIntent(new Intent().putExtra("actions", "reloadAll,gotoToday"));
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(plan.getSettings().getUserAgentString().endsWith("(" + dm.getUserId() + ")"));
        String menu = openedMenuPage(activity);
        assertTrue(menu, menu.contains("Tom님") && menu.contains("내 정보"));

        // logging out from the drawer's page: its next opening is logged out again
        MTYWebView nav = activity.findViewById(R.id.nav_web_view);
        // The drawer's client handles custom-scheme links and returns true; restoreCoupon starts
        // the purchase screen with that flag set.
        assertTrue(shadowOf(nav).getWebViewClient().shouldOverrideUrlLoading(nav, "obviren://restoreCoupon"));
        assertTrue(started(activity, MTYAndroidPurchaseAtvy.class).getBooleanExtra("restoreCoupon", false));
        assertTrue(shadowOf(nav).getWebViewClient().shouldOverrideUrlLoading(nav, "obviren://logout"));
        // Confirming logout starts the main screen again, and that intent is fed back as a new
        // intent so the logged-out state applies.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.newIntent(started(activity, MTYMainTabAtvy.class));
        assertTrue(openedMenuPage(activity).contains("로그인 / 가입"));

        controller.newIntent(new Intent().putExtra("actions", "gotoCoupon"));
        assertEquals(server.getBaseUrl() + "/reading/coupon?os=android", started(activity, MTYWebAtvy.class).getStringExtra("url"));

        // The first back press only shows a warning toast; a second one finishes the activity.
        activity.onBackPressed();
        assertEquals("한 번 더 누르시면 앱을 종료합니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        ActivityController<MTYMainTabAtvy> second = Robolectric.buildActivity(MTYMainTabAtvy.class).setup();
        // A fresh screen finishes through an action named finish that runs after reloadHome.
        second.newIntent(new Intent().putExtra("actions", "reloadHome, finish"));
        assertTrue(second.get().isFinishing());
    }
}
