package com.obviren.erc0127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obviren.erc0127.view.MTYWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ObvirenServer;

@RunWith(RobolectricTestRunner.class)
public class MTYWebAtvyTest {
    ObvirenServer server;
    /**
     * Server base URL, used to build page addresses the app treats as its own.
     */
    String base;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        base = server.getBaseUrl();
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    static MTYWebView webViewOf(Activity activity) {
        // The web view sits somewhere inside the container, so it is searched for rather than
        // cast.
        return find(activity.findViewById(R.id.webview_container));
    }

    /**
     * Depth-first in child order: returns the first MTYWebView met, or null when the tree has
     * none.
     */
    private static MTYWebView find(View view) {
        if (view instanceof MTYWebView) {
            return (MTYWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MTYWebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static WebResourceRequest request(String url) {
        // Minimal GET request with no headers and not for the main frame; only its URL matters to
        // shouldInterceptRequest.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private MTYWebAtvy open(Intent intent) {
        return Robolectric.buildActivity(MTYWebAtvy.class, intent).setup().get();
    }

    /** Clicks a link in the page: returns the intent it started (null when none). */
    private static Intent click(MTYWebView view, String url) {
        // The URL doubles as the failure message; a link the client lets load in place fails here,
        // so callers use the client directly to check that case.
        assertTrue(url, shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        return shadowOf((Activity) view.getContext()).getNextStartedActivity();
    }

    @Test
    public void linksOfATabOpenNewTabsWhoseBackAndFinishCloseThem() {
        MTYMainTabAtvy main = Robolectric.buildActivity(MTYMainTabAtvy.class).setup().get();
        main.gotoPlan();
        MTYWebView plan = MTYMainTabAtvyTest.front(main);
        // Empties the queue of intents started while opening the plan tab, so the next read
        // returns only what the click starts.
        while (shadowOf(main).getNextStartedActivity() != null) { }

        Intent tab = click(plan, base + "/reading/coupon?os=android");
        assertEquals(MTYWebAtvy.class.getName(), tab.getComponent().getClassName());
        assertTrue(tab.getBooleanExtra("isNewTabForLink", false));
        // A link tab defaults sendUserSso to true when the extra is absent, so false here means it
        // was set explicitly.
        assertFalse(tab.getBooleanExtra("sendUserSso", true));

        MTYWebAtvy screen = open(tab);
        MTYWebView page = webViewOf(screen);
        assertEquals(base + "/reading/coupon?os=android", shadowOf(page).getLastLoadedUrl());
        // Tabs opened for a link get an empty title.
        assertEquals("", screen.getSupportActionBar().getTitle());
        // its links open further tabs; no history walk: back closes it
        assertEquals(MTYWebAtvy.class.getName(), click(page, base + "/reading/plan").getComponent().getClassName());
        // Even with history to go back to, back closes a link tab.
        shadowOf(page).setCanGoBack(true);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // a plain page with a title walks its history first, and obviren://finish closes it
        MTYWebAtvy terms = open(new Intent(main, MTYWebAtvy.class).putExtra("title", "이용약관").putExtra("url", base + "/reading/menu"));
        assertEquals("이용약관", terms.getSupportActionBar().getTitle());
        MTYWebView termsPage = webViewOf(terms);
        assertEquals(base + "/reading/menu", shadowOf(termsPage).getLastLoadedUrl());
        shadowOf(termsPage).setCanGoBack(true);
        terms.onBackPressed();
        // With a title and history, back steps back once and keeps the screen.
        assertEquals(1, shadowOf(termsPage).getGoBackInvocations());
        assertFalse(terms.isFinishing());
        click(termsPage, "obviren://finish");
        assertTrue(terms.isFinishing());
    }

    @Test
    public void bridgeCommandsOpenTheirScreens() throws Exception {
        // The screen is opened from a bare intent carrying only a URL.
        MTYWebAtvy screen = open(new Intent().putExtra("url", base + "/reading/today"));
        MTYWebView page = webViewOf(screen);

        Intent home = click(page, "obviren://home");
        assertEquals(MTYMainTabAtvy.class.getName(), home.getComponent().getClassName());
        assertEquals("reloadHome", home.getStringExtra("actions"));
        // The actions strings are compared exactly, including their ", " separators.
        assertEquals("reloadAll, gotoPlan, closeMenu", click(page, "obviren://plan").getStringExtra("actions"));
        assertEquals("reloadAll, gotoCoupon", click(page, "obviren://reloadCoupon").getStringExtra("actions"));
        // userInfo opens the user screen with type 2, while loginAlert below leads to type 1.
        assertEquals(2, click(page, "obviren://userInfo").getIntExtra("type", 0));
        assertEquals(MTYUserAtvy.class.getName(), click(page, "obviren://login").getComponent().getClassName());
        Intent setting = click(page, "obviren://setting");
        assertEquals(MTYReadingOptionAtvy.class.getName(), setting.getComponent().getClassName());
        assertFalse(setting.getBooleanExtra("isPopup", true));
        // The text after '?' becomes the item id.
        Intent buy = click(page, "obviren://buyItem?monthly_0127_a1");
        assertEquals(MTYAndroidPurchaseAtvy.class.getName(), buy.getComponent().getClassName());
        assertEquals("monthly_0127_a1", buy.getStringExtra("itemId"));
        click(page, "obviren://restoreCoupon");
        // restoreCoupon is started for result, so it is read from the for-result queue.
        assertTrue(shadowOf(screen).getNextStartedActivityForResult().intent.getBooleanExtra("restoreCoupon", false));

        Intent search = click(page, "obviren://searchWord?kitchen");
        // The search word ends up as the query of a single-page tab's URL, and that screen loads
        // exactly this URL.
        assertTrue(search.getBooleanExtra("isSingleWebPage", false));
        MTYWebAtvy dictionary = open(search);
        assertEquals(search.getStringExtra("url"), shadowOf(webViewOf(dictionary)).getLastLoadedUrl());
        assertTrue(search.getStringExtra("url").endsWith("query=kitchen"));

        Intent youtube = click(page, "obviren://youtube?abc123");
        // The id after '?' is appended to the watch URL, and gotoWeb opens the address after '?'
        // as is.
        assertEquals("https://www.youtube.com/watch?v=abc123", youtube.getDataString());
        assertEquals("https://example.org/x", click(page, "obviren://gotoWeb?https://example.org/x").getDataString());
        Intent install = click(page, "obviren://install");
        assertEquals(Intent.ACTION_CHOOSER, install.getAction());

        // studyPlanItem: the page's getPlanItem(0) answer, as the web engine hands it back
        assertNull(click(page, "obviren://studyPlanItem?0"));
        assertEquals("getPlanItem(0);", shadowOf(page).getLastEvaluatedJavascript());
        String html;
        try (InputStream in = new URL(base + "/reading/today").openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Takes the first object of the page's PLAN_ITEMS array, lazily up to a closing brace
        // followed by ',' or ']': "[{a:1},{b:2}]" gives "{a:1}".
        Matcher m = Pattern.compile("var PLAN_ITEMS = \\[(\\{.*?\\})[,\\]]").matcher(html);
        assertTrue(m.find());
        // Hands the text back as the engine would; it reaches the plan screen unchanged as
        // "planJson".
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue(m.group(1));
        Intent plan = shadowOf(screen).getNextStartedActivity();
        assertEquals(MTYStudyPlanAtvy.class.getName(), plan.getComponent().getClassName());
        assertEquals(m.group(1), plan.getStringExtra("planJson"));
    }

    @Test
    public void bridgeDialogsAndLinkRules() throws Exception {
        MTYWebAtvy screen = open(new Intent().putExtra("url", base + "/reading/today"));
        MTYWebView page = webViewOf(screen);
        WebViewClient client = shadowOf(page).getWebViewClient();

        click(page, "obviren://loginAlert");
        // This dialog is the androidx kind, which ShadowAlertDialog does not track, so it is
        // fetched through ShadowDialog and its message view.
        androidx.appcompat.app.AlertDialog login = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("로그인이 필요한 기능입니다.", ((TextView) login.findViewById(android.R.id.message)).getText().toString());
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued work of the button click before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("type", 0));

        click(page, "obviren://logout");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("로그아웃 하였습니다.", shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After logout is confirmed, the main tab is asked to reload everything.
        assertEquals("reloadAll", shadowOf(screen).getNextStartedActivity().getStringExtra("actions"));

        // With nothing downloaded the delete command reports no file; the cancel command goes to
        // the server, so its failure message is polled for.
        click(page, "obviren://removeLocalFile?1");
        assertEquals("삭제할 파일이 없습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(page, "obviren://cancelSubs?none");
        TestServer.idleUntil(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("취소 실패하였습니다."));

        click(page, "obviren://onStage");
        // onStage loads page data in place, with the login flag written in as false for a
        // logged-out user.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("var isLoggedIn = false;"));

        // Phone, mail, store and intent: links leave the app through other activities; an intent:
        // link keeps its target package.
        assertEquals(Intent.ACTION_DIAL, click(page, "tel:0212345678").getAction());
        assertEquals(Intent.ACTION_CHOOSER, click(page, "mail://send?help@example.org").getAction());
        assertEquals("market://details?id=x", click(page, "market://details?id=x").getDataString());
        Intent viaIntent = click(page, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end");
        assertEquals("com.example.scan", viaIntent.getPackage());
        assertEquals("https://www.youtube.com/watch?v=z", click(page, "https://www.youtube.com/watch?v=z").getDataString());
        // a link of a page that stays in its view (no new tab) loads there
        assertFalse(client.shouldOverrideUrlLoading(page, base + "/reading/plan"));

        // Known library URLs are answered from data the app carries, with the matching MIME type.
        WebResourceResponse css = client.shouldInterceptRequest(page, request(MTYWebView.BOOTSTRAP_MIN_CSS));
        assertEquals("text/css", css.getMimeType());
        assertTrue(new String(css.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Bootstrap v4.3.1"));
        WebResourceResponse jquery = client.shouldInterceptRequest(page, request(MTYWebView.JQUERY_MIN_JS));
        assertTrue(new String(jquery.getData().readAllBytes(), StandardCharsets.UTF_8).contains("jQuery v3.4.1"));
        assertEquals("application/javascript", client.shouldInterceptRequest(page, request(MTYWebView.POPPER_MIN_JS)).getMimeType());
        assertEquals("application/javascript", client.shouldInterceptRequest(page, request(MTYWebView.BOOTSTRAP_MIN_JS)).getMimeType());
        // Other URLs return null and go to the network as usual.
        assertNull(client.shouldInterceptRequest(page, request(base + "/reading/plan")));

        // A load error replaces the page with a local error page.
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", base + "/x");
        assertTrue(shadowOf(page).getLastLoadData().data.contains("페이지를 불러오지 못했습니다."));

        // a redirect starts the page twice: once it has finished, its load timer stands still
        client.onPageStarted(page, base + "/reading/plan", null);
        client.onPageStarted(page, base + "/reading/today", null);
        assertEquals(View.VISIBLE, page.getChildAt(0).getVisibility());
        client.onPageFinished(page, base + "/reading/today");
        assertEquals(View.GONE, page.getChildAt(0).getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        TextView time = page.findViewById(R.id.time_label);
        String stopped = time.getText().toString();
        // Waits on the real clock, then checks that the timer label text has not moved.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stopped, time.getText().toString());
    }

    @Test
    public void onlyTheAppsOwnPagesGetTheUsersTokenAndRunItsCommands() {
        PlanTestSupport.logIn(server, "tom@example.com");
        MTYWebView school = webViewOf(open(new Intent().putExtra("url", "https://www.sample-school.example/app/x")));
        // The Authorization header starts with the user id followed by ':'.
        String token = shadowOf(school).getLastAdditionalHttpHeaders().get("Authorization");
        assertEquals(PlanTestSupport.dm().getUserId(), token.substring(0, token.indexOf(':')));

        // a foreign page that only names the school: no token, and its commands do nothing
        MTYWebAtvy foreign = open(new Intent().putExtra("url", "https://other.example/p?www.sample-school.example"));
        MTYWebView page = webViewOf(foreign);
        assertFalse(shadowOf(page).getLastAdditionalHttpHeaders().containsKey("Authorization"));
        // Commands from a foreign page start nothing and leave the user logged in.
        assertNull(click(page, "obviren://logout"));
        assertTrue(PlanTestSupport.dm().isUserLoggedIn());
        click(page, "obviren://finish");
        assertFalse(foreign.isFinishing());

        // the app's raw page, on the base address it was given, runs them
        MTYWebAtvy guide = open(new Intent().putExtra("fileId", R.raw.on_stage).putExtra("baseURL", "https://www.reading.example"));
        click(webViewOf(guide), "obviren://finish");
        assertTrue(guide.isFinishing());
    }
}
