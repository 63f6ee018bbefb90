package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.android.billingclient.api.SkuDetails;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.EmojiAdapter;
import unnamed.ImageOptions;
import unnamed.ImageRequestManager;
import unnamed.ImageStrategy;
import unnamed.ImageTarget;
import unnamed.ImageTransition;
import unnamed.AppUtils;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.NetworkError;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.PurchaseParams;
import unnamed.Response;
import unnamed.RoomPopup;
import unnamed.SkuDetailsListener;
import unnamed.UserListAdapter;

public class RoomActivity extends AppCompatActivity implements MessagesFragmentRoom.RoomCallbacks, View.OnClickListener {

    public String roomId, userEmail, countryCode, rank;
    public CopyOnWriteArrayList<String> adminEmails, authorizedEmails, adminEmails2;
    public UserListAdapter userAdapter;
    public Dialog alertDialog, dialog;
    public ProgressDialog connectDialog, leavingDialog, adProgressDialog, billingDialog, purchaseDialog;
    public FrameLayout adContainer;
    public RoomPopup adRewardLoader;
    public com.vanniktech.emoji.a emojiPopup;
    public MediaRecorder mediaRecorder = null;
    public InterstitialAd interstitialAd;
    public InterstitialAd loadedInterstitialAd;
    public SharedPreferences subscriptionPrefs;
    public String recordingName = "";
    public ImageButton attachButton;
    public static int BG_IMAGE_REQUEST_CODE = 6991;
    public LinearLayout backgroundLayout2;//For setting background
    public TextView creditLabel;
    public boolean nonPersonalizedAds = false;
    public int versionCode = 0;
    public Switch autoScrollSwitch;
    public EmojiTextView noticeTitle;
    public EmojiTextView infoText;
    public boolean isLoading = false;
    public boolean isPlayStoreVersion = true;//false for apks not installed from the Play Store
    public boolean adVisible;
    public final String[] creditProductIds = {"credit_five_roomaudio_en", "credit_ten_roomaudio_en", "credit_fifteen_roomaudio_en", "credit_five_roomimages_en", "credit_ten_roomimages_en", "credit_fifteen_roomimages_en"};

