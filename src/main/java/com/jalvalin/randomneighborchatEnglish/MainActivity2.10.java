package com.jalvalin.randomneighborchatEnglish;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.AlertHelper;
import unnamed.AppUtils;
import unnamed.ColorHelper;
import unnamed.ImageOptions;
import unnamed.ImageRequestBuilder;
import unnamed.ImageRequestManager;
import unnamed.ImageStrategy;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.NetworkError;
import unnamed.NetworkSingleton;
import unnamed.NotificationAdapter;
import unnamed.NotificationItem;
import unnamed.PostStringRequest;
import unnamed.Response;

public class MainActivity2 extends AppCompatActivity {

    public String roomName;

    public TabLayout tabLayout;


    public Spinner spinner;


    public SharedPreferences cachePrefs;
    public SharedPreferences adPrefs;


    public boolean chatPaused = false;

    public boolean chatActive = false;

    //  spinner data
    public String countryCode = "";
    public String genderCode = "";

    public String hideFromListProductId = "";


    /**
     * This width is shared by every dialog built here and is recomputed before each one. Until the
     * first recomputation the 500 is raw pixels, not dp.
     */
    public int dialogWidth = 500;

    public AlertHelper alertHelper = new AlertHelper();

    public ProgressDialog syncDialog;
    public ProgressDialog infoDialog;



