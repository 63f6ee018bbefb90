package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.vanniktech.emoji.EmojiEditText;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AlertHelper;
import unnamed.ChatUser;
import unnamed.ConsumeListener;
import unnamed.ConsumeRequest;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.NetworkError;
import unnamed.NetworkRequest;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.RetryPolicy;
import unnamed.UserListAdapter;

/**
 * Room screen for a regular member: loads member and admin lists into picker dialogs, opens
 * private chats, and verifies and consumes audio-credit purchases.
 */
public class RoomActivityUser extends AppCompatActivity implements MessagesFragmentRoomUser.RoomListener, View.OnClickListener {

    public Context context;

    public String roomId;

    public String iconPath = "";
    public String roomName = "";

    public String ownerName = "";

    public AlertHelper alertHelper = new AlertHelper();

    public UserListAdapter memberAdapter;
    public UserListAdapter adminAdapter;

    public CopyOnWriteArrayList<ChatUser> admins;
    public CopyOnWriteArrayList<ChatUser> members;

    public String entitySource;

    public ProgressDialog adminsProgressDialog;
    public ProgressDialog membersProgressDialog;

    public BillingClient billingClient;

    public String nickName;
    public String regId;
    public String age;
    public String gender;
    public String email;
    public String locLat;
    public String locLong;
    public String avatar;
    public String rank;
    public String activityLevel;
    public String deviceId;

    public SharedPreferences prefs;

    public ListView messageListView;

    public ProgressDialog connectingDialog;
    public FrameLayout adContainer;

    public com.vanniktech.emoji.a emojiPopup;
    public EmojiEditText messageInput;
    public ImageButton emojiButton;

    public MediaRecorder mediaRecorder = null;
    public int imageSizeDefault = 100;
    /**
     * Only these product ids are consumed by consumeCreditPurchase, and verifyPurchase maps them
     * to 5, 10 and 15 credits in that order; a new id must be added in both places.
     */
    public final String[] creditProductIds = new String[]{"credit_five_roomaudio_en", "credit_ten_roomaudio_en", "credit_fifteen_roomaudio_en"};

    public boolean isLoading = false;

    public ProgressDialog alertProgressDialog;


