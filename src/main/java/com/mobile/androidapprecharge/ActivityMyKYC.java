/*
 * Shows the user's identity-verification (KYC) record and lets them submit an Aadhaar number, a
 * PAN number and four photos. On creation, fetchKyc asks the server for the current record, and
 * handleKycStatusResponse parses the XML reply. It fills the fields, loads the stored images with
 * Picasso and, depending on the status, locks the form and hides the submit menu item. Each photo
 * tile opens an image picker with its own request code; onActivityResult shrinks the chosen
 * picture, shows it and sets the matching upload flag. The submit menu item is checked in
 * onOptionsItemSelected, after which submitKyc posts the four displayed bitmaps as Base64 JPEG and
 * handleSubmitResponse reports the result.
 */
package com.mobile.androidapprecharge;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

import com.shivaypay.app.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Activity state is split between the views, four string upload flags and the menu reference,
 * which is captured later in onCreateOptionsMenu.
 */
public class ActivityMyKYC extends AppCompatActivity {

    /**
     * Shared progress dialog: shown by fetchKyc and submitKyc, and dismissed by their response
     * handlers or error callbacks.
     */
    ProgressDialogHelper progressDialog;
    /**
     * Supplies the stored Username and Password sent with both the fetch and the submit requests.
     */
    SharedPreferences prefs;
    EditText aadhaarNumber, panNumber;
    TextView reasonText, kycStatusText;
    /**
     * Tappable tiles that open the image picker; they are disabled only when the fetched status is
     * Accepted.
     */
    RelativeLayout aadhaarFrontClick, aadhaarBackClick, panClick, profileClick;
    /**
     * Overlays covering each image slot; they are set to GONE once that slot shows a picked or
     * server-loaded image.
     */
    LinearLayout aadhaarFrontHide, aadhaarBackHide, profileHide, panHide;
    AppCompatImageView panImage, aadhaarFrontImage, aadhaarBackImage, profileImage;
    Button sendButton;

    /**
     * Upload flags: an empty string means no image is present yet. They are set to "yes" after a
     * successful pick or after the server images are loaded. onOptionsItemSelected checks only
     * their length, so any non-empty value counts as uploaded.
     */
    String panUploaded = "";
    String aadhaarFrontUploaded = "";
    String aadhaarBackUploaded = "";
    String profileUploaded = "";
    /**
     * Request codes 1 to 4 tell onActivityResult which tile a picker result belongs to; they must
     * stay distinct from each other.
     */
    private static int panRequestCode = 1;
    private static int aadhaarFrontRequestCode = 2;
    private static int aadhaarBackRequestCode = 3;
    private static int profileRequestCode = 4;

