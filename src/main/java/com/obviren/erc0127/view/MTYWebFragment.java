/*
 * Shows a web page in a fragment: the target URL and an SSO flag come from the creation arguments
 * or the saved state, a single MTYWebView is created inside the layout's container the first time
 * a view is requested, and the home page is loaded into it with the app's version code as a
 * request header. The inflated view is kept and reused when the fragment's view is recreated, so
 * the web view and its loaded page survive. Back presses are offered to the last web view in the
 * container, which consumes them while it has history to go back to.
 */
package com.obviren.erc0127.view;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.obviren.erc0127.R;
import com.obviren.erc0127.network.MTYObvirenAPI;

import java.util.HashMap;
import java.util.Map;

public class MTYWebFragment extends Fragment {
    private View rootView;
    private FrameLayout webViewContainer;
    private String homeURL;
    private boolean sendUserSso;
    private int versionCode;

    public MTYWebFragment() {
    }

    /**
     * Stores both values under the same keys that onCreateView reads and onSaveInstanceState
     * writes, so they survive recreation.
     */
    public static MTYWebFragment newInstance(String loadHomeURL, boolean useUserSso) {
        MTYWebFragment w = new MTYWebFragment();
        Bundle args;
        args = new Bundle();
        args.putString("homeURL", loadHomeURL);
        args.putBoolean("sendUserSso", useUserSso);

        w.setArguments(args);
        return w;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        Bundle savedArgs;
        // use saved args if restored
        savedArgs = savedInstanceState == null ? getArguments() : savedInstanceState;
        // Read on every call, so a restored state takes priority over the creation arguments;
        // missing values fall back to null and false.
        homeURL = savedArgs.getString("homeURL", null);
        sendUserSso = savedArgs.getBoolean("sendUserSso", false);

        // The first call builds the view, reads the version code and loads the home page; later
        // calls return the same view without reloading, keeping the page and its history.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mty_web_fragment, container, false);
            webViewContainer = rootView.findViewById(R.id.container);

            MTYWebView webView = new MTYWebView(getActivity());
            webView.setNewTabForLink(true);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            webViewContainer.addView(webView, params);
            versionCode = 0;
            try {
                versionCode = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException nnfe) {
                // versionCode stays 0
            }

            loadHome();
        } else {
            // if the base fragment already has a view, remove
            // as it may already have a parent
            container.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("homeURL", homeURL);
        outState.putBoolean("sendUserSso", sendUserSso);
    }

    // Load the home page in the last child of webViewContainer
    public void loadHome() {
        // Does nothing until onCreateView has added the web view; the last child is used because
        // it is the one on top of the container.
        if (webViewContainer != null && webViewContainer.getChildCount() > 0) {
            MTYWebView currentWebView = (MTYWebView) webViewContainer.getChildAt(webViewContainer.getChildCount() - 1);
            currentWebView.clearCache(true);
            currentWebView.clearHistory();
            String path = homeURL;
            // A relative home path is joined to the API server, e.g. "/home" becomes the server
            // string followed by "/home"; absolute URLs are used as given.
            if (path.startsWith("/")) {
                path = String.format("%s%s", MTYObvirenAPI.getServer(), path);
            }
            Map<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("mty_version", String.valueOf(versionCode));
            // The version header is only sent on the plain load; the SSO branch loads the path
            // without these extra headers.
            if (!sendUserSso)
                currentWebView.loadUrl(path, extraHeaders);
            else
                currentWebView.loadUrlWithSSO(path);
        }
    }

    /**
     * True only when the container exists and its top web view has back history.
     */
    public boolean canGoBack() {
        if (webViewContainer != null)
            // Get last webView that's currently in container
            return ((WebView) webViewContainer.getChildAt(webViewContainer.getChildCount() - 1)).canGoBack();
        return false;
    }

    /**
     * Expects the container to exist and hold a web view, so call it after canGoBack returns true,
     * as onBackPressed does.
     */
    public void historyBack() {
        WebView webView = (WebView) webViewContainer.getChildAt(webViewContainer.getChildCount() - 1);
        webView.goBack();
    }

    /**
     * Returns true when the press was used for web history, false to let the caller handle it.
     */
    public boolean onBackPressed() {
        if (canGoBack()) {
            historyBack();
            return true;
        }
        return false;
    }
}
