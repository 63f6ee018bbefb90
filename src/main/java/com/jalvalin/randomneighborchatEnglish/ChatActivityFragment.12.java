package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.NetworkRequest;
import unnamed.NetworkSingleton;
import unnamed.RetryPolicy;
import unnamed.PostStringRequest;
import unnamed.JsonArray;
import unnamed.JsonRequest;
import unnamed.JsonObject;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.NetworkError;
import unnamed.RoomPopup;
import unnamed.AppUtils;
import unnamed.ConsumeParams;
import unnamed.ConsumeResponseListener;

public class ChatActivityFragment extends AppCompatActivity implements
        MessagesFragment.OnFragmentInteractionListener, View.OnClickListener {
    public com.android.billingclient.api.a billingClient;
    public FrameLayout mediaFrameLayout;

    public TextView statusView;
    public String callerName, callerGender, callerAge, callerRegID, partnerEmail, destRegID, senderEmail,
            partnerGender, callerAvatar, partnerAvatar, deviceId;
    public ProgressDialog recaptchaDialog;
    public final String[] privateMediaSkus = {
            "five_private_images_en",
            "five_private_videos_en",
            "ten_private_images_en",
            "ten_private_videos_en",
            "twenty_private_images_en",
            "twenty_private_videos_en"
    };

    public final void uploadProfilePic(String filePath) {
        try {
            Bitmap pictureBitmap;
            ByteArrayOutputStream baos;
            pictureBitmap = BitmapFactory.decodeFile(filePath);
            baos = new ByteArrayOutputStream();
            if (pictureBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)) {
                byte[] byte_arr = baos.toByteArray();
                final String encodedString = Base64.encodeToString(byte_arr, 0);
                uploadDialog = new ProgressDialog(ChatActivityFragment.this);
                uploadDialog.setTitle(getResources().getString(R.string.UploadProfilePicProgressDialog));
                uploadDialog.setMessage(getResources().getString(R.string.CA_waiting));
                uploadDialog.setCancelable(true);
                uploadDialog.setIndeterminate(true);
                uploadDialog.show();

                // Instantiate the RequestQueue.
                RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
                String url = "https://api.chatserver.example/gcm_server_php/upload_profile_pic_vol.php";
                Map<String, String> postParam = new HashMap<>();
                postParam.put("encoded_string", encodedString);
                postParam.put("image_name", "myTest.jpg");
                postParam.put("fromEmail", senderEmail);
                postParam.put("toEmail", partnerEmail);
                postParam.put("destRegID", destRegID);
                postParam.put("msg", "image");
                postParam.put("callerName", callerName);
                postParam.put("callerGender", callerGender);
                postParam.put("callerAge", callerAge);
                postParam.put("callerRegID", callerRegID);
                postParam.put("callerAvatar", callerAvatar);
                JsonRequest jsonRequest = new JsonRequest(1,
                        url,
                        new JsonObject(postParam),
                        new Response.Listener<JsonObject>() {
                            @Override
                            public void onResponse(JsonObject response) {
                                if (getUploadDialog(ChatActivityFragment.this) != null) {
                                    getUploadDialog(ChatActivityFragment.this).dismiss();
                                }
                                if (!TextUtils.isEmpty(response.toString())) {
                                    // get a local instance of SharedPreferences
                                    try {
                                        String STATUS_RES = response.getString("STATUS_RES");
                                        if (STATUS_RES.endsWith("Success")) {
                                            try {
                                                SharedPreferences pic = getSharedPreferences(
                                                        "myProfilePicture", MODE_PRIVATE);
                                                String localPicPath = pic.getString(
                                                        "myPicPath", "N/A");
                                                if (!localPicPath.equals("N/A")) {
                                                    try {
                                                        File localPic = new File(localPicPath);
                                                        localPic.delete();
                                                    } catch (Exception ignored) {
                                                    }
                                                }
                                                Toast.makeText(ChatActivityFragment.this,
                                                        getResources().
                                                                getString(R.string.UploadProfilePicSuccess),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                                String path = getApplicationContext().
                                                        getExternalFilesDir(
                                                                Environment.DIRECTORY_PICTURES).
                                                        getAbsolutePath();
                                                path += "/ProfilePic" + senderEmail.hashCode() +
                                                        ".jpg";
                                                File file = new File(path);
                                                byte[] decodedString =
                                                        Base64.decode(encodedString, Base64.DEFAULT);
                                                FileOutputStream os =
                                                        new FileOutputStream(file, false);
                                                os.write(decodedString);
                                                os.close();
                                                SharedPreferences.Editor editor =
                                                        getSharedPreferences("myProfilePicture",
                                                                MODE_PRIVATE).edit();
                                                editor.putString("myPicPath", file.getAbsolutePath());
                                                editor.apply();
                                                onProfilePicSaved(ChatActivityFragment.this);
                                            } catch (Exception e) {
                                                Toast.makeText(ChatActivityFragment.this,
                                                        getResources().
                                                                getString(R.string.
                                                                        CA_RetryAnotherImage),
                                                        Toast.LENGTH_LONG)
                                                        .show();
                                            }
                                        } else {
                                            Toast.makeText(ChatActivityFragment.this,
                                                    getResources().
                                                            getString(R.string.
                                                                    CA_RetryAnotherImage),
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(ChatActivityFragment.this,
                                                getResources().
                                                        getString(R.string.
                                                                CA_RetryAnotherImage),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                } else {
                                    Toast.makeText(ChatActivityFragment.this,
                                            getResources().
                                                    getString(R.string.
                                                            CA_RetryAnotherImage),
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(NetworkError error) {
                        if (getUploadDialog(ChatActivityFragment.this) != null) {
                            getUploadDialog(ChatActivityFragment.this).dismiss();
                        }
                        Toast.makeText(ChatActivityFragment.this,
                                getResources().
                                        getString(R.string.
                                                CA_RetryAnotherImage),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Content-Type", "application/json;charset=UTF-8");
                        return headers;
                    }
                };
                queue.add(jsonRequest);
            }
        } catch (Exception e) {
            Toast.makeText(ChatActivityFragment.this,
                    getResources().
                            getString(R.string.
                                    CA_RetryAnotherImage),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    public final void checkOnlineStatus() {
        // Instantiate the RequestQueue.
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        String url = "https://api.chatserver.example/gcm_server_php/getOnlineStatus.php";
        // Request a string response from the provided URL.
        PostStringRequest stringRequest = new PostStringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (Integer.parseInt(response) > 0) {
                                setOverlayAlpha(ChatActivityFragment.this,1f);
                            } else {
                                setOverlayAlpha(ChatActivityFragment.this,0f);
                            }
                        } catch (Exception e) {
                            setOverlayAlpha(ChatActivityFragment.this,1f);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError error) {
                setOverlayAlpha(ChatActivityFragment.this,1f);
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> postParam = new HashMap<>();
                postParam.put("sub_email", partnerEmail);
                return postParam;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    public void verifyRecaptcha(String secretKey, String gRecaptchaResponse) {
        recaptchaDialog = new ProgressDialog(ChatActivityFragment.this);
        recaptchaDialog.setTitle(getResources().getString(R.string.verifyRecaptchaPDText));
        recaptchaDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
        recaptchaDialog.setCancelable(false);
        recaptchaDialog.setIndeterminate(true);
        recaptchaDialog.show();
        // Instantiate the RequestQueue.
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        String url = "https://www.google.com/recaptcha/api/siteverify";
        // Request a string response from the provided URL.
        PostStringRequest stringRequest = new PostStringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (recaptchaDialog != null && recaptchaDialog.isShowing()) {
                            recaptchaDialog.dismiss();
                        }
                        try {
                            JsonObject obj = new JsonObject(response);
                            boolean successVal = obj.getString("success").equals("true");
                            if (successVal) {
                                Toast.makeText(ChatActivityFragment.this, R.string.pleaseStopRepeatMsgs,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // Instantiate the RequestQueue.
                                RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext())
                                        .getRequestQueue();
                                String url = "https://api.chatserver.example/gcm_server_php/" +
                                        "block_in_rc_deviceid.php";
                                // Request a string response from the provided URL.
                                PostStringRequest stringRequest = new PostStringRequest(1, url,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                finish();
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(NetworkError error) {
                                        finish();
                                    }
                                }) {
                                    @Override
                                    public Map<String, String> getParams() {
                                        Map<String, String> postParam = new HashMap<>();
                                        postParam.put("blockeremail", "Repeatingmessages");
                                        postParam.put("email", senderEmail);
                                        postParam.put("regid", callerRegID);
                                        postParam.put("blockstatus", "1");
                                        postParam.put("deviceid", deviceId);
                                        return postParam;
                                    }
                                };
                                // Add the request to the RequestQueue.
                                queue.add(stringRequest);
                            }
                        } catch (Exception e){
                            finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError error) {
                if (recaptchaDialog != null && recaptchaDialog.isShowing()) {
                    recaptchaDialog.dismiss();
                    finish();
                }
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> postParam = new HashMap<>();
                postParam.put("secret", secretKey);
                postParam.put("response", gRecaptchaResponse);
                return postParam;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    @Override
    public void reply(String replyMsg) {
        isEmojiShown = true;
        overlayText.setText(replyMsg);
        mediaFrameLayout.setVisibility(View.VISIBLE);
    }

    public String destEmail;

    public MediaRecorder mediaRecorder = null;

    public CopyOnWriteArrayList<String> adminEmails;
    public Dialog infoDialog, activityLevelDialog;
    public TextView overlayText;
    public RoomPopup adapter;
    public String pendingMessage = "";
    public ProgressDialog creditDialog, uploadDialog;
    public int maxAttempts = 100;
    public boolean isEmojiShown = false;

    public final void refreshOnlineStatus() {
        checkOnlineStatus();
    }

    public final void startRecaptchaVerification() {
        SafetyNet.getClient(this).verifyWithRecaptcha(
                        AppUtils.decode(getString(R.string.recaptchaSiteKey)))
                .addOnCanceledListener(this,
                        new OnCanceledListener() {
                            @Override
                            public void onCanceled() {
                                finish();
                            }
                        })
                .addOnSuccessListener(this,
                        new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
                            @Override
                            public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                                // Indicates communication with reCAPTCHA service was
                                // successful.
                                String userResponseToken = response.getTokenResult();
                                if (!userResponseToken.isEmpty()) {
                                    verifyRecaptcha(AppUtils.decode(getString(R.string.
                                            recaptchaSecrecKey)), userResponseToken);
                                }
                            }
                        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (e instanceof ApiException) {
                            // An error occurred when communicating with the
                            // reCAPTCHA service.
                            ApiException apiException = (ApiException) e;
                            apiException.getStatusCode();
                            Toast.makeText(ChatActivityFragment.this, R.string.
                                            errortimeout,
                                    Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            // A different, unknown type of error occurred.
                            Toast.makeText(ChatActivityFragment.this, R.string.
                                            errortimeout,
                                    Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                });
    }

    @Override
    public String getUserEmail() {
        return partnerEmail;
    }

    public final void verifyPurchase(final Purchase purchase) {
        // Instantiate the RequestQueue.
        RequestQueue queue = NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue();
        String url = "https://api.chatserver.example/gcm_server_php/verifyNew.php";

        // Request a string response from the provided URL.
        NetworkRequest<String> stringRequest = new
                PostStringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JsonArray jsonArr;
                        JsonObject responseBody;
                        String validationResult = "fail", responseMsg, fromResults, signature = " ";

                        try {
                            int start = response.indexOf("[");
                            response = response.substring(start);
                            jsonArr = new JsonArray(response);
                            responseBody = jsonArr.getJsonObject(0);
                            validationResult = responseBody.getString("status");
                            signature = responseBody.getString("purchaserToken");
                            fromResults = signature;
                            signature = purchase.a();
                        } catch (Exception e) {
                            signature = " ";
                            validationResult = "fail";
                            fromResults = " ";
                        }
                        if (isVerifiedPurchase(ChatActivityFragment.this, purchase))
                            responseMsg = validationResult;
                        else
                            responseMsg = "fail";

                        if (responseMsg.equals("success") && fromResults.equals(purchase.c())) {
                            // The purchase is valid, add credits
                            if (purchase.e().equals("five_private_videos_en"))
                                addVideoCredits(ChatActivityFragment.this, 5,
                                        signature, getResources().
                                                getString(R.string.success_add_Five_Vids_dialog));
                            else if (purchase.e().equals("ten_private_videos_en"))
                                addVideoCredits(ChatActivityFragment.this, 10,
                                        signature, getResources().
                                                getString(R.string.success_add_Ten_Vids_dialog));
                            else if (purchase.e().equals("twenty_private_videos_en"))
                                addVideoCredits(ChatActivityFragment.this, 20,
                                        signature, getResources().
                                                getString(R.string.success_add_Twenty_Vids_dialog));
                            else if (purchase.e().equals("five_private_images_en"))
                                addImageCredits(ChatActivityFragment.this, 5,
                                        signature, getResources().
                                                getString(R.string.success_add_Five_Imgs_dialog));
                            else if (purchase.e().equals("ten_private_images_en"))
                                addImageCredits(ChatActivityFragment.this, 10,
                                        signature, getResources().
                                                getString(R.string.success_add_Ten_Imgs_dialog));
                            else if (purchase.e().equals("twenty_private_images_en"))
                                addImageCredits(ChatActivityFragment.this, 20,
                                        signature, getResources().
                                                getString(R.string.success_add_Twenty_Imgs_dialog));
                        } else {
                            // Credit Verification Failed
                            hidePurchaseProgress(ChatActivityFragment.this);
                            final Toast toast = Toast.makeText(ChatActivityFragment.this,
                                    R.string.Alrt_IabBilling_Setup_Failed,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        hidePurchaseProgress(ChatActivityFragment.this);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError error) {
                hidePurchaseProgress(ChatActivityFragment.this);
                final Toast toast = Toast.makeText(ChatActivityFragment.this,
                        R.string.pleaseTryAgain,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> postParam = new HashMap<>();
                postParam.put("myResponseData", purchase.a());
                postParam.put("mySignature", purchase.d());
                return postParam;
            }
        };
        // Add the request to the RequestQueue.
        int socketTimeout = GCMIntentService.requestTimeoutMs;
        RetryPolicy policy = new RetryPolicy(socketTimeout,
                1,
                1.0f);
        stringRequest.setRetryPolicy(policy);
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    public final void consumePurchase(final Purchase purchase) {
        if (billingClient == null) {
            final Toast toast = Toast.makeText(ChatActivityFragment.this,
                    R.string.Alrt_IabBilling_Setup_Failed,
                    Toast.LENGTH_LONG);
            toast.show();
            dismissPendingDialog();
        } else {
            boolean valid = Arrays.asList(privateMediaSkus).contains(purchase.e());
            if (valid) {
                try {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.c())
                                    .build();

                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(com.android.billingclient.api.c billingResult,
                                                      String purchaseToken) {
                            if (billingResult.a() == 0) {
                                // Grant entitlement to the user.
                                rewardConsumedPurchase(ChatActivityFragment.this, purchase);
                            }
                        }
                    };

                    billingClient.b(consumeParams, listener);

                } catch (Exception e) {
                    //dismiss dialog and show message
                    dismissPendingDialog();
                    ChatActivityFragment.this.showErrorMessage(getString(R.string.plzRestartTheApp));
                }
            }
        }
    }

    public final void hideOverlay(){
        isEmojiShown = false;
        mediaFrameLayout.setVisibility(View.GONE);
    }


    public final void showConnectionError(String message) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder1.setMessage(message)
                .setTitle(this.getResources().getString(R.string.Alrt_ConnectionError_Header))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }


}
