package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import unnamed.AppUtils;
import unnamed.NetworkSingleton;
import unnamed.RoomManager;
import unnamed.cm;
import unnamed.cr;
import unnamed.ij1;
import unnamed.mc1;
import unnamed.pc0;
import unnamed.s21;
import unnamed.t31;
import unnamed.tq1;
import unnamed.w50;

public class ChatActivityFragment extends AppCompatActivity implements MessagesFragment.OnFragmentInteractionListener,View.OnClickListener{
    public String senderEmail;
    public String callerName;
    //-------------------------------------
    public EmojiPopup emojiPopup;
    public ImageButton emojiImageButton;
    public EmojiEditText mEditTextMessage;
    //-------------------------------------
    public ImageView attachFileImageView;
    public ImageView menuCA_fr;
    public Button bt_send2;
    public LinearLayout ll_edit_text_layout;
    public Uri cameraImageUri;
    public FrameLayout mediaFrameLayout;
    public String source;
    public TextView textSenderText;
    public ImageView hideMediaButton;
    public LinearLayout chatActivityBackgroundLinearLayout;
    public TextView textView_youHaveCredit;
    public ProgressDialog pd2;
    public TextView textView_OnLine;
    public TextView countryText_TV;
    public BillingClient billingClient;
    public ProgressDialog pd;
    public ProgressDialog pd4;
    public RoomManager NRCHelper;
    public InterstitialAd mInterstitialAd2;
    public Dialog customDialog;
    public ProgressDialog pGetAdds;
    //-----------------------------------------------------------------------------
    public ProgressDialog pBlock;
    public Dialog blockDialog;
    //-----------------------------------------------------------------------------
    public ProgressDialog pInfo;
    public Dialog infoDialog;
    public Dialog activityLevelDialog;
    //-----------------------------------------------------------------------------
    public AlertDialog alertDialog;
    public ProgressDialog pClear;
    public ProgressDialog pActivit;
    public AlertDialog alertDialog2;
    public InterstitialAd mInterstitialAd;
    //-----------------------------------------------------------------------------
    public String peerEmail;
    public String partnerName;
    public Switch autoScrollSwitch;
    public String destGender;
    public TextView textView_HasNewMsgsPrompt;
    public String destAge;
    public ProgressDialog pRecaptcha;
    public String destRegID;
    public SharedPreferences mySharedPrefSubscriptions;
    public String latitude;
    public String longitude;
    public ProgressDialog pd3;
    public String destAvatar;
    public String destRank;
    public Context appContext;
    public String destActivityLevel;
    public String deviceId2;
    //-----------------------------------------------------------------------------
    public final String logTag = ChatActivityFragment.class.getSimpleName();
    public MediaRecorder mediaRecorder = null;
    public boolean isRecording = false;
    public int versionCode = 0;
    /**
     * These are starting values only. onCreate replaces maxW, imgSize and dWidth with sizes in
     * pixels.
     */
    public int maxW=100;
    public int imgSize = 250;
    public int dWidth=500;// width in pixels
    /**
     * The path stays empty until a camera capture sets it or a saved state restores it.
     */
    public String cameraImagePath = "";
    //-----------------------------------------------------------------------------
    // keeps the caller's registration id up to date
    public final BroadcastReceiver regIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // callerRegID becomes null if the broadcast carries no "regid" extra.
            ChatActivityFragment.this.callerRegID = intent.getStringExtra("regid");
        }
    };
    //-----------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is non-null only when the activity is being recreated. In that case
        // the camera target saved earlier is restored. On a fresh start the URI stays null and the
        // path stays empty.
        if(savedInstanceState!=null){
            cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
            cameraImagePath = (String) (Object) savedInstanceState.getParcelable("cameraImagePath");}

        setContentView(R.layout.activity_chat_activity_fragment);
        //------------------------------------------------------------------------

        NRCHelper = new RoomManager(this);
        //------------------------------------------------------------------------
        // get user input............ from the opening activity....
        Intent passedIntent = getIntent();
        //--------------------------------------------------------------------------------------------------------------------------------------
        peerEmail = passedIntent.getStringExtra("email"); // the email of the partner
        //--------------------------------------------------------------------------------------------------------------------------------------
        partnerName = passedIntent.getStringExtra("name");// the name of the partner
        destGender = passedIntent.getStringExtra("gender");// the gender of the partner
        destAge = passedIntent.getStringExtra("age");// the age of the partner
        destRegID = passedIntent.getStringExtra("regid");// the registration id of the partner
        latitude = passedIntent.getStringExtra("loclat");
        longitude = passedIntent.getStringExtra("loclong");

        // From here on the coordinates are never null. A missing extra becomes the text "N/A".
        if(latitude==null){latitude="N/A";}
        if(longitude==null){longitude="N/A";}

        destRank = passedIntent.getStringExtra("rank");
        destActivityLevel = passedIntent.getStringExtra("activitylevel");
        deviceId2 = passedIntent.getStringExtra("deviceid");
        //-----------------------------------------------------------------------------
        try {
            source = passedIntent.getStringExtra("intitysouce");
            // source is never null after this block. A missing or unreadable extra becomes a
            // single space.
            if(source==null) {source = " ";}
        }catch (Exception exption){
            source = " ";
            }
        //-----------------------------------------------------------------------------
