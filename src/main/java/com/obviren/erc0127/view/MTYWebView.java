/*
 * Hosts the app's web pages in a WebView that serves four known library URLs from bundled raw
 * resources, shows a counting overlay while each page loads, and turns custom-scheme and some
 * external links into native actions. The embedded WebViewClient drives the flow: onPageStarted
 * and onPageFinished start and stop the loading timer, and shouldOverrideUrlLoading routes each
 * navigation by scheme or host to an intent, a new MTYWebAtvy, handleObvirenUrl, or the default
 * in-place load. handleObvirenUrl dispatches on the URI host and takes its argument from the
 * query. Pages enter through loadWebView (a network URL with extra headers, or a raw HTML resource
 * with "%@" replaced by the login state), postUrlWithParam or loadUrlWithSSO. Text-to-speech is
 * created on the first word-audio request, and a word asked for before the engine is ready waits
 * in tempWord until onInit speaks it.
 */
package com.obviren.erc0127.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obviren.erc0127.MTYAndroidPurchaseAtvy;
import com.obviren.erc0127.MTYMainTabAtvy;
import com.obviren.erc0127.MTYReadingOptionAtvy;
import com.obviren.erc0127.MTYStudyPlanAtvy;
import com.obviren.erc0127.MTYUserAtvy;
import com.obviren.erc0127.MTYWebAtvy;
import com.obviren.erc0127.R;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.manager.MTYNetworkManager;
import com.obviren.erc0127.model.APIResult;
import com.obviren.erc0127.network.MTYObvirenAPI;
import com.obviren.erc0127.util.LayoutUtil;
import com.obviren.erc0127.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnInitListener so that the TextToSpeech created in playWordAudio reports back to
 * onInit.
 */
