package com.mobile.androidapprecharge;

import android.content.Context;

import com.shivaypay.app.R;

import java.util.HashMap;

public class ApiConfig {

    /**
     * Request paths such as getpayrequest.aspx are appended straight to this string, so base_url
     * must end with a slash.
     */
    public static String getBaseUrl(Context context) {
        return context.getString(R.string.base_url);
    }

    /** The password as a POST body parameter: requests send it there, out of their URLs and the logs that keep them. */
    public static HashMap<String, String> passwordParam(String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Password", password);
        return params;
    }
}
