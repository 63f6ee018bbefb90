package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import unnamed.ActivityPermissions;
import unnamed.ConsumeListener;
import unnamed.ContextPermissions;
import unnamed.NetworkError;
import unnamed.NetworkRequest;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.PurchaseConsumeParams;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.RetryPolicy;

public class ChatActivityFragment extends AppCompatActivity implements MessagesFragment.OnFragmentInteractionListener,
        View.OnClickListener {

    // the current user's data
    public String senderEmail;
    public String callerName;
    public String callerGender;
    public String callerAge;
    public String callerRegID;
    public String myLocLong;
    public String myLocLat;
    public String callerAvatar;
    public String rank;
    public String activityLevel;
    public String deviceId;
    public TextView creditTextView;
    public TextView statusView;
    // for in-app purchases
    public BillingClient billingClient;
    public InterstitialAd interstitialAd;
    public Dialog activityLevelDialog;
    public Dialog infoDialog;
    public AlertDialog alertDialog;
    public ProgressDialog clearMessagesDialog;
    // the chat partner's data
    public String partnerEmail;
    public String partnerName;
    public String partnerGender;
    public String partnerAge;
    public String destRegID;
    public String latitude;
    public String longitude;
    public String partnerAvatar;
    public String partnerRank;
    public String partnerActivityLevel;
    public String deviceId2;
    public MediaRecorder mediaRecorder = null;
    public int versionCode = 0;
    public boolean isPlayStoreBuild = true;
    // consumable private media packs
    public final String[] privateMediaSkus = {
            "five_private_images_en",
            "five_private_videos_en",
            "ten_private_images_en",
            "ten_private_videos_en",
            "twenty_private_images_en",
            "twenty_private_videos_en"
    };

    // updates the caller's registration id when a new one arrives
    public final BroadcastReceiver regIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ChatActivityFragment.this.callerRegID = intent.getStringExtra("regid");
        }
    };

    public final void showNotifyDialog() {
        if (getSharedPreferences("myCurrentSubscriptions", 0).getBoolean("notifywhenonline", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setMessage(getResources().getString(R.string.chooseNotificationStatus) + " " + partnerName)
                    .setTitle(getResources().getString(R.string.notifyDialogTitle))
                    .setCancelable(true)
                    .setNegativeButton(getString(R.string.donotNotifyMe), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NetworkSingleton.getInstance(ChatActivityFragment.this.getApplicationContext())
                                    .getRequestQueue()
                                    .add(new PostStringRequest(1,
                                            "https://api.chatservice.example/gcm_server_php/notify_me.php",
                                            new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    Toast.makeText(ChatActivityFragment.this,
                                                            R.string.notificationDisabled, Toast.LENGTH_SHORT).show();
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(NetworkError error) {
                                                    Toast.makeText(ChatActivityFragment.this,
                                                            R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                                }
                                            }) {
                                        @Override
                                        public Map<String, String> getParams() {
                                            Map<String, String> params = new HashMap<>();
                                            params.put("notified_email", ChatActivityFragment.this.senderEmail);
                                            params.put("notifier_email", ChatActivityFragment.this.partnerEmail);
                                            params.put("notify_status", "0");
                                            params.put("versionCode", String.valueOf(ChatActivityFragment.this.versionCode));
                                            params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                                            return params;
                                        }
                                    });
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.notifyMe), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            NetworkSingleton.getInstance(ChatActivityFragment.this.getApplicationContext())
                                    .getRequestQueue()
                                    .add(new PostStringRequest(1,
                                            "https://api.chatservice.example/gcm_server_php/notify_me.php",
                                            new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    Toast.makeText(ChatActivityFragment.this,
                                                            R.string.notificationEnabled, Toast.LENGTH_SHORT).show();
                                                }
                                            }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(NetworkError error) {
                                                    Toast.makeText(ChatActivityFragment.this,
                                                            R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                                }
                                            }) {
                                        @Override
                                        public Map<String, String> getParams() {
                                            Map<String, String> params = new HashMap<>();
                                            params.put("notified_email", ChatActivityFragment.this.senderEmail);
                                            params.put("notifier_email", ChatActivityFragment.this.partnerEmail);
                                            params.put("notify_status", "1");
                                            params.put("versionCode", String.valueOf(ChatActivityFragment.this.versionCode));
                                            params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                                            return params;
                                        }
                                    });
                        }
                    });
            (infoDialog = builder.create()).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
            builder.setMessage(getString(R.string.youareNotSubscribed));
            builder.setNeutralButton(getString(R.string.OK), null);
            builder.create().show();
        }
    }

    // shows the policy screen once, on the first launch
    public final void showPolicyOnFirstLaunch() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences.getBoolean("firstLaunchplicyca", true)) {
            preferences.edit().putBoolean("firstLaunchplicyca", false).apply();
            startActivity(new Intent(this, Policy_Activity_CRA.class));
        }
    }

    public final void consumePurchases() {
        queryAndConsumePurchases();
    }

    // consumes owned private media packs so they can be credited and bought again
    public final void queryAndConsumePurchases() {
        Purchase.PurchasesResult purchasesResult = billingClient != null ? billingClient.queryPurchases("inapp") : null;
        if (purchasesResult != null && purchasesResult.getResponseCode() == 0
                && purchasesResult.getPurchasesList() != null && purchasesResult.getPurchasesList().size() > 0) {
            for (Purchase purchase : purchasesResult.getPurchasesList()) {
                try {
                    if (Arrays.asList(privateMediaSkus).contains(purchase.getSku())) {
                        PurchaseConsumeParams consumeParams = PurchaseConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build();
                        ConsumeListener consumeListener = new ConsumeListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                if (billingResult.getResponseCode() == 0) {
                                    ChatActivityFragment.handleConsumedPurchase(ChatActivityFragment.this, purchase);
                                }
                            }
                        };
                        billingClient.consumeAsync(consumeParams, consumeListener);
                    }
                } catch (Exception ex) {
                    dismissProgressDialog();
                    showErrorDialog(getString(R.string.plzRestartTheApp));
                }
            }
        }
    }

    public final void onRecordAudioClicked() {
        if (!isPlayStoreBuild) {
            Toast.makeText(this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextPermissions.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == 0) {
                startAudioRecording();
            } else {
                requestRecordAudioPermission();
            }
        } else {
            startAudioRecording();
        }
    }

    public final void registerReceivers() {
        registerReceiver(incomingMessageReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_ChatActivity"));
        registerReceiver(broadcastMessageReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_ChatActivity_Broadcast"));
        registerReceiver(regIdReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_UPDATE_REGID_TO_CA"));
        registerReceiver(blockFromUserReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_BLOCK_FROM_USER"));
        registerReceiver(blockFromChatReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_BLOCK_FROM_CHAT_CA"));
    }

    public final void showReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        EditText reportText = new EditText(this);
        reportText.setHint(R.string.reportMemberContentHint);
        builder.setTitle(getString(R.string.reportAbout) + " (" + partnerName + ")").setView(reportText)
                .setPositiveButton(R.string.sendReport, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChatActivityFragment.this.clearMessagesDialog = new ProgressDialog(ChatActivityFragment.this);
                        ChatActivityFragment.this.clearMessagesDialog.setTitle(R.string.reportInProgress);
                        ChatActivityFragment fragment = ChatActivityFragment.this;
                        fragment.clearMessagesDialog.setMessage(fragment.getString(R.string.br_DialogSendingPleaseWait));
                        ChatActivityFragment.this.clearMessagesDialog.setCancelable(true);
                        ChatActivityFragment.this.clearMessagesDialog.setIndeterminate(true);
                        ChatActivityFragment.this.clearMessagesDialog.show();
                        NetworkSingleton.getInstance(ChatActivityFragment.this.getApplicationContext())
                                .getRequestQueue()
                                .add(new PostStringRequest(1,
                                        "https://api.chatservice.example/gcm_server_php/reportthisperson.php",
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                ProgressDialog progressDialog = ChatActivityFragment.this.clearMessagesDialog;
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                                Toast.makeText(ChatActivityFragment.this,
                                                        "(" + ChatActivityFragment.this.partnerName + ") "
                                                                + ChatActivityFragment.this.getString(R.string.reportingSuccess),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(NetworkError error) {
                                                ProgressDialog progressDialog = ChatActivityFragment.this.clearMessagesDialog;
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }
                                                Toast.makeText(ChatActivityFragment.this,
                                                        R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                            }
                                        }) {
                                    @Override
                                    public Map<String, String> getParams() {
                                        Map<String, String> params = new HashMap<>();
                                        params.put("orgEmail", ChatActivityFragment.this.senderEmail);
                                        params.put("orgName", ChatActivityFragment.this.callerName);
                                        params.put("orgGender", ChatActivityFragment.this.callerGender);
                                        params.put("orgAge", ChatActivityFragment.this.callerAge);
                                        params.put("orgmyRegID", ChatActivityFragment.this.callerRegID);
                                        params.put("orgLocLong", ChatActivityFragment.this.myLocLong);
                                        params.put("orgLocLat", ChatActivityFragment.this.myLocLat);
                                        params.put("orgAvatar", ChatActivityFragment.this.callerAvatar);
                                        params.put("email", ChatActivityFragment.this.partnerEmail);
                                        params.put("name", ChatActivityFragment.this.partnerName);
                                        params.put("gender", ChatActivityFragment.this.partnerGender);
                                        params.put("age", ChatActivityFragment.this.partnerAge);
                                        params.put("myRegID", ChatActivityFragment.this.destRegID);
                                        params.put("loclat", ChatActivityFragment.this.latitude);
                                        params.put("loclong", ChatActivityFragment.this.longitude);
                                        params.put("avatar", ChatActivityFragment.this.partnerAvatar);
                                        params.put("reportContent", reportText.getText().toString());
                                        return params;
                                    }
                                });
                    }
                }).setNegativeButton(R.string.br_NegativeButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        (alertDialog = builder.create()).show();
    }

    public final void requestRecordAudioPermission() {
        ActivityPermissions.shouldShowRequestPermissionRationale(this, "android.permission.RECORD_AUDIO");
        ActivityPermissions.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, 119);
    }

    // counts identical text messages in a row and asks for a captcha once the limit is reached
    public final void sendTextIfNotRepeated(String message) {
        SharedPreferences sharedPreferences = getSharedPreferences("mypchatmsgs", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String lastMessage = sharedPreferences.getString(partnerEmail, "N/A");
        if (!lastMessage.equals("N/A")) {
            if (lastMessage.equals(message)) {
                long counter = sharedPreferences.getLong(partnerEmail + "counter", 0L) + 1L;
                editor.putLong(partnerEmail + "counter", counter);
                editor.putString(partnerEmail, message);
                editor.apply();
                if (counter >= GCMIntentService.maxRepeatedMessages) {
                    showRecaptcha();
                } else {
                    sendTextMessage(message);
                }
            } else {
                sendTextMessage(message);
                editor.putLong(partnerEmail + "counter", 1L);
                editor.putString(partnerEmail, message);
                editor.commit();
            }
        } else {
            sendTextMessage(message);
            editor.putLong(partnerEmail + "counter", 1L);
            editor.putString(partnerEmail, message);
            editor.commit();
        }
    }

    public final void addPrivateImageCredits(int creditCount, String originalJson, String message) {
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue()
                .add(new PostStringRequest(1, "https://api.chatservice.example/gcm_server_php/AddVids.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                ChatActivityFragment.this.creditTextView.setVisibility(View.VISIBLE);
                                ChatActivityFragment.this.creditTextView.setText(ChatActivityFragment.this.getResources()
                                        .getString(R.string.textView_Images_you_have) + ":" + response);
                                ChatActivityFragment.this.showMessageDialog(message);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(NetworkError error) {
                                ChatActivityFragment.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChatActivityFragment fragment = ChatActivityFragment.this;
                                        fragment.showMessageDialog(fragment.getString(R.string.pleaseTryAgain));
                                    }
                                });
                            }
                        }) {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("sub_email", ChatActivityFragment.this.senderEmail);
                        params.put("NoOfCredit", String.valueOf(creditCount));
                        params.put("credit_type", "no_of_images_pp");
                        params.put("versionCode", String.valueOf(ChatActivityFragment.this.versionCode));
                        params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                        params.put("originalJson", originalJson);
                        return params;
                    }
                });
    }

    // counts identical emojis in a row and asks for a captcha once the limit is reached
    public final void sendEmojiIfNotRepeated(String emoji) {
        SharedPreferences sharedPreferences = getSharedPreferences("mypchatmsgs", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String lastEmoji = sharedPreferences.getString(partnerEmail + "emo", "N/A");
        if (!lastEmoji.equals("N/A")) {
            if (lastEmoji.equals(emoji)) {
                long counter = sharedPreferences.getLong(partnerEmail + "emocounter", 0L) + 1L;
                editor.putLong(partnerEmail + "emocounter", counter);
                editor.putString(partnerEmail + "emo", emoji);
                editor.apply();
                if (counter >= GCMIntentService.maxRepeatedMessages) {
                    showRecaptcha();
                } else if (!TextUtils.isEmpty(emoji)) {
                    sendEmoji(emoji);
                }
            } else if (!TextUtils.isEmpty(emoji)) {
                sendEmoji(emoji);
                editor.putLong(partnerEmail + "emocounter", 1L);
                editor.putString(partnerEmail + "emo", emoji);
                editor.commit();
            }
        } else if (!TextUtils.isEmpty(emoji)) {
            sendEmoji(emoji);
            editor.putLong(partnerEmail + "emocounter", 1L);
            editor.putString(partnerEmail + "emo", emoji);
            editor.commit();
        }
    }

    public final void addToFavorites() {
        try {
            ContentResolver contentResolver = getContentResolver();
            Uri favoritesUri = DataProvider.favoritesUri;
            Cursor cursor = contentResolver.query(favoritesUri, null, "email=?", new String[]{partnerEmail}, null);
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("name", partnerName);
                values.put("email", partnerEmail);
                values.put("gender", partnerGender);
                values.put("age", partnerAge);
                values.put("gcm_regid", destRegID);
                values.put("loclong", longitude);
                values.put("flag", "");
                values.put("loclat", latitude);
                values.put("avatar", partnerAvatar);
                values.put("rank", partnerRank);
                values.put("activitylevel", partnerActivityLevel);
                values.put("device_id", deviceId2);
                getContentResolver().insert(favoritesUri, values);
                Toast.makeText(this,
                        partnerName + " " + getResources().getString(R.string.CA_AddedToFavorites),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this,
                        partnerName + " " + getResources().getString(R.string.CA_AlreadyInFavorites),
                        Toast.LENGTH_LONG).show();
            }
            cursor.close();
        } catch (Exception ex) {}
    }

    // stores the outgoing emoji locally, then sends it; the local row is removed if sending fails
    public final void sendEmoji(String emoji) {
        ContentValues values = new ContentValues();
        values.put("type", Integer.valueOf(DataProvider.MessageType.OUTGOINGEMO.ordinal()));
        values.put("message", emoji);
        values.put("receiverEmail", partnerEmail);
        values.put("senderEmail", senderEmail);
        Uri uri = getContentResolver().insert(DataProvider.messagesUri, values);
        String uriString;
        String outgoingId;
        if (uri != null
                && (uriString = uri.toString()).startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/")) {
            // the row id follows the 63-character messages prefix
            outgoingId = uriString.substring(63);
        } else {
            outgoingId = "";
        }
        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        NetworkRequest<String> emojiRequest = new PostStringRequest(1,
                "https://api.chatservice.example/gcm_server_php/send_emo_pp.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (!TextUtils.isEmpty(response)) {
                                if (!response.endsWith("success")) {
                                    ChatActivityFragment.this.getContentResolver()
                                            .delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                                    Toast.makeText(ChatActivityFragment.this,
                                            R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                                } else {
                                    ContentValues statusValues = new ContentValues();
                                    statusValues.put("msgstatus", Integer.valueOf(1));
                                    ChatActivityFragment.this.getContentResolver()
                                            .update(DataProvider.messagesUri, statusValues, "_id=?", new String[]{outgoingId});
                                }
                            } else {
                                ChatActivityFragment.this.getContentResolver()
                                        .delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                                Toast.makeText(ChatActivityFragment.this,
                                        R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            ChatActivityFragment.this.getContentResolver()
                                    .delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                            Toast.makeText(ChatActivityFragment.this,
                                    R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(NetworkError error) {
                        ChatActivityFragment.this.getContentResolver()
                                .delete(DataProvider.messagesUri, "_id = ? ", new String[]{outgoingId});
                        Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromEmail", ChatActivityFragment.this.senderEmail);
                params.put("toEmail", ChatActivityFragment.this.partnerEmail);
                params.put("destRegID", ChatActivityFragment.this.destRegID);
                params.put("emotype", emoji);
                params.put("callerName", ChatActivityFragment.this.callerName);
                params.put("callerGender", ChatActivityFragment.this.callerGender);
                params.put("callerAge", ChatActivityFragment.this.callerAge);
                params.put("callerRegID", ChatActivityFragment.this.callerRegID);
                params.put("callerAvatar", ChatActivityFragment.this.callerAvatar);
                params.put("outgoingID", outgoingId);
                params.put("versionCode", String.valueOf(ChatActivityFragment.this.versionCode));
                params.put("rank", ChatActivityFragment.this.rank);
                params.put("activitylevel", ChatActivityFragment.this.activityLevel);
                params.put("deviceid", ChatActivityFragment.this.deviceId);
                params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                return params;
            }
        };
        emojiRequest.setRetryPolicy(new RetryPolicy(GCMIntentService.requestTimeout, 1, 1.0F));
        emojiRequest.setShouldCache(false);
        requestQueue.add(emojiRequest);
    }
}
