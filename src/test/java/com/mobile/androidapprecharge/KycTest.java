/*
 * Tests the KYC screen ActivityMyKYC against Backend. The status reply fills the form, and each
 * status decides which fields are editable and whether the submit item shows. Submit checks the
 * Aadhaar number, the PAN and four images in a fixed order before it posts the form. A reply that
 * lacks the expected tags ends in an Error toast with the progress dialog closed. A second submit
 * shows the backend's refusal. open holds back the screen's requests until it has been drawn, then
 * drains them.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.shivaypay.app.R;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.Backend;

public class KycTest extends AppTestBase {
    /**
     * The four image views, in the order in which submit asks for them; the clicks, hints and
     * missing arrays below follow the same order.
     */
    static final int[] IMAGES = {R.id.aadhaar_front_img, R.id.aadhaar_back_img, R.id.pan_img, R.id.profile_img};

    @Before
    public void startPicasso() {
        // the phone's part: Robolectric creates no manifest providers
        Robolectric.setupContentProvider(PicassoProvider.class, "com.shivaypay.app.com.squareup.picasso");
    }

    private ActivityMyKYC open(String username) {
        signIn(username, "Retailer");
        // as on the phone, the screen and its menu are drawn before the network answers
        List<Runnable> held = new ArrayList<>();
        // While the screen is built, the executor only collects the tasks it is given instead of
        // running them.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityMyKYC kyc = Robolectric.buildActivity(ActivityMyKYC.class).setup().get();
        // Idling the main looper lets the layout and the options menu be created; submitVisible
        // reads activity.menu, which needs that menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The serial executor is restored before the held tasks run, so they keep the order in
        // which they were started.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
        held.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
        // The drain returns only after the held requests have been answered, so the form is filled
        // when open returns.
        drainRequests();
        return kyc;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Width of the image the view shows; the backend's KYC images are 64 pixels wide. */
    private static int imageWidth(Activity activity, int id) {
        // The drawable must be a BitmapDrawable, so this is read only once an image has been set.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    private static boolean submitVisible(ActivityMyKYC activity) {
        return activity.menu.findItem(R.id.mykycbutton).isVisible();
    }

    @Test
    public void statusFillsTheForm() {
        ActivityMyKYC accepted = open("retailer");
        // APPROVED locks the form: PAN and its picker are disabled, and the send button, the PAN
        // hint and the submit item are all hidden.
        assertTrue(text(accepted, R.id.kyc_status).contains("APPROVED"));
        assertEquals("Documents verified", text(accepted, R.id.kyc_reason));
        assertEquals("123412341234", text(accepted, R.id.input_aadhaarnumber));
        assertFalse(accepted.findViewById(R.id.input_pan).isEnabled() || accepted.findViewById(R.id.pan_click).isEnabled());
        assertFalse(visible(accepted, R.id.bttnSend) || visible(accepted, R.id.pan_hide) || submitVisible(accepted));
        // The four images arrive later through Picasso, so each one is waited for until it reaches
        // the backend's 64-pixel width.
        for (int image : IMAGES) {
            waitFor(() -> imageWidth(accepted, image) == 64);
        }

        // PENDING also hides both the send button and the submit item.
        ActivityMyKYC pending = open("user2");
        assertTrue(text(pending, R.id.kyc_status).contains("PENDING"));
        assertFalse(visible(pending, R.id.bttnSend) || submitVisible(pending));
        waitFor(() -> imageWidth(pending, R.id.profile_img) == 64);

        // REJECTED shows the backend's reason and reopens the send button, the submit item and the
        // PAN field.
        ActivityMyKYC rejected = open("rejected");
        assertTrue(text(rejected, R.id.kyc_status).contains("REJECTED"));
        assertEquals("PAN image is not readable", text(rejected, R.id.kyc_reason));
        assertTrue(visible(rejected, R.id.bttnSend) && submitVisible(rejected) && rejected.findViewById(R.id.input_pan).isEnabled());

        // A user with no KYC record gets empty fields, a visible PAN hint and a visible submit
        // item.
        ActivityMyKYC none = open("newuser");
        assertEquals("", text(none, R.id.kyc_status));
        assertEquals("", text(none, R.id.input_aadhaarnumber));
        assertTrue(visible(none, R.id.pan_hide) && submitVisible(none));
    }

    @Test
    public void submitChecksEachFieldThenSendsTheForm() {
        // This is set before open, because signIn copies the password into MyPrefs. Its @, space
        // and & have to survive form encoding, and AppTestBase's after-check confirms that the
        // password stays out of the URLs.
        Backend.find("user", "UserName", "newuser").put("Password", "p@ss 1&2");
        ActivityMyKYC kyc = open("newuser");
        EditText aadhaar = kyc.findViewById(R.id.input_aadhaarnumber);
        EditText pan = kyc.findViewById(R.id.input_pan);
        // Checks run one field at a time: a 4-digit Aadhaar fails, 12 digits pass, then an empty
        // PAN, then a short one, and PQRST6789K is accepted.
        aadhaar.setText("1234");
        shadowOf(kyc).clickMenuItem(R.id.mykycbutton);
        assertEquals("Enter Valid Aadhaar Number", aadhaar.getError().toString());
        aadhaar.setText("987698769876");
        shadowOf(kyc).clickMenuItem(R.id.mykycbutton);
        assertEquals("Enter Pan Card No.", pan.getError().toString());
        pan.setText("ABC");
        shadowOf(kyc).clickMenuItem(R.id.mykycbutton);
        assertEquals("Enter valid Pan Card No.", pan.getError().toString());
        pan.setText("PQRST6789K");

        int[] clicks = {R.id.aadhaar_front_click, R.id.aadhaar_back_click, R.id.pan_click, R.id.profile_click};
        int[] hints = {R.id.aadhaar_front_hide, R.id.aadhaar_back_hide, R.id.pan_hide, R.id.profile_hide};
        String[] missing = {"Please Upload Aadhaar Card Front Image.", "Please Upload Aadhaar Card Back Image.",
                "Please Upload Pan Card Image.", "Please Upload Your Image."};
        // Each pass submits with one image still missing, expects that image's message, then picks
        // it and checks that its hint is hidden.
        for (int i = 0; i < clicks.length; i++) {
            shadowOf(kyc).clickMenuItem(R.id.mykycbutton);
            assertEquals(missing[i], dialogText());
            pickImage(kyc, clicks[i], i);
            // The picked image is 400 pixels wide but is shown 1024 wide, so the screen resizes
            // picked images to that width.
            assertEquals(1024, imageWidth(kyc, IMAGES[i]));
            assertFalse(visible(kyc, hints[i]));
        }

        // With every field filled, the submit creates a Pending record holding both numbers.
        shadowOf(kyc).clickMenuItem(R.id.mykycbutton);
        waitFor(() -> "KYC submitted successfully".equals(dialogText()));
        Map<String, String> record = Backend.find("kyc", "UserName", "newuser");
        assertEquals("Pending", record.get("KycStatus"));
        assertEquals("987698769876", record.get("AadhaarNo"));
        assertEquals("PQRST6789K", record.get("PanNo"));
        // Pressing OK on the success dialog finishes the screen.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonOk).performClick();
        assertTrue(kyc.isFinishing());
    }

    /** Clicks the picker and answers its chooser as the gallery would, with a content URI of a 400 by 200 image. */
    private void pickImage(ActivityMyKYC kyc, int click, int n) {
        kyc.findViewById(click).performClick();
        Intent chooser = shadowOf(kyc).getNextStartedActivity();
        // The chooser wraps the real GET_CONTENT intent in EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The pick index n gives each image its own URI, so the four registered streams don't
        // replace one another.
        Uri uri = Uri.parse("content://media/external/images/media/" + n);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The registered stream is what the content resolver returns when the screen opens this
        // URI.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(kyc).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void statusReplyWithoutItsTagsClosesTheProgressDialog() throws Exception {
        // Backend is stopped first so that this server can bind the same port that base_url points
        // to.
        Backend.stop();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", URI.create(ApiConfig.getBaseUrl(app)).getPort()), 0);
        server.createContext("/", exchange -> {
            // The reply carries a status but none of the other tags that the KYC screen reads.
            byte[] reply = "<data><status>Success</status></data>".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            open("retailer");
        } finally {
            // Stopping the server in finally frees the port even when open throws.
            server.stop(0);
        }
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        // ProgressDialog is an AlertDialog, so the latest recorded AlertDialog here is the
        // progress dialog, and it must be closed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void refusedSubmitShowsBackendMessage() {
        ActivityMyKYC kyc = open("rejected");
        // The rejected user's first submit succeeds with no image picks, taking the data from the
        // existing record. That leaves the record Pending, so the second submit gets the refusal.
        shadowOf(kyc).clickMenuItem(R.id.mykycbutton);
        waitFor(() -> "KYC submitted successfully".equals(dialogText()));
        shadowOf(kyc).clickMenuItem(R.id.mykycbutton);
        waitFor(() -> "Your KYC is already Pending".equals(dialogText()));
        assertFalse(kyc.isFinishing());
    }
}