    /**
     * Starts empty and is read only by the handler below, which parses it as XML.
     */
    String responseXml = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_kyc);
        // Called right after setContentView so the custom slide animations replace the default
        // transition into this screen.
        overridePendingTransition(R.anim.right_move, R.anim.move_left);
        // The <small> tag renders the title in a reduced text size.
        setTitle(Html.fromHtml("<small>KYC</small>"));
        // One shared helper instance is used, so show and dismiss calls from different requests
        // act on the same dialog.
        progressDialog = ProgressDialogHelper.getInstance();
        prefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        aadhaarNumber = findViewById(R.id.input_aadhaarnumber);
        panNumber = findViewById(R.id.input_pan);
        reasonText = findViewById(R.id.kyc_reason);
        kycStatusText = findViewById(R.id.kyc_status);
        aadhaarFrontClick = findViewById(R.id.aadhaar_front_click);
        aadhaarBackClick = findViewById(R.id.aadhaar_back_click);
        panClick = findViewById(R.id.pan_click);
        profileClick = findViewById(R.id.profile_click);
        aadhaarFrontHide = findViewById(R.id.aadhaar_front_hide);
        aadhaarBackHide = findViewById(R.id.aadhaar_back_hide);
        profileHide = findViewById(R.id.profile_hide);
        panHide = findViewById(R.id.pan_hide);
        panImage = findViewById(R.id.pan_img);
        aadhaarFrontImage = findViewById(R.id.aadhaar_front_img);
        aadhaarBackImage = findViewById(R.id.aadhaar_back_img);
        profileImage = findViewById(R.id.profile_img);
        sendButton = findViewById(R.id.bttnSend);
        ActionBar actionBar = getSupportActionBar();

        // The action bar can be null when the theme has none; the up arrow it enables is handled
        // as android.R.id.home in onOptionsItemSelected.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        panClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), panRequestCode);
            }

        });

        aadhaarFrontClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), aadhaarFrontRequestCode);
            }

        });

        aadhaarBackClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), aadhaarBackRequestCode);
            }

        });

        profileClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), profileRequestCode);
            }

        });



        // Called last so every view is bound before the response handler writes to it; the options
        // menu may still be uncreated at this point.
        fetchKyc();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2001) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), panRequestCode);
        }
        else if (requestCode == 2002) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), aadhaarFrontRequestCode);
        }
        else if (requestCode == 2003) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), aadhaarBackRequestCode);
        }
        else if (requestCode == 2004) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), profileRequestCode);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == panRequestCode) {
            if (resultCode == RESULT_OK) {

                if (data != null) {

                    Uri selectedImage = data.getData();
                    try {
                        // Decodes the picked image at full resolution before any scaling.
                        Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(),selectedImage);
                        // For a 3000x2000 photo the ratio is min(1024/3000, 1024/2000) = 0.3413,
                        // giving 1024x683.
                        Bitmap bm1 = scaleBitmap(bm, 1024f, true);
                        Bitmap    bm2 = compressBitmap(bm1);
                        panImage.setImageBitmap(bm2);
                        // Reached only if decoding, scaling and compressing all succeed; an
                        // exception jumps to the catch and leaves the flag unchanged.
                        panUploaded = "yes";
                        panHide.setVisibility(View.GONE);


                    } catch (Exception e) {
                        // Failures are only printed, so the user sees no message and the slot
                        // stays empty.
                        System.out.println(e);
                    }
                }
            }


        } else if (requestCode == aadhaarFrontRequestCode) {

            if (resultCode == RESULT_OK) {

                if (data != null) {

                    Uri selectedImage = data.getData();
                    try {
                        Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(),selectedImage);
                        Bitmap bm1 = scaleBitmap(bm, 1024f, true);
                        Bitmap    bm2 = compressBitmap(bm1);
                        aadhaarFrontImage.setImageBitmap(bm2);
                        aadhaarFrontUploaded = "yes";
                        aadhaarFrontHide.setVisibility(View.GONE);


                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
            }


        } else if (requestCode == aadhaarBackRequestCode) {
            if (resultCode == RESULT_OK) {

                if (data != null) {

                    Uri selectedImage = data.getData();
                    try {
                        Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(),selectedImage);
                        Bitmap bm1 = scaleBitmap(bm, 1024f, true);
                        Bitmap    bm2 = compressBitmap(bm1);
                        aadhaarBackImage.setImageBitmap(bm2);
                        aadhaarBackUploaded = "yes";
                        aadhaarBackHide.setVisibility(View.GONE);


                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
            }


        } else if (requestCode == profileRequestCode) {
            if (resultCode == RESULT_OK) {

                if (data != null) {

                    Uri selectedImage = data.getData();
                    try {
                        Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(),selectedImage);
                        Bitmap bm1 = scaleBitmap(bm, 1024f, true);
                        Bitmap    bm2 = compressBitmap(bm1);
                        profileImage.setImageBitmap(bm2);
                        profileUploaded = "yes";
                        profileHide.setVisibility(View.GONE);


                    } catch (Exception e) {
                        System.out.println(e);
                    }

                }


            }


        }
    }

    /**
     * Scales so the larger side equals maxImageSize while keeping the aspect ratio. Smaller images
     * are enlarged too: 500x400 gives ratio min(2.048, 2.56) = 2.048, so the result is 1024x819.
     */
    public static Bitmap scaleBitmap(Bitmap realImage, float maxImageSize,
                                     boolean filter) {
        float ratio = Math.min(
                maxImageSize / realImage.getWidth(),
                maxImageSize / realImage.getHeight());
        // Math.round may leave the other side one pixel off the exact proportion, as in 400 *
        // 2.048 = 819.2 becoming 819.
        int width = Math.round(ratio * realImage.getWidth());
        int height = Math.round(ratio * realImage.getHeight());

        return Bitmap.createScaledBitmap(realImage, width, height,
                filter);
    }

    /**
     * Encodes as JPEG at quality 100 and re-encodes at lower qualities until the result is at most
     * 200 KB. It returns a bitmap decoded from those final bytes, so the picture shown carries the
     * JPEG loss. The limit applies only to this intermediate encoding; submitKyc re-encodes the
     * displayed bitmap at quality 100.
     */
    private Bitmap compressBitmap(Bitmap image) {
        int maxKilobytes = 200;
        int compressQuality = 90;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Lower the JPEG quality until the image fits within 200 KB
        while ((baos.toByteArray().length / 1024) > maxKilobytes) {
            baos.reset(); // Reset baos to allow us to reuse it
            image.compress(Bitmap.CompressFormat.JPEG, compressQuality, baos);
            // Lowered after use: the first retry runs at 90, the next at 80, and so on, each pass
            // discarding the previous bytes.
            compressQuality -= 10;
        }
        // Decodes the final JPEG bytes into a new bitmap, which replaces the original as the
        // displayed image.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(
                baos.toByteArray()), null, null);
    }

    /**
     * Encodes at full quality for upload; no size limit is applied here.
     */
    private byte[] toJpegBytes(Bitmap image) {
        int compressQuality = 100;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, compressQuality, baos);
        return baos.toByteArray();
    }



    /**
     * Reads the bitmaps back from the four image views, so what each view currently shows is what
     * gets uploaded. That may be a freshly picked photo or a server image loaded by Picasso.
     */
    private void submitKyc() {
        // Shown before the encoding work and dismissed by handleSubmitResponse or by onError.
        progressDialog.show(ActivityMyKYC.this, getString(R.string.app_name),false);
        try {
            Bitmap bm = ((BitmapDrawable) panImage.getDrawable()).getBitmap();
            byte[] imageBytes = toJpegBytes(bm);
            // Base64.DEFAULT inserts line breaks into the encoded text; it is placed in the map as
            // it stands.
            String imageString1 = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            Bitmap bm1 = ((BitmapDrawable) aadhaarFrontImage.getDrawable()).getBitmap();
            byte[] imageBytes1 = toJpegBytes(bm1);
            String imageString2 = Base64.encodeToString(imageBytes1, Base64.DEFAULT);
            Bitmap bm2 = ((BitmapDrawable) aadhaarBackImage.getDrawable()).getBitmap();
            byte[] imageBytes2 = toJpegBytes(bm2);
            String imageString3 = Base64.encodeToString(imageBytes2, Base64.DEFAULT);
            Bitmap bm3 = ((BitmapDrawable) profileImage.getDrawable()).getBitmap();
            byte[] imageBytes3 = toJpegBytes(bm3);
            String imageString4 = Base64.encodeToString(imageBytes3, Base64.DEFAULT);

            // Submit endpoint on the configured base address; the fields travel in the posted map,
            // not the query string.
            String FEED_URL = ApiConfig.getBaseUrl(getApplicationContext()) + "addkyc.aspx";
            HashMap<String, String> hashMap = new HashMap<>();
            // Only UserName is URL-encoded before going into the map; the other values are added
            // unchanged. getString returns null when the key is absent, and URLEncoder.encode then
            // throws NullPointerException.
            hashMap.put("UserName", URLEncoder.encode(prefs.getString("Username", null), "UTF-8"));
            hashMap.put("Password", prefs.getString("Password", null));
            hashMap.put("AadhaarNo", aadhaarNumber.getText().toString());
            hashMap.put("PanNo", panNumber.getText().toString());
            hashMap.put("PanImage", imageString1);
            hashMap.put("AadhaarFImage", imageString2);
            hashMap.put("AadhaarBImage", imageString3);
            hashMap.put("ProfileImage", imageString4);

            // On success the reply goes to handleSubmitResponse, which dismisses the dialog
            // itself; onError dismisses it here.
            PostRequestTask postRequestTask = new PostRequestTask(ActivityMyKYC.this, FEED_URL, hashMap, new ResponseCallback() {
                @Override
                public void onSuccess(String responseData) {
                    // Process the response here
                    handleSubmitResponse(responseData);


                }
                @Override
                public void onError() {
                    progressDialog.dismiss();
                    Toast.makeText(ActivityMyKYC.this, "Failed to fetch data!", Toast.LENGTH_SHORT).show();
                }
            });

            // The request runs asynchronously, so submitKyc returns before any reply and all
            // outcomes arrive through the callback.
            postRequestTask.execute();


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }


    }

    /**
     * Fetches the current record. The user name goes URL-encoded in the query string, and the
     * password goes in the parameter map built by ApiConfig.passwordParam.
     */
    private void fetchKyc() {
        progressDialog.show(ActivityMyKYC.this, getString(R.string.app_name),false);
        String FEED_URL = "";
        try {
            // If encoding throws, FEED_URL keeps its empty initial value and the request below is
            // still created with it.
            FEED_URL = ApiConfig.getBaseUrl(getApplicationContext()) + "getkyc.aspx?UserName=" + URLEncoder.encode(prefs.getString("Username", null), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        PostRequestTask postRequestTask = new PostRequestTask(ActivityMyKYC.this, FEED_URL, ApiConfig.passwordParam(prefs.getString("Password", null)), new ResponseCallback() {
            @Override
            public void onSuccess(String responseData) {
                // Process the response here
                handleKycStatusResponse(responseData);


            }

            @Override
            public void onError() {
                // Shows a generic toast; the form stays in its initial editable state with no data
                // filled in.
                Toast.makeText(ActivityMyKYC.this, "Error", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });

        postRequestTask.execute();

    }

    /**
     * Dismisses the dialog first, then parses the reply and reads status and message from the
     * first <data> element. A reply without <data> shows nothing, and parse errors are only
     * printed.
     */
    private void handleSubmitResponse(String result){

        try {
            progressDialog.dismiss();
               System.out.println("OUTPUT:.........." +result);
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                InputSource is = new InputSource(new ByteArrayInputStream(result.getBytes()));

                Document doc = db.parse(is);
                // Merges adjacent text nodes so getXmlValue gets each value's whole text from a
                // single first child.
                doc.getDocumentElement().normalize();

                NodeList listOfPersons = doc.getElementsByTagName("data");
                if (listOfPersons.getLength() > 0) {
                    Node firstPersonNode = listOfPersons.item(0);
                    Element firstPersonElement = (Element) firstPersonNode;

                    String strstatus = getXmlValue("status", firstPersonElement);
                    String strmessage = getXmlValue("message", firstPersonElement);
                    // Case-sensitive, unlike the status check in handleKycStatusResponse. An exact
                    // "Success" leads to a dialog whose OK button closes the screen; any other
                    // value keeps the form open for corrections.
                    if (strstatus.equals("Success")) {

                        showSuccessDialog(strmessage);


                    } else {

                        showMessageDialog(strmessage);
                    }

                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * When status matches "Success" ignoring case, it fills both numbers and then applies one of
     * three layouts based on KycStatus: Accepted, Pending, or anything else, which is treated as
     * rejected. The progress dialog is dismissed after the branches or in the catch.
     */
    private void handleKycStatusResponse(String result){

        try {
            System.out.println("OUTPUT:.........." +result);
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource(new ByteArrayInputStream(result.getBytes()));

                Document doc = db.parse(is);
                doc.getDocumentElement().normalize();

                NodeList listOfPersons = doc.getElementsByTagName("data");
                if (listOfPersons.getLength() > 0) {
                    Node firstPersonNode = listOfPersons.item(0);
                    Element firstPersonElement = (Element) firstPersonNode;

                    String strstatus = getXmlValue("status", firstPersonElement);
                    String strmessage = getXmlValue("message", firstPersonElement);
                    if (strstatus.equalsIgnoreCase("Success")) {

                        // getXmlValue throws NullPointerException when a tag is missing; that
                        // lands in the catch below, which shows an "Error" toast.
                        String Reason = getXmlValue("Reason", firstPersonElement);
                        String KycStatus = getXmlValue("KycStatus", firstPersonElement);
                        String AadhaarNo = getXmlValue("AadhaarNo", firstPersonElement);
                        String PancardImage = getXmlValue("PancardImage", firstPersonElement);
                        String AadhaarImage1 = getXmlValue("AadhaarImage1", firstPersonElement);
                        String AadhaarImage2 = getXmlValue("AadhaarImage2", firstPersonElement);
                        String ProfilePhotoImage = getXmlValue("ProfilePhoto", firstPersonElement);
                        String PanNo = getXmlValue("PanNo", firstPersonElement);

                        // Filled before the status branches, so the numbers appear for every
                        // KycStatus value.
                        aadhaarNumber.setText(AadhaarNo);
                        panNumber.setText(PanNo);
                        // Accepted is the only state that disables the inputs and tiles. It also
                        // shows the reason, hides the send button and the submit menu item, and
                        // loads the stored images.
                        if (KycStatus.equalsIgnoreCase("Accepted")) {

                            reasonText.setText("" + Reason);
                            kycStatusText.setText(Html.fromHtml("Your eKyc is <font color='#3F650F'>APPROVED</font>"));
                            profileHide.setVisibility(View.GONE);
                            aadhaarBackHide.setVisibility(View.GONE);
                            aadhaarFrontHide.setVisibility(View.GONE);
                            panHide.setVisibility(View.GONE);

                            // menu is null if this reply arrives before onCreateOptionsMenu runs.
                            // The item then stays visible, because onCreateOptionsMenu always
                            // makes it visible when it runs.
                            if(menu !=null) {
                                menu.findItem(R.id.mykycbutton).setVisible(false);
                                menu.findItem(R.id.mykycbutton).setEnabled(false);
                            }
                            else
                            {
                                System.out.println("null menu");
                            }


                            // Both memory and network caching are off, so each fetch reloads the
                            // current server image. The placeholder shows while loading, and
                            // nopreview shows if the load fails.
                            RequestCreator panImageRequest =     Picasso.get().load(PancardImage);
                            panImageRequest.placeholder(R.drawable.progress_animation);
                            panImageRequest.error(R.drawable.nopreview);
                            panImageRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
                            panImageRequest.networkPolicy(NetworkPolicy.NO_CACHE);
                            panImageRequest.into(panImage);


                            RequestCreator aadhaarFrontRequest =   Picasso.get().load(AadhaarImage1);
                            aadhaarFrontRequest.placeholder(R.drawable.progress_animation);
                            aadhaarFrontRequest.error(R.drawable.nopreview);
                            aadhaarFrontRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
                            aadhaarFrontRequest.networkPolicy(NetworkPolicy.NO_CACHE);
                            aadhaarFrontRequest.into(aadhaarFrontImage);


                            RequestCreator aadhaarBackRequest =     Picasso.get().load(AadhaarImage2);
                            aadhaarBackRequest.placeholder(R.drawable.progress_animation);
                            aadhaarBackRequest.error(R.drawable.nopreview);
                            aadhaarBackRequest.networkPolicy(NetworkPolicy.NO_CACHE);
                            aadhaarBackRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
                            aadhaarBackRequest.into(aadhaarBackImage);


                            RequestCreator profileRequest =     Picasso.get().load(ProfilePhotoImage);
                            profileRequest.placeholder(R.drawable.progress_animation);
                            profileRequest.error(R.drawable.nopreview);
                            profileRequest.networkPolicy(NetworkPolicy.NO_CACHE);
                            profileRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
                            profileRequest.into(profileImage);

                            // Locks the form so an approved record cannot be edited or submitted
                            // again from this screen.
                            panNumber.setEnabled(false);
                            aadhaarNumber.setEnabled(false);

                            aadhaarFrontClick.setEnabled(false);
                            aadhaarBackClick.setEnabled(false);
                            panClick.setEnabled(false);
                            profileClick.setEnabled(false);
                            sendButton.setVisibility(View.GONE);




                        } else if (KycStatus.equalsIgnoreCase("Pending")) {
                            // Pending hides the send button and the menu item but leaves the
                            // fields and tiles enabled; no reason text is shown in this state.
                            kycStatusText.setText(Html.fromHtml("Your eKyc request is <font color='#FF9800'>PENDING</font>"));
                            profileHide.setVisibility(View.GONE);
                            aadhaarBackHide.setVisibility(View.GONE);
                            aadhaarFrontHide.setVisibility(View.GONE);
                            panHide.setVisibility(View.GONE);
                            sendButton.setVisibility(View.GONE);
                            if(menu !=null) {
                                menu.findItem(R.id.mykycbutton).setVisible(false);
                                menu.findItem(R.id.mykycbutton).setEnabled(false);
                            }
                            else
                            {
                                System.out.println("null menu");
                            }


                            RequestCreator panImageRequest =     Picasso.get().load(PancardImage);
                            panImageRequest.placeholder(R.drawable.progress_animation);
                            panImageRequest.error(R.drawable.nopreview);
                            panImageRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
                            panImageRequest.networkPolicy(NetworkPolicy.NO_CACHE);
                            panImageRequest.into(panImage);


                            RequestCreator aadhaarFrontRequest =   Picasso.get().load(AadhaarImage1);
                            aadhaarFrontRequest.placeholder(R.drawable.progress_animation);
                            aadhaarFrontRequest.error(R.drawable.nopreview);
                            aadhaarFrontRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
                            aadhaarFrontRequest.networkPolicy(NetworkPolicy.NO_CACHE);
                            aadhaarFrontRequest.into(aadhaarFrontImage);


                            RequestCreator aadhaarBackRequest =     Picasso.get().load(AadhaarImage2);
                            aadhaarBackRequest.placeholder(R.drawable.progress_animation);
                            aadhaarBackRequest.error(R.drawable.nopreview);
                            aadhaarBackRequest.networkPolicy(NetworkPolicy.NO_CACHE);
                            aadhaarBackRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
                            aadhaarBackRequest.into(aadhaarBackImage);


                            RequestCreator profileRequest =     Picasso.get().load(ProfilePhotoImage);
                            profileRequest.placeholder(R.drawable.progress_animation);
                            profileRequest.error(R.drawable.nopreview);
                            profileRequest.networkPolicy(NetworkPolicy.NO_CACHE);
                            profileRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
                            profileRequest.into(profileImage);

                            // The server images count as uploaded, so the flag checks in
                            // onOptionsItemSelected would pass without new picks.
                            panUploaded = "yes";
                            aadhaarFrontUploaded = "yes";
                            aadhaarBackUploaded = "yes";
                            profileUploaded = "yes";
                        } else {
                            // Any other KycStatus, including an empty one, is shown as rejected
                            // along with its reason. The menu item and send button are left
                            // visible, so the user can correct and resubmit.
                            kycStatusText.setText(Html.fromHtml("Your eKyc is <font color='#FF0000'>REJECTED</font>"));
                            reasonText.setText("" + Reason);
                            profileHide.setVisibility(View.GONE);
                            aadhaarBackHide.setVisibility(View.GONE);
                            aadhaarFrontHide.setVisibility(View.GONE);
                            panHide.setVisibility(View.GONE);

                            RequestCreator panImageRequest =     Picasso.get().load(PancardImage);
                            panImageRequest.placeholder(R.drawable.progress_animation);
                            panImageRequest.error(R.drawable.nopreview);
                            panImageRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
                            panImageRequest.networkPolicy(NetworkPolicy.NO_CACHE);
                            panImageRequest.into(panImage);


                            RequestCreator aadhaarFrontRequest =   Picasso.get().load(AadhaarImage1);
                            aadhaarFrontRequest.placeholder(R.drawable.progress_animation);
                            aadhaarFrontRequest.error(R.drawable.nopreview);
                            aadhaarFrontRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
                            aadhaarFrontRequest.networkPolicy(NetworkPolicy.NO_CACHE);
                            aadhaarFrontRequest.into(aadhaarFrontImage);


                            RequestCreator aadhaarBackRequest =     Picasso.get().load(AadhaarImage2);
                            aadhaarBackRequest.placeholder(R.drawable.progress_animation);
                            aadhaarBackRequest.error(R.drawable.nopreview);
                            aadhaarBackRequest.networkPolicy(NetworkPolicy.NO_CACHE);
                            aadhaarBackRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
                            aadhaarBackRequest.into(aadhaarBackImage);


                            RequestCreator profileRequest =     Picasso.get().load(ProfilePhotoImage);
                            profileRequest.placeholder(R.drawable.progress_animation);
                            profileRequest.error(R.drawable.nopreview);
                            profileRequest.networkPolicy(NetworkPolicy.NO_CACHE);
                            profileRequest.memoryPolicy(MemoryPolicy.NO_CACHE);
                            profileRequest.into(profileImage);

                            // Set so that the user only needs to replace the images they want to
                            // change before resubmitting.
                            panUploaded = "yes";
                            aadhaarFrontUploaded = "yes";
                            aadhaarBackUploaded = "yes";
                            profileUploaded = "yes";



                        }

                    }

                }
                // Reached on every non-throwing path, including a non-success status and a reply
                // without a <data> element.
                progressDialog.dismiss();

            } catch (Exception ex) {
                // Any exception from parsing or from a missing tag ends here, after some fields
                // may already have been filled.
                ex.printStackTrace();
                progressDialog.dismiss();
                Toast.makeText(ActivityMyKYC.this, "Error", Toast.LENGTH_SHORT).show();
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the node value of the first child of the first descendant named tag, or an empty
     * string when that element has no children, as with <Reason/>. A missing tag makes item(0)
     * return null, and the next call throws NullPointerException.
     */
    private static String getXmlValue(String tag, Element element) {

        NodeList nodeList = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodeList.item(0);
        String value = "";
        if (node != null) {
            value = nodeList.item(0).getNodeValue();
        }
        return value;
    }

    /**
     * Inflates my_dialog with the content root as parent only for layout parameters (attachToRoot
     * false). The builder's view is used as the whole dialog, and OK just dismisses it.
     */
    private void showMessageDialog(String messagetxt){

        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(ActivityMyKYC.this).inflate(R.layout.my_dialog, viewGroup, false);

        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);

        tvDialogText.setText(messagetxt);

        Button buttonOk = dialogView.findViewById(R.id.buttonOk);

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMyKYC.this);
        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });


    }

    /**
     * Same dialog as showMessageDialog, except OK also finishes the activity, returning the user
     * to the previous screen after a successful submission.
     */
    private void showSuccessDialog(String messagetxt){

        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(ActivityMyKYC.this).inflate(R.layout.my_dialog, viewGroup, false);

        TextView tvDialogText = dialogView.findViewById(R.id.tvDialogText);

        tvDialogText.setText(messagetxt);

        Button buttonOk = dialogView.findViewById(R.id.buttonOk);

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMyKYC.this);
        builder.setView(dialogView);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                finish();
            }
        });


    }


    /**
     * Built with the no-argument constructor during construction, so it is bound to the looper of
     * the thread creating the activity. Message 0 parses responseXml and shows its message.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        InputSource is = new InputSource(new ByteArrayInputStream(responseXml.getBytes()));

                        Document doc = db.parse(is);
                        doc.getDocumentElement().normalize();

                        NodeList listOfPersons = doc.getElementsByTagName("data");
                        if (listOfPersons.getLength() > 0) {
                            Node firstPersonNode = listOfPersons.item(0);
                            Element firstPersonElement = (Element) firstPersonNode;

                            String strstatus = getXmlValue("status", firstPersonElement);
                            String strmessage = getXmlValue("message", firstPersonElement);
                            // Both branches show the same dialog, so the status value does not
                            // change what the user sees.
                            if (strstatus.equals("Success")) {

                                showMessageDialog(strmessage);


                            } else {

                                showMessageDialog(strmessage);
                            }

                        }

                    } catch (Exception ex) {
                        // Parse failures are shown to the user as the exception message in the
                        // dialog.
                        showMessageDialog(ex.getMessage());
                    }
                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.mykycbutton:
                // Only the length is checked, not the characters, so an 11-character entry fails
                // here while any 12 characters pass.
                if (aadhaarNumber.getText().length() != 12) {
                    aadhaarNumber.requestFocus();
                    aadhaarNumber.setError("Enter Valid Aadhaar Number");
                    return false;
                } else if (panNumber.getText().length()==0) {
                    panNumber.requestFocus();
                    panNumber.setError("Enter Pan Card No.");
                    return false;
                }
                else if (panNumber.getText().length() != 10) {
                    panNumber.requestFocus();
                    panNumber.setError("Enter valid Pan Card No.");
                    return false;
                }
                else if (aadhaarFrontUploaded.length()==0) {
                    showMessageDialog("Please Upload Aadhaar Card Front Image.");
                    return false;
                }
                else if (aadhaarBackUploaded.length()==0) {
                    showMessageDialog("Please Upload Aadhaar Card Back Image.");
                    return false;
                }
                else if (panUploaded.length()==0) {
                    showMessageDialog("Please Upload Pan Card Image.");
                    return false;
                }
                else if (profileUploaded.length()==0) {
                    showMessageDialog("Please Upload Your Image.");
                    return false;
                }
                else{
                    // All checks passed; the upload runs asynchronously and its outcome is
                    // reported by handleSubmitResponse.
                    submitKyc();
                    return true;
                }

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Set in onCreateOptionsMenu and read by handleKycStatusResponse to hide the submit item; it
     * is null until the menu is first created.
     */
    Menu menu;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.kycmenu, menu);
        this.menu =menu;
         final MenuItem item= menu.findItem(R.id.mykycbutton);
        if(item!=null){
            item.setVisible(true);
        }
        return true;

    }
}
