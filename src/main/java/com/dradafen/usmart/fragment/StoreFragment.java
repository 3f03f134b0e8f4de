/*
 * Loads the shop URL into a WebView with JavaScript on and pages fitted to the screen width. It
 * publishes itself in storeFragment while its view exists, so other code can reach webview.
 */
package com.dradafen.usmart.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dradafen.usmart.R;
import com.dradafen.usmart.bean.HttpURL;

/**
 * The Shop tab: the web store in a WebView that keeps its links inside (Back goes back in it).
 */
public class StoreFragment extends Fragment {

    public static StoreFragment storeFragment;
    public WebView webview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_store, container, false);
        webview = (WebView) v.findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setUseWideViewPort(true);
        // Wide viewport together with overview mode lays the page out at its declared width and
        // zooms out to fit the screen.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(HttpURL.SHOP);
        storeFragment = this;
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared here so the static field never points at a fragment whose WebView is gone.
        storeFragment = null;
    }
}
