/*
 * Checks the launch path. StartActivity is built with the package's launch intent, must start
 * ActivityLogin and finish, and the login screen built from that forwarded intent must show its
 * title, the terms text and both input fields. The next intent is read without waiting, so the
 * hand-off is expected to happen during setup itself.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.shivaypay.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensLoginScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
        assertTrue(start.isFinishing());

        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
        assertEquals("Login - Recharge", login.getTitle().toString());
        String terms = ((TextView) login.findViewById(R.id.tvtandc)).getText().toString();
        assertTrue(terms.contains("Terms of Use") && terms.contains("Privacy Policy"));
        assertTrue(login.findViewById(R.id.etUsername).isShown() && login.findViewById(R.id.etPassword).isShown());
    }
}
