/*
 * Plays videos from the YouTube iframe player inside a WebView that fills this layout. Loading
 * fills a raw HTML template with the player parameters as JSON; commands are sent afterwards as
 * javascript: URLs, and the page reports back by navigating to ytplayer URLs whose host names the
 * event and whose data query holds its value. The WebViewClient catches those URLs and turns them
 * into ready, state, error, play-until and time callbacks for a weakly held delegate, and each
 * time report also tracks which sentence of the set list is playing. Before the first onReady
 * report, loadVideo rebuilds the whole player; after it, loadVideo only swaps the video id in the
 * running page.
 */
package com.obviren.erc0127.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obviren.erc0127.R;
import com.obviren.erc0127.model.Sentence;
import com.obviren.erc0127.util.StringUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MTYYTPlayerView extends FrameLayout implements IObvirenPlayer {
    public MTYYTPlayerView(Context context) {
        super(context);
    }

    public MTYYTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Result type of playbackQualityForString.
     */
    public static enum YTPlaybackQuality {
        kYTPlaybackQualitySmall,
        kYTPlaybackQualityMedium,
        kYTPlaybackQualityLarge,
        kYTPlaybackQualityHD720,
        kYTPlaybackQualityHD1080,
        kYTPlaybackQualityHighRes,
        kYTPlaybackQualityAuto,
        kYTPlaybackQualityDefault,
        kYTPlaybackQualityUnknown
    }

    public static enum YTPlayerState {
        kYTPlayerStateUnstarted,
        kYTPlayerStateEnded,
        kYTPlayerStatePlaying,
        kYTPlayerStatePaused,
        kYTPlayerStateBuffering,
        kYTPlayerStateQueued,
        kYTPlayerStateUnknown
    }

    /**
     * The constant's name becomes the message of the Error passed to the delegate.
     */
    public static enum YTPlayerError {
        kYTPlayerErrorInvalidParam,
        kYTPlayerErrorHTML5Error,
        kYTPlayerErrorVideoNotFound,
        kYTPlayerErrorNotEmbeddable,
        kYTPlayerErrorUnknown
    }

    private static final String kYTPlayerAdUrlRegexPattern = "^http(s)://pubads.g.doubleclick.net/pagead/conversion/";
    private static final String kYTPlayerEmbedUrlRegexPattern = "^http(s)://(www.)youtube.com/embed/(.*)$";

    // JS Player Callbacks
    private static final String kYTPlayerCallbackOnReady = "onReady";
    /**
     * Matched against the host of ytplayer callback URLs in notifyDelegateOfYouTubeCallbackUrl.
     */
    private static final String kYTPlayerCallbackOnStateChange = "onStateChange";
    private static final String kYTPlayerCallbackOnPlaybackQualityChange = "onPlaybackQualityChange";
    private static final String kYTPlayerCallbackOnError = "onError";
    private static final String kYTPlayerCallbackOnYouTubeIframeAPIReady = "onYouTubeIframeAPIReady";
    private static final String kYTPlayerCallbackOnCheckTime = "onCheckTime";
    private static final String kYTPlayerCallbackOnPlayUntil = "onPlayUntil";

    // JS Player States
    private static final String kYTPlayerStateUnstartedCode = "-1";
    /**
     * Compared with the data query value of an onStateChange callback.
     */
    private static final String kYTPlayerStateEndedCode = "0";
    private static final String kYTPlayerStatePlayingCode = "1";
    private static final String kYTPlayerStatePausedCode = "2";
    private static final String kYTPlayerStateBufferingCode = "3";
    private static final String kYTPlayerStateCuedCode = "5";
    private static final String kYTPlayerStateUnknownCode = "unknown";

    // JS Player Playback Quality
    private static final String kYTPlaybackQualitySmallQuality = "small";
    private static final String kYTPlaybackQualityMediumQuality = "medium";
    private static final String kYTPlaybackQualityLargeQuality = "large";
    private static final String kYTPlaybackQualityHD720Quality = "hd720";
    private static final String kYTPlaybackQualityHD1080Quality = "hd1080";
    private static final String kYTPlaybackQualityHighResQuality = "highres";
    private static final String kYTPlaybackQualityAutoQuality = "auto";
    private static final String kYTPlaybackQualityDefaultQuality = "default";
    private static final String kYTPlaybackQualityUnknownQuality = "unknown";

    // JS Player Error
    private static final String kYTPlayerErrorInvalidParamErrorCode = "2";
    private static final String kYTPlayerErrorHTML5ErrorCode = "5";
    private static final String kYTPlayerErrorNotEmbeddableErrorCode = "101";
    private static final String kYTPlayerErrorVideoNotFoundErrorCode = "100";
    private static final String kYTPlayerErrorCannotFindVideoErrorCode = "105";

    /**
     * Replaced by a fresh instance on every load; JavaScript commands go to whichever instance is
     * current.
     */
    private WebView webView;
    /**
     * Set to true only by the onReady callback and never cleared, so once a player page has
     * reported ready, loadVideo keeps switching videos through setVideoId.
     */
    private boolean isReady;
    /**
     * Updated from state callbacks: playing sets it, paused and ended clear it, buffering leaves
     * it as it was.
     */
    private boolean isPlaying;

    private List<Sentence> sentences;
    private WeakReference<IObvirenPlayerDelegate> delegate;
    /**
     * Reused buffer for building javascript: URLs in evaluateJavaScript.
     */
    private StringBuilder sb = new StringBuilder();
    /**
     * Start position from loadVideo, passed unchanged as the startSeconds player variable in
     * initView.
     */
    private int startPos;
    private String videoId;

    private boolean loadWithPlayerParams(Map<String, Object> playerParams) {
        // Keys are the player event names and values are the handler function names written into
        // the JSON, so onError is routed to a handler named onPlayerError.
        Map<String, String> eventInfos = new HashMap<>();
        eventInfos.put(kYTPlayerCallbackOnReady, "onReady");
        eventInfos.put(kYTPlayerCallbackOnStateChange, "onStateChange");
        eventInfos.put(kYTPlayerCallbackOnPlaybackQualityChange, "onPlaybackQualityChange");
        eventInfos.put(kYTPlayerCallbackOnError, "onPlayerError");

        Map<String, Object> additionalPlayerParams = new HashMap<>();
        // Copies the caller's map so the defaults added below do not change it; events is always
        // overwritten, while height, width and playerVars are only filled in when absent.
        additionalPlayerParams.putAll(playerParams);

        if (!additionalPlayerParams.containsKey("height")) {
            additionalPlayerParams.put("height", "100%");
        }
        if (!additionalPlayerParams.containsKey("width")) {
            additionalPlayerParams.put("width", "100%");
        }
        additionalPlayerParams.put("events", eventInfos);
        if (!additionalPlayerParams.containsKey("playerVars")) {
            additionalPlayerParams.put("playerVars", new HashMap<String, Object>());
        }

        // Remove the existing webview to reset any previous state
        if (webView != null) {
            removeView(webView);
        }

        webView = newWebView();
        addView(webView);

        // This is the web view just added, since addView appends it as the last child.
        WebView currentWebView = (WebView) getChildAt(getChildCount() - 1);

        String htmlTemplate;
        try {
            // If the template cannot be read, false is returned with the new, empty web view
            // already in place.
            htmlTemplate = StringUtil.getStringFromInputStreamWithNL(getResources().openRawResource(R.raw.ytplayerview_iframe_player));
        } catch (IOException e) {
            return false;
        }
        // Every "%@" marker in the template is replaced by the parameters as one JSON object, for
        // example {"videoId":"abc","height":"100%",...}.
        String embedHTML = htmlTemplate.replace("%@", new JSONObject(additionalPlayerParams).toString());
        // The page is loaded with the player site's origin as its base URL, so relative references
        // in the template resolve against that site.
        currentWebView.loadDataWithBaseURL("https://www.youtube.com", embedHTML, "text/html", "UTF-8", null);
        return true;
    }

    public boolean loadWithVideoId(String videoId, Map<String, Object> playerVars) {
        if (playerVars == null) {
            // A null map becomes an empty one so the playerVars entry is always present in the
            // JSON.
            playerVars = Collections.emptyMap();
        }
        Map<String, Object> playerParams = new HashMap<>();
        playerParams.put("videoId", videoId);
        playerParams.put("playerVars", playerVars);

        return loadWithPlayerParams(playerParams);
    }

    /**
     * Ignores the context and only starts a fresh load with the given variables.
     */
    public void loadVideo(Context context, String videoId, Map<String, Object> playerVars) {
        loadWithVideoId(videoId, playerVars);
    }

    public void initView() {
        Map<String, Object> playerVars = new HashMap<>();
        // Settings used on every full reload, including inline playback, no controls, no autoplay
        // and large quality.
        playerVars.put("playsinline", "1");
        playerVars.put("controls", 0);
        playerVars.put("autoplay", 0);
        playerVars.put("showinfo", 0);
        playerVars.put("rel", 0);
        playerVars.put("cc_load_policy", 3);
        playerVars.put("iv_load_policy", 3);
        playerVars.put("vq", "large");
        playerVars.put("suggestedQuality", "large");
        playerVars.put("startSeconds", startPos);

        // A null id is sent as an empty string so the JSON always carries a videoId.
        loadWithVideoId(videoId == null ? "" : videoId, playerVars);
    }

    @Override
    public void loadVideo(Context context, String videoId, int pos) {
        this.videoId = videoId;
        startPos = pos;
        // After onReady the page already exists, so only the id is swapped and the delegate is
        // told at once that the player is ready; before it, the whole player is built with the new
        // id and start position.
        if (isReady) {
            evaluateJavaScript(String.format("setVideoId(\"%s\");", videoId));
            if (delegate != null && delegate.get() != null)
                delegate.get().onPlayerBecomeReady(this);
        } else {
            initView();
        }
    }

    @Override
    public boolean isReady() {
        return isReady;
    }

    @Override
    public void playUntilEndPos(int pos) {
        // Milliseconds become seconds with three decimals and a US locale so the decimal mark is
        // always a dot, e.g. 12345 gives playUntil(12.345);.
        String seconds = String.format(Locale.US, "%.3f", pos / 1000f);
        evaluateJavaScript(String.format("playUntil(%s);", seconds));
    }

    @Override
    public void pause(boolean manually) {
        // The manually flag does not change the command sent.
        evaluateJavaScript("pauseVideo();");
    }

    @Override
    public void seekTo(int time) {
        // Same conversion as playUntilEndPos: 1500 ms is sent as seekTo(1.500);.
        String seconds = String.format(Locale.US, "%.3f", time / 1000f);
        evaluateJavaScript(String.format("seekTo(%s);", seconds));
    }

    @Override
    public void release() {
        // Clearing the reference first means later callbacks from the stopping player find no
        // delegate and return early.
        this.delegate.clear();
        evaluateJavaScript("stopVideo();");
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public void playResume() {
        evaluateJavaScript("playResume();");
    }

    private void evaluateJavaScript(String str) {
        // Clearing the shared buffer keeps text from the previous command out of this one.
        sb.setLength(0);
        sb.append("javascript:").append(str);
        // Loading a javascript: URL runs the code in the current page instead of navigating away
        // from it.
        webView.loadUrl(sb.toString());
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (uri.getScheme().equals("ytplayer")) {
                MTYYTPlayerView.this.notifyDelegateOfYouTubeCallbackUrl(uri);
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                MTYYTPlayerView.this.getContext().startActivity(i);
                MTYYTPlayerView.this.pause(false);
            }
            return true;
        }
    };

    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            return true;
        }
    };

    @JavascriptInterface
    public WebView newWebView() {
        WebView newWebView = new WebView(getContext());
        newWebView.setWebViewClient(webViewClient);
        newWebView.setWebChromeClient(webChromeClient);
        newWebView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        newWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        newWebView.addJavascriptInterface(this, "android");
        WebSettings webSettings = newWebView.getSettings();

        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden where the setting
        // exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webSettings.setDisplayZoomControls(false);

        // Allow playback to start without a user gesture
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // Called by reflection; any failure is only printed, and the web view is still
                // returned with the default setting.
                Method s = WebSettings.class.getDeclaredMethod("setMediaPlaybackRequiresUserGesture", boolean.class);
                s.invoke(webSettings, false);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        return newWebView;
    }

    public static YTPlaybackQuality playbackQualityForString(String playbackQuality) {
        // Starts from Unknown, so any string not listed, including default and unknown, returns
        // kYTPlaybackQualityUnknown.
        YTPlaybackQuality quality = YTPlaybackQuality.kYTPlaybackQualityUnknown;
        if (playbackQuality.equals(kYTPlaybackQualitySmallQuality)) {
            quality = YTPlaybackQuality.kYTPlaybackQualitySmall;
        } else if (playbackQuality.equals(kYTPlaybackQualityMediumQuality)) {
            quality = YTPlaybackQuality.kYTPlaybackQualityMedium;
        } else if (playbackQuality.equals(kYTPlaybackQualityLargeQuality)) {
            quality = YTPlaybackQuality.kYTPlaybackQualityLarge;
        } else if (playbackQuality.equals(kYTPlaybackQualityHD720Quality)) {
            quality = YTPlaybackQuality.kYTPlaybackQualityHD720;
        } else if (playbackQuality.equals(kYTPlaybackQualityHD1080Quality)) {
            quality = YTPlaybackQuality.kYTPlaybackQualityHD1080;
        } else if (playbackQuality.equals(kYTPlaybackQualityHighResQuality)) {
            quality = YTPlaybackQuality.kYTPlaybackQualityHighRes;
        } else if (playbackQuality.equals(kYTPlaybackQualityAutoQuality)) {
            quality = YTPlaybackQuality.kYTPlaybackQualityAuto;
        }
        return quality;
    }

    private void notifyDelegateOfYouTubeCallbackUrl(Uri uri) {
        String action = uri.getHost();
        String data = null;

        if (uri.getQuery() != null) {
            data = uri.getQueryParameter("data");
        }

        if (action.equals(kYTPlayerCallbackOnReady)) {
            // Readiness is recorded before the delegate check so it holds even when no delegate is
            // set.
            isReady = true;
            if (delegate == null || delegate.get() == null)
                return;
            delegate.get().onPlayerBecomeReady(this);
        } else if (action.equals(kYTPlayerCallbackOnPlayUntil)) {
            if (delegate == null || delegate.get() == null)
                return;
            // Seconds from the page become milliseconds, e.g. 2.25 gives 2250.
            int pos = (int) (Float.parseFloat(data) * 1000);
            delegate.get().onPlayerPlayUntil(this, pos);
        } else if (action.equals(kYTPlayerCallbackOnStateChange)) {
            IObvirenPlayerDelegate.IObvirenPlayerState state = IObvirenPlayerDelegate.IObvirenPlayerState.kMTPlayerStateUnknown;
            // Maps the page's state code to the delegate's state; any unmatched code stays
            // unknown.
            if (data.equals(kYTPlayerStateEndedCode)) {
                isPlaying = false;
                state = IObvirenPlayerDelegate.IObvirenPlayerState.kMTPlayerStateEnded;
            } else if (data.equals(kYTPlayerStatePlayingCode)) {
                isPlaying = true;
                state = IObvirenPlayerDelegate.IObvirenPlayerState.kMTPlayerStatePlaying;
                // The playing report also carries the id of the video now playing, which replaces
                // the stored one.
                this.videoId = uri.getQueryParameter("videoId");
            } else if (data.equals(kYTPlayerStatePausedCode)) {
                isPlaying = false;
                state = IObvirenPlayerDelegate.IObvirenPlayerState.kMTPlayerStatePaused;
            } else if (data.equals(kYTPlayerStateBufferingCode)) {
                state = IObvirenPlayerDelegate.IObvirenPlayerState.kMTPlayerStateBuffering;
            } else if (data.equals(kYTPlayerStateCuedCode)) {
                // cued: state stays unknown
            } else if (data.equals(kYTPlayerStateUnstartedCode)) {
                state = IObvirenPlayerDelegate.IObvirenPlayerState.kMTPlayerStateUnstarted;
            }
            if (delegate == null || delegate.get() == null)
                return;
            delegate.get().onPlayerChangeToState(this, state);
        } else if (action.equals(kYTPlayerCallbackOnPlaybackQualityChange)) {
            // quality changes are ignored
        } else if (action.equals(kYTPlayerCallbackOnError)) {
            YTPlayerError errorReason = YTPlayerError.kYTPlayerErrorUnknown;
            if (data.equals(kYTPlayerErrorInvalidParamErrorCode)) {
                errorReason = YTPlayerError.kYTPlayerErrorInvalidParam;
            } else if (data.equals(kYTPlayerErrorHTML5ErrorCode)) {
                errorReason = YTPlayerError.kYTPlayerErrorHTML5Error;
            } else if (data.equals(kYTPlayerErrorNotEmbeddableErrorCode)) {
                errorReason = YTPlayerError.kYTPlayerErrorNotEmbeddable;
            } else if (data.equals(kYTPlayerErrorVideoNotFoundErrorCode)
                    || data.equals(kYTPlayerErrorCannotFindVideoErrorCode)) {
                errorReason = YTPlayerError.kYTPlayerErrorVideoNotFound;
            }
            if (delegate == null || delegate.get() == null)
                return;
            // The delegate receives the reason only as the enum name, e.g.
            // kYTPlayerErrorNotEmbeddable for code 101.
            Error error = new Error(errorReason.name());
            delegate.get().onPlayerReceivedError(error);
        } else if (action.equals(kYTPlayerCallbackOnCheckTime)) {
            if (delegate == null || delegate.get() == null)
                return;
            // A bad number or any exception from the delegate or checkSentence is swallowed, so
            // one bad report does not stop later ones; sentence tracking only runs when a delegate
            // is set.
            try {
                int pos = (int) (Float.parseFloat(data) * 1000);
                delegate.get().onPlayerCheckTime(pos);
                checkSentence(pos);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Keeps curSentenceIdx on the sentence whose start and end in milliseconds contain pos,
     * telling the delegate whenever it changes.
     */
    private void checkSentence(int pos) {
        if (sentences == null)
            return;
        boolean isChanged = false;
        // On the first report after setSentences the current sentence is taken from
        // curSentenceIdx, wrapped to 0 if out of range, and reported even if pos lies outside it;
        // an empty list makes get(0) throw, which the onCheckTime handler swallows.
        if (curSentence == null) {
            if (curSentenceIdx >= sentences.size())
                curSentenceIdx = 0;
            curSentence = sentences.get(curSentenceIdx);
            if (delegate != null && delegate.get() != null)
                delegate.get().onPlayerSentenceIdx(curSentenceIdx);
        }
        if (pos >= curSentence.getVideoStart() && pos <= curSentence.getVideoEnd())
            return;
        // Searches forward from the current sentence when pos is past its end and backward
        // otherwise, taking the first one that contains pos. With sentences 0–2000 and 2500–4000
        // at index 0, pos 3000 moves to index 1, while pos 2200 falls in the gap and leaves index
        // 0.
        if (pos > curSentence.getVideoEnd()) {
            for (int i = curSentenceIdx + 1; i < sentences.size(); i++) {
                Sentence sentence = sentences.get(i);
                if (pos >= sentence.getVideoStart() && pos <= sentence.getVideoEnd()) {
                    curSentenceIdx = i;
                    curSentence = sentence;
                    isChanged = true;
                    break;
                }
            }
        } else {
            for (int i = curSentenceIdx - 1; i >= 0; i--) {
                Sentence sentence = sentences.get(i);
                if (pos >= sentence.getVideoStart() && pos <= sentence.getVideoEnd()) {
                    curSentenceIdx = i;
                    curSentence = sentence;
                    isChanged = true;
                    break;
                }
            }
        }
        if (isChanged) {
            if (delegate != null && delegate.get() != null)
                delegate.get().onPlayerSentenceIdx(curSentenceIdx);
        }
    }

    /**
     * Null until checkSentence first resolves it; setSentences resets it together with
     * curSentenceIdx.
     */
    Sentence curSentence;
    int curSentenceIdx = 0;

    /**
     * Holds the delegate weakly, so this view does not keep it alive; callbacks stop reaching it
     * once it is collected.
     */
    @Override
    public void setDelegate(IObvirenPlayerDelegate delegate, Handler handler) {
        // handler is not used; callbacks arrive from the webView
        this.delegate = new WeakReference<>(delegate);
    }

    @Override
    public void setSentences(List<Sentence> sentences) {
        // Resetting the index and clearing the current sentence makes the next time report start
        // from the first sentence and report index 0.
        this.sentences = sentences;
        this.curSentenceIdx = 0;
        this.curSentence = null;
    }
}
