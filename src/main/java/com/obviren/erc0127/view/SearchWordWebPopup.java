/*
 * Shows a dialog holding a WebView that loads a dictionary search page for a word and keeps a
 * progress dialog up while the page is loading. When the user confirms, a script scrapes the
 * searched word and its first meanings from the page and passes them to a delegate held weakly.
 * Windows the page opens get a fresh WebView added on top in the same container. search() loads
 * the page and shows the dialog, and the delegate field is only assigned by setDelegate.
 */
package com.obviren.erc0127.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obviren.erc0127.R;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.util.LayoutUtil;

import org.json.JSONException;
import org.json.JSONTokener;

import java.lang.ref.WeakReference;

public class SearchWordWebPopup extends Dialog {

    /**
     * The callback receives the scraped word and a comma-joined meaning string.
     */
    public interface Delegate {
        void onSearchWordWebPopupAddPocketWord(String word, String meaning);
    }

    /**
     * Setting a plain WebViewClient makes links load inside the WebView instead of handing them to
     * an external browser.
     */
    WebViewClient webViewClient = new WebViewClient();
    WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The new WebView is added last to the FrameLayout, so it draws over the earlier ones.
            // Passing it through the transport and sending the message completes the page's window
            // request. Returning true tells WebView that a window was supplied.
            WebView newWebView = newWebView();
            webViewContainer.addView(newWebView);
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
            resultMsg.sendToTarget();

            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The progress dialog shows while any page is below 100 and is dismissed at 100. Both
            // the main view and popup views share this client. Any exception from showing or
            // dismissing is ignored so it cannot leave the callback.
            try {
                if (newProgress >= 100) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                else {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            }
            catch (Exception e) {

            }
        }


    };

    /**
     * Saving and search() act only on this first WebView, not on popup windows.
     */
    private final WebView webView;
    /**
     * A weak reference lets the dialog avoid keeping the delegate alive.
     */
    private WeakReference<Delegate> delegate;
    private FrameLayout webViewContainer;
    private ProgressDialog progressDialog;

    public SearchWordWebPopup(Context context) {
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

        View root = getLayoutInflater().inflate(R.layout.search_word_web_popup, null);

        webViewContainer = root.findViewById(R.id.webview_container);
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_TRADITIONAL);
        progressDialog.setMessage("페이지 로딩중 입니다.");

        webView = newWebView();
        webViewContainer.addView(webView);

        setContentView(root);

        root.findViewById(R.id.btn_close).setOnClickListener(v-> {
            dismiss();
        });

        root.findViewById(R.id.btn_confirm).setOnClickListener(v-> {
            didClickSave();
        });

    }

    /**
     * The script returns the text "word=meaning", which the callback splits at the first '='.
     */
    private void didClickSave() {
        // Reads the searched word and up to three meanings from the page as "word=meaning"
        String script = "(function () {" +
            "var word = document.getElementById('ac_input').value;" +
            "var meaning = '';" +
            "var meanList = document.getElementsByClassName('mean');" +
            "for (var i = 0; i < Math.min(3, meanList.length); i++) {" +
                "if (meaning.length > 0) { meaning += ', '; }; " +
                "var wc = meanList[i].getElementsByClassName(\"word_class\");" +
                "if (wc != null && wc != undefined && wc.length > 0) {" +
                "   wc[0].parentNode.removeChild(wc[0]);" +
                "};" +
                "meaning += meanList[i].innerText; " +
            "} " +
            "return word + '=' + meaning; })();";

        // The script result arrives JSON-encoded, so a string comes back wrapped in double quotes
        // and escaped: decoding turns "\"run=move fast\"" into run=move fast.
        webView.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // Results shorter than two characters count as no word. If JSON decoding fails, s
                // keeps its raw form.
                if (s != null && s.length() > 1) {
                    try {
                        s = new JSONTokener(s).nextValue().toString();
                    } catch (JSONException e) {
                    }
                    // The split happens at the first '=', so a meaning containing '=' stays whole.
                    // For example, "run=move fast, go" gives the word "run" and the meaning "move
                    // fast, go". When the '=' is first or missing (i of 0 or -1), the code
                    // complains instead.
                    int i = s.indexOf('=');
                    if (i > 0) {
                        String word = s.substring(0, i);
                        String meaning = s.substring(i+1, s.length());

                        if (word.length() > 0) {
                            // The dialog closes only after a delegate has received the word. With
                            // the delegate gone, the dialog stays open.
                            if (delegate.get() != null) {
                                delegate.get().onSearchWordWebPopupAddPocketWord(word, meaning);
                                dismiss();
                            }
                        }
                    } else {
                        LayoutUtil.complain(getContext(), "저장할 단어가 없습니다.");
                    }
                } else {
                    LayoutUtil.complain(getContext(), "저장할 단어가 없습니다.");
                }
            }
        });
    }

    /**
     * Popup windows reuse the same two client objects, so their progress also drives the shared
     * progress dialog.
     */
    private WebView newWebView() {
        WebView res = new WebView(getContext());
        res.setWebViewClient(webViewClient);
        res.setWebChromeClient(webChromeClient);
        res.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        res.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = res.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");

        webSettings.setJavaScriptEnabled(true);
        // Together, these three settings let page scripts open windows, which then reach
        // onCreateWindow.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setBuiltInZoomControls(true);

        // The display-zoom setting is only called from HONEYCOMB upward. It keeps pinch zoom while
        // hiding the on-screen zoom buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }

        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // The mixed-content mode is set only from LOLLIPOP upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        return res;

    }

    public void search(String word) {
        search(word, true);
    }

    /**
     * Passing false hides the confirm button. Nothing here makes it visible again, so later
     * searches on the same instance keep it hidden.
     */
    public void search(String word, boolean withDoneButton) {
        if (!withDoneButton) {
            findViewById(R.id.btn_confirm).setVisibility(View.GONE);
        }

        // With a null word the default page loads. Otherwise the data manager builds the search
        // URL for the word.
        String url = "https://m.endic.naver.com";

        if (word != null) {
            url = MTYDataManager.getInstance(getContext()).getSearchUrl(word);

        }

        webView.loadUrl(url);

        show();
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }


}
