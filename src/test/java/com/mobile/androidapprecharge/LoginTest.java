/*
 * Drives ActivityLogin through Robolectric against Backend, which runs in the same JVM. The login
 * helper builds a fresh activity, fills both fields, sets remember-me and clicks login. The
 * started helper waits until that activity has started another one and returns its intent. The
 * tests check the Dashboard and OtpClass hand-offs, input validation, the failure dialog and
 * toast, the password toggle, the link targets and the update-flow result. Backend.find reads the
 * records the login call changed. Backend.stop makes the next request fail, so it must come after
 * every request that is expected to succeed.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.shivaypay.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Backend;

public class LoginTest extends AppTestBase {

    /**
     * Each call builds and sets up a new activity, so two calls in one test give two independent
     * screens. The click comes last so the request is sent with all three inputs already in place.
     */
    private ActivityLogin login(String username, String password, boolean remember) {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        // Remember-me decides the "On" or "Off" value that later assertions read, either from
        // preferences or from the OTP intent extras.
        login.rememberCheckBox.setChecked(remember);
        login.findViewById(R.id.bttnLogin).performClick();
        return login;
    }

    /**
     * The next activity may start after the click has returned, so it is polled for first. Peek
     * leaves the intent queued, so the get on the next line still returns it.
     */
    private static Intent started(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void goodLoginStoresUserAndOpensDashboard() {
        // Remember is true, so the stored Remember preference below is expected to be "On".
        ActivityLogin login = login("retailer", "pass123", true);
        Intent dashboard = started(login);
        assertEquals(Dashboard.class.getName(), dashboard.getComponent().getClassName());
        assertEquals("40", dashboard.getStringExtra("success"));
        assertEquals("2", dashboard.getStringExtra("fail"));
        // A successful hand-off finishes the login screen.
        assertTrue(login.isFinishing());

        // Backend.login builds the answer from the user record without its Password, otp and
        // token, and adds KycStatus from that user's kyc record. The app is expected to copy these
        // values into MyPrefs.
        SharedPreferences prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        assertEquals("Ravi Kumar", prefs.getString("Name", null));
        assertEquals("Retailer", prefs.getString("Usertype", null));
        assertEquals("1500.00", prefs.getString("Balance", null));
        assertEquals("Accepted", prefs.getString("KycStatus", null));
        // startupbannerstatus is stored as the string "true", while wallettype below is a real
        // boolean. Reading either key with the other getter would throw ClassCastException.
        assertEquals("true", prefs.getString("startupbannerstatus", null));
        assertEquals("On", prefs.getString("Remember", null));
        assertTrue(prefs.getBoolean("wallettype", false));
        // The toast repeats Backend's message, which is "Welcome " followed by the user's name.
        assertTrue(ShadowToast.showedToast("Welcome Ravi Kumar"));
        // The app sends its Firebase token as the token parameter of login.aspx, and Backend.login
        // writes it onto the user record. The two values must therefore match.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, Backend.find("user", "UserName", "retailer").get("token"));
    }

    @Test
    public void otpLoginsOpenOtpScreen() {
        // An askotp answer sends the app to OtpClass instead of Dashboard. Backend formats the
        // code with %06d, so a draw of 42 becomes "000042". That is why exactly six digits are
        // expected.
        Intent otp = started(login("otpuser", "pass123", false));
        assertEquals(OtpClass.class.getName(), otp.getComponent().getClassName());
        assertTrue(otp.getStringExtra("otp").matches("\\d{6}"));
        // responseMobile carries the raw XML answer, not parsed fields.
        assertTrue(otp.getStringExtra("responseMobile").contains("<askotp>yes</askotp>"));
        assertEquals("Off", otp.getStringExtra("Remember"));
        assertEquals("otpuser", otp.getStringExtra("Username"));
        assertEquals("pass123", otp.getStringExtra("Password"));

        // verifyuser also lands on OtpClass. With remember set to true, the extra now reads "On".
        Intent verify = started(login("verifyuser", "pass123", true));
        assertEquals(OtpClass.class.getName(), verify.getComponent().getClassName());
        assertEquals("verifyuser", verify.getStringExtra("Username"));
        assertEquals("On", verify.getStringExtra("Remember"));
    }

    @Test
    public void refusedLoginsStayOnLoginScreen() {
        // Validation runs before any request. Username is checked first, so with both fields empty
        // only its error is asserted. The second attempt fills in the username to reach the
        // password check.
        ActivityLogin empty = login("", "", false);
        assertEquals("Please enter username", ((EditText) empty.findViewById(R.id.etUsername)).getError().toString());
        empty = login("retailer", "", false);
        assertEquals("Please enter password", ((EditText) empty.findViewById(R.id.etPassword)).getError().toString());
        // Neither validation failure showed any alert dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A wrong password makes Backend answer Failed with "Invalid username or password", since
        // login.aspx is one of its USER_CALLS. The app shows this in a dialog, stays open and
        // starts nothing.
        ActivityLogin wrong = login("retailer", "wrong", false);
        waitFor(() -> dialogText() != null);
        assertEquals("Invalid username or password", dialogText());
        assertFalse(wrong.isFinishing());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        // Once the server is stopped the request cannot connect. The app shows an "Error!" toast,
        // the latest alert dialog must no longer be showing, and the screen stays open.
        Backend.stop();
        ActivityLogin down = login("retailer", "pass123", false);
        waitFor(() -> "Error!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(down.isFinishing());
    }

    @Test
    public void passwordToggleShowsAndHides() {
        // The field starts masked. Each click on imgPassword flips the transformation and sets the
        // image's tag to a drawable id, so the tag is how the test reads which icon is shown.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        EditText password = login.findViewById(R.id.etPassword);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        login.findViewById(R.id.imgPassword).performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_show_password, login.findViewById(R.id.imgPassword).getTag());
        login.findViewById(R.id.imgPassword).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_hide_password, login.findViewById(R.id.imgPassword).getTag());
    }

    @Test
    public void linksOpenTheirScreens() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        // links and screens are parallel arrays: the link at index i must open the screen at index
        // i, so both arrays have to change together.
        int[] links = {R.id.tvForgot, R.id.tvForhotPin, R.id.tvRegisterPremium};
        Class<?>[] screens = {Forgot.class, ForgotPin.class, AcitivityRegister.class};
        for (int i = 0; i < links.length; i++) {
            login.findViewById(links[i]).performClick();
            // These intents are read from the application's shadow, while the spans below are read
            // from the activity's shadow.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        TextView terms = login.findViewById(R.id.tvtandc);
        Spanned text = (Spanned) terms.getText();
        // Exactly two clickable spans are expected, one over "Terms of Use" and one over "Privacy
        // Policy". Both open ActivityTermAndPrivacy.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        for (ClickableSpan span : spans) {
            assertTrue(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().matches("Terms of Use|Privacy Policy"));
            // The span is clicked directly, with the TextView as its widget.
            span.onClick(terms);
            assertEquals(ActivityTermAndPrivacy.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void updateCheckFindsNoneAndRetriesAfterFailedFlow() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        waitFor(() -> true);
        // Setup is expected to start no other activity, since no update is found.
        assertNull(shadowOf(login).getNextStartedActivity());
        // Request code 530 with RESULT_CANCELED is expected to be treated as a failed update flow,
        // answered by a toast.
        login.onActivityResult(530, Activity.RESULT_CANCELED, null);
        assertEquals("Update flow failed!", ShadowToast.getTextOfLatestToast());
    }
}
