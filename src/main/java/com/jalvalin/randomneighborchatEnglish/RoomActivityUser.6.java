package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.AlertHelper;
import unnamed.AppUtils;
import unnamed.ChatUser;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.ImageStrategy;
import unnamed.ImageTarget;
import unnamed.ImageTransition;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.NetworkError;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.Response;
import unnamed.UserListAdapter;

public class RoomActivityUser extends AppCompatActivity implements MessagesFragmentRoomUser.RoomListener, View.OnClickListener{

    public static int ALT_REQUEST_CODE=6990, PICK_IMAGE_REQUEST_CODE = 6991;
    public MediaRecorder mediaRecorder = null;
    public String audioFileName = "";
    public String roomId,email,nickName,avatar,age,gender,locLat,locLong,regId,
            ownerName,rank,activityLevel,deviceId,iconPath="",draftText="",entitySource="";
    public Dialog alertDialog;
    public ProgressDialog membersProgressDialog, loadingDialog, connectingDialog;
    public AlertHelper alertHelper=new AlertHelper();
    public int SIZE=250;

    public ProgressDialog syncDialog;
    public InterstitialAd interstitialAd2;

    public Context context;
    public LinearLayout backgroundLayout2;
    public SharedPreferences prefs;
    public CopyOnWriteArrayList<ChatUser> admins;
    public CopyOnWriteArrayList<ChatUser> blockedMemberList;
    public UserListAdapter adapter;
    public Switch toggleSwitch;
    public TextView infoTextView;

    public final void showInterstitialAdIfDue() {

            //check if user does not have no ads
            prefs = getSharedPreferences("myCurrentSubscriptions", MODE_PRIVATE);
            if (!prefs.getBoolean("noads", false)) {
                //while users broadcast to this room, print interstitial ad
                final String basePrefName = "interstitialAdBroadcast";
                SharedPreferences sp2 = getSharedPreferences(basePrefName, MODE_PRIVATE);
                SharedPreferences.Editor userEdit2 = sp2.edit();
                long rAdCounter2 = sp2.getLong("myBroadcastCount", 0);
                rAdCounter2 = rAdCounter2 + 1;
                userEdit2.putLong("myBroadcastCount", rAdCounter2);
                //if the user broadcasted over then defined limit, then load and print interstital ads
                if (rAdCounter2 >= GCMIntentService.cleanRoomNotifyDefault) {
                    //if the interstitial ad has been loaded, print the add
                    if (interstitialAd2 != null) {
                        //reset ad counter
                        userEdit2.putLong("myBroadcastCount", 0);
                        //print the add
                        interstitialAd2.show(this);
                    }
                }else{

                    //not ready yet, try to load it again
                    if (interstitialAd2 == null) {
                        loadInterstitialAd2();
                    }
                }
                userEdit2.apply();

        }
    }

    public final void unregisterReceivers() {
        unregisterReceiver(incomingMessageReceiver);
        unregisterReceiver(regIdReceiver);
        unregisterReceiver(kickReceiver);
        unregisterReceiver(blockReceiver);
        unregisterReceiver(bannedReceiver);
    }


    public final void decreaseCredit(final String ctype) {
        String urlsr = "https://chatapp.example/gcm_server_php/decreseCredit.php";
        PostStringRequest strReq = new PostStringRequest(1,
                urlsr, new Response.Listener < String > () {

            @Override
                public void onResponse(String response) {
                switch (ctype) {
                    case "no_of_audio_room":
                        getCreditText(RoomActivityUser.this).setVisibility(View.VISIBLE);
                        getCreditText(RoomActivityUser.this).setText(getResources().getString(R.string.textView_RoomAudio_you_have) + ":" + response);
                        break;
                    case "no_of_images_room":
                        getStatusText(RoomActivityUser.this).setVisibility(View.VISIBLE);
                        getStatusText(RoomActivityUser.this).setText(getResources().getString(R.string.textView_ImagesToSend) + ":" + response);
                        break;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError error) {

                //There was a problem
            }
        }) {
@Override
            public Map <String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("sub_email", email);
                params.put("credit_type", ctype);
                return params;
            }
        };

        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(strReq);
    }

