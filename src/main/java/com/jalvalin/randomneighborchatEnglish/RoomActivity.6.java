package com.jalvalin.randomneighborchatEnglish;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.NetworkRequest;
import unnamed.ImageTarget;
import unnamed.NetworkSingleton;
import unnamed.ImageStrategy;
import unnamed.RoomManager;
import unnamed.ImageRequestBuilder;
import unnamed.ImageTransition;
import unnamed.kp;
import unnamed.ChatUser;
import unnamed.PostStringRequest;
import unnamed.UserListAdapter;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.ImageOptions;
import unnamed.t21;
import unnamed.t31;
import unnamed.NetworkError;
import unnamed.RoomPopup;
import unnamed.ImageRequestManager;
import unnamed.AppUtils;

/**
 * Screen for one chat room, opened with roomid, roomicon, roomname, roommembers and intitysouce
 * extras. It sends messages, images and audio, lists room admins for private chats, and credits
 * purchased image and audio packs after server verification.
 */
public class RoomActivity extends AppCompatActivity implements MessagesFragmentRoom.RoomCallbacks, View.OnClickListener {
    public String latitude;
    public String avatar;
    public RoomPopup roomPopup;
    public String rank;
    public com.vanniktech.emoji.a emojiPopup;
    public String activityLevel;
    public ImageButton emojiButton;
    public String deviceId;
    public EmojiEditText messageInput;
    public LinearLayout backgroundLayout;
    public FrameLayout replyFrameLayout;
    public EmojiTextView replySenderName;
    public TextView imageCreditText;
    public EmojiTextView replySenderText;
    public TextView audioCreditText;
    public ImageView hideMediaButton;
    public ProgressDialog progressDialog;
    /**
     * A CopyOnWriteArrayList lets the list be iterated while users are being added, without a
     * ConcurrentModificationException. Each iterator sees a snapshot.
     */
    public CopyOnWriteArrayList<ChatUser> mainRoomList;
    public UserListAdapter adapter;
    public ProgressDialog adminProgressDialog;
    public ListView roomListView;
    public ProgressDialog loadingDialog;
    public RoomManager roomManager;
    public Dialog roomDialog;
    public String roomId;
    public String roomIcon;
    public String roomName;
    public InterstitialAd interstitialAd;
    public String roomMembers;
    public String entitySource;
    public String userEmail;
    public Switch autoScrollSwitch;
    public String countryCode2;
    public TextView newMessagesPrompt;
    public String gender;
    public String age;
    public String gcmRegId;
    public SharedPreferences subscriptionsPrefs;
    public String longitude;
    public CopyOnWriteArrayList<String> messageIds;
    /**
     * This is a placeholder until onCreate replaces it with the measured pixel size.
     */
    public int iconSize = 100;
    public boolean isReplying = false;
    public String chatTextColor = "#808080";
    public boolean isRoomOpen;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_btn_fr_room:
                String msgText = messageInput.getText().toString();
                handleRoomMessage(msgText); 
                // The text is cleared only after it has been read and handed on; clearing first
                // would pass an empty string.
                messageInput.setText(null);
                break;
            case R.id.send_Audio_btn_fr_RA: 
                requestCredits();
                break;
            case R.id.send_emo_btn_fr_room: 
                showEmojiPicker();
                break;
            case R.id.send_image_btn_fr_room: 
                fetchImageCredit();
                break;
        }

    }

    public final void loadRoomAdmins() {
        // The list is emptied and the adapter notified before the request goes out, so admins from
        // an earlier load are not shown while waiting.
        mainRoomList.clear();
        adapter.notifyDataSetChanged();
        adminProgressDialog = new ProgressDialog(RoomActivity.this);
        adminProgressDialog.setTitle(getResources().getString(R.string.PD_getRoomAdmins));
        adminProgressDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
        // The dialog cannot be cancelled. It closes only on a response or an error, and both paths
        // dismiss it.
        adminProgressDialog.setCancelable(false);
        adminProgressDialog.setIndeterminate(true);
        adminProgressDialog.show();
        String urlWebService = "https://server.example/gcm_server_php/get_room_admins_post.php?";
        t21 requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        // 1 = POST
        PostStringRequest postRequest = new PostStringRequest(1, urlWebService,
                new t31.b<String>() {
                    @Override
                    public void a(String response) {
                        if (adminProgressDialog != null) {
                            adminProgressDialog.dismiss();
                        }
                        try {
                            // Everything before the first '[' is dropped. If there is no '[',
                            // indexOf returns -1, substring throws, and the list stays empty,
                            // which leads to the no-admins alert below.
                            response = response.substring(response.indexOf("["));
                            JsonArray jArray = new JsonArray(response);
                            // A missing or mistyped field throws and ends the loop. Rows already
                            // added stay in the list, so a bad row hides itself and every row
                            // after it.
                            for (int i = 0; i < jArray.length(); i++) {
                                JsonObject json = jArray.getObject(i);
                                // Encodes the name to CP1252 bytes and decodes those bytes as
                                // UTF-8, so a name whose UTF-8 bytes were read one byte per
                                // character comes back as the intended characters; a character
                                // CP1252 cannot hold turns into '?' first.
                                String gcmText = new String(json.getString("name").getBytes("CP1252"), "UTF-8");
                                ChatUser user = new ChatUser();
                                user.setName(gcmText);
                                user.setGender(json.getString("gender"));
                                user.setAge(json.getInt("age"));
                                user.setEmail(json.getString("email"));
                                user.setRegId(json.getString("gcm_regid"));
                                user.setStatus("");
                                user.setAvatar(json.getString("avatar"));
                                user.setRank(json.getString("rank"));
                                user.setActivityLevel(json.getString("activitylevel"));
                                user.setDeviceId(json.getString("device_id"));
                                mainRoomList.add(user);
                            }
                        } catch (Exception e) {
                        }
                        try {
                            RoomActivity.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (adminProgressDialog != null) {
                                        adminProgressDialog.dismiss();
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } catch (Exception e) {
                        }
                        try {
                            if (mainRoomList.size() == 0 || ("" + mainRoomList.size()).equals("") || TextUtils.isEmpty("" + mainRoomList.size()))
                            {
                                getRoomModel(RoomActivity.this).showAlert(RoomActivity.this, getResources().getString(R.string.Alrt_NoAdminsError), getResources().getString(R.string.Alrt_NoAdminsErrorMessage), false);
                            } else {
                                final Dialog menuDialog = new Dialog(RoomActivity.this);
                                menuDialog.setContentView(getMenuListView(RoomActivity.this));
                                menuDialog.setTitle(getResources().getString(R.string.SelectAdmin));
                                menuDialog.setCancelable(true);
                                menuDialog.show();
                                getMenuListView(RoomActivity.this).setOnItemClickListener(
                                        new AdapterView.OnItemClickListener() {
                                            public void onItemClick(AdapterView<?> arg0, final View v, int position, long arg3) {
                                                ChatUser user = (ChatUser) arg0.getItemAtPosition(position);
                                                // Tapping your own entry, matched by email, does
                                                // nothing.
                                                if (!user.getEmail().equals(userEmail)) {
                                                    Intent chatIntent = new Intent(RoomActivity.this, ChatActivityFragment.class);
                                                    SharedPreferences pckPrefsMemo = getSharedPreferences("myPref" ,0);
                                                    // The current user's profile is written back to
                                                    // myPref under the keys read in onCreate before the
                                                    // chat activity starts.
                                                    SharedPreferences.Editor SPMemo = pckPrefsMemo.edit();
                                                    SPMemo.putString("nickName",countryCode2);
                                                    SPMemo.putString("regid",gcmRegId);
                                                    SPMemo.putString("age",age);
                                                    SPMemo.putString("gender",gender);
                                                    SPMemo.putString("email",userEmail);
                                                    SPMemo.putString("LocLong",longitude);
                                                    SPMemo.putString("LocLat",latitude);
                                                    SPMemo.putString("avatar",avatar);
                                                    SPMemo.putString("rank",rank);
                                                    SPMemo.putString("activitylevel", activityLevel);
                                                    SPMemo.putString("deviceid", deviceId);
                                                    SPMemo.apply();
                                                    chatIntent.putExtra("regid", user.getRegId());
                                                    chatIntent.putExtra("name", user.getName());
                                                    chatIntent.putExtra("email", user.getEmail());
                                                    // Age is sent as a string, e.g. 27 becomes "27".
                                                    chatIntent.putExtra("age", user.getAge() + "");
                                                    chatIntent.putExtra("gender", user.getGender());
                                                    chatIntent.putExtra("loclat", user.getLatitude());
                                                    chatIntent.putExtra("loclong", user.getLongitude());
                                                    chatIntent.putExtra("avatar", user.getAvatar());
                                                    chatIntent.putExtra("rank", user.getRank());
                                                    chatIntent.putExtra("activitylevel", user.getActivityLevel());
                                                    chatIntent.putExtra("deviceid", user.getDeviceId());
                                                    startActivity(chatIntent);
                                                }
                                            }
                                        });
                            }
                        } catch (Exception e) {
                            Toast.makeText(RoomActivity.this, R.string.Alrt_NoAdminsErrorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new t31.a() {
            @Override
            public void a(NetworkError error) {
                if (adminProgressDialog != null) {
                    adminProgressDialog.dismiss();
                }
                Toast.makeText(RoomActivity.this, R.string.Alrt_NoAdminsErrorMessage, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The admin list is filtered on the server by roomId alone.
                params.put("roomid", roomId);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type",
                        "application/x-www-form-urlencoded;charset=UTF-8");
                return params;
            }
        };
        requestQueue.a(postRequest);
    }

    /**
     * This stays 0 until onCreate reads the installed version.
     */
    public int versionCode = 0; 
    /**
     * The two request codes must stay distinct; onActivityResult tells the background pick from
     * the upload pick only by this value.
     */
    public static int REQUEST_CODE = 6920;
    public static int BG_IMAGE_REQUEST_CODE = 6991;

    public final void verifyAndCreditPurchase(final Purchase p) {
        t21 requestQueue;
        String urlWebService = "https://server.example/gcm_server_php/verifyNew.php";
        requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        // 1 = POST
        NetworkRequest<String> postRequest = new PostStringRequest(1,
                urlWebService,
                new t31.b<String>() {
                    @Override
                    public void a(String response) {
                        String jsonResponse = " ";
                        String purchaserToken = " ";
                        String orderIdTemp = " ";
                        try {
                            response = response.substring(response.indexOf("["));
                            JsonArray jArrayT = new JsonArray(response);
                            JsonObject jsonT = jArrayT.getObject(0);
                            jsonResponse = jsonT.getString("status");
                            purchaserToken = jsonT.getString("purchaserToken");
                            // orderIdTemp is set only after the whole response has parsed, so a
                            // parse failure leaves it at " " along with the other values.
                            orderIdTemp = p.a();
                        } catch (Exception e) {
                            jsonResponse = "fail";
                        }
                        if(!isPurchaseValid(RoomActivity.this, p)) {
                            jsonResponse = "fail";
                        }
                        // Credit is granted only when all three hold: the server status is
                        // "success", the returned purchaserToken equals p.c(), and isPurchaseValid
                        // passed. Any parse error or a failed local check forces "fail" above, so
                        // a partial response never credits.
                        if (jsonResponse.equals("success") && purchaserToken.equals(p.c())) {
                            // Product ids map to a count and a counter column, e.g.
                            // credit_ten_roomimages_en adds 10 to no_of_images_room. An id not
                            // listed here credits nothing, and only the credit view is refreshed.
                            if (p.e().equals("credit_five_roomaudio_en")) {
                                postRoomEvent(RoomActivity.this, 5, "no_of_audio_room", orderIdTemp, getResources().getString(R.string.success_add_Five_RoomAudio_dialog));
                            } else if (p.e().equals("credit_ten_roomaudio_en")) {
                                postRoomEvent(RoomActivity.this, 10, "no_of_audio_room", orderIdTemp, getResources().getString(R.string.success_add_ten_RoomAudio_dialog));
                            } else if (p.e().equals("credit_fifteen_roomaudio_en")) {
                                postRoomEvent(RoomActivity.this, 15, "no_of_audio_room", orderIdTemp, getResources().getString(R.string.success_add_fifteen_RoomAudio_dialog));
                            } else if (p.e().equals("credit_five_roomimages_en")) {
                                postRoomEvent(RoomActivity.this, 5, "no_of_images_room", orderIdTemp, getResources().getString(R.string.success_add_Five_RoomImage_dialog));
                            } else if (p.e().equals("credit_ten_roomimages_en")) {
                                postRoomEvent(RoomActivity.this, 10, "no_of_images_room", orderIdTemp, getResources().getString(R.string.success_add_ten_RoomImage_dialog));
                            } else if (p.e().equals("credit_fifteen_roomimages_en")) {
                                postRoomEvent(RoomActivity.this, 15, "no_of_images_room", orderIdTemp, getResources().getString(R.string.success_add_fifteen_RoomImage_dialog));
                            }
                        } else {
                            updateCreditView(RoomActivity.this);
                            Toast.makeText(RoomActivity.this, R.string.Alrt_IabBilling_Setup_Failed, Toast.LENGTH_LONG).show();
                        }
                        // The credit view is refreshed after every response, whether or not credit
                        // was granted.
                        updateCreditView(RoomActivity.this);
                    }
                }, new t31.a() {
            @Override
            public void a(NetworkError error) {
                updateCreditView(RoomActivity.this);
                Toast.makeText(RoomActivity.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The purchase is identified to the server by p.a() and p.d() only; the room and
                // user are not sent.
                params.put("myResponseData", p.a());
                params.put("mySignature", p.d());
                return params;
            }
        };

        // Caching is turned off, so each verification goes to the server.
        postRequest.setRetryPolicy(new kp(GCMIntentService.requestTimeoutMs, 1, 1.0f));
        postRequest.setShouldCache(false);
        requestQueue.a(postRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String selectedImagePath;
        // Each request code leads to its own branch. A cancelled picker (not RESULT_OK) or a null
        // intent does nothing.
        if ((requestCode == BG_IMAGE_REQUEST_CODE) && (resultCode == RESULT_OK) && (null != data)) {
            selectedImagePath = AppUtils.getImagePath(
                    RoomActivity.this, data.getData(),
                    0, "RC_RA_BG_Image");
            SharedPreferences myBackgroundsSP = getSharedPreferences("myBackgroundsSP", Context.MODE_PRIVATE);
            SharedPreferences.Editor SPMemo = myBackgroundsSP.edit();
            // The background path is stored under the same key passed to getImagePath, before it
            // is applied, so later reads of myBackgroundsSP see the new image.
            SPMemo.putString("RC_RA_BG_Image", selectedImagePath);
            SPMemo.apply();
            setBackgroundImage(selectedImagePath);
        } else if ((requestCode == REQUEST_CODE) && (resultCode == RESULT_OK)
                && (null != data)) {
            selectedImagePath = AppUtils.getImagePath(
                    RoomActivity.this, data.getData(),
                    0, "RC_Room_OutImage");
            try {
                // A null path makes the File constructor throw a NullPointerException, which ends
                // in the upload-error toast instead of a crash.
                File fileSelectedImagePath = new File(selectedImagePath);
                // images above 1 MB are not uploaded
                if (fileSelectedImagePath.length() > 1048576L) {
                    AlertDialog.Builder mImageExceedDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
                    mImageExceedDialog.setMessage(getResources().getString(R.string.MaxImageSizeWarning))
                            .setTitle(getResources().getString(R.string.MaxImageSizeWarningHeader))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.ChooseAnotherImage),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            Intent intentPick = new Intent(Intent.ACTION_PICK,
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                            intentPick.setType("image/*");
                                            intentPick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            startActivityForResult(
                                                    Intent.createChooser(
                                                            intentPick,
                                                            getResources().getString(R.string.CA_PickPicture)),
                                                    getRecordRequestCode());
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.cancelButton),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                    AlertDialog imageExceedDialog = mImageExceedDialog.create();
                    imageExceedDialog.show();
                } else {
                    uploadImage(selectedImagePath);
                }

            } catch (Exception e) {
                Toast.makeText(RoomActivity.this, getString(R.string.ErrorUploadImage), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While emojiPopup exists and its c() returns true, back goes to b() instead of leaving
        // the activity.
        if (emojiPopup != null && emojiPopup.c()) {
            emojiPopup.b();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room);
        roomManager = new RoomManager(this);
        roomId = getIntent().getStringExtra("roomid");
        roomIcon = getIntent().getStringExtra("roomicon");
        roomName = getIntent().getStringExtra("roomname");
        roomMembers = getIntent().getStringExtra("roommembers");
        entitySource = getIntent().getStringExtra("intitysouce");
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // This runs when ad initialization completes, not during onCreate. The
                // interstitial is loaded only when the "noads" flag is absent or false.
                subscriptionsPrefs = getSharedPreferences("myCurrentSubscriptions", 0);
                if (!subscriptionsPrefs.getBoolean("noads", false)) {
                    loadInterstitialAd(RoomActivity.this);
                }
            }
        });
        versionCode = AppUtils.getVersionCode(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbarRoomActivity));
        getSupportActionBar().s(true);
        ImageView sendButton = (ImageView) findViewById(R.id.send_btn_fr_room);
        ImageView sendImageButton = (ImageView) findViewById(R.id.send_image_btn_fr_room);
        Button sendEmojiButton = (Button) findViewById(R.id.send_emo_btn_fr_room);
        autoScrollSwitch = (Switch) findViewById(R.id.autoScrollSwitch);
        newMessagesPrompt = (TextView) findViewById(R.id.newMsgsDownPrmpt_RA);
        imageCreditText = (TextView) findViewById(R.id.textView_youHaveCredit_RI_RA);
        audioCreditText = (TextView) findViewById(R.id.textView_youHaveCredit_RA_RA);
        ImageView sendAudioButton = (ImageView) findViewById(R.id.send_Audio_btn_fr_RA);
        final LinearLayout editTextLayout = (LinearLayout) findViewById(R.id.ll_edit_text);
        replyFrameLayout = (FrameLayout) findViewById(R.id.replyFrameLayout);
        replySenderName = (EmojiTextView) findViewById(R.id.textSenderName);
        replySenderText = (EmojiTextView) findViewById(R.id.textSenderText);
        hideMediaButton = (ImageView) findViewById(R.id.hideMedia);
        // keep the reply box as wide as the input row, aligned to the right
        editTextLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Fresh params replace the old ones, so the alignment rules have to be added
                // afterwards and applied with a second setLayoutParams. This runs on every layout
                // pass, so the width follows editTextLayout whenever that width changes.
                replyFrameLayout.setLayoutParams(new RelativeLayout.LayoutParams(editTextLayout.getWidth(),
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) replyFrameLayout.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                replyFrameLayout.setLayoutParams(layoutParams);
            }
        });
        hideMediaButton = (ImageView) findViewById(R.id.hideMedia);
        hideMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setReplying(RoomActivity.this, false);
                replyFrameLayout.setVisibility(View.GONE);
            }
        });
        sendButton.setOnClickListener(this);
        sendImageButton.setOnClickListener(this);
        sendEmojiButton.setOnClickListener(this);
        sendAudioButton.setOnClickListener(this);
        messageInput = (EmojiEditText) findViewById(R.id.msg_edit_fr_room);
        backgroundLayout = (LinearLayout) findViewById(R.id.roomActivityBackgroundLinearLayout);
        emojiButton = (ImageButton) findViewById(R.id.emoji_btn);
        setUpEmojiPopup();
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getEmojiPopup(RoomActivity.this).i();
            }
        });
        try {
            iconSize = AppUtils.dpToPx(100, this);
            TypedValue typedValue = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                // room icon takes 90% of the action bar height
                iconSize = (int) (TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics())
                        * 0.9F);
            }
            ((ImageRequestBuilder) ImageRequestManager.with(getApplicationContext()).asBitmap()
                    .load(AppUtils.getRoomIconResource(getApplicationContext(), Integer.parseInt(roomIcon))).centerCrop())
                    .apply(ImageOptions.circleCropTransform())
                    .apply(ImageOptions.skipMemoryCacheOf(true))
                    .apply(ImageOptions.diskCacheStrategyOf(ImageStrategy.ALL))
                    .into(new ImageTarget<Bitmap>(iconSize, iconSize) {
                        @Override
                        public void onResourceReady(Bitmap resource, ImageTransition<? super Bitmap> transition) {
                            // A null bitmap leaves the action bar without an icon instead of
                            // setting an empty drawable.
                            if (resource != null) {
                                RoomActivity.this.getSupportActionBar().x(new BitmapDrawable(RoomActivity.this.getResources(), resource));
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
            getSupportActionBar().u(true);
        } catch (Exception e) {
        }
        getSupportActionBar().s(false);
        getSupportActionBar().A(roomName);
        // The members text is built only for a non-empty roommembers extra. For example, "5" gives
        // " (5) " followed by the roommember string.
        if (!TextUtils.isEmpty(roomMembers)) {
            getSupportActionBar().z(" (" + roomMembers + ") " + getResources().getString(R.string.roommember));
        }
        // The user's own profile is read from myPref with "N/A" as the default, and "0" for rank
        // and activitylevel. These are the same keys written back before opening a private chat.
        SharedPreferences sharedPreferences = getSharedPreferences("myPref", 0);
        countryCode2 = sharedPreferences.getString("nickName", "N/A");
        age = sharedPreferences.getString("age", "N/A");
        gender = sharedPreferences.getString("gender", "N/A");
        userEmail = sharedPreferences.getString("email", "N/A");
        gcmRegId = sharedPreferences.getString("regid", "N/A");
        longitude = sharedPreferences.getString("LocLong", "N/A");
        latitude = sharedPreferences.getString("LocLat", "N/A");
        avatar = sharedPreferences.getString("avatar", "N/A");
        rank = sharedPreferences.getString("rank", "0");
        activityLevel = sharedPreferences.getString("activitylevel", "0");
        deviceId = sharedPreferences.getString("deviceid", "N/A");
        // The setup steps run after the profile fields are filled, so every step that runs
        // afterwards sees this user's values.
        setUpRoom();
        loadCredits();
        loadRoomMessages();
        loadRoomSettings();
        setUpSwitches();
        setUpBilling();
        loadRoomInfo();
        setUpReceivers();
        checkRoomStatus();
    }
}
