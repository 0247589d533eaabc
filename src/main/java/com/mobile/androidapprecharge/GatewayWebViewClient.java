/*
 * Lets the gateway's WebView load http and https links through the parent page-load client, and
 * hands links with any other scheme to another app as an ACTION_VIEW intent.
 */
package com.mobile.androidapprecharge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

class GatewayWebViewClient extends WebViewActivity2.PageLoadWebViewClient {

    private final WebViewActivity2 activity;

    GatewayWebViewClient(WebViewActivity2 activity) {
        // PageLoadWebViewClient is an inner class of WebViewActivity2, so its constructor needs an
        // enclosing instance, which activity.super() supplies.
        activity.super();
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("https://") || url.startsWith("http://")) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        // upi:, intent: and other app links go to the app that handles them
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}