mySharedPrefSubscriptions = getSharedPreferences("myCurrentSubscriptions",MODE_PRIVATE);
// With no stored value the user counts as unpaid and the Mobile Ads SDK is initialized. Paid
// members skip ad setup entirely.
boolean isPaidMember = mySharedPrefSubscriptions.getBoolean("noads", false);

        if(!isPaidMember) {
            // Initialize the Mobile Ads SDK.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    // This runs once the SDK reports initialization complete, which can be after
                    // onCreate has already returned.
                    onMobileAdsInitialized(ChatActivityFragment.this);
                }
            });


        }
        //-----------------------------------------------------------------------------
        appContext = this;
        versionCode  = AppUtils.getVersionCode(this);
        //-----------------------------------------------------------------------------
        setSupportActionBar((Toolbar) findViewById(R.id.toolbarChatActivity));
        getSupportActionBar().s(true);
        //-----------------------------------------------------------------------------
        ImageView bt_send = (ImageView) findViewById(R.id.send_btn_fr);
        attachFileImageView = (ImageView) findViewById(R.id.attach_file_btn_fr);
        menuCA_fr = (ImageView) findViewById(R.id.send_Audio_btn_fr);
        bt_send2 = (Button) findViewById(R.id.send_emo_btn_fr);
        textView_youHaveCredit = (TextView) findViewById(R.id.textView_youHaveCredit);
        countryText_TV = (TextView) findViewById(R.id.textView_country);
        //-----------------------------------------------------------------------------
        autoScrollSwitch = (Switch) findViewById(R.id.autoScrollSwitch_CA);
        //-----------------------------------------------------------------------------
        textView_HasNewMsgsPrompt = (TextView) findViewById(R.id.newMsgsDownPrmpt);
        //-----------------------------------------------------------------------------
        textView_OnLine = (TextView) findViewById(R.id.textView_OnLine);
        ll_edit_text_layout = (LinearLayout)findViewById(R.id.ll_edit_text);
        mediaFrameLayout = (FrameLayout) findViewById(R.id.mediaFrameLayout);
        textSenderText = (TextView)findViewById(R.id.textSenderText);
    //-----------------------------------------------------------------------------
        // keep the media preview as wide as the message input, aligned to the right/end
        ll_edit_text_layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                       getMediaFrameLayout(ChatActivityFragment.this).setLayoutParams(new android.widget.RelativeLayout.LayoutParams(
                                ll_edit_text_layout.getWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT));
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getMediaFrameLayout(ChatActivityFragment.this).getLayoutParams();
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_END);
                        getMediaFrameLayout(ChatActivityFragment.this).setLayoutParams(params);

                    }

                }
        );
    //-----------------------------------------------------------------------------
        hideMediaButton = (ImageView) findViewById(R.id.hideMedia);
        hideMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMediaVisible(ChatActivityFragment.this, false);
                getMediaFrameLayout(ChatActivityFragment.this).setVisibility(View.GONE);
            }
        });

    //-----------------------------------------------------------------------------
        bt_send.setOnClickListener(this);
        attachFileImageView.setOnClickListener(this);
        menuCA_fr.setOnClickListener(this);
        bt_send2.setOnClickListener(this);

        mEditTextMessage = (EmojiEditText)findViewById(R.id.msg_edit_fr);
        chatActivityBackgroundLinearLayout = (LinearLayout)findViewById(R.id.chatActivityBackgroundLinearLayout);
        //---------------------------------------------------------------------
        emojiImageButton = (ImageButton) findViewById(R.id.emoji_btn);
        setUpEmojiPopup();
        emojiImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getEmojiPopup(ChatActivityFragment.this).i();
            }
        });
    //-----------------------------------------------------------------------------
        setBackground();
    //-----------------------------------------------------------------------------
        delete_messages_when_user_exit_only_applicable_in_secret_mode();
    //-----------------------------------------------------------------------------
        adsCodeForAutoNotifyMeMenuItem();
    //-----------------------------------------------------------------------------
        caharageActivity_NotificationPermission();
        // These dp values are only fallbacks. The measured window width below replaces both
        // whenever it can be read.
        imgSize = AppUtils.dpToPx(250,this);
        dWidth = AppUtils.dpToPx(500,this);
    //---------------------------------------------------------------------------------
        // scale the image sizes to the usable screen width
        try {
            int displayWidthPx;

            // On API 30 and above the window bounds include the system bars, so the left and right
            // insets are subtracted. For example, 2400 px bounds in landscape with a 126 px bar on
            // one side leave 2274 px. Older releases report widthPixels directly.
            if (Build.VERSION.SDK_INT >= 30) {
                final WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
                final Insets insets = metrics.getWindowInsets()
                        .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

                displayWidthPx  = metrics.getBounds().width()  - insets.left - insets.right;
            }

            else{
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                displayWidthPx = displayMetrics.widthPixels;
            }

            // A zero or negative width keeps the dp-based sizes set above, and so does any
            // exception, which the empty catch swallows. For example, a 1080 px wide window gives
            // imgSize 540 and dWidth 756.
            if (displayWidthPx > 0) {
                imgSize = (int) (displayWidthPx * 0.5f);
                dWidth = (int)(displayWidthPx * 0.7f);
            }
        }catch(Exception exp){ }
    //---------------------------------------------------------------------------------
        Intent i = getIntent();

        if(i.hasExtra("avatar")){
            // 100 dp is the fallback avatar size when the action bar height can't be resolved from
            // the theme.
            maxW = AppUtils.dpToPx(100,this);

            try {
                destAvatar = getIntent().getStringExtra("avatar");

                // Calculate ActionBar height
                TypedValue tv = new TypedValue();
                if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                    int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                    // The avatar is sized to 90% of the theme's action bar height. For a 56 dp bar
                    // at density 3.0 that is 168 px, giving maxW 151. If the attribute can't be
                    // resolved, the 100 dp value stays.
                    maxW = (int) (actionBarHeight * .9f);
                }

                // destAvatar must be a decimal integer. Anything else throws here, the empty catch
                // swallows it, and the toolbar call after the load is skipped as well.
                w50.t(getApplicationContext()).j().B0(AppUtils.getAvatarResource(getApplicationContext(), Integer.parseInt(destAvatar)))
                        .a(s21.n0())
                        .a(s21.p0())
                        .a(s21.u0(true))
                        .a(s21.r0(cr.a_4))
                        .v0(new cm<Bitmap>(maxW, maxW) {
                            @Override
                            public void e(Bitmap resource, ij1<? super Bitmap> transition) {
                                if (resource != null) {
                                    Drawable drawable = new BitmapDrawable(getResources(), resource);
                                    getSupportActionBar().x(drawable);
                                }
                            }

                            @Override
                            public void h(Drawable placeholder) {
                            }
                        });

                getSupportActionBar().u(true);
            } catch (Exception e) {
            }
        }
        //-------------------------------------------------------------------

        getSupportActionBar().t(true);
        getSupportActionBar().s(true);
        getSupportActionBar().v(R.drawable.uploadavatar);



        getSupportActionBar().A(partnerName);

        // Only the exact text "Male" after trimming gets the male label. Every other value,
        // including an empty one, gets the female label.
        if (destGender.trim().equals("Male")) {
            getSupportActionBar().z(getString(R.string.vMale) + " " + "(" + destAge + ") " + getString(R.string.vYears));

        } else {
            getSupportActionBar().z(getString(R.string.vFemale) + " " + "(" + destAge + ") " + getString(R.string.vYears));

        }
    //===============================================================================
    //== show the partner's stored picture, otherwise reload the partner ==========
    //===============================================================================
        try{

            // Only the first stored picture row for this partner's email is used. Its width and
            // height are stored as text and parsed to size the load. No row, or a row whose file
            // no longer exists, falls back to reload_partner(). Any exception leaves the toolbar
            // as it is.
            Cursor myCursor = getContentResolver().query(DataProvider.CONTENT_URI_USER_PICTURES, null, "useremail = ?", new String[]{ String.valueOf(peerEmail) }, null);
            if (myCursor.moveToFirst()) {
                int width = Integer.parseInt(myCursor.getString(myCursor.getColumnIndex("picwidth")));
                int height = Integer.parseInt(myCursor.getString(myCursor.getColumnIndex("picheight")));
                String pathAsphotoName = myCursor.getString(myCursor.getColumnIndex("picpath"));

                File f = new File(pathAsphotoName);
                if (f.exists()) {
                    w50.t(getApplicationContext()).j().A0(f)
                            .a(s21.n0())
                            .a(s21.p0())
                            .a(s21.u0(true))
                            .a(s21.r0(cr.a_4))
                            .v0(new cm<Bitmap>(width, height) {
                                @Override
                                public void e(Bitmap resource, ij1<? super Bitmap> transition) {
                                    if (resource != null) {
                                        Drawable drawable = new BitmapDrawable(getResources(), resource);
                                        getSupportActionBar().x(drawable);
                                    }
                                }

                                @Override
                                public void h(Drawable placeholder) {
                                }
                            });
                }
                else{


                    reload_partner();
                }


            }
            else{


                reload_partner();
            }
            // The cursor is closed after both branches, whether or not a stored picture was found.
            myCursor.close();

        } catch (Exception ex) {
        }

        //-----------------------------------------------------------------------------
     set_caller_names();
        // The partner's data is written locally after the caller names are set and before the
        // receiver and switch are wired up.
        updateUserDataOnSqlite();
        //========================================================================
        REG();
        //========================================================================
        bindingListnerToToggleSwitch();
        //========================================================================
        newmessage();
        resetingEmojisCounter();
        //========================================================================
        setPermissionStatus();
    //========================================================================
        displayCountryToMe();
    //========================================================================
        showSafeInternetPolicy();
        //========================================================================
        establishBillingConnection();
        //========================================================================


  }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_activity_fr_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Every open dialog is dismissed before the activity goes away, because a dialog still
        // showing when its activity is destroyed leaks its window. A field is cleared only when
        // its dialog was showing. All steps share one try, so an exception in any of them skips
        // the rest, including the billing client cleanup. super.onDestroy() still runs because it
        // sits outside the try.
        try {
            if (pGetAdds != null && pGetAdds.isShowing()) {
                pGetAdds.dismiss();
                pGetAdds = null;
            }
            if (pBlock != null && pBlock.isShowing()) {
                pBlock.dismiss();
                pBlock =null;
            }
            if (blockDialog != null && blockDialog.isShowing()) {
                blockDialog.dismiss();
                blockDialog=null;
            }
            if (pInfo != null && pInfo.isShowing()) {
                pInfo.dismiss();
                pInfo=null;
            }
            if (pd4 != null && pd4.isShowing()) {
                pd4.dismiss();
                pd4=null;
            }
            if (pd3 != null && pd3.isShowing()) {
                pd3.dismiss();
                pd3=null;
            }
            if (infoDialog != null && infoDialog.isShowing()) {
                infoDialog.dismiss();
                infoDialog=null;
            }
            if (activityLevelDialog != null && activityLevelDialog.isShowing()) {
                activityLevelDialog.dismiss();
                activityLevelDialog=null;
            }
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd =null;
            }
            if (pd2 != null && pd2.isShowing()) {
                pd2.dismiss();
                pd2=null;
            }
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog=null;
            }
            if (pClear != null && pClear.isShowing()) {
                pClear.dismiss();
                pClear=null;
            }
            if (pActivit != null && pActivit.isShowing()) {
                pActivit.dismiss();
                pActivit=null;
            }
            if (alertDialog2 != null && alertDialog2.isShowing()) {
                alertDialog2.dismiss();
                alertDialog2=null;
            }
            if (pRecaptcha != null && pRecaptcha.isShowing()) {
                pRecaptcha.dismiss();
                pRecaptcha = null;
            }

    deleteWhenMemberExits();
        //=====================================================

            if (billingClient != null) {
                billingClient.c();
                // The reference is dropped after the call, so this activity keeps no billing
                // client past destroy.
                billingClient = null;
            }
        } catch (Exception e) {
        }

        //=====================================================
        super.onDestroy();
    }

    //================================================================================
    //==== Buttons of the toolbar ==================================================
    //================================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            //-------------------------------------------------------------------
            case R.id.action_settings:
                Intent i = new Intent(ChatActivityFragment.this,SettingsActivity.class);
                startActivity(i);

                return true;
            //-------------------------------------------------------------------
            case R.id.action_ProfilePicture_ChatActivity_fr:
                Intent intent = new Intent(this, ProfilePictureManager.class);
                startActivity(intent);


                return true;
            //-------------------------------------------------------------------
            case R.id.menu_userroomactivity_changebackground:
                pickProfilePicture();
                return true;
            //-------------------------------------------------------------------
            case R.id.menu_userroomactivity_Cancelbackground:
        //bring back the default background
        SharedPreferences MyBackgroundPreference = this.getSharedPreferences("myBackgroundsSP",MODE_PRIVATE);
        SharedPreferences.Editor sheredprefferenceEditor_backgrounds = MyBackgroundPreference.edit();
        // "N/A" is the value meaning no custom background. apply() updates the in-memory
        // preferences at once, so setBackground() reads the new value even while the disk write
        // may still be pending.
        sheredprefferenceEditor_backgrounds.putString("RC_CA_BG_Image","N/A");
        sheredprefferenceEditor_backgrounds.apply();
        setBackground();
        return true;
            //-------------------------------------------------------------------
            case R.id.action_report_fr:
                showReportDialog();
                return true;
            //-------------------------------------------------------------------
            case R.id.action_GeneralBlock_fr:
                showBlockDialog();
                return true;
            //-------------------------------------------------------------------
            case R.id.add_favorite_CA_fr:
            addToFavorites();
                return true;
            //-------------------------------------------------------------------
            case R.id.action_notifyme_fr:
                showNotifyDialog();
                return true;
            //-------------------------------------------------------------------
            case R.id.clear_messages_CA_fr:
                confirmDeleteConversation();
                return true;
            //-------------------------------------------------------------------
            case R.id.action_setActivityLevel:
                showActivityLevelDialog();
                return true;
            //-------------------------------------------------------------------
            case R.id.action_block_fr:
                    // method 1 is POST
                    NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().a(new mc1(1,
                            "https://backend.example/gcm_server_php/block_user_dev_Mod.php",

                            new t31.b<String>() {
                                @Override
                                public void a(String response) {

                                    String reultStatus = "";

                                    try {
                                        if (!TextUtils.isEmpty(response)) {
                                            final pc0 jsonObject = new pc0(response);
                                            final pc0 jsonObjectPost = jsonObject.g("blockStatus");
                                            reultStatus = jsonObjectPost.i("qstatus");
                                            // The reply is expected as a JSON object whose
                                            // "blockStatus" object holds "qstatus". Only "success"
                                            // touches the blocked table. The old row for this
                                            // email is deleted first, so exactly one row remains.
                                            // The email is stored encoded, so any lookup must
                                            // encode it the same way.
                                            if(reultStatus.equals("success")){

                                                //---------------------------------------------------
                                                //-- ADD THIS USER TO BLOCKED DATABASE  -------------
                                                //---------------------------------------------------
                                                ContentResolver contentResolver = getContentResolver();
                                                //Deleting any old record of this user first...
                                                contentResolver.delete(DataProvider.CONTENT_URI_BLOCKED_USERS,"blockedemail" + " = ? ", new String[] { AppUtils.encodeEmail(peerEmail)});
                                                //-----------------------------------------------------------------
                                                //Then register the new one.......
                                                ContentValues cv = new ContentValues();
                                                cv.put("blockedemail", AppUtils.encodeEmail(peerEmail));
                                                getContentResolver().insert(DataProvider.CONTENT_URI_BLOCKED_USERS, cv);
                                                //------------------------------------------------------

                                                String blockReportNotification = callerName+" "+getString(R.string.MemberIsBlocked)+" "+partnerName;
                                                showTopNotification(ChatActivityFragment.this, blockReportNotification);

                                            }else{
                                                // A non-success reply, an empty reply, a parse
                                                // failure and a network error all end in the same
                                                // retry toast. In each case the blocked table is
                                                // left unchanged.
                                                Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                            }
                                        }else{
                                            Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception ex) {
                                        Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                    }

                                }
                            },
                            new t31.a() {
                                @Override
                                public void a(tq1 e) {

                                    Toast.makeText(ChatActivityFragment.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();

                                }
                            }) {
                        // These are the form fields of the POST. They carry this caller's email
                        // and name along with the partner's email, registration id and device id.
                        // blockstatus is always sent as the fixed string "1".
                        @Override
                        public Map<String, String> t() {

                            Map<String, String> params = new HashMap<>();
                            params.put("blocker_email", senderEmail);
                            params.put("blocked_email", peerEmail);
                            params.put("regid", destRegID);
                            params.put("blockername", callerName);
                            params.put("blockstatus", "1");
                            params.put("deviceid", deviceId2);
                            return params;
                        }
                    });

                return true;
            //-------------------------------------------------------------------
            case R.id.action_unblock_fr:
                unblock_user_from_normal_menu_custom_unblock();
                return true;
            //-------------------------------------------------------------------
            case R.id.get_my_friend_Information_fr:
                reloadMessages();
                return true;
            //-------------------------------------------------------------------
            case R.id.help_ChatActivity_fr:

                Intent intentHelp = new Intent(ChatActivityFragment.this,HelpActivityChatActivity.class);
                startActivity(intentHelp);

                return true;
            //-------------------------------------------------------------------
            case R.id.action_unitTransfer:
                //send the credit to the current user....
                showCreditTransferDialog();
                return true;


            // The toolbar's up arrow goes through closeChat() rather than the default up
            // navigation.
            case android.R.id.home:

                closeChat();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        // This partner's chat flag is reset to the empty string every time the screen leaves the
        // foreground, not only when the chat is closed.
        ContentValues cr_deleteWhenCloseOnly = new ContentValues();
        cr_deleteWhenCloseOnly.put("flag", "");
        getContentResolver().update(DataProvider.CONTENT_URI_CHAT_FLAGS, cr_deleteWhenCloseOnly, "email = ? ", new String[]{ peerEmail });


        //============================================
        // delete pictures of this partner
        //============================================
try{
        // Stored web pictures of this partner are removed on every pause. A failure here is
        // ignored so the rest of onPause still runs.
        getContentResolver().delete(DataProvider.CONTENT_URI_WEB_PICTURES,"email" + " = ? ", new String[] { peerEmail} );
}catch(Exception exp){}
        //==========================================


        AppUtils.onChatPaused(ChatActivityFragment.this);
        // The notification id is the partner email's hashCode(), so it must match the id used when
        // the notification was posted. peerEmail has to be non-null at this point.
        AppUtils.cancelNotification(getApplicationContext(),peerEmail.hashCode());

        checkPlayServices(getApplicationContext());



        // super.onPause() is called last, after the chat state above has been written.
        super.onPause();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 119 is the record-audio permission request
        if (requestCode != 119) {
            return;
        }
        // An empty result array, which Android delivers when the request is interrupted, is
        // treated the same as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startAudioRecording();
        } else {
            Toast.makeText(this, getString(R.string.PermissionErrorRecordAudio), Toast.LENGTH_LONG).show();
        }
    }
}
