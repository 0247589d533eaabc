package com.mobile.androidapprecharge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.shivaypay.app.R;

import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Backend;

/** Runs the app in Robolectric with the backend stand-in answering at the app's base_url, back at its seed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Application app;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The backend listens on base_url's own port, so the app's URLs reach it unchanged.
        Backend.start(URI.create(ApiConfig.getBaseUrl(app)).getPort());
    }

    /** Every job sends the password in a POST body: no request line in the backend's access log holds it. */
    @After
    public void passwordsStayOutOfUrls() {
        for (String request : Backend.accessLog()) {
            // The request line is the failure message, so the report shows which URL held it.
            assertFalse(request, request.contains("Password"));
        }
    }

    /** Lets the main looper run, as the phone's would, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall time; after that the loop fails instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Moves the main looper's clock 20 ms, so posted callbacks and onPostExecute run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // Gives the AsyncTask background thread real time to make progress.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the requests that the app has queued so far are answered: AsyncTask runs them one by one. */
    void drainRequests() {
        // An array, so the anonymous callback can set it.
        boolean[] answered = {false};
        // Queued last: AsyncTask runs requests one at a time in order, so once this one is
        // answered, every earlier one is too. Its outcome does not matter, so both callbacks mark
        // it answered.
        new GetRequestTask(app, ApiConfig.getBaseUrl(app) + "getwebview.aspx?rtype=startup", new ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                answered[0] = true;
            }

            @Override
            public void onError() {
                answered[0] = true;
            }
        }).execute();
        waitFor(() -> answered[0]);
    }

    /** The text of the my_dialog dialog on show, or null. */
    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = dialog == null ? null : dialog.findViewById(R.id.tvDialogText);
        // Also null when the dialog has no tvDialogText or is no longer showing.
        return text == null || !dialog.isShowing() ? null : text.getText().toString();
    }

    /** Puts a user in prefs "MyPrefs" as a good login with the backend's password for them leaves them. */
    void signIn(String username, String usertype) {
        // commit rather than apply, so the prefs are written before the activity under test reads
        // them.
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("Username", username)
                .putString("Password", Backend.find("user", "UserName", username).get("Password")).putString("Name", "Name of " + username)
                .putString("Email", username + "@mail.test").putString("Usertype", usertype).commit();
    }
}