    // Members
    public final void loadRoomMembers() {

        // Clear list and refresh array adapter view to fill proper data received from server
        members.clear();
        // The list is emptied and the adapter refreshed before the request, so an earlier result
        // never stays on screen while the new one loads.
        memberAdapter.notifyDataSetChanged();

        // Start progress dailog to notice users wait to fetch data from internet
        membersProgressDialog = new ProgressDialog(RoomActivityUser.this);
        membersProgressDialog.setTitle(getResources().getString(R.string.PD_getRoomMembers));
        membersProgressDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
        // Not cancelable: the user waits until the response or error handler dismisses it.
        membersProgressDialog.setCancelable(false);
        membersProgressDialog.setIndeterminate(true);
        membersProgressDialog.show();

        // Init room members storing server path
        String url = "https://ar.roomchat-backend.example/gcm_server_php/user_getmembersinroompost.php?";

        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        PostStringRequest strReq = new PostStringRequest(1,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (getSyncDialog(RoomActivityUser.this) != null) {
                    getSyncDialog(RoomActivityUser.this).dismiss();
                }
                try {
                    // Skips any text the server prints before the JSON array. If the response has
                    // no "[", indexOf returns -1, substring throws, and the catch below leaves the
                    // list empty, so the "no members" alert is shown.
                    String jsonString = response.substring(response.indexOf("["));

                    JsonArray jsonArray = new JsonArray(jsonString);

                    // A bad entry stops the loop at that point; users parsed before it stay in the
                    // list and are still shown.
                    for (int u = 0; u < jsonArray.length(); u++) {

                        JsonObject receivedMessage = jsonArray.getObject(u);

                        ChatUser userStatus = new ChatUser();
                        // Re-decodes the name: the text's CP1252 bytes are read again as UTF-8.
                        // For example, "é" sent as UTF-8 bytes C3 A9 but read as CP1252 arrives as
                        // "Ã©"; getBytes("CP1252") gives C3 A9 again, and decoding those as UTF-8
                        // gives "é".
                        userStatus.setName(new String((receivedMessage.getString("name")).getBytes("CP1252"), "UTF-8"));
                        userStatus.setGender(receivedMessage.getString("gender"));
                        userStatus.setAge(receivedMessage.getInt("age"));
                        userStatus.setEmail(receivedMessage.getString("email"));
                        userStatus.setRegId(receivedMessage.getString("gcm_regid"));
                        // The list is not sent a location, so the pair's location extras carry
                        // whatever ChatUser holds by default.
                        userStatus.setExtra("");
                        userStatus.setAvatar(receivedMessage.getString("avatar"));
                        userStatus.setRank(receivedMessage.getString("rank"));
                        userStatus.setActivityLevel(receivedMessage.getString("activitylevel"));
                        userStatus.setDeviceId(receivedMessage.getString("device_id"));
                        members.add(userStatus);
                    }

                } catch (Exception e) {

                }

                try {
                    // The adapter refresh is posted to the UI thread so the list view is only
                    // touched from there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getSyncDialog(RoomActivityUser.this) != null) {
                                getSyncDialog(RoomActivityUser.this).dismiss();
                            }
                            // Set members data in ArrayAdapter
                            memberAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {

                }
                try {

                    // The picker opens only when at least one user was parsed. An empty server
                    // list and a parse failure both end in the same alert.
                    if (members.size() != 0 && !("" + members.size()).equals("") && !TextUtils.isEmpty("" + members.size())) {
                        // Make dialog to get and show list of room members
                        final Dialog roomData = new Dialog(RoomActivityUser.this);
                        roomData.setContentView(getUserListView(RoomActivityUser.this));
                        roomData.setTitle(getResources().getString(R.string.SelectMember));
                        roomData.setCancelable(true);
                        roomData.show();

                        // Open a private chat with the selected member
                        getUserListView(RoomActivityUser.this).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                ChatUser pairingChatUser = (ChatUser) parent.getItemAtPosition(position);
                                Intent settingsIntent = new Intent(RoomActivityUser.this, ChatActivityFragment.class);
                                // Stores the current user's own profile in "myPref" before the
                                // chat opens. The keys are case-sensitive: "LocLong" and "LocLat"
                                // are mixed case, while the rest are lower case except "nickName".
                                SharedPreferences.Editor editor = getSharedPreferences("myPref", MODE_PRIVATE).edit();
                                editor.putString("nickName", nickName);
                                editor.putString("regid", regId);
                                editor.putString("age", age);
                                editor.putString("gender", gender);
                                editor.putString("email", email);
                                editor.putString("LocLong", locLong);
                                editor.putString("LocLat", locLat);
                                editor.putString("avatar", avatar);
                                editor.putString("rank", rank);
                                editor.putString("activitylevel", activityLevel);
                                editor.putString("deviceid", deviceId);
                                editor.apply();
                                // The extras describe the chosen member, not the current user.
                                settingsIntent.putExtra("regid", pairingChatUser.getRegId());
                                settingsIntent.putExtra("name", pairingChatUser.getName());
                                settingsIntent.putExtra("email", pairingChatUser.getEmail());
                                // Age is passed as a String, not an int, so whoever reads the
                                // extra must read a String.
                                settingsIntent.putExtra("age", "" + pairingChatUser.getAge());
                                settingsIntent.putExtra("gender", pairingChatUser.getGender());
                                settingsIntent.putExtra("loclat", pairingChatUser.getLocLat());
                                settingsIntent.putExtra("loclong", pairingChatUser.getLocLong());
                                settingsIntent.putExtra("avatar", pairingChatUser.getAvatar());
                                settingsIntent.putExtra("rank", pairingChatUser.getRank());
                                settingsIntent.putExtra("activitylevel", pairingChatUser.getActivityLevel());
                                settingsIntent.putExtra("deviceid", pairingChatUser.getDeviceId());

                                startActivity(settingsIntent);
                            }
                        });
                    } else {
                        getRoomStateHolder(RoomActivityUser.this).showAlert(RoomActivityUser.this, getResources().getString(R.string.Alrt_NoMembersError), getResources().getString(R.string.Alrt_NoMembersErrorMessage), Boolean.FALSE);
                    }
                } catch (Exception e) {
                    // Any failure while building or showing the picker ends in a short retry hint
                    // instead of a crash.
                    Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(NetworkError error) {
                if (getSyncDialog(RoomActivityUser.this) != null) {
                    getSyncDialog(RoomActivityUser.this).dismiss();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A network error shows the same alert as an empty list, so the user
                        // cannot tell the two apart.
                        getRoomStateHolder(RoomActivityUser.this).showAlert(RoomActivityUser.this, getResources().getString(R.string.Alrt_NoMembersError), getResources().getString(R.string.Alrt_NoMembersErrorMessage), Boolean.FALSE);
                    }
                });
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                // Posting params to the members url
                Map<String, String> params = new HashMap<>();
                // The members request sends the current user's email together with the room id.
                // The admins request sends only the room id.
                params.put("email", email);
                params.put("roomid", roomId);

                return params;
            }
        };
        requestQueue.add(strReq);
    }

    // Admins
    public final void loadRoomAdmins() {
        // Clear list and refresh array adapter view to fill proper data received from server
        admins.clear();
        adminAdapter.notifyDataSetChanged();

        // Start progress dailog to notice users wait to fetch data from internet
        adminsProgressDialog = new ProgressDialog(RoomActivityUser.this);
        adminsProgressDialog.setTitle(getResources().getString(R.string.PD_getRoomAdmins));
        adminsProgressDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
        adminsProgressDialog.setCancelable(false);
        adminsProgressDialog.setIndeterminate(true);
        adminsProgressDialog.show();

        // Init room admin storing server path
        String url = "https://ar.roomchat-backend.example/gcm_server_php/get_user_room_admins_post.php";

        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        PostStringRequest strReq = new PostStringRequest(1,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (adminsProgressDialog != null) {
                    adminsProgressDialog.dismiss();
                }
                try {
                    // With no "[" in the response the parse throws and the list stays empty, so
                    // the "no admins" alert follows.
                    String jsonString = response.substring(response.indexOf("["));

                    JsonArray jsonArray = new JsonArray(jsonString);

                    for (int u = 0; u < jsonArray.length(); u++) {

                        JsonObject receivedMessage = jsonArray.getObject(u);

                        ChatUser userStatus = new ChatUser();
                        userStatus.setName(new String((receivedMessage.getString("name")).getBytes("CP1252"), "UTF-8"));
                        userStatus.setGender(receivedMessage.getString("gender"));
                        userStatus.setAge(receivedMessage.getInt("age"));
                        userStatus.setEmail(receivedMessage.getString("email"));
                        userStatus.setRegId(receivedMessage.getString("gcm_regid"));
                        userStatus.setExtra("");
                        userStatus.setAvatar(receivedMessage.getString("avatar"));
                        userStatus.setRank(receivedMessage.getString("rank"));
                        userStatus.setActivityLevel(receivedMessage.getString("activitylevel"));
                        userStatus.setDeviceId(receivedMessage.getString("device_id"));
                        admins.add(userStatus);
                    }

                } catch (Exception e) {

                }

                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adminsProgressDialog != null) {
                                adminsProgressDialog.dismiss();
                            }
                            // Set admins data in ArrayAdapter
                            adminAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {

                }

                try {

                    // The admin picker opens only when at least one admin was parsed; otherwise
                    // the no-admins alert is shown.
                    if (admins.size() != 0 && !("" + admins.size()).equals("") && !TextUtils.isEmpty("" + admins.size())) {
                        // Make dialog to get and show list of group admins
                        final Dialog roomData = new Dialog(RoomActivityUser.this);
                        roomData.setContentView(getRoomListView(RoomActivityUser.this));
                        roomData.setTitle(getResources().getString(R.string.SelectAdmin));
                        roomData.setCancelable(true);
                        roomData.show();

                        // Open a private chat with the selected admin, unless it is the current user
                        getRoomListView(RoomActivityUser.this).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                ChatUser myStatus = (ChatUser) parent.getItemAtPosition(position);
                                // Selecting yourself does nothing: a chat opens only when the
                                // admin's email differs from the current user's.
                                if (!myStatus.getEmail().equals(email)) {
                                    Intent settingsIntent = new Intent(RoomActivityUser.this, ChatActivityFragment.class);
                                    SharedPreferences.Editor editor = getSharedPreferences("myPref", MODE_PRIVATE).edit();
                                    editor.putString("nickName", nickName);
                                    editor.putString("regid", regId);
                                    editor.putString("age", age);
                                    editor.putString("gender", gender);
                                    editor.putString("email", email);
                                    editor.putString("LocLong", locLong);
                                    editor.putString("LocLat", locLat);
                                    editor.putString("avatar", avatar);
                                    editor.putString("rank", rank);
                                    editor.putString("activitylevel", activityLevel);
                                    editor.putString("deviceid", deviceId);
                                    editor.apply();
                                    settingsIntent.putExtra("regid", myStatus.getRegId());
                                    settingsIntent.putExtra("name", myStatus.getName());
                                    settingsIntent.putExtra("email", myStatus.getEmail());
                                    settingsIntent.putExtra("age", "" + myStatus.getAge());
                                    settingsIntent.putExtra("gender", myStatus.getGender());
                                    settingsIntent.putExtra("loclat", myStatus.getLocLat());
                                    settingsIntent.putExtra("loclong", myStatus.getLocLong());
                                    settingsIntent.putExtra("avatar", myStatus.getAvatar());
                                    settingsIntent.putExtra("rank", myStatus.getRank());
                                    settingsIntent.putExtra("activitylevel", myStatus.getActivityLevel());
                                    settingsIntent.putExtra("deviceid", myStatus.getDeviceId());

                                    startActivity(settingsIntent);
                                }
                            }
                        });
                    } else {
                        // Exceptions in this block are swallowed without a toast, unlike in the
                        // members flow.
                        getRoomStateHolder(RoomActivityUser.this).showAlert(RoomActivityUser.this, getResources().getString(R.string.Alrt_NoAdminsError), getResources().getString(R.string.Alrt_NoAdminsErrorMessage), Boolean.FALSE);
                    }
                } catch (Exception e) {

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(NetworkError error) {
                if (adminsProgressDialog != null) {
                    adminsProgressDialog.dismiss();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getRoomStateHolder(RoomActivityUser.this).showAlert(RoomActivityUser.this, getResources().getString(R.string.Alrt_NoAdminsError), getResources().getString(R.string.Alrt_NoAdminsErrorMessage), Boolean.FALSE);
                    }
                });
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                // Posting params to the admins url
                Map<String, String> params = new HashMap<>();
                params.put("roomid", roomId);

                return params;
            }
        };
        requestQueue.add(strReq);
    }

    // Verify purchase on the server and add the purchased credits
    public final void verifyPurchase(final Purchase purchase) {

        // Define vars
        String url = "https://ar.roomchat-backend.example/gcm_server_php/verifyNew.php";

        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();

        final NetworkRequest<String> strReq = new PostStringRequest(1,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Every value starts as a failure, so an unparseable response, or one with no "[",
                // can never pass the check below.
                String mStatus = "fail";
                String purchaserTokenResponce = " ";
                String purchaserTokenBack = " ";
                try {
                    String jsonString = response.substring(response.indexOf("["));

                    JsonArray jsonArray = new JsonArray(jsonString);

                    JsonObject receivedMessage = jsonArray.getObject(0);

                    mStatus = receivedMessage.getString("status");

                    purchaserTokenResponce = receivedMessage.getString("purchaserToken");
                    // This is set only after the status and token parse, so on any parse error it
                    // falls back to " " in the catch.
                    purchaserTokenBack = purchase.a();
                } catch (Exception e) {
                    mStatus = "fail";
                    purchaserTokenResponce = " ";
                    purchaserTokenBack = " ";
                }

                // Check verification status to continue process
                if (!callVerifyPurchase(RoomActivityUser.this, purchase)) {
                    mStatus = "fail";
                }

                // Both checks must hold: the server status is "success", and the token the server
                // returns equals purchase.c(). If the token differs, no credits are added even
                // when the status is "success".
                if (mStatus.equals("success") && purchaserTokenResponce.equals(purchase.c())) {
                    // A verified purchase with an id outside these three adds nothing and shows no
                    // message, apart from the banner call below.
                    if (purchase.e().equals("credit_five_roomaudio_en")) {
                        callPostToRoom(RoomActivityUser.this, 5, "no_of_audio_room", purchaserTokenBack, getResources().getString(R.string.success_add_Five_RoomAudio_dialog));
                    } else if (purchase.e().equals("credit_ten_roomaudio_en")) {
                        callPostToRoom(RoomActivityUser.this, 10, "no_of_audio_room", purchaserTokenBack, getResources().getString(R.string.success_add_ten_RoomAudio_dialog));
                    } else if (purchase.e().equals("credit_fifteen_roomaudio_en")) {
                        callPostToRoom(RoomActivityUser.this, 15, "no_of_audio_room", purchaserTokenBack, getResources().getString(R.string.success_add_fifteen_RoomAudio_dialog));
                    }
                } else {
                    callShowBanner(RoomActivityUser.this);
                    Toast.makeText(RoomActivityUser.this, R.string.Alrt_IabBilling_Setup_Failed, Toast.LENGTH_LONG).show();
                }
                // Runs on every response path, so on the failure branch callShowBanner runs twice.
                callShowBanner(RoomActivityUser.this);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(NetworkError error) {
                callShowBanner(RoomActivityUser.this);
                Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
            }
        }) {


            @Override
            public Map<String, String> getParams() {
                // Posting purchase data and signature for verification
                Map<String, String> params = new HashMap<>();
                // The value of purchase.a() and the value of purchase.d() are sent in that order,
                // as myResponseData and mySignature.
                params.put("myResponseData", purchase.a());
                params.put("mySignature", purchase.d());

                return params;
            }
        };

        //Set a retry policy in case of slow connection
        strReq.setRetryPolicy(new RetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0f));
        // Caching is off, so each verification reaches the server instead of reusing a stored
        // response for the same request.
        strReq.setShouldCache(false);
        requestQueue.add(strReq);
    }

    // Consume a purchased credit item so it can be bought again
    public final void consumeCreditPurchase(final Purchase purchase) {
        // Without a billing client nothing can be consumed: the user is told, the loading dialog
        // is closed, and the method stops here.
        if (billingClient == null) {
            Toast.makeText(RoomActivityUser.this, R.string.Alrt_IabBilling_Setup_Failed, Toast.LENGTH_LONG).show();
            dismissLoadingDialog();
            return;
        }
        // A purchase of any other product is left unconsumed, and this method returns without
        // closing the loading dialog.
        if (Arrays.asList(creditProductIds).contains(purchase.e())) {
            try {
                ConsumeRequest params = ConsumeRequest.newBuilder()
                        .setPurchaseToken(purchase.c())
                        .build();
                ConsumeListener listener = new ConsumeListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        // callConsumePurchase runs only when billingResult.a() returns 0; any
                        // other result does nothing here and leaves the loading state as it is.
                        if (billingResult.a() == 0) {
                            callConsumePurchase(RoomActivityUser.this, purchase);
                        }
                    }
                };

                billingClient.consumeAsync(params, listener);
            } catch (Exception e) {
                // An exception while building or sending the consume request closes the loading
                // dialog and asks the user to restart the app.
                dismissLoadingDialog();
                showErrorMessage(getString(R.string.plzRestartTheApp));
            }
        }
    }

    /**
     * Resets the loading flag and hides the ad container together, so the two stay in step.
     */
    public final void hideLoading() {
        isLoading = false;
        adContainer.setVisibility(View.GONE);
    }

    // Show a connection error and close the screen on OK
    public final void showConnectionError(String message) {
        AlertDialog.Builder connectionAlertBuilder = new AlertDialog.Builder(RoomActivityUser.this, R.style.MyDialogTheme);
        connectionAlertBuilder.setMessage(message)
                .setTitle(getResources().getString(R.string.Alrt_ConnectionError_Header))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                RoomActivityUser.this.finish();
                            }
                        }
                );
        AlertDialog alert = connectionAlertBuilder.create();
        alert.show();
    }
}
