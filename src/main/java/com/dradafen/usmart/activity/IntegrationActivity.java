/*
 * Shows a help web page in a WebView with a loading dialog over it. onCreate sets up the WebView
 * and adds a client that opens the dialog when each page starts loading and closes it when loading
 * finishes, then loads the start page. The back key first closes the dialog if it is showing,
 * otherwise steps back through the page history, and leaves the screen once there is none.
 */
package com.dradafen.usmart.activity;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.util.Util;

public class IntegrationActivity extends BaseToolBarActivity {

    private WebView webview;
    private Dialog dialog;
    private TextView statusBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_integration);
        statusBar = (TextView) findViewById(R.id.status_bar);
        // Cancelable by the back key or a touch outside, so the user can dismiss it while a page
        // is still loading.
        dialog = new Dialog(this, R.style.my_wifi_list_dialog);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        webview = (WebView) findViewById(R.id.webview);
        // Pages are fetched from the network instead of the cache.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportZoom(true);
        webview.getSettings().setBuiltInZoomControls(true);
        // A wide viewport with overview mode lays pages out at their declared width and opens them
        // zoomed out to fit the screen.
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("wmy", "开始加载" + url);
                // Fires for every page start, including links followed inside the WebView, so each
                // new page shows the dialog.
                dialog.show();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("wmy", "完成加载" + url);
                if (url.contains("youtu")) {
                }
                // Guarded because the user may already have dismissed the dialog by the time
                // loading finishes.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                super.onPageFinished(view, url);
            }

        });
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.loadUrl("http://app-server.example/alexa_help/index.html");
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.presentation));
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntegrationActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key is consumed only when the WebView steps back; when the dialog is closed or the
        // screen finishes, the event still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!dialog.isShowing()) {
                if (webview.canGoBack()) {
                    webview.goBack();
                    return true;
                } else {
                    finish();
                }
            } else {
                dialog.dismiss();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // Makes the status bar translucent and sizes the placeholder view to its height.
    public void boolVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusbarHeight = Util.getStatusBarHeight(this);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusBar
                    .getLayoutParams();
            layoutParams.height = statusbarHeight;
            statusBar.setLayoutParams(layoutParams);
            statusBar.setVisibility(View.VISIBLE);
        } else {
            statusBar.setVisibility(View.GONE);
        }
    }
}
