package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.android.billingclient.api.SkuDetails;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import unnamed.AppUtils;
import unnamed.BillingFlowParams;
import unnamed.EmojiAdapter;
import unnamed.SkuDetailsResponseListener;

/**
 * Chat screen for one partner. It handles in-app purchase prompts, interstitial ads, voice
 * recording, emoji sending and conversation deletion.
 */
public class ChatActivityFragment extends AppCompatActivity implements MessagesFragment.OnFragmentInteractionListener, View.OnClickListener {

    public String senderEmail;
    public String callerName;
    public String extraInfo;
    public ImageView attachFileButton;
    public ImageView menuImageView;
    public TextView countryTextView;
    //in-app billing
    public com.android.billingclient.api.a billingClient;
    public ProgressDialog blockProgressDialog;
    public InterstitialAd  interstitialAd;
    public Dialog emojiDialog;
    public ProgressDialog adProgressDialog;
    public InterstitialAd interstitialAd2;//secondary ad
    public String partnerEmail;
    public TextView headerTextView;
    public SharedPreferences subscriptionPrefs;
    public String latitude;
    public String longitude;
    public ProgressDialog loadingDialog2;
    public MediaRecorder mediaRecorder = null;
    /**
     * Holds the product id picked in the image or video purchase dialog. Both dialogs share it,
     * and the positive buttons read it.
     */
    public String pendingMessage="";
    public boolean isRecording=false;
    public int versionCode=0;
    public int maxAttempts=100;
    /**
     * Starts true and is only cleared by checkPlayStoreVersion. showEmojiPicker refuses to open
     * while it is false.
     */
    public boolean isPlayStoreBuild=true;

