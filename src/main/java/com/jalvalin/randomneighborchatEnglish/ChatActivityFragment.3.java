package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.util.HashMap;
import java.util.Map;

import unnamed.NetworkSingleton;
import unnamed.a21;
import unnamed.kp;
import unnamed.mc1;
import unnamed.pc0;
import unnamed.t21;
import unnamed.t31;
import unnamed.tq1;
import unnamed.u91;
import unnamed.yt;

public class ChatActivityFragment extends AppCompatActivity implements
        MessagesFragment.OnFragmentInteractionListener, View.OnClickListener {
    public ProgressDialog creditDialog;
    public String senderEmail;
    public String callerName;
    public String callerGender;
    public String callerAge;
    public String callerRegID;
    public String callerAvatar;
    public String deviceId;
    public String rank;
    public String activityLevel;
    public TextView creditTextView;
    public int versionCode = 0;
    public String defaultColor = "#808080";

    public boolean isPlayStoreBuild = true;

    public final void syncProfile()
    {
        Thread t = new Thread(new Runnable()
                              {
                                  @Override
                                  public void run()
                                  {
                                      try {
                                          ContentResolver cr = ChatActivityFragment.this.getContentResolver();
                                          Uri uri = DataProvider.CONTENT_URI_PROFILE;
                                          Cursor cur = cr.query(uri, null, "email = ?", new String[]{String.valueOf(ChatActivityFragment.this.partnerEmail)}, null);
                                          if(!cur.moveToFirst())
                                          {
                                              ContentValues cv = new ContentValues();
                                              cv.put("name", ChatActivityFragment.this.partnerName);
                                              cv.put("email", ChatActivityFragment.this.partnerEmail);
                                              cv.put("gender", ChatActivityFragment.this.partnerGender);
                                              cv.put("age", ChatActivityFragment.this.partnerAge);
                                              cv.put("gcm_regid", ChatActivityFragment.this.destRegID);
                                              cv.put("loclong", ChatActivityFragment.this.longitude);
                                              cv.put("flag", "");
                                              cv.put("loclat", ChatActivityFragment.this.latitude);
                                              cv.put("avatar", ChatActivityFragment.this.partnerAvatar);
                                              cv.put("rank", ChatActivityFragment.this.partnerRank);
                                              cv.put("activitylevel", ChatActivityFragment.this.partnerActivityLevel);
                                              cv.put("device_id", ChatActivityFragment.this.deviceId2);

                                              ChatActivityFragment.this.getContentResolver().insert(uri, cv);
                                          }
                                          else {
                                              ChatActivityFragment.this.getContentResolver().delete(uri, "email = ? ", new String[]{ChatActivityFragment.this.partnerEmail});
                                              ContentValues cv = new ContentValues();
                                              cv.put("name", ChatActivityFragment.this.partnerName);
                                              cv.put("email", ChatActivityFragment.this.partnerEmail);
                                              cv.put("gender", ChatActivityFragment.this.partnerGender);
                                              cv.put("age", ChatActivityFragment.this.partnerAge);
                                              cv.put("gcm_regid", ChatActivityFragment.this.destRegID);
                                              cv.put("loclong", ChatActivityFragment.this.longitude);
                                              cv.put("flag", "");
                                              cv.put("loclat", ChatActivityFragment.this.latitude);
                                              cv.put("avatar", ChatActivityFragment.this.partnerAvatar);
                                              cv.put("rank", ChatActivityFragment.this.partnerRank);
                                              cv.put("activitylevel", ChatActivityFragment.this.partnerActivityLevel);
                                              cv.put("device_id", ChatActivityFragment.this.deviceId2);
                                              ChatActivityFragment.this.getContentResolver().insert(uri, cv);
                                          }
                                          cur.close();
                                      } catch (Exception localException) {}
                                  }
                              }
        );
        t.start();
    }

    public final void sendMessage(String message)
    {
        if (this.isPlayStoreBuild) {
            if (!TextUtils.isEmpty(message)) {
                if (this.isReplying) {
                    sendChatReply(message);
                } else {
                    sendChatMessage(message);
                }
            }
        } else {
            Toast.makeText(this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
        }
    }

    public final void addVideoCredits(final int creditsVal, final String originalJson, final String msg)
    {
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(new mc1(1, "https://chat-server.example/gcm_server_php/AddVids.php", new t31.b<String>()
        {
            @Override
            public void a(String response)
            {
                ChatActivityFragment.this.creditTextView.setVisibility(View.VISIBLE);
                ChatActivityFragment.this.creditTextView.setText(ChatActivityFragment.this.getResources().getString(R.string.textView_Videos_you_have) + ":" + response);
                if (msg != null) {
                    ChatActivityFragment.this.showMessageDialog(msg);
                }
            }
        }, new t31.a() {
            @Override
            public void a(tq1 error) {
                ChatActivityFragment.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatActivityFragment.this.showMessageDialog(ChatActivityFragment.this.getString(R.string.pleaseTryAgain));
                    }
                });
            }
        })
        {
            @Override
            public Map<String, String> t() {
                Map localHashMap = new HashMap();
                localHashMap.put("sub_email", ChatActivityFragment.this.senderEmail);
                localHashMap.put("NoOfCredit", String.valueOf(creditsVal));
                localHashMap.put("credit_type", "no_of_video_pp");
                localHashMap.put("versionCode", String.valueOf(ChatActivityFragment.this.versionCode));
                localHashMap.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                localHashMap.put("originalJson", originalJson);
                return localHashMap;
            }
        });
    }

    public final void sendChatMessage(String message)
    {
        ContentValues cv = new ContentValues();
        cv.put("type", Integer.valueOf(DataProvider.MessageType.OUTGOING.ordinal()));
        cv.put("message", message);
        cv.put("receiverEmail", this.partnerEmail);
        cv.put("senderEmail", this.senderEmail);
        cv.put("textColor", this.defaultColor);
        Uri url = getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, cv);
        String msgId = "";
        // The row id follows the 63-character messages URI prefix
        if ((url != null) && (url.toString().startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/"))) {
            msgId = url.toString().substring(63);
        }
        final String outgoingId = msgId;

        t21 queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        a21<String> sendChat = new mc1(1, "https://chat-server.example/gcm_server_php/send_chat_message.php", new t31.b<String>() {
            @Override
            public void a(String response) {
                try {
                    if (!TextUtils.isEmpty(response)) {
                        if (response.endsWith("success")) {
                            ContentValues cv = new ContentValues();
                            cv.put("msgstatus", Integer.valueOf(1));
                            getContentResolver().update(DataProvider.CONTENT_URI_MESSAGES, cv, "_id=?", new String[]{outgoingId});
                        } else {
                            getContentResolver().delete(DataProvider.CONTENT_URI_MESSAGES, "_id = ? ", new String[]{outgoingId});
                            Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        getContentResolver().delete(DataProvider.CONTENT_URI_MESSAGES, "_id = ? ", new String[]{outgoingId});
                        Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    getContentResolver().delete(DataProvider.CONTENT_URI_MESSAGES, "_id = ? ", new String[]{outgoingId});
                    Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new t31.a() {
            @Override
            public void a(tq1 error) {
                getContentResolver().delete(DataProvider.CONTENT_URI_MESSAGES, "_id = ? ", new String[]{outgoingId});
                Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            public Map<String, String> t()
            {
                Map localHashMap = new HashMap();
                localHashMap.put("fromEmail", ChatActivityFragment.this.senderEmail);
                localHashMap.put("toEmail", ChatActivityFragment.this.partnerEmail);
                localHashMap.put("destRegID", ChatActivityFragment.this.destRegID);
                localHashMap.put("msg", message);
                localHashMap.put("callerName", ChatActivityFragment.this.callerName);
                localHashMap.put("callerGender", ChatActivityFragment.this.callerGender);
                localHashMap.put("callerAge", ChatActivityFragment.this.callerAge);
                localHashMap.put("callerRegID", ChatActivityFragment.this.callerRegID);
                localHashMap.put("callerAvatar", ChatActivityFragment.this.callerAvatar);
                localHashMap.put("outgoingID", outgoingId);
                localHashMap.put("versionCode", String.valueOf(ChatActivityFragment.this.versionCode));
                localHashMap.put("rank", ChatActivityFragment.this.rank);
                localHashMap.put("activitylevel", ChatActivityFragment.this.activityLevel);
                localHashMap.put("deviceid", ChatActivityFragment.this.deviceId);
                localHashMap.put("textColor", ChatActivityFragment.this.defaultColor);
                localHashMap.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                return localHashMap;
            }
        };
        sendChat.P(new kp(GCMIntentService.requestTimeoutMs, 1, 1.0F));
        sendChat.R(false);
        queue.a(sendChat);
    }

    public void showMessageDialog(String message)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        alert.setMessage(message);
        alert.setNeutralButton(getString(R.string.OK), null);
        alert.create().show();
    }

    public final void connectSocket()
    {
        this.socket = ((SocketInstance)getApplication()).getSocket();

        this.socket.e("onlineNow", onlineListener);
        this.socket.e("offlineNow", offlineListener);

        this.socket.e("connect", new yt.a() {
            @Override
            public void a(Object... args) {
                pc0 messageData = new pc0();
                try {
                    messageData.E("emailAdr", ChatActivityFragment.this.senderEmail);
                    ChatActivityFragment.getSocket(ChatActivityFragment.this).a("goOnLine", messageData.toString());
                } catch (Exception localException) {}
            }
        });
        if (!this.socket.A())
        {
            this.socket.z();
        }
    }

    public final void requestVideoCredit()
    {
        this.creditDialog = new ProgressDialog(this);
        this.creditDialog.setTitle(getResources().getString(R.string.SyncInProgress_PD));
        this.creditDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
        this.creditDialog.setCancelable(false);
        this.creditDialog.setIndeterminate(true);
        this.creditDialog.show();

        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(new mc1(1, "https://chat-server.example/gcm_server_php/getCredit.php", new t31.b<String>()
        {
            @Override
            public void a(String response)
            {
                if ((ChatActivityFragment.this.creditDialog != null) && (ChatActivityFragment.this.creditDialog.isShowing())) {
                    ChatActivityFragment.this.creditDialog.dismiss();
                }
                try
                {
                    int credit;
                    if ((ChatActivityFragment.this.creditDialog != null) && (ChatActivityFragment.this.creditDialog.isShowing())) {
                        ChatActivityFragment.this.creditDialog.dismiss();
                    }
                    credit = Integer.parseInt(response);

                    if (credit > 0)
                    {
                        ChatActivityFragment.this.creditTextView.setVisibility(View.VISIBLE);
                        ChatActivityFragment.this.creditTextView.setText(ChatActivityFragment.this.getResources().getString(R.string.textView_Videos_you_have) + ":" + credit);

                        Intent pickVideoIntent = new Intent("android.intent.action.PICK",
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        pickVideoIntent.setType("video/*");
                        pickVideoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        ChatActivityFragment.this.startActivityForResult(
                                Intent.createChooser(pickVideoIntent, ChatActivityFragment.this.getResources().getString(R.string.CA_PickVideo)),
                                6925);
                    }
                    else
                    {
                        ChatActivityFragment.this.creditTextView.setVisibility(View.VISIBLE);
                        ChatActivityFragment.this.creditTextView.setText(ChatActivityFragment.this.getResources().getString(R.string.textView_Videos_you_have) + ":0");

                        ChatActivityFragment.handleNoVideoCredits(ChatActivityFragment.this, 1);
                    }
                }
                catch (Exception e)
                {
                    Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                }
            }
        }, new t31.a() {
            @Override
            public void a(tq1 error) {
                if ((ChatActivityFragment.this.creditDialog != null) && (ChatActivityFragment.this.creditDialog.isShowing())) {
                    ChatActivityFragment.this.creditDialog.dismiss();
                }
                try {
                    Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                }
                catch (Exception localException) {}
            }
        })
        {
            @Override
            public Map<String, String> t() {
                Map localHashMap = new HashMap();
                localHashMap.put("sub_email", ChatActivityFragment.this.senderEmail);
                localHashMap.put("credit_type", "no_of_video_pp");
                return localHashMap;
            }
        });
    }

    public final void sendChatReply(String message)
    {
        ContentValues cv = new ContentValues();
        cv.put("type", Integer.valueOf(DataProvider.MessageType.OUTGOINGREPLY.ordinal()));
        cv.put("message", message);
        cv.put("receiverEmail", this.partnerEmail);
        cv.put("senderEmail", this.senderEmail);
        cv.put("replySenderText", this.overlayText.getText().toString());
        cv.put("textColor", this.defaultColor);
        Uri url = getContentResolver().insert(DataProvider.CONTENT_URI_MESSAGES, cv);
        String msgId = "";
        // The row id follows the 63-character messages URI prefix
        if ((url != null) && (url.toString().startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/"))) {
            msgId = url.toString().substring(63);
        }
        final String outgoingId = msgId;

        t21 queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        a21<String> sendChat = new mc1(1, "https://chat-server.example/gcm_server_php/send_chat_message_reply.php", new t31.b<String>() {
            @Override
            public void a(String response) {
                try {
                    if (!TextUtils.isEmpty(response)) {
                        if (response.endsWith("success")) {
                            ChatActivityFragment.refreshReplyState(ChatActivityFragment.this);
                            ContentValues cv = new ContentValues();
                            cv.put("msgstatus", Integer.valueOf(1));
                            getContentResolver().update(DataProvider.CONTENT_URI_MESSAGES, cv, "_id=?", new String[]{outgoingId});
                        } else {
                            getContentResolver().delete(DataProvider.CONTENT_URI_MESSAGES, "_id = ? ", new String[]{outgoingId});
                            Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        getContentResolver().delete(DataProvider.CONTENT_URI_MESSAGES, "_id = ? ", new String[]{outgoingId});
                        Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    getContentResolver().delete(DataProvider.CONTENT_URI_MESSAGES, "_id = ? ", new String[]{outgoingId});
                    Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }, new t31.a() {
            @Override
            public void a(tq1 error) {
                getContentResolver().delete(DataProvider.CONTENT_URI_MESSAGES, "_id = ? ", new String[]{outgoingId});
                Toast.makeText(ChatActivityFragment.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            public Map<String, String> t() {
                Map localHashMap = new HashMap();
                localHashMap.put("fromEmail", ChatActivityFragment.this.senderEmail);
                localHashMap.put("toEmail", ChatActivityFragment.this.partnerEmail);
                localHashMap.put("destRegID", ChatActivityFragment.this.destRegID);
                localHashMap.put("msg", message);
                localHashMap.put("callerName", ChatActivityFragment.this.callerName);
                localHashMap.put("callerGender", ChatActivityFragment.this.callerGender);
                localHashMap.put("callerAge", ChatActivityFragment.this.callerAge);
                localHashMap.put("callerRegID", ChatActivityFragment.this.callerRegID);
                localHashMap.put("callerAvatar", ChatActivityFragment.this.callerAvatar);
                localHashMap.put("outgoingID", outgoingId);
                localHashMap.put("versionCode", String.valueOf(ChatActivityFragment.this.versionCode));
                localHashMap.put("rank", ChatActivityFragment.this.rank);
                localHashMap.put("activitylevel", ChatActivityFragment.this.activityLevel);
                localHashMap.put("deviceid", ChatActivityFragment.this.deviceId);
                localHashMap.put("sendertextreply", ChatActivityFragment.getReplyInput(ChatActivityFragment.this).getText().toString());
                localHashMap.put("textColor", ChatActivityFragment.this.defaultColor);
                localHashMap.put("packageName", "com.jalvalin.randomneighborchatEnglish");

                return localHashMap;
            }
        };
        sendChat.P(new kp(GCMIntentService.requestTimeoutMs, 1, 1.0F));
        sendChat.R(false);
        queue.a(sendChat);
    }

    public String latitude;
    public String longitude;
    public Switch autoScrollSwitch;
    public String partnerAvatar;
    public String destRegID;
    public com.vanniktech.emoji.a emojiPopup;
    public boolean isReplying = false;
    public String partnerEmail;
    public String partnerName;
    public String partnerGender;
    public String partnerAge;
    public ProgressDialog activityLevelDialog2;
    public TextView statusView;
    public String partnerRank;
    public String partnerActivityLevel;
    public String deviceId2;
    public ProgressDialog adProgressDialog;
    public ProgressDialog loadingDialog;
    public u91 socket;
    public TextView overlayText;
    public MediaRecorder recorder = null;
    public boolean isRecording = false;
}
