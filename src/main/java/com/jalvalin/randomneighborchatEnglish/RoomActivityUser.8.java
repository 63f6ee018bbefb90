package com.jalvalin.randomneighborchatEnglish;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowMetrics;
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

import androidx.appcompat.app.ActionBar;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.AcknowledgeListener;
import unnamed.AlertHelper;
import unnamed.AppUtils;
import unnamed.ChatUser;
import unnamed.JsonObject;
import unnamed.NetworkError;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.PurchasesListener;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.RoomManager;
import unnamed.RoomPopup;

/**
 * Room screen for a member who is not the owner. It handles the send, emoji, image and audio
 * buttons through onClick, and the block and remove actions through the members' context menu.
 */
public class RoomActivityUser extends AppCompatActivity implements MessagesFragmentRoomUser.RoomListener, View.OnClickListener {

    public AlertHelper alertHelper = new AlertHelper();

    public RoomPopup chatAdapter;
    // Request Codes -----------------------------------------------------------------------------------
    public static int ALT_REQUEST_CODE = 6990;
    /**
     * Request code 6991 returns a chat background picture. ALT_REQUEST_CODE (6990) returns a room
     * image to upload. Both are handled in onActivityResult.
     */
    public static int PICK_IMAGE_REQUEST_CODE = 6991;
    public int membersListViewId = 6904;


    // Widgets -----------------------------------------------------------------------------------------
    public ListView listView;
    public Switch autoScrollSwitch;
    public ImageButton emojiButton;

    public LinearLayout backgroundLayout;
    public Context context;
    public EmojiEditText messageInput;
    public SharedPreferences prefs;
    public String email, nickName, iconPath = "", roomName = "", ownerName = "";
    public String roomId, roomDesc;
    public String entitySource;
    public InterstitialAd interstitialAd;
    public Dialog alertDialog2;
    public ProgressDialog kickProgressDialog;
    public ProgressDialog blockProgressDialog;
    public TextView creditInfoText;
    public TextView creditActivityText;
    public TextView audioCreditTextView;
    public ProgressDialog leavingDialog;
    public com.android.billingclient.api.a billingClient;
    public ProgressDialog billingProgressDialog;
    public FrameLayout adContainer;

    /**
     * Context menu positions index straight into this list. Being copy-on-write, it can be read
     * while another thread replaces entries without a ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<ChatUser> members;

    public int versionCode = 0;




    public com.vanniktech.emoji.a emojiPopup;

    public String emojiText = "";

    /**
     * These are only starting values. onCreate replaces all three with pixel sizes taken from the
     * screen width and the action bar height.
     */
    public int imageSize = 100, iconSize = 250, longMessageLimit = 500;


    public EmojiTextView replySenderTextView;
    public EmojiTextView messageView;
    public ImageView avatarView;

    public RoomManager connectivityChecker;


