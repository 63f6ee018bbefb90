package com.jalvalin.randomneighborchatEnglish;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.Emoji;
import unnamed.ImageTarget;
import unnamed.NetworkSingleton;
import unnamed.ImageStrategy;
import unnamed.AlertHelper;
import unnamed.ImageRequestBuilder;
import unnamed.ImageTransition;
import unnamed.ChatUser;
import unnamed.PostStringRequest;
import unnamed.UserListAdapter;
import unnamed.PurchaseFlowParams;
import unnamed.SkuDetailsListener;
import unnamed.BackspaceClickListener;
import unnamed.EmojiClickListener;
import unnamed.PopupDismissListener;
import unnamed.PopupShownListener;
import unnamed.KeyboardCloseListener;
import unnamed.KeyboardOpenListener;
import unnamed.ImageOptions;
import unnamed.Response;
import unnamed.NetworkError;
import unnamed.ImageRequestManager;

/**
 * Room screen for a regular member: room header, emoji input, auto-scroll switch, per-room login
 * and notification flags stored through DataProvider, and in-app purchases of audio and image
 * credits.
 */
public class RoomActivityUser extends AppCompatActivity implements
        MessagesFragmentRoomUser.RoomListener, View.OnClickListener {

    public String loadedAction="";
    public String emojiText="";
    public AlertHelper alertHelper=new AlertHelper();

    public String roomId;
    public String roomName="";
    public String roomDesc;
    public String iconPath="";
    public String actionType;
    public String firstLogin;
    public int roomPortThree=6990;

    public com.vanniktech.emoji.a emojiPopup;
    public EmojiEditText messageInput;
    public LinearLayout backgroundLayout;

    public TextView creditActivityText;
    public TextView audioCreditTextView;

    public MediaRecorder mediaRecorder = null;
    public String draftText="";
    public String lastMessage="";
    public ProgressDialog loadingDialog;
    public ProgressDialog blockProgressDialog;
    public ProgressDialog kickProgressDialog;
    public String ownerName;
    public ProgressDialog adDialog;

    public CopyOnWriteArrayList<String> adminEmails2;
    public CopyOnWriteArrayList<ChatUser> admins;

    public ListView listView;
    public UserListAdapter adminAdapter;
    public String email;

    public CopyOnWriteArrayList<String> authorizedEmails;
    public InterstitialAd interstitialAd;
    public InterstitialAd interstitialAd2;
    public boolean adsNonPersonalized=false;

    public int versionCode=0;
    //---------------------------------------------------
    public int imageSize=100;
    public int iconSize=250;
    public int longMessageLimit=500;
    public boolean chatHidden=false;
    public Switch autoScrollSwitch;
    public FrameLayout adContainer;
    public boolean  isPlayStoreBuild=true;
    public boolean isLoading=false;

    //---------------------------------------------------

    public final void showAudioCreditDialog(){
        //choose audio credit pack dialog
        CharSequence[] choiceList = {getString(R.string.choice_FiveRoomAudio),
                getString(R.string.choice_TenRoomAudio),
                getString(R.string.choice_FifteenRoomAudio)
        };

        AlertDialog.Builder builder=new AlertDialog.Builder(RoomActivityUser.this);
        builder.setTitle(getResources().getString(R.string.toViewPrice))
                .setSingleChoiceItems(choiceList, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Each row maps to a fixed product id. Changing one here without changing
                        // the store listing makes the details query return no match.
                        if(which==0){
                            draftText="credit_five_roomaudio_en";
                        }
                        else if(which==1){
                            draftText="credit_ten_roomaudio_en";
                        }
                        else if(which==2){
                            draftText="credit_fifteen_roomaudio_en";
                        }

                    }
                }).setPositiveButton(R.string.buy_Prompt_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // draftText is a field, so it keeps the last tapped choice across openings of this
                // dialog. The fallback applies only when nothing was ever tapped, because the
                // preselected first row does not fire onClick.
                if(TextUtils.isEmpty(draftText)){
                    draftText="credit_five_roomaudio_en";
                }

                String consumer=email;
                String sku=draftText;
                callStartRoomUpdate(RoomActivityUser.this);

                //-----------------------------
                try{

                    List<String> skuList = new ArrayList<> ();
                    skuList.add(draftText);

                    // This asks Play Billing for the details of the single chosen product, typed
                    // "inapp" as a one-time purchase.
                    com.android.billingclient.api.d skuDetailsParams = com.android.billingclient.api.d
                            .c()
                            .b(skuList)
                            .c("inapp")
                            .a();

                    // Only a billing result code of 0 (OK) with exactly one product detail leads
                    // to the purchase screen. Any other code, a null list, or a list of another
                    // size ends silently, with no message to the user.
                    getBillingClient(RoomActivityUser.this).i(skuDetailsParams,new SkuDetailsListener(){
                        @Override
                        public void onSkuDetailsResponse(@NonNull com.android.billingclient.api.c billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                            //Check the responseCode to determine if there were any errors
                            if(billingResult.a()==0) {
                                //Filter the list for the product you defined in the Play Developer Console
                                if(skuDetailsList!=null && skuDetailsList.size()==1) {

                                    SkuDetails skuDetails = skuDetailsList.get(0);

                                    PurchaseFlowParams.Builder billingFlowParams = PurchaseFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails);

                                    // Launch the billing flow
                                    getBillingClient(RoomActivityUser.this).f(RoomActivityUser.this,billingFlowParams.build());
                                }
                            }

                        }
                    });

                }
                catch (Exception e){
                    callShowBanner(RoomActivityUser.this);
                    showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));


                }
                //----------------------------


            }
        });

        builder.setNegativeButton(R.string.buy_Prompt_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });

        AlertDialog alert=builder.create();
        alert.show();
    }

    /**
     * Sends a purchase to the backend to credit it. The returned balance is shown in the counter
     * that matches credit_type.
     */
    public final void submitCreditPurchase(final int creditNumber, final String credit_type,final String originalJson,final String creditMessageTitle) {
        String url ="https://ar.chat-backend.example/gcm_server_php/AddVids.php";

        // Request a string response from the provided URL (method 1 = POST).
        PostStringRequest postRequest = new PostStringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response body must be a plain integer, the new credit balance.
                        // Anything non-numeric falls into the catch and shows only a toast.
                        try{
                            // An unrecognised credit_type updates no counter, but the title dialog
                            // below is still shown.
                            switch(credit_type)  {
                                case "no_of_audio_room":
                                    getCreditText(RoomActivityUser.this).setVisibility(View.VISIBLE);
                                    getCreditText(RoomActivityUser.this).setText(getResources().getString(R.string.textView_RoomAudio_you_have)+":"+String.valueOf(Integer.parseInt(response)));
                                    break;
                                case "no_of_images_room":
                                    getStatusText(RoomActivityUser.this).setVisibility(View.VISIBLE);
                                    getStatusText(RoomActivityUser.this).setText(getResources().getString(R.string.textView_ImagesToSend)+":"+String.valueOf(Integer.parseInt(response)));
                                    break;

                            }

                            // Passing a null title updates the counter without showing a dialog.
                            if ( creditMessageTitle != null ) {
                                showMessageDialog(creditMessageTitle);
                            }
                        }
                        catch(Exception e){
                            Toast.makeText(RoomActivityUser.this,R.string.pleaseTryAgain,Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError error) {
                // The dialog is posted to the UI thread so it can be shown from this error
                // callback.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        String pleaseTryAgainMsg =  getString(R.string.pleaseTryAgain);
                        showMessageDialog(pleaseTryAgainMsg);

                    }
                });


            }
        } ) {

            /**
             * Passing the request parameters
             * */
            @Override
            public Map<String, String> getParams() {
                // The server receives the purchase JSON as given, plus this user's email and the
                // app's versionCode. versionCode is 0 unless set elsewhere.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("sub_email", email);
                params.put("NoOfCredit", String.valueOf(creditNumber));
                params.put("credit_type", credit_type);
                params.put("versionCode", String.valueOf(versionCode));
                params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                params.put("originalJson", originalJson);
                return params;
            }

        };
        // Add the request to the queue
        NetworkSingleton.getInstance(getApplicationContext())
                .getRequestQueue().add(postRequest);
    }

    public final void checkLoginStatus( MenuItem item ) {
        final MenuItem menuItem = item;
        try {
            ContentResolver contentResolver = getContentResolver();
            Cursor cursor = contentResolver.query(DataProvider.inRoomsLoginUri, null, "roomid = ?", new String[] { String.valueOf(roomId) }, null);

            // keeplogin must parse as an integer. A value of 0 means the user left this room, so a
            // dialog offers to log back in.
            if (cursor.moveToFirst()) {
                int keepLogin = Integer.parseInt(cursor.getString(cursor.getColumnIndex("keeplogin")));
                setMenuItemChecked(item, keepLogin);

                if (keepLogin == 0) {

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialogBuilder.setMessage(getResources().getString(R.string.youLoggedOutFromThisRoom)).setTitle(getResources().getString(R.string.loginStatus)).setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.yesPrmpt),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            // Choosing yes sets permission state 1 and re-checks
                                            // the menu item through the shared handlers.
                                            callSetPermissionState(RoomActivityUser.this, 1 );
                                            callOnMenuItem(RoomActivityUser.this, menuItem, 1 );

                                            Toast.makeText(RoomActivityUser.this,R.string.doneprmpt,Toast.LENGTH_SHORT).show();


                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.CA_DeleteConversationNO),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();


                                        }
                                    });

                    AlertDialog alert=dialogBuilder.create();
                    alert.show();

                }

            }else{
                // The first visit to a room creates its row with logedin and keeplogin both "1".
                // No notificationstatus is written here.
                ContentValues values = new ContentValues();
                values.put("roomid", roomId);
                values.put("logedin", "1");
                values.put("keeplogin", "1");
                contentResolver.insert(DataProvider.inRoomsLoginUri, values);
                setMenuItemChecked( item, 1 );
            }

            cursor.close();

        } catch (Exception e) {

        }

    }
    //load room admins and initalize the listView
    public final void initListView() {
        // Setup the ListView
        listView = new ListView(this);
        // The admin list starts empty and is filled by loadRoomAdmins through the adapter.
        admins = new CopyOnWriteArrayList<ChatUser>();
        adminAdapter = new UserListAdapter(this, R.layout.main_list_item, R.id.textName, admins);
        listView.setAdapter(adminAdapter);
        listView.setId(roomPortThree);
        // adminEmails2 must be set before this call. Only room admins get the list's context menu.
        if ( adminEmails2.contains(email)){
            registerForContextMenu(listView);
        }
        loadRoomAdmins();

    }
    public final void saveNotificationStatus(int notificationstatus) {

        try {

            ContentResolver contentResolver = getContentResolver();
            Cursor cursor = contentResolver.query(DataProvider.inRoomsLoginUri, null,"roomid = ?", new String[] { String.valueOf(roomId) }, null);
            if (cursor.moveToFirst()) {
                //delete -->update 
                String  savedKeepLogin=cursor.getString(cursor.getColumnIndex("keeplogin"));

                // An update is done as delete then insert. The saved keeplogin value is carried
                // over, logedin is forced to "1", and any other column of the old row is lost.
                getContentResolver().delete(DataProvider.inRoomsLoginUri," roomid = ? ", new String[] { roomId });
                ContentValues values = new ContentValues();
                values.put("roomid",roomId);
                values.put("logedin","1");
                values.put("keeplogin",savedKeepLogin+"");
                values.put("notificationstatus",notificationstatus+"");
                contentResolver.insert(DataProvider.inRoomsLoginUri, values);

            }
            else{
                // With no row for the room, a default row is created: logged in, keep login on,
                // and the requested notification status.
                ContentValues values = new ContentValues();
                values.put("roomid", roomId);
                values.put("logedin", "1");
                values.put("keeplogin", "1");
                values.put("notificationstatus",notificationstatus+"");
                contentResolver.insert(DataProvider.inRoomsLoginUri, values);

            }

            // If anything above throws, the cursor is not closed and the exception is swallowed.
            cursor.close();
        }
        catch (Exception e){

        }

    }

    /**
     * The neutral button has no listener, so pressing it only dismisses the dialog.
     */
    public void showMessageDialog(String messageBody) {
        // Create a dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(RoomActivityUser.this);
        builder.setMessage(messageBody);
        //add ok button
        builder.setNeutralButton(getString(R.string.OK), null);
        // Display the dialog
        builder.create().show();
    }

    public final void loadNotificationStatus( MenuItem item ) {

        try {
            ContentResolver contentResolver = getContentResolver();
            Cursor cursor = contentResolver.query(DataProvider.inRoomsLoginUri, null,"roomid = ?", new String[] { String.valueOf(roomId) }, null);

            // notificationstatus must parse as an integer. When there is no row, the default state
            // is notifications on (1).
            if (cursor.moveToFirst()) {
                int notificationstatus = Integer.parseInt(cursor.getString(cursor.getColumnIndex("notificationstatus")));
                setMenuItemChecked( item, notificationstatus);
            }
            else{

                ContentValues values = new ContentValues();
                values.put("roomid", roomId);
                values.put("logedin", "1");
                values.put("keeplogin", "1");
                values.put("notificationstatus","1");
                contentResolver.insert(DataProvider.inRoomsLoginUri, values);
                setMenuItemChecked( item, 1 );
            }

            cursor.close();
        }
        catch (Exception e){

        }

    }

    public final void setSwitchListener(){
        autoScrollSwitch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // isChecked already reflects the new state after the tap. Checked turns the
                // fragment's scroll mode on and hides the audio credit view.
                if(getMuteSwitch(RoomActivityUser.this).isChecked()){
                    try{
                        // get the messages fragment
                        MessagesFragmentRoomUser messageFragment=(MessagesFragmentRoomUser)getSupportFragmentManager().findFragmentById(R.id.msg_list_fr_room_user);
                        //Check if the fragment exist
                        if(messageFragment!=null){
                            messageFragment.setScrollMode(true);
                            getAudioCreditView(RoomActivityUser.this).setVisibility(View.GONE);
                        }

                    }
                    catch(Exception e){
                        // On failure the switch is flipped back, so it does not show a mode the
                        // fragment never received.
                        Toast.makeText(RoomActivityUser.this, R.string.pleaseWaitForLoading, Toast.LENGTH_SHORT).show();
                        getMuteSwitch(RoomActivityUser.this).setChecked(false);
                    }
                }
                else{
                    try{
                        // get the messages fragment
                        MessagesFragmentRoomUser messageFragment=(MessagesFragmentRoomUser)getSupportFragmentManager().findFragmentById(R.id.msg_list_fr_room_user);
                        //Check if the fragment exist
                        if(messageFragment!=null){
                            messageFragment.setScrollMode(false);
                        }
                    }
                    catch(Exception e){
                        Toast.makeText(RoomActivityUser.this, R.string.pleaseWaitForLoading, Toast.LENGTH_SHORT).show();
                        getMuteSwitch(RoomActivityUser.this).setChecked(true);
                    }
                }

            }
        });

    }

    public void updateActionBar(){
        // Title, icon and home settings share one try block, so a failure in any of them skips the
        // rest. The member count below is set in its own try so it still runs.
        try{
            //display home as up symbole
            getSupportActionBar().s(false);
            //Show title
            if(roomName!=null&&(!TextUtils.isEmpty(roomName))){
                getSupportActionBar().A(roomName);//set app title
            }
            if(iconPath!=null&&(!TextUtils.isEmpty(iconPath))){
                //set room icon
                File imgFile = new  File(iconPath);
                // The icon is drawn only when the file exists at iconPath. Otherwise the action
                // bar keeps its current icon.
                if(imgFile.exists()) {

                    ImageRequestBuilder request = (ImageRequestBuilder) ImageRequestManager.with(getApplicationContext()).asBitmap().load(imgFile).prepare();

                    // The icon is decoded at imageSize×imageSize (100 px) and circle-cropped.
                    // Skipping the memory cache makes each call read the file again, through the
                    // disk cache.
                    request
                            .apply(ImageOptions.centerCropOptions())
                            .apply(ImageOptions.circleCropOptions())
                            .apply(ImageOptions.skipMemoryCacheOf(true))
                            .apply(ImageOptions.cacheStrategyOf(ImageStrategy.DISK_STRATEGY))
                            .into(new ImageTarget<Bitmap>(imageSize,imageSize) {
                                @Override
                                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable ImageTransition<? super Bitmap> transition) {
                                    if(bitmap!=null)
                                        getSupportActionBar().x(new BitmapDrawable(getResources(), bitmap));
                                }

                                @Override
                                public void onLoadCleared(@Nullable Drawable errorDrawable) {
                                }
                            });
                }


            }
            getSupportActionBar().u(true);

        }
        catch(Exception e){
        }
        //Show number members
        try{
            if(getSupportActionBar()!=null){
                // emojiText holds the member count as text. For example, "12" shows " (12) "
                // followed by the members label.
                getSupportActionBar().z(" ("+String.valueOf(Integer.parseInt(emojiText))+") "+ getResources().getString(R.string.roommember));
            }
        }
        catch(Exception e){
            // An empty or non-numeric count falls back to showing 0 members.
            if(getSupportActionBar()!=null){
                getSupportActionBar().z(" (0) "+getResources().getString(R.string.roommember));
            }

        }
    }

    public final void initEmojiPopup() {

        com.vanniktech.emoji.a.i eVb=null;

        // The popup is anchored to backgroundLayout and bound to messageInput. Only the popup show
        // and dismiss events and the keyboard close event carry behaviour.
        emojiPopup = eVb.b(backgroundLayout).c(new BackspaceClickListener(){
            @Override
            public void onBackspaceClick(View v) {
            }
        }).d(new EmojiClickListener(){
            @Override
            public void onEmojiClick(EmojiImageView v, Emoji emoji) {
            }
        }).f(new PopupShownListener(){
            @Override
            public void onPopupShown() {
                // While the emoji popup is open, the button shows a keyboard icon so it can switch
                // back.
                getMicButton(RoomActivityUser.this).setImageResource(R.drawable.ic_keyboard_grey_500_36dp);
            }
        }).h(new KeyboardOpenListener(){
            @Override
            public void onKeyboardOpen(int size) {
            }
        }).e(new PopupDismissListener(){
            @Override
            public void onPopupDismiss() {
                getMicButton(RoomActivityUser.this).setImageResource(R.drawable.emoji_people);
            }
        }).g(new KeyboardCloseListener(){
            @Override
            public void onKeyboardClose() {
                // Closing the soft keyboard also closes the emoji popup, so the popup is never
                // left on screen without a keyboard.
                getEmojiPopup(RoomActivityUser.this).b();
            }
        }).a(messageInput);

    }

    public final void showImageCreditDialog(){
        //choose image credit pack dialog
        CharSequence[] choiceList = {getString(R.string.choice_FiveRoomImages),
                getString(R.string.choice_TenRoomImages),
                getString(R.string.choice_FifteenRoomImages)
        };

        AlertDialog.Builder builder=new AlertDialog.Builder(RoomActivityUser.this);
        builder.setTitle(getResources().getString(R.string.toViewPrice))
                .setSingleChoiceItems(choiceList, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if(which==0){
                            lastMessage="credit_five_roomimages_en";
                        }
                        else if(which==1){
                            lastMessage="credit_ten_roomimages_en";
                        }
                        else if(which==2){
                            lastMessage="credit_fifteen_roomimages_en";
                        }

                    }
                }).setPositiveButton(R.string.buy_Prompt_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // lastMessage is a field, so it keeps the last tapped choice across openings of
                // this dialog. The fallback covers only the case where no row was ever tapped.
                if(TextUtils.isEmpty(lastMessage)){
                    lastMessage="credit_five_roomimages_en";
                }

                String consumer=email;
                String sku=lastMessage;
                callStartRoomUpdate(RoomActivityUser.this);

                //-----------------------------
                try{

                    List<String> skuList = new ArrayList<> ();
                    skuList.add(lastMessage);

                    com.android.billingclient.api.d skuDetailsParams = com.android.billingclient.api.d
                            .c()
                            .b(skuList)
                            .c("inapp")
                            .a();

                    // The purchase screen opens only when the result code is 0 and exactly one
                    // product detail comes back. Every other outcome ends without feedback.
                    getBillingClient(RoomActivityUser.this).i(skuDetailsParams,new SkuDetailsListener(){
                        @Override
                        public void onSkuDetailsResponse(@NonNull com.android.billingclient.api.c billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                            //Check the responseCode to determine if there were any errors
                            if(billingResult.a()==0) {
                                //Filter the list for the product you defined in the Play Developer Console
                                if(skuDetailsList!=null && skuDetailsList.size()==1) {

                                    SkuDetails skuDetails = skuDetailsList.get(0);

                                    PurchaseFlowParams.Builder billingFlowParams = PurchaseFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails);

                                    // Launch the billing flow
                                    getBillingClient(RoomActivityUser.this).f(RoomActivityUser.this,billingFlowParams.build());
                                }
                            }

                        }
                    });

                }
                catch (Exception e){
                    callShowBanner(RoomActivityUser.this);
                    showErrorMessage(getResources().getString(R.string.Iab_errorLaunchingPurchaseFlow));


                }
                //----------------------------
            }
        });

        builder.setNegativeButton(R.string.buy_Prompt_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });
        AlertDialog alert=builder.create();
        alert.show();

    }


}