public class MTYWebView
        extends MTYNestedWebView
        implements
        TextToSpeech.OnInitListener {

    public static final String WWW_YOUTUBE_COM = "www.youtube.com";
    /**
     * Scheme of app command links; shouldOverrideUrlLoading hands them to handleObvirenUrl.
     * Schemes here are compared with equals against Uri.getScheme(), so case must match exactly.
     */
    public static final String OBVIREN_PREFIX = "obviren";
    /**
     * isAppPage treats this host as an app page, and in loadWebView it is the only host that gets
     * the Authorization header.
     */
    public static final String WWW_OBVIREN_COM = "www.sample-school.example";
    public static final String TEL_PREFIX = "tel";
    public static final String MAIL_PREFIX = "mail";
    public static final String INTENT_PREFIX = "intent";
    public static final String MARKET_PREFIX = "market";

    /**
     * Seconds shown in the loading overlay. It is reset to 0 on each page start and grows by 0.1
     * per tick on the UI thread.
     */
    private float timerTime;
    /**
     * Home address used by setHomeURL, getHomeURL and loadHome.
     */
    private String url;
    private String homeURL;
    /**
     * Base URL of the last raw-resource page loaded by loadWebView; isAppPage accepts a current
     * page whose URL equals it exactly.
     */
    private String rawPageBaseURL;

    /**
     * Set only in onInit; false until the engine reports success.
     */
    boolean isTTSReady;
    /**
     * Word requested before the engine was ready; onInit speaks it once initialisation succeeds.
     */
    String tempWord;
    private TextToSpeech textToSpeech;

    /**
     * When true, link taps open a new MTYWebAtvy instead of loading in place; it is read on every
     * navigation.
     */
    private boolean isNewTabForLink;

    /**
     * Created on the first page start and reused; each page start cancels the previous task and
     * schedules a new one.
     */
    private Timer timer;
    private TimerTask loadingTask;
    private View loadingView;
    private TextView timerView;

    /**
     * These four URLs are matched as exact strings in shouldInterceptRequest, so any other version
     * or an added query string is fetched from the network.
     */
    public static final String BOOTSTRAP_MIN_CSS = "https://maxcdn.bootstrapcdn.com/bootstrap/4.3.1/css/bootstrap.min.css";
    public static final String JQUERY_MIN_JS = "https://ajax.googleapis.com/ajax/libs/jquery/3.4.1/jquery.min.js";
    public static final String POPPER_MIN_JS = "https://cdnjs.cloudflare.com/ajax/libs/popper.js/1.14.7/umd/popper.min.js";
    public static final String BOOTSTRAP_MIN_JS = "https://maxcdn.bootstrapcdn.com/bootstrap/4.3.1/js/bootstrap.min.js";

    WebViewClient webViewClient = new WebViewClient() {
        // False between onPageStarted and onPageFinished, so navigations during a load are handled
        // differently from those after it.
        private boolean isLoaded;

        public void onPageFinished(WebView view, String url) {
            isLoaded = true;
            stopLoadingTimer();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            isLoaded = false;
            startLoadingTimer();
        }

        // A response backed by a raw resource stream serves the bundled file without a network
        // request. Returning super's result, null by default, lets the WebView fetch normally.
        // Each call opens a fresh stream for the WebView to read.
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (BOOTSTRAP_MIN_CSS.equals(request.getUrl().toString())) {
                return new WebResourceResponse("text/css", "utf-8", getResources().openRawResource(R.raw.bootstrap_css));
            } else if (JQUERY_MIN_JS.equals(request.getUrl().toString())) {
                return new WebResourceResponse("application/javascript", "utf-8", getResources().openRawResource(R.raw.jquery_min));
            } else if (POPPER_MIN_JS.equals(request.getUrl().toString())) {
                return new WebResourceResponse("application/javascript", "utf-8", getResources().openRawResource(R.raw.popper_min));
            } else if (BOOTSTRAP_MIN_JS.equals(request.getUrl().toString())) {
                return new WebResourceResponse("application/javascript", "utf-8", getResources().openRawResource(R.raw.bootstrap_js));
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        }

        // Returning true means the navigation is handled here and the WebView does not load it.
        // WebViewClient's default request-based overload calls this String overload, so both paths
        // end here.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);

            // The app scheme returns true even when ignored, so such URLs never load as pages.
            if (OBVIREN_PREFIX.equals(uri.getScheme())) {
                // the app's commands run only from its own pages
                if (isAppPage(view.getUrl())) {
                    handleObvirenUrl(uri);
                }
                return true;
            } else if (MARKET_PREFIX.equals(uri.getScheme())) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(intent);

                } catch (android.content.ActivityNotFoundException anfe) {
                    // just ignore
                }
                return true;
            } else if (TEL_PREFIX.equals(uri.getScheme())) {
                // ACTION_DIAL only opens the dialer with the number filled in and does not place
                // the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                getContext().startActivity(intent);
                return true;
            } else if (MAIL_PREFIX.equals(uri.getScheme())) {
                // The URI query is used both as the intent data and as the single recipient in
                // EXTRA_EMAIL; the chooser lets the user pick a mail client.
                Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(uri.getQuery()));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{uri.getQuery()});
                intent.setType("message/rfc822");
                getContext().startActivity(Intent.createChooser(intent, "Email 클라이언트 선택"));
                return true;
            } else if (INTENT_PREFIX.equals(uri.getScheme())) {
                try {
                    // Component and selector are cleared and the browsable category is added, so
                    // the intent resolves only by action and data. If parsing or starting fails,
                    // super returns false and the WebView tries to load the URL itself.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    getContext().startActivity(intent);
                    return true;
                } catch (Exception ex) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            } else if (WWW_YOUTUBE_COM.equals(uri.getHost())) {
                // Links whose host is exactly the YouTube web host leave the WebView and open in
                // an external viewer.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
                return true;
            }

            // Four cases. Loaded with new tabs on: every link opens a new tab. Loaded with new
            // tabs off: load in place. Still loading with new tabs on: only URLs containing the
            // server string open a new tab, and other redirects load in place. Still loading with
            // new tabs off: load in place.
            if (isLoaded) {
                if (isNewTabForLink) {
                    newTab(url);
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            } else {
                if (isNewTabForLink) {
                    if (url.contains(MTYObvirenAPI.getServer())) {
                        newTab(url);
                        return true;
                    } else {
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        }

        // Passes to WebViewClient's default, which calls the String overload above with the
        // request URL.
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        // Replaces the failed page with the bundled error page. loadData starts a new load, so the
        // timer overlay runs again. If reading the resource fails, the failed page stays.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            InputStream inputStream = getResources().openRawResource(R.raw.error);
            try {
                String html = StringUtil.getStringFromInputStream(inputStream);
                loadData(html, "text/html", "utf-8");
            } catch (IOException e) {
            }
        }
    };
    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Reads the video URI from a hidden framework class by reflection and opens it in an
            // external player. Where that class or its fields do not exist, the exception is
            // swallowed and nothing opens.
            try {
                Class<?> klass = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
                Field field = klass.getDeclaredField("this$0");
                field.setAccessible(true);

                // The custom view is cast to FrameLayout, its focused child is taken as the video
                // surface, and "this$0" gives its enclosing instance.
                Object video = field.get(((FrameLayout) view).getFocusedChild());

                // The URI is read from the mUri field declared on the superclass of the enclosing
                // type.
                Field mUri = field.getType().getSuperclass().getDeclaredField("mUri");
                mUri.setAccessible(true);
                Uri uri = (Uri) mUri.get(video);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/*");
                getContext().startActivity(intent);
            } catch (Exception e) {
            }
            // Runs on every path, so the WebView never keeps a fullscreen custom view of its own.
            callback.onCustomViewHidden();
        }

        // Left empty because onShowCustomView always hides the custom view at once.
        @Override
        public void onHideCustomView() {
        }
    };

    /**
     * Set only by the Activity constructor; null when inflated from XML, so "finish" does nothing
     * and restoreCoupon falls back to a plain startActivity.
     */
    private Activity activity;

    public MTYWebView(Activity activity) {
        super(activity);
        this.activity = activity;
        init(activity);
    }

    public MTYWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    /**
     * Attaches both clients, then configures settings. The user agent gets the user id appended in
     * parentheses, e.g. "<current agent> (42)" for user id 42.
     */
    private void init(Context context) {
        setWebViewClient(webViewClient);
        setWebChromeClient(webChromeClient);
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setUserAgentString(String.format("%s (%s)", webSettings.getUserAgentString(),
                MTYDataManager.getInstance(getContext()).getUserId()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content setting exists only from API 21, so older versions keep their
            // default.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Inflated without attaching, then added as a full-size child with AbsoluteLayout params
        // so it sits over the page; startLoadingTimer sizes it.
        loadingView = LayoutInflater.from(context).inflate(R.layout.web_loading, this, false);
        timerView = loadingView.findViewById(R.id.time_label);
        addView(loadingView, new AbsoluteLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)));
    }

    /**
     * Does nothing until the view is attached, since getDisplay() is null before then. An
     * unmeasured view (width or height 0) takes the display size instead. The task fires at once
     * and then every 100 ms.
     */
    private void startLoadingTimer() {
        if (getDisplay() != null) {
            ViewGroup.LayoutParams layoutParams = loadingView.getLayoutParams();
            layoutParams.width = getWidth() <= 0 ? getDisplay().getWidth() : getWidth();
            layoutParams.height = getHeight() <= 0 ? getDisplay().getHeight() : getHeight();
            loadingView.setLayoutParams(layoutParams);
            loadingView.setVisibility(View.VISIBLE);
            if (timer == null) {
                timer = new Timer();
            }
            timerTime = 0;
            // Cancelling the old task keeps only one counter running when a new page starts before
            // the last one finished.
            if (loadingTask != null) {
                loadingTask.cancel();
            }
            loadingTask = new TimerTask() {
                public void run() {
                    // TimerTask runs on the Timer's thread, so the view update is posted to the UI
                    // thread.
                    post(new Runnable() {
                        public void run() {
                            timerTime += 0.1;
                            // After 15 ticks this shows "1.5". String.format uses the default
                            // locale, so the decimal separator can differ.
                            timerView.setText(String.format("%.1f", timerTime));
                        }
                    });
                }
            };
            timer.schedule(loadingTask, 0, 100);
        }
    }

    private void stopLoadingTimer() {
        try {
            if (loadingTask != null) {
                loadingTask.cancel();
                // purge drops cancelled tasks from the queue while the Timer thread is kept for
                // the next page.
                timer.purge();
            }
            loadingView.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the link in a new MTYWebAtvy with history disabled and new-tab mode on. sendUserSso is
     * true only for URLs under the server's "/app/" path.
     */
    private void newTab(String url) {
        Intent intent = new Intent(getContext(), MTYWebAtvy.class);
        intent.putExtra("title", "");
        intent.putExtra("url", url);
        intent.putExtra("isHistoryEnabled", false);
        intent.putExtra("isNewTabForLink", true);
        intent.putExtra("sendUserSso", isObvirenWebApp(url));
        getContext().startActivity(intent);
    }

    /**
     * A null URL, or one with no host (e.g. "about:blank"), counts as an app page. So does an
     * exact match with rawPageBaseURL, or a host equal to the fixed site host or to the host of
     * either API server. pageUrl.equals runs only when host is non-null, so pageUrl cannot be null
     * there.
     */
    private boolean isAppPage(String pageUrl) {
        String host = pageUrl == null ? null : Uri.parse(pageUrl).getHost();
        return host == null || pageUrl.equals(rawPageBaseURL) || WWW_OBVIREN_COM.equals(host)
                || host.equals(Uri.parse(MTYObvirenAPI.getServer()).getHost())
                || host.equals(Uri.parse(MTYObvirenAPI.getDotComServer()).getHost());
    }

    /**
     * Plain prefix match: with server "<server>", "<server>/app/x" is true and "<server>/apps" is
     * false.
     */
    private boolean isObvirenWebApp(String url) {
        return url.startsWith(String.format("%s/app/", MTYObvirenAPI.getServer()));
    }

    public void setNewTabForLink(boolean newTabForLink) {
        isNewTabForLink = newTabForLink;
    }

    private void handleObvirenUrl(Uri uri) {
        if ("home".equals(uri.getHost())) {
            Intent intent = new Intent(getContext(), MTYMainTabAtvy.class);
            // CLEAR_TOP with SINGLE_TOP returns to the existing main tab instance and passes it
            // the "actions" extra.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("actions", "reloadHome");
            getContext().startActivity(intent);
        } else if ("youtube".equals(uri.getHost())) {
            gotoYouTube(uri.getQuery());
        } else if ("userInfo".equals(uri.getHost())) {
            Intent intent = new Intent(getContext(), MTYUserAtvy.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("type", MTYUserAtvy.TYPE_INFO);
            getContext().startActivity(intent);
        } else if ("login".equals(uri.getHost())) {
            Intent intent = new Intent(getContext(), MTYUserAtvy.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getContext().startActivity(intent);
        } else if ("logout".equals(uri.getHost())) {
            handleLogout();
        } else if ("gotoWeb".equals(uri.getHost())) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.getQuery()));
            getContext().startActivity(intent);
        } else if ("loginAlert".equals(uri.getHost())) {
            new AlertDialog.Builder(getContext())
                    .setMessage("로그인이 필요한 기능입니다.")
                    .setNegativeButton("취소", null)
                    .setPositiveButton("로그인하기", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getContext(), MTYUserAtvy.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("type", MTYUserAtvy.TYPE_LOGIN);
                            getContext().startActivity(intent);
                        }
                    }).show();
        } else if ("finish".equals(uri.getHost())) {
            if (activity != null) {
                activity.finish();
            }
        } else if ("restoreCoupon".equals(uri.getHost())) {
            didClickRestoreCoupon();
        } else if ("reloadCoupon".equals(uri.getHost())) {
            reloadCoupon();
        } else if ("buyItem".equals(uri.getHost())) {
            didClickBuyItem(uri.getQuery());
        } else if ("cancelSubs".equals(uri.getHost())) {
            cancelSubs(uri.getQuery());
        } else if ("searchWord".equals(uri.getHost())) {
            searchWord(uri);
        } else if ("playWordAudio".equals(uri.getHost())) {
            playWordAudio(uri);
        } else if ("plan".equals(uri.getHost())) {
            handlePlan();
        } else if ("studyPlanItem".equals(uri.getHost())) {
            // The query is put into the script call unchanged. evaluateJavascript returns a
            // JSON-encoded result, so a string result arrives quoted and escaped. The code strips
            // the outer quotes and removes every backslash, e.g. "\"{\\\"id\\\":3}\"" becomes
            // {"id":3}.
            evaluateJavascript(String.format("getPlanItem(%s);", uri.getQuery()), new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    String json = value;
                    if (value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                        json = value.replace("\\", "");
                    }
                    Intent intent = new Intent(getContext(), MTYStudyPlanAtvy.class);
                    intent.putExtra("planJson", json);
                    getContext().startActivity(intent);
                }
            });
        } else if ("removeLocalFile".equals(uri.getHost())) {
            // A missing or non-numeric query makes parseLong throw NumberFormatException.
            Long fileId = Long.parseLong(uri.getQuery());
            boolean result = MTYDataManager.getInstance(getContext()).removeLocalFile(fileId);
            if (result) {
                LayoutUtil.complain(getContext(), "파일을 삭제하였습니다.");
            } else {
                LayoutUtil.complain(getContext(), "삭제할 파일이 없습니다.");
            }
        } else if ("install".equals(uri.getHost())) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "영어앱 '영일이칠' 설치 링크입니다. https://www.sample-school.example/0127");
            getContext().startActivity(Intent.createChooser(intent, "영일이칠 링크 보내기"));
        } else if ("setting".equals(uri.getHost())) {
            Intent intent = new Intent(getContext(), MTYReadingOptionAtvy.class);
            intent.putExtra("isPopup", false);
            getContext().startActivity(intent);
        } else if ("onStage".equals(uri.getHost())) {
            // Same "%@" login-flag substitution as the raw branch of loadWebView, with the fixed
            // site origin as base URL; rawPageBaseURL is left unchanged.
            InputStream inputStream = getResources().openRawResource(R.raw.on_stage);
            String html = null;
            try {
                html = StringUtil.getStringFromInputStream(inputStream);
            } catch (IOException e) {
            }
            loadDataWithBaseURL(
                    "https://www.sample-school.example",
                    html.replace("%@", MTYDataManager.getInstance(getContext()).isUserLoggedIn() ? "true" : "false"),
                    "text/html",
                    "utf-8",
                    null
            );
        }
    }

    private void reloadCoupon() {
        Intent intent = new Intent(getContext(), MTYMainTabAtvy.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Comma-separated list of steps for the main tab to run in order.
        intent.putExtra("actions", "reloadAll, gotoCoupon");
        getContext().startActivity(intent);
    }

    private void handlePlan() {
        Intent intent = new Intent(getContext(), MTYMainTabAtvy.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("actions", "reloadAll, gotoPlan, closeMenu");
        getContext().startActivity(intent);
    }

    /**
     * Until onInit reports success, each call creates a new engine and replaces tempWord, so only
     * the latest word is spoken after initialisation.
     */
    private void playWordAudio(Uri uri) {
        String word = uri.getQuery();
        if (!isTTSReady) {
            tempWord = word;
            textToSpeech = new TextToSpeech(getContext(), this);
        } else {
            speakWord(word);
        }
    }

    /**
     * QUEUE_FLUSH cuts off any word still being spoken. API 21 and later use the overload with an
     * utterance id, passed here as null.
     */
    private void speakWord(String word) {
        if (isTTSReady) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech.speak(
                        word,
                        TextToSpeech.QUEUE_FLUSH,
                        null,
                        null
                );
            } else {
                textToSpeech.speak(
                        word,
                        TextToSpeech.QUEUE_FLUSH,
                        null
                );
            }
        }
    }

    /**
     * The raw query is passed to the data manager, which builds the search URL; the result opens
     * as a single page.
     */
    private void searchWord(Uri uri) {
        String word = uri.getQuery();
        Intent intent = new Intent(getContext(), MTYWebAtvy.class);
        intent.putExtra("url", MTYDataManager.getInstance(getContext()).getSearchUrl(word));
        intent.putExtra("isSingleWebPage", true);
        getContext().startActivity(intent);
    }

    private void didClickBuyItem(String itemId) {
        Intent intent = new Intent(getContext(), MTYAndroidPurchaseAtvy.class);
        intent.putExtra("itemId", itemId);
        getContext().startActivity(intent);
    }

    private void didClickRestoreCoupon() {
        Intent intent = new Intent(getContext(), MTYAndroidPurchaseAtvy.class);
        intent.putExtra("restoreCoupon", true);
        if (activity != null) {
            // Request code 10123 lets the hosting activity's onActivityResult tell this result
            // apart; without an activity no result comes back.
            activity.startActivityForResult(intent, 10123);
        } else {
            getContext().startActivity(intent);
        }
    }

    /**
     * The progress dialog stays up until the callback. resultCode 0 means success; any other code
     * expects data to be an APIResult carrying the error message.
     */
    private void cancelSubs(String purchaseId) {
        final ProgressDialog progressDialog = LayoutUtil.startLoading(
                getContext(),
                "잠시만 기다려주세요."
        );
        MTYDataManager.getInstance(getContext()).cancelSubsByPurchaseId(
                purchaseId,
                new MTYNetworkManager.DataHandler() {
                    @Override
                    public void handleData(Object data, int resultCode) {
                        progressDialog.dismiss();
                        if (resultCode == 0) {
                            LayoutUtil.confirm(
                                    getContext(),
                                    null,
                                    "취소하였습니다.",
                                    "확인",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(getContext(), MTYMainTabAtvy.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            intent.putExtra("actions", "reloadAll, gotoCoupon");
                                            getContext().startActivity(intent);
                                        }
                                    }
                            );
                        } else {
                            APIResult result = (APIResult) data;
                            LayoutUtil.complain(
                                    getContext(),
                                    "취소 실패하였습니다.\n\n" + result.getErrorMessage()
                            );
                        }
                    }
                }
        );
    }

    /**
     * Loads the url field set by setHomeURL; it is null if that was never called.
     */
    public void loadHome() {
        loadUrl(url);
    }

    private void handleLogout() {
        // Logout runs before the dialog is shown; the main tab reloads only after the user
        // confirms.
        MTYDataManager.getInstance(getContext()).logout(getContext());
        LayoutUtil.confirm(getContext(), "", "로그아웃 하였습니다.", "확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), MTYMainTabAtvy.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("actions", "reloadAll");
                getContext().startActivity(intent);
            }
        });
    }

    public void gotoYouTube(String videoID) {
        // The video id is inserted unencoded as the "v" query value.
        String url = String.format("https://%s/watch?v=%s", WWW_YOUTUBE_COM, videoID);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getContext().startActivity(intent);
    }

    /**
     * Clears the cache, including disk files, and the history first, so Back cannot return to
     * earlier pages. A non-null url loads from the network; otherwise resId is read as HTML and
     * loaded under baseURL. Extra headers go only with this first request, not with sub-resources.
     */
    public void loadWebView(String url, String baseURL, int resId) {
        clearCache(true);
        clearHistory();
        MTYDataManager dm = MTYDataManager.getInstance(getContext());
        if (url != null) {
            if (WWW_OBVIREN_COM.equals(Uri.parse(url).getHost()) && dm.isUserLoggedIn()) {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                // Sent only to the fixed site host while logged in, as "userId:sso".
                extraHeaders.put("Authorization", String.format("%s:%s", dm.getUserId(), dm.getUserSSO()));
                loadUrl(url, extraHeaders);
            }
            else {
                Map<String, String> extraHeaders = new HashMap<String, String>();
                // Stays 0 if the package lookup fails, so the header is always present.
                int versionCode = 0;
                try {
                    versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                }
                extraHeaders.put("mty_version", String.valueOf(versionCode));
                loadUrl(url, extraHeaders);
            }
        } else {
            // Recorded so isAppPage accepts commands from this raw page.
            rawPageBaseURL = baseURL;
            InputStream inputStream = getResources().openRawResource(resId);
            try {
                loadDataWithBaseURL(
                        baseURL,
                        StringUtil.getStringFromInputStreamWithNL(inputStream).replace(
                                "%@",
                                MTYDataManager.getInstance(getContext()).isUserLoggedIn() ? "true" : "false"
                        ),
                        "text/html",
                        "utf-8",
                        null
                );
            } catch (IOException e) {
            }
        }
    }

    /**
     * Builds an x-www-form-urlencoded body. Keys go in as given, values are URL-encoded, and a
     * null value becomes empty, e.g. {"sso":"a b"} gives "sso=a+b". Pair order follows the map's
     * iteration order.
     */
    public void postUrlWithParam(String url, Map<String, String> params) {
        StringBuilder postData = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (postData.length() > 0) {
                    postData.append("&");
                }
                try {
                    postData.append(param.getKey());
                    postData.append("=");
                    postData.append(URLEncoder.encode(param.getValue() != null ? param.getValue() : "", "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Ignore.
                }
            }
        }

        postUrl(url, postData.toString().getBytes());
    }

    /**
     * Posts the SSO token as the "sso" form field when one exists; otherwise posts with no body.
     */
    public void loadUrlWithSSO(String url) {
        String sso = MTYDataManager.getInstance(getContext()).getUserSSOForAuth();
        if (sso != null) {
            Map<String, String> params = new HashMap<>();
            params.put("sso", sso);
            postUrlWithParam(url, params);
        } else {
            postUrl(url, null);
        }
    }

    /**
     * Called once the engine started in playWordAudio finishes initialising; on success it sets
     * English and speaks any pending word.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            textToSpeech.setLanguage(Locale.ENGLISH);
            isTTSReady = true;
            if (tempWord != null) {
                speakWord(tempWord);
            }
        } else {
            isTTSReady = false;
        }
    }

    /**
     * Stores into url, the field that getHomeURL and loadHome read.
     */
    public void setHomeURL(String url) {
        this.url = url;
    }

    public String getHomeURL() { return url; }

    /**
     * Starts from the platform default agent rather than the current one, so repeated calls, e.g.
     * after a login changes the user id, do not stack suffixes.
     */
    public void loadUserAgent() {
        getSettings().setUserAgentString(String.format("%s (%s)", WebSettings.getDefaultUserAgent(getContext()),
                MTYDataManager.getInstance(getContext()).getUserId()));
    }
}
