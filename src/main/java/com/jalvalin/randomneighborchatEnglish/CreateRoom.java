/*
 * Lets a user create a chat room. Tapping the icon opens a gallery chooser, and the picked image
 * is copied to a local file whose path is kept in IMAGEPATH and previewed. The create button
 * checks that the icon, name and description are all filled, then passes them with the owner email
 * from the launching intent to PostRoom. PostRoom posts a JSON body with the image as Base64
 * through the shared Volley queue while a blocking progress dialog shows. A success status leads
 * to a confirmation dialog that returns a result to the caller and closes the screen, and requests
 * tagged with the activity are cancelled in onDestroy.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.AlertHelper;
import unnamed.AppUtils;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import org.json.JSONObject;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.VolleyError;
import com.android.volley.Request;
import unnamed.NetworkSingleton;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.DefaultRetryPolicy;

public class CreateRoom extends AppCompatActivity {

    /**
     * Holds the confirmation alert built after the server reports a successful create.
     */
    public Dialog dialog;


    public AlertHelper dialogHelper = new AlertHelper();
    /**
     * Filled in onCreate from AppUtils and sent with each create request; it stays 0 until then.
     */
    public int versionCode = 0;

    /**
     * Stays empty until a gallery pick is copied successfully, and the create button refuses to
     * post while it is empty.
     */
    public String IMAGEPATH = ""; //Image path in device to upload it to the server
    /**
     * Taken from the "email" extra of the launching intent, so it is null when that extra is
     * absent.
     */
    public String OwnerEmail = "";
    public EditText txtRoomName  ;
    public EditText txtRoomDesc  ;


    public ImageView imageViewRoomIcon ;

    /**
     * Progress dialog for the create request; either Volley listener closes it, and onDestroy
     * closes it if it is still showing.
     */
    public ProgressDialog loading;


    /**
     * Opens a chooser over the image picker and grants read access to the returned URI; the choice
     * arrives in onActivityResult.
     */
    public void getPicFromGallery(){
        Intent intent = new Intent(
                Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // 9610: request code of the gallery picker, checked in onActivityResult
        startActivityForResult(
                Intent.createChooser(intent, getResources().getString(R.string.CA_PickPicture)),
                9610);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled picks, other request codes and a null intent leave the current icon and
        // IMAGEPATH untouched.
        if (requestCode == 9610 &&
                resultCode == RESULT_OK){
            if (intent != null) {
                // Copies the picked content into a local file so PostRoom can later read it as a
                // File for Base64 encoding; null means the copy failed.
                String pickedPath = AppUtils.copyUriToFile(CreateRoom.this, intent.getData(),
                        0, "MyRoom");
                // A pick that cannot be read keeps the previous icon.
                if (pickedPath == null) {
                    Toast.makeText(CreateRoom.this, getResources().getString(R.string.CA_CannotFindTheFile),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                IMAGEPATH = pickedPath;


                File mImageFile = new File(IMAGEPATH);



                // Both Glide caches are skipped so the preview is decoded from the file as it is
                // now, not taken from a cached image for the same path.
                Glide.with(this).load(mImageFile)
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .into(imageViewRoomIcon);



            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_room);
        versionCode = AppUtils.getVersionCode(CreateRoom.this);

        Intent intent = getIntent();

        OwnerEmail = intent.getStringExtra("email");

        txtRoomName        = (EditText) findViewById(R.id.txtRoomName);
        txtRoomDesc        = (EditText) findViewById(R.id.txtRoomDesc);
        imageViewRoomIcon  = (ImageView) findViewById(R.id.imageViewRoomIcon);
        Button btnCreateRoom =(Button) findViewById(R.id.btnCreate);


        imageViewRoomIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPicFromGallery();

            }
        });


        btnCreateRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // All three values must be non-empty; the text is checked as typed, so a name made
                // only of spaces still passes.
                if(!TextUtils.isEmpty(IMAGEPATH) && !TextUtils.isEmpty(txtRoomName.getText().toString()) &&
                !TextUtils.isEmpty(txtRoomDesc.getText().toString())){
                    PostRoom(IMAGEPATH
                            ,txtRoomName.getText().toString() ,txtRoomDesc.getText().toString(),OwnerEmail);

                }else{

                    dialogHelper.showAlertDialog(CreateRoom.this,getResources().getString(R.string.missingValuesInCreateRoomHeader)
                            ,getResources().getString(R.string.missingValuesInCreateRoom), false);


                }

            }
        });

    }


    /**
     * Encodes the whole image file to Base64 in memory on the calling thread, shows the progress
     * dialog, then queues one POST; the outcome is handled only in the Volley listeners.
     */
    public final void PostRoom(final String Imagepath ,final String roomname, final String room_desc,
                          final String OwnerEmail) {

        File mImageFile = new File(Imagepath);
        final String encodedImg = AppUtils.encodeFileToBase64(mImageFile);


        loading = new ProgressDialog(CreateRoom.this);

        loading.setTitle(getResources().getString(R.string.creatingRoom));
        loading.setMessage(getResources().getString(R.string.CA_waiting));

        loading.setCancelable(false); // disable dismiss by tapping outside of the dialog
        loading.setIndeterminate(true);
        loading.show();


        // volly req
        RequestQueue queue = NetworkSingleton.getInstance(this).getRequestQueue();

        String url = "https://chat-server.example/gcm_server_php/user_create_room_vol.php";


        Map<String, String> params = new HashMap<String, String>();
        params.put("icon_base64"   ,encodedImg);
        params.put("owner_email"   ,OwnerEmail);
        params.put("roomname"       ,roomname);
        params.put("room_desc"      ,room_desc);
        params.put("versionCode"    , String.valueOf(versionCode));
        params.put("packageName"    ,"com.jalvalin.randomneighborchatEnglish");


        // The map becomes the JSON request body, so every value, including versionCode, is sent as
        // a string.
        JSONObject jsonBody = new JSONObject(params);

        Request<JSONObject> req = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        if(loading!=null)
                            loading.dismiss();


                        if (!TextUtils.isEmpty(json.toString())){

                            String status;
                            try {
                                // A missing STATUS_RES key throws and is caught below, giving the
                                // same retry toast as a failed status.
                                status = json.getString("STATUS_RES");

                                // Any status ending in "success" counts, for example
                                // "room_success"; anything else shows the retry toast and leaves
                                // the form as it is.
                                if (status.endsWith("success")){
                                    AlertDialog.Builder alertDialogBuilder =
                                            new AlertDialog.Builder(CreateRoom.this, R.style.MyDialogTheme);
                                    alertDialogBuilder
                                            .setMessage(getResources().getString(R.string.reviewRoom))
                                            .setTitle(getResources().getString(R.string.reviewPostRoom))
                                            .setCancelable(false)
                                            .setPositiveButton(getResources().getString(R.string.OK),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,
                                                                            int id) {



                                                            try {

                                                                if (dialog != null)
                                                                    dialog.dismiss();

                                                                // Hands the caller result code 6985 with
                                                                // CREATEROOMSTATUS set to SUCCESS before finishing,
                                                                // so the launching activity can tell that a room was
                                                                // created.
                                                                Intent returnIntent = new Intent();
                                                                returnIntent.putExtra("CREATEROOMSTATUS", "SUCCESS");
                                                                setResult(6985, returnIntent);
                                                                CreateRoom.this.finish();

                                                            }catch (Exception e){

                                                            }

                                                        }
                                                    });

                                    // Kept in the field; the dialog cannot be cancelled, so only
                                    // its OK button leads on.
                                    dialog = alertDialogBuilder.create();
                                    dialog.show();

                                }else{


                                    Toast.makeText(CreateRoom.this ,
                                            getResources().getString(R.string.pleaseTryAgain),
                                            Toast.LENGTH_LONG).show();

                                }

                            } catch (Exception e) {
                                Toast.makeText(CreateRoom.this ,
                                        getResources().getString(R.string.pleaseTryAgain),
                                        Toast.LENGTH_LONG).show();

                            }
                        }else{


                            Toast.makeText(CreateRoom.this ,
                                    getResources().getString(R.string.pleaseTryAgain),
                                    Toast.LENGTH_LONG).show();


                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures and timeouts, after the one retry set below, end here: the
                // progress dialog closes and the user may press create again.
                error.printStackTrace();

                if(loading!=null)

                    loading.dismiss();

                Toast.makeText(CreateRoom.this ,
                        getResources().getString(R.string.pleaseTryAgain),
                        Toast.LENGTH_LONG).show();


            }
        }){  @Override
        public Map<String, String> getHeaders() {
            HashMap<String, String> headers = new HashMap<String, String>();
            // Declares the JSON body type that the server receives.
            headers.put("Content-Type", "application/json; charset=utf-8");
            return headers;
        }};



        // Volley's default policy adds timeout times multiplier to the timeout on each retry, so
        // with one retry and multiplier 1 a timeout of T ms gives a first attempt of T and a
        // second of 2T.
        req.setRetryPolicy(new DefaultRetryPolicy(
                GCMIntentService.requestTimeoutMs,
                1,
                1f));
        req.setShouldCache(false);
        // Tagging with the activity lets onDestroy cancel only this screen's requests.
        req.setTag(this);

        queue.add(req);
    }






    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_room, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed without doing anything; every other item goes to the
        // superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onDestroy() {
        // A progress dialog still showing when the activity is destroyed would leak its window, so
        // it is closed before the request is cancelled.
        if(loading != null){
            if(loading.isShowing()){
                loading.dismiss();
            }
        }
        // A create request still pending is cancelled, so its answer shows no dialog on this
        // destroyed activity.
        NetworkSingleton.getInstance(this).getRequestQueue().cancelAll(this);

        super.onDestroy();
    }

}
