/*
 * Turns GetRequestTask into a form POST. The parameter map is URL-encoded into a key=value body,
 * joined with ampersands, and sent before the response is read, while the URL stays as it was
 * given.
 */
package com.mobile.androidapprecharge;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PostRequestTask extends GetRequestTask {
    private final HashMap<String, String> params;

    public PostRequestTask(Context context, String url, HashMap<String, String> params, ResponseCallback callback) {
        super(context, url, callback);
        this.params = params;
    }

    @Override
    protected void writeBody(HttpURLConnection connection) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // An ampersand goes only between pairs. For example, Password=p@ss 1&2 is sent as
            // Password=p%40ss+1%262, and the pairs follow HashMap order.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        // The method and the output flag must be set before getOutputStream opens the body.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
    }
}
