/*
 * Binds a list of payment requests to rows that show the user, mode, amount, balance type, bank,
 * account, date and transaction number, each with Accept and Reject buttons. A button press goes
 * through a Yes/No confirmation, then a remarks dialog. That dialog's Submit starts a background
 * thread that posts the decision through sendRequest. The server's XML reply is stored in
 * responseBody and handed to messageHandler, which parses it on the handler's thread and shows a
 * success or error dialog. Dialogs, the progress helper and preferences live in shared fields that
 * these steps fill in order, each before the next reads it.
 */
package com.mobile.androidapprecharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.shivaypay.app.R;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The context must be an Activity, because getView and confirmRequest cast it to one, and for the
 * success path it must be a UserPaymentRequest, because showSuccessDialog casts it to that.
 */
public class PaymentRequestAdapter extends ArrayAdapter<PaymentRequest> {
    private Context context;
    private int layoutId;
    /**
     * getCount and getView read this list rather than ArrayAdapter's own, so replacing it through
     * setRequests changes what is shown.
     */
    private ArrayList<PaymentRequest> requests = new ArrayList<>();
    /**
     * Used to find the content root that the message dialogs inflate against.
     */
    Activity activity;

    public PaymentRequestAdapter(Context mContext, int layoutResourceId, ArrayList<PaymentRequest> mGridData,Activity activity) {
        super(mContext, layoutResourceId, mGridData);
        layoutId = layoutResourceId;
        context = mContext;
        this.requests = mGridData;
        this.activity = activity;
    }