    /**
     * Rebuilds billingClient on every call. The listener below receives purchase updates, and a
     * connection is started only if the new client reports it is not ready.
     */
    public final void queryPurchases() {

        billingClient = com.android.billingclient.api.a.g(RoomActivityUser.this).c(new PurchasesListener() {
            @Override
            public void onPurchasesUpdated(com.android.billingclient.api.c billingResult, List<Purchase> purchases) {
                // A status of 0 with a non-null list processes each purchase in turn. Every other
                // outcome, status 1 or any other value, shows the banner again and a "purchase not
                // done" toast.
                if (billingResult.a() == 0 && purchases != null) {
                    // process each purchase
                    for (Purchase purchase : purchases) {
                        callProcessPurchase(RoomActivityUser.this, purchase);
                    }
                } else if (billingResult.a() == 1) {
                    // Handle cancellation
                    callShowBanner(RoomActivityUser.this);
                    Toast.makeText(RoomActivityUser.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                } else {
                    // Handle error/failure
                    callShowBanner(RoomActivityUser.this);
                    Toast.makeText(RoomActivityUser.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                }
            }
        }).b().a();

        // Connect only when the client is not ready yet
        if (!billingClient.e()) {
            // Purchases are restored only when the connection result has status 0. onFailure does
            // nothing, so a failed connection restores nothing until queryPurchases runs again.
            billingClient.j(new AcknowledgeListener() {
                @Override
                public void onAcknowledged(com.android.billingclient.api.c billingResult) {
                    if (billingResult.a() == 0) {
                        // Handle successful acknowledgment
                        callRestorePurchases(RoomActivityUser.this);

                    }
                }
                @Override
                public void onFailure() {

                }
            });

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super first lets attached fragments still receive their results.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ALT_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                // The result is a file path for the picked Uri. If it is null, new File throws,
                // and the catch below shows the upload error toast.
                String realPath = AppUtils.getFilePath(this, data.getData(), 0, "RC_Room_OutImage");
                try {
                    File fileToCheck = new File(realPath);
                    // The limit is 1 MiB, which is 1,048,576 bytes. A file of exactly that size
                    // still uploads; a larger one only shows the warning dialog.
                    if (fileToCheck.length() > 1024 * 1024) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getResources().getString(R.string.MaxImageSizeWarning))
                                .setTitle(getResources().getString(R.string.MaxImageSizeWarningHeader))
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.ChooseAnotherImage), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens the gallery picker again with read permission on
                                        // the returned Uri, so the user can pick a smaller
                                        // picture.
                                        Intent intent = new Intent(Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        intent.setType("image/*");
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivityForResult(Intent.createChooser(intent,
                                                getResources().getString(R.string.CA_PickPicture)),
                                                RoomActivityUser.getDefaultRequestCode());
                                    }})
                                .setNegativeButton(getResources().getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else {

                        uploadRoomImage(realPath);
                    }
                } catch (Exception e) {
                    Toast.makeText(this, getString(R.string.ErrorUploadImage), Toast.LENGTH_LONG).show();
                }
            }


        }
        else if (requestCode == PICK_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                String realPath = AppUtils.getFilePath(this, data.getData(), 0, "RC_URA_BG_Image");

                // The path is saved under "RC_URA_BG_Image" in "myBackgroundsSP" before the image
                // is shown, so the same background is stored for later use. apply() writes in the
                // background and does not block the UI.
                SharedPreferences savedBackgroundsPrefs = getSharedPreferences("myBackgroundsSP", MODE_PRIVATE);
                SharedPreferences.Editor editor = savedBackgroundsPrefs.edit();
                editor.putString("RC_URA_BG_Image", realPath);
                editor.apply();
                loadBackgroundImage(realPath);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While emojiPopup exists and c() is true, back calls b() and the activity stays open.
        if (emojiPopup != null && emojiPopup.c()) {
            emojiPopup.b();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.send_btn_fr_room_user:
                // The text is read before the field is cleared. Swapping these two lines would
                // send an empty message.
                sendRoomMessage(messageInput.getText().toString());
                messageInput.setText(null);
                break;
            case R.id.send_emo_btn_fr_userroom:
                // Want to show Emojis
                showEmojiPicker();
                break;
            case R.id.send_image_btn_fr_room_user:
                checkImageCredit();

                break;

            case R.id.send_Audio_btn_fr_RAU:
                fetchAudioCredits();

                break;
            default:

                break;
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get Values from the clicked item and work with it
        String memberEmail;
        String memberName;
        String regId;
        String deviceId;
        switch (item.getItemId()) {
            case R.id.menuBlock:
                try {
                    // The menu position indexes members. If the list has shrunk since the menu
                    // opened, get() throws, the empty catch absorbs it, and no request or dialog
                    // appears.
                    AdapterView.AdapterContextMenuInfo memberInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    memberEmail = members.get(memberInfo.position).getEmail();
                    memberName = members.get(memberInfo.position).getNickName();
                    regId = members.get(memberInfo.position).getRegId();
                    deviceId = members.get(memberInfo.position).getDeviceId();

                    //call Server
                    RequestQueue mRequestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
                    //Add Loading Dialog
                    blockProgressDialog = new ProgressDialog(RoomActivityUser.this);
                    blockProgressDialog.setTitle(R.string.blockingnow);
                    blockProgressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                    blockProgressDialog.setCancelable(true);
                    blockProgressDialog.setIndeterminate(true);
                    blockProgressDialog.show();
                    String urlServer = "https://api.chatrooms.example/gcm_server_php/user_block_member_dev.php";

                    // Method 1 sends a POST. The map from getParams is built when the request is
                    // sent and reads the names captured here.
                    PostStringRequest postRequest = new PostStringRequest(1, urlServer,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    if (blockProgressDialog != null) {
                                        blockProgressDialog.dismiss();
                                    }

                                    try {
                                        JsonObject mainChatJson = new JsonObject(response);
                                        JsonObject mainResJson = mainChatJson.getJsonObject("blockStatus");
                                        String responseStatus = mainResJson.getString("qstatus");
                                        // Only blockStatus.qstatus equal to "success" counts as
                                        // blocked. Any other value, or a reply that fails to
                                        // parse, shows the retry toast.
                                        if (responseStatus.equals("success")) {
                                            //blocked successfully.
                                            callSendMessage(RoomActivityUser.this, "(" + memberName + ") " + getString(R.string.blockMember));
                                            Toast.makeText(RoomActivityUser.this,
                                                    getString(R.string.blockDoneUserRoom) + " " + memberName,
                                                    Toast.LENGTH_LONG).show();

                                        } else {
                                            //error
                                            Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (Exception ex) {
                                        //json response error
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                    }


                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(NetworkError error) {
                                    // error
                                    if (blockProgressDialog != null) {
                                        blockProgressDialog.dismiss();
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                }
                            }
                    ) {
                        @Override
                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("email", memberEmail);
                            params.put("roomid", roomId);
                            params.put("regid", regId);
                            params.put("roomownername", nickName);
                            params.put("roomname", roomName);
                            // The flag "1" is sent with the blocker's email and the blocked
                            // member's device id.
                            params.put("blockstatus", "1");
                            params.put("blockeremail", email);
                            params.put("blockeddevice", deviceId);
                            return params;
                        }
                    };
                    // Add the request to the queue
                    mRequestQueue.add(postRequest);
                } catch (Exception ex) {
                }
                return true;
            case R.id.menuRemove:
                try {
                    AdapterView.AdapterContextMenuInfo memberInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                    memberEmail = members.get(memberInfo.position).getEmail();
                    memberName = members.get(memberInfo.position).getNickName();
                    regId = members.get(memberInfo.position).getRegId();

                    //Add Loading Dialog
                    kickProgressDialog = new ProgressDialog(RoomActivityUser.this);
                    kickProgressDialog.setTitle(R.string.kickFromRoom);
                    kickProgressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                    kickProgressDialog.setCancelable(true);
                    kickProgressDialog.setIndeterminate(true);
                    kickProgressDialog.show();
                    //call Server
                    RequestQueue mRequestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
                    String urlServer = "https://api.chatrooms.example/gcm_server_php/user_kick_member.php";

                    PostStringRequest postRequest = new PostStringRequest(1, urlServer,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    if (kickProgressDialog != null) {
                                        // Unlike the block flow, the dialog is dismissed only when
                                        // it is still showing, because the user may already have
                                        // cancelled it.
                                        if (kickProgressDialog.isShowing()) {
                                            kickProgressDialog.dismiss();
                                        }
                                    }

                                    try {
                                        JsonObject mainChatJson = new JsonObject(response);
                                        JsonObject mainResJson = mainChatJson.getJsonObject("kickmember");
                                        String responseStatus = mainResJson.getString("qstatus");
                                        // Success is read from kickmember.qstatus. Only on success
                                        // is a removal notice sent to the room; nothing else is
                                        // shown.
                                        if (responseStatus.equals("success")) {
                                            //removed successfully.
                                            callSendMessage(RoomActivityUser.this, "(" + memberName + ") " + getString(R.string.removeMember));

                                        } else {
                                            //error
                                            Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                        }

                                    } catch (Exception ex) {
                                        //json response error
                                        Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                    }


                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(NetworkError error) {
                                    // error
                                    if (kickProgressDialog != null) {
                                        if (kickProgressDialog.isShowing()) {
                                            kickProgressDialog.dismiss();
                                        }
                                    }
                                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                }
                            }
                    ) {
                        @Override
                        public Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<>();
                            params.put("email", memberEmail);
                            params.put("roomid", roomId);
                            params.put("regid", regId);
                            params.put("roomownername", nickName);
                            params.put("roomname", roomName);
                            return params;
                        }
                    };
                    // Add the request to the queue
                    mRequestQueue.add(postRequest);

                } catch (Exception ex) {
                }


                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_user);
        context = this; // Set Context

        connectivityChecker = new RoomManager(this);
        // If the "roomid" extra is missing, roomId is null and the query below passes the text
        // "null" as its argument.
        roomId = getIntent().getStringExtra("roomid");
        roomName = getIntent().getStringExtra("roomname");
        // This first value comes from the intent. It is replaced by the urnofmem column when the
        // room row exists.
        emojiText = getIntent().getStringExtra("roommembers");

        try {
            // The extra key must keep the exact spelling the sender uses. A missing value becomes
            // a single space, so later code never sees null.
            entitySource = getIntent().getStringExtra("intitysouce");
            if (entitySource == null) {
                entitySource = " ";
            }

        } catch (Exception ex) {
            entitySource = " ";
        }
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // This runs when ad initialisation completes, which may be after onCreate has
                // returned. Room status is updated only when "noads" is false or absent.
                prefs = getSharedPreferences("myCurrentSubscriptions", MODE_PRIVATE);
                if (!prefs.getBoolean("noads", false)) {
                    callUpdateRoomStatus(RoomActivityUser.this);
                }


            }

        });
        versionCode = AppUtils.getVersionCode(this);


        // Set ToolBar for the activity
        Toolbar toolbar = findViewById(R.id.toolbarRoomActivityUser);
        setSupportActionBar(toolbar);

        ImageView sendBtn = findViewById(R.id.send_btn_fr_room_user);
        ImageView sendImageImage = findViewById(R.id.send_image_btn_fr_room_user);
        Button emojiBtn = findViewById(R.id.send_emo_btn_fr_userroom);
        autoScrollSwitch = findViewById(R.id.autoScrollSwitch_UR);
        audioCreditTextView = findViewById(R.id.newMsgsDownPrmpt_URA);
        creditInfoText = findViewById(R.id.textView_youHaveCredit_RI_RAU);
        creditActivityText = findViewById(R.id.textView_youHaveCredit_RA_RAU);
        ImageView sendAudioBtn = findViewById(R.id.send_Audio_btn_fr_RAU);

        LinearLayout editLayout = findViewById(R.id.ll_edit_text);
        adContainer = findViewById(R.id.replyFrameLayout);


        messageView = findViewById(R.id.textSenderName);
        replySenderTextView = findViewById(R.id.textSenderText);
        avatarView = findViewById(R.id.hideMedia);

        // Keep the reply frame as wide as the edit area and aligned to the parent's end
        editLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Replacing the params drops any earlier rules, so the alignment rules are added
                // afterwards. This runs on every layout pass, which keeps the width in step with
                // the edit area.
                adContainer.setLayoutParams(new RelativeLayout.LayoutParams(editLayout.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));

                RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) adContainer.getLayoutParams();
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                adContainer.setLayoutParams(relativeLayoutParams);
            }
        });

        avatarView = findViewById(R.id.hideMedia);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPurchaseInProgress(RoomActivityUser.this, false);

                adContainer.setVisibility(View.GONE);
            }
        });

        sendBtn.setOnClickListener(this);
        sendImageImage.setOnClickListener(this);
        emojiBtn.setOnClickListener(this);
        sendAudioBtn.setOnClickListener(this);

        //-----------
        messageInput = findViewById(R.id.msg_edit_fr_room_user);
        backgroundLayout = findViewById(R.id.userroomActivityBackgroundLinearLayout);
        emojiButton = findViewById(R.id.emoji_btn);
        initEmojiPopup();

        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getEmojiPopup(RoomActivityUser.this).i();
            }
        });


        ActionBar actionBar = getSupportActionBar();

        actionBar.s(false);

        // Setup ImageSize
        iconSize = AppUtils.toPixels(250, this);
        longMessageLimit = AppUtils.toPixels(500, this);

        try {
            // Screen width
            int screenWidth;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = getWindowManager().getCurrentWindowMetrics();
                Insets insets = windowMetrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                Rect bounds = windowMetrics.getBounds();
                // On API 30 and later, system-bar insets are subtracted whether or not the bars
                // are visible. Example: 1080 px bounds with no side insets gives 1080.
                screenWidth = bounds.width() - insets.left - insets.right;
            } else {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                Display display = getWindowManager().getDefaultDisplay();
                display.getMetrics(displayMetrics);
                screenWidth = displayMetrics.widthPixels;
            }

            if (screenWidth > 0) {
                // These sizes are 50% and 70% of the usable width. For 1080 px that is iconSize
                // 540 and longMessageLimit 756.
                iconSize = (int) (screenWidth * 0.5f);
                longMessageLimit = (int) (screenWidth * 0.7f);
            }
        } catch (Exception ex) {
        }

        imageSize = AppUtils.toPixels(100, this);

        // Get toolbar height
        try {
            TypedValue typedValue = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
                // This is 90% of the theme's action bar height. For example, 56 dp at density 3 is
                // 168 px, giving 151. Without that attribute, the 100 dp value above stays.
                imageSize = (int) (actionBarHeight * 0.9f);

            }
        } catch (Exception ex) {
        }


        // ------------------------------------------------------------------------------------------------
        try {
            Uri roomUri = DataProvider.userRoomInfoUri;
            String whereClause = "roomid=?";
            Cursor cursor = getContentResolver().query(roomUri, null, whereClause, new String[]{String.valueOf(roomId)}, null);

            // With no stored row for this room, the room is marked unavailable, and the action bar
            // and member list are not refreshed.
            if (!cursor.moveToFirst()) {
                // Cursor is empty
                setRoomAvailable(false);
            } else {
                iconPath = cursor.getString(cursor.getColumnIndex("iconpath"));
                roomDesc = cursor.getString(cursor.getColumnIndex("roomdesc"));

                // The owner email is read but not kept.
                cursor.getString(cursor.getColumnIndex("owneremail"));
                try {
                    // These two columns are read inside their own try blocks. If either is missing
                    // or unreadable, it becomes an empty string instead of aborting the whole room
                    // load.
                    emojiText = cursor.getString(cursor.getColumnIndex("urnofmem"));
                } catch (Exception e) {
                    emojiText = "";
                }
                try {
                    this.ownerName = cursor.getString(cursor.getColumnIndex("urownername"));
                } catch (Exception e) {
                    this.ownerName = "";
                }

                updateActionBar();
                refreshRoomMembers();
            }
            cursor.close();
        } catch (Exception ex) {
            // Error
        }


        loadUserPreferences();

        registerRoomReceivers();

        deleteUnsentMessages();

        applyChatBackground();

        queryPurchases();

        setSwitchListener();

        clearEmoCounter();

        showPolicyOnFirstLaunch();

        checkPlayStoreVersion();


    }

}