    public final void loadBackgroundImage(final String path){
        try {
            backgroundLayout2 = findViewById(R.id.userroomActivityBackgroundLinearLayout);
            backgroundLayout2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = backgroundLayout2.getHeight();
                int height = backgroundLayout2.getWidth();
                File bgFile = new File(path);

                ImageRequestManager.with(getApplicationContext())
                        .asBitmap()
                        .load(bgFile)
                        .apply(ImageOptions.skipMemoryCacheOf(true))
                        .apply(ImageOptions.diskCacheStrategyOf(ImageStrategy.NONE))
                        .into(new ImageTarget<Bitmap>(height, width) {
                            @Override
                            public void onResourceReady(Bitmap resource, ImageTransition<? super Bitmap> transition) {
                                backgroundLayout2.setBackground(new BitmapDrawable(getResources(), resource));
                            }
                            public void onLoadCleared(Drawable arg0) {
                            }
                        });


                backgroundLayout2.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });
        }catch(Exception e){

        }
    }


public final void confirmDeleteConversation(){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getResources().getString(R.string.CA_DeleteConversationConfirmation))
            .setTitle(getResources().getString(R.string.CA_DeleteConversationHeader)).setCancelable(true).setPositiveButton(getResources().getString(R.string.CA_DeleteConversationYES), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            getContentResolver().delete(
                    DataProvider.CONTENT_URI_ROOM_MESSAGES,
                    "roomid = ?",
                    new String[] { roomId });
            Toast.makeText(RoomActivityUser.this,getString(R.string.CA_ConversationDeleted), Toast.LENGTH_SHORT).show();


            callStartPurchaseFlow(RoomActivityUser.this);
        }
    }).setNegativeButton(getResources().getString(R.string.CA_DeleteConversationNO), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
        }
    });
    AlertDialog alert = builder.create();

    alert.show();
}
    //Function used to pick a picture
    public final void pickPicture() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.CA_PickPicture)), PICK_IMAGE_REQUEST_CODE);
    }
    public final void deleteUnsentMessages(){
        new Thread(new Runnable() {
            public void run() {
                getContentResolver().delete(
                        DataProvider.CONTENT_URI_ROOM_MESSAGES,
                        "(roomid = ? )  AND type in (1,3,5,7,9) AND msgstatus = 0 ",
                        new String[] { roomId });
            }
        }).start();
    }
    public void verifyRecaptcha(final String key,final  String token) {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setTitle(getResources().getString(R.string.verifyRecaptchaPDText));
        loadingDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
        loadingDialog.setCancelable(false);
        loadingDialog.setIndeterminate(true);
        loadingDialog.show();
        String urlsr = "https://chatapp.example/gcm_server_phphttps://www.google.com/recaptcha/api/siteverify";
        PostStringRequest strReq = new PostStringRequest(1,
                urlsr, new Response.Listener < String > () {
            @Override
            public void onResponse(String response) {

                if (loadingDialog != null && loadingDialog.isShowing() ) {
                    loadingDialog.dismiss();

                }

                try {


                    JsonObject jObj = new JsonObject(response);

                    String success = jObj.getString("success");
                    if (success.equals("true")) {
                        Toast.makeText(RoomActivityUser.this, R.string.pleaseStopRepeatMsgs, Toast.LENGTH_LONG).show();
                    }else{
                        //block perpetrator(repeating messages exceeding)
                        String urlsr = "https://chatapp.example/gcm_server_php/block_in_rc_deviceid.php";

                        PostStringRequest strReq42 = new PostStringRequest(1,
                                urlsr, new Response.Listener < String > () {

                            @Override
                            public void onResponse(String response) {

                                finish();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(NetworkError error) {
                                //kill activity

                                finish();
                            }
                        }) {
                            @Override
                            public Map < String, String > getParams() {
                                // Posting parameters
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("blockeremail", "Repeatingmessages");
                                params.put("email", email);
                                params.put("regid", regId);
                                params.put("blockstatus", "1");
                                params.put("deviceid", deviceId);


                                return params;
                            }
                        };

                        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(strReq42);

                    }

                } catch (Exception e) {


                    finish();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError error) {
                //There was a problem
                if (loadingDialog != null && loadingDialog.isShowing() ) {
                    loadingDialog.dismiss();
                    finish();
                }
            }
        }) {
            @Override
            public Map < String, String > getParams() {

                Map<String, String> params = new HashMap<String, String>();
                params.put("secret", key);
                params.put("response", token);

                return params;
            }
        };


        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(strReq);
    }

public final void checkIfBlocked(){
    if (connectingDialog != null && connectingDialog.isShowing() ) {
connectingDialog.dismiss();
    }
    connectingDialog = new ProgressDialog(this);
    connectingDialog.setTitle(getResources().getString(R.string.RoomLoading));
    connectingDialog.setMessage(getResources().getString(R.string.CA_waiting));
    connectingDialog.setCancelable(false);
    connectingDialog.setIndeterminate(true);
    connectingDialog.show();

    String selection = "roomid = ?";
    String blockStatus = "0";
    Cursor mCursor = getContentResolver().query(DataProvider.CONTENT_URI_CHAT_ROOMS, null, selection,new String[] { roomId },null);
    if(mCursor.moveToFirst()){
        blockStatus=mCursor.getString(mCursor.getColumnIndex("blockstatus"));
    }
    if(mCursor!=null){
        mCursor.close();
    }
    if(connectingDialog!=null){
        connectingDialog.dismiss();

    }
if(blockStatus.equals("1")){
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(getResources().getString(R.string.YouAreBlockedMessage)).setTitle(getResources().getString(R.string.YouAreBlocked)).setCancelable(false).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            finish();
        }
    });
    alertDialog = builder.create();
    alertDialog.show();




}
}


