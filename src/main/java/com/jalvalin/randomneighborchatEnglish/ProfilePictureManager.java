/*
 * Lets the user replace or remove their profile picture and shows the current one, with
 * interstitial ads between actions. onCreate loads the profile fields from preferences into static
 * fields, decides ad personalization and starts ad SDK initialization. onResume then draws either
 * the stored picture file or the drawable for the numeric avatar. A picked image comes back
 * through onActivityResult, which checks its size and passes it to uploadProfilePicture; on a
 * success reply the bytes are saved locally, the path is stored under "myPicPath" in the
 * "myProfilePicture" preferences, and an interstitial may be shown. RemovePic asks for
 * confirmation, posts the email to the server and, on success, resets the stored path to "N/A".
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.Request;
import unnamed.NetworkSingleton;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import org.json.JSONObject;
import com.bumptech.glide.request.RequestOptions;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import unnamed.AppUtils;

public class ProfilePictureManager extends AppCompatActivity
{

    /**
     * Static, so every instance of this activity shares them. onCreate fills them from the
     * "myPref" preferences, each defaulting to "N/A". The upload and delete requests read them,
     * and so does the avatar fallback.
     */
    private static String nickName, age, gender, email, regId ,avatar ;
    private ProgressDialog uploadProgressDialog ;
    /**
     * Ties chooser results back to onActivityResult. UploadPic and the size dialog's retry button
     * both use it, so the two must keep using the same value.
     */
    private final static int pickRequestCode = 6967 ;
    private ImageView profileImageView ;
    /**
     * Holds only an ad that is loaded and not yet shown. It is set to null when a load starts,
     * when a load fails, and once the ad is shown or dismissed, so a non-null value means an ad is
     * ready to show.
     */
    private InterstitialAd interstitialAd;
    private SharedPreferences subscriptionPrefs ;
    /**
     * True only for a user inside the EEA who has turned personalization off. loadInterstitialAd
     * reads it to add the non-personalized extra.
     */
    private boolean nonPersonalizedAds = false ;
    /**
     * cameraImageUri and cameraImagePath are written in onSaveInstanceState and read back in
     * onRestoreInstanceState, so they survive activity recreation.
     */
    private Uri cameraImageUri ;
    private String cameraImagePath = "" ;
    private ProgressDialog deleteProgressDialog ;



    // method to pick a new profile picture
    public void UploadPic (View view)
        {

        // Takes a View, so by its signature it is a layout click handler. It opens a chooser over
        // the device image gallery, and the chosen image comes back in onActivityResult under
        // pickRequestCode. The read-permission flag lets this app open the returned content URI.
        Intent intent = new Intent (Intent.ACTION_PICK , android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser (intent, getResources().getString(R.string.CA_PickPicture)), pickRequestCode);
        }



    private void displayProfilePicture ()
        {
            // "N/A" marks that no picture is saved. clearSavedPicture writes it back, and a
            // successful upload replaces it with an absolute file path.
            String picPath = getSharedPreferences("myProfilePicture" , MODE_PRIVATE).getString("myPicPath" , "N/A");
            if (!picPath.equals("N/A"))
                {
                try
                    {
                        File imageFile = new File (picPath);
                        // Memory and disk caching are both off because each upload for the same
                        // email rewrites the same file name, and a copy cached for that path would
                        // show the earlier picture.
                        Glide . with(getApplicationContext()).load(imageFile).apply( RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(profileImageView);
                        ;
                    }
                catch (Exception e)
                    {
                        // Any failure while building the file load falls back to the drawable
                        // AppUtils.getAvatarResource returns for the numeric avatar value.
                        Glide . with(getApplicationContext()).load(AppUtils.getAvatarResource(getApplicationContext(), Integer.parseInt(avatar))).into(profileImageView);
                        ;
                    }
                }
            else
                {
                    // No saved picture, so the drawable for the avatar number is shown. avatar
                    // comes from preferences, so onCreate must run first. Integer.parseInt throws
                    // NumberFormatException on a non-numeric value such as the "N/A" default.
                    Glide . with(getApplicationContext()).load(AppUtils.getAvatarResource(getApplicationContext(), Integer.parseInt(avatar))).into(profileImageView);
                    ;
                }
        }



    // method to remove the user picture
    private void clearSavedPicture ()
        {
            // Only the stored path is reset here; the image file stays on disk. A later upload for
            // the same email writes to the same file name and overwrites it.
            SharedPreferences.Editor editor = getSharedPreferences("myProfilePicture", MODE_PRIVATE).edit();
            editor.putString("myPicPath" , "N/A");
            editor.apply();
            // The fallback is wrapped because a non-numeric avatar makes parseInt throw. In that
            // case the empty catch leaves whatever image was already showing.
            try
                {
                    Glide . with(getApplicationContext()).load(AppUtils.getAvatarResource(getApplicationContext(), Integer.parseInt(avatar))).into(profileImageView);

                }
            catch (Exception ign)
                {

                }
        }



    private void showInterstitialIfDue ()
        {

        // Users with the "noads" subscription flag skip the whole counter, so nothing is shown or
        // loaded from here.
        subscriptionPrefs = getSharedPreferences("myCurrentSubscriptions", MODE_PRIVATE);
        if (subscriptionPrefs.getBoolean("noads" , false))
            {
                return ;
            }



            SharedPreferences sprefsBroadcast = getSharedPreferences("interstitialAdBroadcast" , 0);
            SharedPreferences.Editor editorBroadcast = sprefsBroadcast.edit() ;
            // Counts calls across launches in the "interstitialAdBroadcast" preferences. Example
            // with a threshold of 5: a stored 4 becomes 5, so a loaded ad is shown and the count
            // resets to 0. A stored 2 becomes 3, and an ad is loaded only if none is held.
            long currentBroadCastCout = sprefsBroadcast.getLong("myBroadcastCount" , 0L) ;
            currentBroadCastCout = currentBroadCastCout + 1L;
            editorBroadcast.putLong("myBroadcastCount" , currentBroadCastCout);
            // If the count reaches the threshold while no ad is loaded, the incremented count is
            // still saved. It therefore stays at or above the threshold, and each later call tries
            // to show again. This branch starts no load; loads come from initialization, the lower
            // branch or the ad callbacks.
            if ( currentBroadCastCout >= GCMIntentService .cleanRoomNotifyDefault)
                {
                if (interstitialAd != null )
                    {
                        // This reset goes to the same editor after the incremented value, so this
                        // later putLong is the value that apply writes below.
                        editorBroadcast.putLong("myBroadcastCount" , 0L);
                        interstitialAd .show(ProfilePictureManager .this);
                    }
                }
            else
                {
                    if (interstitialAd == null)
                        {
                            loadInterstitialAd();
                        }

                }
            // One asynchronous apply writes either the incremented count or the reset.
            editorBroadcast .apply();


        }





    private void  initMobileAds ()
        {
        // The first interstitial load waits until SDK initialization completes. Later loads come
        // from showInterstitialIfDue and from the ad's own callbacks.
        MobileAds.initialize (ProfilePictureManager.this, new OnInitializationCompleteListener()
            {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus)
                {
                    loadInterstitialAd();
                }
            });


        }


    private void loadInterstitialAd ()
        {
            // Cleared before the request so that showInterstitialIfDue cannot show an older ad
            // while this load is pending.
            interstitialAd = null ;
            AdRequest adRequest;
            if (nonPersonalizedAds)
                {
                    Bundle extras = new Bundle ();
                    // The "npa" extra set to "1" is the AdMob network extra that asks for
                    // non-personalized ads.
                    extras.putString ("npa" , "1");

                    adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,extras).build();
                }
            else
                {
                    adRequest = new AdRequest.Builder().build() ;
                }




            // The load is asynchronous. The callback below stores the result in the field instead
            // of returning it.
            InterstitialAd.load (ProfilePictureManager .this, getString (R.string.interstitial_randomchat_adID), adRequest, new InterstitialAdLoadCallback()
                {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError)
                    {
                        interstitialAd = null ;
                    }

                @Override
                public void onAdLoaded(InterstitialAd iad)
                    {

                    // The full-screen callback keeps the field in step with the ad's life. A shown
                    // ad is cleared at once so it cannot be shown twice, and a dismissal or a
                    // failed show starts the next load.
                    interstitialAd = iad ;
                    interstitialAd .setFullScreenContentCallback(new FullScreenContentCallback()
                        {
                        @Override
                        public void onAdDismissedFullScreenContent()
                            {
                                interstitialAd  = null ;
                                loadInterstitialAd ();
                            }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError)
                            {


                                interstitialAd  = null ;
                                loadInterstitialAd ();
                            }

                        @Override
                        public void onAdShowedFullScreenContent()
                            {
                                // No reload here; the reload happens on dismissal, which follows
                                // showing.
                                interstitialAd = null ;
                            }


                        });
                    }
                });




        }


    /**
     * Called from onActivityResult with the path of the picked image file. It decodes the file,
     * re-encodes it as JPEG at quality 100, Base64-encodes the bytes and posts them with the
     * cached profile fields. The Volley listeners below handle the reply. Any exception while
     * building the request ends in the final catch with a retry toast.
     */
    private void uploadProfilePicture (final String picPath)
        {

            try {
                String base64Image ;
                Bitmap bitmap = BitmapFactory .decodeFile(picPath);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // If compression reports failure, the method returns quietly, with no dialog and
                // no message.
                boolean didCompress = bitmap.compress (Bitmap.CompressFormat.JPEG , 100, stream);
                byte[] byte_arr;

                if (didCompress)
                    {

                        byte_arr = stream.toByteArray();
                        // Flag 0 is Base64.DEFAULT, the same flag used to decode on success, so
                        // the saved file gets back exactly these JPEG bytes.
                        base64Image = Base64.encodeToString(byte_arr,0);
                    }
                else
                    {
                         return;
                     }







                // The dialog can be cancelled, but cancelling only hides it; the queued request
                // keeps running, and its listeners still check the dialog and dismiss it.
                uploadProgressDialog = new ProgressDialog(this);
                uploadProgressDialog . setTitle(getResources().getString(R.string.UploadProfilePicProgressDialog));
                uploadProgressDialog . setMessage(getResources().getString(R.string.CA_waiting));
                uploadProgressDialog . setCancelable(true);
                uploadProgressDialog . setIndeterminate(true);
                uploadProgressDialog . show();




                final String finalBase64Image = base64Image;

                RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
                Map<String , String > parameters = new HashMap<>();
                // The map becomes the JSON body of the POST. The picture travels inline as the
                // Base64 string, and regId is sent as both the destination and the caller id.
                parameters.put("encoded_string" , finalBase64Image);
                parameters.put("image_name" , "myTest.jpg");
                parameters.put("fromEmail" , email);
                parameters.put("toEmail" , "toEmail");
                parameters.put("destRegID" , regId) ;
                parameters.put("msg" , "image");
                parameters.put("callerName" , nickName);
                parameters.put("callerGender" , gender);
                parameters.put("callerAge" , age);
                parameters.put("callerRegID" , regId);
                parameters.put("callerAvatar" , avatar);





                String URL_TO_EXECUTE = "https://backend.example/gcm_server_php/upload_profile_pic_vol.php" ;
                // Volley delivers both listeners on the main thread, so they can touch views and
                // show toasts directly.
                Request<JSONObject> jsonObjectRequest = new JsonObjectRequest (Request.Method.POST,URL_TO_EXECUTE, new JSONObject(parameters)
                                                    , new Response.Listener<JSONObject>() {
                                                                @Override
                                                                public void onResponse (JSONObject response)
                                                                {
                                                                    if (uploadProgressDialog != null)
                                                                        {
                                                                            uploadProgressDialog .dismiss();
                                                                        }

                                                                    // A reply whose STATUS_RES does not end in "Success"
                                                                    // gets the retry toast. A reply without that key
                                                                    // throws JSONException, which the catch below also
                                                                    // turns into the retry toast.
                                                                    if (!TextUtils.isEmpty(response.toString()) )
                                                                        {

                                                                            try
                                                                                {

                                                                                if (response .getString("STATUS_RES" ).endsWith("Success"))
                                                                                    {
                                                                                        SharedPreferences sharedPreferences = getSharedPreferences("myProfilePicture" , MODE_PRIVATE);
                                                                                        // The previous path is read before the new one is
                                                                                        // stored, so the old picture is the file deleted. If
                                                                                        // the old path has the same name as the new file,
                                                                                        // the delete runs first and the write below
                                                                                        // recreates the file.
                                                                                        String myReceivedPicPath  = sharedPreferences.getString("myPicPath" , "N/A");
                                                                                        // if an old file exist -> delete it
                                                                                        if (!myReceivedPicPath.equals("N/A"))
                                                                                            {
                                                                                                try
                                                                                                    {
                                                                                                        File oldFile = new File (myReceivedPicPath);
                                                                                                        oldFile.delete();

                                                                                                    }
                                                                                                catch (Exception ign)
                                                                                                    {

                                                                                                    }
                                                                                            }
                                                                                        try
                                                                                            {
                                                                                                Toast.makeText(ProfilePictureManager .this,getResources().getString(R.string.UploadProfilePicSuccess) , Toast.LENGTH_LONG).show();
                                                                                                // The file name depends on the account email.
                                                                                                // String.hashCode can be negative, so an email
                                                                                                // hashing to -123 gives ProfilePic-123.jpg in the
                                                                                                // app's external Pictures folder.
                                                                                                int fileNameSuffix = email .hashCode();
                                                                                                File myPicFile = new File(ProfilePictureManager.this.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/ProfilePic" + fileNameSuffix + ".jpg");
                                                                                                // Decodes the same Base64 string that was uploaded,
                                                                                                // so the local copy matches what the server
                                                                                                // received, not the originally picked file.
                                                                                                byte [] decodedAvatar = Base64.decode(finalBase64Image, Base64. DEFAULT);
                                                                                                // The false flag truncates any existing file of that
                                                                                                // name. The success toast above is shown before this
                                                                                                // write, so a write failure shows both that toast
                                                                                                // and the retry toast.
                                                                                                FileOutputStream fileOutputStream = new FileOutputStream(myPicFile, false);
                                                                                                fileOutputStream . write(decodedAvatar);
                                                                                                fileOutputStream .close();
                                                                                                SharedPreferences.Editor editor = getSharedPreferences("myProfilePicture", MODE_PRIVATE).edit();
                                                                                                // The path is stored only after the file is written,
                                                                                                // so displayProfilePicture loads this file on later
                                                                                                // resumes.
                                                                                                editor.putString("myPicPath" , myPicFile.getAbsolutePath());
                                                                                                editor.apply();
                                                                                                Glide . with(getApplicationContext()).load(myPicFile).apply( RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(profileImageView);
                                                                                                // show interstitial
                                                                                                showInterstitialIfDue();



                                                                                            }
                                                                                        catch (Exception ignored)
                                                                                            {
                                                                                                Toast.makeText(ProfilePictureManager .this,getResources().getString(R.string.CA_RetryAnotherImage) , Toast.LENGTH_LONG).show();

                                                                                            }




                                                                                    }
                                                                                else
                                                                                    {

                                                                                        Toast.makeText(ProfilePictureManager .this,getResources().getString(R.string.CA_RetryAnotherImage) , Toast.LENGTH_LONG).show();

                                                                                    }
                                                                                }
                                                                            catch (Exception ignored)
                                                                                {
                                                                                    Toast.makeText(ProfilePictureManager.this, getResources().getString(R.string.CA_RetryAnotherImage) , Toast.LENGTH_LONG).show();
                                                                                }




                                                                        }
                                                                    else
                                                                        {

                                                                        Toast.makeText(ProfilePictureManager .this,getResources().getString(R.string.CA_RetryAnotherImage) , Toast.LENGTH_LONG).show();
                                                                        }



                                                                }
                                                            },

                                                            new Response.ErrorListener()
                                                            {
                                                                @Override
                                                                public void onErrorResponse (VolleyError error)
                                                                {
                                                                    // Errors include a timeout once the single retry set
                                                                    // by the retry policy below has also run out.
                                                                    if (uploadProgressDialog != null)
                                                                        {
                                                                            uploadProgressDialog .dismiss();
                                                                        }


                                                                    Toast.makeText(ProfilePictureManager .this,getResources().getString(R.string.CA_RetryAnotherImage) , Toast.LENGTH_LONG).show();


                                                                }
                                                            })
                                            {
                                                // request headers
                                                @Override
                                                public Map<String, String> getHeaders() {
                                                    // Replaces the request's header map with one naming
                                                    // the JSON body's type and charset.
                                                    HashMap<String, String> params = new HashMap<String, String>();
                                                    params.put("Content-Type", "application/json;charset=UTF-8");
                                                    return params;
                                                }

                                            };

                // One retry with backoff multiplier 1.0. Volley adds timeout times multiplier
                // before retrying, so a 10000 ms timeout becomes 20000 ms for the retry.
                jsonObjectRequest. setRetryPolicy (new DefaultRetryPolicy(GCMIntentService. requestTimeoutMs ,1,1.0f));
                // Caching is off for this POST, so a stored response is never reused.
                jsonObjectRequest.setShouldCache(false); // the upload request is not cached
                queue.add(jsonObjectRequest);




            }
        catch (Exception e)
            {

                // Reached when decodeFile cannot read the image and returns null, so compress
                // throws, or when building the body or the request throws.
                Toast.makeText(ProfilePictureManager .this, getResources().getString(R.string.CA_RetryAnotherImage) , Toast.LENGTH_LONG).show();

            }

        }



    public void RemovePic (View view)
    {
            // Only asks for confirmation; nothing is deleted until the positive button is pressed.
            AlertDialog.Builder builder = new AlertDialog.Builder(ProfilePictureManager .this , R.style.MyDialogTheme);
            builder
                    .setMessage(getResources().getString(R.string.DialogdeleteYourProfilePic))
                    .setTitle(getResources().getString(R.string.DialogdeleteYourProfilePicTitle))
                    .setCancelable(true)
                    .setPositiveButton( getResources().getString(R.string.DialogDeleteYourProfilePicYes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id)
                                    {

                                        // Sent as a form POST whose only field is the email from
                                        // getParams. The reply must be JSON holding a
                                        // "deleteProfilePic" object whose "qstatus" is exactly
                                        // "success".
                                        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
                                        deleteProgressDialog = new ProgressDialog(ProfilePictureManager.this);
                                        deleteProgressDialog .setTitle(R.string.deletingPrmpt);
                                        deleteProgressDialog .setMessage(getString(R.string.br_DialogSendingPleaseWait));
                                        deleteProgressDialog .setCancelable(true);
                                        deleteProgressDialog .setIndeterminate(true);
                                        deleteProgressDialog . show();



                                        StringRequest postRequest = new StringRequest(Request.Method.POST,
                                                    "https://backend.example/gcm_server_php/deleteProfilePic.php",
                                                    new Response.Listener<String>()
                                                    {
                                                        @Override
                                                        public void onResponse(String response)
                                                        {

                                                                // Checks isShowing as well as null because the user
                                                                // may already have cancelled the dialog, or
                                                                // onDestroy may have dismissed it.
                                                                if (deleteProgressDialog != null && deleteProgressDialog .isShowing())
                                                                    {
                                                                        deleteProgressDialog .dismiss();
                                                                    }
                                                            try
                                                                {
                                                                    JSONObject jsonObject = new JSONObject(response);
                                                                    JSONObject  methodResponse = jsonObject .getJSONObject("deleteProfilePic");
                                                                    String status = methodResponse .getString("qstatus");
                                                                    // The local record is reset only on success. Any
                                                                    // other status, malformed JSON or a network error
                                                                    // keeps the current picture and shows a retry toast.
                                                                    if (status.equals("success"))
                                                                        {
                                                                                // Resets the stored path to "N/A" and redraws the
                                                                                // avatar drawable in place of the picture.
                                                                                clearSavedPicture ();
                                                                                Toast.makeText (ProfilePictureManager.this , ProfilePictureManager .this.getResources().getString(R.string.YourProfilePicIsSuccessfullyDeleted) , Toast.LENGTH_SHORT).show();

                                                                        }
                                                                    else
                                                                        {
                                                                            Toast.makeText (ProfilePictureManager .this , R.string.pleaseTryAgain , Toast.LENGTH_SHORT).show();

                                                                        }


                                                                }

                                                            catch (Exception e)
                                                                    {

                                                                        Toast.makeText (ProfilePictureManager .this , R.string.pleaseTryAgain , Toast.LENGTH_SHORT).show();


                                                                    }


                                                    }
                                                    },

                                                        new Response.ErrorListener()
                                                        {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error)
                                                            {
                                                                    if (deleteProgressDialog != null && deleteProgressDialog .isShowing())
                                                                        {
                                                                            deleteProgressDialog .dismiss();
                                                                        }

                                                                Toast.makeText (ProfilePictureManager .this , R.string.pleaseTryAgain , Toast.LENGTH_SHORT).show();



                                                            }
                                                        }
                                                ){
                                                @Override
                                                protected Map<String, String> getParams()
                                                {

                                                    Map<String, String> params = new HashMap<String, String>();
                                                    params.put("email", email);
                                                    return params;
                                                }
                                                };

                                        queue.add(postRequest);


                                    }
                            })
                    .setNegativeButton(getResources().getString(R.string.CA_DeleteConversationNO),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id)
                                    {
                                        // Closes the dialog; no request is made.
                                        dialog .cancel();
                                    }
                            });
            AlertDialog alert = builder.create();
            alert.show() ;
    }




    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {

        super.onActivityResult(requestCode, resultCode, data);

        // All three checks are needed. Other request codes belong to other flows, a cancelled pick
        // does not return RESULT_OK, and without data there is no URI to copy.
        if ((requestCode == pickRequestCode) && (resultCode == RESULT_OK) && (data != null) )
            {
                // GET THE PIC PATH

                        String picPath = AppUtils.copyUriToFile(ProfilePictureManager.this ,  data.getData() , 0 , "MyProfPic") ;
                    // The path returned by copyUriToFile serves both the size check here and
                    // decodeFile in the upload.
                    try
                        {
                            // The limit is 1048576 bytes, 1024 times 1024. A 1,048,576-byte file
                            // is uploaded, while a 1,048,577-byte file opens the size dialog.
                            // File.length returns 0 for a path that does not exist, so such a path
                            // passes this check and then fails to decode in the upload.
                            if (new File (picPath).length() <= 1048576L) //file size is at most 1 MB
                                {
                                    uploadProfilePicture(picPath);
                                }
                            else
                                {
                                    AlertDialog.Builder imgSizeDialog = new AlertDialog.Builder(ProfilePictureManager .this , R.style.MyDialogTheme);
                                    imgSizeDialog
                                            .setMessage(getResources().getString(R.string.MaxImageSizeWarning))
                                            .setTitle(getResources().getString(R.string.MaxImageSizeWarningHeader))
                                            .setCancelable(true)
                                            .setPositiveButton( getResources().getString(R.string.ChooseAnotherImage),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id)
                                                            {
                                                                // Opens the same chooser as UploadPic, so the new
                                                                // pick comes back to this method under the same
                                                                // request code and is size-checked again.
                                                                Intent intent = new Intent (Intent.ACTION_PICK , android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                                intent.setType("image/*");
                                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                startActivityForResult(Intent.createChooser (intent, getResources().getString(R.string.CA_PickPicture)), pickRequestCode);

                                                            }
                                                    })
                                            .setNegativeButton(getResources().getString(R.string.cancelButton),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id)
                                                            {
                                                                dialog .dismiss();

                                                            }
                                                    });
                                    AlertDialog Imagealert = imgSizeDialog.create();
                                    Imagealert.show() ;
                                }
                            }
                    catch (Exception ignored)
                        {
                            // Shown when creating the File or reading its length throws.
                            Toast .makeText(ProfilePictureManager .this , getString(R.string.ErrorUploadImage) , Toast.LENGTH_LONG).show();
                        }



            }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null )
                {
                    cameraImageUri = savedInstanceState.getParcelable("cameraImageUri");
                    cameraImagePath = (String) (Object) savedInstanceState.getParcelable("cameraImagePath");


                }


            setContentView(R.layout.activity_profile_picture_manager);
            profileImageView = (ImageView) findViewById(R.id.IV_ProfilePicture);
            // These fields must be loaded before onResume calls displayProfilePicture, which
            // parses avatar; onCreate always runs before the first onResume.
            SharedPreferences sharedPreferences = getSharedPreferences("myPref", MODE_PRIVATE);
            nickName = (sharedPreferences.getString("nickName", "N/A"));
            age = (sharedPreferences.getString("age", "N/A"));
            gender = (sharedPreferences.getString("gender", "N/A"));
            email = (sharedPreferences.getString("email", "N/A"));
            regId = (sharedPreferences.getString("regid", "N/A"));
            avatar = (sharedPreferences.getString("avatar", "N/A"));

            SharedPreferences extraPrefs = getSharedPreferences("sharedprefads", MODE_PRIVATE) ;
            // Missing flags default to personalized ads, since notInEEA and personalizedAds both
            // default to true. Users outside the EEA always get personalized requests. Inside it,
            // only an explicit false for personalizedAds sets the non-personalized flag.
            boolean notInEEA = extraPrefs .getBoolean("notInEEA" , true) ;
            if (notInEEA)
                {
                    nonPersonalizedAds = false ;
                }
            else
                {
                    boolean allowPersonalization = extraPrefs .getBoolean ("personalizedAds" , true);
                    if (allowPersonalization)
                        {
                            nonPersonalizedAds = false ;
                        }
                    else
                        {
                            nonPersonalizedAds = true ;
                        }

                }




            // Starts SDK initialization, whose completion callback makes the first ad load.
            initMobileAds();


        }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
        {
            super.onSaveInstanceState(savedInstanceState);
            // Both values are stored as strings. onRestoreInstanceState reads them back with
            // getString and parses the URI again.
            if (cameraImageUri != null ) {
                savedInstanceState.putString("cameraImageUri" , cameraImageUri.toString());
            }
            if (cameraImagePath != null ) {
                savedInstanceState.putString("cameraImagePath" , cameraImagePath);
            }

        }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
            super.onRestoreInstanceState(savedInstanceState);
            // A key is present only if its value was non-null when the state was saved.
            if (savedInstanceState.containsKey("cameraImageUri")) {
                cameraImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
            }
            if (savedInstanceState.containsKey("cameraImagePath")) {
                cameraImagePath = savedInstanceState.getString("cameraImagePath");
            }

        }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.profile_picture_manager, menu);
        // Returning true lets the inflated menu be shown.
        return true;
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        // Handle action bar item clicks here.
            int id = item.getItemId();

            //noinspection SimplifiableIfStatement
            if (id == R.id.action_settings) {
                // The settings item is consumed with no action taken.
                return true;
            }

            return super.onOptionsItemSelected(item);

        }

    @Override
    protected void onResume()
        {
        super .onResume();
        // Redraws on every resume, including the return from the image chooser, and the disabled
        // Glide caches make each redraw read the file again.
        displayProfilePicture();

        }

    @Override
    protected void onDestroy()
        {
        super. onDestroy();
        // Dismisses any open dialog before the activity's window goes away, since a dialog still
        // showing on a destroyed activity leaks its window.
        if (uploadProgressDialog != null && uploadProgressDialog .isShowing())
            {
                uploadProgressDialog .dismiss();
            }

        if (deleteProgressDialog != null && deleteProgressDialog .isShowing())
            {
                deleteProgressDialog .dismiss();
            }


        }
}
