/*
 * Tests UserPaymentRequest, where a signed-in distributor handles pending payment requests. open
 * signs in, builds the screen and runs drainRequests before any assertion is made. row makes the
 * ListView create its child views so they can be read and clicked. answer walks the confirmation
 * dialog, then the remarks dialog. The assertions read Backend's payrequest records through find,
 * and one test edits a record directly to reach the already-handled branch.
 */
package com.mobile.androidapprecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.shivaypay.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stub.Backend;

public class PaymentRequestTest extends AppTestBase {

    private UserPaymentRequest open() {
        signIn("distributor", "Distributor");
        UserPaymentRequest screen = Robolectric.buildActivity(UserPaymentRequest.class).setup().get();
        drainRequests();
        return screen;
    }

    /**
     * A ListView has no child views until it is laid out. populateItems creates them, so
     * getChildAt returns the row at that position instead of null.
     */
    private static View row(UserPaymentRequest screen, int position) {
        ListView list = screen.findViewById(R.id.lvRequests);
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    /** Clicks the row's button, answers "Are you sure?" with Yes and gives the remarks; returns the remarks dialog. */
    private static AlertDialog answer(View row, int button, String remarks) {
        row.findViewById(button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is idled so that whatever the Yes handler queued runs first. Only then
        // is the remarks dialog the latest alert dialog, rather than the confirmation.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog remarksDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) remarksDialog.findViewById(R.id.etRemarks)).setText(remarks);
        return remarksDialog;
    }

    @Test
    public void acceptedRequestLeavesTheList() {
        UserPaymentRequest screen = open();
        ListView list = screen.findViewById(R.id.lvRequests);
        // getpayrequest.aspx lists only records whose Owner is the signed-in user and whose status
        // is Pending. Two such rows are expected for distributor.
        assertEquals(2, list.getAdapter().getCount());
        View first = row(screen, 0);
        assertEquals("retailer", ((TextView) first.findViewById(R.id.tvUser)).getText().toString());
        assertEquals("IMPS", ((TextView) first.findViewById(R.id.tvPaymentMode)).getText().toString());
        assertEquals("500", ((TextView) first.findViewById(R.id.tvAmount)).getText().toString());
        assertEquals("11112222333", ((TextView) first.findViewById(R.id.tvAccountNo)).getText().toString());
        assertEquals("IMPS0001", ((TextView) first.findViewById(R.id.tvTranNo)).getText().toString());

        // Submitting sends updatepayrequest.aspx with the remarks. Backend builds its message from
        // the PayId and the new status: "Payment request " + "101" + " " + "Accepted".
        AlertDialog remarks = answer(first, R.id.bttnAccept, "paid & checked");
        remarks.findViewById(R.id.bttnSubmit).performClick();
        waitFor(() -> "Payment request 101 Accepted".equals(dialogText()));
        // On success the remarks dialog closes, and Backend stores both the status and the
        // Remarks.
        assertFalse(remarks.isShowing());
        assertEquals("Accepted", Backend.find("payrequest", "PayId", "101").get("status"));
        assertEquals("paid & checked", Backend.find("payrequest", "PayId", "101").get("Remarks"));

        // Pressing OK on the result dialog is expected to reload the list. Because 101 is no
        // longer Pending, only the request for newuser remains.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonOk).performClick();
        drainRequests();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("newuser", ((TextView) row(screen, 0).findViewById(R.id.tvUser)).getText().toString());
        // setRequests replaces the adapter's data, so an empty list gives a count of zero.
        screen.adapter.setRequests(new ArrayList<>());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void refusedAndCancelledUpdates() {
        UserPaymentRequest screen = open();
        // Marking 102 Accepted in Backend leaves the row on screen stale. The reject therefore
        // hits the already-handled branch, and the remarks dialog stays open so it can be retried.
        Backend.find("payrequest", "PayId", "102").put("status", "Accepted");
        AlertDialog remarks = answer(row(screen, 1), R.id.bttnReject, "late");
        remarks.findViewById(R.id.bttnSubmit).performClick();
        waitFor(() -> "Payment request not found or already handled".equals(dialogText()));
        assertTrue(remarks.isShowing());

        remarks = answer(row(screen, 0), R.id.bttnReject, "typo");
        // Cancel closes the dialog and clears the remarks without sending anything, so 101 stays
        // Pending.
        remarks.findViewById(R.id.bttnCancel).performClick();
        assertFalse(remarks.isShowing());
        assertEquals("", ((EditText) remarks.findViewById(R.id.etRemarks)).getText().toString());
        assertEquals("Pending", Backend.find("payrequest", "PayId", "101").get("status"));

        // With the server stopped, the submit fails with an "Error!" toast. The latest alert
        // dialog is hidden while the remarks dialog stays open.
        Backend.stop();
        remarks = answer(row(screen, 0), R.id.bttnAccept, "paid");
        remarks.findViewById(R.id.bttnSubmit).performClick();
        waitFor(() -> "Error!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(remarks.isShowing());
    }
}
