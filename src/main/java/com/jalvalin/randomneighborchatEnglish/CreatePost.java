/*
 * Lets the user write a post with a title, a description and one picked image or video, then sends
 * it to a backend as a base64-encoded media field. The radio group sets mediaType, and the image
 * view opens the matching picker. onActivityResult copies the picked content to a local file,
 * enforces a size limit, previews it and stores its path in mediaPath. The create button requires
 * a path, a title and a description before calling uploadPost. uploadPost shows a blocking
 * progress dialog and queues a Volley POST tagged with this activity. On success it returns a
 * result to the caller. onDestroy dismisses the dialog and cancels any request still in flight.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.AlertHelper;
import unnamed.AppUtils;
import com.android.volley.RequestQueue;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.android.volley.toolbox.JsonObjectRequest;
import org.json.JSONObject;
import com.android.volley.Request;
import unnamed.NetworkSingleton;
import com.android.volley.VolleyError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

public class CreatePost extends AppCompatActivity {

    //Variable initiation ....................................................
    public EditText titleInput , descInput;
    /**
     * An empty string means nothing usable is picked. The create button checks for this, and the
     * path is cleared on a type switch, an oversized file or a failed copy.
     */
    public String mediaPath = "";
    // 0 => image , 1 => video
    public int mediaType = 0;
    public RadioGroup mediaTypeGroup;
    public ImageView imageView;
    public AlertHelper alertHelper = new AlertHelper();
    /**
     * Shared by uploadPost, both of its response listeners and onDestroy. Each of them null-checks
     * it before dismissing.
     */
    public ProgressDialog progressDialog ;
    public String email;
    public Dialog dialog;
    /**
     * Filled in onCreate and sent with every upload as "versionCode".
     */
    public int versionCode = 0;
    /**
     * Request code 9657 is what onActivityResult matches to take the image branch. The read-grant
     * flag lets the picked content URI be opened.
     */
    public void pickImage(){
        Intent pickIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");
        pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(pickIntent, getResources().getString(R.string.CA_PickPicture)), 9657);
    }

    /**
     * Request code 6995 selects the video branch in onActivityResult.
     */
    public final void pickVideo(){
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("video/*");
        pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(pickIntent, getResources().getString(R.string.CA_PickVideo)), 6995);
    }

    /**
     * Switching type clears mediaPath, so a file picked for the other type is never uploaded under
     * the new mediaType.
     */
    public final void setupMediaTypeListener(){
        mediaTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int selectedeId) {
                if(selectedeId == R.id.RadioImage ){
                    mediaType = 0;
                    mediaPath = "";
                }
                else if (selectedeId == R.id.RadioVideo){
                    mediaType = 1;
                    mediaPath = "";
                }
            }
        });
    }

    //Upload Post .........................................................
    public final void uploadPost(final String postName , final String media_path , final String postDesc , final String owner , final String postType ){
        // The whole file is read and encoded before the progress dialog appears, and it happens on
        // the calling thread. media_path must be a readable local path, which the create button
        // ensures is non-empty.
        final String postmedia64 = AppUtils.encodeFileToBase64(new File(media_path));
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.sharePrmpt));
        progressDialog.setMessage(getResources().getString(R.string.CA_waiting));
        // The dialog is not cancelable and is indeterminate, so it blocks the screen until a
        // listener or onDestroy dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        RequestQueue requestQueue = NetworkSingleton.getInstance(this).getRequestQueue();
        Map<String, String> params = new HashMap<String, String>();
        params.put("postname", postName);
        params.put("postmedia64", postmedia64);
        params.put("postdesc", postDesc);
        params.put("postowner", owner);
        // postType is the mediaType digit as a string, for example "0" for an image or "1" for a
        // video.
        params.put("posttype", postType);
        params.put("versionCode", String.valueOf(versionCode));
        params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
        // The params map is sent as the JSON body of the POST.
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, "https://ar.backend.example/gcm_server_php/user_create_post_vol.php", new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The dialog is dismissed first, so every outcome below leaves the screen usable.
                if(progressDialog!=null) progressDialog.dismiss();
                if(!TextUtils.isEmpty(response.toString())){
                    try{
                        String status_response = response.getString("STATUS_RES");
                        // Any STATUS_RES value ending in "Success" counts as success, for example
                        // "Success" or "PostSuccess". Anything else shows the retry toast.
                        if(status_response.endsWith("Success")){
                            AlertDialog.Builder builder = new AlertDialog.Builder(CreatePost.this);
                            builder.setMessage(getResources().getString(R.string.reviewPost))
                                    .setTitle(getResources().getString(R.string.reviewPostTitle)).setCancelable(false).setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try{
                                        if(dialogInterface!=null) dialogInterface.dismiss();
                                        Intent intent = new Intent();
                                        intent.putExtra("CREATEPOSTSTATUS","SUCCESS");
                                        setResult(6935,intent);
                                        finish();
                                    }catch(Exception e){
                                    }
                                }
                            });
                            dialog = builder.create();
                            dialog.show();
                        }
                        else{
                            //server did not report success
                            Toast.makeText(CreatePost.this, getResources().getString(R.string.pleaseTryAgain), Toast.LENGTH_LONG).show();
                        }
                    }catch (Exception e){
                        //response could not be read
                        Toast.makeText(CreatePost.this, getResources().getString(R.string.pleaseTryAgain), Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    //string response was empty.
                    Toast.makeText(CreatePost.this, getResources().getString(R.string.pleaseTryAgain), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and timeouts end here after the retry policy has given up.
                if(progressDialog!=null) progressDialog.dismiss();
                Toast.makeText(CreatePost.this, getResources().getString(R.string.pleaseTryAgain), Toast.LENGTH_LONG).show();
            }
        }){
            // Every request built here carries this Content-Type header.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                return headers;
            }
        };
        // Volley's DefaultRetryPolicy takes the initial timeout, the number of retries and a
        // backoff multiplier. With 1 retry and a multiplier of 1.0, the request is tried at most
        // twice, each time with the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1.0f));
        request.setShouldCache(false);
        // The tag matches cancelAll(this) in onDestroy, which stops delivery to the listeners once
        // the activity is gone.
        request.setTag(this);
        requestQueue.add(request);
    }

    //End upload post ......................................................

    //On Activity result
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker gives a result other than RESULT_OK, so nothing changes and any
        // earlier choice stays.
        if(requestCode == 9657 && resultCode == RESULT_OK && data!=null){
            Uri selectedImage = data.getData();
            try {
                // The picked content is copied to a local file whose path becomes mediaPath, so
                // the size check and the upload read a plain File.
                mediaPath = AppUtils.copyUriToFile(this,selectedImage, 0, "MyPost");
                // The limit is 2097152 bytes (2 × 1024 × 1024). A file of exactly that size is
                // accepted.
                if (new File(mediaPath).length() <= 2097152L) {
                    File imgFile = new File(mediaPath);
                    Glide.with(this).load(imgFile).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(imageView);
                } else {
                    Glide.with(this).load(R.drawable.ic_add_a_photo_black_24dp).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(imageView);
                    // Clearing the path makes the create button reject this oversized choice.
                    mediaPath = "";
                    (imageView).setImageResource(0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.MaxImageSizeWarningPost))
                            .setTitle(getResources().getString(R.string.MaxImageSizeWarningHeader)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ChooseAnotherImage), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent pickIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            pickIntent.setType("image/*");
                            pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(Intent.createChooser(pickIntent, getResources().getString(R.string.CA_PickPicture)), 9657);
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }catch (Exception e){
                // Any failure while copying or previewing leaves no path, so a half-copied file
                // cannot be uploaded.
                mediaPath = "";
                Toast.makeText(CreatePost.this, getString(R.string.ErrorUploadImage), Toast.LENGTH_LONG).show();
                Glide.with(this).load(R.drawable.ic_add_a_photo_black_24dp).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(imageView);
            }
        }
        else if(requestCode == 6995 && resultCode == RESULT_OK && data!=null){
            final Uri selectedimg = data.getData();
            try{
                mediaPath = AppUtils.copyUriToFile(this,selectedimg, 1, "postVideo");
                // The video limit is 5242880 bytes (5 × 1024 × 1024), with the same inclusive
                // comparison as for images.
                if (new File(mediaPath).length() <= 5242880L) {
                    File videoFile = new File (mediaPath);
                    Glide.with(this).load(videoFile).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(imageView);
                } else {
                    Glide.with(this).load(R.drawable.ic_add_a_photo_black_24dp).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(imageView);
                    mediaPath = "";
                    (imageView).setImageResource(0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.MaxVideoSizeWarning))
                            .setTitle(getResources().getString(R.string.MaxVideoSizeWarningHeader)).setCancelable(true).setPositiveButton(getResources().getString(R.string.ChooseAnotherVideo), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                            pickIntent.setType("video/*");
                            pickIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivityForResult(Intent.createChooser(pickIntent, getResources().getString(R.string.CA_PickVideo)), 6995);
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }catch (Exception e){
                Glide.with(this).load(R.drawable.ic_add_a_photo_black_24dp).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(imageView);
                // The video failure path clears mediaPath just as the image failure path does.
                mediaPath = "";
                Toast.makeText(CreatePost.this, getString(R.string.ErrorUploadVideo), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);
        // Read once here and sent with each upload.
        versionCode = AppUtils.getVersionCode(this);
        // Becomes the "postowner" field. getStringExtra gives null when the caller passes no such
        // extra.
        email = getIntent().getStringExtra("email");
        titleInput = (EditText)findViewById(R.id.txtPostName);
        descInput = (EditText)findViewById(R.id.txtPostDesc);
        imageView = (ImageView)findViewById(R.id.postImage);
        Button btnCreate = (Button)findViewById(R.id.btnCreate);
        mediaTypeGroup = (RadioGroup)findViewById(R.id.myRadioGroupMediaType);
        RadioButton radioImage = (RadioButton)findViewById(R.id.RadioImage);
        RadioButton radioVideo = (RadioButton)findViewById(R.id.RadioVideo);

        // Attach media picking Listener
        setupMediaTypeListener();
        // Attach image view listener
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker follows the current radio choice. Image is the default because
                // mediaType starts at 0.
                switch (mediaType){
                    case 0:
                        pickImage();
                        break;
                    case 1:
                        pickVideo();
                }
            }
        });
        // On btnCreate clicked
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TextUtils.isEmpty only tests for null or zero length, so a title or description
                // made only of spaces still passes.
                if((!TextUtils.isEmpty(mediaPath)) && !TextUtils.isEmpty(titleInput.getText().toString()) && !TextUtils.isEmpty(descInput.getText().toString())){
                    // mediaType+"" turns the type into the "0" or "1" string sent as posttype.
                    uploadPost(titleInput.getText().toString() , mediaPath , descInput.getText().toString(), email , mediaType+"");
                }
                else{
                    alertHelper.showAlertDialog(CreatePost.this,getResources().getString(R.string.missingValuesInCreateRoomHeader),getResources().getString(R.string.missingValuesInCreateRoom),false);
                }
            }
        });




    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_room, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // An open progress dialog is dismissed before the activity goes away. cancelAll(this)
        // drops every request tagged in uploadPost, so no listener runs against the destroyed
        // activity.
        if(progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
        NetworkSingleton.getInstance(this).getRequestQueue().cancelAll(this);
        super.onDestroy();
    }
}