public final void runRecaptchaVerification(){
    SafetyNetClient safetyNetClient = SafetyNet.getClient(this);
    Task<SafetyNetApi.RecaptchaTokenResponse> task =
            safetyNetClient.verifyWithRecaptcha(AppUtils.decode(getString(R.string.recaptchaSiteKey)));
    task
            .addOnCanceledListener(this, new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    finish();
                }
            }).addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                @Override
                public void onSuccess(@NonNull SafetyNetApi.RecaptchaTokenResponse response) {
                    // Indicates communication with reCAPTCHA service was
                    // successful.
                    String userResponseToken = response.getTokenResult();
                    if (!userResponseToken.isEmpty()) {
                        // Send user response token for verification
                        verifyRecaptcha(AppUtils.decode(getString(R.string.recaptchaSecrecKey)), userResponseToken);
                    }
                }

            })
            .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {


                        if (e instanceof ApiException) {
                            // An error occurred when communicating with
                            // the reCAPTCHA service.
                            ApiException apiException = (ApiException) e;
                            int  statusCode = apiException.getStatusCode();


                            Toast.makeText(RoomActivityUser.this, R.string.errortimeout, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            // A different, unknown type of error occurred.
                            Toast.makeText(RoomActivityUser.this, R.string.errortimeout, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
            });
}
    public final void loadBlockedMembers(){
        blockedMemberList.clear();
        adapter.notifyDataSetChanged();
        membersProgressDialog = new ProgressDialog(this);
        membersProgressDialog.setTitle(getResources().getString(R.string.PD_getRoomMembers));
        membersProgressDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
        membersProgressDialog.setCancelable(false);
        membersProgressDialog.setIndeterminate(true);
        membersProgressDialog.show();
        String update_room_url="https://chatapp.example/gcm_server_php/user_getblockedmembersinroom.php?";
        PostStringRequest strReq = new PostStringRequest(1, update_room_url,
                new Response.Listener < String > () {
@Override
                    public void onResponse(String response2) {


                    if (getSyncDialog(RoomActivityUser.this) !=null ) {
                        getSyncDialog(RoomActivityUser.this).dismiss();
                    }


                        String response = "";

                        try{
                        response = response2.substring(response2.indexOf("["));
                        JsonArray jsonArray=new JsonArray(response);

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JsonObject obj = jsonArray.getJsonObject(i);
                                ChatUser user2 = new ChatUser();

                                user2.setName(new String(obj.getString("name").getBytes("CP1252"),"UTF-8"));
                                user2.setGender(obj.getString("gender"));
                                user2.setAge(obj.getInt("age"));
                                user2.setEmail(obj.getString("email"));
                                user2.setRegId(obj.getString("gcm_regid"));
                                user2.setBlockerName(new String(obj.getString("blockername").getBytes("CP1252"),"UTF-8"));
                                user2.setInfo("");
                                user2.setAvatar(obj.getString("avatar"));
                                user2.setRank(obj.getString("rank"));
                                user2.setActivityLevel(obj.getString("activitylevel"));
                                user2.setDeviceId(obj.getString("device_id"));
                                blockedMemberList.add(user2);
                            }
                            adapter.notifyDataSetChanged();

                            if(blockedMemberList.size()==0||(""+blockedMemberList.size()).equals("")||TextUtils.isEmpty(""+blockedMemberList.size()))
                            {
                                getRoomStateHolder(RoomActivityUser.this).showAlert(RoomActivityUser.this,getResources().getString(R.string.menu_blocked_users),getResources().getString(R.string.menu_blocked_users_NoBlocked),false);

                            }else {
                                final Dialog listDialog = new Dialog(RoomActivityUser.this);
                                listDialog.setContentView(getMessageListView(RoomActivityUser.this));
                                listDialog.setTitle(getResources().getString(R.string.menu_blocked_users));
                                listDialog.setCancelable(true);
                                listDialog.show();

                                //Set action when member is picked
                                getMessageListView(RoomActivityUser.this).setOnItemClickListener(

                                        new AdapterView.OnItemClickListener() {

                                            @Override
                                            public void onItemClick(AdapterView<?> adapter, View view,
                                                                    int position, long id) {

                                                // open a chat with the picked member
                                                ChatUser item = (ChatUser) adapter
                                                        .getItemAtPosition(position);
                                                Intent intent21 = new Intent(RoomActivityUser.this,ChatActivityFragment.class);

                                                SharedPreferences prefs = getSharedPreferences(
                                                        "myPref", MODE_PRIVATE);
                                                // save the edits
                                                SharedPreferences.Editor ed = prefs.edit();
                                                ed.putString("nickName", nickName);
                                                ed.putString("regid", regId);
                                                ed.putString("age", age);
                                                ed.putString("gender", gender);
                                                ed.putString("email", email);
                                                ed.putString("LocLong", locLong);
                                                ed.putString("LocLat", locLat);
                                                ed.putString("avatar", avatar);
                                                ed.putString("rank", rank);
                                                ed.putString("activitylevel", activityLevel);
                                                ed.putString("deviceid", deviceId);
                                                ed.apply();

                                                intent21.putExtra("regid", item.getRegId());
                                                intent21.putExtra("name", item.getName());
                                                intent21.putExtra("email", item.getEmail());
                                                intent21.putExtra("age", ""
                                                        + item.getAge());
                                                intent21.putExtra("gender", item.getGender());
                                                intent21.putExtra("loclat", item.getLocLat());
                                                intent21.putExtra("loclong", item.getLocLong());
                                                intent21.putExtra("avatar", item.getAvatar());
                                                intent21.putExtra("rank", item.getRank());
                                                intent21.putExtra("activitylevel", item.getActivityLevel());
                                                intent21.putExtra("deviceid", item.getDeviceId());

                                                startActivity(intent21);

                                            }
                                        });
                            }

                        }catch(Exception e){
                            Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                        }



                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError error) {
                if (getSyncDialog(RoomActivityUser.this) !=null ) {
                    getSyncDialog(RoomActivityUser.this).dismiss();
                }
                Toast.makeText(RoomActivityUser.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map < String, String > getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                return headers;
            }

            @Override
            public Map < String, String > getParams() {

                Map<String, String> params = new HashMap<String, String>();

                params.put("roomid", roomId);

                return params;
            }

        };

        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(strReq);
    }




}
