/*
 * Hosts a UPI payment page in a WebView, taking the page URL and a transaction id from the
 * launching intent. The page reports its outcome by calling paymentResponse or paymentError on the
 * object registered as Interface. Both methods only log what the page passes and then ask the
 * server for the status through checkTransactionStatus. handleStatusResponse parses the XML reply
 * and shows a non-cancelable dialog with amount, id, date and a status icon for Success, Failure
 * or Pending, or a toast for any other status. The dialog's OK closes the activity.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.shivaypay.app.R;

import java.io.ByteArrayInputStream;
import java.util.Timer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WebViewActivity2 extends AppCompatActivity {

    WebView webView;
    Timer timer = new Timer();
    /**
     * Read from the intent extra "url" in onCreate and loaded into the WebView.
     */
    String paymentUrl = "";
    /**
     * Read from the intent extra "tId" and sent as requestid in every status check.
     */
    String transactionId = "";
    ProgressBar progressBar;

    /**
     * Holds the status dialog so that its OK handler can dismiss it.
     */
    AlertDialog dialog;

    private static final String logTag = Rechargehistory.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);

        getSharedPreferences("MyPrefs", MODE_PRIVATE);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        // getStringExtra gives null for a missing extra, so either field can be null after this.
        paymentUrl = getIntent().getStringExtra("url");
        transactionId = getIntent().getStringExtra("tId");

        setTitle("UPI Gateway");

        System.out.println(transactionId);

        webView.setWebViewClient(new PageLoadWebViewClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript must be on for the page to call the Interface bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        // Sends this fixed mobile Chrome user agent in place of the WebView default.
        String userAgent = "Mozilla/5.0 (Linux; Android 4.4.4; One Build/KTU84L.H4) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/36.0.1985.135 Mobile Safari/537.36";
        webView.getSettings().setUserAgentString(userAgent);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        System.out.println(paymentUrl);

        webView.loadUrl(paymentUrl);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        // Exposes a PaymentJsBridge to page scripts as window.Interface; only its methods marked
        // @JavascriptInterface can be called from the page.
        webView.addJavascriptInterface(new PaymentJsBridge(), "Interface");
        // Replaces the client set above
        webView.setWebViewClient(new GatewayWebViewClient(this));
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's own history and leaves the activity only when
        // there is none left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Page JavaScript calls these methods, and the WebView runs them on a background thread rather
     * than the main thread.
     */
    public class PaymentJsBridge {

        @JavascriptInterface
        public void paymentResponse(String txnStatus, String orderId, String txnId) {
            Log.i(logTag,txnStatus);
            Log.i(logTag,orderId);
            Log.i(logTag,txnId);

            checkTransactionStatus();

            System.out.println("Status: " + txnStatus + ", Order ID: " + orderId + ", Txn ID: ");
        }

        @JavascriptInterface
        public void paymentError(String errorMessage) {
            Log.i(logTag,errorMessage);

            checkTransactionStatus();
            System.out.println("errorMessage " + errorMessage);
        }
    }

    /**
     * Sends a GET to updategatewaytrn.aspx with transactionId as requestid and passes the reply to
     * handleStatusResponse. A transport error shows a toast, as does an exception while building
     * or starting the task.
     */
    private void checkTransactionStatus(){
        try {
            String FEED_URL = ApiConfig.getBaseUrl(getApplicationContext()) + "updategatewaytrn.aspx?requestid=" + transactionId;
            System.out.println("OUTPUT:........" + FEED_URL);
            GetRequestTask newTask = new GetRequestTask(this, FEED_URL, new ResponseCallback() {
                @Override
                public void onSuccess(String responseData) {
                    handleStatusResponse(responseData);
                }

                @Override
                public void onError() {
                    Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
                }
            });
            newTask.execute();
        } catch (Exception ex) {
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
        }
    }
    /**
     * Reads status and message from the first data element. Success, Failure and Pending each read
     * trnid, trnamt and trndate and show the status dialog; any other status shows the message in
     * a toast. A missing tag makes getXmlValue throw, which is printed and shows nothing, and a
     * reply with no data element also shows nothing.
     */
    private void handleStatusResponse(String result) {
        try {
            System.out.println(result);
            try
            {
                DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
                DocumentBuilder db=dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(new ByteArrayInputStream( result.getBytes())));
                doc.getDocumentElement().normalize();
                NodeList listOfPersons = doc.getElementsByTagName("data");
                if (listOfPersons.getLength() > 0) {
                    Node firstPersonNode = listOfPersons.item(0);
                    Element firstPersonElement = (Element)firstPersonNode;
                    String strstatus = getXmlValue("status", firstPersonElement);
                    String strmessage = getXmlValue("message", firstPersonElement);
                    if (strstatus.equals("Success")) {

                        String trnid = getXmlValue("trnid", firstPersonElement);
                        String trnamt = getXmlValue("trnamt", firstPersonElement);
                        String trndate = getXmlValue("trndate", firstPersonElement);
                        showStatusDialog(strmessage,trnamt,trnid,trndate,strstatus);
                        System.out.println("outpauttt------" + strmessage);

                    } else if (strstatus.equals("Failure")) {
                        String trnid = getXmlValue("trnid", firstPersonElement);
                        String trnamt = getXmlValue("trnamt", firstPersonElement);
                        String trndate = getXmlValue("trndate", firstPersonElement);
                        showStatusDialog(strmessage,trnamt,trnid,trndate,strstatus);

                    } else if (strstatus.equals("Pending")) {
                        String trnid = getXmlValue("trnid", firstPersonElement);
                        String trnamt = getXmlValue("trnamt", firstPersonElement);
                        String trndate = getXmlValue("trndate", firstPersonElement);
                        showStatusDialog(strmessage,trnamt,trnid,trndate,strstatus);
                    }else {
                        Toast.makeText(getApplicationContext(), strmessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    public class PageLoadWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Keeps every link inside this WebView by loading the URL here and returning true.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the loading bar once a page has finished.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the result dialog. amount1 gets the rupee sign and a space in front, so 100 shows as
     * that sign followed by 100. The icon is chosen by status, ignoring case; any other status
     * keeps the layout's own image.
     */
    private void showStatusDialog(String messagetxt, String amount1, String Trasid, String Date,String status) {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        Rect displayRectangle = new Rect();
        Window window = this.getWindow();

        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.upi_success_gateway, viewGroup, false);

        TextView amount = dialogView.findViewById(R.id.tv_amount);
        amount.setText("\u20B9 "+amount1);

        TextView tv_transaction_id = dialogView.findViewById(R.id.tv_transaction_id);
        tv_transaction_id.setText(Trasid);

        TextView message = dialogView.findViewById(R.id.message);
        message.setText(messagetxt);

        TextView date = dialogView.findViewById(R.id.tvDate);
        date.setText(Date);

        final ImageView statusImage = dialogView.findViewById(R.id.imgLogo);

        if(status.equalsIgnoreCase("Success")){
            statusImage.setImageResource(R.drawable.ic_success2);

        }else if (status.equalsIgnoreCase("Failure")){
            statusImage.setImageResource(R.drawable.ic_fail_emp);

        }else if (status.equalsIgnoreCase("Pending")){
            statusImage.setImageResource(R.drawable.ic_pending);


        }
        Button button_positive = dialogView.findViewById(R.id.bttnOK);
        // Not cancelable, so OK, which finishes the activity, is the only way to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity2.this,R.style.NewDialog);
        builder.setCancelable(false);
        builder.setView(dialogView);
        dialog = builder.create();
        dialog.show();
        button_positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns the text of the first child of the first tag element, or an empty string when that
     * element has no children. If the tag is absent, item(0) is null and a NullPointerException is
     * thrown.
     */
    private static String getXmlValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodes.item(0);
        String value = "";
        if (node != null)
            value = nodes.item(0).getNodeValue();
        return value;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the menu adds no entries of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and closes the screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }
}
