/*
 * Drives the Dashboard activity under Robolectric after signIn has put a user into MyPrefs. The
 * tests check the drawer header and menu for each user type, the startup banner and its links, the
 * screen that each drawer item starts, and logout's confirm dialog, which clears the prefs and the
 * local Rows table. open builds a fresh activity on each call, so one test can compare two users.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.shivaypay.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class DashboardTest extends AppTestBase {

    /**
     * signIn must run before the activity is built, because the header texts checked below come
     * from the MyPrefs values it writes.
     */
    private Dashboard open(String username, String usertype) {
        signIn(username, usertype);
        return Robolectric.buildActivity(Dashboard.class).setup().get();
    }

    private static Menu menu(Dashboard dashboard) {
        return ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void dashboardShowsUserAndDrawer() {
        Dashboard dashboard = open("retailer", "Retailer");
        View header = ((NavigationView) dashboard.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Name of retailer", ((TextView) header.findViewById(R.id.tvName)).getText().toString());
        assertEquals("retailer@mail.test", ((TextView) header.findViewById(R.id.tvSubtitle)).getText().toString());
        assertEquals("Retailer", ((TextView) header.findViewById(R.id.tvUsertype)).getText().toString());
        assertEquals("retailer", ((TextView) header.findViewById(R.id.tvUserName)).getText().toString());
        // On start, HomeFragment is the fragment placed in rootLayout.
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.rootLayout) instanceof HomeFragment);
        assertNotNull(dashboard.getSupportActionBar().getCustomView());
        // A Retailer sees both toll-free items; a User2 sees neither, as checked further down.
        assertNotNull(menu(dashboard).findItem(R.id.nav_mobile_toll_free));
        assertNotNull(menu(dashboard).findItem(R.id.nav_dth_toll_free));

        DrawerLayout drawer = dashboard.findViewById(R.id.drawer_layout);
        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked; the navigation toggle among them
        // opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // Robolectric draws no frames: computeScroll moves the drawer as drawing would
        waitFor(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(Gravity.START); });
        // With the drawer open, back only closes the drawer, so the activity must not be finishing
        // afterwards.
        dashboard.onBackPressed();
        waitFor(() -> { drawer.computeScroll(); return !drawer.isDrawerOpen(Gravity.START); });
        assertFalse(dashboard.isFinishing());

        Dashboard user2 = open("user2", "User2");
        assertNull(menu(user2).findItem(R.id.nav_mobile_toll_free));
        assertNull(menu(user2).findItem(R.id.nav_dth_toll_free));
    }

    @Test
    public void startupBannerFollowsTheBackendFlag() {
        Dashboard dashboard = open("retailer", "Retailer");
        // The banner arrives once the startup request has been answered, hence the wait instead of
        // a direct check.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog banner = ShadowAlertDialog.getLatestAlertDialog();
        WebView webView = banner.findViewById(R.id.webView);
        assertEquals(ApiConfig.getBaseUrl(app) + "getwebview.aspx?rtype=startup", shadowOf(webView).getLastLoadedUrl());
        // An https link stays inside the banner's WebView and becomes its last loaded URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://offers.example.com/dth");
        assertEquals("https://offers.example.com/dth", shadowOf(webView).getLastLoadedUrl());
        // A upi link leaves the WebView: it starts an ACTION_VIEW activity, and the loaded URL
        // stays on the https page.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "upi://pay?pa=shop@bank&am=99");
        Intent link = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("upi://pay?pa=shop@bank&am=99", link.getDataString());
        assertEquals("https://offers.example.com/dth", shadowOf(webView).getLastLoadedUrl());
        banner.findViewById(R.id.contact_bs_cross).performClick();
        assertFalse(banner.isShowing());

        // Reset drops the dialogs recorded so far, so the null check below sees only what user2's
        // dashboard shows.
        ShadowAlertDialog.reset();
        open("user2", "User2");
        // The drain makes sure user2's startup reply has been handled, so the missing banner is
        // not just a late one.
        drainRequests();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        Dashboard dashboard = open("user2", "Retailer");
        // Map.of gives no iteration order, which doesn't matter here because each pass checks only
        // the intent that its own item started.
        Map<Integer, Class<?>> screens = Map.of(R.id.nav_profile, EditProfile.class, R.id.nav_changepwd, ChangePwd.class,
                R.id.nav_changepin, ChangePin.class, R.id.nav_mobile_toll_free, SelectOperatorTollfree.class,
                R.id.nav_dth_toll_free, SelectOperatorTollfree.class, R.id.nav_contact, ContactUs.class,
                R.id.nav_about, AboutUs.class, R.id.nav_privacy_policy, ActivityTermAndPrivacy.class);
        screens.forEach((item, screen) -> {
            menu(dashboard).performIdentifierAction(item, 0);
            // getNextStartedActivity removes the intent it returns, so the next pass never sees
            // this one.
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(screen.getName(), intent.getComponent().getClassName());
            // Both toll-free items open the same screen and differ only in the rechargetype extra:
            // Prepaid for mobile, DTH for DTH.
            if (item == R.id.nav_mobile_toll_free || item == R.id.nav_dth_toll_free) {
                assertEquals(item == R.id.nav_mobile_toll_free ? "Prepaid" : "DTH", intent.getStringExtra("rechargetype"));
            }
        });
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.editprofilelink).performClick();
        // The drawer header's editprofilelink opens EditProfile as well.
        assertEquals(EditProfile.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutClearsUserAndConfirms() {
        // Two rows are inserted first, so logout's clearing of the table shows as the count going
        // from 2 to 0.
        DatabaseHelper db = new DatabaseHelper(app);
        db.getWritableDatabase().execSQL("INSERT INTO Rows DEFAULT VALUES");
        db.getWritableDatabase().execSQL("INSERT INTO Rows DEFAULT VALUES");
        Dashboard dashboard = open("user2", "User2");
        // Draining here means user2's startup reply, which shows no banner, has been handled, so
        // the latest AlertDialog below is the logout confirm dialog.
        drainRequests();

        menu(dashboard).performIdentifierAction(R.id.nav_logout, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        // Cancel closes the dialog and leaves the activity, the saved username and both table rows
        // untouched.
        confirm.findViewById(R.id.bttnCancel).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(dashboard.isFinishing());
        assertEquals("user2", app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString("Username", null));
        assertEquals(2, db.getAllRows().getCount());

        menu(dashboard).performIdentifierAction(R.id.nav_logout, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bttnSubmit).performClick();
        // After confirming, MyPrefs holds only refer=nodata: every user key is gone.
        assertEquals(Map.of("refer", "nodata"), app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getAll());
        assertEquals(0, db.getAllRows().getCount());
        assertEquals("Logout successfully", ShadowToast.getTextOfLatestToast());
        // Logout then opens ActivityLogin and finishes the dashboard.
        assertEquals(ActivityLogin.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
    }
}