    /**
     * Whatever intent reaches this receiver, it shows the unblocked toast without reading the
     * intent's contents.
     */
    public final BroadcastReceiver toastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context,R.string.youAreUnblockedFromChat,Toast.LENGTH_LONG).show();
        }
    };



    /**
     * Fetches the media for one notification by ID, writes it to a file in the app's external
     * pictures directory, and shows it in a dialog. Type "2" is saved as .mp4 with a play button,
     * and type "1" is saved as .jpg with linkified HTML content. Every failure path ends in the
     * same retry toast.
     */
    public final void showNotificationInfo(final String notificationID,final String titleToDisplay,final String contentToDisplay,final String notificationType) {

        infoDialog = new ProgressDialog(MainActivity2.this);
        infoDialog.setTitle(getResources().getString(R.string.gettingNotificationInfo));
        infoDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
        infoDialog.setCancelable(true);
        infoDialog.setIndeterminate(true);
        infoDialog.show();


        PostStringRequest stringRequest = new PostStringRequest(1,
                "https://api.chatserver.example/gcm_server_php/getNotificationInfoMod.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The progress dialog is closed before parsing, so it goes away on every
                        // outcome, including a parse failure.
                        if ((getProgressDialog(MainActivity2.this) != null) && getProgressDialog(MainActivity2.this).isShowing()) {
                            getProgressDialog(MainActivity2.this).dismiss();
                        }
                        try {
                            if (!(TextUtils.isEmpty(response))) {

                                // Everything before the first '[' is dropped so only the JSON
                                // array is parsed. If the response has no '[', indexOf gives -1,
                                // substring throws, and the outer catch shows the retry toast.
                                response=response.substring(response.indexOf("["));

                                JsonArray resultJSonArray= new JsonArray(response);

                                // Only the first element of the array is used. An empty array
                                // throws and ends in the retry toast.
                                JsonObject jsonObjectL1 = resultJSonArray.getJsonObject(0);

                                final String strBase64 = jsonObjectL1.getString("image_base64");

                                // A payload of zero or one character counts as no media and gets
                                // the retry toast instead of a file.
                                if(strBase64.length()>1) {
                                    // notificationType must be a decimal string. A non-numeric
                                    // value throws and ends in the retry toast. Values other than
                                    // 1 and 2 match no case, so the progress dialog closes and
                                    // nothing else is shown.
                                    switch (Integer.parseInt(notificationType)) {
                                        case 2:

                                            // convert to  video file

                                            final File file = new File(getAppContext(MainActivity2.this).getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Notification_"+notificationID+".mp4");

                                            if (file.exists()) file.delete();

                                            // The payload is decoded in full into memory before
                                            // writing. Malformed Base64 throws and is reported by
                                            // the outer catch.
                                            byte[] decodedString = Base64.decode(strBase64, Base64.DEFAULT);
                                            FileOutputStream fos = null;

                                            fos = new FileOutputStream(file);
                                            fos.write(decodedString);
                                            fos.close();

                                            // The 500dp fallback is kept when the window cannot be
                                            // measured or reports a width of 0. Otherwise the
                                            // width is 70% of the usable width.
                                            dialogWidth = AppUtils.dpToPx(500, MainActivity2.this);


                                            try {
                                                int screenWidth = 0;
                                                // From Android R on, the system bar insets are
                                                // subtracted from the window bounds, ignoring their
                                                // visibility. Older versions use the raw display
                                                // width.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                    WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                                                    Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                                                    screenWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
                                                } else {
                                                    DisplayMetrics displayMetrics = new DisplayMetrics();
                                                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                                    screenWidth = displayMetrics.widthPixels;
                                                }
                                                if (screenWidth > 0) {
                                                    // For example, a 1080px-wide window with no side
                                                    // insets gives (int)(1080 * 0.7) = 756px.
                                                    dialogWidth = (int) (screenWidth * 0.7f);
                                                }
                                            } catch (Exception IgnoreEx) {
                                            }


                                            final Dialog dialog = new Dialog(MainActivity2.this);
                                            dialog.setTitle(R.string.notificationPrmpt);
                                            // The no-title feature has to be requested before
                                            // setContentView runs further down, or the dialog
                                            // throws. Because of it the title set just above is
                                            // never drawn, and the heading TextView shows that
                                            // text instead.
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                            LinearLayout layout = new LinearLayout(MainActivity2.this);
                                            TextView tv = new TextView(MainActivity2.this);


                                            tv.setText(R.string.notificationPrmpt);
                                            TextView contentTv = new TextView(MainActivity2.this);

                                            // This fixed width is the only explicit width in the
                                            // dialog's layout.
                                            tv.setWidth(dialogWidth);
                                            tv.setPadding(4, 0, 4, 10);
                                            tv.setGravity(Gravity.CENTER);
                                            contentTv.setGravity(Gravity.CENTER);
                                            contentTv.setPadding(4, 0, 4, 10);

                                            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                                            contentTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                                            contentTv.setText(titleToDisplay + "\n" + contentToDisplay);
                                            contentTv.setTextColor(ColorHelper.getColor(MainActivity2.this, R.color.colorPrimaryDark));
                                            layout.setOrientation(LinearLayout.VERTICAL);


                                            final ImageView  preview_imageview = new ImageView(MainActivity2.this);




                                            // Tapping the preview opens the same video as the play
                                            // button.
                                            preview_imageview.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View view) {


                                                    Intent intent = new Intent();
                                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                                    // The authority string must match the FileProvider
                                                    // declared for this app, and the file must sit under
                                                    // a path that provider exposes. Otherwise
                                                    // getUriForFile throws when the preview is tapped.
                                                    intent.setDataAndType(FileProvider.getUriForFile(MainActivity2.this,
                                                            "com.jalvalin.randomneighborchatEnglish.fileprovider",
                                                            new File(file.getAbsolutePath())), "video/*");
                                                    // Without this grant the receiving video player
                                                    // cannot open the content URI.
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    startActivity(intent);

                                                }
                                            });


                                            // A failure to load the preview is ignored. The dialog
                                            // still opens with the text and the buttons.
                                            try {


                                                // The preview is a square that defaults to 50dp and
                                                // becomes half the usable width, e.g. 1080px gives
                                                // 540 x 540.
                                                int screenWidth2 = AppUtils.dpToPx(50, MainActivity2.this);


                                                try {
                                                    int screenWidth3 = 0;
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                        WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                                                        Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                                                        screenWidth3 = windowMetrics.getBounds().width() - insets.left - insets.right;
                                                    } else {
                                                        DisplayMetrics displayMetrics = new DisplayMetrics();
                                                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                                        screenWidth3 = displayMetrics.widthPixels;
                                                    }
                                                    if (screenWidth3 > 0) {
                                                        screenWidth2 = (int) (screenWidth3 * 0.5f);
                                                    }
                                                } catch (Exception IgnoreEx) {
                                                }


                                                // Both the memory and the disk cache are bypassed,
                                                // so a file rewritten under the same notification
                                                // name is decoded afresh each time. The decoded size
                                                // is fixed to the square computed above.
                                                ImageRequestBuilder b = ImageRequestManager.with(MainActivity2.this).load(file).override(screenWidth2, screenWidth2)
                                                        .apply(ImageOptions.skipMemoryCacheOf(true))
                                                        .apply(ImageOptions.diskCacheStrategyOf(ImageStrategy.NONE));
                                                b.into(preview_imageview);


                                            } catch (Exception e) {

                                            }


                                            // Order in the dialog: heading, text, preview, then
                                            // the play button and the OK button.
                                            layout.addView(tv);
                                            layout.addView(contentTv);
                                            layout.addView(preview_imageview);

                                            Button   playBtn = new Button(MainActivity2.this);


                                            playBtn.setText(R.string.playVideo);




                                            playBtn.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View view) {


                                                    Intent intent = new Intent();
                                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                                    intent.setDataAndType(FileProvider.getUriForFile(MainActivity2.this,
                                                            "com.jalvalin.randomneighborchatEnglish.fileprovider",
                                                            new File(file.getAbsolutePath())), "video/*");
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    startActivity(intent);

                                                }
                                            });


                                            Button   OkBtn = new Button(MainActivity2.this);


                                            OkBtn.setText(R.string.OK);




                                            OkBtn.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View view) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            layout.addView(playBtn);
                                            layout.addView(OkBtn);

                                            ScrollView scrollView = new ScrollView(MainActivity2.this);


                                            scrollView.addView(layout);


                                            dialog.setContentView(scrollView);
                                            dialog.show();



                                            break;






                                        // display image
                                        case 1:


                                            // convert to  image file

                                            final File file1 = new File(getAppContext(MainActivity2.this).getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Notification_"+notificationID+".jpg");

                                            if (file1.exists()) file1.delete();

                                            byte[] decodedString1 = Base64.decode(strBase64, Base64.DEFAULT);
                                            FileOutputStream fos1 = null;

                                            // Create a new file and write into it

                                            fos1 = new FileOutputStream(file1);
                                            fos1.write(decodedString1);
                                            fos1.close();

                                            dialogWidth = AppUtils.dpToPx(500, MainActivity2.this);


                                            try {
                                                int screenWidth = 0;
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                    WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                                                    Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                                                    screenWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
                                                } else {
                                                    DisplayMetrics displayMetrics = new DisplayMetrics();
                                                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                                    screenWidth = displayMetrics.widthPixels;
                                                }
                                                if (screenWidth > 0) {
                                                    dialogWidth = (int) (screenWidth * 0.7f);
                                                }
                                            } catch (Exception IgnoreEx) {
                                            }


                                            final Dialog dialog1 = new Dialog(MainActivity2.this);
                                            dialog1.setTitle(R.string.notificationPrmpt);
                                            dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                            LinearLayout layout1 = new LinearLayout(MainActivity2.this);
                                            TextView tv1 = new TextView(MainActivity2.this);


                                            tv1.setText(R.string.notificationPrmpt);
                                            TextView contentTv1 = new TextView(MainActivity2.this);

                                            tv1.setWidth(dialogWidth);
                                            tv1.setPadding(4, 0, 4, 10);
                                            tv1.setGravity(Gravity.CENTER);
                                            contentTv1.setGravity(Gravity.CENTER);
                                            contentTv1.setPadding(4, 0, 4, 10);

                                            tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                                            contentTv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);

                                            // Unlike the video case, the content is passed through
                                            // fromHtmlText and then linkified, so web addresses,
                                            // e-mail addresses and phone numbers become tappable.
                                            SpannableString ss1=  new SpannableString(titleToDisplay + "\n" + fromHtmlText(contentToDisplay));

                                            Linkify.addLinks(ss1, Linkify.ALL);
                                            contentTv1.setText(ss1);

                                            // Without a LinkMovementMethod the link spans are
                                            // drawn but do not react to taps.
                                            contentTv1.setMovementMethod(LinkMovementMethod.getInstance());

                                            contentTv1.setTextColor(Color.WHITE);
                                            contentTv1.setBackgroundColor(getResources().getColor(R.color.lightGrey));
                                            contentTv1.setPadding(2, 0, 2, 0);
                                            layout1.setOrientation(LinearLayout.VERTICAL);


                                            final ImageView  preview_imageview2 = new ImageView(MainActivity2.this);


                                            // Tapping the preview hands the saved JPEG to an
                                            // external image viewer.
                                            preview_imageview2.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View view) {


                                                    Intent intent = new Intent();
                                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                                    intent.setDataAndType(FileProvider.getUriForFile(MainActivity2.this,
                                                            "com.jalvalin.randomneighborchatEnglish.fileprovider",
                                                            new File(file1.getAbsolutePath())), "image/*");
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    startActivity(intent);

                                                }
                                            });


                                            try {


                                                int screenWidth2 = AppUtils.dpToPx(50, MainActivity2.this);


                                                try {
                                                    int screenWidth3 = 0;
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                                        WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                                                        Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                                                        screenWidth3 = windowMetrics.getBounds().width() - insets.left - insets.right;
                                                    } else {
                                                        DisplayMetrics displayMetrics = new DisplayMetrics();
                                                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                                        screenWidth3 = displayMetrics.widthPixels;
                                                    }
                                                    if (screenWidth3 > 0) {
                                                        screenWidth2 = (int) (screenWidth3 * 0.5f);
                                                    }
                                                } catch (Exception IgnoreEx) {
                                                }


                                                ImageRequestManager.with(MainActivity2.this).load(file1)
                                                        .apply(ImageOptions.overrideOf(screenWidth2, screenWidth2))
                                                        .apply(ImageOptions.skipMemoryCacheOf(true))
                                                        .apply(ImageOptions.diskCacheStrategyOf(ImageStrategy.NONE))
                                                        .into(preview_imageview2);


                                            } catch (Exception e) {

                                            }


                                            layout1.addView(tv1);
                                            layout1.addView(contentTv1);
                                            layout1.addView(preview_imageview2);


                                            Button   OkBtn1 = new Button(MainActivity2.this);


                                            OkBtn1.setText(R.string.OK);




                                            OkBtn1.setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View view) {
                                                    dialog1.dismiss();
                                                }
                                            });

                                            layout1.addView(OkBtn1);

                                            ScrollView scrollView1 = new ScrollView(MainActivity2.this);


                                            scrollView1.addView(layout1);


                                            dialog1.setContentView(scrollView1);
                                            dialog1.show();




                                            break;


                                    }
                                }
                                else
                                Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();


                            }
                            else
                                Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();

                        } catch (Exception Ex){
                            // Any exception in parsing, decoding, writing the file or building the
                            // dialog ends here with the same retry toast.
                            Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError error) {

                // The error path closes the progress dialog the same way the success path does,
                // then asks the user to retry.
                if ((getProgressDialog(MainActivity2.this) != null) && getProgressDialog(MainActivity2.this).isShowing()) {
                    getProgressDialog(MainActivity2.this).dismiss();
                }
                Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // The notification ID is the only parameter sent.
                params.put("notificationID", notificationID);


                return params;
            }
        };


        // Queuing returns at once, and the dialog is built later in the response callback.
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);

    }


    /**
     * Loads the notification list for a language and shows it in a dialog where each row can be
     * opened. The expected reply is an object "qnotifications" holding "qstatus" and an array
     * "qresults". Each array entry needs "id", "content", "created_at" and "notification_media".
     */
    public final void showNotifications(final String lang) {

        syncDialog = new ProgressDialog(MainActivity2.this);
        syncDialog.setTitle(getResources().getString(R.string.PD_SYNC_Notifications));
        syncDialog.setMessage(getResources().getString(R.string.PD_SYNC_Rooms_PleaseWait));
        syncDialog.setCancelable(true);
        syncDialog.setIndeterminate(true);
        syncDialog.show();


        PostStringRequest stringRequest = new PostStringRequest(1,
                "https://api.chatserver.example/gcm_server_php/getNotificationsMod.php?",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is closed before parsing, so it goes away on success, on a
                        // bad status and on a parse failure alike.
                        if (syncDialog != null) {
                            syncDialog.dismiss();
                        }
                        try {


                            JsonObject jsonObject = new JsonObject(response);


                            JsonObject qNotifications = jsonObject.getJsonObject("qnotifications");
                            String status = qNotifications.getString("qstatus");
                            // Any status other than exactly "success" gets the retry toast. A
                            // missing key throws and gets the same toast through the catch.
                            if (status.equals("success")) {


                                JsonArray notificationsResult = qNotifications.getJsonArray("qresults");


                                CopyOnWriteArrayList<NotificationItem> m_data = new CopyOnWriteArrayList<NotificationItem>();


                                for (int i = 0; i < notificationsResult.length(); i++) {

                                    JsonObject jsonObjectL2 = notificationsResult.getJsonObject(i);

                                    NotificationItem resultSet = new NotificationItem();

                                    // A missing field in any single entry throws, so the whole
                                    // list is dropped, not just that entry.
                                    resultSet.setId(jsonObjectL2.getString("id"));

                                    resultSet.setContent(jsonObjectL2.getString("content"));
                                    resultSet.setCreatedAt(jsonObjectL2.getString("created_at"));


                                    resultSet.setNotificationMedia(jsonObjectL2.getString("notification_media"));

                                    m_data.add(resultSet);

                                }

                                // An empty result list is treated like a failed exchange and shows
                                // the server error alert instead of an empty dialog.
                                if ((m_data.size() == 0) || (("" + m_data.size()).equals("")) || (TextUtils.isEmpty("" + m_data.size()))) {
                                    alertHelper.showAlert(MainActivity2.this, getResources().getString(R.string.Alrt_ServerCommunicationError),
                                            getResources().getString(R.string.Alrt_ServerCommunicationErrorMsg), false);
                                } else {


                                    NotificationAdapter myAdaptor = new NotificationAdapter(MainActivity2.this,
                                            R.layout.notification_list_item,
                                            R.id.textview_notificationContent,
                                            m_data);

                                    ListView listView = new ListView(MainActivity2.this);
                                    listView.setAdapter(myAdaptor);

                                    // Same sizing as the media dialogs: 500dp fallback, otherwise
                                    // 70% of the usable width.
                                    dialogWidth = AppUtils.dpToPx(500, MainActivity2.this);




                                    try {
                                        int screenWidth = 0;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                                            Insets insets = windowMetrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                                            screenWidth = windowMetrics.getBounds().width() - insets.left - insets.right;
                                        } else {
                                            DisplayMetrics displayMetrics = new DisplayMetrics();
                                            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                            screenWidth = displayMetrics.widthPixels;
                                        }
                                        if (screenWidth > 0) {
                                            dialogWidth = (int) (screenWidth * 0.7f);
                                        }
                                    } catch (Exception IgnoreEx) {
                                    }


                                    Dialog dialog = new Dialog(MainActivity2.this);
                                    LinearLayout llDialog = new LinearLayout(MainActivity2.this);
                                    llDialog.setOrientation(LinearLayout.VERTICAL);
                                    TextView tv = new TextView(MainActivity2.this);
                                    tv.setText(getString(R.string.clickOnAnyNotification));
                                    // The heading's width sets how wide the list dialog's content
                                    // is laid out.
                                    tv.setWidth(dialogWidth);
                                    tv.setGravity(Gravity.CENTER);
                                    tv.setPadding(4, 0, 4, 10);
                                    llDialog.addView(tv);
                                    llDialog.addView(listView);

                                    dialog.setContentView(llDialog);

                                    dialog.setTitle(getResources().getString(R.string.notificationPrmpt));
                                    dialog.setCancelable(true);
                                    dialog.show();


                                    // The click handler is attached after show(). Rows can only be
                                    // tapped once the dialog is visible, so no click is missed.
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                                            NotificationItem itemSelected = (NotificationItem) adapterView.getItemAtPosition(i);


                                            try {


                                                // notification_media decides the view. 0 shows the
                                                // text in an alert, 1 and 2 fetch the media for this
                                                // item, and any other number does nothing. A
                                                // non-numeric value throws and is swallowed here
                                                // without a toast.
                                                switch (Integer.parseInt(itemSelected.getNotificationMedia())) {


                                                    case 0:

                                                        TextView textMessage = new TextView(MainActivity2.this);
                                                        textMessage.setMovementMethod(LinkMovementMethod.getInstance());
                                                        textMessage.setTextColor(Color.WHITE);
                                                        textMessage.setBackgroundColor(getResources().getColor(R.color.lightGrey));
                                                        textMessage.setPadding(2, 0, 2, 0);

                                                        // The text is HTML-converted and linkified the same
                                                        // way as the image notification, and the movement
                                                        // method set above makes the links tappable.
                                                        SpannableString    formattedMessage = new SpannableString(itemSelected.getTitle() + "\n" + fromHtmlText(itemSelected.getContent()));
                                                        Linkify.addLinks(formattedMessage, Linkify.ALL);
                                                        textMessage.setText(formattedMessage);

                                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);

                                                        builder.setView(textMessage).setTitle(R.string.notificationPrmpt).setCancelable(true).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        });

                                                        final android.app.AlertDialog alertDialog = builder.create();
                                                        alertDialog.show();

                                                        break;

                                                    case 1:
                                                    case 2:
                                                        // The media type is passed on as the original
                                                        // string, so the numeric code reaches the detail
                                                        // fetch unchanged.
                                                        openNotificationInfo(MainActivity2.this, itemSelected.getId(), itemSelected.getTitle(), itemSelected.getContent(), itemSelected.getNotificationMedia());
                                                        break;
                                                    default:

                                                        break;


                                                }
                                            } catch (Exception e) {

                                            }


                                        }
                                    });


                                }


                            } else {

                                Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();

                            }
                        } catch (Exception Ex){
                            Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError error) {

                // On a network error the progress dialog is closed and the user is asked to retry.
                // No list is shown.
                if (syncDialog != null) {
                    syncDialog.dismiss();
                }
                Toast.makeText(MainActivity2.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The body is sent form-encoded as UTF-8, matching the params map below.
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();


                // Only the language is sent, so the server chooses which notifications to return.
                params.put("lang", lang);


                return params;
            }
        }
        ;

        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);

    }
}
