package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.NetworkRequest;
import unnamed.NetworkSingleton;
import unnamed.AlertHelper;
import unnamed.ImageRequestBuilder;
import unnamed.RetryPolicy;
import unnamed.ChatUser;
import unnamed.JsonRequest;
import unnamed.JsonObject;
import unnamed.ColorCompat;
import unnamed.ImageOptions;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.NetworkError;
import unnamed.RoomPopup;
import unnamed.ImageRequestManager;
import unnamed.AppUtils;
import unnamed.EventEmitter;
import unnamed.EmojiGridAdapter;
import unnamed.UserListAdapter;

public  class RoomActivityUser extends AppCompatActivity implements MessagesFragmentRoomUser.RoomListener,
        View.OnClickListener{

    public com.android.billingclient.api.a billingClient;
    public CopyOnWriteArrayList<ChatUser> blockedMemberList;
    public UserListAdapter adapter;
    public ListView messageListView;
    public int blockedMembersViewId= 6915;
    public Context context;
    public  CopyOnWriteArrayList<String> adminEmails;
    public  Dialog alertDialog2;
    public  Dialog alertDialog;
    public RoomPopup chatAdapter;
    public AlertHelper alertHelper = new AlertHelper();
    public String roomId;
    public String roomName="";
    public String ownerName="";
    public String emojiText="";
    public String roomDesc;
    public String lastMessage="";
    public String iconPath="";
    public ProgressDialog membersProgressDialog;
    public MediaRecorder mediaRecorder = null;
    public String email;
    public String gender;
    public String age;
    public String regId;
    public String nickName;
    public String locLong;
    public String locLat;
    public String avatar;
    public String rank;
    public String activityLevel;
    public String deviceId;
    public ListView listView;
    public boolean adsNonPersonalized=false;
    public InterstitialAd interstitialAd;
    public InterstitialAd interstitialAd2;
    public ProgressDialog adDialog;
    public ProgressDialog billingProgressDialog;
    public int iconSizePx=250;
    public   int  longMessageLimit=500;
    public int versionCode=0;
    public boolean isPlayStoreBuild=true;


    @Override
    public String getRoomId() {
        return roomId;
    }



    /**
     * Reads the room's icon path, description, owner name and member count from the local provider
     * and shows them in a one-shot dialog. Any failure reports a room load failure.
     */
    public final void showRoomInfo(){
        try {
            final Cursor cursor = getContentResolver().query(
                    DataProvider.userRoomInfoUri, null, "roomid=?", new String[]{roomId}, null);
            // An empty result reports a failed room load and shows no dialog. A null cursor
            // throws, and the outer catch reports the same failure.
            if (!cursor.moveToFirst()) {
                onRoomLoadFailed(true);
            } else {
                iconPath = cursor.getString(cursor.getColumnIndex("iconpath"));
                roomDesc = cursor.getString(cursor.getColumnIndex("roomdesc"));
                cursor.getString(cursor.getColumnIndex("owneremail"));
                // getColumnIndex returns -1 for a column the provider lacks, and getString then
                // throws. Each optional column therefore falls back to an empty string instead of
                // aborting the dialog.
                try {
                    ownerName = cursor.getString(cursor.getColumnIndex("urownername"));
                } catch (Exception e) {
                    ownerName = "";
                }
                try {
                    emojiText = cursor.getString(cursor.getColumnIndex("urnofmem"));
                } catch (Exception e) {
                    emojiText = "";
                }
                final Dialog dialog = new Dialog(this);
                dialog.setTitle(roomName);
                // The title is hidden, so the room name shows only through the marquee TextView
                // below. requestWindowFeature must run before setContentView.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                LinearLayout linearLayout = new LinearLayout(this);
                TextView textView = new TextView(this);
                textView.setText(roomName);
                // setWidth takes pixels, so the text is 500 px wide whatever the screen density.
                textView.setWidth(longMessageLimit);
                textView.setPadding(4, 0, 4, 10);
                // The marquee scrolls only when the view is single-line, ellipsized with MARQUEE
                // and selected. A repeat limit of -1 means it repeats forever.
                textView.setMarqueeRepeatLimit(-1);
                textView.setSingleLine(true);
                textView.setFocusable(true);
                textView.setFocusableInTouchMode(true);
                textView.setHorizontallyScrolling(true);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setGravity(Gravity.CENTER);
                textView.setSelected(true);
                textView.setFreezesText(true);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25f);
                textView.setTextColor(ColorCompat.getColor(this, R.color.colorPrimaryDark));
                textView.setSelected(true);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                ImageView iconImageView = new ImageView(this);
                iconImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        File file = new File(iconPath);
                        // The authority must match the FileProvider declared for this package. The
                        // read-grant flag lets the viewer app open the content URI.
                        final Uri contentUri = FileProvider.getUriForFile(RoomActivityUser.this,
                                "com.jalvalin.randomneighborchatEnglish.fileprovider",
                                file);
                        intent.setDataAndType(contentUri,
                                "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);


                    }
                });

                ImageRequestBuilder<Drawable> imageBuilder;
                File file = new File(iconPath);
                imageBuilder = ImageRequestManager.with(RoomActivityUser.this)
                        .load(file)
                        .apply(ImageOptions.defaultOptions());
                // The icon is decoded at 250×250 px from the local file at iconPath.
                imageBuilder.apply(ImageOptions.overrideOf( iconSizePx, iconSizePx))
                        .into(iconImageView);


                linearLayout.addView(textView);
                linearLayout.addView(iconImageView);
                if(!TextUtils.isEmpty(ownerName)){
                    TextView textOwnerInfo = new TextView(this);
                    textOwnerInfo.setText(getString(R.string.RoomOwnerName) + ": (" + ownerName + ")");
                    textOwnerInfo.setWidth(longMessageLimit);
                    textOwnerInfo.setPadding(4, 0, 4, 10);
                    linearLayout.addView(textOwnerInfo);
                }

                TextView textView2 = new TextView(this);
                textView2.setText(roomDesc);
                textView2.setWidth(longMessageLimit);
                textView2.setPadding(4, 0, 4, 10);
                linearLayout.addView(textView2);

                 TextView textView3 = new TextView(this);
                 try {
                     // The member count is re-parsed to an integer. A null or non-numeric value
                     // shows 0, so "12" gives " (12) " and "abc" gives " (0) ".
                     textView3.setText(" (" + String.valueOf(Integer.parseInt(emojiText))+ ") " +getResources().getString(R.string.roommember));

                 } catch(Exception e){
                     textView3.setText(" (" + "0"+ ") " +getResources().getString(R.string.roommember));
                 }


                textView3.setWidth(longMessageLimit);
                textView3.setPadding(4, 0, 4, 10);
                linearLayout.addView(textView3);

                Button okButton = new Button(this);
                okButton.setText(R.string.OK);
                okButton.setOnClickListener(new  View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                linearLayout.addView(okButton);
                dialog.setContentView(linearLayout);
                dialog.show();

            }
            cursor.close();
        } catch (Exception e) {
           onRoomLoadFailed(true);
        }




    }



    public final void dismissLoadingDialog()
    {

        // The dialog is closed and released only while it is showing. A dialog that is not showing
        // keeps its reference.
        if (billingProgressDialog != null&&
                billingProgressDialog.isShowing()) {
            billingProgressDialog.dismiss();
            billingProgressDialog=null;
        }

    }

    public final  void setupListView(){
        messageListView = new ListView(this);
        // Every call creates a new list and binds the adapter to that same instance, so
        // loadBlockedMembers must fill this list for the view to update.
        blockedMemberList = new CopyOnWriteArrayList<>();
        adapter = new UserListAdapter(this, R.layout.main_list_item,
                R.id.textName, blockedMemberList);

        messageListView.setAdapter(adapter);
        // A fixed id lets the list view be recognised by id, for example in context-menu
        // callbacks.
        messageListView.setId(blockedMembersViewId);
        // The context menu on the blocked list is registered only for admin emails and this one
        // account. Other users get a read-only list.
        if(adminEmails.contains(email)|| email.equals("SksxQVZLSS9ZcnprYUFkd0hoNzZtbWp0UnRxMzE0akh6NnBNNUxhVnVzZz0=")) {
            registerForContextMenu(messageListView);
        }
        loadBlockedMembers();
    }


    public final  void showBannedDialog(){
        try {

            SharedPreferences sharedPreferences;
            sharedPreferences = getSharedPreferences("globalblkf", MODE_PRIVATE);


            // A missing flag means not banned. When it is set, the dialog cannot be dismissed
            // except through OK, which finishes the activity.
            boolean globalBlkRoomChat = sharedPreferences.getBoolean("globalblk", false);

            if (globalBlkRoomChat) {
                TextView textView = new TextView(this);
                final SpannableString s = new SpannableString(this.getText(R.string.youBannedMessage));
                // Email addresses in the ban message become tappable links. LinkMovementMethod is
                // what makes those links respond to touch.
                Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
                textView.setText(s);
                textView.setMovementMethod(LinkMovementMethod.getInstance());



                AlertDialog alertDialog;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(textView)
                        .setTitle(getResources().getString(R.string.youBanned))
                        .setCancelable(false)
                        .setPositiveButton(
                                getResources().getString(R.string.OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                       finish();
                                    }
                                }
                        );
                alertDialog = builder.create();
                alertDialog.show();

            }
        }
        catch (Exception ignored){

        }

    }


    public final  void connectSocket(){
        chatAdapter = ((SocketInstance)getApplication()).getSocket();
        // On each connect event the user's email is sent as "goOnLine". The listener is attached
        // before connect() so the first connect is not missed.
        chatAdapter.on("connect",new EventEmitter.Listener() {
            @Override
            public void call(Object... args) {
                JsonObject jsonObjectStart = new JsonObject();
                try{
                    jsonObjectStart.put("emailAdr",email);
                    getCreditStore(RoomActivityUser.this).emit("goOnLine",jsonObjectStart.toString());
                } catch(Exception ignored){

                }

            }
        });

        if (!chatAdapter.isConnected()) {
            chatAdapter.connect();
        }



    }




    /**
     * Marks a non-Play install as unable to use Play-only features and tells the user.
     */
    public  final void  checkPlayStoreVersion(){
        // Only when the audio feature flag is 1, the app was not installed from Play and the
        // account is not the exempt one, the flag below blocks the emoji picker.
        if (GCMIntentService.audioFeatureEnabled==1
                &&!AppUtils.isPlayStoreInstall(this)&&
                !email.equals("SksxQVZLSS9ZcnprYUFkd0hoNzZtbWp0UnRxMzE0akh6NnBNNUxhVnVzZz0=")) {
            isPlayStoreBuild = false;
            showConnectionError(getString(R.string.plzUsePlayStoreVersion));
        }

    }



    /**
     * Opens a cancellable grid of emojis. A tap sends the chosen index and closes it.
     */
    public final void  showEmojiPicker(){
        // This gate depends on checkPlayStoreVersion having run first. Otherwise isPlayStoreBuild
        // keeps its default of true.
        if (!isPlayStoreBuild) {
            Toast.makeText(this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View view = layoutInflater.inflate(R.layout.emoji_gridview,
                (ViewGroup) this.findViewById(R.id.layout_root));

        GridView gridview = (GridView) view.findViewById(R.id.myemojigridview);
        gridview.setAdapter(new  EmojiGridAdapter(this, AppUtils.emojiList));


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setCancelable(true);
        alertDialog2 = builder.create();



        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The grid adapter is built from AppUtils.emojiList, so the clicked position is
                // that list's index, sent as a decimal string.
                RoomActivityUser.callSendEmoji(RoomActivityUser.this, "" + position);
                alertDialog2.dismiss();
            }
        });


        alertDialog2.show();




    }


    /**
     * Shows a blocking progress dialog, inserts the outgoing audio message locally, then posts the
     * Base64 file to the server and updates or removes the local row from the result.
     */
    public final void  uploadAudio(String audioPath){
        final String MyaudioPath=audioPath ;
        membersProgressDialog = new ProgressDialog(this);
        membersProgressDialog.setTitle(getResources().getString(R.string.CA_UploadAudio));
        membersProgressDialog.setMessage(getResources().getString(R.string.CA_waiting));
        membersProgressDialog.setCancelable(false);
        membersProgressDialog.setIndeterminate(true);
        membersProgressDialog.show();

        // The outgoing audio row is written locally before the upload starts. A success response
        // marks it with msgstatus 1. An empty response, a non-success status, a parse failure or a
        // network error deletes it by the id taken from the insert URI.
        ContentValues values1 = new ContentValues();
        values1.put("roomid", roomId);
        values1.put("type",
                Integer.valueOf(DataProvider.MessageType.OUTGOINGAudio
                        .ordinal()));
        values1.put("senderEmail", email);
        values1.put("message", MyaudioPath);
        values1.put("email", email);
        values1.put("name", nickName);
        values1.put("gender", gender);
        values1.put("age", age);
        values1.put("gcm_regid", regId);
        values1.put("loclong", locLong);
        values1.put("loclat", locLat);
        values1.put("avatar", avatar);
     values1.put("rank",rank);
     values1.put("activitylevel",activityLevel);
        values1.put("device_id", deviceId);


        final Uri uri = getContentResolver().insert(
                DataProvider.roomMessagesUri, values1);

        String rid = "";
        if (uri != null) {
            String v = uri.toString();
            if (v != null && v
                    .startsWith(
                            "content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/")) {
                rid = v.substring(67);
            }

        }

        final String roomMassageId = rid;
        NetworkSingleton networkSingleton = NetworkSingleton.getInstance(this.getApplicationContext());
        final RequestQueue requestQueue = networkSingleton.getRequestQueue();
        Map<String, String> params = new HashMap<String, String>();
        // The whole audio file is Base64-encoded in memory into the JSON body. The upload name is
        // always "myTest.3gpp", whatever the local path.
        params.put("encoded_string", AppUtils.encodeFileToBase64(new File(MyaudioPath)));
        params.put("image_name", "myTest" + ".3gpp");
        params.put("fromEmail", email);
        params.put("toRoom", roomId);
        params.put("msg", "audio");
        params.put("callerName", nickName);
        params.put("callerGender", gender);
        params.put("callerAge", age);
        params.put("callerRegID",regId);
        params.put("callerAvatar", avatar);
        params.put("rank",rank);
        params.put("activitylevel",activityLevel);
        params.put("deviceid", deviceId);
        params.put("packageName", "com.jalvalin.randomneighborchatEnglish");

        final String rid2 = roomMassageId;

        JsonObject jsonObject = new JsonObject(params);
        NetworkRequest<JsonObject> request = new JsonRequest(1, "https://ar.voicechat-backend.example/gcm_server_php/user_aud_upload_room_volM.php",
                jsonObject, new Response.Listener<JsonObject>() {
            @Override
            public void onResponse(JsonObject jsonObject) {
                if(RoomActivityUser.getSyncDialog(RoomActivityUser.this)!=null){
                    RoomActivityUser.getSyncDialog(RoomActivityUser.this).dismiss();

                }
                if(TextUtils.isEmpty(jsonObject.toString())){
                    // An empty response body counts as failure, and the local row is removed.
                    getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{rid2});
                    Toast.makeText(RoomActivityUser.this, R.string.CA_RetryAnotherAudio,
                            Toast.LENGTH_SHORT).show();


                }else{


                    try{

                        // Any qstatus value that ends with "success" counts as success. A missing
                        // qstatus throws and takes the delete-and-retry path below.
                        if(jsonObject.getString("qstatus").endsWith("success")){
                            ContentValues values = new ContentValues();
                            values.put("msgstatus",
                                    Integer.valueOf(1));

                            String where = "_id=?";
                            String[] selectionArgs = {rid2};

                            getContentResolver().update(
                                    DataProvider.roomMessagesUri, values, where, selectionArgs);


                            Toast.makeText(RoomActivityUser.this, getResources().getString(
                                    R.string.CA_AudioSent),
                                    Toast.LENGTH_LONG).show();
                            try{
                                getCreditText(RoomActivityUser.this).setVisibility(View.VISIBLE);;
                                // If AUDIO_CREDIT is missing, only the credit text is skipped. The
                                // row is already marked sent, and the purchase flow below still
                                // starts.
                                getCreditText(RoomActivityUser.this).setText(getResources().getString(R.string.textView_RoomAudio_you_have)+":"+String.valueOf(jsonObject.getInt("AUDIO_CREDIT")));

                            }catch(Exception ignored){

                            }

                            // This runs after every successful upload, whether or not the credit
                            // text could be updated.
                            RoomActivityUser.callStartPurchaseFlow(RoomActivityUser.this);

                        } else{

                            getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{rid2});
                            Toast.makeText(RoomActivityUser.this, R.string.CA_RetryAnotherAudio,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch(Exception e){
                        getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{rid2});
                        Toast.makeText(RoomActivityUser.this, R.string.CA_RetryAnotherAudio,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError volleyError) {
                if(RoomActivityUser.getSyncDialog(RoomActivityUser.this)!=null){
                    RoomActivityUser.getSyncDialog(RoomActivityUser.this).dismiss();

                }
                getContentResolver().delete(DataProvider.roomMessagesUri, "_id = ? ", new String[]{rid2});
                Toast.makeText(RoomActivityUser.this, R.string.CA_RetryAnotherAudio,
                        Toast.LENGTH_SHORT).show();
            }
        }) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The body is sent as UTF-8 JSON.
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }

        };
        request.setRetryPolicy(new RetryPolicy(GCMIntentService.requestTimeoutMs,
                1,
                1.0f));
        request.setShouldCache(false);
        requestQueue.add(request);


    }





    public final  void clearEmoCounter(){
        SharedPreferences prefs = getSharedPreferences("myroommsgs", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        // The counter is stored per room under roomId + "emocounter", for example "r7emocounter",
        // and reset to 0.
        edit.putLong(roomId + "emocounter", 0);
        edit.apply();

    }

    public final  void loadInterstitialAd(){
        Bundle extras;
        AdRequest adRequest2;
        if(adsNonPersonalized) {

            extras= new Bundle();
            // "npa" = "1" asks AdMob for non-personalised ads.
            extras.putString("npa", "1");
            adRequest2 = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }else{
            adRequest2 = new AdRequest.Builder()
                    .build();
        }

        InterstitialAd.load(this, getString(R.string.interstitial_randomchat_adID), adRequest2,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The loaded ad is kept, and a non-cancellable progress dialog covers the
                        // wait. A background thread sleeps retryDelayMs and then shows the ad on
                        // the UI thread.
                        RoomActivityUser.this.interstitialAd = interstitialAd;
                        adDialog= new ProgressDialog(RoomActivityUser.this);
                        adDialog.setTitle(getString(R.string.showingAd));
                        adDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                        adDialog.setCancelable(false);
                        adDialog.setIndeterminate(true);
                        adDialog.show();

                        // Shows the ad after a delay while the progress dialog is displayed
                        new Thread(new Runnable() {
                            public void run() {
                                try{

                                    // An interrupted sleep is ignored, and the ad is still shown
                                    // right away.
                                    Thread.sleep(GCMIntentService.retryDelayMs);



                                } catch(Exception e){

                                }


                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialog is closed only if it is still showing.
                                        if (adDialog!= null && adDialog.isShowing()) {
                                            adDialog.dismiss();
                                        }

                                        RoomActivityUser.this.interstitialAd.show( RoomActivityUser.this);

                                    }
                                });
                            }
                        }).start();


                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {

                        // A failed load only clears the reference. No progress dialog is opened,
                        // so there is nothing to dismiss.
                        RoomActivityUser.this.interstitialAd = null;

                    };
                 });
    }

}
