/*
 * Runs the chat screen for a single post: it shows the post's image or video, the like and dislike
 * counts and the message list fragment, and sends text, emoji and recorded audio messages to the
 * backend through Volley. Each outgoing message is first inserted into the local DataProvider
 * messages table and then posted; the server reply either marks the row sent (msgstatus 1) or
 * deletes it. Post details come from intent extras, then from the local userPost table or, when
 * that has no row, from downloadPost, and updatePostHeader redraws the header after each source.
 * Audio sends use server-side credit bought through Play Billing (consume, server verification,
 * then addCredit), and sending the same text or emoji too many times in a row starts a reCAPTCHA
 * check that can report the device. Lifecycle methods manage the socket listener, the broadcast
 * receivers, the ExoPlayer instance and the logedin flag in the post login table.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import com.android.volley.Request;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.bumptech.glide.request.target.CustomTarget;
import unnamed.NetworkSingleton;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.RoomManager;
import com.google.android.exoplayer2.MediaItem;
import com.bumptech.glide.request.transition.Transition;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import org.json.JSONArray;
import com.android.volley.toolbox.JsonObjectRequest;
import org.json.JSONObject;
import com.bumptech.glide.request.RequestOptions;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import io.socket.client.Socket;
import com.bumptech.glide.Glide;
import unnamed.AppUtils;
import io.socket.emitter.Emitter;
import unnamed.EmojiAdapter;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.Util;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

/**
 * Serves as the MessagesFragmentPost listener, answering getRoomId with postId, and as the click
 * listener for the send, emoji and audio buttons, which onClick routes by view id; nearly all
 * state lives in public fields that the network callbacks below read and overwrite.
 */
public class PostActivity extends AppCompatActivity implements MessagesFragmentPost.OnFragmentInteractionListener, View.OnClickListener {
    /**
     * Set to this activity in onCreate; startRecording, downloadPost and the connection dialog in
     * onResume use it, so none of them may run before onCreate has set it.
     */
    public Context context;
    /**
     * Key of the post being viewed, taken from the postid extra; every provider query, server
     * request, per-post preference key and the notification id in this class are built from it.
     */
    public String postId;
    /**
     * Post fields start from intent extras, may be replaced from the local userPost row in
     * onCreate and again by downloadPost's reply; the user fields come from the myPref preferences
     * in loadUserPreferences, which fills missing values with N/A or 0.
     */
    public String postOwner = "", postDesc = "", postType = "", mediaPath = "", postName = "", posterName = "", posterRank = "", posterActivity = "", posterDeviceId = "", postRate = "", email, nickName, gender, age, regId, locLong, locLat, avatar, rank, activityLevel, deviceId;
    public Switch autoScrollSwitch;
    public TextView newMsgsPrompt, imagesCreditText, audioCreditText, postDescText, posterNameText;
    public ImageView hideMediaButton;
    public FrameLayout mediaFrameLayout;
    public EditText messageEdit;
    public LinearLayout backgroundLayout;
    /**
     * Holds the myCurrentSubscriptions preferences; its noads flag skips the second ad load in
     * onCreate and all ad counting in countBroadcastForAd.
     */
    public SharedPreferences subscriptionPrefs;
    /**
     * Null until a load succeeds, and set back to null when the ad shows, fails to show, is
     * dismissed or fails to load; countBroadcastForAd shows it only while it is non-null.
     */
    public InterstitialAd interstitialAd;

    public RoomManager connectionManager;
    /**
     * progressDialog is reused by the audio upload, both thumb buttons and the credit check, so
     * starting one flow replaces the reference another flow holds and each handler dismisses
     * whatever dialog is current; downloadDialog belongs to downloadPost and recaptchaDialog to
     * verifyRecaptcha.
     */
    public ProgressDialog recaptchaDialog, progressDialog, downloadDialog;
    public Dialog emojiDialog;
    public Socket socket;
    public ImageButton thumbUpButton, thumbDownButton;
    public TextView likesText, dislikesText;
    public ProgressBar likesProgressBar;
    /**
     * Created in initializePlayer and released and nulled in releasePlayer; onResume relies on
     * null meaning that no live player exists.
     */
    public SimpleExoPlayer player;
    public PlayerView playerView;
    public ImageView mediaImage, fullscreenIcon;
    /**
     * Request code shared by pickBackgroundImage and onActivityResult so the picked image result
     * can be told apart from other results; the static initializer sets it to 6996.
     */
    public static int pickImageRequestCode;
    public BillingClient billingClient;
    /**
     * Shown by showPurchaseDialog while a billing flow runs and closed through hidePurchaseDialog
     * from the success and failure paths of the purchase flow.
     */
    public ProgressDialog purchaseDialog;


    /**
     * isFullscreen records which way the fullscreen icon last switched the player; loadedFromDb is
     * set when the post came from the local userPost table, and the lifecycle methods then show a
     * video post's image view instead of streaming the video.
     */
    public boolean isFullscreen = false, loadedFromDb = false;
    // false when sending is blocked for builds not installed from the Play Store
    public boolean sendingAllowed = true;

