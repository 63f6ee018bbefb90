package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiPopup;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import unnamed.AppUtils;
import unnamed.BadgeHelper;
import unnamed.JsonArrayData;
import unnamed.JsonObjectData;
import unnamed.RequestError;
import unnamed.RequestQueueSingleton;
import unnamed.ResponseCallbacks;
import unnamed.StringPostRequest;

public class ChatActivityFragment extends AppCompatActivity implements MessagesFragment.OnFragmentInteractionListener, View.OnClickListener {

    public Button sendButton;

    public EmojiEditText messageInput;
    public EmojiPopup emojiPopup;

    public String destRegID;
    public String partnerName;

    public String senderEmail, partnerEmail;

    public final String logTag = ChatActivityFragment.class.getSimpleName();


    public MediaRecorder recorder = null;


    public int maxAttempts = 100;
    public String defaultColor = "#808080";


    // delete the messages the server reports as bad images
    public final void deleteMessagesByEmail() {

        final String url_get_Messages_BADIMAGE = "https://chat-server.example/gcm_server_php/getmessageid_BADIMAGE.php";
        StringPostRequest postRequest = new StringPostRequest(1, url_get_Messages_BADIMAGE,
                new ResponseCallbacks.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            response = response.substring(response.indexOf("["));

                            JsonArrayData jsonArray = new JsonArrayData(response);
                            for (int i = 0; i < jsonArray.length(); i++) {


                                String orgmsgID;
                                String destmsgID;

                                JsonObjectData innerObj = jsonArray.getObject(i);
                                orgmsgID = innerObj.getString("orgmessageid");
                                destmsgID = innerObj.getString("destmessageid");


                                removeMessageRecord(ChatActivityFragment.this, orgmsgID);
                                removeMessageRecord(ChatActivityFragment.this, destmsgID);


                                getApplicationContext().getContentResolver().delete(DataProvider.CONTENT_URI_MESSAGES,
                                        "_id = ? ",
                                        new String[]{orgmsgID});

                                getApplicationContext().getContentResolver().delete(DataProvider.CONTENT_URI_MESSAGES,
                                        "_id = ? ",
                                        new String[]{destmsgID});


                            }


                        } catch (Exception e) {


                        }


                    }
                },
                new ResponseCallbacks.ErrorListener() {
                    @Override
                    public void onErrorResponse(RequestError error) {

                    }
                }) {


            @Override
            public Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<>();


                params.put("orgemail", senderEmail);
                params.put("destemail", partnerEmail);

                return params;
            }

        };
        RequestQueueSingleton.getInstance(getApplicationContext()).getRequestQueue()
                .add(postRequest);


    }

    public final void checkPlayServices(Context cntxt) {
        int status = Integer.parseInt(AppUtils.getUnreadCount(cntxt));
        if (status == 0) {
            BadgeHelper.removeCount(cntxt);
        } else {
            BadgeHelper.applyCount(cntxt, status);
        }
    }


    @Override
    public void onBackPressed() {
        if (emojiPopup != null && emojiPopup.isShowing()) {
            emojiPopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }


    // handling picked images and videos

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri imageUri;
        if (requestCode == 6991
                && resultCode == RESULT_OK && null != data) {

            imageUri = data.getData();

            String ImgabsPath = AppUtils.saveUriToFile(ChatActivityFragment.this, imageUri, 0, "RC_CA_BG_Image");

            SharedPreferences.Editor edit = getSharedPreferences("myBackgroundsSP", 0).edit();
            edit.putString("RC_CA_BG_Image", ImgabsPath);
            edit.apply();

            setBackgroundImage(ImgabsPath);

        } else if (requestCode == 6910 && resultCode == RESULT_OK && null != data) {

            imageUri = data.getData();
            String ImgPath = "";
            try {

                ImgPath = AppUtils.saveUriToFile(ChatActivityFragment.this, imageUri, 0, "RC_OutImage");
                File f = new File(ImgPath);
                if (f.length() <= 2097152L)
                    sendImageMessage(ImgPath);
                else {
                    //show popup for MaxImageSize
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.MaxImageSizeWarningPost))
                            .setTitle(getResources().getString(R.string.MaxImageSizeWarningHeader))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.ChooseAnotherImage),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent FileIntent = new Intent(Intent.ACTION_PICK,
                                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            FileIntent.setType("image/*");
                                            FileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            startActivityForResult(Intent.createChooser(FileIntent,
                                                    getResources().getString(R.string.CA_PickPicture)), 6910);
                                        }
                                    }
                            )
                            .setNegativeButton(getResources().getString(R.string.cancelButton),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();


                }


            } catch (Exception ex) {
                Toast.makeText(ChatActivityFragment.this, this.getString(R.string.ErrorUploadImage), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 6915 && resultCode == RESULT_OK && null != data) {

            final String imageAbsPath = AppUtils.saveUriToFile(ChatActivityFragment.this, data.getData(), 0, "ImageForDest");

            try {


                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Get the layout inflater
                LayoutInflater inflater = this.getLayoutInflater();
                View rootView = inflater.inflate(R.layout.logo_size_dialog, null);


                final EditText width = (EditText) rootView.findViewById(R.id.EditText_Logo_width);
                final EditText height = (EditText) rootView.findViewById(R.id.EditText_Logo_height);

                builder.setView(rootView)
                        // Add action buttons
                        .setPositiveButton(R.string.LogoSize_Button_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    int widthValue = AppUtils.dpToPx(Integer.parseInt(width.getText().toString()), ChatActivityFragment.this);
                                    int heightValue = AppUtils.dpToPx(Integer.parseInt(height.getText().toString()), ChatActivityFragment.this);


                                    resizeAndSendImage(ChatActivityFragment.this, imageAbsPath, widthValue, heightValue);

                                    refreshMessages(ChatActivityFragment.this);

                                } catch (Exception ex) { //Error in Reading Width and Height, send the default size
                                    try {

                                        resizeAndSendImage(ChatActivityFragment.this, imageAbsPath, maxAttempts, maxAttempts);
                                        refreshMessages(ChatActivityFragment.this);
                                    } catch (Exception e) {

                                    }

                                }
                            }
                        })
                        .setNegativeButton(R.string.LogoSize_Button_CANCEL, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // Create the AlertDialog object and show it
                AlertDialog dialog = builder.create();
                dialog.show();


            } catch (Exception ez) {
            }

        } else if (requestCode == 6920 && resultCode == RESULT_OK && null != data) {

            imageUri = data.getData();
            final String abs_path = AppUtils.saveUriToFile(ChatActivityFragment.this, imageUri, 0, "myProfc");
            try {

                File d = new File(abs_path);
                if (d.length() <= 1048576L) {
                    uploadProfilePic(abs_path);
                } else {
                    //show popup for MaxImageSize to select another image
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.MaxImageSizeWarning))
                            .setTitle(getResources().getString(R.string.MaxImageSizeWarningHeader))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.ChooseAnotherImage),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent FileIntent = new Intent(Intent.ACTION_PICK,
                                                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            FileIntent.setType("image/*");
                                            FileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            startActivityForResult(Intent.createChooser(FileIntent,
                                                    getResources().getString(R.string.CA_PickPicture)), 6920);
                                        }
                                    }
                            )
                            .setNegativeButton(getResources().getString(R.string.cancelButton),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }


            } catch (Exception e) {
                Toast.makeText(ChatActivityFragment.this, ChatActivityFragment.this.getString(R.string.ErrorUploadImage), Toast.LENGTH_LONG).show();
            }

        } else if (requestCode == 6925 && resultCode == RESULT_OK && data != null) {

            imageUri = data.getData();
            try {


                String ImgPath = AppUtils.saveUriToFile(ChatActivityFragment.this, imageUri, 1, "RC_OutVideo");
                File f = new File(ImgPath);
                if (f.length() <= 5242880L)
                    sendVideoMessage(ImgPath);
                else {
                    //show popup for MaxVideoSize
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.MaxVideoSizeWarning))
                            .setTitle(getResources().getString(R.string.MaxVideoSizeWarningHeader))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.ChooseAnotherVideo),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent FileIntent = new Intent(Intent.ACTION_PICK,
                                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                                            FileIntent.setType("video/*");
                                            FileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                            startActivityForResult(Intent.createChooser(FileIntent,
                                                    getResources().getString(R.string.CA_PickVideo)), 6925);
                                        }
                                    }
                            )
                            .setNegativeButton(getResources().getString(R.string.cancelButton),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.show();


                }


            } catch (Exception ex) {
                Log.e(logTag, " " + ex.getMessage());
                ex.printStackTrace();
                Toast.makeText(ChatActivityFragment.this, this.getString(R.string.ErrorUploadVideo), Toast.LENGTH_LONG).show();
            }
        }


    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.attach_file_btn_fr:
                showAttachMenu(v);
                break;
            case R.id.send_btn_fr:
                try {
                    handleRepeatedMessage(messageInput.getText().toString());
                    messageInput.setText(null);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.CA_cannotSendMsg, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.send_emo_btn_fr:
                showEmojiPicker();
                break;
            case R.id.send_Audio_btn_fr:
                checkAudioPermissionAndStart();
                break;
        }
    }


}
