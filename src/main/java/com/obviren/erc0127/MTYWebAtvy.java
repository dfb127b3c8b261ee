package com.obviren.erc0127;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obviren.erc0127.view.MTYWebFragment;
import com.obviren.erc0127.view.MTYWebView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 웹 화면. Extras: url (+ title); isPost + postParam ("a=1&b=2", sent as a POST); fileId +
 * baseURL (a raw page such as the start guide, with isStartGuide: no toolbar); isNewTabForLink
 * (the page's links open new web screens, through MTYWebFragment); isHistoryEnabled (default
 * true: back walks the page history first); sendUserSso (the page is loaded with the user's SSO);
 * isSingleWebPage (one page: back closes at once). The page closes this screen with
 * obviren://finish.
 */
public class MTYWebAtvy extends AppCompatActivity {
    private MTYWebFragment webFragment;
    private MTYWebView webView;
    private boolean isHistoryEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mty_web);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        int fileId = intent.getIntExtra("fileId", 0);
        boolean isPost = intent.getBooleanExtra("isPost", false);
        boolean sendUserSso = intent.getBooleanExtra("sendUserSso", false);
        boolean isNewTabForLink = intent.getBooleanExtra("isNewTabForLink", false);
        isHistoryEnabled = intent.getBooleanExtra("isHistoryEnabled", true)
                && !intent.getBooleanExtra("isSingleWebPage", false);

        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        String title = intent.getStringExtra("title");
        actionBar.setTitle(title != null ? title : "");
        if (intent.getBooleanExtra("isStartGuide", false)) {
            actionBar.hide();
        }

        if (fileId == 0 && !isPost && isNewTabForLink) {
            // The fragment's web view opens the page's links in new web screens.
            webFragment = MTYWebFragment.newInstance(url, sendUserSso);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.webview_container, webFragment).commitNow();
            return;
        }

        webView = new MTYWebView(this);
        webView.setNewTabForLink(isNewTabForLink);
        FrameLayout container = findViewById(R.id.webview_container);
        container.addView(webView);
        if (fileId != 0) {
            webView.loadWebView(null, intent.getStringExtra("baseURL"), fileId);
        } else if (isPost) {
            webView.postUrlWithParam(url, parseParams(intent.getStringExtra("postParam")));
        } else if (sendUserSso) {
            webView.loadUrlWithSSO(url);
        } else {
            webView.loadWebView(url, null, 0);
        }
    }

    private static Map<String, String> parseParams(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return params;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isHistoryEnabled) {
            if (webFragment != null && webFragment.onBackPressed()) {
                return;
            }
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                return;
            }
        }
        super.onBackPressed();
    }
}
