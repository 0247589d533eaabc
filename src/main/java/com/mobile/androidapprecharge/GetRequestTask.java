/*
 * Fetches a URL on an AsyncTask worker, reads the whole response as UTF-8 text and hands it to a
 * ResponseCallback on the main thread. An IOException becomes a null result and so an onError
 * call. Subclasses shape the request in writeBody, which runs after the connection is opened and
 * before the response is read.
 */
package com.mobile.androidapprecharge;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetRequestTask extends AsyncTask<Void, Void, String> {
    private final String url;
    private final ResponseCallback callback;

    /**
     * The context is accepted but not kept.
     */
    public GetRequestTask(Context context, String url, ResponseCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            writeBody(connection);
            // For an HTTP status of 400 or above getInputStream throws an IOException, so the
            // caller gets onError rather than the error page.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The text is decoded once, at the end, so a multi-byte character split across two
            // 4096-byte reads still comes out whole.
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Sends the request body, if any; a GET has none. */
    protected void writeBody(HttpURLConnection connection) throws IOException {
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            callback.onError();
        } else {
            callback.onSuccess(result);
        }
    }
}
