/*
 * WebView client for the dashboard's startup banner. It sends links that are not http or https to
 * other apps through an ACTION_VIEW intent and loads web links in place.
 */
package com.mobile.androidapprecharge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

class PaymentLinkWebViewClient extends Dashboard.PageWebViewClient {

    private final Dashboard dashboard;

    PaymentLinkWebViewClient(Dashboard dashboard) {
        // PageWebViewClient is an inner class, so its constructor needs the enclosing Dashboard
        // instance as the outer reference.
        dashboard.super();
        this.dashboard = dashboard;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        System.out.println(url);
        // A link such as tel:12345 is opened by whatever app handles its scheme.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            Uri uriUrl = Uri.parse(url);
            final Intent upiPayIntent = new Intent(Intent.ACTION_VIEW);
            upiPayIntent.setData(uriUrl);
            dashboard.startActivity(upiPayIntent);
            return true;
        } else
            view.loadUrl(url);
        return true;
    }
}
