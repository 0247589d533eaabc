package com.mobile.androidapprecharge;

import android.content.Context;

import com.shivaypay.app.R;

public class ApiConfig {

    public static String getBaseUrl(Context context) {
        return context.getString(R.string.base_url);
    }
}