    public final void showImagePurchaseDialog(){
        final CharSequence[] items;

        items = new CharSequence[]{getString(R.string.choice_FiveImages), getString(R.string.choice_TenImages),
                getString(R.string.choice_TwentyImages)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
        builder.setTitle(getResources().getString(R.string.toViewPrice))
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichNewGroup) {

                        // Maps the checked row to a product id. Rows 0, 1 and 2 are the five, ten
                        // and twenty image tiers.
                        if (whichNewGroup==0){ //tier 1

                            pendingMessage= "five_private_images_en";

                        } else if (whichNewGroup==1){ //tier 2

                            pendingMessage= "ten_private_images_en";

                        }else  if (whichNewGroup==2){ //tier 3

                            pendingMessage= "twenty_private_images_en";

                        }

                    }
                })
                .setPositiveButton(R.string.buy_Prompt_continue, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        // The pre-checked first row fires no click, so an untouched choice leaves
                        // this empty. Falling back to the five tier matches what the user sees
                        // checked.
                        if (TextUtils.isEmpty(pendingMessage))
                            pendingMessage= "five_private_images_en";

                        String sender = senderEmail;
                        String selectedSku = pendingMessage;
                        onPurchaseStart(ChatActivityFragment.this);

                        //start the real purchase deal soon
                        try {
                            List<String> skuList = new ArrayList<> ();
                            skuList.add(pendingMessage);

                            com.android.billingclient.api.d params2= com.android.billingclient.api.d.c().b(skuList).c("inapp").a();

                            SkuDetailsResponseListener listener2=new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(com.android.billingclient.api.c billingResult, List<SkuDetails> list) {

                                    // The flow is launched only for a zero result code with
                                    // exactly one returned product. Any other outcome launches
                                    // nothing from here.
                                    if (billingResult.a() == 0 && list != null && list.size() == 1) {

                                        SkuDetails skuDetails = list.get(0);

                                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder ().setSkuDetails(skuDetails);

                                        getBillingClient(ChatActivityFragment.this).f(ChatActivityFragment.this, builder.build());
                                    }

                                }
                            };
                            getBillingClient(ChatActivityFragment.this).i(params2, listener2);
                        } catch (Exception e2) {
                            dismissPurchaseProgress(ChatActivityFragment.this);
                            showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));

                        }
                    }
                })
                .setNegativeButton(R.string.buy_Prompt_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Returning is enough, since the dialog dismisses itself after a button
                        // click.
                        return;
                    }
                });
        AlertDialog alertDialog=builder.create();

        alertDialog.show();
    }


    public final void checkPlayStoreVersion(){

        // The check runs only while the audio feature flag equals 1. Otherwise isPlayStoreBuild
        // stays true.
        if (GCMIntentService.audioFeatureEnabled==1) {
            //confirm user is using Play Store version
            if (!AppUtils.isFromPlayStore(ChatActivityFragment.this)
                    && !senderEmail.equals("SksxQVZLSS9ZcnprYUFkd0hoNzZtbWp0UnRxMzE0akh6NnBNNUxhVnVzZz0=")
            ){
                isPlayStoreBuild=false;

                showConnectionError(getString(R.string.plzUsePlayStoreVersion));
            }
        }

    }

    public final void showVideoPurchaseDialog(){
        final CharSequence[] items;

        items = new CharSequence[]{getString(R.string.choice_FiveVids), getString(R.string.choice_TenVids),
                getString(R.string.choice_TwentyVids)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(getResources().getString(R.string.toViewPrice))
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichNewGroup) {
                        // Same tier mapping as the image dialog, but with the video product ids.
                        if (whichNewGroup == 0) { //tier 1

                            pendingMessage = "five_private_videos_en";

                        } else if (whichNewGroup == 1) { //tier 2

                            pendingMessage = "ten_private_videos_en";

                        } else if (whichNewGroup == 2) { //tier 3

                            pendingMessage = "twenty_private_videos_en";

                        }
                    }
                })
                .setPositiveButton(R.string.buy_Prompt_continue, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        // Same fallback as the image dialog: an untouched pre-checked first row
                        // leaves the id empty.
                        if (TextUtils.isEmpty(pendingMessage))
                            pendingMessage = "five_private_videos_en";

                        String sender = senderEmail;
                        String selectedSku = pendingMessage;
                        onPurchaseStart(ChatActivityFragment.this);

                        //start the real purchase deal soon
                        try {
                            List<String> skuList = new ArrayList<> ();
                            skuList.add(pendingMessage);

                            com.android.billingclient.api.d params2= com.android.billingclient.api.d.c().b(skuList).c("inapp").a();

                            SkuDetailsResponseListener listener2=new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(com.android.billingclient.api.c billingResult, List<SkuDetails> list) {

                                    // As above, the flow starts only for a zero result code with a
                                    // single product.
                                    if (billingResult.a() == 0 && list != null && list.size() == 1) {

                                        SkuDetails skuDetails = list.get(0);

                                        BillingFlowParams.Builder builder= BillingFlowParams.newBuilder ().setSkuDetails(skuDetails);

                                        getBillingClient(ChatActivityFragment.this).f(ChatActivityFragment.this,builder.build());
                                    }

                                }
                            };
                            getBillingClient(ChatActivityFragment.this).i(params2, listener2);


                        } catch (Exception e2) {
                            dismissPurchaseProgress(ChatActivityFragment.this);

                            showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));
                        }
                    }
                })
                .setNegativeButton(R.string.buy_Prompt_Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        return;
                    }
                });
        AlertDialog alertDialog=builder.create();

        alertDialog.show();
    }

    public final void resetEmoCounter(){

        SharedPreferences sharedPref = getSharedPreferences(
                "mypchatmsgs", MODE_PRIVATE);

        SharedPreferences.Editor editor=sharedPref.edit();

        // The counter is kept per partner, under the partner email followed by "emocounter".
        // apply() writes asynchronously.
        editor.putLong(partnerEmail+"emocounter",0);
        editor.apply();

    }


    public final void displayCountry(){
        SharedPreferences prefs=getSharedPreferences("myCurrentSubscriptions",MODE_PRIVATE);
        boolean reallyShow=prefs.getBoolean("displaycountries",false);
        // Country display is opt-in through the "displaycountries" flag, which defaults to off.
        if (reallyShow){
            try{
                // parseDouble throws on a null or non-numeric latitude or longitude. The catch
                // below then leaves the view as it was.
                String location2=AppUtils.getCountryName(ChatActivityFragment.this,Double.parseDouble(latitude),Double.parseDouble(longitude));

                // An empty lookup result also leaves the view hidden.
                if (!TextUtils.isEmpty(location2)) {

                    countryTextView.setText(location2);
                    countryTextView.setVisibility(View.VISIBLE);

                }
            } catch(Exception e){

            }
        }

    }


    public void hideStatusView(){
        if (headerTextView!=null )
            headerTextView.setVisibility(View.GONE);
    }


    public final void showEmojiPicker(){
        //check if not Play Store version
        if (!isPlayStoreBuild){
            Toast.makeText(this,R.string.plzUsePlayStoreVersion,Toast.LENGTH_SHORT).show();
            return;
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.emoji_gridview,
                (ViewGroup) findViewById(R.id.layout_root));



        GridView gridview =
                (GridView) layout.findViewById(R.id.myemojigridview);

        // The grid position doubles as the emoji id, so the order of AppUtils.emojis must match
        // what receivers expect.
        gridview.setAdapter(new EmojiAdapter(this, AppUtils.emojis));

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(true);
        // Assign emojiDialog before any click can happen, because the item listener dismisses it
        // through this field.
        emojiDialog = builder.create();



        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {

                // The position is sent as a decimal string, for example "7" for the eighth cell.
                sendEmoji(ChatActivityFragment.this, ""+position);
                emojiDialog.dismiss();


            }
        });


        emojiDialog.show();


    }

    public void showErrorMessage(String errorMessage){

        showMessageDialog("Error: "+errorMessage);

    }

    public final void reloadMessages(){

        // Only opens the profile dialog for the current partner.
        showProfileDialog(partnerEmail);

    }

    public final void maybeShowInterstitialAdPrimary() {

        subscriptionPrefs=getSharedPreferences("myCurrentSubscriptions",MODE_PRIVATE);
        // A "noads" subscription skips everything, including the counter update.
        if (subscriptionPrefs.getBoolean("noads",false)) return; //no interstitial ads



        SharedPreferences interstitialBroadcastCounterPrefs= getSharedPreferences("interstitialAdBroadcast",MODE_PRIVATE);
        SharedPreferences.Editor spe=interstitialBroadcastCounterPrefs.edit();
        // Every call bumps a persisted counter that is shared with the secondary variant. The two
        // variants use different thresholds.
        long broadcastCounter=interstitialBroadcastCounterPrefs.getLong("myBroadcastCount",0)+1;
        spe.putLong("myBroadcastCount",broadcastCounter);

        // Once the threshold is reached, the ad shows only if it is already loaded, and the
        // counter resets only then. With no ad loaded, the counter keeps growing past the
        // threshold and no load starts here. With a threshold of 3, calls 1 and 2 store 1 and 2,
        // and call 3 shows the ad and stores 0.
        if (broadcastCounter>=GCMIntentService.adultRoomCodeDefault){
            if (interstitialAd2!=null){
                //show second ad
                spe.putLong("myBroadcastCount",0);
                interstitialAd2.show(ChatActivityFragment.this);
            }

        }else if (interstitialAd2==null){

            loadSecondaryInterstitialAd();
        }

        // A single apply() commits either the increment or the reset.
        spe.apply();

    }

    public final void loadInterstitialAd(){

        AdRequest adRequest=null;
        // When isRecording is set, the request asks for non-personalized ads through "npa"="1".
        if (isRecording) {//non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();

        } else {
            adRequest = new AdRequest.Builder ()
                    .build();
        }
        InterstitialAd.load(ChatActivityFragment.this,getString(R.string.interstitial_randomchat_adID),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        interstitialAd = null;

                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;

                        // A non-cancelable dialog covers the gap between loading and showing.
                        adProgressDialog=new ProgressDialog(ChatActivityFragment.this);
                        adProgressDialog.setTitle(getString(R.string.showingAd));
                        adProgressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                        adProgressDialog.setCancelable(false);
                        adProgressDialog.setIndeterminate(true);
                        adProgressDialog.show();

                        // The wait runs on a background thread so the UI thread is not blocked.
                        // The ad is then shown back on the UI thread, because show() needs it.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    Thread.sleep(GCMIntentService.retryDelayMs);
                                }      catch(Exception e){  }


                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adProgressDialog!=null&& adProgressDialog.isShowing())
                                            adProgressDialog.dismiss();

                                        // This reads the field at show time, not the ad passed to
                                        // onAdLoaded.
                                        interstitialAd.show(ChatActivityFragment.this);
                                    }
                                });
                            }

                        }).start();
                    }

                });

    }

    public final void maybeShowInterstitialAdSecondary() {

        subscriptionPrefs=getSharedPreferences("myCurrentSubscriptions",MODE_PRIVATE);
        if (subscriptionPrefs.getBoolean("noads",false)) return; //no interstitial ads



        SharedPreferences interstitialBroadcastCounterPrefs= getSharedPreferences("interstitialAdBroadcast",MODE_PRIVATE);
        SharedPreferences.Editor spe=interstitialBroadcastCounterPrefs.edit();
        long broadcastCounter=interstitialBroadcastCounterPrefs.getLong("myBroadcastCount",0)+1;
        spe.putLong("myBroadcastCount",broadcastCounter);

        // Same counter logic as the primary variant, but it compares against the clean-room
        // threshold.
        if (broadcastCounter>=GCMIntentService.cleanRoomNotifyDefault){
            if (interstitialAd2!=null){
                //show second ad
                spe.putLong("myBroadcastCount",0);
                interstitialAd2.show(ChatActivityFragment.this);
            }

        }else if (interstitialAd2==null){

            loadSecondaryInterstitialAd();
        }

        spe.apply();


    }

    public final void startVoiceRecording(){



        final String mFileName;
        // The file goes in the app-specific external music folder. A unique id keeps each
        // recording apart.
        mFileName = getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath()
                +"/RC_Audio_O_"+ AppUtils.getUniqueId() +".3gpp";
        mediaRecorder=new MediaRecorder ();
        // MediaRecorder requires this order: source, then output format, then file and encoder,
        // then prepare. Reordering throws IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setOutputFile(mFileName);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // Caps a recording at 60000 ms, which is 60 s. Reaching the cap fires
        // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED below.
        mediaRecorder.setMaxDuration(60000);

        final Dialog mediaRecorderDialog=new Dialog(ChatActivityFragment.this);
        MediaRecorder.OnInfoListener myInfoListener=new MediaRecorder.OnInfoListener  (){

            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {

                if (what ==MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){

                    //stop & send audio recording
                    if (getMediaRecorder(ChatActivityFragment.this)!=null){
                        getMediaRecorder(ChatActivityFragment.this).stop();
                        getMediaRecorder(ChatActivityFragment.this).release();
                        setMediaRecorder(ChatActivityFragment.this,null);

                        //send audio file prompt
                        if (!callerName.trim().equals("N/A")) {//sending enabled
                            sendAudioFile(ChatActivityFragment.this,mFileName);
                        }
                    }

                    mediaRecorderDialog.cancel();
                }

            }
        };

        mediaRecorder.setOnInfoListener(myInfoListener);

        // If prepare() throws IOException, the dialog is never shown and nothing else happens.
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();

            mediaRecorderDialog.setTitle(R.string.RecordingNow);
            LinearLayout linearLayout=new LinearLayout(ChatActivityFragment.this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            ImageView micImage=new ImageView(ChatActivityFragment.this);
            TextView timerTextView=new TextView(ChatActivityFragment.this);
            micImage.setImageResource(android.R.drawable.presence_audio_busy);
            linearLayout.addView(micImage);

            timerTextView.setLayoutParams(
                    new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            );
            final ElapsedTimer timer = new ElapsedTimer(timerTextView, 1000L);

            linearLayout.addView(timerTextView);
            // 17 is Gravity.CENTER, which is CENTER_HORIZONTAL 1 combined with CENTER_VERTICAL 16.
            timerTextView.setGravity (17);//center
            timer.start();

            Button stopButton=new Button (ChatActivityFragment.this);
            Button cancelButton=new Button (ChatActivityFragment.this);

            cancelButton.setText (R.string.cancel_btn);
            // Cancel stops and releases the recorder without sending. The recorded file is left in
            // place.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //dismiss recorder
                    if (getMediaRecorder(ChatActivityFragment.this)!=null){
                        getMediaRecorder(ChatActivityFragment.this).stop();
                        getMediaRecorder(ChatActivityFragment.this).release();
                        setMediaRecorder(ChatActivityFragment.this, null);
                    }
                    timer.reset();
                    mediaRecorderDialog.cancel();

                }
            });
            stopButton.setText(R.string.StopRecording);
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //stop & send audio recording
                    if (getMediaRecorder(ChatActivityFragment.this)!=null){
                        getMediaRecorder(ChatActivityFragment.this).stop();
                        getMediaRecorder(ChatActivityFragment.this).release();
                        setMediaRecorder(ChatActivityFragment.this,null);

                        //send audio file prompt
                        if (!callerName.trim().equals("N/A")) {//sending enabled
                            sendAudioFile(ChatActivityFragment.this,mFileName);
                        }
                    }

                    //dismiss recorder
                    mediaRecorderDialog.cancel();
                }
            });
            linearLayout.addView(stopButton);
            linearLayout.addView(cancelButton);

            // Not cancelable, so only Stop, Cancel or the duration cap close it. Each of those
            // paths releases the recorder.
            mediaRecorderDialog.setCancelable(false);
            mediaRecorderDialog.setContentView(linearLayout);
            mediaRecorderDialog.show();
        } catch (IOException e) {
        }

    }

    public final void deleteMessageAudio(String messageIDstr){
        //delete the file stored in the message

        try{
            // For audio messages, the "message" column holds the local file path. Deleting that
            // path removes the audio.
            Cursor cursor2 = getContentResolver().query(DataProvider.messagesUri,
                    new String[]{"message"},
                    "_id = ? ",new String[]{messageIDstr},null);

            // If no row matches the id, nothing is deleted. All errors are swallowed.
            if (cursor2.moveToFirst()) {
                try{
                    new File(cursor2.getString(cursor2.getColumnIndex("message"))).delete();
                }catch(Exception e){
                }
            }cursor2.close();

        }catch(Exception e2){}

    }

    public final void showPurchaseProgress(){
        blockProgressDialog=new ProgressDialog (ChatActivityFragment.this);

        blockProgressDialog.setTitle(getResources().getString(R.string.purchaseInProgress));
        blockProgressDialog.setMessage(getResources().getString(R.string.purchaseInProgressMessage));
        // This dialog is cancelable, so the user can dismiss it while the purchase query is still
        // pending.
        blockProgressDialog.setCancelable(true);
        blockProgressDialog.setIndeterminate(true);
        blockProgressDialog.show();


    }

    public final void confirmDeleteConversation(){


        AlertDialog.Builder builder = new AlertDialog.Builder (ChatActivityFragment.this);
        builder.setMessage(getResources().getString(R.string.CA_DeleteConversationConfirmation))
                .setTitle(getResources().getString(R.string.CA_DeleteConversationHeader))
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string.CA_DeleteConversationYES), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        //Confirmation to delete operation
                        getContentResolver().delete(DataProvider.messagesUri,
                                "senderEmail = ? or receiverEmail = ?",new String[]{partnerEmail,partnerEmail});

                        Toast.makeText(ChatActivityFragment.this,
                                getResources().getString(R.string.CA_ConversationDeleted),Toast.LENGTH_SHORT).show();
                        onConversationDeleted(ChatActivityFragment.this);

                    }
                })
                .setNegativeButton(getResources().getString(R.string.CA_DeleteConversationNO), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }




}