    /**
     * The list is held by reference, not copied, so later changes to it appear on the next redraw.
     */
    public void setRequests(ArrayList<PaymentRequest> mGridData) {
        requests = mGridData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Overridden so the row count follows requests, which setRequests may have replaced.
        return requests.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new row is inflated and its views are looked up once, kept in a
        // holder set as the row's tag, and reused on later binds to avoid repeated findViewById
        // calls.
        View row = convertView;
        RequestViewHolder holder;

        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutId, parent, false);
            holder = new RequestViewHolder();
            holder.userView = row.findViewById(R.id.tvUser);
            holder.paymentModeView = row.findViewById(R.id.tvPaymentMode);
            holder.amountView = row.findViewById(R.id.tvAmount);
            holder.balanceTypeView = row.findViewById(R.id.tvBalanceType);
            holder.bankView = row.findViewById(R.id.tvBank);
            holder.accountNoView = row.findViewById(R.id.tvAccountNo);
            holder.dateView = row.findViewById(R.id.tvDate);
            holder.tranNoView = row.findViewById(R.id.tvTranNo);
            holder.acceptButton = row.findViewById(R.id.bttnAccept);
            holder.rejectButton = row.findViewById(R.id.bttnReject);
            row.setTag(holder);
        } else {
            holder = (RequestViewHolder) row.getTag();
        }

        // Declared final so the click listeners below capture this position's request.
        final PaymentRequest item = requests.get(position);
        // Each value goes through Html.fromHtml, so any markup in the data is rendered rather than
        // shown as literal text.
        holder.userView.setText(Html.fromHtml(item.getUserName()));
        holder.paymentModeView.setText(Html.fromHtml(item.getPaymentMode()));
        holder.amountView.setText(Html.fromHtml(item.getAmount()));
        holder.balanceTypeView.setText(Html.fromHtml(item.getBalanceType()));
        holder.bankView.setText(Html.fromHtml(item.getBankName()));
        holder.accountNoView.setText(Html.fromHtml(item.getAccountNo()));
        holder.dateView.setText(Html.fromHtml(item.getDate()));
        holder.tranNoView.setText(Html.fromHtml(item.getTranNo()));
        // Listeners are set again on every bind, because a recycled row's buttons would otherwise
        // still act on the request that row showed before.
        holder.rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRequest(item, "Reject");
            }
        });
        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRequest(item, "Accept");
            }
        });
        return row;
    }

    /**
     * Runs a two-step flow: a Yes/No alert naming the account and amount, then, on Yes, a remarks
     * dialog. reqtype is the button word, Accept or Reject, and it also builds the status sent to
     * the server.
     */
    private void confirmRequest(final PaymentRequest item, final String reqtype) {
        new AlertDialog.Builder(context)
                .setTitle("Are you sure?")
                .setMessage(reqtype + " Payment Request: " +
                        "\nAccountNo " + item.getAccountNo() + "" +
                        "\nAmount: " + item.getAmount())
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.remarks_dailog, null);
                        TextView view = dialogView.findViewById(R.id.tvDetails);
                        // Kept in a field because Submit's background thread and Cancel both read
                        // it after this callback has returned.
                        remarksField = dialogView.findViewById(R.id.etRemarks);

                        // Not cancelable, so the dialog closes only through Cancel or a Success
                        // reply in messageHandler. On any other reply it stays open for another
                        // try.
                        builder.setCancelable(false);
                        builder.setView(dialogView);
                        Button bttnCancel = dialogView.findViewById(R.id.bttnCancel);
                        Button bttnSubmit = dialogView.findViewById(R.id.bttnSubmit);
                        // Stored in remarksDialog so that messageHandler can dismiss it when the
                        // reply is Success.
                        remarksDialog = builder.create();

                        bttnSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // prefs and progressHelper are set here, before the thread starts,
                                // because sendRequest reads prefs and messageHandler dismisses
                                // progressHelper.
                                prefs = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                                progressHelper = ProgressDialogHelper.getInstance();
                                progressHelper.show(context, context.getString(R.string.title_pleasewait), false);
                                // The network call runs off the main thread, and its result comes
                                // back through messageHandler.
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {

                                        try {
                                            // The status is reqtype plus "ed", so Accept sends
                                            // Accepted and Reject sends Rejected. Username and
                                            // remarks are URL-encoded; payid is appended as is.
                                            // Any exception here, such as encoding a missing
                                            // stored Username, is only printed.
                                            sendRequest(ApiConfig.getBaseUrl(getContext()) + "updatepayrequest.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8")
                                                    + "&payid=" + item.getPayId()
                                                    + "&Remarks=" + URLEncoder.encode(remarksField.getText().toString(), "UTF-8") + "&status=" + reqtype + "ed");
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        });

                        bttnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                remarksField.getText().clear();
                                remarksDialog.dismiss();
                            }
                        });
                        remarksDialog.show();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();

    }

    /**
     * Hands myurl and the stored password, wrapped by ApiConfig.passwordParam, to PostRequestTask.
     * On success the reply is stored in responseBody before message 0 is sent, so the handler
     * reads the new text. On error the progress dialog is closed and a toast is shown.
     */
    private void sendRequest(String myurl) {
        try {
            PostRequestTask newTask = new PostRequestTask(context, myurl, ApiConfig.passwordParam(prefs.getString("Password", null)), new ResponseCallback() {
                @Override
                public void onSuccess(String responseData) {
                    responseBody = responseData;
                    messageHandler.sendEmptyMessage(0);
                }

                @Override
                public void onError() {
                    progressHelper.dismiss();
                    Toast.makeText(context, "Error!", Toast.LENGTH_SHORT).show();
                }
            });
            newTask.execute();
        } catch (Exception ex) {
            // If creating or starting the task fails, the exception message is stored as the reply
            // and takes the same handler path. There it is parsed as XML, and any parse failure is
            // shown in the error dialog.
            responseBody = ex.getMessage();
            messageHandler.sendEmptyMessage(0);
        }

    }

    /**
     * Caches one row's views and is stored as that row's tag by getView.
     */
    static class RequestViewHolder {
        TextView userView;
        TextView paymentModeView;
        TextView amountView;
        TextView balanceTypeView;
        TextView bankView;
        TextView accountNoView;
        TextView dateView;
        TextView tranNoView;
        Button acceptButton;
        Button rejectButton;
    }

    /**
     * The callback writes this before messaging the handler, and the handler reads it, so the
     * write must come first.
     */
    String responseBody = "";
    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that created the adapter. Parsing and dialogs therefore happen there, not inside the network
     * callback. Message 0 is the reply to a pay-request update.
     */
    final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    progressHelper.dismiss();
                    try {
                        // The reply is XML whose first data element carries status and message,
                        // and only the exact string Success counts as success. A parse error or a
                        // missing tag shows its exception message in the error dialog.
                        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(responseBody.getBytes())));
                        doc.getDocumentElement().normalize();
                        NodeList listOfPersons = doc.getElementsByTagName("data");
                        // With no data element, no dialog is shown, although the progress dialog
                        // has already been closed.
                        if (listOfPersons.getLength() > 0) {
                            Node firstPersonNode = listOfPersons.item(0);
                            Element firstPersonElement = (Element) firstPersonNode;
                            String strstatus = getXmlValue("status", firstPersonElement);
                            String strmessage = getXmlValue("message", firstPersonElement);
                            if (strstatus.equals("Success")) {
                                // The remarks dialog is closed only on success; the success
                                // dialog's OK then reloads the list.
                                remarksDialog.dismiss();
                                showSuccessDialog(strmessage);
                            } else {
                                showErrorDialog(strmessage);
                            }
                        }
                    } catch (Exception ex) {
                        showErrorDialog(ex.getMessage());
                    }
                    break;
                case 1:
                    progressHelper.dismiss();
                    try {
                        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(responseBody.getBytes())));
                        doc.getDocumentElement().normalize();
                        NodeList listOfPersons = doc.getElementsByTagName("data");
                        if (listOfPersons.getLength() > 0) {
                            Node firstPersonNode = listOfPersons.item(0);
                            Element firstPersonElement = (Element) firstPersonNode;
                            String strstatus = getXmlValue("status", firstPersonElement);
                            String strmessage = getXmlValue("message", firstPersonElement);
                            if (strstatus.equals("Success")) {
                                accountNoField.getText().clear();
                                amountField.getText().clear();
                                referenceNoField.getText().clear();
                                utrNoField.getText().clear();
                                bankSpinner.setSelection(0);
                                paymentModeSpinner.setSelection(0);
                                remarksDialog.dismiss();
                                showSuccessDialog(strmessage);
                            } else {
                                showErrorDialog(strmessage);
                            }
                        }
                    } catch (Exception ex) {
                        showErrorDialog(ex.getMessage());
                    }
                    break;
                case 2:
                    progressHelper.dismiss();
                    try {
                        System.out.println(responseBody);
                        // Rebuilds the bank lists with a placeholder at index 0 whose id is "0",
                        // so index i means the same bank in bankNames and bankItems. For example,
                        // a reply with two Recharge elements gives three entries, placeholder
                        // first.
                        bankItems = new ArrayList<BankItem>();
                        bankNames = new ArrayList<String>();
                        BankItem op = new BankItem();
                        op.setBankName(" - Select Bank - ");
                        op.setBankId("0");
                        bankItems.add(op);
                        bankNames.add(" - Select Bank - ");
                        try {
                            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(responseBody.getBytes())));
                            doc.getDocumentElement().normalize();
                            NodeList listOfPersons = doc.getElementsByTagName("Recharge");
                            if (listOfPersons.getLength() > 0) {
                                for (int i = 0; i < listOfPersons.getLength(); i++) {
                                    Node firstPersonNode = listOfPersons.item(i);
                                    if (firstPersonNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element firstPersonElement = (Element) firstPersonNode;
                                        op = new BankItem();
                                        String Id = getXmlValue("Id", firstPersonElement);
                                        String Title = getXmlValue("Bank", firstPersonElement);
                                        op.setBankName(Title);
                                        op.setBankId(Id);
                                        bankItems.add(op);
                                        bankNames.add(Title);
                                    }
                                }
                                bankSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, bankNames));
                                // Reselects the stored bank name, falling back to the placeholder
                                // at 0 when that name is not in the new list.
                                bankSpinner.setSelection(findSpinnerPosition(bankSpinner, selectedBankName));
                            } else {
                                Toast.makeText(context, "No record(s) found", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * Compares each item's toString with myString in order and returns the first match, or 0 when
     * nothing matches or the spinner is empty. For example, items [Select, A, B] searched for B
     * give 2.
     */
    private int findSpinnerPosition(Spinner sp, String myString) {
        for (int i = 0; i < sp.getCount(); i++) {
            if (sp.getItemAtPosition(i).toString().equals(myString)) {
                return i;
            }
        }
        return 0;
    }

    EditText accountNoField, amountField, referenceNoField, utrNoField;
    Spinner paymentModeSpinner, bankSpinner;
    AlertDialog remarksDialog;
    /**
     * Static, so one value is shared by every adapter instance and outlives any single one.
     */
    static String selectedBankName = "";
    ArrayList<BankItem> bankItems;
    ArrayList<String> bankNames;
    EditText remarksField;
    ProgressDialogHelper progressHelper;

    /**
     * Returns the text of the first child of the first tag element under element, or an empty
     * string when that element has no children, as with <status/>. If tag is absent, item(0) is
     * null and a NullPointerException is thrown, which the callers' catch blocks handle.
     */
    static String getXmlValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodes.item(0);
        String value = "";
        if (node != null)
            value = nodes.item(0).getNodeValue();
        return value;
    }
    SharedPreferences prefs;
    /**
     * Shows messagetxt in a dialog closed by its OK button. Inflating against the activity's
     * content view applies the layout's parameters without attaching the view there.
     */
    private void showErrorDialog(String messagetxt) {
        ViewGroup viewGroup = activity.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.my_dialog, viewGroup, false);
        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);
        Button buttonOk = dialogView.findViewById(R.id.buttonOk);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Works like the error dialog, but OK also calls refreshRequests on the context. A context
     * that is not a UserPaymentRequest makes this cast throw ClassCastException.
     */
    private void showSuccessDialog(String messagetxt) {
        ViewGroup viewGroup = activity.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.my_dialog, viewGroup, false);
        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);
        tvDialogText.setText(messagetxt);
        Button buttonOk = dialogView.findViewById(R.id.buttonOk);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                ((UserPaymentRequest) context).refreshRequests();
            }
        });
    }
}
