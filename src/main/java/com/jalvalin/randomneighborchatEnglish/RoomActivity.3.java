package com.jalvalin.randomneighborchatEnglish;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.NetworkRequest;
import unnamed.EmojiItem;
import unnamed.NetworkSingleton;
import unnamed.SkuDetailsCallback;
import unnamed.EmojiViewClickListener;
import unnamed.EmojiClickListener;
import unnamed.PopupDismissListener;
import unnamed.PopupShownListener;
import unnamed.RetryPolicy;
import unnamed.ChatUser;
import unnamed.UserListAdapter;
import unnamed.PurchaseFlowParams;
import unnamed.JsonRequest;
import unnamed.KeyboardCloseListener;
import unnamed.JsonObject;
import unnamed.KeyboardOpenListener;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.NetworkError;
import unnamed.ChatSocket;
import unnamed.AppLog;
import unnamed.AppUtils;
import unnamed.EventEmitter;

public class RoomActivity extends AppCompatActivity
        implements MessagesFragmentRoom.RoomCallbacks, View.OnClickListener {

    public static int baseViewId = 6920;
    public String roomId;
    public String roomName;
    public String email;
    public String name;
    public String gender;
    public String age;
    public String regId;
    public String longitude;
    public String latitude;
    public String avatar;
    public String rank;
    public String activityLevel;
    public String deviceId;
    public ChatSocket socket;
    public com.vanniktech.emoji.a mEmojiPopup;
    public EmojiEditText messageInput;
    public EmojiTextView headerText;
    public ProgressDialog uploadDialog;
    public ProgressDialog loadingDialog;
    /**
     * Used with setId on the secondary list; it must stay different from P_INDEX so the two lists
     * carry distinct view ids.
     */
    public int Sec_INDEX = 6940;// View id of the secondary user list
    public CopyOnWriteArrayList<ChatUser> mainUsers;
    public ListView mainListView;
    public UserListAdapter mainAdapter;
    public CopyOnWriteArrayList<String> secondaryListAdmins;
    public int P_INDEX = 6960;// View id of the primary user list
    public ListView secondaryListView;
    public CopyOnWriteArrayList<ChatUser> secondaryUsers;
    public UserListAdapter secondaryAdapter;
    public MediaRecorder mediaRecorder = null;
    //Switch
    public Switch hideMessagesSwitch;
    public TextView infoText;
    public SharedPreferences preferences;
    public CopyOnWriteArrayList<String> mainListAdmins;
    public String selectedSku = "";
    public int versionCode = 0;
    public LinearLayout rootLayout;
    public ProgressDialog busyDialog;
    public ProgressDialog waitDialog;

    public boolean firstStart = true;

    /**
     * Order matters: showAudioPriceDialog reads the first three entries by dialog index.
     */
    public final String[] skuIds = {"credit_five_roomaudio_en", "credit_ten_roomaudio_en", "credit_fifteen_roomaudio_en",
            "credit_five_roomimages_en", "credit_ten_roomimages_en", "credit_fifteen_roomimages_en"};
    public boolean billingConnected;

    /**
     * Only rooms "1", "3" and "4" have a stored notification key; for any other room the item is
     * left unchanged. A missing key reads as 1. roomId must be set before this runs.
     */
    public final void loadNotificationState(MenuItem item) {
        SharedPreferences prefs = getSharedPreferences("loginToRoom", Context.MODE_PRIVATE);

        if (this.roomId.equals("1")) {
            int notState = prefs.getInt("mainRoomNot", 1);
            setMenuItemChecked(item, notState);
        } else if (this.roomId.equals("3")) {
            int notState = prefs.getInt("cleanRoomNot", 1);
            setMenuItemChecked(item, notState);
        } else if (this.roomId.equals("4")) {
            int notState = prefs.getInt("adultRoomNot", 1);
            setMenuItemChecked(item, notState);
        }

    }

    /**
     * mainListAdmins must be filled before this runs; the context menu is registered only when the
     * current user's email is in it. The list and adapter exist before loadRoomAdmins runs.
     */
    public final void initMainList() {
        this.mainListView = new ListView(this);
        this.mainUsers = new CopyOnWriteArrayList<ChatUser>();
        this.mainAdapter = new UserListAdapter(this, R.layout.main_list_item, R.id.textName, this.mainUsers);

        this.mainListView.setAdapter(mainAdapter);
        this.mainListView.setId(this.P_INDEX);

        if (this.mainListAdmins.contains(this.email)) {
            registerForContextMenu(this.mainListView);
        }

        loadRoomAdmins();
    }

    /**
     * Writes to the same preferences file and keys that loadNotificationState reads, so names must
     * change in both places together. Other rooms write nothing. apply() saves in the background.
     */
    public final void saveNotificationState(int index) {
        SharedPreferences prefs = getSharedPreferences("loginToRoom", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (this.roomId.equals("1")) {
            editor.putInt("mainRoomNot", index);
        } else if (this.roomId.equals("3")) {
            editor.putInt("cleanRoomNot", index);
        } else if (this.roomId.equals("4")) {
            editor.putInt("adultRoomNot", index);
        }

        editor.apply();
    }

    public void showMessageDialog(String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        alert.setMessage(msg);
        alert.setNeutralButton(this.getString(R.string.OK), null);
        alert.create().show();
    }

    /**
     * The socket is shared through the application object. The connect listener is registered
     * before connect() is called, so it is in place when the connection comes up; it announces
     * this user by email with "goOnLine".
     */
    public final void connectSocket() {
        SocketInstance app = ((SocketInstance) getApplication());
        this.socket = app.getSocket();
        socket.on("connect", new EventEmitter.Listener() {
            @Override
            public void call(Object... args) {
                JsonObject gameJs = new JsonObject();
                try {
                    gameJs.put("emailAdr", RoomActivity.this.email);
                    getSocket(RoomActivity.this).emit("goOnLine", gameJs.toString());

                } catch (Exception e) {
                }

            }
        });

        // Connects only when not already connected, so an open shared connection is reused.
        if (!this.socket.connected()) {
            this.socket.connect();
        }
    }

    /**
     * The switch has already flipped by the time onClick runs. If the fragment lookup throws, the
     * switch is put back to its previous state and the user is asked to wait.
     */
    public final void bindHideMessagesSwitch() {
        this.hideMessagesSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getHideMessagesSwitch(RoomActivity.this).isChecked()) {
                    try {
                        MessagesFragmentRoom messagesFragmentRoom = (MessagesFragmentRoom) RoomActivity.this.getSupportFragmentManager().findFragmentById(R.id.msg_list_fr_room);
                        // If the fragment is not attached yet, nothing happens and the switch
                        // keeps its new state.
                        if (messagesFragmentRoom != null) {
                            messagesFragmentRoom.setChatScrollMode(true);
                            getSwitchHintText(RoomActivity.this).setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Toast.makeText(RoomActivity.this, R.string.pleaseWaitForLoading, Toast.LENGTH_SHORT).show();
                        getHideMessagesSwitch(RoomActivity.this).setChecked(false);
                    }
                } else {
                    try {
                        MessagesFragmentRoom messagesFragmentRoom = (MessagesFragmentRoom) RoomActivity.this.getSupportFragmentManager().findFragmentById(R.id.msg_list_fr_room);
                        if (messagesFragmentRoom != null) {
                            messagesFragmentRoom.setChatScrollMode(false);
                        }
                    } catch (Exception e) {
                        Toast.makeText(RoomActivity.this, R.string.pleaseWaitForLoading, Toast.LENGTH_SHORT).show();
                        getHideMessagesSwitch(RoomActivity.this).setChecked(true);
                    }
                }
            }
        });
    }

    /**
     * rootLayout and messageInput must be set before this runs. The send button shows a keyboard
     * icon while the emoji popup is up and goes back to the emoji icon when it closes.
     */
    public final void setUpEmojiPopup() {
        mEmojiPopup = com.vanniktech.emoji.a.i.b(rootLayout).c(new EmojiViewClickListener() {
            @Override
            public void onViewClick(View view) {
            }
        }).d(new EmojiClickListener() {
            @Override
            public void onEmojiClick(EmojiImageView imageView, EmojiItem emoji) {
            }
        }).f(new PopupShownListener() {
            @Override
            public void onPopupShown() {
                getSendButton(RoomActivity.this).setImageResource(R.drawable.ic_keyboard_grey_500_36dp);
            }
        }).h(new KeyboardOpenListener() {
            @Override
            public void onKeyboardOpen(int res) {
            }
        }).e(new PopupDismissListener() {
            @Override
            public void onPopupDismiss() {
                getSendButton(RoomActivity.this).setImageResource(R.drawable.emoji_people);
            }
        }).g(new KeyboardCloseListener() {
            @Override
            public void onKeyboardClose() {
                getEmojiPopup(RoomActivity.this).b();
            }
        }).a(messageInput);
    }

    /**
     * Uploads a recorded audio file to the room. A local outgoing row is inserted first and its id
     * kept, so the server reply can mark that row sent (msgstatus 1) or delete it on every failure
     * path.
     */
    public final void uploadAudio(final String filePath) {
        // Show a progress dialog for the upload
        this.uploadDialog = new ProgressDialog(this);
        this.uploadDialog.setTitle(getResources().getString(R.string.CA_UploadAudio));
        this.uploadDialog.setMessage(getResources().getString(R.string.CA_waiting));
        this.uploadDialog.setCancelable(false);
        this.uploadDialog.setIndeterminate(true);
        this.uploadDialog.show();
        String messageId = "";

        ContentValues cVals = new ContentValues();
        cVals.put("roomid", this.roomId);
        cVals.put("type", DataProvider.MessageType.OUTGOINGAudio.ordinal());
        cVals.put("senderEmail", this.email);
        cVals.put("message", filePath);
        cVals.put("email", this.email);
        cVals.put("name", this.name);
        cVals.put("gender", this.gender);
        cVals.put("age", this.age);
        cVals.put("gcm_regid", this.regId);
        cVals.put("loclong", this.longitude);
        cVals.put("loclat", this.latitude);
        cVals.put("avatar", this.avatar);
        cVals.put("rank", this.rank);
        cVals.put("activitylevel", this.activityLevel);
        cVals.put("device_id", this.deviceId);
        Uri res = getContentResolver().insert(DataProvider.CONTENT_URI_ROOMMESSAGES, cVals);
        if (res != null) {
            String resString = res.toString();
            // Technically speaking, we could just use String indexing and get (authorityUri.length())
            // characters beyond the "/". But that would be an "magic number".
            final String authorityUri = "content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/";
            if (resString.startsWith(authorityUri)) {
                messageId = resString.substring(authorityUri.length());
            }
        }
        // messageId is reassigned above, so it is not effectively final; this final copy is what
        // the anonymous listeners below may capture.
        final String storedId = messageId;

        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        Map<String, String> params = new HashMap<String, String>();
        // The whole file is encoded into one string parameter, so the request body grows with the
        // recording length.
        params.put("encoded_string", AppUtils.encodeFile(new File(filePath)));
        params.put("image_name", "myTest.3gpp");
        params.put("fromEmail", this.email);
        params.put("toRoom", this.roomId);
        params.put("msg", "audio");
        params.put("callerName", this.name);
        params.put("callerGender", this.gender);
        params.put("callerAge", this.age);
        params.put("callerRegID", this.regId);
        params.put("callerAvatar", this.avatar);
        params.put("rank", this.rank);
        params.put("activitylevel", this.activityLevel);
        params.put("deviceid", this.deviceId);
        params.put("versionCode", String.valueOf(this.versionCode));
        params.put("packageName", "com.jalvalin.randomneighborchatEnglish");

        NetworkRequest<JsonObject> jsonObjectRequest;
        jsonObjectRequest = new JsonRequest(1, "https://backend.example/gcm_server_php/audio_upload_room_volM.php",
                new JsonObject(params),
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject jsonObject) {
                        // uploadDialog is not cancelable, so both the success and error callbacks
                        // have to dismiss the progress dialog or it stays on screen.
                        if (getProgressDialog(RoomActivity.this) != null)
                            getProgressDialog(RoomActivity.this).dismiss();

                        if (!TextUtils.isEmpty(jsonObject.toString())) {
                            try {
                                // Any status ending in "success" counts as sent. A missing
                                // "qstatus" key throws and lands in the catch below, which deletes
                                // the local row.
                                if (jsonObject.getString("qstatus").endsWith("success")) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("msgstatus", 1);

                                    RoomActivity.this.getContentResolver().update(DataProvider.CONTENT_URI_ROOMMESSAGES, cv, "_id=?", new String[]{storedId});
                                    Toast.makeText(RoomActivity.this, RoomActivity.this.getResources().getString(R.string.CA_AudioSent), Toast.LENGTH_LONG).show();
                                    // Own try block so a missing or non-numeric AUDIO_CREDIT only
                                    // skips the credit text and never reaches the outer catch,
                                    // which would delete a row the server already accepted.
                                    try {
                                        RoomActivity.getTopText(RoomActivity.this).setVisibility(View.VISIBLE);
                                        RoomActivity.getTopText(RoomActivity.this).setText(RoomActivity.this.getResources().getString(R.string.textView_RoomAudio_you_have) + ":" + String.valueOf(jsonObject.getInt("AUDIO_CREDIT")));

                                    } catch (Exception e) {

                                    }
                                    reloadMessages(RoomActivity.this);
                                } else {
                                    RoomActivity.this.getContentResolver().delete(DataProvider.CONTENT_URI_ROOMMESSAGES, "_id = ? ", new String[]{storedId});
                                    Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherAudio, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                RoomActivity.this.getContentResolver().delete(DataProvider.CONTENT_URI_ROOMMESSAGES, "_id = ? ", new String[]{storedId});
                                Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherAudio, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            RoomActivity.this.getContentResolver().delete(DataProvider.CONTENT_URI_ROOMMESSAGES, "_id = ? ", new String[]{storedId});
                            Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherAudio, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError volleyError) {
                AppLog.error(getClassTag(RoomActivity.this), "Error: " + volleyError.getMessage());
                if (getProgressDialog(RoomActivity.this) != null)
                    getProgressDialog(RoomActivity.this).dismiss();
                RoomActivity.this.getContentResolver().delete(DataProvider.CONTENT_URI_ROOMMESSAGES, "_id = ? ", new String[]{storedId});
                Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherAudio, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new RetryPolicy(
                GCMIntentService.requestTimeoutMs,
                1,
                1.0F));

        // Each upload is sent fresh and its reply is never served from a cache.
        jsonObjectRequest.setShouldCache(false);
        requestQueue.add(jsonObjectRequest);

    }

    public final void showAudioPriceDialog() {
        CharSequence prices[] = new CharSequence[]{getString(R.string.choice_FiveRoomAudio), getString(R.string.choice_TenRoomAudio), getString(R.string.choice_FifteenRoomAudio)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(getResources().getString(R.string.toViewPrice)).setSingleChoiceItems(prices, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dialog index 0..2 maps to skuIds[0..2] in the same order as the prices
                        // array; reordering either one changes which pack is bought.
                        if (which == 0) {
                            selectedSku = skuIds[0];
                        } else if (which == 1) {
                            selectedSku = skuIds[1];
                        } else if (which == 2) {
                            selectedSku = skuIds[2];
                        }
                    }
                })
                .setPositiveButton(R.string.buy_Prompt_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The list opens with index 0 checked, but the choice listener only runs
                        // on a tap, so an empty selection falls back to skuIds[0] to match what
                        // the user sees.
                        if (TextUtils.isEmpty(selectedSku)) {
                            selectedSku = skuIds[0];
                        }

                        String userEmail = RoomActivity.this.email;
                        String sku = selectedSku;

                        updateRoomState(RoomActivity.this);

                        try {
                            List<String> skuList = new ArrayList<>();
                            skuList.add(selectedSku);
                            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType("inapp").build();

                            getBillingClient(RoomActivity.this).querySkuDetailsAsync(params, new SkuDetailsCallback() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    // 0 is the billing library's OK code. The purchase flow starts
                                    // only when exactly one SKU detail comes back; any other
                                    // result ends here with no message to the user.
                                    if (billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() == 1) {
                                        SkuDetails skuDetails = skuDetailsList.get(0);

                                        PurchaseFlowParams.Builder params = PurchaseFlowParams.newBuilder()
                                                .setSkuDetails(skuDetails);
                                        getBillingClient(RoomActivity.this).launchBillingFlow(RoomActivity.this, params.build());

                                    }
                                }
                            });

                        } catch (Exception e) {
                            updateCreditView(RoomActivity.this);
                            showError(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));

                        }

                    }
                })
                .setNegativeButton(R.string.buy_Prompt_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same setup as initMainList, using secondaryListAdmins to decide whether the context menu is
     * registered, then loadBlockedMembers.
     */
    public final void initSecondaryList() {
        this.secondaryListView = new ListView(this);
        this.secondaryUsers = new CopyOnWriteArrayList<ChatUser>();
        this.secondaryAdapter = new UserListAdapter(this, R.layout.main_list_item, R.id.textName, this.secondaryUsers);

        this.secondaryListView.setAdapter(secondaryAdapter);
        this.secondaryListView.setId(this.Sec_INDEX);

        if (this.secondaryListAdmins.contains(this.email)) {
            registerForContextMenu(this.secondaryListView);
        }

        loadBlockedMembers();
    }

    @Override
    public String getRoomId() {
        return this.roomId;
    }

    /**
     * Same flow as uploadAudio but for an image: insert a local outgoing row, upload, then mark
     * the row sent or delete it. The remaining credit is shown in the empty-text view from
     * IMAGE_CREDIT.
     */
    public final void uploadImage(final String filePath) {
        // Show a progress dialog for the upload
        this.uploadDialog = new ProgressDialog(this);
        this.uploadDialog.setTitle(getResources().getString(R.string.CA_UploadingImage));
        this.uploadDialog.setMessage(getResources().getString(R.string.CA_waiting));
        this.uploadDialog.setCancelable(false);
        this.uploadDialog.setIndeterminate(true);
        this.uploadDialog.show();

        // Prepare the message in the Datastore and get the messageId
        String messageId = "";
        ContentValues cVals = new ContentValues();
        cVals.put("roomid", this.roomId);
        cVals.put("type", DataProvider.MessageType.OUTGOINGImage.ordinal());
        cVals.put("senderEmail", this.email);
        cVals.put("message", filePath);
        cVals.put("email", this.email);
        cVals.put("name", this.name);
        cVals.put("gender", this.gender);
        cVals.put("age", this.age);
        cVals.put("gcm_regid", this.regId);
        cVals.put("loclong", this.longitude);
        cVals.put("loclat", this.latitude);
        cVals.put("avatar", this.avatar);
        cVals.put("rank", this.rank);
        cVals.put("activitylevel", this.activityLevel);
        cVals.put("device_id", this.deviceId);
        Uri res = getContentResolver().insert(DataProvider.CONTENT_URI_ROOMMESSAGES, cVals);
        if (res != null) {
            String resString = res.toString();
            // Technically speaking, we could just use String indexing and get (authorityUri.length())
            // characters beyond the "/". But that would be an "magic number".
            final String authorityUri = "content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/";
            if (resString.startsWith(authorityUri)) {
                messageId = resString.substring(authorityUri.length());
            }
        }
        // Final copy of the row id so the anonymous listeners can capture it.
        final String storedId = messageId;
        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        Map<String, String> params = new HashMap<String, String>();
        params.put("encoded_string", AppUtils.encodeFile(new File(filePath)));
        params.put("image_name", "myTest.jpg");
        params.put("fromEmail", this.email);
        params.put("toRoom", this.roomId);
        params.put("msg", "image");
        params.put("callerName", this.name);
        params.put("callerGender", this.gender);
        params.put("callerAge", this.age);
        params.put("callerRegID", this.regId);
        params.put("callerAvatar", this.avatar);
        params.put("rank", this.rank);
        params.put("activitylevel", this.activityLevel);
        params.put("deviceid", this.deviceId);
        params.put("versionCode", String.valueOf(this.versionCode));
        params.put("packageName", "com.jalvalin.randomneighborchatEnglish");

        NetworkRequest<JsonObject> jsonObjectRequest;
        jsonObjectRequest = new JsonRequest(1, "https://backend.example/gcm_server_php/image_upload_room_auth_only.php",
                new JsonObject(params),
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject jsonObject) {
                        if (getProgressDialog(RoomActivity.this) != null)
                            getProgressDialog(RoomActivity.this).dismiss();
                        if (!TextUtils.isEmpty(jsonObject.toString())) {
                            try {
                                if (jsonObject.getString("qstatus").endsWith("success")) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("msgstatus", 1);
                                    RoomActivity.this.getContentResolver().update(DataProvider.CONTENT_URI_ROOMMESSAGES, cv, "_id=?", new String[]{storedId});

                                    Toast.makeText(RoomActivity.this, RoomActivity.this.getResources().getString(R.string.CA_ImageSent), Toast.LENGTH_LONG).show();
                                    // Kept apart from the outer try so a bad IMAGE_CREDIT value
                                    // cannot delete a row that was already confirmed.
                                    try {
                                        RoomActivity.getEmptyText(RoomActivity.this).setVisibility(View.VISIBLE);
                                        RoomActivity.getEmptyText(RoomActivity.this).setText(RoomActivity.this.getResources().getString(R.string.textView_ImagesToSend) + ":" + String.valueOf(jsonObject.getInt("IMAGE_CREDIT")));

                                    } catch (Exception e) {

                                    }
                                    reloadMessages(RoomActivity.this);
                                } else {
                                    RoomActivity.this.getContentResolver().delete(DataProvider.CONTENT_URI_ROOMMESSAGES, "_id = ? ", new String[]{storedId});
                                    Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherImage, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                RoomActivity.this.getContentResolver().delete(DataProvider.CONTENT_URI_ROOMMESSAGES, "_id = ? ", new String[]{storedId});
                                Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherImage, Toast.LENGTH_SHORT).show();

                            }

                        } else {
                            RoomActivity.this.getContentResolver().delete(DataProvider.CONTENT_URI_ROOMMESSAGES, "_id = ? ", new String[]{storedId});
                            Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherImage, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError volleyError) {
                AppLog.error(getClassTag(RoomActivity.this), "Error: " + volleyError.getMessage());
                if (getProgressDialog(RoomActivity.this) != null)
                    getProgressDialog(RoomActivity.this).dismiss();
                RoomActivity.this.getContentResolver().delete(DataProvider.CONTENT_URI_ROOMMESSAGES, "_id = ? ", new String[]{storedId});
                Toast.makeText(RoomActivity.this, R.string.CA_RetryAnotherImage, Toast.LENGTH_SHORT).show();

            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new RetryPolicy(
                GCMIntentService.requestTimeoutMs,
                1,
                1.0F));

        jsonObjectRequest.setShouldCache(false);
        requestQueue.add(jsonObjectRequest);
    }


}