    public final void showImagePurchaseDialog() {
        final CharSequence[] items = {getString(R.string.choice_FiveRoomImages), getString(R.string.choice_TenRoomImages), getString(R.string.choice_FifteenRoomImages)};
        AlertDialog.Builder builder = new AlertDialog.Builder(RoomActivity.this, R.style.MyDialogTheme);
        builder.setTitle(getResources().getString(R.string.toViewPrice)).setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int n) {
                // recordingName holds the chosen product ID here, and n is the list position 0 to
                // 2.
                if (n == 0)
                    recordingName = "credit_five_roomimages_en";
                else if (n == 1)
                    recordingName = "credit_ten_roomimages_en";
                else if (n == 2)
                    recordingName = "credit_fifteen_roomimages_en";
            }
        }).setPositiveButton(R.string.buy_Prompt_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int n) {
                // Pressing continue without touching the list fires no item click. The pack then
                // falls back to five images, which matches index 0 preselected in
                // setSingleChoiceItems.
                if (TextUtils.isEmpty(recordingName))
                    recordingName = "credit_five_roomimages_en";
                preparePurchase(RoomActivity.this);
                try {
                    List<String> skuList = new ArrayList<>();
                    skuList.add(recordingName);
                    // The query asks for the single chosen product as type "inapp".
                    com.android.billingclient.api.d params = com.android.billingclient.api.d.c().b(skuList).c("inapp").a();
                    getBillingClient(RoomActivity.this).i(params, new SkuDetailsListener() {
                        @Override
                        public void onSkuDetailsResponse(com.android.billingclient.api.c result, List<SkuDetails> detailsList) {
                            // The purchase flow starts only when the result code is 0 and exactly
                            // one detail came back, since only one ID was asked for.
                            if (result.a() == 0 && detailsList != null && detailsList.size() == 1) {
                                SkuDetails details = detailsList.get(0);
                                PurchaseParams.Builder flowBuilder = PurchaseParams.newBuilder().setSkuDetails(details);
                                getBillingClient(RoomActivity.this).f(RoomActivity.this, flowBuilder.build());
                            }
                        }
                    });
                } catch (Exception e) {
                    // Undo what preparePurchase set up before reporting the error.
                    cancelPurchase(RoomActivity.this);
                    showError(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                }
            }
        }).setNegativeButton(R.string.buy_Prompt_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int n) {

            }
        });
        builder.create().show();
    }

    public final void showEmojiPicker() {

        // checkPlayStoreVersion clears isPlayStoreVersion for installs not from the Play Store.
        if (!isPlayStoreVersion) {
            Toast.makeText(RoomActivity.this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
            return;
        }
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.emoji_gridview, (ViewGroup) findViewById(R.id.layout_root));
        GridView gv = view.findViewById(R.id.myemojigridview);
        EmojiAdapter emo = new EmojiAdapter(RoomActivity.this, AppUtils.emojis);
        gv.setAdapter(emo);
        AlertDialog.Builder builder = new AlertDialog.Builder(RoomActivity.this);
        builder.setView(view);
        builder.setCancelable(true);
        dialog = builder.create();

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView arg0, View arg1, int position, long arg3) {

                // The emoticon is sent as its grid position in text form, so the order of
                // AppUtils.emojis decides which emoticon each sent number means.
                sendEmoticonMessage(RoomActivity.this, "" + position);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onReplyRequested(String mainTitle, String subTitle) {

        // adVisible records that adContainer is now shown with these titles.
        adVisible = true;
        noticeTitle.setText(mainTitle);
        infoText.setText(subTitle);
        adContainer.setVisibility(View.VISIBLE);
    }

    public final void checkRoomBlocked(String currMyId, String rKey) {
        if (connectDialog != null && connectDialog.isShowing()) connectDialog.dismiss();
        connectDialog = new ProgressDialog(RoomActivity.this);
        connectDialog.setTitle(getResources().getString(R.string.RoomLoading));
        connectDialog.setMessage(getResources().getString(R.string.CA_waiting));
        connectDialog.setCancelable(false);
        connectDialog.setIndeterminate(true);
        connectDialog.show();
        String currMySelection = "roomid = " + rKey;
        String currMeBlocked = "0";
        // This lookup is synchronous, so the progress dialog is dismissed right after it.
        Cursor blkCursor = RoomActivity.this.getContentResolver().query(DataProvider.blockersRoomsUri, null, currMySelection, null, null);
        // With no row for the room the status stays "0", which means not blocked.
        if (blkCursor.moveToFirst()) {
            currMeBlocked = blkCursor.getString(blkCursor.getColumnIndex("blockstatus"));
        }
        blkCursor.close();
        if (connectDialog != null) connectDialog.dismiss();
        // Only "1" means blocked. That dialog cannot be cancelled, and OK closes the room.
        if (currMeBlocked.equals("1")) {
            //UserBlocked
            AlertDialog.Builder builder = new AlertDialog.Builder(RoomActivity.this, R.style.MyDialogTheme);
            builder.setMessage(getResources().getString(R.string.YouAreBlockedMessageRoom)).setTitle(getResources().getString(R.string.YouAreBlocked)).setCancelable(false).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    RoomActivity.this.finish();
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    public final void dismissPurchaseProgress() {
        // The field is cleared only when the dialog was showing.
        if (purchaseDialog != null && purchaseDialog.isShowing()) {
            purchaseDialog.dismiss();
            purchaseDialog = null;
        }
    }

    public final void loadInterstitialAd() {
        AdRequest adRequest;
        if (nonPersonalizedAds) {
            Bundle extras = new Bundle();
            // An "npa" value of "1" asks AdMob for non-personalized ads.
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().b(AdMobAdapter.class, extras).c();
        } else {
            adRequest = new AdRequest.Builder().c();
        }
        InterstitialAd.a(this, getString(R.string.interstitial_randomchat_adID), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void a(LoadAdError loadAdError) {
                        // After a failed load loadedInterstitialAd is null, and nothing is shown.
                        loadedInterstitialAd = null;
                    }

                    @Override
                    public void b(final InterstitialAd ad) {
                        loadedInterstitialAd = ad;
                        adProgressDialog = new ProgressDialog(RoomActivity.this);
                        adProgressDialog.setTitle(getString(R.string.showingAd));
                        adProgressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                        adProgressDialog.setCancelable(false);
                        adProgressDialog.setIndeterminate(true);
                        adProgressDialog.show();
                        // The wait runs on a background thread so the UI stays responsive. The ad
                        // must be shown from the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // If the sleep is interrupted, the ad is simply shown early.
                                    Thread.sleep(GCMIntentService.retryDelayMs);
                                } catch (Exception e) {
                                }
                                //ad is ready, return to main thread to display it
                                RoomActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adProgressDialog != null && adProgressDialog.isShowing())
                                            adProgressDialog.dismiss();
                                        loadedInterstitialAd.d(RoomActivity.this);
                                    }
                                });
                            }
                        }).start();
                    }
                });
    }

    public final void loadRoomInitials() {
        //Retrieve current administrators & authorized-users from server
        String getRoomAdminsURL = "https://api.example/gcm_server_php/get_room_initials.php";
        // The lists are cleared in place rather than replaced, so references already held stay
        // current. The CopyOnWriteArrayList type lets readers iterate while the response adds
        // entries.
        if (adminEmails != null) adminEmails.clear();
        else adminEmails = new CopyOnWriteArrayList<String>();
        if (authorizedEmails != null) authorizedEmails.clear();
        else authorizedEmails = new CopyOnWriteArrayList<String>();
        isLoading = false;
        if (adminEmails2 != null) adminEmails2.clear();
        else adminEmails2 = new CopyOnWriteArrayList<String>();
        //Make the request
        PostStringRequest postRequest = new PostStringRequest(1, getRoomAdminsURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty response, or any parse error, leaves the lists empty or partly filled,
                // and autoscroll is not set.
                if (response.length() > 0) {
                    try {
                        JsonObject initials = new JsonObject(response).getJSONObject("roominitials");
                        JsonArray entries = initials.getJSONArray("roomadmins");
                        int i;
                        for (i = 0; i < entries.length(); ++i) {
                            final JsonObject entry = entries.getJSONObject(i);
                            // The email's characters are turned back into CP1252 bytes and read as
                            // UTF-8. This restores text whose UTF-8 bytes were read as CP1252:
                            // "Ã©" becomes "é".
                            adminEmails.add(new String(entry.getString("email").getBytes("CP1252"), "UTF-8"));
                        }
                        // adminEmails2 is filled from "assignsupervisors" and authorizedEmails
                        // from "authorizesendroomimage".
                        entries = initials.getJSONArray("assignsupervisors");
                        for (i = 0; i < entries.length(); ++i) {
                            final JsonObject entry = entries.getJSONObject(i);
                            adminEmails2.add(new String(entry.getString("email").getBytes("CP1252"), "UTF-8"));
                        }
                        entries = initials.getJSONArray("authorizesendroomimage");
                        for (i = 0; i < entries.length(); ++i) {
                            final JsonObject entry = entries.getJSONObject(i);
                            authorizedEmails.add(new String(entry.getString("email").getBytes("CP1252"), "UTF-8"));
                        }
                        setAutoScroll(RoomActivity.this, true);
                    } catch (Exception e) {
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError error) {
                // Autoscroll is turned on after a network error as well, so the room still scrolls
                // without the lists.
                setAutoScroll(RoomActivity.this, true);
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The room ID is the only parameter sent.
                params.put("myroomid", roomId);
                return params;
            }
        };
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(postRequest);
    }

    //Show that you are banned when launching the room
    public final void showBannedDialog() {

        try {
            //Based on global banning (read from sharedpreferences)
            String mySharedPreferenceName = "globalblkf";
            String globalBlkFlag = "globalblk";
            SharedPreferences sf = getSharedPreferences(mySharedPreferenceName, 0);
            // The global ban flag defaults to false when it was never written.
            boolean isGlobalBlocked = sf.getBoolean(globalBlkFlag, false);
            if (isGlobalBlocked) {
                TextView message = new TextView(this);
                final SpannableString s = new SpannableString(getText(R.string.youBannedMessage));
                // Email addresses in the message become links. LinkMovementMethod is what makes
                // them respond to taps.
                Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
                message.setText(s);
                message.setMovementMethod(LinkMovementMethod.getInstance());
                AlertDialog.Builder builder = new AlertDialog.Builder(RoomActivity.this, R.style.MyDialogTheme);
                builder.setView(message).setTitle(getResources().getString(R.string.youBanned)).setCancelable(false).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        RoomActivity.this.finish();
                    }
                });
                AlertDialog myAlertDialog = builder.create();
                myAlertDialog.show();
            }
        } catch (Exception e) {
        }
    }

    public final void startAudioRecording() {

        // The timestamp in the file name keeps each recording from overwriting the previous one.
        String recordFileName = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "/RC_Audio_O_" + AppUtils.timestamp() + ".3gpp";
        mediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then output format, then file and encoder. It
        // must all be set before prepare, or the calls throw IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setOutputFile(recordFileName);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // Recording stops at 60000 ms (60 s). The info listener then stops the recorder and hands
        // over the file, the same as pressing Stop.
        final int maxDuration = 60000;
        mediaRecorder.setMaxDuration(maxDuration);
        final Dialog myDialog = new Dialog(this);
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    // The null check matters because Stop or Cancel may already have released the
                    // recorder and cleared it.
                    if (getMediaRecorder(RoomActivity.this) != null) {
                        getMediaRecorder(RoomActivity.this).stop();
                        getMediaRecorder(RoomActivity.this).release();
                        setMediaRecorder(RoomActivity.this, null);
                        displayStatus(RoomActivity.this, recordFileName);
                    }
                    myDialog.cancel();
                }
            }
        });

        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            myDialog.setTitle(R.string.RecordingNow);
            LinearLayout myLinear = new LinearLayout(this);
            myLinear.setOrientation(LinearLayout.VERTICAL);
            ImageView myImg = new ImageView(this);
            TextView tv = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            myImg.setImageResource(android.R.drawable.presence_audio_busy);
            myLinear.addView(myImg);
            tv.setLayoutParams(lp);
            final ElapsedTimer chronometer = new ElapsedTimer(tv, 1000L);
            myLinear.addView(tv);
            tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            chronometer.start();
            Button stop = new Button(this);
            Button cancel = new Button(this);
            cancel.setText(R.string.cancel_btn);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (getMediaRecorder(RoomActivity.this) != null) {
                        getMediaRecorder(RoomActivity.this).stop();
                        getMediaRecorder(RoomActivity.this).release();
                        setMediaRecorder(RoomActivity.this, null);
                    }
                    // Cancel does not call displayStatus, so the recording is not passed on.
                    chronometer.reset();
                    myDialog.cancel();
                }
            });
            stop.setText(R.string.StopRecording);
            stop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (getMediaRecorder(RoomActivity.this) != null) {
                        getMediaRecorder(RoomActivity.this).stop();
                        getMediaRecorder(RoomActivity.this).release();
                        setMediaRecorder(RoomActivity.this, null);
                        displayStatus(RoomActivity.this, recordFileName);
                    }
                    myDialog.cancel();
                }
            });
            myLinear.addView(stop);
            myLinear.addView(cancel);
            // The dialog cannot be dismissed, so recording ends only through Stop, Cancel or the
            // time limit.
            myDialog.setCancelable(false);
            myDialog.setContentView(myLinear);
            myDialog.show();
        } catch (IOException e) {
            //Fails silently
        }
    }

    //source check
    public final void checkPlayStoreVersion() {

        // The install source is checked only while the audio feature flag is 1.
        if (GCMIntentService.audioFeatureEnabled != 1) return;
        // One account, matched by its stored encoded value, is exempt from the Play Store install
        // check. Every other sideloaded install gets isPlayStoreVersion cleared, which turns off
        // the emoji picker.
        if (!AppUtils.isPlayStoreInstall(RoomActivity.this) && !userEmail.equals("SksxQVZLSS9ZcnprYUFkd0hoNzZtbWp0UnRxMzE0akh6NnBNNUxhVnVzZz0=")) {
            isPlayStoreVersion = false;
            showConnectionError(getString(R.string.plzUsePlayStoreVersion));
        }
    }

    public final void showPurchaseProgress() {
        purchaseDialog = new ProgressDialog(RoomActivity.this);
        purchaseDialog.setTitle(getResources().getString(R.string.purchaseInProgress));
        purchaseDialog.setMessage(getResources().getString(R.string.purchaseInProgressMessage));
        // Unlike the other progress dialogs, this one can be dismissed with Back.
        purchaseDialog.setCancelable(true);
        purchaseDialog.setIndeterminate(true);
        purchaseDialog.show();
    }

    public final void resetEmoCounter() {
        SharedPreferences sf = getSharedPreferences("myroommsgs", 0);
        SharedPreferences.Editor editor = sf.edit();
        // The counter is stored per room under roomId + "emocounter".
        editor.putLong(roomId + "emocounter", 0);
        editor.apply();
    }

    public final void unregisterReceivers() {
        // Each receiver is unregistered only if set. Unregistering one twice throws
        // IllegalArgumentException, so this should run once per registration.
        if (banReceiver != null) unregisterReceiver(banReceiver);
        if (blockReceiver != null) unregisterReceiver(blockReceiver);
        if (roomMessageReceiver != null) unregisterReceiver(roomMessageReceiver);
        if (regIdReceiver != null) unregisterReceiver(regIdReceiver);
        if (kickReceiver != null) unregisterReceiver(kickReceiver);
    }

    public void hideStatusView() {
        if (creditLabel != null) creditLabel.setVisibility(View.GONE);
    }

    public final void setBackgroundImage(final String imagePath) {

        try {
            backgroundLayout2 = findViewById(R.id.roomActivityBackgroundLinearLayout);
            ViewTreeObserver vto = backgroundLayout2.getViewTreeObserver();
            // The layout has no size until it is measured. This listener waits for the real width
            // and height before loading the image at that size.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    int targetHeight = backgroundLayout2.getHeight();
                    int targetWidth = backgroundLayout2.getWidth();
                    File bgFile = new File(imagePath);
                    // Skipping the memory cache makes a new file at the same path load fresh.
                    // Center crop fills the layout without distorting the image.
                    ImageRequestManager.with(RoomActivity.this.getApplicationContext()).asBitmap().load(bgFile).apply(ImageOptions.skipMemoryCache(true)).apply(ImageOptions.centerCrop(ImageStrategy.NONE)).into(new ImageTarget<Bitmap>(targetWidth, targetHeight) {
                        @Override
                        public void onResourceReady(Bitmap resource, ImageTransition<? super Bitmap> transition) {

                            backgroundLayout2.setBackground(new BitmapDrawable(getResources(), resource));
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
                    // The listener removes itself, so the image loads once and not on every later
                    // layout pass.
                    backgroundLayout2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        } catch (Exception e) {
        }
    }

    public void showError(String errorMessage) {
        showMessageDialog("Error: " + errorMessage);
    }

    public final void pickImage() {
        Intent pickImageIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickImageIntent.setType("image/*");
        // The read grant lets this app open the picked image's URI.
        pickImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The picked image returns to onActivityResult under BG_IMAGE_REQUEST_CODE (6991).
        startActivityForResult(Intent.createChooser(pickImageIntent, getResources().getString(R.string.CA_PickPicture)), BG_IMAGE_REQUEST_CODE);
    }

    /**
     * Each call adds one to a stored count. Once the count reaches
     * GCMIntentService.cleanRoomNotifyDefault and an ad is loaded, the ad is shown and the count
     * goes back to 0. With a threshold of 5, calls 1 to 4 only count and call 5 shows the ad.
     */
    public final void showInterstitialAdIfDue() {
        subscriptionPrefs = getSharedPreferences("myCurrentSubscriptions", 0);
        // Holders of the "noads" purchase skip the counting and never see this ad.
        boolean hasInterstitial = subscriptionPrefs.getBoolean("noads", false);
        if (!hasInterstitial) { //if the purchase does not exist
            SharedPreferences adp = getSharedPreferences("interstitialAdBroadcast", 0);
            SharedPreferences.Editor editor = adp.edit();
            long broadcastCount = adp.getLong("myBroadcastCount", 0);
            broadcastCount += 1L;
            editor.putLong("myBroadcastCount", broadcastCount);
            // If no ad is loaded yet, the count stays at or above the threshold. The ad then shows
            // on the first later call that finds interstitialAd set.
            if (broadcastCount >= GCMIntentService.cleanRoomNotifyDefault) {//time to display the ad
                if (interstitialAd != null) {
                    editor.putLong("myBroadcastCount", 0);
                    interstitialAd.d(RoomActivity.this);//show ad
                }
            } else {
                if (interstitialAd == null) loadInterstitialAd2();
            }
            editor.apply();
        }
    }
}
