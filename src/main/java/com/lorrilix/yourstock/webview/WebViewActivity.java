/*
 * Shows one web page in a WebView inside the activity, with a title bar, optional back and forward
 * buttons and optional ads. onCreate reads every setting from the starting Intent once. pageUrl
 * and pageTitle are the only hooks for subclasses. adsEnabled, fixed in onCreate, decides whether
 * the lifecycle callbacks pass pause, resume and destroy on to the AdManager, so the ad calls
 * follow the activity's own lifecycle order.
 */
package com.lorrilix.yourstock.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorrilix.largefontsingaporestock.R;

import ads.AdManager;

/**
 * Shows one page. Extras: url, company (the title), enableAdmob, isJavaScript and
 * buttonLayoutVisibility; a missing flag takes the value MainLargeActivity.openUrl passes (no ads,
 * JavaScript on, no buttons). Subclasses started without extras override pageUrl and pageTitle.
 */
public class WebViewActivity extends Activity {
    /**
     * Set once in onCreate and never changed afterwards; while it is false, adManager stays null
     * and no lifecycle method touches it.
     */
    private boolean adsEnabled;
    private AdManager adManager;
    private WebView webView;

    protected String pageUrl() {
        return getIntent().getStringExtra("url");
    }

    protected String pageTitle() {
        return getIntent().getStringExtra("company");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Intent intent = getIntent();
        adsEnabled = intent.getBooleanExtra("enableAdmob", false);

        ((TextView) findViewById(R.id.tvTitle)).setText(pageTitle());
        // The button row is hidden unless the extra is true, so onBack and onForward can only be
        // reached when a caller asks for it.
        if (!intent.getBooleanExtra("buttonLayoutVisibility", false)) {
            findViewById(R.id.llButtons).setVisibility(View.GONE);
        }

        webView = findViewById(R.id.webView);
        // Links open in this WebView rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // JavaScript defaults to on when the extra is absent, while ads and buttons default to
        // off.
        webView.getSettings().setJavaScriptEnabled(intent.getBooleanExtra("isJavaScript", true));
        // Goes through pageUrl rather than the extra directly, so a subclass override decides what
        // loads.
        webView.loadUrl(pageUrl());

        if (adsEnabled) {
            adManager = new AdManager(this);
            adManager.start();
        }
    }

    /**
     * Takes a View so a layout onClick attribute can name it; it moves through this WebView's own
     * history only.
     */
    public void onBack(View view) {
        webView.goBack();
    }

    public void onForward(View view) {
        webView.goForward();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adsEnabled) {
            adManager.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adsEnabled) {
            adManager.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adsEnabled) {
            adManager.resume();
        }
    }
}
