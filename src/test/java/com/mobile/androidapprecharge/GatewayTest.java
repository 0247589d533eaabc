/*
 * Tests WebViewActivity2, the payment screen opened with url and tId extras. The page URL loads
 * into the WebView. The JavaScript bridge registered as Interface reports an outcome, which
 * becomes a status dialog with its own icon and with details for that transaction id, or a toast
 * when the backend has no such transaction. GatewayWebViewClient keeps http and https links in the
 * page and sends other schemes to an intent. Back walks the WebView's history before it closes the
 * screen.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.shivaypay.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GatewayTest extends AppTestBase {
    /**
     * The URL is only handed to the WebView and checked as its last loaded URL; the test fetches
     * no page content.
     */
    static final String PAGE = "https://pay.example.com/upi/checkout";

    private WebViewActivity2 open(String transactionId) {
        Intent intent = new Intent(app, WebViewActivity2.class).putExtra("url", PAGE).putExtra("tId", transactionId);
        return Robolectric.buildActivity(WebViewActivity2.class, intent).setup().get();
    }

    private static WebViewActivity2.PaymentJsBridge bridge(WebViewActivity2 gateway) {
        // The bridge is taken from the WebView's registered JavaScript interfaces under the name
        // Interface, so a test can call it as the page's script would.
        return (WebViewActivity2.PaymentJsBridge) shadowOf((WebView) gateway.findViewById(R.id.webView)).getJavascriptInterface("Interface");
    }

    /** Waits for the status dialog; returns it with the drawable id of its icon checked. */
    private static AlertDialog statusDialog(int icon) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The icon is compared by the drawable resource it was created from.
        assertEquals(icon, shadowOf(((ImageView) dialog.findViewById(R.id.imgLogo)).getDrawable()).getCreatedFromResId());
        return dialog;
    }

    @Test
    public void paymentResponseShowsTransactionAndOkCloses() {
        WebViewActivity2 gateway = open("G1001");
        WebView webView = gateway.findViewById(R.id.webView);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // The amount, transaction id and date asserted below are not among this call's arguments;
        // they belong to transaction G1001.
        bridge(gateway).paymentResponse("SUCCESS", "ORD1", "T1");
        AlertDialog dialog = statusDialog(R.drawable.ic_success2);
        // The amount shows the rupee sign, then a space, then two decimals.
        assertEquals("\u20B9 250.00", ((TextView) dialog.findViewById(R.id.tv_amount)).getText().toString());
        assertEquals("UPI881001", ((TextView) dialog.findViewById(R.id.tv_transaction_id)).getText().toString());
        assertEquals("2026-12-03 10:15", ((TextView) dialog.findViewById(R.id.tvDate)).getText().toString());
        assertEquals("Payment received", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.bttnOK).performClick();
        assertTrue(gateway.isFinishing());
    }

    @Test
    public void otherOutcomesShowTheirIconOrToast() {
        // A paymentError call leads to the fail icon.
        bridge(open("G1002")).paymentError("declined");
        statusDialog(R.drawable.ic_fail_emp);
        // Reset between cases makes statusDialog wait for the new dialog rather than find the
        // previous one.
        ShadowAlertDialog.reset();
        bridge(open("G1003")).paymentResponse("PENDING", "ORD3", "T3");
        statusDialog(R.drawable.ic_pending);

        ShadowAlertDialog.reset();
        // For an unknown transaction id the screen shows a toast, opens no dialog and stays open.
        WebViewActivity2 unknown = open("G9999");
        bridge(unknown).paymentResponse("SUCCESS", "ORD9", "T9");
        waitFor(() -> "Transaction not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(unknown.isFinishing());
    }

    @Test
    public void linksStayInPageAndBackWalksHistory() {
        WebViewActivity2 gateway = open("G1001");
        WebView webView = gateway.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The screen installs GatewayWebViewClient, so the link checks below go through its URL
        // rules.
        assertTrue(client instanceof GatewayWebViewClient);
        // Finishing the page load hides the progress bar.
        client.onPageFinished(webView, PAGE);
        assertEquals(View.GONE, gateway.findViewById(R.id.progressBar).getVisibility());

        client.shouldOverrideUrlLoading(webView, "https://pay.example.com/upi/bank");
        assertEquals("https://pay.example.com/upi/bank", shadowOf(webView).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "upi://pay?pa=shop@bank&am=250");
        Intent upi = shadowOf(gateway).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, upi.getAction());
        assertEquals("upi://pay?pa=shop@bank&am=250", upi.getDataString());

        shadowOf(webView).pushEntryToHistory(PAGE); // the page engine's part: it keeps the history
        shadowOf(webView).pushEntryToHistory("https://pay.example.com/upi/bank");
        // With two history entries, back calls goBack once instead of finishing the screen.
        gateway.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(gateway.isFinishing());
        // The toolbar's home item finishes the screen even while the WebView still has history.
        shadowOf(gateway).clickMenuItem(android.R.id.home);
        assertTrue(gateway.isFinishing());
    }
}
