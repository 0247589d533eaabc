/*
 * Drives a login screen: it checks that a username and password were entered, fetches a Firebase
 * messaging token and sends a login request. The XML reply is parsed on the main thread and leads
 * to one of three outcomes: an OTP screen, saving the account data to the "MyPrefs" preferences
 * and opening the dashboard, or showing the server message in a dialog. The request callback and
 * messageHandler share responseText: the callback stores the reply and posts message 0, and the
 * handler reads it back. On creation the screen also starts a Play in-app update check, and
 * onResume re-enters an immediate update already under way, so checkForUpdate must run first to
 * set appUpdateManager.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.shivaypay.app.R;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ActivityLogin extends AppCompatActivity {
    /**
     * Shared progress dialog from ProgressDialogHelper.getInstance(); it is shown when a login
     * starts and dismissed either by the error callback or at the start of the message handler.
     */
    ProgressDialogHelper progressHelper;
    /**
     * The "MyPrefs" store, opened in onCreate, that receives the account fields on a successful
     * login without OTP.
     */
    SharedPreferences prefs;
    EditText usernameField, passwordField;
    ImageView passwordToggle;
    TextView forgotView, registerView;
    Button loginButton;
    CheckBox rememberCheckBox;
    /**
     * Static, so a token fetched by one instance of this screen is still held by later ones; if a
     * later fetch fails, the old value (initially empty) is sent instead.
     */
    static String token = "";
    ViewFlipper flipper1, flipper2;
    /**
     * Assigned in checkForUpdate, which onCreate calls before onResume ever runs, so startUpdate
     * and resumeUpdate can use it without a null check.
     */
    private AppUpdateManager appUpdateManager;

    /**
     * Makes each string in clickableValue clickable with the span at the same index, so
     * clickableSpans must be at least as long as clickableValue.
     */
    public void setClickableText(String wholeValue, TextView textView, String[] clickableValue, ClickableSpan[] clickableSpans) {
        SpannableString spannableString = new SpannableString(wholeValue);

        for (int i = 0; i < clickableValue.length; i++) {
            ClickableSpan clickableSpan = clickableSpans[i];
            String link = clickableValue[i];
            // indexOf finds only the first occurrence; if the text is absent it returns -1 and
            // setSpan throws, so every clickable value must appear in wholeValue.
            int startIndexOfLink = wholeValue.indexOf(link);

            // Example: wholeValue "Read Terms of Use" and link "Terms of Use" give start 5 and end
            // 5 + 12 = 17, so exactly those twelve characters respond to taps.
            spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        // A transparent highlight hides the colored box that would otherwise flash on a tapped
        // span.
        textView.setHighlightColor(Color.TRANSPARENT);
        // LinkMovementMethod is needed for ClickableSpan.onClick to fire on taps; without it the
        // spans are inert text.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /**
     * Both spans open the same ActivityTermAndPrivacy screen; they differ only in which phrase of
     * the footer they are attached to.
     */
    ClickableSpan termsSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            startActivity(new Intent(ActivityLogin.this, ActivityTermAndPrivacy.class));
        }
    };
    ClickableSpan privacySpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            startActivity(new Intent(ActivityLogin.this, ActivityTermAndPrivacy.class));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        setTitle("Login - " + getString(R.string.app_name));

        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);

        progressHelper = ProgressDialogHelper.getInstance();
        // Started before any views are found, so the update check runs even if the rest of setup
        // fails.
        checkForUpdate();

        TextView tvtandc = findViewById(R.id.tvtandc);
        // The two phrases must occur verbatim in the terms_and_policy_login string resource, or
        // setClickableText throws.
        setClickableText(getString(R.string.terms_and_policy_login), tvtandc, new String[]{"Terms of Use", "Privacy Policy"}, new ClickableSpan[]{termsSpan, privacySpan});

        usernameField = findViewById(R.id.etUsername);
        passwordField = findViewById(R.id.etPassword);
        passwordToggle = findViewById(R.id.imgPassword);
        // The tag mirrors the current icon resource, so the click handler can read the toggle's
        // state from the tag.
        passwordToggle.setTag(R.drawable.ic_hide_password);
        forgotPinView = findViewById(R.id.tvForhotPin);
        flipper1 = findViewById(R.id.view_flipper);
        LinearLayout res = findViewById(R.id.ll_view2);
        flipper2 = findViewById(R.id.view_flipper1);
        LinearLayout res1 = findViewById(R.id.ll_view21);

        rememberCheckBox = findViewById(R.id.chkRemember);

        forgotView = findViewById(R.id.tvForgot);
        forgotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), Forgot.class));
            }
        });

        forgotPinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ForgotPin.class));
            }
        });

        registerView = findViewById(R.id.tvRegisterPremium);
        loginButton = findViewById(R.id.bttnLogin);

        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), AcitivityRegister.class));
            }
        });

        // Compares the tag to the hide icon's id to choose a branch, then swaps icon and tag
        // together so the next tap takes the other branch. Changing the input type moves the
        // cursor, so both branches put it back at the end of the text.
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (String.valueOf(passwordToggle.getTag()).equals(String.valueOf(R.drawable.ic_hide_password))) {
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordToggle.setImageResource(R.drawable.ic_show_password);
                    passwordToggle.setTag(R.drawable.ic_show_password);
                    passwordField.setSelection(passwordField.length());

                } else {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordToggle.setTag(R.drawable.ic_hide_password);
                    passwordToggle.setImageResource(R.drawable.ic_hide_password);
                    passwordField.setSelection(passwordField.length());

                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields get an inline error and stop the login; no request is sent until
                // both are filled.
                if (usernameField.getText().toString().equals("")) {
                    usernameField.setError("Please enter username");
                } else if (passwordField.getText().toString().equals("")) {
                    passwordField.setError("Please enter password");
                } else {
                    // The dialog is not cancelable (false), so it stays up until the request
                    // callback or the handler dismisses it.
                    progressHelper.show(ActivityLogin.this, getString(R.string.app_name), false);
                    // The request is sent from the token listener, so it goes out whether or not
                    // the fetch succeeded; a failed fetch only leaves the previous token value.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.w("Login", "getInstanceId failed", task.getException());
                        } else {
                            token = task.getResult().getToken();
                            // Now 'token' contains the FCM token
                        }
                        // A new thread builds the URL and starts the request outside the main
                        // thread. Only the username is URL-encoded into the query string; the
                        // password is passed separately through ApiConfig.passwordParam in
                        // sendLoginRequest.
                        new Thread(() -> {
                            try {
                                sendLoginRequest(ApiConfig.getBaseUrl(getApplicationContext()) + "login.aspx?UserName=" + URLEncoder.encode(usernameField.getText().toString(), "UTF-8") + "&update=true&token=" + token
                                        + "&SerialNoUpdate=false");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }).start();
                    });
                }
            }
        });

        // Each flipper calls showNext once, animating from its first child to its second as the
        // screen opens.
        flipper1.setInAnimation(this, R.anim.move);
        flipper1.setOutAnimation(this, R.anim.move1);
        flipper1.showNext();

        flipper2.setInAnimation(this, R.anim.in_from_right);
        flipper2.setOutAnimation(this, R.anim.out_to_left);
        flipper2.showNext();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Picks up an immediate update the user left, such as by switching away mid-flow, each
        // time the screen comes back.
        resumeUpdate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 530 is the request code that startUpdate passes to startUpdateFlowForResult, so only
        // results of the update flow are handled here.
        if (requestCode == 530) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, "Update flow failed!", Toast.LENGTH_SHORT).show();
                // Any result other than RESULT_OK, including the user backing out, runs the check
                // again, so an available immediate update is offered again.
                checkForUpdate();

            }
        }
    }

    private void checkForUpdate() {
        // Each call creates a new manager and registers a new listener, and onActivityResult may
        // call it repeatedly.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState installState) {
                if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                    System.out.println("Downloading update...");
                }

                // After installation the app is restarted at StartActivity; CLEAR_TOP removes
                // activities above an existing StartActivity, and NEW_TASK lets the launch run
                // from this listener.
                if (installState.installStatus() == InstallStatus.INSTALLED) {
                    Intent restartApp = new Intent(ActivityLogin.this, StartActivity.class);
                    restartApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    restartApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(restartApp);
                }
            }
        };
        appUpdateManager.registerListener(installStateUpdatedListener);

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                // The flow starts only when an update exists and the immediate type is allowed for
                // it; otherwise nothing happens and login proceeds normally.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    startUpdate(appUpdateInfo);
                }
            }
        });
    }

    /**
     * Launches the full-screen immediate update; its outcome returns to onActivityResult under
     * request code 530. A SendIntentException is only printed, leaving the user on the login
     * screen.
     */
    private void startUpdate(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    ActivityLogin.this,
                    530);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    private void resumeUpdate() {
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS means an immediate flow was
                        // started earlier and not finished, so the flow is shown again instead of
                        // letting the user continue in this version.
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                            startUpdate(appUpdateInfo);
                        }
                    }
                });
    }

    /**
     * Hands the URL, the password parameter and a callback to PostRequestTask. onSuccess stores
     * the reply in responseText and posts message 0; onError shows a toast and dismisses the
     * progress dialog without touching the handler.
     */
    private void sendLoginRequest(String myurl) {
        try {
            new PostRequestTask(this, myurl, ApiConfig.passwordParam(passwordField.getText().toString()), new ResponseCallback() {
                @Override
                public void onSuccess(String result) {
                    responseText = result;
                    messageHandler.sendEmptyMessage(0);
                }

                @Override
                public void onError() {
                    Toast.makeText(ActivityLogin.this, "Error!", Toast.LENGTH_SHORT).show();
                    progressHelper.dismiss();
                }
            }).execute();

        } catch (Exception ex) {
            // If starting the request throws, its message goes through the same handler path; it
            // is not XML, so parsing throws and that exception's message is shown in the dialog.
            responseText = ex.getMessage();
            messageHandler.sendEmptyMessage(0);
        }

    }

    /**
     * Written by sendLoginRequest's callback or catch block and read by messageHandler; it holds
     * the most recent login reply.
     */
    String responseText = "";
    /**
     * Runs on the looper it was created with, so the parsing, preference writes, toasts and screen
     * changes after a login reply happen there.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // Dismissed first so the dialog closes on every path below, including a parse
                    // failure or a reply with no data element.
                    progressHelper.dismiss();
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        // The reply string is turned back into bytes and parsed as one XML
                        // document; a malformed or empty reply throws and is reported by the catch
                        // at the end.
                        Document doc = db.parse(new InputSource(new ByteArrayInputStream(responseText.getBytes())));
                        doc.getDocumentElement().normalize();

                        NodeList listOfPersons = doc.getElementsByTagName("data");
                        int totalPersons = listOfPersons.getLength();

                        Intent i;

                        // Only the first data element is read; with none, the handler does nothing
                        // more than close the progress dialog.
                        if (totalPersons > 0) {
                            Node node0 = listOfPersons.item(0);
                            Element firstPersonElement = (Element) node0;
                            String strstatus = getElementText("status", firstPersonElement);
                            final String strmessage = getElementText("message", firstPersonElement);
                            // status "Success" with askotp "yes" goes to the OTP screen with the
                            // otp value and the raw reply; any other askotp value logs the user in
                            // directly.
                            if (strstatus.equals("Success")) {
                                String askotp = getElementText("askotp", firstPersonElement);
                                if (askotp.equals("yes")) {
                                    String otp = getElementText("otp", firstPersonElement);

                                    i = new Intent(ActivityLogin.this, OtpClass.class);
                                    i.putExtra("otp", otp);
                                    i.putExtra("responseMobile", responseText);

                                    if (rememberCheckBox.isChecked())
                                        i.putExtra("Remember", "On");
                                    else
                                        i.putExtra("Remember", "Off");

                                    i.putExtra("Username", usernameField.getText().toString());
                                    i.putExtra("Password", passwordField.getText().toString());
                                    Toast.makeText(ActivityLogin.this, strmessage, Toast.LENGTH_SHORT).show();
                                    startActivity(i);
                                    // This screen is finished, so going back from the OTP screen
                                    // does not return to the login form.
                                    finish();
                                } else {
                                    String strbalance = getElementText("balance", firstPersonElement);
                                    String strbalance2 = getElementText("balance2", firstPersonElement);
                                    // Each optional tag has a default that survives only when the
                                    // tag is missing, because getElementText then throws and the
                                    // empty catch leaves the default. Here balance3 defaults to
                                    // "0"; AePSOnboarding, startupbannerstatus and fType below
                                    // default to "no", "false" and "2".
                                    String strbalance3 = "0";
                                    try {
                                        strbalance3 = getElementText("balance3", firstPersonElement);
                                    } catch (Exception ex) {

                                    }
                                    String strusertype = getElementText("usertype", firstPersonElement);
                                    String email = getElementText("email", firstPersonElement);
                                    String strname = getElementText("name", firstPersonElement);
                                    String mobile = getElementText("mobile", firstPersonElement);
                                    // Unlike the optional tags, all these required tags are read
                                    // without a guard, so a reply lacking any of them throws here
                                    // and the outer catch shows the exception message.
                                    final String fail = getElementText("f", firstPersonElement);
                                    final String success = getElementText("s", firstPersonElement);
                                    final String pending = getElementText("p", firstPersonElement);
                                    final String refund = getElementText("r", firstPersonElement);
                                    final String color = getElementText("color", firstPersonElement);
                                    final String news = getElementText("news", firstPersonElement);


                                    final String minret = getElementText("MinRet", firstPersonElement);
                                    final String maxret = getElementText("MaxRet", firstPersonElement);
                                    final String mindist = getElementText("MinDist", firstPersonElement);
                                    final String maxdist = getElementText("MaxDist", firstPersonElement);

                                    final String minsd = getElementText("MinSd", firstPersonElement);
                                    final String maxsd = getElementText("MaxSd", firstPersonElement);

                                    final String minapi = getElementText("MinAPIUser", firstPersonElement);
                                    final String maxapi = getElementText("MaxAPIUser", firstPersonElement);
                                    final String minuser = getElementText("MinUser", firstPersonElement);
                                    final String maxuser = getElementText("MaxUser", firstPersonElement);
                                    final String enablegateway = getElementText("EnableGateway", firstPersonElement);
                                    final String PINStatus = getElementText("PINStatus", firstPersonElement);
                                    final String KycStatus = getElementText("KycStatus", firstPersonElement);
                                    final String whatsapp = getElementText("whatsapp", firstPersonElement);
                                    final String wallettype = getElementText("wallettype", firstPersonElement);
                                    final String shopping = getElementText("shopping", firstPersonElement);
                                    final String EnableGateway2 = getElementText("EnableGateway2", firstPersonElement);
                                    String AePSOnboarding = "no";
                                    try {
                                        AePSOnboarding = getElementText("AePSOnboarding", firstPersonElement);
                                    } catch (Exception e) {

                                    }

                                    String startupbannerstatus = "false";
                                    try {
                                        startupbannerstatus = getElementText("startupbannerstatus", firstPersonElement);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    String fType = "2";
                                    try {
                                        fType = getElementText("fType", firstPersonElement);
                                    } catch (Exception ex) {

                                    }

                                    SharedPreferences.Editor editor = prefs.edit();
                                    try {
                                        editor.putString("Balance", strbalance);
                                        editor.putString("Balance2", strbalance2);
                                        editor.putString("Balance3", strbalance3);
                                        editor.putString("fail", fail);
                                        editor.putString("success", success);
                                        editor.putString("pending", pending);
                                        editor.putString("refund", refund);
                                        editor.putString("color", color);
                                        editor.putString("news", news);
                                        editor.putString("Username", usernameField.getText().toString());
                                        editor.putString("Password", passwordField.getText().toString());
                                        // The whole raw reply is stored under "images", so other
                                        // screens can read more data from the login reply.
                                        editor.putString("images", responseText);
                                        editor.putString("startupbannerstatus", startupbannerstatus);
                                        editor.putString("news", news);

                                        if (rememberCheckBox.isChecked())
                                            editor.putString("Remember", "On");
                                        else
                                            editor.putString("Remember", "Off");

                                        editor.putString("MinRet", minret);
                                        editor.putString("MaxRet", maxret);
                                        editor.putString("MinDist", mindist);
                                        editor.putString("MaxDist", maxdist);

                                        editor.putString("MinSd", minsd);
                                        editor.putString("MaxSd", maxsd);

                                        editor.putString("MinAPIUser", minapi);
                                        editor.putString("MaxAPIUser", maxapi);

                                        editor.putString("MinUser", minuser);
                                        editor.putString("MaxUser", maxuser);

                                        editor.putString("Name", strname);
                                        editor.putString("Mobile", mobile);
                                        editor.putString("Email", email);
                                        editor.putString("Usertype", strusertype);
                                        editor.putString("EnableGateway", enablegateway);
                                        editor.putString("pinsecurity", PINStatus);
                                        editor.putString("KycStatus", KycStatus);
                                        editor.putString("whatsapp", whatsapp);

                                        editor.putString("AePSOnboarding", AePSOnboarding);
                                        editor.putString("fType", fType);

                                        editor.putString("EnableGateway2", EnableGateway2);

                                        // Only "1" maps to true; for example "0" or an empty value
                                        // stores false. shopping below is true only for "yes" in
                                        // any letter case.
                                        if (wallettype.equalsIgnoreCase("1")) {
                                            editor.putBoolean("wallettype", true);
                                        } else {
                                            editor.putBoolean("wallettype", false);
                                        }

                                        if (shopping.equalsIgnoreCase("yes")) {
                                            editor.putBoolean("shopping", true);
                                        } else {
                                            editor.putBoolean("shopping", false);
                                        }

                                        // commit writes synchronously, so the values are on disk
                                        // before Dashboard starts and reads them.
                                        editor.commit();

                                        // Subscribes to a topic named after the app's package, and
                                        // toasts whether the subscription succeeded; it is not
                                        // awaited before the dashboard opens.
                                        FirebaseMessaging.getInstance().subscribeToTopic(getApplication().getPackageName()).addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(Task<Void> task) {
                                                String msg = "Announcement subscribed successfully";
                                                if (!task.isSuccessful()) {
                                                    msg = "Announcement subscription failed";
                                                }
                                                Toast.makeText(ActivityLogin.this, msg, Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                        Toast.makeText(ActivityLogin.this, strmessage, Toast.LENGTH_LONG).show();

                                        // finish only marks this activity to close after the
                                        // handler returns, so the startActivity call below still
                                        // runs and opens the dashboard.
                                        ActivityLogin.this.finish();

                                        // The dashboard also gets the status counts, color and
                                        // news as extras, besides the copies saved in preferences
                                        // above.
                                        i = new Intent(ActivityLogin.this, Dashboard.class);
                                        i.putExtra("fail", fail);
                                        i.putExtra("success", success);
                                        i.putExtra("pending", pending);
                                        i.putExtra("refund", refund);
                                        i.putExtra("color", color);
                                        i.putExtra("news", news);


                                        startActivity(i);
                                    } catch (Exception ex) {
                                        showMessageDialog(ex.getMessage());
                                    }
                                }
                            } else {
                                // A non-success reply with exactly this message also leads to the
                                // OTP screen, but without an otp extra, and this screen is not
                                // finished, so back returns to the login form.
                                if (strmessage.equals("OTP verification required")) {
                                    i = new Intent(ActivityLogin.this, OtpClass.class);
                                    i.putExtra("Username", usernameField.getText().toString());
                                    i.putExtra("Password", passwordField.getText().toString());

                                    if (rememberCheckBox.isChecked())
                                        i.putExtra("Remember", "On");
                                    else
                                        i.putExtra("Remember", "Off");

                                    startActivity(i);
                                } else {
                                    showMessageDialog(strmessage);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        showMessageDialog(ex.getMessage());
                    }
                    break;
            }
        }
    };

    /**
     * getElementsByTagName searches all descendants, not only direct children, and takes the first
     * match. A missing tag makes item(0) null, so getChildNodes throws NullPointerException, which
     * the callers use to detect optional tags. An element with no children gives "", and only its
     * first child node's value is returned.
     */
    private static String getElementText(String element, Element firstPersonElement) {
        NodeList firstNameList = firstPersonElement.getElementsByTagName(element);
        Element firstNameElement = (Element) firstNameList.item(0);

        NodeList textFNList = firstNameElement.getChildNodes();
        String value = "";
        if (textFNList.item(0) != null) {
            value = textFNList.item(0).getNodeValue();
        }
        return value;
    }

    /**
     * Assigned in onCreate and used only for the forgot-PIN link.
     */
    TextView forgotPinView;

    private void showMessageDialog(String messagetxt) {
        ViewGroup viewGroup = findViewById(android.R.id.content);

        // The content root is passed only so the layout's parameters resolve; false keeps the view
        // out of it, since the dialog becomes its parent through setView.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.my_dialog, viewGroup, false);
        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);
        Button buttonOk = dialogView.findViewById(R.id.buttonOk);

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogin.this);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The listener is added after show; alertDialog is final so the click handler can close
        // that dialog instance.
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }
}
