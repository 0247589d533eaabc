/*
 * Launch step that opens ActivityLogin straight away and finishes itself, so it doesn't stay on
 * the back stack behind the login screen.
 */
package com.mobile.androidapprecharge;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ActivityLogin.class));
        finish();
    }
}
