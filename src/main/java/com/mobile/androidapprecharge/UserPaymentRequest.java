/*
 * Shows the signed-in user's payment requests in a list. onCreate binds an adapter to the requests
 * list and starts a refresh. refreshRequests POSTs the saved password to getpayrequest.aspx, with
 * the username in the query string. showRequests turns each Recharge element of the XML reply into
 * a PaymentRequest and hands the list back to the adapter. A network failure shows an Error! toast
 * and leaves the list as it was.
 */
package com.mobile.androidapprecharge;

import static com.mobile.androidapprecharge.PaymentRequestAdapter.getXmlValue;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.shivaypay.app.R;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UserPaymentRequest extends AppCompatActivity {
    SharedPreferences prefs;
    ArrayList<PaymentRequest> requests = new ArrayList<>();
    PaymentRequestAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_payment_request);
        // Username and Password are read from the MyPrefs store that sign-in fills.
        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        // The adapter gets the same list object that showRequests clears and refills in place.
        adapter = new PaymentRequestAdapter(this, R.layout.payment_request_row, requests, this);
        ((ListView) findViewById(R.id.lvRequests)).setAdapter(adapter);
        refreshRequests();
    }

    public void refreshRequests() {
        try {
            // The username is percent-encoded, so a name such as a&b reaches the server as one
            // value instead of adding a query parameter.
            String url = ApiConfig.getBaseUrl(getApplicationContext()) + "getpayrequest.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8");
            new PostRequestTask(this, url, ApiConfig.passwordParam(prefs.getString("Password", null)), new ResponseCallback() {
                @Override
                public void onSuccess(String result) {
                    showRequests(result);
                }

                @Override
                public void onError() {
                    Toast.makeText(UserPaymentRequest.this, "Error!", Toast.LENGTH_SHORT).show();
                }
            }).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showRequests(String result) {
        // The list is cleared first, so a refresh replaces the old rows instead of adding to them.
        requests.clear();
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(result.getBytes())));
            // Each Recharge element becomes one row; a reply with none of them leaves the list
            // empty.
            NodeList listOfRequests = doc.getElementsByTagName("Recharge");
            for (int i = 0; i < listOfRequests.getLength(); i++) {
                Element element = (Element) listOfRequests.item(i);
                PaymentRequest request = new PaymentRequest();
                request.setPayId(getXmlValue("PayId", element));
                request.setUserName(getXmlValue("UserName", element));
                request.setPaymentMode(getXmlValue("PaymentMode", element));
                request.setAmount(getXmlValue("Amount", element));
                request.setBalanceType(getXmlValue("BalanceType", element));
                request.setBankName(getXmlValue("BankName", element));
                request.setAccountNo(getXmlValue("AccountNo", element));
                request.setDate(getXmlValue("Date", element));
                request.setTranNo(getXmlValue("TranNo", element));
                requests.add(request);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This runs even after a parse exception, so the adapter shows the rows read before the
        // failure.
        adapter.setRequests(requests);
    }
}
