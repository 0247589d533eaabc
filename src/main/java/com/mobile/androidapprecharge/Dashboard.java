/*
 * Main screen after login. It hosts a navigation drawer and a fragment area, fills the drawer
 * header from the "MyPrefs" preferences, and checks the Play Store for an immediate in-app update.
 * On create it posts the stored username and password to the login endpoint. When the XML reply
 * reports success with the startup banner flag set to true, it opens a dialog whose WebView shows
 * a server page. Drawer items open other screens, and logout wipes preferences and local database
 * rows before going back to the login screen. onCreate must run before onStart and onResume,
 * because it assigns the header views and the update manager that those two use.
 */
package com.mobile.androidapprecharge;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import com.google.android.material.navigation.NavigationView;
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

public class Dashboard extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Replaced with a new instance on every checkForUpdate call; resumeUpdate uses whichever
     * instance was created last.
     */
    private AppUpdateManager appUpdateManager;
    TextView nameView,emailView,usertypeView,usernameView;
    NavigationView navView;
    SharedPreferences prefs;
    /**
     * Holds the startup banner dialog so the close icon's listener can dismiss it after the dialog
     * is built.
     */
    AlertDialog dialog;
    String outputText = "";

    @Override
    protected void onStart() {
        // The header TextViews were found in onCreate, which runs first, so they can be filled
        // here from preferences each time the screen becomes visible again.
        checkForUpdate();
         nameView.setText(prefs.getString("Name", null));
         emailView.setText(prefs.getString("Email", null));
         usertypeView.setText(prefs.getString("Usertype", null));
         usernameView.setText(prefs.getString("Username", null));

        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        prefs = getSharedPreferences("MyPrefs",MODE_PRIVATE);
        // The update check runs here and again in onStart, so each launch creates two managers and
        // registers two listeners.
        checkForUpdate();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView earnAmountView=toolbar.findViewById(R.id.tvEarnAmount);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navView = findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);
        View headerView = navView.getHeaderView(0);
        TextView tveditprofilelink = headerView.findViewById(R.id.editprofilelink);

        String usertype = prefs.getString("Usertype", null);
        // Any stored user type other than "User2" takes no action in this branch; the User2 menu
        // change happens further down.
        if (usertype.equals("User2")) {

        }
        // Starts the network request here; the banner dialog may open later, once the reply
        // arrives on the callback.
        fetchLoginStatus();

        tveditprofilelink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Dashboard.this, EditProfile.class));
            }
        });

        // Puts HomeFragment into the root layout as the first content of the screen.
        showFragment(new HomeFragment());

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View imageActionBar = inflater.inflate(R.layout.custom_imageview, null);
        actionBar.setCustomView(imageActionBar);


        // The header views are stored in fields so onStart can refresh their text from
        // preferences.
        View header = navView.getHeaderView(0);
         nameView=header.findViewById(R.id.tvName);
         emailView=header.findViewById(R.id.tvSubtitle);
         usertypeView=header.findViewById(R.id.tvUsertype);
         usernameView=header.findViewById(R.id.tvUserName);
        ImageView imageView = header.findViewById(R.id.imageView);


        // For "User2" accounts the two toll-free entries are removed from the drawer, so
        // onNavigationItemSelected never receives their ids for those users.
        if (usertype.equals("User2")) {
            navView.getMenu().removeItem(R.id.nav_dth_toll_free);
            navView.getMenu().removeItem(R.id.nav_mobile_toll_free);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Relies on appUpdateManager having been set by checkForUpdate in onCreate.
        resumeUpdate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 530 is the request code passed in startUpdate, so only results of the update flow reach
        // this branch.
        if (requestCode == 530)
        {
            if (resultCode != RESULT_OK)
            {
                Toast.makeText(this, "Update flow failed!", Toast.LENGTH_SHORT).show();
                // A cancelled or failed immediate update runs the check again, so the user is
                // offered the update once more.
                checkForUpdate();
            }
        }
    }

    private void checkForUpdate() {
    // Creates instance of the manager.
    appUpdateManager = AppUpdateManagerFactory.create(this);

    // Listener for install state updates, registered with the manager below.
        InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener()
        {
            public void onStateUpdate(InstallState installState)
            {
                // The status is read but nothing is done with it, so state changes have no visible
                // effect.
                installState.installStatus();
    }
    };
        appUpdateManager.registerListener(installStateUpdatedListener);

    // Create a request to check for an update.
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

// Add a listener to check for results.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo ->
        {
    // For a flexible update, use AppUpdateType.FLEXIBLE
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))

        {

            startUpdate(appUpdateInfo);
        }

    });
    }

    private void startUpdate(AppUpdateInfo appUpdateInfo) {

    try
    {
        // The result of the flow comes back through onActivityResult with request code 530.
        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 530);

    }
    catch (IntentSender.SendIntentException e)
    { e.printStackTrace(); }

    }

    private void resumeUpdate() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo ->
        {
    // Resume an update that is already in progress.
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)

        {
            startUpdate(appUpdateInfo);
        }

    });
    }


    /**
     * A null fragment is ignored. Otherwise the fragment replaces whatever is currently in
     * R.id.rootLayout.
     */
    protected void showFragment(Fragment fragment) {
        if (fragment == null)
            return;
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (ft != null) {
                ft.replace(R.id.rootLayout, fragment);
                ft.commit();
            }
        }
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only with the drawer closed does it fall through to
        // the default behaviour.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }


    private void fetchLoginStatus() {
        try {
            // The username is URL-encoded, so spaces or symbols in it do not break the query
            // string. Any exception, including an encoding failure, is caught below and only
            // printed.
            String FEED_URL = ApiConfig.getBaseUrl(getApplicationContext()) + "login.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8");
            System.out.println("OUTPUT:..............." + FEED_URL);

            // The password is sent as a separate parameter built by ApiConfig. The callback sends
            // the reply text to parseLoginResponse, or shows a toast on error.
            new PostRequestTask(this, FEED_URL, ApiConfig.passwordParam(prefs.getString("Password", null)), new ResponseCallback() {
                @Override
                public void onSuccess(String data) {
                    parseLoginResponse(data);
                }

                @Override
                public void onError() {
                    Toast.makeText(Dashboard.this, "ERROR", Toast.LENGTH_SHORT).show();
                }
            }).execute();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void parseLoginResponse(String data) {
        System.out.println(data);
        try {
            System.out.println("output------" + outputText);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The reply is parsed as XML from the raw string bytes. A malformed reply throws, is
            // caught below, and no dialog is shown.
            Document doc = db.parse(new InputSource(new ByteArrayInputStream(data.getBytes())));
            doc.getDocumentElement().normalize();
            String strstatus;

            NodeList listOfPersons = doc.getElementsByTagName("data");
            int length = listOfPersons.getLength();
            // Only the first <data> element is read. A reply with none leaves the screen
            // unchanged.
            if (length > 0) {
                Node firstPersonNode = listOfPersons.item(0);

                Element firstPersonElement = (Element) firstPersonNode;
                strstatus = getElementText("status", firstPersonElement);
                getElementText("message", firstPersonElement);
                if (strstatus.equals("Success")) {
                    String showstartuptrue = getElementText("startupbannerstatus", firstPersonElement);
                    // Case-insensitive, so "TRUE" or "True" also opens the banner dialog; an empty
                    // value does not.
                    if (showstartuptrue.equalsIgnoreCase("true")) {
                        showStartupAdDialog();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the text of the first child node of the first element named tag inside element. When
     * that element has no children, the result is an empty string. For example,
     * <status>Success</status> gives "Success", and <status/> gives "".
     */
    private static String getElementText(String tag, Element element) {
        NodeList nodeList = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodeList.item(0);
        String value = "";
        if (node != null) {
            value = node.getNodeValue();
        }
        return value;
    }
    WebView webView;
    ProgressBar progressBar;
    /**
     * Assigned in showStartupAdDialog after the touch listener that uses it is set. This works
     * because touches can only arrive after the dialog is shown.
     */
    private GestureDetector gestureDetector;
    private void showStartupAdDialog() {
            ViewGroup viewGroup = findViewById(android.R.id.content);
            Rect displayRectangle = new Rect();
            Window window = getWindow();
            // The visible frame measured here is not used further in this method.
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            View mDialogView = LayoutInflater.from(this).inflate(R.layout.custom_adv_dialog, viewGroup, false);
            ImageView contact_bs_cross = mDialogView.findViewById(R.id.contact_bs_cross);
            TextView tv_title = mDialogView.findViewById(R.id.tv_title);
            TextView tv_message = mDialogView.findViewById(R.id.tv_message);
             webView = mDialogView.findViewById(R.id.webView);
             progressBar = mDialogView.findViewById(R.id.progressBar);
             webView.setWebViewClient(new PageWebViewClient());
             webView.getSettings().setLoadsImagesAutomatically(true);
             // JavaScript is turned on so the server page can run its scripts inside the dialog.
             webView.getSettings().setJavaScriptEnabled(true);
             webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
             webView.loadUrl(ApiConfig.getBaseUrl(getApplicationContext()) + "getwebview.aspx?rtype=startup");
             // This replaces the PageWebViewClient set above, so link handling follows
             // PaymentLinkWebViewClient. The progress bar is still hidden by the onPageFinished it
             // inherits.
             webView.setWebViewClient(new PaymentLinkWebViewClient(this));
             webView.setOnTouchListener((v, event) -> {
                 gestureDetector.onTouchEvent(event);
                 // The return value of the gesture detector is ignored. Returning false passes
                 // every touch on to the WebView, so scrolling and link taps keep working.
                 return false; // Allow the WebView to handle touch events
             });

             gestureDetector = new GestureDetector(this, new OutsideTapListener());

             AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.NewDialog);
            // Cancelable, so a back press or a tap outside the dialog also closes it, not only the
            // cross icon.
            builder.setCancelable(true);
            builder.setView(mDialogView);
            dialog = builder.create();
            dialog.show();
            tv_title.setText(Html.fromHtml("Information"));
            tv_message.setText(Html.fromHtml(""));
            contact_bs_cross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

        }
    /**
     * Keeps every link inside the same WebView and hides the dialog's progress bar once a page has
     * finished loading. It is an inner class because it reads the activity's progressBar field.
     */
    public class PageWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true stops the system from opening links in an
            // external browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }
    }
    /**
     * Reports a tap as handled only when it falls outside the WebView's rectangle, using
     * isTouchInsideWebView.
     */
    private class OutsideTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Check if the touch is outside the WebView
            int x = (int) e.getX();
            int y = (int) e.getY();

            if (!isTouchInsideWebView(x, y)) {
                // Click occurred outside the WebView bounds
                return true;
            }

            return false;
        }
    }
    /**
     * The bounds are half-open. For a WebView at screen position (40, 200) that is 300 wide and
     * 500 tall, x must be from 40 to 339 and y from 200 to 699 to count as inside.
     */
    private boolean isTouchInsideWebView(int x, int y) {
        int[] webViewLocation = new int[2];
        webView.getLocationOnScreen(webViewLocation);

        int webViewX = webViewLocation[0];
        int webViewY = webViewLocation[1];
        int webViewWidth = webView.getWidth();
        int webViewHeight = webView.getHeight();

        return x >= webViewX && x < webViewX + webViewWidth && y >= webViewY && y < webViewY + webViewHeight;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer is closed before any branch runs, so it is already shut when the new screen
        // returns.
        drawer.closeDrawer(Gravity.START);
        if (id == R.id.nav_profile) {
            Intent i = new Intent(Dashboard.this, EditProfile.class);
            startActivity(i);
            return true;
        }
        if (id == R.id.nav_changepwd) {
            Intent intent = new Intent(Dashboard.this, ChangePwd.class);
            startActivity(intent);
            return true;

        }
        if (id == R.id.nav_changepin) {
            Intent changepin = new Intent(Dashboard.this, ChangePin.class);
            startActivity(changepin);
            return true;
        }
        if (id == R.id.nav_mobile_toll_free) {
            Intent intntoll = new Intent(Dashboard.this, SelectOperatorTollfree.class);
            // The same operator screen serves both toll-free entries; the "rechargetype" extra
            // ("Prepaid" here, "DTH" below) tells it which one was chosen.
            intntoll.putExtra("rechargetype", "Prepaid");
            startActivity(intntoll);
            return true;
        }
        if (id == R.id.nav_dth_toll_free) {
            Intent intntoll = new Intent(Dashboard.this, SelectOperatorTollfree.class);
            intntoll.putExtra("rechargetype", "DTH");
            startActivity(intntoll);
            return true;
        }
        if (id == R.id.nav_contact) {
            Intent contact = new Intent(Dashboard.this, ContactUs.class);
            startActivity(contact);
            return true;
        }

        if (id == R.id.nav_about) {
            Intent about = new Intent(Dashboard.this, AboutUs.class);
            startActivity(about);
            return true;
        }
        if (id == R.id.nav_privacy_policy) {
            Intent about = new Intent(Dashboard.this, ActivityTermAndPrivacy.class);
            startActivity(about);
            return true;
        }

        if (id == R.id.nav_logout) {
            // Logout asks for confirmation first. The dialog cannot be cancelled from outside, so
            // the user must press one of its two buttons.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View mDialogView = getLayoutInflater().inflate(R.layout.logout, null);
            ImageView logoImage = mDialogView.findViewById(R.id.imgLogo);
            TextView operatorView = mDialogView.findViewById(R.id.tvOperator);
            TextView amountView = mDialogView.findViewById(R.id.tvAmount);
            TextView mobileView = mDialogView.findViewById(R.id.tvMobile);

            builder.setCancelable(false);
            builder.setView(mDialogView);

            final TextView bttnCancel = mDialogView.findViewById(R.id.bttnCancel);
            final TextView bttnSubmit = mDialogView.findViewById(R.id.bttnSubmit);

            final AlertDialog logoutDialog = builder.create();
            bttnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "MyPrefs" is the same file that prefs points to, so this clears it too. The
                    // "refer" key is written after the clear so it survives the wipe.
                    getSharedPreferences("MyPrefs", MODE_PRIVATE).edit().clear().commit();
                    SharedPreferences.Editor editor1 = prefs.edit();
                    editor1.putString("refer", "nodata");
                    editor1.commit();
                    DatabaseHelper db = new DatabaseHelper(Dashboard.this);
                    Cursor cursor = db.getAllRows();
                    // Every stored row is deleted one at a time by its "Id" column. An empty table
                    // skips the loop because moveToFirst returns false.
                    if (cursor.moveToFirst()) do {
                        String id1 = cursor.getString(cursor.getColumnIndex("Id"));
                        db.deleteRow(id1);
                    } while (cursor.moveToNext());
                    cursor.close();
                    db.close();
                    logoutDialog.cancel();
                    Toast.makeText(Dashboard.this, "Logout successfully", Toast.LENGTH_LONG).show();
                    Intent loginIntent = new Intent(Dashboard.this, ActivityLogin.class);
                    // The current screen is finished after opening login, so Back from the login
                    // screen does not return to this dashboard.
                    startActivityForResult(loginIntent, 2000);
                    finish();
                }
            });
            bttnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logoutDialog.dismiss();
                }
            });
            logoutDialog.show();

        }


        // Also returned for ids that match no branch, such as logout after its dialog is shown.
        // The item is therefore always treated as handled.
        return true;
    }

}