    /**
     * Reacts to the block broadcast by showing a dialog that cannot be closed except through OK,
     * which finishes the activity.
     */
    public final BroadcastReceiver blockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context arg0, Intent arg1) {
            final TextView input = new TextView(arg0);
            final SpannableString s = new SpannableString(arg0.getText(R.string.youBannedMessage));
            // Linkify turns web addresses in the ban text into spans, and LinkMovementMethod is
            // what makes those spans respond to taps inside a plain TextView.
            Linkify.addLinks(s, Linkify.WEB_URLS);
            input.setText(s);
            input.setMovementMethod(LinkMovementMethod.getInstance());

            AlertDialog.Builder builder = new AlertDialog.Builder(arg0);
            builder.setView(input)
                    .setTitle(PostActivity.this.getResources().getString(R.string.youBanned))
                    .setCancelable(false)
                    .setPositiveButton(PostActivity.this.getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };
    /**
     * Reacts only to new-message broadcasts whose postid extra equals this post; with auto scroll
     * on, the list follows new messages by itself, so the prompt is hidden, otherwise the prompt
     * appears to tell the user there is more below.
     */
    public final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            String newMessage = arg1.getStringExtra("postid");
            if (newMessage.equals(postId)) {
                if (autoScrollSwitch.isChecked()) {
                    newMsgsPrompt.setVisibility(View.GONE);
                } else {
                    newMsgsPrompt.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Receives a refreshed registration id, stores it in regId and re-sends the enter-post
     * registration so the server has the new id for this post.
     */
    public final BroadcastReceiver regIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            regId = intent.getStringExtra("regid");
            refreshRegistration();
        }
    };

    /**
     * Order matters: verifyPurchase credits 5, 10 or 15 audio messages for indexes 0, 1 and 2, and
     * both consume paths skip any purchase whose first SKU is not in this array.
     */
    public final String[] skuIds = new String[]{"credit_five_roomaudio_en", "credit_ten_roomaudio_en", "credit_fifteen_roomaudio_en"};
    /**
     * Set by the pack choice dialog; an empty value when Continue is tapped falls back to the
     * five-credit SKU.
     */
    public String selectedSku = "";
    public boolean nonPersonalizedAds = false;
    /**
     * Last subLikeStatus reported by the server: 1 means liked, 2 means disliked, and any other
     * value means neither, matching how the thumb icons are coloured.
     */
    public String currentLikeStatus = "0";
    /**
     * These three hold playback state: releasePlayer saves them and initializePlayer passes them
     * to setPlayWhenReady and seekTo, so a video resumes where and how it stopped.
     */
    public boolean playWhenReady = true;
    public int currentWindow = 0;
    public long playbackPosition = 0;
    /**
     * App version code, read once in onCreate and sent with text, emoji and credit requests.
     */
    public int versionCode = 0;

    static {
        new Random();
        // Runs once when the class loads, before any instance exists, so every activity instance
        // uses the same request code.
        pickImageRequestCode = 6996;
    }

    /**
     * Takes the shared socket from the application object, connects it if needed and registers a
     * listener that announces this user online on every later connect event; onStop removes the
     * listener again, so each onStart adds exactly one.
     */
    public final void connectSocket() {
        // Requires the application class to be SocketInstance; any other Application type makes
        // this cast throw ClassCastException.
        socket = ((SocketInstance) getApplication()).getSocket();
        if (!socket.connected()) socket.connect();
        // Only connect events raised after this registration trigger goOnLine, so when the socket
        // was already connected the announcement waits for the next reconnect.
        socket.on("connect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The payload holds only the email and is sent as a JSON string; a JSONException
                // is swallowed and nothing is emitted for that connect.
                JSONObject payload = new JSONObject();
                try {
                    payload.put("emailAdr", email);
                    socket.emit("goOnLine", payload.toString());
                } catch (Exception e) {

                }
            }
        });
    }
    /**
     * Reads as: on API 23 and later, record if RECORD_AUDIO is granted, else request it; below API
     * 23 the permission is granted at install time, so recording starts directly.
     */
    public final void startRecordingIfPermitted() {
        if (Build.VERSION.SDK_INT >= 23) if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
            startRecording();
        else requestRecordAudioPermission();
        else startRecording();
    }
    /**
     * The answer arrives in onRequestPermissionsResult under request code 119, which starts
     * recording only when the first result is granted.
     */
    public final void requestRecordAudioPermission() {
        ActivityCompat.shouldShowRequestPermissionRationale(PostActivity.this, Manifest.permission.RECORD_AUDIO);
        ActivityCompat.requestPermissions(PostActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 119);
    }
    /**
     * Non-null only while recording; the timeout listener and the Stop and Cancel buttons all
     * check it and null it after release, so only the first of them stops the recorder and a
     * second stop call never reaches a released recorder.
     */
    public MediaRecorder mediaRecorder = null;
    /**
     * Records microphone audio to a new 3GPP file and shows a modal dialog with a running timer
     * and Stop and Cancel buttons; Stop or the 60-second limit hands the file to sendAudioMessage,
     * while Cancel ends the recording without sending.
     */
    public final void startRecording() {
        // A timestamp in the name gives each recording its own file in the app-specific Music
        // directory, which getExternalFilesDir provides without a storage permission.
        final String filePath = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/RC_Audio_O_" + AppUtils.timestamp() + ".3gpp";
        mediaRecorder = new MediaRecorder();
        // MediaRecorder requires this order: audio source, then output format, then output file
        // and encoder, then prepare and start; calling a setter out of order throws
        // IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setOutputFile(filePath);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // 60000 ms caps a clip at one minute; when the cap is hit the recorder reports
        // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED and the listener below sends what was recorded.
        mediaRecorder.setMaxDuration(60000);
        // Created before the info listener so the timeout path can close the same dialog that the
        // buttons close.
        final Dialog dialog = new Dialog(this);
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // Other info codes are ignored; only the duration limit ends the recording here,
                // exactly as the Stop button would.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    if (mediaRecorder != null) {
                        mediaRecorder.stop();
                        mediaRecorder.release();
                        mediaRecorder = null;
                        sendAudioMessage(filePath);
                    }
                    dialog.cancel();
                }
            }
        });
        try {
            // prepare throws IOException for an unusable output file; start is then skipped and no
            // dialog appears.
            mediaRecorder.prepare();
            mediaRecorder.start();
            dialog.setTitle(R.string.RecordingNow);
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            // ImageView for the mic icon
            ImageView im = new ImageView(this);
            final TextView timer = new TextView(this);
            im.setImageResource(android.R.drawable.presence_audio_busy);
            ll.addView(im);

            timer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Ticks every 1000 ms and writes the elapsed mm:ss into the timer view.
            final ElapsedTimer myTimer = new ElapsedTimer(timer, 1000);
            ll.addView(timer);
            timer.setGravity(Gravity.CENTER);
            myTimer.start();
            // Every path that closes the dialog calls cancel, which also dismisses, so this
            // listener stops the timer ticks whenever the dialog goes away.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    myTimer.reset();
                }
            });

            Button btn_Stop = new Button(this);
            Button btn_Cancel = new Button(this);
            btn_Cancel.setText(R.string.cancel_btn);
            // Cancel stops and releases the recorder without calling sendAudioMessage, so nothing
            // is inserted or uploaded.
            btn_Cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaRecorder != null) {
                        mediaRecorder.stop();
                        mediaRecorder.release();
                        mediaRecorder = null;
                    }
                    myTimer.reset();
                    dialog.cancel();
                }
            });
            btn_Stop.setText(R.string.StopRecording);
            // Stop does what the duration limit does: stop, release, null the field, then upload
            // the file.
            btn_Stop.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mediaRecorder != null) {
                        mediaRecorder.stop();
                        mediaRecorder.release();
                        mediaRecorder = null;
                        sendAudioMessage(filePath);
                    }
                    dialog.cancel();
                }
            });
            ll.addView(btn_Stop);
            ll.addView(btn_Cancel);
            // Not cancelable, so back or an outside tap cannot close the dialog while the recorder
            // runs; only Stop, Cancel or the 60-second limit close it, and each of them stops the
            // recorder first.
            dialog.setCancelable(false);
            dialog.setContentView(ll);
            dialog.show();
        } catch (IOException e) {

        }
    }
    /**
     * Inserts an outgoing audio row holding the local file path, then uploads the file as Base64
     * inside a JSON body; on a success status the row is marked sent, one audio credit is deducted
     * and the send counts toward the interstitial, and on any failure the row is deleted and a
     * retry toast shown.
     */
    public final void sendAudioMessage(String filePath) {
        ContentValues values = new ContentValues();
        values.put("roomid", postId);
        // Stored as the enum ordinal, so reordering DataProvider.MessageType would change how rows
        // already stored are read.
        values.put("type", DataProvider.MessageType.OUTGOINGAudio.ordinal());
        values.put("senderEmail", email);
        values.put("message", filePath);
        values.put("email", email);
        values.put("name", nickName);
        values.put("gender", gender);
        values.put("age", age);
        values.put("gcm_regid", regId);
        values.put("loclong", locLong);
        values.put("loclat", locLat);
        values.put("avatar", avatar);
        values.put("rank", rank);
        values.put("activitylevel", activityLevel);
        values.put("device_id", deviceId);
        // The provider returns the new row's URI; its last segment is the id that the reply
        // handlers use to update or delete exactly this row.
        Uri uri = getContentResolver().insert(DataProvider.postMessagesUri, values);
        String value = "";
        if (uri != null) {
            String uriString = uri.toString();
            // the row id follows the provider's postmessages prefix (71 characters)
            if (uriString.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/postmessages/"))
                value = uriString.substring(71);
        }
        // Example: a returned URI ending in postmessages/57 gives messID 57; a null URI or a
        // different prefix leaves messID empty.
        final String messID = value;
        // The non-cancelable dialog blocks the screen until either listener dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.CA_UploadAudio));
        progressDialog.setMessage(getResources().getString(R.string.CA_waiting));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        RequestQueue postRequest = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        Map<String, String> params = new HashMap<>();
        // The whole file is read and Base64-encoded in memory; AMR-NB runs at most 12.2 kbit/s, so
        // a full 60-second clip holds about 92 KB of audio data, which Base64 grows by a third to
        // about 122 KB.
        params.put("encoded_string", AppUtils.encodeFileToBase64(new File(filePath)));
        // Every clip is uploaded under the same name; the post id and sender travel in their own
        // fields.
        params.put("image_name", "myTest.3gpp");
        params.put("fromEmail", email);
        params.put("postID", postId);
        params.put("msg", "audio");
        params.put("callerName", nickName);
        params.put("callerGender", gender);
        params.put("callerAge", age);
        params.put("callerRegID", regId);
        params.put("callerAvatar", avatar);
        params.put("rank", rank);
        params.put("activitylevel", activityLevel);
        params.put("postName", postName);
        params.put("deviceid", deviceId);
        // Method 1 is Volley's POST; the params map becomes the JSON body, and getHeaders below
        // labels the body as JSON.
        Request request = new JsonObjectRequest
                (1, "https://backend.example/gcm_server_php/user_aud_upload_post.php", new JSONObject(params),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject obj) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                if (!TextUtils.isEmpty(obj.toString())) {
                                    try {
                                        // Success means STATUS_RES ends with success; any other
                                        // value, a missing key or a parse error deletes the
                                        // pending row and asks the user to try another recording.
                                        String status = obj.getString("STATUS_RES");
                                        if (!status.endsWith("success")) {
                                            getContentResolver().delete(DataProvider.postMessagesUri, "_id = ? ", new String[]{messID});
                                            Toast.makeText(PostActivity.this, R.string.CA_RetryAnotherAudio, Toast.LENGTH_SHORT).show();
                                        } else {
                                            ContentValues values = new ContentValues();
                                            values.put("msgstatus", 1);
                                            // msgstatus 1 marks the row sent, which keeps it out
                                            // of the msgstatus 0 filter in deletePendingMessages.
                                            getContentResolver().update(DataProvider.postMessagesUri, values, "_id=?", new String[]{messID});
                                            Toast.makeText(PostActivity.this, getResources().getString(R.string.CA_AudioSent), Toast.LENGTH_LONG).show();
                                            // deduct the used audio credit
                                            decreaseCredit("no_of_audio_room");
                                            // Counts this successful send toward the interstitial
                                            // threshold.
                                            countBroadcastForAd();
                                        }
                                    } catch (Exception e) {
                                        // A reply without STATUS_RES lands here and is treated
                                        // like a failure status.
                                        getContentResolver().delete(DataProvider.postMessagesUri, "_id = ? ", new String[]{messID});
                                        Toast.makeText(PostActivity.this, R.string.CA_RetryAnotherAudio, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    getContentResolver().delete(DataProvider.postMessagesUri, "_id = ? ", new String[]{messID});
                                    Toast.makeText(PostActivity.this, R.string.CA_RetryAnotherAudio, Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // Network errors and timeouts, after the single retry, also remove
                                // the row so no unsent audio stays listed as outgoing.
                                getContentResolver().delete(DataProvider.postMessagesUri, "_id = ? ", new String[]{messID});
                                Toast.makeText(PostActivity.this, R.string.CA_RetryAnotherAudio, Toast.LENGTH_SHORT).show();
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        return headers;
                    }
                };
        // One retry, and with a backoff multiplier of 1.0 Volley doubles the timeout for it: a
        // 10000 ms timeout would allow 20000 ms on the retry.
        request.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs,
                1,
                1.0F));
        request.setShouldCache(false);
        postRequest.add(request);
    }
    /**
     * Called once billing setup succeeds; it only hands over to consumeOwnedPurchases.
     */
    public final void queryPurchases() {
        consumeOwnedPurchases();
    }
    /**
     * Fetches the like and dislike counts and this user's vote for the post, shows the counts and
     * colours the thumb icons; a missing key or a network error shows 0 for both counts.
     */
    public final void loadLikes() {
        likesProgressBar.setVisibility(View.VISIBLE);
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        Map<String, String> params = new HashMap<>();
        params.put("postid", postId);
        params.put("sub_email", email);
        JSONObject jsobjReq = new JSONObject(params);
        JsonObjectRequest likesReq = new JsonObjectRequest(Request.Method.POST,
                "https://backend.example/gcm_server_php/getPostLikesDisLikesAndSubStatus.php",
                jsobjReq, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject obj) {
                // The spinner is hidden before parsing so it goes away even when parsing fails.
                likesProgressBar.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(obj.toString())) {
                    String allPostLikes;
                    String allPostDisLikes;
                    String subLikeStatus;
                    try {
                        allPostLikes = obj.getString("mylikes");
                        allPostDisLikes = obj.getString("myDislikes");
                        subLikeStatus = obj.getString("subLikeStatus");
                        likesText.setText(allPostLikes);
                        dislikesText.setText(allPostDisLikes);
                        currentLikeStatus = subLikeStatus;
                        // Status 1 highlights only thumb up, 2 only thumb down, and any other
                        // value greys both icons.
                        if (subLikeStatus.equals("1")) {
                            thumbUpButton.setImageResource(R.drawable.ic_thumb_up_black_24dp);
                            thumbDownButton.setImageResource(R.drawable.ic_thumb_down_black_24dp_grey);
                        } else if (subLikeStatus.equals("2")) {
                            thumbDownButton.setImageResource(R.drawable.ic_thumb_down_black_24dp);
                            thumbUpButton.setImageResource(R.drawable.ic_thumb_up_black_24dp_grey);
                        } else {
                            thumbDownButton.setImageResource(R.drawable.ic_thumb_down_black_24dp_grey);
                            thumbUpButton.setImageResource(R.drawable.ic_thumb_up_black_24dp_grey);
                        }
                    } catch (Exception e) {
                        // A reply missing any of the three keys shows zero counts and leaves
                        // currentLikeStatus and the icons unchanged.
                        likesText.setText("0");
                        dislikesText.setText("0");
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                likesProgressBar.setVisibility(View.GONE);
                likesText.setText("0");
                dislikesText.setText("0");
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                return headers;
            }
        };
        queue.add(likesReq);
    }
    /**
     * Thumb down first re-reads the current vote, then asks updateLikeStatus for the next one:
     * liked (1) becomes disliked (2), disliked (2) is cleared to 0, and no vote becomes 2; the
     * reply to that update repaints both icons.
     */
    public final void setupThumbDownButton() {
        thumbDownButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                likesProgressBar.setVisibility(View.VISIBLE);
                // A blocking dialog covers the re-read so a second tap cannot start another
                // request before the current vote is known.
                progressDialog = new ProgressDialog(PostActivity.this);
                progressDialog.setTitle(getResources().getString(R.string.updating));
                progressDialog.setMessage(getResources().getString(R.string.CA_waiting));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
                RequestQueue dicGoQue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
                Map<String, String> params = new HashMap<>();
                params.put("postid", postId);
                params.put("sub_email", email);
                JSONObject jsobjReq = new JSONObject(params);
                JsonObjectRequest allPlaces = new JsonObjectRequest(Request.Method.POST,
                        "https://backend.example/gcm_server_php/getPostLikesDisLikesAndSubStatus.php",
                        jsobjReq, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        likesProgressBar.setVisibility(View.GONE);
                        String allPostLikes;
                        String allPostDisLikes;
                        String subLikeStatus;
                        if (!TextUtils.isEmpty(obj.toString())) {
                            try {
                                allPostLikes = obj.getString("mylikes");
                                allPostDisLikes = obj.getString("myDislikes");
                                subLikeStatus = obj.getString("subLikeStatus");
                                likesText.setText(allPostLikes);
                                dislikesText.setText(allPostDisLikes);
                                currentLikeStatus = subLikeStatus;
                                // Only one icon is touched here; the reply handled in
                                // updateLikeStatus sets both icons from the new vote.
                                if (subLikeStatus.equals("1")) {
                                    thumbUpButton.setImageResource(R.drawable.ic_thumb_up_black_24dp);
                                    updateLikeStatus(1, "2");
                                } else if (subLikeStatus.equals("2")) {
                                    thumbDownButton.setImageResource(R.drawable.ic_thumb_down_black_24dp);
                                    updateLikeStatus(1, "0");
                                } else {
                                    updateLikeStatus(1, "2");
                                }
                            } catch (Exception e) {
                                likesText.setText("0");
                                dislikesText.setText("0");
                            }

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        likesProgressBar.setVisibility(View.GONE);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        likesText.setText("0");
                        dislikesText.setText("0");
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        return headers;
                    }
                };
                dicGoQue.add(allPlaces);

            }
        });
    }
    /**
     * Sends the chosen subLikeStatus as form fields and applies the reply the same way loadLikes
     * does: counts, currentLikeStatus and both icons; a malformed reply is ignored and a network
     * error only hides the spinner.
     */
    public final void updateLikeStatus(final int tVTextMilliSecs, final String perSubParam) {
        likesProgressBar.setVisibility(View.VISIBLE);
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, "https://backend.example/gcm_server_php/updateSubStatusLikeDislike.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        likesProgressBar.setVisibility(View.GONE);
                        String allPostLikes;
                        String allPostDisLikes;
                        String subLikeStatus;
                        try {
                            JSONObject obj = new JSONObject(response);
                            allPostLikes = obj.getString("mylikes");
                            allPostDisLikes = obj.getString("myDislikes");
                            subLikeStatus = obj.getString("subLikeStatus");
                            likesText.setText(allPostLikes);
                            dislikesText.setText(allPostDisLikes);
                            currentLikeStatus = subLikeStatus;
                            if (subLikeStatus.equals("1")) {
                                thumbUpButton.setImageResource(R.drawable.ic_thumb_up_black_24dp);
                                thumbDownButton.setImageResource(R.drawable.ic_thumb_down_black_24dp_grey);
                            } else if (subLikeStatus.equals("2")) {
                                thumbDownButton.setImageResource(R.drawable.ic_thumb_down_black_24dp);
                                thumbUpButton.setImageResource(R.drawable.ic_thumb_up_black_24dp_grey);
                            } else {
                                thumbDownButton.setImageResource(R.drawable.ic_thumb_down_black_24dp_grey);
                                thumbUpButton.setImageResource(R.drawable.ic_thumb_up_black_24dp_grey);
                            }
                        } catch (Exception e) {
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        likesProgressBar.setVisibility(View.GONE);
                    }
                }
        ) {
            // StringRequest form-encodes this map as the POST body.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("sub_email", email);
                params.put("postID", postId);
                params.put("subLikeStatus", perSubParam);
                return params;
            }

        });
    }
    /**
     * Thumb up mirrors thumb down: liked (1) is cleared to 0, disliked (2) becomes liked (1), and
     * no vote becomes 1.
     */
    public final void setupThumbUpButton() {
        thumbUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike thumb down, this path does not show the likes spinner while re-reading;
                // only the blocking dialog covers it.
                progressDialog = new ProgressDialog(PostActivity.this);
                progressDialog.setTitle(getResources().getString(R.string.updating));
                progressDialog.setMessage(getResources().getString(R.string.CA_waiting));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(true);
                progressDialog.show();
                RequestQueue dicGoQue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
                Map<String, String> params = new HashMap<>();
                params.put("postid", postId);
                params.put("sub_email", email);
                JSONObject jsobjReq = new JSONObject(params);
                JsonObjectRequest allPlaces = new JsonObjectRequest(Request.Method.POST,
                        "https://backend.example/gcm_server_php/getPostLikesDisLikesAndSubStatus.php",
                        jsobjReq, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject obj) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        String allPostLikes;
                        String allPostDisLikes;
                        String subLikeStatus;
                        if (!TextUtils.isEmpty(obj.toString())) {
                            try {
                                allPostLikes = obj.getString("mylikes");
                                allPostDisLikes = obj.getString("myDislikes");
                                subLikeStatus = obj.getString("subLikeStatus");
                                likesText.setText(allPostLikes);
                                dislikesText.setText(allPostDisLikes);
                                currentLikeStatus = subLikeStatus;
                                if (subLikeStatus.equals("1")) {
                                    thumbUpButton.setImageResource(R.drawable.ic_thumb_up_black_24dp);
                                    updateLikeStatus(0, "0");
                                } else if (subLikeStatus.equals("2")) {
                                    thumbDownButton.setImageResource(R.drawable.ic_thumb_down_black_24dp);
                                    updateLikeStatus(0, "1");
                                } else {
                                    updateLikeStatus(0, "1");
                                }
                            } catch (Exception e) {
                                likesText.setText("0");
                                dislikesText.setText("0");
                            }

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        likesText.setText("0");
                        dislikesText.setText("0");
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        return headers;
                    }
                };
                dicGoQue.add(allPlaces);
            }
        });
    }
    /**
     * Binds views, reads the post from extras, the local table or the server, and then runs setup
     * in an order that matters: loadUserPreferences must come before loadLikes, checkStoreVersion
     * and any send, because they read email and the other user fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        context = this;
        // The RoomManager here answers isConnected in onResume, which gates all network work on
        // resume.
        connectionManager = new RoomManager(this);
        versionCode = AppUtils.getVersionCode(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarRoomActivityUser);
        setSupportActionBar(toolbar);
        ImageView s_b = (ImageView) findViewById(R.id.send_btn_fr_room_user);
        Button emo_b = (Button) findViewById(R.id.send_emo_btn_fr_userroom);
        autoScrollSwitch = (Switch) this.findViewById(R.id.autoScrollSwitch_UR);
        newMsgsPrompt = (TextView) this.findViewById(R.id.newMsgsDownPrmpt_URA);
        audioCreditText = (TextView) findViewById(R.id.textView_youHaveCredit_RA_RAU);
        imagesCreditText = (TextView) findViewById(R.id.textView_youHaveCredit_RI_RAU);
        postDescText = (TextView) this.findViewById(R.id.textView_PostDesc);
        posterNameText = (TextView) this.findViewById(R.id.textView_PosterName);
        hideMediaButton = (ImageView) this.findViewById(R.id.hideMedia);
        thumbUpButton = (ImageButton) this.findViewById(R.id.IB_thumpUp);
        thumbDownButton = (ImageButton) this.findViewById(R.id.IB_thumpDown);
        likesText = (TextView) this.findViewById(R.id.TV_likes);
        dislikesText = (TextView) this.findViewById(R.id.TV_dislikes);
        likesProgressBar = (ProgressBar) this.findViewById(R.id.progressbar_loading_likes);
        playerView = (PlayerView) this.findViewById(R.id.video_view);
        mediaImage = (ImageView) this.findViewById(R.id.IV_media);
        // The icon sits inside the player's controller layout, so it is found through playerView
        // rather than through the activity.
        fullscreenIcon = (ImageView) playerView.findViewById(R.id.exo_fullscreen_icon);
        fullscreenIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving fullscreen: show the system bars, action bar and post text, lock
                // portrait and shrink the player back to 200 dp.
                if (isFullscreen) {
                    fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(PostActivity.this, R.drawable.ic_fullscreen_open));
                    posterNameText.setVisibility(View.VISIBLE);
                    postDescText.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        getWindow().setDecorFitsSystemWindows(false);
                        WindowInsetsController controller = getWindow().getInsetsController();
                        if (controller != null) {
                            controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                        }
                    } else {
                        // Zero clears every system UI flag set when entering fullscreen, bringing
                        // the bars back on older versions.
                        getWindow().getDecorView().setSystemUiVisibility(0);
                    }
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    // The cast needs the player's parent to be a FrameLayout; another parent type
                    // would throw here.
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerView.getLayoutParams();
                    params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    // Converts 200 dp to pixels with the screen density: at density 2.75 the
                    // player becomes (int) 550.0, that is 550 px tall.
                    params.height = (int) (200 * getApplicationContext().getResources().getDisplayMetrics().density);
                    playerView.setLayoutParams(params);
                    isFullscreen = false;
                } else {
                    // Entering fullscreen: hide the post text, bars and action bar, lock landscape
                    // and let the player fill its parent.
                    posterNameText.setVisibility(View.GONE);
                    postDescText.setVisibility(View.GONE);
                    fullscreenIcon.setImageDrawable(ContextCompat.getDrawable(PostActivity.this, R.drawable.ic_fullscreen_close));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        getWindow().setDecorFitsSystemWindows(false);
                        WindowInsetsController controller = getWindow().getInsetsController();
                        if (controller != null) {
                            controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                            // With this behaviour a swipe from the edge shows the bars for a
                            // moment and they hide again by themselves.
                            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                        }
                    } else {
                        // Hide the nav bar and status bar
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                    // Hide the toolbar in the action bar
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) playerView.getLayoutParams();
                    params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    playerView.setLayoutParams(params);
                    isFullscreen = true;
                }
            }
        });
        // Opens the local media file in an external viewer: post type 0 as an image, type 1 as a
        // video.
        mediaImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A type of -1 matches neither case and the tap does nothing; a value that is
                    // not a number throws and shows the not-loaded toast.
                    int type = Integer.parseInt(postType);
                    switch (type) {
                        case 0:
                            Intent i = new Intent();
                            i.setAction(Intent.ACTION_VIEW);
                            // FileProvider turns the file into a content URI and the read grant
                            // lets the viewer open it; getUriForFile throws for a path outside the
                            // provider's configured paths and startActivity throws when no app
                            // handles the type, both ending in the toast.
                            Uri photoURI = FileProvider.getUriForFile(PostActivity.this, "com.jalvalin.randomneighborchatEnglish.fileprovider", new File(mediaPath));
                            i.setDataAndType(photoURI, "image/*");
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(i);
                            break;
                        case 1:
                            Uri photoURI1 = FileProvider.getUriForFile(PostActivity.this, "com.jalvalin.randomneighborchatEnglish.fileprovider", new File(mediaPath));
                            Intent newIntent = new Intent(Intent.ACTION_VIEW);
                            newIntent.setDataAndType(photoURI1, "video/*");
                            newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(newIntent);
                            break;
                    }

                } catch (Exception e) {
                    Toast.makeText(PostActivity.this, R.string.postnotloaded, Toast.LENGTH_LONG).show();
                }
            }
        });

        mediaFrameLayout = (FrameLayout) this.findViewById(R.id.mediaFrameLayout);
        // Hides the media frame; the showMedia menu item makes it visible again.
        hideMediaButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mediaFrameLayout.setVisibility(View.GONE);
            }
        });
        ImageView sendAudio_b = (ImageView) this.findViewById(R.id.send_Audio_btn_fr_RAU);
        s_b.setOnClickListener(this);
        emo_b.setOnClickListener(this);
        sendAudio_b.setOnClickListener(this);
        messageEdit = (EditText) findViewById(R.id.msg_edit_fr_room_user);
        postId = getIntent().getStringExtra("postid");
        postOwner = getIntent().getStringExtra("postowner");
        postDesc = getIntent().getStringExtra("postdesc");
        postType = getIntent().getStringExtra("posttype");
        if (postType == null) postType = "-1"; // opened from a notification: known once downloadPost's reply arrives
        postName = getIntent().getStringExtra("postname");
        posterName = getIntent().getStringExtra("postername");
        posterRank = getIntent().getStringExtra("posterrank");
        posterActivity = getIntent().getStringExtra("posteractivitylevel");
        posterDeviceId = getIntent().getStringExtra("posterdeviceid");
        postRate = getIntent().getStringExtra("postRate");
        // First header draw uses only the extras; it is redrawn after the local row or the
        // download replaces the fields.
        updatePostHeader();
        // Once the ads SDK finishes initialising, consent is read and an interstitial load starts.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                loadAdConsent();
            }
        });
        // The toolbar was set as the action bar above, so the action bar exists here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        try {
            // Ensures this post has a login row: a new row starts logged in with keep-login and
            // notifications on, while an existing row only gets logedin set to 1 so its saved
            // settings stay; onDestroy sets logedin back to 0.
            Cursor cusror = getContentResolver().query(DataProvider.postLoginUri, null, "roomid = ?", new String[]{postId}, null);
            if (!cusror.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("roomid", postId);
                values.put("logedin", "1");
                values.put("keeplogin", "1");
                values.put("notificationstatus", "1");
                getContentResolver().insert(DataProvider.postLoginUri, values);
            } else {
                ContentValues values = new ContentValues();
                values.put("logedin", "1");
                getContentResolver().update(DataProvider.postLoginUri, values, "roomid = ?", new String[]{postId});
            }
            cusror.close();
        } catch (Exception e) {
        }
        try {
            // A cached userPost row supplies all post fields and the media path; without one,
            // downloadPost fetches them and fills the fields when its reply arrives, after
            // onCreate has returned.
            Cursor c = getContentResolver().query(DataProvider.userPostUri, null, "postid = ?", new String[]{postId}, null);
            if (!c.moveToFirst()) {
                downloadPost(postId);
            } else {
                // Marks the post as local, which makes the lifecycle methods show a video post's
                // image view instead of streaming.
                loadedFromDb = true;
                mediaPath = c.getString(c.getColumnIndex("iconpath"));
                postDesc = c.getString(c.getColumnIndex("postdesc"));
                postOwner = c.getString(c.getColumnIndex("owneremail"));
                postType = c.getString(c.getColumnIndex("posttype"));
                postName = c.getString(c.getColumnIndex("postname"));
                posterName = c.getString(c.getColumnIndex("postername"));
                posterRank = c.getString(c.getColumnIndex("posterrank"));
                posterActivity = c.getString(c.getColumnIndex("posteractivity"));
                posterDeviceId = c.getString(c.getColumnIndex("device_id"));
                postRate = c.getString(c.getColumnIndex("postrating"));
                updatePostHeader();
            }
            c.close();
        } catch (Exception e) {
        }
        // Must run before the calls below that send or compare email, regId and the other user
        // fields; checkStoreVersion calls email.equals, which relies on the N/A default set here.
        loadUserPreferences();
        loadLikes();
        setupThumbUpButton();
        setupThumbDownButton();
        registerReceivers();
        // Clears rows left at msgstatus 0 by sends that never finished before this screen opened.
        deletePendingMessages();
        loadBackground();
        setupBillingClient();
        setupAutoScrollSwitch();
        // Starts this session's emoji repeat count at 0.
        resetEmojiCounter();
        // check if the user paid for no ads
        subscriptionPrefs = getSharedPreferences("myCurrentSubscriptions", MODE_PRIVATE);
        boolean noAdsPurchase = subscriptionPrefs.getBoolean("noads", false);
        // A second consent read and ad load when no-ads was not bought; the SDK init callback
        // above also starts one.
        if (!noAdsPurchase) {
            loadAdConsent();
        }
        showPolicyOnFirstLaunch();
        checkStoreVersion();
    }
    /**
     * Zeroes the per-post emoji repeat counter at every creation but keeps the stored last emoji,
     * so sending that same emoji first in a new session counts 1 instead of adding to the old
     * count.
     */
    public final void resetEmojiCounter() {

        SharedPreferences pref = getSharedPreferences("mypostmsgs", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(postId + "emocounter", 0);
        editor.apply();
    }
    /**
     * Applies the saved background: the N/A value, which is also the default, means the
     * chatBackground colour; any other value is taken as an image file path for
     * setBackgroundImage.
     */
    public final void loadBackground() {

        try {
            SharedPreferences sP = getSharedPreferences("myBackgroundsSP", MODE_PRIVATE);
            String premBg = sP.getString("RC_PA_BG_Image", "N/A");
            if (premBg.equals("N/A")) {
                backgroundLayout = (LinearLayout) findViewById(R.id.postActivityBackgroundLinearLayout);
                backgroundLayout.setBackgroundColor(getResources().getColor(R.color.chatBackground));
            } else {
                setBackgroundImage(premBg);
            }
        } catch (Exception e) {
        }

    }
    /**
     * Loads the image file at imagePath as the layout background, sized to the layout after it has
     * been measured.
     */
    public final void setBackgroundImage(final String imagePath) {
        try {
            backgroundLayout = (LinearLayout) findViewById(R.id.postActivityBackgroundLinearLayout);
            ViewTreeObserver vto = backgroundLayout.getViewTreeObserver();
            // Width and height are 0 before the first layout pass, so the load waits for a global
            // layout callback to read the real sizes.
            vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final int menuHeight = backgroundLayout.getHeight();
                    final int w = backgroundLayout.getWidth();
                    File imgFile = new File(imagePath);
                    // load image into background
                    Glide.with(getApplicationContext())
                            .asBitmap()
                            .load(imgFile)
                            .apply(RequestOptions.skipMemoryCacheOf(true))
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                            .into(new CustomTarget<Bitmap>(w, menuHeight) {

                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    backgroundLayout.setBackground(new BitmapDrawable(getResources(), resource));
                                }

                                @Override
                                public void onLoadCleared(Drawable placeholder) {

                                }
                            });

                    // Removing the listener makes the load run once instead of on every later
                    // layout change.
                    backgroundLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } catch (Exception ex) {

        }

    }

    /**
     * Passes the switch state to the message fragment; if the fragment lookup or call throws, a
     * wait toast is shown and the switch is put back to its previous state.
     */
    public final void setupAutoScrollSwitch() {
        autoScrollSwitch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoScrollSwitch.isChecked()) {
                    try {
                        MessagesFragmentPost msgFR = (MessagesFragmentPost) getSupportFragmentManager().findFragmentById(R.id.msg_list_fr_room_user);
                        // With no fragment found yet, the switch keeps its new state but no
                        // fragment is told to scroll.
                        if (msgFR != null) {
                            msgFR.setScrollToBottom(true);
                            newMsgsPrompt.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Toast.makeText(PostActivity.this, R.string.pleaseWaitForLoading, Toast.LENGTH_SHORT).show();
                        autoScrollSwitch.setChecked(false);
                    }
                } else {
                    try {
                        MessagesFragmentPost msgFR = (MessagesFragmentPost) getSupportFragmentManager().findFragmentById(R.id.msg_list_fr_room_user);
                        if (msgFR != null) {
                            msgFR.setScrollToBottom(false);
                        }

                    } catch (Exception e) {
                        Toast.makeText(PostActivity.this, R.string.pleaseWaitForLoading, Toast.LENGTH_SHORT).show();
                        autoScrollSwitch.setChecked(true);
                    }
                }
            }
        });
    }
    /**
     * Builds the billing client with a purchase listener that consumes and verifies each new
     * purchase, then connects; on a successful connection, leftover owned purchases are consumed
     * as well.
     */
    public final void setupBillingClient() {
        billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult,
                                           List<Purchase> purchases) {
                // Code 0 is BillingResponseCode.OK and 1 is USER_CANCELED; every other code, and
                // OK with a null list, hides the purchase dialog and shows the same toast.
                if (billingResult.getResponseCode() == 0
                        && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == 1) {
                    // the user canceled the purchase
                    hidePurchaseDialog();
                    Toast.makeText(PostActivity.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                } else {
                    // Handle any other error codes.
                    hidePurchaseDialog();
                    Toast.makeText(PostActivity.this, R.string.purchaseNotDone, Toast.LENGTH_SHORT).show();
                }
            }
        }).enablePendingPurchases().build();
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        // The BillingClient is ready. You can query purchases here.
                        queryPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
    }
    /**
     * Reads the locally cached in-app purchases and, for each whose first SKU is a credit SKU,
     * consumes it and then verifies it with the server, so a credit purchase left unconsumed by an
     * interrupted flow is credited on the next start.
     */
    public final void consumeOwnedPurchases() {

        // queryPurchases answers from the Play Store app's local purchase cache without waiting
        // for a network round trip.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
        boolean b = false;

        if (billingClient != null
                && purchasesResult.getResponseCode() == 0
                && purchasesResult.getPurchasesList() != null) {
            b = true;
        }

        // An unavailable or empty list leaves nothing to consume.
        if (b && purchasesResult.getPurchasesList().size() > 0) {
            for (final Purchase purchase : purchasesResult.getPurchasesList()) {
                try {
                    if (Arrays.asList(skuIds).contains(purchase.getSkus().get(0))) {
                        ConsumeParams consumeParams =
                                ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        ConsumeResponseListener listener = new ConsumeResponseListener() {

                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                                if (billingResult.getResponseCode() == 0) {
                                    // Verification and crediting happen only after a successful
                                    // consume, which also makes the SKU purchasable again.
                                    verifyPurchase(purchase);
                                }
                            }
                        };
                        billingClient.consumeAsync(consumeParams, listener);
                    }
                } catch (Exception ex) {
                    hidePurchaseDialog();
                    showError(PostActivity.this.getString(R.string.plzRestartTheApp));
                }

            }
        }

    }
    /**
     * Handles one purchase from the listener: a credit SKU is consumed and then verified, while
     * any other SKU is left untouched and the purchase dialog stays as it is.
     */
    public final void handlePurchase(final Purchase purchase) {
        if (billingClient == null) {
            Toast.makeText(PostActivity.this, R.string.Alrt_IabBilling_Setup_Failed, Toast.LENGTH_LONG).show();
            hidePurchaseDialog();
            return;
        }
        if (Arrays.asList(skuIds).contains(purchase.getSkus().get(0))) {
            try {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        if (billingResult.getResponseCode() == 0) {
                            verifyPurchase(purchase);
                        }
                    }
                };
                billingClient.consumeAsync(consumeParams, listener);
            } catch (Exception ex) {
                hidePurchaseDialog();
                showError(PostActivity.this.getString(R.string.plzRestartTheApp));
            }

        }


    }
    /**
     * Posts the purchase's original JSON and signature to the server; credit is added only when
     * the server reports success, returns the same purchase token and the purchase is in the
     * purchased state.
     */
    public final void verifyPurchase(final Purchase purchase) {

        RequestQueue requestQueue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        Request verTransRequest = new StringRequest
                (1, "https://backend.example/gcm_server_php/verifyNew.php", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        // These defaults make any missing or unparsable field end as a failure.
                        String status = "fail";
                        String serverPurchaserToken = " ";
                        String finalPurchaseToken = " ";

                        try {
                            // Drops anything before the first [ so the array parses even with
                            // leading output; with no [ at all, indexOf gives -1, substring throws
                            // and the result counts as a failure.
                            response = response.substring(response.indexOf("["));
                            JSONArray arrayData = new JSONArray(response);
                            JSONObject jsonobject = arrayData.getJSONObject(0);
                            status = jsonobject.getString("status");
                            serverPurchaserToken = jsonobject.getString("purchaserToken");
                            // The original purchase JSON is what addCredit later sends to the
                            // server.
                            finalPurchaseToken = purchase.getOriginalJson();
                        } catch (Exception ex) {
                            status = "fail";
                            finalPurchaseToken = " ";
                        }
                        // the server status only counts for purchases in the purchased state
                        if (!checkPurchaseState(purchase)) {
                            status = "fail";
                        }
                        // Both checks are needed: a success status with a different purchaserToken
                        // still ends in the failure toast.
                        if (status.equals("success") && serverPurchaserToken.equals(purchase.getPurchaseToken())) {

                            // Example: credit_ten_roomaudio_en matches skuIds[1] and adds 10 audio
                            // credits with the ten-credit success text.
                            if (purchase.getSkus().get(0).equals(skuIds[0])) {
                                addCredit(5, "no_of_audio_room", finalPurchaseToken, getResources().getString(R.string.success_add_Five_RoomAudio_dialog));
                            } else if (purchase.getSkus().get(0).equals(skuIds[1])) {
                                addCredit(10, "no_of_audio_room", finalPurchaseToken, getResources().getString(R.string.success_add_ten_RoomAudio_dialog));
                            } else if (purchase.getSkus().get(0).equals(skuIds[2])) {
                                addCredit(15, "no_of_audio_room", finalPurchaseToken, getResources().getString(R.string.success_add_fifteen_RoomAudio_dialog));
                            }
                        } else {
                            hidePurchaseDialog();
                            Toast.makeText(PostActivity.this, R.string.Alrt_IabBilling_Setup_Failed, Toast.LENGTH_LONG).show();
                        }
                        // Reached on every reply path, so the purchase dialog closes whether or
                        // not credit was added.
                        hidePurchaseDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hidePurchaseDialog();
                Toast.makeText(PostActivity.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("myResponseData", purchase.getOriginalJson());
                params.put("mySignature", purchase.getSignature());
                return params;
            }
        };
        // Same single retry with a doubled timeout as the audio upload; the reply is not cached.
        verTransRequest.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs,
                1,
                1.0F));
        verTransRequest.setShouldCache(false);
        requestQueue.add(verTransRequest);
    }
    /**
     * Used by verifyPurchase to reject purchases that are pending or in an unknown state even when
     * the server reports success.
     */
    public final boolean checkPurchaseState(Purchase purchase) {
        // 1 is the purchased state
        return purchase.getPurchaseState() == 1;
    }
    /**
     * Asks the server to add amount credits of credit_type; the reply text is taken as the new
     * total and shown in the matching credit label, followed by the success dialog.
     */
    public final void addCredit(final int amount, final String credit_type, final String purchaserToken, final String SuccessDIAGMessage) {
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://backend.example/gcm_server_php/AddVids.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        switch (credit_type) {
                            case "no_of_audio_room":
                                audioCreditText.setVisibility(View.VISIBLE);
                                // Example: a reply of 15 shows the audio credit label followed by
                                // :15.
                                audioCreditText.setText(getResources().getString(R.string.textView_RoomAudio_you_have) + ":" + response);

                                break;
                            case "no_of_images_room":
                                imagesCreditText.setVisibility(View.VISIBLE);
                                imagesCreditText.setText(getResources().getString(R.string.textView_ImagesToSend) + ":" + response);
                                break;
                        }
                        // The success dialog appears even when credit_type matches neither label.
                        showMessage(SuccessDIAGMessage);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // A failed credit request only shows a retry message; the purchase
                                // was already consumed before this call.
                                showMessage(getString(R.string.pleaseTryAgain));
                            }
                        });

                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("sub_email", email);
                params.put("NoOfCredit", String.valueOf(amount));
                params.put("credit_type", credit_type);
                params.put("versionCode", String.valueOf(versionCode));
                params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                // Sends purchaserToken, which verifyPurchase fills with the purchase's original
                // JSON, under originalJson.
                params.put("originalJson", purchaserToken);
                return params;
            }

        });
    }

    /*
     * Blocks sending when the feature flag is on and the app was not installed from the Play Store.
     * */
    public final void checkStoreVersion() {
        // A flag value of 1 turns the check on; when the install source check fails,
        // sendingAllowed turns false, which sendMessage, checkAudioCredit and showEmojiDialog
        // test, and the dialog then closes the activity. The check is skipped when email equals
        // one fixed string.
        if (GCMIntentService.audioFeatureEnabled == 1) {
            if (!AppUtils.isInstalledFromPlayStore(PostActivity.this)

                    && !email.equals("SksxQVZLSS9ZcnprYUFkd0hoNzZtbWp0UnRxMzE0akh6NnBNNUxhVnVzZz0=")

            ) {
                sendingAllowed = false;
                showStoreVersionDialog(getString(R.string.plzUsePlayStoreVersion));
            }
        }
    }
    /*
     * Shows a dialog that closes the activity when confirmed */
    public final void showStoreVersionDialog(final String message) {
        // Uses MyDialogTheme with the connection-error title; with no cancel path and a single
        // button, the only way out is closing the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(PostActivity.this, R.style.MyDialogTheme);
        builder.setMessage(message)
                .setTitle(getResources().getString(R.string.Alrt_ConnectionError_Header))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Fetches the post by id, saves its media under the app's external files directory, updates
     * the offline and userPost tables and redraws the header; missing data, a parse error or a
     * write error shows the failure toast.
     */
    public final void downloadPost(final String postID) {
        // The wait dialog appears only for a known image post; the -1 type of a post opened from a
        // notification shows none.
        if (this.postType.equals("0")) {
            downloadDialog = new ProgressDialog(this);
            downloadDialog.setTitle(getResources().getString(R.string.downloadmeia));
            downloadDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
            // Cancelable, so the user may close the dialog while the request still runs; the reply
            // handlers check isShowing before dismissing.
            downloadDialog.setCancelable(true);
            downloadDialog.setIndeterminate(true);
            downloadDialog.show();
        }
        RequestQueue dicGoQue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        // The id travels in the query string of a GET request.
        String php = "https://backend.example/gcm_server_php/user_getPostInfoDevRat.php?postID=" + postID;
        Request request = new StringRequest(Request.Method.GET, php,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (downloadDialog != null && downloadDialog.isShowing()) {
                            downloadDialog.dismiss();
                        }
                        try {
                            // A null or empty reply shows the failure toast and leaves every field
                            // as it was.
                            if (response == null) {
                                Toast.makeText(PostActivity.this, R.string.failToLoadPost, Toast.LENGTH_LONG).show();
                            } else {
                                if (!TextUtils.isEmpty(response)) {
                                    // Skips any text before the JSON array, as verifyPurchase
                                    // does.
                                    response = response.substring(response.indexOf("["));
                                    JSONArray arrayData = new JSONArray(response);
                                    JSONObject jsonobject = arrayData.getJSONObject(0);
                                    String postIcon = jsonobject.getString("image_base64");
                                    postName = jsonobject.getString("postname");
                                    postDesc = jsonobject.getString("postdesc");
                                    postOwner = jsonobject.getString("postowner");
                                    postType = jsonobject.getString("posttype");
                                    // Re-encodes the name's characters as CP1252 bytes and decodes
                                    // them as UTF-8, undoing UTF-8 text that was read one byte per
                                    // character: é arriving as Ã© (bytes C3 A9) becomes é again.
                                    posterName = new String(jsonobject.getString("name").getBytes("CP1252"), "UTF-8");
                                    posterRank = jsonobject.getString("rank");
                                    posterActivity = jsonobject.getString("activitylevel");
                                    posterDeviceId = jsonobject.getString("device_id");
                                    postRate = jsonobject.getString("postrate");

                                    // An image field of one character or less counts as no media:
                                    // nothing is written or stored and the failure toast shows.
                                    if (postIcon.length() > 1) {
                                        File mediaFile = null;
                                        // Type 1 is written as post_ plus the id plus .mp4 under
                                        // Movies and type 0 as the same name with .jpg under
                                        // Pictures; any other type writes nothing and mediaPath
                                        // keeps its earlier value.
                                        switch (Integer.parseInt(postType)) {
                                            case 1:
                                                mediaFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/post_" + postID + ".mp4");
                                                // An existing file from an earlier download is
                                                // deleted before the new bytes are written.
                                                if (mediaFile.exists()) {
                                                    mediaFile.delete();
                                                }
                                                byte[] decodedString = Base64.decode(postIcon, Base64.DEFAULT);
                                                FileOutputStream fos = new FileOutputStream(mediaFile);
                                                fos.write(decodedString);
                                                fos.close();
                                                // mediaPath now points at the new file, which
                                                // updatePostHeader and the image tap handler read.
                                                mediaPath = mediaFile.getAbsolutePath();
                                                break;
                                            case 0:
                                                mediaFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/post_" + postID + ".jpg");
                                                if (mediaFile.exists()) {
                                                    mediaFile.delete();
                                                }
                                                byte[] decodedString1 = Base64.decode(postIcon, Base64.DEFAULT);
                                                FileOutputStream fos1 = new FileOutputStream(mediaFile);
                                                fos1.write(decodedString1);
                                                fos1.close();
                                                mediaPath = mediaFile.getAbsolutePath();
                                                break;
                                        }

                                        ContentValues values = new ContentValues();
                                        values.put("iconpath", mediaPath);
                                        // The offline post table only receives the new media path.
                                        getContentResolver().update(DataProvider.offlineUserPostUri, values, "postid=?", new String[]{postID});
                                        Cursor cursor = getContentResolver().query(DataProvider.userPostUri,
                                                null,
                                                "postid = ?",
                                                new String[]{postID}, null);
                                        // Both branches store the same fields; an existing row is
                                        // deleted first, so the table ends with exactly one row
                                        // for this post.
                                        if (!cursor.moveToFirst()) {
                                            ContentValues values1 = new ContentValues();
                                            values1.put("postid", postID);
                                            values1.put("iconpath", mediaPath);
                                            values1.put("postdesc", postDesc);
                                            values1.put("postname", postName);
                                            values1.put("owneremail", postOwner);
                                            values1.put("posttype", postType);
                                            values1.put("postername", posterName);
                                            values1.put("posterrank", posterRank);
                                            values1.put("posteractivity", posterActivity);
                                            values1.put("device_id", posterDeviceId);
                                            values1.put("postrating", postRate);
                                            getContentResolver().insert(DataProvider.userPostUri, values1);
                                        } else {
                                            getContentResolver().delete(DataProvider.userPostUri, "postid = ? ", new String[]{postID});
                                            ContentValues values1 = new ContentValues();
                                            values1.put("postid", postID);
                                            values1.put("iconpath", mediaPath);
                                            values1.put("postdesc", postDesc);
                                            values1.put("owneremail", postOwner);
                                            values1.put("postname", postName);
                                            values1.put("posttype", postType);
                                            values1.put("postername", posterName);
                                            values1.put("posterrank", posterRank);
                                            values1.put("posteractivity", posterActivity);
                                            values1.put("device_id", posterDeviceId);
                                            values1.put("postrating", postRate);
                                            getContentResolver().insert(DataProvider.userPostUri, values1);
                                        }
                                        cursor.close();
                                        // Redraws the title, image and text from the fields just
                                        // set.
                                        updatePostHeader();
                                    } else {
                                        Toast.makeText(PostActivity.this, R.string.failToLoadPost, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(PostActivity.this, R.string.failToLoadPost, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception e) {
                            Toast.makeText(PostActivity.this, R.string.failToLoadPost, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure after the single retry closes the dialog and shows the failure
                // toast.
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                }
                Toast.makeText(PostActivity.this, R.string.failToLoadPost, Toast.LENGTH_LONG).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs,
                1,
                1.0F));
        request.setShouldCache(false);
        dicGoQue.add(request);
    }
    /**
     * Deletes, on a background thread so the UI thread does not wait for the provider, this post's
     * rows whose type is one of the listed ordinals and whose msgstatus is still 0; the send paths
     * set 1 only on server success.
     */
    public final void deletePendingMessages() {
        // delete all unsent messages of this post
        new Thread(new Runnable() {
            public void run() {
                getContentResolver().delete(DataProvider.postMessagesUri, "(roomid = ? )  AND type in (1,3,5,7,9) AND msgstatus = 0 ", new String[]{postId});
            }
        }).start();
    }
    /**
     * Copies the user's profile from myPref into fields; a missing key gives N/A, or 0 for rank
     * and activity level, so none of these fields is null after this call.
     */
    public final void loadUserPreferences() {
        SharedPreferences prefs = getSharedPreferences("myPref", MODE_PRIVATE);
        nickName = prefs.getString("nickName", "N/A");
        age = prefs.getString("age", "N/A");
        gender = prefs.getString("gender", "N/A");
        email = prefs.getString("email", "N/A");
        regId = prefs.getString("regid", "N/A");
        locLong = prefs.getString("LocLong", "N/A");
        locLat = prefs.getString("LocLat", "N/A");
        avatar = prefs.getString("avatar", "N/A");
        rank = prefs.getString("rank", "0");
        activityLevel = prefs.getString("activitylevel", "0");
        deviceId = prefs.getString("deviceid", "N/A");
    }
    /*
     * Shows the policy screen on the first launch */
    public final void showPolicyOnFirstLaunch() {
        // getPreferences is private to this activity; the flag is written before the policy screen
        // opens, so the screen shows only once even if the user leaves it at once.
        SharedPreferences prefs = getPreferences(PostActivity.MODE_PRIVATE);
        boolean isFirst = prefs.getBoolean("firstLaunchplicypost", true);
        if (isFirst) {
            prefs.edit().putBoolean("firstLaunchplicypost", false).apply();
            Intent MessFR = new Intent(PostActivity.this, Policy_Activity_CRA.class);
            startActivity(MessFR);
        }
    }
    /**
     * Registers the new-message, registration-id and block receivers; unregisterReceivers must
     * remove the same three.
     */
    public final void registerReceivers() {
        registerAppReceiver(newMessageReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_ACTION_POST_ACTIVITY"));
        registerAppReceiver(regIdReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_UPDATE_REGID_TO_POST"));
        registerAppReceiver(blockReceiver,
                new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_BLOCK_FROM_CHAT_POST"));
    }
    // These broadcasts come from this app only. From API 33 a receiver must say so; the flag does
    // not exist before, so older versions require a signature permission that only this app holds.
    public final void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }
    /**
     * Redraws the title, header image, poster name and description from the current fields; an
     * exception, such as from a missing action bar, stops the redraw part way and is swallowed.
     */
    public void updatePostHeader() {
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            // An empty or null post name keeps whatever title was shown before.
            if (postName != null && !TextUtils.isEmpty(postName)) {
                getSupportActionBar().setTitle(postName + "");
            }

            // The image appears only when mediaPath names an existing file; centre-crop fills the
            // view, and skipping both caches makes a re-downloaded file at the same path show its
            // new content.
            if (mediaPath != null && !TextUtils.isEmpty(mediaPath)) {
                File imgFile = new File(mediaPath);
                if (imgFile.exists()) {
                    Glide.with(getApplicationContext())
                            .load(imgFile)
                            .apply(RequestOptions.centerCropTransform())
                            .apply(RequestOptions.skipMemoryCacheOf(true))
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                            .into(mediaImage);
                }
            }
            posterNameText.setText(posterName + " ");
            // An empty description shows the post name instead.
            if (!TextUtils.isEmpty(postDesc)) {
                postDescText.setText(postDesc + " ");
            } else {
                postDescText.setText(postName);
            }

            getSupportActionBar().setDisplayUseLogoEnabled(true);
        } catch (Exception ex) {

        }
    }
    /**
     * Answers the fragment listener with the id of this post.
     */
    @Override
    public String getRoomId() {
        return postId;
    }
    /**
     * Cancelable, so the user can close it while the billing flow is slow; hidePurchaseDialog
     * copes with a dialog already closed.
     */
    public final void showPurchaseDialog() {
        purchaseDialog = new ProgressDialog(this);
        purchaseDialog.setTitle(getResources().getString(R.string.purchaseInProgress));
        purchaseDialog.setMessage(getResources().getString(R.string.purchaseInProgressMessage));
        purchaseDialog.setCancelable(true);
        purchaseDialog.setIndeterminate(true);
        purchaseDialog.show();
    }
    /**
     * Does nothing when no dialog is showing, so the repeated calls from several paths of one
     * purchase do no harm.
     */
    public final void hidePurchaseDialog() {
        if (purchaseDialog != null && purchaseDialog.isShowing()) {
            purchaseDialog.dismiss();
            purchaseDialog = null;
        }
    }
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * which the try block in onDestroy absorbs.
     */
    public final void unregisterReceivers() {
        this.unregisterReceiver(newMessageReceiver);
        this.unregisterReceiver(regIdReceiver);
        this.unregisterReceiver(blockReceiver);
    }
    /**
     * Unregisters receivers, ends the billing connection, dismisses any open dialogs so no window
     * outlives the activity, and marks the post logged out; an exception at one step skips the
     * later steps, but super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceivers();
            if (billingClient != null) {
                billingClient.endConnection();
                billingClient = null;
            }
            if (purchaseDialog != null && purchaseDialog.isShowing()) {
                purchaseDialog.dismiss();
                purchaseDialog = null;
            }
            if (recaptchaDialog != null && recaptchaDialog.isShowing()) {
                recaptchaDialog.dismiss();
                recaptchaDialog = null;
            }
            if (downloadDialog != null && downloadDialog.isShowing()) {
                downloadDialog.dismiss();
                downloadDialog = null;
            }
            ContentValues values = new ContentValues();
            values.put("logedin", "0");
            // Mirrors the logedin value of 1 written in onCreate and by the menu handlers.
            getContentResolver().update(DataProvider.postLoginUri, values, "roomid = ?", new String[]{postId});
        } catch (Exception ex) {

        }
        super.onDestroy();
    }
    /**
     * RECAPTCHA VERIFICATION PROCESS
     */
    public final void startRecaptcha() {
        // Both reCAPTCHA keys are kept encoded in string resources and decoded through
        // AppUtils.decodeKey before use.
        String siteKey = AppUtils.decodeKey(getString(R.string.recaptchaSiteKey));
        Task<SafetyNetApi.RecaptchaTokenResponse> recaptchaTask = SafetyNet.getClient(PostActivity.this).verifyWithRecaptcha(siteKey);
        // Cancelling the challenge finishes the activity; the listeners are scoped to this
        // activity, so they are removed when it stops.
        recaptchaTask.addOnCanceledListener(this, new OnCanceledListener() {
            @Override
            public void onCanceled() {
                finish();
            }
        })
                .addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                        String userResponseToken = response.getTokenResult();
                        // An empty token does nothing, leaving the user on the screen without the
                        // message having been sent.
                        if (!userResponseToken.isEmpty()) {
                            String sitekres = AppUtils.decodeKey(getString(R.string.recaptchaSecrecKey));
                            verifyRecaptcha(sitekres, userResponseToken);
                        }
                    }
                })
                .addOnFailureListener(this,
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // Both branches show the same timeout toast and close the
                                // activity.
                                if (e instanceof ApiException) {
                                    ApiException apiException = (ApiException) e;
                                    apiException.getStatusCode();
                                    Toast.makeText(PostActivity.this, R.string.errortimeout, Toast.LENGTH_LONG).show();
                                    finish();
                                } else {
                                    Toast.makeText(PostActivity.this, R.string.errortimeout, Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            }
                        });
    }
    /**
     * Sends firstWeb as the secret and finalWeb as the response token to reCAPTCHA siteverify; a
     * passed check shows a warning toast, a failed one reports the device for repeated messages
     * and closes the activity.
     */
    public void verifyRecaptcha(final String firstWeb, final String finalWeb) {
        recaptchaDialog = new ProgressDialog(this);
        recaptchaDialog.setTitle(getResources().getString(R.string.verifyRecaptchaPDText));
        recaptchaDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
        recaptchaDialog.setCancelable(false);
        recaptchaDialog.setIndeterminate(true);
        recaptchaDialog.show();
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://www.google.com/recaptcha/api/siteverify",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String result) {
                        // The dialog is dismissed before parsing, so it closes whichever branch
                        // follows.
                        if (recaptchaDialog != null && recaptchaDialog.isShowing()) {
                            recaptchaDialog.dismiss();
                        }
                        // success means the user passed the captcha; otherwise the device gets blocked
                        String succ = "false";
                        try {
                            JSONObject json = new JSONObject(result);
                            succ = json.getString("success");
                            // Passing the check leaves the repeat counter unchanged, so the next
                            // identical message starts the check again.
                            if (succ.equals("true")) {
                                Toast.makeText(PostActivity.this, R.string.pleaseStopRepeatMsgs, Toast.LENGTH_LONG).show();
                            } else {
                                // The report carries blockstatus 1 with the user's email, regId
                                // and deviceId; the activity closes whatever the reply.
                                NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://backend.example/gcm_server_php/block_in_rc_deviceid.php",
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(final String response) {
                                                finish();
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                finish();
                                            }
                                        }
                                ) {
                                    @Override
                                    public Map<String, String> getParams() {
                                        Map<String, String> params = new HashMap<>();
                                        params.put("blockeremail", "Repeatingmessages");
                                        params.put("email", email);
                                        params.put("regid", regId);
                                        params.put("blockstatus", "1");
                                        params.put("deviceid", deviceId);
                                        return params;
                                    }
                                });

                            }
                        } catch (Exception ex) {
                            // A reply that is not JSON or lacks the success key also closes the
                            // activity.
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The activity closes only while the dialog is still showing.
                        if (recaptchaDialog != null && recaptchaDialog.isShowing()) {
                            recaptchaDialog.dismiss();
                            finish();
                        }
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("secret", firstWeb);
                params.put("response", finalWeb);
                return params;
            }
        });
    }
    /**
     * The neutral button has no listener, so tapping it only closes the dialog.
     */
    public void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton(getString(R.string.OK), null);
        builder.create().show();
    }
    /**
     * Prefixes Error: and shows the result in the same plain dialog.
     */
    public void showError(String message) {
        showMessage("Error: " + message);
    }
    /**
     * The null check covers calls made before onCreate has looked the view up.
     */
    public void hideNewMsgsPrompt() {
        if (newMsgsPrompt != null) {
            newMsgsPrompt.setVisibility(View.GONE);
        }
    }
    /**
     * Counts successful sends in the interstitialAdBroadcast preferences and shows the
     * interstitial once the count reaches GCMIntentService.cleanRoomNotifyDefault; the count
     * returns to 0 only when an ad is actually shown.
     */
    public final void countBroadcastForAd() {
        subscriptionPrefs = getSharedPreferences("myCurrentSubscriptions", MODE_PRIVATE);
        boolean noAdsPurchase = subscriptionPrefs.getBoolean("noads", false);
        if (!noAdsPurchase) {
            SharedPreferences roomInterstialAdCounter = getSharedPreferences("interstitialAdBroadcast", MODE_PRIVATE);
            SharedPreferences.Editor editor = roomInterstialAdCounter.edit();
            long broadcastCount = roomInterstialAdCounter.getLong("myBroadcastCount", 0) + 1;
            editor.putLong("myBroadcastCount", broadcastCount);
            // Example with a threshold of 3: sends 1 and 2 only count, and on send 3 a loaded ad
            // shows and the count returns to 0; with no ad loaded the count goes on to 4, 5 and so
            // on, and the first send after an ad has loaded shows it.
            if (broadcastCount >= GCMIntentService.cleanRoomNotifyDefault) {
                // show the interstitial
                if (interstitialAd != null) {
                    editor.putLong("myBroadcastCount", 0);
                    interstitialAd.show(this);
                }
            } else {
                // load the interstitial again
                if (interstitialAd == null) {
                    loadInterstitialAd();
                }

            }
            // One apply writes either the incremented count or the reset 0.
            editor.apply();
        }
    }
    /**
     * Outside the EEA, or inside it with personalised consent, ads are personalised; only an
     * in-EEA user who declined gets non-personalised ones. Both flags default to true, so missing
     * consent data means personalised ads.
     */
    public final void loadAdConsent() {
        SharedPreferences adsResult = getSharedPreferences("sharedprefads", MODE_PRIVATE);
        if (adsResult.getBoolean("notInEEA", true)) {
            nonPersonalizedAds = false;
        } else {
            if (adsResult.getBoolean("personalizedAds", true)) {
                nonPersonalizedAds = false;
            } else {
                // non-personalized ads
                nonPersonalizedAds = true;
            }
        }
        loadInterstitialAd();
    }
    /**
     * Clears the current ad, builds a request that carries the npa extra when non-personalised ads
     * are needed, and loads an interstitial that is stored on success and reloaded after it is
     * dismissed or fails to show.
     */
    public final void loadInterstitialAd() {
        interstitialAd = null;
        AdRequest adRequest;
        if (nonPersonalizedAds) {
            Bundle extras = new Bundle();
            // npa set to 1 is the AdMob network extra that asks for non-personalised ads.
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        // The ad unit id comes from a string resource.
        InterstitialAd.load(this, getString(R.string.interstitial_randomchat_adID)
                , adRequest, new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdLoaded(InterstitialAd loadedAd) {
                        // The reference stays null until an ad is loaded.
                        interstitialAd = loadedAd;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                interstitialAd = null;
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                interstitialAd = null;
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Cleared as soon as it shows so countBroadcastForAd cannot show
                                // the same ad twice; the next load starts on dismissal.
                                interstitialAd = null;

                            }
                        });
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // A failed load leaves no ad; the next countBroadcastForAd below the
                        // threshold starts another load.
                        interstitialAd = null;
                    }
                });
    }
    /**
     * Shows the elapsed recording time in a text view.
     */
    public class ElapsedTimer extends CountDownTimer {

        /**
         * Target view that receives the elapsed time on each tick.
         */
        TextView timerTextView;

        // milliseconds since epoch
        private long startTime = 0;

        /**
         * The start time is taken at construction, so elapsed time counts from here;
         * startRecording calls start right after building the timer.
         */
        public ElapsedTimer(TextView textViewToSet, long interval) {
            // A countdown so long that it never finishes in practice; halving Long.MAX_VALUE
            // leaves room for CountDownTimer to add the current uptime without overflowing a long.
            super(Long.MAX_VALUE / 2, interval);
            this.timerTextView = textViewToSet;
            this.startTime = System.currentTimeMillis();


        }

        /**
         * Stops the ticks; startTime stays as it was.
         */
        public void reset() {
            cancel();
        }

        /**
         * Empty because the countdown is too long for onFinish to be reached.
         */
        @Override
        public void onFinish() {
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Formats wall-clock time since construction as mm:ss: 75000 ms gives 1 minute and 75
            // - 60 = 15 seconds, shown as 01:15; the 60-second recording cap ends at 01:00.
            long millis = System.currentTimeMillis() - startTime;
            String time = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millis),
                    TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
            timerTextView.setText(time);

        }

    }
    /**
     * Hides the status and navigation bars around the player with sticky immersive behaviour:
     * through the player view's insets controller on API 30 and later, through system UI flags on
     * the player view before that.
     */
    @SuppressLint("InlinedApi")
    public final void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = playerView.getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // Hide the status bars
            playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );

        }

    }
    /**
     * Inflates the post menu and sets the keep-login and notification check marks from this post's
     * login row.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_post, menu);
        MenuItem keepig = menu.findItem(R.id.menu_userroomactivity_keepmelogin);
        loadKeepLoginState(keepig);
        MenuItem notif = menu.findItem(R.id.menu_userroomactivity_Notification);
        loadNotificationState(notif);
        return true;
    }
    /**
     * Replaces this post's login row with one holding the new notificationstatus, keeping its
     * keeplogin value and setting logedin to 1.
     */
    public final void setNotificationStatus(final int notificationStatus) {
        try {
            Cursor cusror = getContentResolver().query(DataProvider.postLoginUri, null, "roomid = ?", new String[]{postId}, null);
            if (cusror.moveToFirst()) {

                // Read before the delete because the row is gone afterwards.
                String keepMeLoginState = cusror.getString(cusror.getColumnIndex("keeplogin"));
                // delete the entry
                getContentResolver().delete(DataProvider.postLoginUri, "roomid = ? ", new String[]{postId});


                // add it again with the new notification state
                ContentValues values = new ContentValues();
                values.put("roomid", postId);
                values.put("logedin", "1");
                values.put("keeplogin", "" + keepMeLoginState);
                values.put("notificationstatus", "" + notificationStatus);
                getContentResolver().insert(DataProvider.postLoginUri, values);


            } else {
                ContentValues values = new ContentValues();
                values.put("roomid", postId);
                values.put("logedin", "1");
                values.put("keeplogin", "1");
                values.put("notificationstatus", "" + notificationStatus);
                getContentResolver().insert(DataProvider.inRoomsLoginUri, values);

            }
            cusror.close();
        } catch (Exception ex) {
        }
    }
    /**
     * Replaces this post's login row with one holding the new keeplogin value; notificationstatus
     * is read first and carried over, and logedin is set to 1.
     */
    public final void setKeepLogin(final int active) {
        // delete the entry, keeping its notificationstatus for the new one
        String notificationStatus = AppUtils.loginNotificationStatus(this, DataProvider.postLoginUri, postId);
        getContentResolver().delete(DataProvider.postLoginUri, "roomid = ? ", new String[]{postId});


        // add it again with the new keep-login state

        ContentValues values = new ContentValues();
        values.put("roomid", postId);
        values.put("logedin", "1");
        values.put("keeplogin", "" + active);
        values.put("notificationstatus", notificationStatus);
        getContentResolver().insert(DataProvider.postLoginUri, values);
    }
    /**
     * 0 unchecks and 1 checks the item; any other value leaves it as it was.
     */
    public final void setMenuItemChecked(final MenuItem notificationOnOffISVI, final int loginStatus) {
        if (loginStatus == 0) {
            notificationOnOffISVI.setChecked(false);
        } else {
            if (loginStatus == 1) {
                notificationOnOffISVI.setChecked(true);
            }
        }
    }
    /**
     * Checks the item from the stored keeplogin value; with no row, one is inserted with
     * keep-login on and the item is checked; a value that is not a number throws and is ignored,
     * leaving the item unchanged.
     */
    public final void loadKeepLoginState(final MenuItem menuToCheck) {
        try {
            Cursor cusror = getContentResolver().query(DataProvider.postLoginUri, null, "roomid = ?", new String[]{postId}, null);
            if (cusror.moveToFirst()) {
                int loginState = Integer.parseInt(cusror.getString(cusror.getColumnIndex("keeplogin")));
                setMenuItemChecked(menuToCheck, loginState);
            } else {
                ContentValues values = new ContentValues();
                values.put("roomid", postId);
                values.put("logedin", "1");
                values.put("keeplogin", "1");
                getContentResolver().insert(DataProvider.postLoginUri, values);
                setMenuItemChecked(menuToCheck, 1);

            }
            cusror.close();
        } catch (Exception ex) {
        }
    }
    /**
     * Same as loadKeepLoginState but for notificationstatus, creating a row with every setting on
     * when none exists.
     */
    public final void loadNotificationState(final MenuItem whoMeitem) {
        try {
            Cursor cusror = getContentResolver().query(DataProvider.postLoginUri, null, "roomid = ?", new String[]{postId}, null);
            if (cusror.moveToFirst()) {
                int notificationLoginState = Integer.parseInt(cusror.getString(cusror.getColumnIndex("notificationstatus")));
                setMenuItemChecked(whoMeitem, notificationLoginState);

            } else {
                ContentValues values = new ContentValues();
                values.put("roomid", postId);
                values.put("logedin", "1");
                values.put("keeplogin", "1");
                values.put("notificationstatus", "1");
                getContentResolver().insert(DataProvider.postLoginUri, values);
                setMenuItemChecked(whoMeitem, 1);
            }
            cusror.close();
        } catch (Exception ex) {
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked image is copied by copyUriToFile and its path stored under RC_PA_BG_Image.
        // loadBackground reads that key, where "N/A" means the default color.
        if (requestCode == pickImageRequestCode && resultCode == RESULT_OK && null != data) {
            Uri selectedImageUri = data.getData();
            String attached_image_path = AppUtils.copyUriToFile(this, selectedImageUri, 0, "RC_PA_BG_Image");
            SharedPreferences pref = getSharedPreferences("myBackgroundsSP", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("RC_PA_BG_Image", attached_image_path);
            editor.apply();
            // Applies the new image at once rather than waiting for the next onCreate.
            setBackgroundImage(attached_image_path);
        }
    }
    /**
     * Opens a chooser for images from the media store; the result returns to onActivityResult
     * under pickImageRequestCode.
     */
    public final void pickBackgroundImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.CA_PickPicture)), pickImageRequestCode);
    }
    /**
     * Handles menu choices: settings, the per-post notification and keep-login toggles, changing
     * or resetting the background, downloading the media again and showing the hidden media frame.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(PostActivity.this, SettingsActivity.class));
                return true;
            case R.id.menu_userroomactivity_Notification:
                // Checkable menu items do not toggle by themselves, so each handler flips the
                // check mark and stores the matching value.
                if (item.isChecked()) {
                    item.setChecked(false);
                    setNotificationStatus(0);
                } else {
                    item.setChecked(true);
                    setNotificationStatus(1);

                }

                return true;
            case R.id.menu_userroomactivity_keepmelogin:
                if (item.isChecked()) {
                    item.setChecked(false);
                    setKeepLogin(0);
                } else {

                    item.setChecked(true);
                    setKeepLogin(1);
                }
                return true;
            case R.id.menu_userroomactivity_changebackground:
                pickBackgroundImage();
                return true;
            case R.id.menu_userroomactivity_Cancelbackground:
                SharedPreferences pref = getSharedPreferences("myBackgroundsSP", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Storing N/A makes loadBackground fall back to the default colour now and on
                // later starts.
                editor.putString("RC_PA_BG_Image", "N/A");
                editor.apply();
                loadBackground();
                return true;

            case R.id.downloadmedia:
                // Downloads the post again and overwrites the stored media file.
                downloadPost(postId);
                return true;
            case R.id.showMedia:
                // Undoes the hide button, making the media frame visible again.
                mediaFrameLayout.setVisibility(View.VISIBLE);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        // Routes the three buttons registered in onCreate by view id.
        switch (v.getId()) {
            case R.id.send_btn_fr_room_user:
                // The text is read before the field is cleared; the field is cleared even when
                // sending is blocked.
                sendMessage(messageEdit.getText().toString());
                messageEdit.setText(null);
                break;
            case R.id.send_Audio_btn_fr_RAU:
                // check the audio credit first; record if there is credit, otherwise offer to buy
                checkAudioCredit();
                break;
            case R.id.send_emo_btn_fr_userroom:

                showEmojiDialog();
                break;

        }
    }
    /**
     * Posts msg unless sending is blocked, counting how many times in a row the same text is sent
     * for this post; once that count reaches GCMIntentService.maxUserEntries the message is not
     * posted and a reCAPTCHA check starts instead.
     */
    public final void sendMessage(final String msg) {
        if (!sendingAllowed) {
            Toast.makeText(PostActivity.this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences pref = getSharedPreferences("mypostmsgs", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String previoustext = pref.getString(postId, "N/A");
        if (!previoustext.equals("N/A")) {

            if (previoustext.equals(msg)) {

                // repeated messages require a captcha after too many entries
                long userCounter = pref.getLong(postId + "counter", 0) + 1;
                editor.putLong(postId + "counter", userCounter);
                editor.putString(postId, msg);
                editor.apply();
                // Example with a limit of 3: hi then hi posts both with the counter at 1 then 2; a
                // third hi makes it 3 and starts reCAPTCHA without posting; sending bye in between
                // resets the counter to 1.
                if (userCounter >= GCMIntentService.maxUserEntries) {
                    startRecaptcha();
                } else {
                    postTextMessage(msg);
                }

            } else {
                // Different text posts normally and restarts the count at 1 for the new text.
                postTextMessage(msg);
                editor.putLong(postId + "counter", 1);
                editor.putString(postId, msg);
                editor.commit();
            }


        } else {
            // No stored text yet: this is the first message for this post on this device.
            postTextMessage(msg);
            editor.putLong(postId + "counter", 1);
            editor.putString(postId, msg);
            editor.commit();

        }
    }
    /**
     * Asks the server to take one credit of credit_type and shows the returned total in the
     * matching label; errors are ignored, so the label keeps its previous value.
     */
    public final void decreaseCredit(final String credit_type) {
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://backend.example/gcm_server_php/decreseCredit.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        switch (credit_type) {
                            case "no_of_audio_room":
                                audioCreditText.setVisibility(View.VISIBLE);
                                audioCreditText.setText(getResources().getString(R.string.textView_RoomAudio_you_have) + ":" + response);
                                break;
                            case "no_of_images_room":
                                imagesCreditText.setVisibility(View.VISIBLE);
                                imagesCreditText.setText(getResources().getString(R.string.textView_ImagesToSend) + ":" + response);
                                break;
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {

                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("sub_email", email);
                params.put("credit_type", credit_type);
                return params;
            }

        });
    }
    /**
     * Asks the server for this user's audio credit: a positive count is shown and recording starts
     * after the permission check, zero or less shows 0 and offers credit packs, and a reply that
     * is not an integer or a network error shows a retry toast.
     */
    public final void checkAudioCredit() {
        if (!sendingAllowed) {
            Toast.makeText(PostActivity.this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.SyncInProgress_PD));
        progressDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(1, "https://backend.example/gcm_server_php/getCredit.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        try {
                            // The reply must be a bare integer: 3 records, 0 offers to buy, and
                            // text such as an error page throws NumberFormatException and gives
                            // the retry toast.
                            int creditValue = Integer.parseInt(response);
                            if (creditValue > 0) {
                                audioCreditText.setVisibility(View.VISIBLE);
                                audioCreditText.setText(getResources().getString(R.string.textView_RoomAudio_you_have) + ":" + creditValue);
                                startRecordingIfPermitted();
                            } else {
                                audioCreditText.setVisibility(View.VISIBLE);
                                audioCreditText.setText(getResources().getString(R.string.textView_RoomAudio_you_have) + ":" + "0");
                                showBuyAudioCreditDialog();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(PostActivity.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(PostActivity.this, R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("sub_email", email);
                params.put("credit_type", "no_of_audio_room");
                return params;
            }

        });

    }
    /**
     * Offers the three credit packs; Continue looks up the chosen SKU's details and launches the
     * Play purchase flow, whose result reaches the purchase listener set in setupBillingClient.
     */
    public final void showBuyAudioCreditDialog() {
        CharSequence[] items = {getString(R.string.choice_FiveRoomAudio),
                getString(R.string.choice_TenRoomAudio),
                getString(R.string.choice_FifteenRoomAudio)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.toViewPrice))
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            selectedSku = "credit_five_roomaudio_en";
                        } else if (which == 1) {
                            selectedSku = "credit_ten_roomaudio_en";
                        } else if (which == 2) {
                            selectedSku = "credit_fifteen_roomaudio_en";
                        }
                    }
                })
                .setPositiveButton(R.string.buy_Prompt_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (TextUtils.isEmpty(selectedSku)) {
                            selectedSku = "credit_five_roomaudio_en";
                        }
                        // The purchase dialog stays up until the purchase listener or a
                        // verification path hides it.
                        showPurchaseDialog();
                        try {
                            List<String> skuList = new ArrayList<>();
                            skuList.add(selectedSku);
                            SkuDetailsParams skuParams = SkuDetailsParams.newBuilder().setSkusList(skuList).setType("inapp").build();
                            billingClient.querySkuDetailsAsync(skuParams, new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    // The flow launches only when exactly one SKU details entry
                                    // comes back for the one requested SKU; otherwise nothing
                                    // further happens in this callback.
                                    if (billingResult.getResponseCode() == 0 && skuDetailsList != null && skuDetailsList.size() == 1) {
                                        SkuDetails skuDetails = skuDetailsList.get(0);
                                        BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                                        billingClient.launchBillingFlow(PostActivity.this, flowParams.build());
                                    }
                                }
                            });
                        } catch (Exception e) {
                            hidePurchaseDialog();
                            showError(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                        }
                    }
                })
                .setNegativeButton(R.string.buy_Prompt_Cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
    }
    /**
     * Shows a grid of AppUtils.emojis in a dialog; a tap sends that emoji's position and closes
     * the dialog, unless sending is blocked.
     */
    public final void showEmojiDialog() {

        if (!sendingAllowed) {
            Toast.makeText(PostActivity.this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }
        LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View myview = inflate.inflate(R.layout.emoji_gridview, (ViewGroup) findViewById(R.id.layout_root));
        final GridView gview = (GridView) myview.findViewById(R.id.myemojigridview);
        EmojiAdapter emAz = new EmojiAdapter(this, AppUtils.emojis);
        gview.setAdapter(emAz);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setView(myview);
        adb.setCancelable(true);
        emojiDialog = adb.create();
        gview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The message sent is the grid position, an index into AppUtils.emojis.
                sendEmojiMessage("" + position);
                emojiDialog.dismiss();
            }
        });
        emojiDialog.show();
    }
    /**
     * Same repeat check as sendMessage, but with its own preference keys (postId plus emo and
     * emocounter), so emoji and text repeats are counted apart; resetEmojiCounter zeroes the emoji
     * count at each creation.
     */
    public final void sendEmojiMessage(final String detailsstring) {
        SharedPreferences pref = getSharedPreferences("mypostmsgs", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        String previoustext = pref.getString(postId + "emo", "N/A");
        if (!previoustext.equals("N/A")) {
            if (previoustext.equals(detailsstring)) {
                long userCounter = pref.getLong(postId + "emocounter", 0) + 1;
                editor.putLong(postId + "emocounter", userCounter);
                editor.putString(postId + "emo", detailsstring);
                editor.apply();
                // At the limit the emoji is not posted and reCAPTCHA starts; the counter keeps
                // rising on further identical taps.
                if (userCounter >= GCMIntentService.maxUserEntries) {
                    startRecaptcha();
                } else {
                    postEmojiMessage(detailsstring);
                }
            } else {
                editor.putLong(postId + "emocounter", 1);
                editor.putString(postId + "emo", detailsstring);
                editor.commit();
                postEmojiMessage(detailsstring);

            }

        } else {
            editor.putLong(postId + "emocounter", 1);
            editor.putString(postId + "emo", detailsstring);
            editor.commit();
            postEmojiMessage(detailsstring);

        }
    }
    /**
     * Inserts an outgoing emoji row holding the grid position, then posts it as form fields; a
     * reply ending in success marks the row sent, while any other reply, an empty reply or a
     * network error deletes it and shows a toast.
     */
    public final void postEmojiMessage(final String detailsstring) {
        ContentValues values = new ContentValues();
        values.put("roomid", postId);
        values.put("type", DataProvider.MessageType.OUTGOINGEMO.ordinal());
        values.put("senderEmail", email);
        values.put("message", detailsstring);
        values.put("email", email);
        values.put("name", nickName);
        values.put("gender", gender);
        values.put("age", age);
        values.put("gcm_regid", regId);
        values.put("loclong", locLong);
        values.put("loclat", locLat);
        values.put("avatar", avatar);
        values.put("rank", rank);
        values.put("activitylevel", activityLevel);
        values.put("device_id", deviceId);
        Uri uri = getContentResolver().insert(DataProvider.postMessagesUri, values);
        String value = "";
        if (uri != null) {
            String uriString = uri.toString();
            // the row id follows the provider's postmessages prefix (71 characters)
            if (uriString.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/postmessages/"))
                value = uriString.substring(71);
        }
        final String messID = value;
        RequestQueue postRequest = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        Request emoReq = new StringRequest
                (Request.Method.POST, "https://backend.example/gcm_server_php/emouser_sendtopost.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Unlike the audio upload, the reply here is plain text, not JSON.
                                if (!TextUtils.isEmpty(response)) {
                                    if (!response.endsWith("success")) {
                                        getContentResolver().delete(DataProvider.postMessagesUri, "_id = ? ", new String[]{messID});
                                        Toast.makeText(PostActivity.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                                    } else {
                                        ContentValues values = new ContentValues();
                                        values.put("msgstatus", 1);
                                        getContentResolver().update(DataProvider.postMessagesUri, values, "_id=?", new String[]{messID});
                                    }
                                } else {
                                    getContentResolver().delete(DataProvider.postMessagesUri, "_id = ? ", new String[]{messID});
                                    Toast.makeText(PostActivity.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        getContentResolver().delete(DataProvider.postMessagesUri, "_id = ? ", new String[]{messID});
                        Toast.makeText(PostActivity.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("postid", postId);
                params.put("fromEmail", email);
                params.put("emo", detailsstring);
                params.put("callerName", nickName);
                params.put("callerGender", gender);
                params.put("callerAge", age);
                params.put("callerRegID", regId);
                params.put("callerAvatar", avatar);
                params.put("postName", postName);
                params.put("versionCode", String.valueOf(versionCode));
                params.put("rank", rank);
                params.put("activitylevel", activityLevel);
                params.put("deviceid", deviceId);
                return params;
            }
        };
        postRequest.add(emoReq);
    }
    /**
     * Re-sends the enter-post registration with the current regId; the reply and any error are
     * ignored.
     */
    public final void refreshRegistration() {

        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, "https://backend.example/gcm_server_php/user_enter_post.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("regId", regId);
                params.put("email", email);
                params.put("postid", postId);
                return params;
            }
        });

    }
    /**
     * Inserts an outgoing text row, then posts msg with the sender's profile as form fields;
     * success marks the row msgstatus 1, and any other reply, an empty reply or a network error
     * deletes the row and shows a toast.
     */
    public final void postTextMessage(final String msg) {
        ContentValues values = new ContentValues();
        values.put("roomid", postId);
        values.put("type", DataProvider.MessageType.OUTGOING.ordinal());
        values.put("senderEmail", email);
        values.put("message", msg);
        values.put("email", email);
        values.put("name", nickName);
        values.put("gender", gender);
        values.put("age", age);
        values.put("gcm_regid", regId);
        values.put("loclong", locLong);
        values.put("loclat", locLat);
        values.put("avatar", avatar);
        values.put("rank", rank);
        values.put("activitylevel", activityLevel);
        values.put("device_id", deviceId);
        Uri uri = getContentResolver().insert(DataProvider.postMessagesUri, values);
        String value = "";
        if (uri != null) {
            String uriString = uri.toString();
            // the row id follows the provider's postmessages prefix (71 characters)
            if (uriString.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/postmessages/"))
                value = uriString.substring(71);
        }
        final String messID = value;
        RequestQueue postRequest = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        Request send = new StringRequest
                (Request.Method.POST, "https://backend.example/gcm_server_php/user_sendtopost.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (!TextUtils.isEmpty(response)) {
                                    // The reply only has to end with success, so leading text from
                                    // the server is accepted.
                                    if (!response.endsWith("success")) {
                                        getContentResolver().delete(DataProvider.postMessagesUri, "_id = ? ", new String[]{messID});
                                        Toast.makeText(PostActivity.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                                    } else {
                                        ContentValues values = new ContentValues();
                                        values.put("msgstatus", 1);
                                        getContentResolver().update(DataProvider.postMessagesUri, values, "_id=?", new String[]{messID});
                                    }
                                } else {
                                    getContentResolver().delete(DataProvider.postMessagesUri, "_id = ? ", new String[]{messID});
                                    Toast.makeText(PostActivity.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                                }

                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        getContentResolver().delete(DataProvider.postMessagesUri, "_id = ? ", new String[]{messID});
                        Toast.makeText(PostActivity.this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("postid", postId);
                params.put("fromEmail", email);
                params.put("msg", msg);
                params.put("callerName", nickName);
                params.put("callerGender", gender);
                params.put("callerAge", age);
                params.put("callerRegID", regId);
                params.put("callerAvatar", avatar);
                params.put("postName", postName);
                params.put("versionCode", String.valueOf(versionCode));
                params.put("rank", rank);
                params.put("activitylevel", activityLevel);
                params.put("deviceid", deviceId);
                return params;
            }
        };
        postRequest.add(send);
    }
    /**
     * Re-registers the socket listener and chooses the media view: images always show the image
     * view, and videos show it when loaded from the local table and otherwise stream in the
     * player.
     */
    @Override
    public void onStart() {
        super.onStart();
        connectSocket();
        // The -1 type of a post opened from a notification matches no case, so neither view
        // changes here.
        int type = Integer.parseInt(postType);
        switch (type) {
            case 0:
                mediaImage.setVisibility(View.VISIBLE);
                playerView.setVisibility(View.GONE);
                break;
            case 1:
                // used for videos
                if (loadedFromDb) {
                    mediaImage.setVisibility(View.VISIBLE);
                    playerView.setVisibility(View.GONE);
                } else {
                    mediaImage.setVisibility(View.GONE);
                    playerView.setVisibility(View.VISIBLE);
                    // The hide button is removed while streaming, so the player frame cannot be
                    // hidden.
                    hideMediaButton.setVisibility(View.GONE);
                    // On API 24 and later the player is created here and released in onStop, so it
                    // keeps playing while the activity is visible but paused, as in multi-window;
                    // older versions pair onResume with onPause instead.
                    if (Util.SDK_INT >= 24) {
                        initializePlayer();
                    }
                }
                break;
        }
    }
    /**
     * Builds a player, streams this post's MP4 from the server and restores the saved
     * play-when-ready flag, window and position; prepare starts loading the media.
     */
    public final void initializePlayer() {
        player = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        // used for videos
        Uri uri = Uri.parse("https://backend.example/gcm_server_php/PostsMedia/WW/mp4/" + postId + ".mp4");
        MediaItem mediaItem = MediaItem.fromUri(uri.toString());
        player.setMediaItem(mediaItem);
        player.setPlayWhenReady(playWhenReady);
        // Zero on the first start; after releasePlayer it is the position where playback stopped.
        player.seekTo(currentWindow, playbackPosition);
        player.prepare();
    }
    /**
     * Without a connection, shows a dialog that can only close the activity; otherwise checks the
     * global block, clears this post's notification, re-registers presence on the post and resumes
     * the video view as onStart does.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!connectionManager.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getResources().getString(R.string.Alrt_ConnectionError))
                    .setTitle(getResources().getString(R.string.Alrt_ConnectionError_Header))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            checkGlobalBlock();
            // The notification id is the hash of postId followed by postName, for example post 12
            // named Cats hashes 12Cats; onPause cancels the same id.
            AppUtils.cancelNotification(getApplicationContext(), (postId + postName).hashCode());
            // The same enter-post request that refreshRegistration sends; the reply and errors are
            // ignored.
            NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, "https://backend.example/gcm_server_php/user_enter_post.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            }) {
                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("regId", regId);
                    params.put("email", email);
                    params.put("postid", postId);
                    return params;
                }
            });
            int type = Integer.parseInt(postType);
            switch (type) {
                case 0:
                    mediaImage.setVisibility(View.VISIBLE);
                    playerView.setVisibility(View.GONE);
                    break;
                case 1:
                    // used for videos
                    if (loadedFromDb) {
                        mediaImage.setVisibility(View.VISIBLE);
                        playerView.setVisibility(View.GONE);
                    } else {
                        mediaImage.setVisibility(View.GONE);
                        playerView.setVisibility(View.VISIBLE);
                        hideSystemUi();
                        // Below API 24 the player is built here on every resume; on 24 and later
                        // only when onStart did not leave one.
                        if (Util.SDK_INT < 24 || player == null) {
                            initializePlayer();
                        }
                    }
                    break;

            }
        }
    }
    /**
     * When the globalblk flag in the globalblkf preferences is set, shows the same non-dismissable
     * ban dialog as blockReceiver, whose OK closes the activity.
     */
    public final void checkGlobalBlock() {
        try {
            SharedPreferences prefs = getSharedPreferences("globalblkf", MODE_PRIVATE);
            boolean bSecond = prefs.getBoolean("globalblk", false);

            if (bSecond) {
                final TextView input = new TextView(this);
                final SpannableString s =
                        new SpannableString(getText(R.string.youBannedMessage));
                Linkify.addLinks(s, Linkify.WEB_URLS);
                input.setText(s);
                input.setMovementMethod(LinkMovementMethod.getInstance());
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(input)
                        .setTitle(getResources().getString(R.string.youBanned))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception ex) {

        }
    }
    @Override
    public void onPause() {
        super.onPause();
        // Clears this post's notification again when leaving the screen.
        AppUtils.cancelNotification(getApplicationContext(), (postId + postName).hashCode());
        int type = Integer.parseInt(postType);
        switch (type) {
            case 0:
                mediaImage.setVisibility(View.VISIBLE);
                playerView.setVisibility(View.GONE);
                break;
            case 1:
                // used for videos
                if (loadedFromDb) {
                    mediaImage.setVisibility(View.VISIBLE);
                    playerView.setVisibility(View.GONE);
                } else {
                    mediaImage.setVisibility(View.GONE);
                    playerView.setVisibility(View.VISIBLE);
                    // Below API 24 the player is released here, pairing with its creation in
                    // onResume.
                    if (Util.SDK_INT < 24) {
                        releasePlayer();
                    }
                }
                break;
        }

    }
    @Override
    public void onStop() {
        super.onStop();
        // off removes every connect listener on the shared socket, so the next onStart's
        // connectSocket leaves just one.
        socket.off("connect");
        int type = Integer.parseInt(postType);
        switch (type) {
            case 0:
                mediaImage.setVisibility(View.VISIBLE);
                playerView.setVisibility(View.GONE);
                break;
            case 1:
                // used for videos
                if (loadedFromDb) {
                    mediaImage.setVisibility(View.VISIBLE);
                    playerView.setVisibility(View.GONE);
                } else {
                    mediaImage.setVisibility(View.GONE);
                    playerView.setVisibility(View.VISIBLE);
                    // On API 24 and later the player is released only when the activity stops,
                    // pairing with its creation in onStart.
                    if (Util.SDK_INT >= 24) {
                        releasePlayer();
                    }
                }
                break;
        }

    }
    /**
     * Saves the play-when-ready flag, position and window for initializePlayer, then releases the
     * player's resources; it does nothing when no player exists.
     */
    public final void releasePlayer() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            player.release();
            player = null;

        }
    }
    // handle permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[]
            permissions, int[] grantResults) {
        // 119 is the request code that requestRecordAudioPermission uses; other codes are ignored.
        switch (requestCode) {
            case 119:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granting starts the recording directly, since the credit check already
                    // passed before the permission request.
                    startRecording();
                } else {
                    Toast.makeText(PostActivity.this,
                            getString(R.string.PermissionErrorRecordAudio),
                            Toast.LENGTH_LONG).show();
                }
                return;
        }
    }
}
