/*
 * Runs sign-up for the chat client on first use and on later starts. It collects a nickname, age,
 * gender and avatar, gets consent and storage permission, then drives a chain of asynchronous
 * steps, each started from the previous step's callback. The chain runs fetchAppConfig, then
 * continueWithAccount (with an account picker when no email is stored), then
 * syncRegistrationWithFirebase, checkPlayStoreAndProceed, an optional SafetyNet device check, and
 * finally registerOrUpdateDevice, which stores the server's block lists and opens MainActivity2.
 * Profile values live both in fields and in "myPref"; server config goes into static
 * GCMIntentService fields that later steps branch on. Most failures end in showErrorAlert, which
 * closes the activity.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AlertHelper;
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.AvatarAdapter;
import unnamed.NetworkSingleton;
import unnamed.RoomManager;

/**
 * Holds the whole flow's state in public fields that the asynchronous callbacks read and write.
 * Volley responses, task listeners and dialog clicks are delivered on the main thread, so each
 * step sees the writes of the step that started it.
 */
public class MainActivity extends Activity {

    /**
     * Created in onCreate and used for the config, getMyID and register/update requests; the other
     * requests go through NetworkSingleton's queue instead. Stays null when onCreate returns early
     * for lack of a connection.
     */
    public RequestQueue requestQueue;
    /**
     * Only used in onCreate, for its isConnected check before any network work starts.
     */
    public RoomManager connectionChecker;
    /**
     * Set to this in onCreate. showErrorAlert and the consent and connection alerts build their
     * dialogs on it, so none of them can run before onCreate.
     */
    public Context context;
    public AlertHelper dialogHelper = new AlertHelper();
    /**
     * Activity-private preferences from getPreferences, holding the firstLaunchplicy flag.
     * accountPrefs below is obtained the same way, so it is the same file and holds
     * emailGottentForAndroidO.
     */
    public SharedPreferences firstLaunchPrefs;
    public SharedPreferences accountPrefs;
    /**
     * File "globalblkf", whose "globalblk" flag mirrors the blockinchatstatus value of the last
     * register or update response.
     */
    public SharedPreferences globalBlockPrefs;

    public AvatarAdapter avatarAdapter;
    public ArrayAdapter<String> ageAdapter;
    /**
     * Shown by syncRegistrationWithFirebase and again by the first-registration path;
     * showErrorAlert and onDestroy dismiss it and clear the field.
     */
    public ProgressDialog syncDialog;
    /**
     * Non-cancelable dialog shown only while the config request is in flight; both of that
     * request's listeners dismiss it before continuing.
     */
    public ProgressDialog configDialog;
    /**
     * Cancelable dialog shown while the account picker is open; onActivityResult dismisses it
     * whatever the picker returns.
     */
    public ProgressDialog accountDialog;

    public Spinner ageSpinner;
    public Spinner avatarSpinner;
    public RadioGroup genderGroup;
    public RadioButton maleButton;
    public RadioButton femaleButton;

    public EditText nameInput;

    public FloatingActionButton registerButton;
    public TextView contentPolicyLink;

    public String nickName;
    public String age;
    public String gender;
    /**
     * Starts as the stored "email" value or "N/A". A picked account sets it to the account name,
     * and the getMyID response then replaces it with whatever string the server returns; later
     * requests send that replaced value.
     */
    public String email;
    /**
     * Firebase messaging token. When no token could be fetched it keeps the value loaded from
     * "myPref", and registerOrUpdateDevice refuses to go on only when it is empty.
     */
    public String regId;
    /**
     * Keeps the picked account name after email has been replaced by the server's id. fetchNonce
     * sends this value as sub_email instead of email.
     */
    public String origEmail;
    public String avatar;
    /**
     * Longitude and latitude are only read from "myPref" here and passed through to the register
     * and update requests; this class never writes them.
     */
    public String longitude;
    public String latitude;
    /**
     * ANDROID_ID, read again on each syncRegistrationWithFirebase call and sent with every profile
     * request.
     */
    public String deviceId;
    /**
     * Raw JWS string from the last SafetyNet attestation, or null after a failed one. It is sent
     * to the server for checking and then decoded locally for its two flags.
     */
    public String jwsPayload;

    /**
     * Last body returned by the JWS verification request; only the exact string "1" counts as
     * verified.
     */
    public String verificationStatus = "0";
    /**
     * Fills the 24 local bytes that buildAttestationNonce puts in front of the server nonce.
     */
    public Random random = new SecureRandom();

    /**
     * Offers ages 18 through 100 inclusive, 83 entries stored as strings, so position 0 is "18"
     * and a stored age is found again by its text. Each selection is written to the age field and
     * to "myPref" right away, so the stored age follows the spinner without waiting for
     * registration.
     */
    public final void setupAgeSpinner() {
        List<String> ageRange = new ArrayList<>();
        for (int i = 18; i <= 100; i++) {
            ageRange.add(String.valueOf(i));
        }

        ageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ageRange);
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageSpinner.setAdapter(ageAdapter);
        ageSpinner.setSelection(0);

        ageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> view, View v, int pos, long id) {
                age = (String) view.getItemAtPosition(pos);

                SharedPreferences.Editor editor = getSharedPreferences("myPref", MODE_PRIVATE).edit();
                editor.putString("age", age);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }
        });
    }

    /**
     * Binds AppUtils.avatars to the spinner. The selected position itself, as a decimal string
     * such as "3", is the avatar value saved to "myPref" and sent to the server, so reordering the
     * avatar list changes what stored values refer to.
     */
    public final void setupAvatarSpinner() {
        avatarAdapter = new AvatarAdapter(getApplicationContext(), AppUtils.avatars);
        avatarSpinner.setAdapter(avatarAdapter);
        avatarSpinner.setSelection(0);

        avatarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> view, View v, int pos, long id) {
                avatar = "" + pos;

                SharedPreferences.Editor editor = getSharedPreferences("myPref", MODE_PRIVATE).edit();
                editor.putString("avatar", avatar);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> view) {
            }
        });
    }

    /**
     * Posts a block record for this device with blockstatus "1" and the given value as
     * blockeremail; the integrity check passes "BAD_DEVICE". Any successful response, whatever its
     * body, moves on to registerOrUpdateDevice. Only a network or HTTP error stops the chain, with
     * the error alert.
     */
    public final void sendDeviceBlock(final String targetEmail) {
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(
                new StringRequest(1, "https://api.chatservice.example/gcm_server_php/block_in_rc_deviceid.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String responseStr) {
                                registerOrUpdateDevice();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                    }
                }) {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> postParams = new HashMap<>();
                        postParams.put("blockeremail", targetEmail);
                        postParams.put("email", email);
                        postParams.put("regid", regId);
                        postParams.put("blockstatus", "1");
                        postParams.put("deviceid", deviceId);
                        return postParams;
                    }
                });
    }

    /**
     * Dismisses and clears the dialog only while it shows, so a second call, or a call after the
     * user has cancelled the dialog, does nothing.
     */
    public final void dismissAccountDialog() {
        if (accountDialog != null && accountDialog.isShowing()) {
            accountDialog.dismiss();
            accountDialog = null;
        }
    }

    /**
     * Chooses how often attestation runs. When the "onlineofflinecheck" config value is 1, the
     * server is asked on every start. Otherwise a local flag, set after the first logged
     * verification, lets later starts go straight to registration.
     */
    public final void chooseDeviceCheckMode() {
        if (GCMIntentService.roomStatusNone == 1) {
            fetchDeviceCheckStatus();
        } else {
            checkOfflineDeviceCheck();
        }
    }

    /**
     * Entry to the config step for a first sign-up (flag false). From API 23 on, the write-storage
     * permission must be granted at run time; when it is missing, it is requested with code 100
     * and onRequestPermissionsResult resumes the flow. Below API 23 the permission comes with
     * installation, so the config is fetched at once.
     */
    public final void requestStorageAndLoadConfig() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                fetchAppConfig(false);
            } else {
                requestWriteStoragePermission();
            }
        } else {
            fetchAppConfig(false);
        }
    }

    /**
     * Same as requestStorageAndLoadConfig, but for a returning user whose profile is already
     * stored: it passes true to fetchAppConfig and requests with code 111, so the permission
     * result resumes the flagged path.
     */
    public final void requestStorageAndLoadConfigFlagged() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                fetchAppConfig(true);
            } else {
                requestWriteStoragePermissionFlagged();
            }
        } else {
            fetchAppConfig(true);
        }
    }

    // Returns the decoded middle (payload) part of a three-part JWS token
    public String decodeJwtPayload(String jwtToken) {
        // Null in gives null out, and so does a token that does not split into exactly three
        // parts. A null result makes the JSONObject construction in the caller throw, and its
        // catch shows the error alert.
        if (jwtToken == null) {
            return null;
        }

        // The dot is escaped because split takes a regular expression; "a.b.c" gives three parts,
        // and the middle one, "b", is the payload.
        String[] split = jwtToken.split("\\.");
        String decodedString = null;
        if (split.length == 3) {
            String bodyJson = split[1];
            // Decoded with Base64.DEFAULT; new String uses the platform default charset, which is
            // UTF-8 on Android.
            byte[] decodedBytes = Base64.decode(bodyJson, Base64.DEFAULT);
            decodedString = new String(decodedBytes);
        }

        return decodedString;
    }

    /**
     * Opens Policy_Activity once per installation. The flag is cleared before the activity starts,
     * so the screen does not reappear on the next launch even if the user leaves it at once. The
     * footer link wired in onCreate remains the way back to it.
     */
    public final void showPolicyOnFirstLaunch() {
        firstLaunchPrefs = getPreferences(MODE_PRIVATE);
        boolean isFirstLaunch = firstLaunchPrefs.getBoolean("firstLaunchplicy", true);
        if (isFirstLaunch) {
            firstLaunchPrefs.edit().putBoolean("firstLaunchplicy", false).apply();
            Intent intent = new Intent(this, Policy_Activity.class);
            startActivity(intent);
        }
    }

    /**
     * Gets the Firebase messaging token, saves the profile to "myPref", then asks the server
     * (getMyID) for the id that becomes email. The SuppressLint covers reading ANDROID_ID. A token
     * failure does not stop the flow: "regid" is saved as "N/A", the regId field keeps its
     * previous value, and the profile is still sent.
     */
    @SuppressLint("HardwareIds")
    public final void syncRegistrationWithFirebase() {
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {

                    SharedPreferences.Editor editor = getSharedPreferences("myPref", MODE_PRIVATE).edit();
                    editor.putString("nickName", nickName);
                    editor.putString("gender", gender);
                    editor.putString("age", age);
                    editor.putString("regid", "N/A");
                    editor.putString("avatar", avatar);
                    editor.putString("deviceid", deviceId);
                    editor.putString("origEmail", origEmail);
                    editor.apply();

                } else {
                    regId = task.getResult();

                    SharedPreferences.Editor editor = getSharedPreferences("myPref", MODE_PRIVATE).edit();
                    editor.putString("nickName", nickName);
                    editor.putString("gender", gender);
                    editor.putString("age", age);
                    editor.putString("regid", regId);
                    editor.putString("avatar", avatar);
                    editor.putString("deviceid", deviceId);
                    editor.putString("origEmail", origEmail);
                    editor.apply();

                }

                // The dialog is created inside the token callback, so it appears only after the
                // token attempt has finished. A dimAmount of 0.90 with FLAG_DIM_BEHIND darkens
                // almost all of the screen behind it, and setCancelable(false) keeps the user from
                // dismissing it.
                syncDialog = new ProgressDialog(MainActivity.this);
                syncDialog.setTitle(getResources().getString(R.string.SyncInProgress_PD));
                syncDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
                syncDialog.setCancelable(false);
                syncDialog.setIndeterminate(true);
                syncDialog.show();

                WindowManager.LayoutParams attributes = syncDialog.getWindow().getAttributes();
                attributes.dimAmount = 0.90F;
                syncDialog.getWindow().setAttributes(attributes);
                syncDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                // The method argument 1 is Volley's Request.Method.POST, as in every request in
                // this class.
                Request<String> postRequest = new StringRequest(1, "https://api.chatservice.example/gcm_server_php/getMyID.php",
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String responseStr) {
                                try {
                                    // A blank body counts as failure. A non-blank body, stored
                                    // untrimmed, becomes both the saved "email" and the field
                                    // before the Play Store check runs.
                                    if (!TextUtils.isEmpty(responseStr.trim())) {

                                        SharedPreferences.Editor editor = getSharedPreferences("myPref", MODE_PRIVATE).edit();
                                        editor.putString("email", responseStr);
                                        editor.apply();
                                        email = responseStr;

                                        checkPlayStoreAndProceed();

                                    } else {
                                        showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                                    }
                                } catch (Exception ex) {
                                    showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                    }
                }) {

                    @Override
                    public Map<String, String> getParams() {
                        // Volley calls getParams when it builds the request body, so these are the
                        // field values at send time, not at the time the request object was
                        // created.
                        Map<String, String> paramsMap = new HashMap<>();
                        paramsMap.put("sub_email", email);
                        paramsMap.put("sub_regid", regId);
                        paramsMap.put("sub_nickname", nickName);
                        paramsMap.put("sub_age", age);
                        paramsMap.put("sub_gender", gender);
                        paramsMap.put("sub_avatar", avatar);
                        paramsMap.put("sub_deviceid", deviceId);
                        return paramsMap;
                    }
                };

                requestQueue.add(postRequest);
            }
        });
    }

    /**
     * Asks the server for a nonce for this user and hands a non-blank reply to
     * verifyWithSafetyNet. A blank reply, a network error or any exception ends in the error
     * alert.
     */
    public final void fetchNonce() {
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(
                new StringRequest(1,
                        "https://api.chatservice.example/gcm_server_php/generateMyNonce.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String responseStr) {

                                try {
                                    if (!TextUtils.isEmpty(responseStr.trim())) {
                                        verifyWithSafetyNet(MainActivity.this, responseStr);
                                    } else {
                                        showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                                    }
                                } catch (Exception ex) {
                                    showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                    }
                }) {

                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> paramsMap = new HashMap<>();
                        paramsMap.put("sub_email", origEmail);
                        paramsMap.put("sub_regid", regId);
                        paramsMap.put("sub_nickname", nickName);
                        paramsMap.put("sub_age", age);
                        paramsMap.put("sub_gender", gender);
                        paramsMap.put("sub_avatar", avatar);
                        paramsMap.put("sub_deviceid", deviceId);
                        return paramsMap;
                    }
                });
    }

    /**
     * Checks the install source first, then whether the integrity check is on. When the
     * CHECK_PLAYSTORE_INSTALL value is 1 and AppUtils reports that the app did not come from the
     * Play Store, only the one email compared below may continue; anyone else gets the Play Store
     * message, and the activity closes on OK. In all other cases, the checkForDeviceIntegrity
     * value picks the device check (1) or direct registration (any other value).
     */
    public final void checkPlayStoreAndProceed() {
        if (GCMIntentService.audioFeatureEnabled == 1) {
            if (!AppUtils.isInstalledFromPlayStore(MainActivity.this)) {
                // Exact, case-sensitive comparison of email, which by now holds the id returned by
                // getMyID, against a fixed value.
                if (email.equals("SksxQVZLSS9ZcnprYUFkd0hoNzZtbWp0UnRxMzE0akh6NnBNNUxhVnVzZz0=")) {
                    if (GCMIntentService.privateChatDefault == 1) {
                        chooseDeviceCheckMode();
                    } else {
                        registerOrUpdateDevice();
                    }
                } else {
                    showErrorAlert(getString(R.string.plzUsePlayStoreVersion));
                }
            } else {
                if (GCMIntentService.privateChatDefault == 1) {
                    chooseDeviceCheckMode();
                } else {
                    registerOrUpdateDevice();
                }
            }
        } else {
            if (GCMIntentService.privateChatDefault == 1) {
                chooseDeviceCheckMode();
            } else {
                registerOrUpdateDevice();
            }
        }
    }

    // 24 random bytes followed by the server-issued nonce
    public final byte[] buildAttestationNonce(String serverNonce) {
        // Example: a server nonce of "abc" gives 24 + 3 = 27 bytes, random prefix first. The
        // server part is converted with getBytes, which uses the platform default charset.
        ByteArrayOutputStream nonceStream = new ByteArrayOutputStream();

        byte[] localNonceBytes = new byte[24];
        random.nextBytes(localNonceBytes);

        // ByteArrayOutputStream inherits write(byte[]) from OutputStream, which declares
        // IOException, so this catch is needed for the code to compile.
        try {
            nonceStream.write(localNonceBytes);
            nonceStream.write(serverNonce.getBytes());
        } catch (IOException ioEx) {
            return null;
        }

        return nonceStream.toByteArray();
    }

    /**
     * Shared end point for failures. It clears the sync dialog so that dialog does not cover the
     * alert, then shows a non-cancelable alert with the connection-error title whose only button
     * finishes the activity. It uses the context field, so onCreate must already have run. The
     * config and account dialogs are left to their own code and to onDestroy.
     */
    public final void showErrorAlert(String message) {
        if (syncDialog != null && syncDialog.isShowing()) {
            syncDialog.dismiss();
            syncDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        builder.setMessage(message)
                .setTitle(getResources().getString(R.string.Alrt_ConnectionError_Header))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });
        builder.create().show();
    }

    /**
     * Reports an attestation outcome to the server. The flags arrive as strings: "true"/"false",
     * or "null" when the token was not verified. Any response sets "deviceChecked" in the
     * "offlineCheck" file, which lets checkOfflineDeviceCheck skip attestation on later starts.
     * Errors are ignored, so the caller's flow never waits on this request.
     */
    public final void postVerificationLog(final String ctsProfile, final String basicIntegrity, final String validVerify) {
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(
                new StringRequest(1, "https://api.chatservice.example/gcm_server_php/devicesverificationlog.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String responseStr) {
                                SharedPreferences prefs = getSharedPreferences("offlineCheck", MODE_PRIVATE);
                                prefs.edit().putBoolean("deviceChecked", true).apply();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }) {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> paramsMap = new HashMap<>();
                        paramsMap.put("sub_email", email);
                        paramsMap.put("sub_regid", regId);
                        paramsMap.put("sub_nickname", nickName);
                        paramsMap.put("sub_age", age);
                        paramsMap.put("sub_gender", gender);
                        paramsMap.put("sub_avatar", avatar);
                        paramsMap.put("sub_deviceid", deviceId);
                        paramsMap.put("sub_validverify", validVerify);
                        paramsMap.put("sub_ctsProfile", String.valueOf(ctsProfile));
                        paramsMap.put("sub_basicIntegrity", String.valueOf(basicIntegrity));
                        return paramsMap;
                    }
                });
    }

    /**
     * Local half of chooseDeviceCheckMode: without the "deviceChecked" flag the server is asked,
     * and with it attestation is skipped and registration starts. Only a successful
     * postVerificationLog response sets the flag, and nothing in this class clears it.
     */
    public final void checkOfflineDeviceCheck() {
        SharedPreferences prefs = getSharedPreferences("offlineCheck", MODE_PRIVATE);
        boolean deviceChecked = prefs.getBoolean("deviceChecked", false);

        if (!deviceChecked) {
            fetchDeviceCheckStatus();
        } else {
            registerOrUpdateDevice();
        }
    }

    /**
     * Asks the server, by email, whether this device still needs attestation.
     */
    public final void fetchDeviceCheckStatus() {
        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(
                new StringRequest(1,
                        "https://api.chatservice.example/gcm_server_php/getDeviceCheckStatus.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String responseStr) {
                                try {
                                    // A reply that parses to a number above 0, such as "2", goes
                                    // straight to registration. A reply of 0 or a negative number
                                    // goes to fetchNonce and attestation. A body that is not a
                                    // bare integer, such as "ok" or " 1", throws in parseInt and
                                    // ends in the error alert.
                                    if (Integer.parseInt(responseStr) > 0) {
                                        registerOrUpdateDevice();
                                    } else {
                                        fetchNonce();
                                    }
                                } catch (Exception ex) {
                                    showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                    }
                }) {

                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> paramsMap = new HashMap<>();
                        paramsMap.put("sub_email", email);
                        return paramsMap;
                    }
                });
    }

    /**
     * Code 100 sends the answer to the unflagged path in onRequestPermissionsResult. The version
     * check repeats the caller's because requestPermissions exists only from API 23.
     */
    public final void requestWriteStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
        }
    }

    /**
     * Code 111 sends the answer to fetchAppConfig(true).
     */
    public final void requestWriteStoragePermissionFlagged() {
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 111);
        }
    }

    /**
     * Keeps gender in step with the radio group as the user taps. Any other id, such as -1 when
     * the group is cleared, leaves gender unchanged.
     */
    public final void setupGenderListener() {
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.RadioMale) {
                    gender = "Male";
                } else if (checkedId == R.id.RadioFemale) {
                    gender = "Female";
                }
            }
        });
    }

    /**
     * Runs attestation only when Google Play services report SUCCESS; any other status shows the
     * update-Play-services message. The steps are: build the nonce, call SafetyNet attest, send
     * the JWS to the server, and, only when the server replies "1", read ctsProfileMatch and
     * basicIntegrity from the decoded payload to choose between registration and a device block.
     */
    public final void verifyWithSafetyNet(Activity activityContext, String originalNonce) {
        int playServicesResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        if (playServicesResult == ConnectionResult.SUCCESS) {
            try {
                byte[] nonceBytes = buildAttestationNonce(originalNonce);

                // attest receives the nonce bytes and the key that AppUtils.decodeKey derives from
                // a string resource. The listeners are registered with the activity, so they are
                // removed when it stops, and a result that arrives after that is not delivered.
                SafetyNet.getClient(activityContext)
                        .attest(nonceBytes, AppUtils.decodeKey(getString(R.string.snk)))
                        .addOnSuccessListener(activityContext, new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                            @Override
                            public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
                                jwsPayload = attestationResponse.getJwsResult();

                                NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(
                                        new StringRequest(1,
                                                "https://api.chatservice.example/gcm_server_php/myjwsverification.php",
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String resultStr) {
                                                        verificationStatus = resultStr;

                                                        // Only the server reply "1" leads to reading the
                                                        // payload. Any other body is logged as NOT VALID
                                                        // with "null" flags and then closes the activity
                                                        // through the error alert.
                                                        if (verificationStatus.equals("1")) {
                                                            String payloadJson = decodeJwtPayload(jwsPayload);
                                                            boolean basicMatch, ctsProfileMatch;
                                                            try {
                                                                JSONObject result = new JSONObject(payloadJson);
                                                                // The flags are read inside the log call's
                                                                // arguments, and getBoolean throws when a key is
                                                                // missing or not a boolean. A payload without both
                                                                // keys is therefore neither logged nor acted on, and
                                                                // ends in the error alert.
                                                                postVerificationLog(String.valueOf(result.getBoolean("ctsProfileMatch")), String.valueOf(result.getBoolean("basicIntegrity")), "VALID");

                                                                ctsProfileMatch = result.getBoolean("ctsProfileMatch");
                                                                basicMatch = result.getBoolean("basicIntegrity");

                                                                // If both flags are true, the device registers. If
                                                                // cts is false and basic is true, it is blocked only
                                                                // when the blockFalseTrue value is 1. If both are
                                                                // false, it is blocked only when blockFalseFalse is
                                                                // 1. In those two cases it registers otherwise. cts
                                                                // true with basic false matches no branch, so the
                                                                // chain makes no further call.
                                                                if (ctsProfileMatch && basicMatch) {
                                                                    registerOrUpdateDevice();
                                                                } else if (!ctsProfileMatch && basicMatch) {
                                                                    if (GCMIntentService.mainRoomLoggedOut == 1) {
                                                                        sendDeviceBlock("BAD_DEVICE");
                                                                    } else {
                                                                        registerOrUpdateDevice();
                                                                    }
                                                                } else if (!ctsProfileMatch && !basicMatch) {
                                                                    if (GCMIntentService.adultRoomLoggedOut == 1) {
                                                                        sendDeviceBlock("BAD_DEVICE");
                                                                    } else {
                                                                        registerOrUpdateDevice();
                                                                    }
                                                                }

                                                            } catch (Exception ex) {
                                                                showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                                                            }

                                                        } else {
                                                            postVerificationLog("null", "null", "NOT VALID");
                                                            showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError volleyError) {
                                                showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                                            }
                                        }) {
                                            @Override
                                            public Map<String, String> getParams() {
                                                Map<String, String> params = new HashMap<>();
                                                params.put("jwsPayLoadfromGoogle", jwsPayload);
                                                return params;
                                            }
                                        });
                            }
                        })
                        .addOnFailureListener(activityContext, new OnFailureListener() {
                            @Override
                            public void onFailure(Exception ex) {
                                // A failed attestation clears the stored JWS; both exception kinds
                                // get the same alert.
                                jwsPayload = null;

                                if (ex instanceof ApiException) {
                                    showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                                } else {
                                    showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                                }
                            }
                        });
            } catch (Exception ex) {
                // Catches exceptions thrown while building the nonce or starting the call, not the
                // later asynchronous failures that the failure listener handles.
                showErrorAlert(getString(R.string.plzUpdateGooglePlaySrvcs));
            }
        } else {
            showErrorAlert(getString(R.string.plzUpdateGooglePlaySrvcs));
        }
    }

    /**
     * Stored in accountDialog so that onActivityResult can dismiss it when the picker returns;
     * unlike the other two dialogs, the user can cancel it.
     */
    public final void showConfigProgress() {
        accountDialog = new ProgressDialog(MainActivity.this);
        accountDialog.setTitle(getResources().getString(R.string.checkConfigurations));
        accountDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
        accountDialog.setCancelable(true);
        accountDialog.setIndeterminate(true);
        accountDialog.show();
    }

    /**
     * Opens the system account chooser limited to the "com.google" account type, with request code
     * 130. It runs when the activity-private flag emailGottentForAndroidO is still at its default
     * of true, or when email is "N/A". The flag is cleared only after a successful pick, so a
     * cancelled pick asks again on the next start. If neither condition holds, nothing is started.
     */
    public final void pickGoogleAccount() {
        accountPrefs = getPreferences(MODE_PRIVATE);
        boolean needsAccountPick = accountPrefs.getBoolean("emailGottentForAndroidO", true);

        if (needsAccountPick || email.equals("N/A")) {
            showConfigProgress();

            Intent accountIntent = AccountPicker.newChooseAccountIntent(
                    new AccountPicker.AccountChooserOptions.Builder()
                            .setAllowableAccountsTypes(Arrays.asList("com.google"))
                            .build());
            startActivityForResult(accountIntent, 130);
        }
    }

    /**
     * Loads the remote settings, then continues to the account step in every case. A parsed
     * response, a body that is not the expected JSON, and a network error all end in
     * saveConfigSettings followed by continueWithAccount(isFlagged). The flag only passes through
     * here.
     */
    public final void fetchAppConfig(final boolean isFlagged) {
        configDialog = new ProgressDialog(MainActivity.this);
        configDialog.setTitle(getResources().getString(R.string.checkConfigurations));
        configDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
        configDialog.setCancelable(false);
        configDialog.setIndeterminate(true);
        configDialog.show();

        StringRequest configRequest = new StringRequest(1, "https://api.chatservice.example/gcm_server_php/getMyAllConfig.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String responseStr) {
                        if (configDialog != null && configDialog.isShowing()) {
                            configDialog.dismiss();
                        }

                        try {
                            // Each getInt throws when its key is missing or cannot be read as an
                            // int, which jumps to the fallback. Keys read before the failing one
                            // have already been written to the static fields by then.
                            JSONObject configResult = new JSONObject(responseStr);

                            // Server keys map onto differently named GCMIntentService fields.
                            // Later steps read checkForDeviceIntegrity as privateChatDefault,
                            // blockFalseTrue as mainRoomLoggedOut, blockFalseFalse as
                            // adultRoomLoggedOut, onlineofflinecheck as roomStatusNone,
                            // multiaccountblock as userStatusNone, CHECK_PLAYSTORE_INSTALL as
                            // audioFeatureEnabled and VOLLEY_TIMEOUT as requestTimeoutMs.
                            GCMIntentService.mainRoomCodeDefault = configResult.getInt("INT_ADS_SHCNT_FB_MED_CA_COUNT");
                            GCMIntentService.mainRoomNotifyDefault = configResult.getInt("INT_ADS_ENTER_ROOM_ACTIVITY_COUNT");
                            GCMIntentService.cleanRoomCodeDefault = configResult.getInt("INT_ADS_ENTER_USER_ROOM_ACTIVITY_COUNT");
                            GCMIntentService.cleanRoomNotifyDefault = configResult.getInt("INT_ADS_OTHER_UTIL_COUNT");
                            GCMIntentService.adultRoomCodeDefault = configResult.getInt("INT_ADS_AUD_SHR_COUNT");
                            GCMIntentService.adultRoomNotifyDefault = configResult.getInt("INT_ADS_PST_SHR_COUNT");
                            GCMIntentService.maxRoomEntries = configResult.getInt("MAX_REP_MSG_COUNT");
                            GCMIntentService.maxUserEntries = configResult.getInt("MAX_REP_MSG_COUNT_ROOM");
                            GCMIntentService.privateChatDefault = configResult.getInt("checkForDeviceIntegrity");
                            GCMIntentService.publicChatDefault = configResult.getInt("blockNotIntegratedDevices");
                            GCMIntentService.mainRoomLoggedOut = configResult.getInt("blockFalseTrue");
                            GCMIntentService.cleanRoomLoggedOut = configResult.getInt("blockTrueFalse");
                            GCMIntentService.adultRoomLoggedOut = configResult.getInt("blockFalseFalse");
                            GCMIntentService.roomStatusNone = configResult.getInt("onlineofflinecheck");
                            GCMIntentService.userStatusNone = configResult.getInt("multiaccountblock");
                            GCMIntentService.maxRetries = configResult.getInt("SERVER_CALLS_MAX_ATTEMPTS");
                            GCMIntentService.shortDelayMs = configResult.getInt("SERVER_CALLS_BACKOFF_MILLI");
                            GCMIntentService.messageStatusEnabled = configResult.getInt("ENABLE_READREPORT_PP");
                            GCMIntentService.imageFeatureEnabled = configResult.getInt("ENABLE_READREPORT_PP_READ");
                            GCMIntentService.broadcastStatusEnabled = configResult.getInt("ENABLE_READREPORT_BROADCAST");
                            GCMIntentService.audioFeatureEnabled = configResult.getInt("CHECK_PLAYSTORE_INSTALL");
                            GCMIntentService.requestTimeoutMs = configResult.getInt("VOLLEY_TIMEOUT");
                            GCMIntentService.retryDelayMs = configResult.getInt("WAITINTERSTETIALADTIME");
                            GCMIntentService.videoFeatureEnabled = configResult.getInt("ENABLE_INTENT_AD_CA");
                            GCMIntentService.roomFeatureEnabled = configResult.getInt("ENABLE_INTENT_AD_RA");
                            GCMIntentService.userRoomFeatureEnabled = configResult.getInt("ENABLE_INTENT_AD_URA");
                            GCMIntentService.postFeatureEnabled = configResult.getInt("ENABLE_INTENT_AD_PA");
                            GCMIntentService.maxListSize = configResult.getInt("MSG_FRAGMENT_NATIVEAD_STPS");

                            saveConfigSettings();
                            continueWithAccount(isFlagged);

                        } catch (Exception ex) {
                            // For a body that is not the expected JSON, AppUtils.loadLocalConfig
                            // supplies the values, which are then saved and used the same way as
                            // server values.
                            AppUtils.loadLocalConfig(MainActivity.this);
                            saveConfigSettings();
                            continueWithAccount(isFlagged);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (configDialog != null && configDialog.isShowing()) {
                    configDialog.dismiss();
                }

                // A network error is handled like a bad body, so the flow never stops at the
                // config step. The dialog is dismissed here, but the field keeps its reference
                // until onDestroy.
                AppUtils.loadLocalConfig(MainActivity.this);
                saveConfigSettings();
                continueWithAccount(isFlagged);
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> paramsMap = new HashMap<>();
                // The request names a single setting, checkForDeviceIntegrity, along with the
                // user's email, yet the response is read for all the keys above.
                paramsMap.put("myconfig_name", "checkForDeviceIntegrity");
                paramsMap.put("myemail", email);
                return paramsMap;
            }
        };

        requestQueue.add(configRequest);
    }

    /**
     * Both branches send a usable email (non-null, non-empty and not "N/A") to
     * syncRegistrationWithFirebase and anything else to the account picker. For a returning user,
     * the flagged path first reloads origEmail from "myPref", so fetchNonce later sends the stored
     * account name.
     */
    public final void continueWithAccount(boolean isFlagged) {
        if (isFlagged) {
            SharedPreferences mPrefs = getSharedPreferences("myPref", MODE_PRIVATE);
            origEmail = mPrefs.getString("origEmail", "N/A");

            if (email != null && !email.isEmpty() && !email.equals("N/A")) {
                syncRegistrationWithFirebase();
            } else {
                pickGoogleAccount();
            }
        } else {
            if (email != null && !email.isEmpty() && !email.equals("N/A")) {
                syncRegistrationWithFirebase();
            } else {
                pickGoogleAccount();
            }
        }
    }

    /**
     * Copies the current static values, whether they came from the server or from loadLocalConfig,
     * into one AppConfig and passes it to AppUtils.saveConfig, so the values just applied are also
     * stored.
     */
    public final void saveConfigSettings() {
        AppConfig config = new AppConfig();
        config.setIntAdsShcntFbMedCaCount(GCMIntentService.mainRoomCodeDefault);
        config.setIntAdsEnterRoomActivityCount(GCMIntentService.mainRoomNotifyDefault);
        config.setIntAdsEnterUserRoomActivityCount(GCMIntentService.cleanRoomCodeDefault);
        config.setIntAdsOtherUtilCount(GCMIntentService.cleanRoomNotifyDefault);
        config.setIntAdsAudShrCount(GCMIntentService.adultRoomCodeDefault);
        config.setIntAdsPstShrCount(GCMIntentService.adultRoomNotifyDefault);
        config.setMaxRepMsgCount(GCMIntentService.maxRoomEntries);
        config.setMaxRepMsgCountRoom(GCMIntentService.maxUserEntries);
        config.setCheckForDeviceIntegrity(GCMIntentService.privateChatDefault);
        config.setBlockNotIntegratedDevices(GCMIntentService.publicChatDefault);
        config.setBlockFalseTrue(GCMIntentService.mainRoomLoggedOut);
        config.setBlockTrueFalse(GCMIntentService.cleanRoomLoggedOut);
        config.setBlockFalseFalse(GCMIntentService.adultRoomLoggedOut);
        config.setOnlineOfflineCheck(GCMIntentService.roomStatusNone);
        config.setMultiAccountBlock(GCMIntentService.userStatusNone);
        config.setServerCallsMaxAttempts(GCMIntentService.maxRetries);
        config.setServerCallsBackoffMilli(GCMIntentService.shortDelayMs);
        config.setEnableReadReportPp(GCMIntentService.messageStatusEnabled);
        config.setEnableReadReportPpRead(GCMIntentService.imageFeatureEnabled);
        config.setEnableReadReportBroadcast(GCMIntentService.broadcastStatusEnabled);
        config.setCheckPlayStoreInstall(GCMIntentService.audioFeatureEnabled);
        config.setVolleyTimeout(GCMIntentService.requestTimeoutMs);
        config.setWaitInterstitialAdTime(GCMIntentService.retryDelayMs);
        config.setEnableIntentAdCa(GCMIntentService.videoFeatureEnabled);
        config.setEnableIntentAdRa(GCMIntentService.roomFeatureEnabled);
        config.setEnableIntentAdUra(GCMIntentService.userRoomFeatureEnabled);
        config.setEnableIntentAdPa(GCMIntentService.postFeatureEnabled);
        config.setMsgFragmentNativeAdSteps(GCMIntentService.maxListSize);
        AppUtils.saveConfig(MainActivity.this, config);
    }

    public final void installProviderIfNeeded() {
        // Updates the security provider through Google Play services only on API 20 and below.
        // Exceptions are swallowed, so startup continues either way.
        if (Build.VERSION.SDK_INT <= 20) {
            try {
                ProviderInstaller.installIfNeeded(this);
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }

    /**
     * Last step of the chain. The first call on an install, while firstLaunchRegistrationRefreshed
     * is still true, posts to the register endpoint; later calls post to the update endpoint. Both
     * send the same profile fields and read the same response layout, under "registerinitials" or
     * "updateinitials". On success, the local block tables and flags are replaced and
     * MainActivity2 starts in place of this activity.
     */
    public final void registerOrUpdateDevice() {
        if (!TextUtils.isEmpty(regId)) {
            SharedPreferences homePrefs = getSharedPreferences("myPref", MODE_PRIVATE);
            boolean needsRegistration = homePrefs.getBoolean("firstLaunchRegistrationRefreshed", true);

            if (needsRegistration) {
                // The flag is cleared before the request is sent, so later starts take the update
                // path even when this first registration fails.
                homePrefs.edit().putBoolean("firstLaunchRegistrationRefreshed", false).apply();

                syncDialog = new ProgressDialog(MainActivity.this);
                syncDialog.setTitle(getResources().getString(R.string.SyncInProgress_PD));
                syncDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
                syncDialog.setCancelable(false);
                syncDialog.setIndeterminate(true);
                syncDialog.show();

                SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                // Status text sent as sub_status, read from the default preferences under
                // SettingsActivity.subStatusKey with a string resource as the default. It is final
                // so the getParams override can use it.
                final String subName = mSharedPreferences.getString(SettingsActivity.subStatusKey, getString(R.string.defaultStatus));

                Request<String> registerRequest = new StringRequest(1, "https://api.chatservice.example/gcm_server_php/registerwithdeviceidModN.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String responseStr) {
                                try {
                                    if (!TextUtils.isEmpty(responseStr)) {
                                        // The body must be a JSON object holding a
                                        // "registerinitials" object; anything else throws into the
                                        // outer catch and ends in the error alert.
                                        JSONObject registerResult = new JSONObject(responseStr);

                                        JSONObject registerInitials = registerResult.getJSONObject("registerinitials");
                                        int rankValue;
                                        // rank and activitylevel are parsed as integers and saved
                                        // back as strings. If either is missing or not a number,
                                        // both are saved as "0"; for example, "rank":"x" gives
                                        // rank 0 and activity level 0.
                                        try {
                                            rankValue = Integer.valueOf(registerInitials.getString("rank"));
                                            int activityLevelValue = Integer.valueOf(registerInitials.getString("activitylevel"));

                                            SharedPreferences homeSharedPreferences = getSharedPreferences("myPref", MODE_PRIVATE);
                                            SharedPreferences.Editor editorHome = homeSharedPreferences.edit();
                                            editorHome.putString("rank", String.valueOf(rankValue));
                                            editorHome.putString("activitylevel", String.valueOf(activityLevelValue));
                                            editorHome.apply();
                                        } catch (Exception ex) {
                                            SharedPreferences homeSharedPreferences = getSharedPreferences("myPref", MODE_PRIVATE);
                                            SharedPreferences.Editor editorHome = homeSharedPreferences.edit();
                                            editorHome.putString("rank", "0");
                                            editorHome.putString("activitylevel", "0");
                                            editorHome.apply();
                                        }

                                        // Unlike rank, a missing or non-numeric blockinchatstatus
                                        // is not caught here. It ends the whole response in the
                                        // error alert, after rank has already been saved. A value
                                        // above 0, such as 1, sets "globalblk" to true; 0 or below
                                        // sets it to false.
                                        int globalInChat = Integer.valueOf(registerInitials.getString("blockinchatstatus"));
                                        if (globalInChat > 0) {
                                            globalBlockPrefs = getSharedPreferences("globalblkf", MODE_PRIVATE);
                                            globalBlockPrefs.edit().putBoolean("globalblk", true).apply();
                                        } else {
                                            globalBlockPrefs = getSharedPreferences("globalblkf", MODE_PRIVATE);
                                            globalBlockPrefs.edit().putBoolean("globalblk", false).apply();
                                        }

                                        // Each of the four lists replaces its table instead of
                                        // merging into it: all rows are deleted, then the array's
                                        // entries are inserted. When the key is missing or an
                                        // entry lacks a field, the catch deletes the table's rows
                                        // again, so a bad list leaves an empty table rather than a
                                        // half-filled one.
                                        try {
                                            JSONArray blockedRoomsJsonArray = registerInitials.getJSONArray("roomblockers");

                                            getContentResolver().delete(DataProvider.blockersRoomsUri, null, null);

                                            for (int i = 0; i < blockedRoomsJsonArray.length(); i++) {

                                                JSONObject jsonObject = blockedRoomsJsonArray.getJSONObject(i);
                                                ContentValues values = new ContentValues();

                                                values.put("roomid", jsonObject.getString("roomid"));
                                                values.put("blockstatus", jsonObject.getString("blocked"));

                                                getContentResolver().insert(DataProvider.blockersRoomsUri, values);
                                            }
                                        } catch (Exception ex) {
                                            getContentResolver().delete(DataProvider.blockersRoomsUri, null, null);
                                        }

                                        try {
                                            JSONArray blockedRoomsJsonArray = registerInitials.getJSONArray("userroomblockers");

                                            getContentResolver().delete(DataProvider.blockersUserRoomsUri, null, null);

                                            for (int i = 0; i < blockedRoomsJsonArray.length(); i++) {

                                                JSONObject jsonObject = blockedRoomsJsonArray.getJSONObject(i);
                                                ContentValues values = new ContentValues();

                                                values.put("roomid", jsonObject.getString("roomid"));
                                                values.put("blockstatus", jsonObject.getString("blocked"));

                                                getContentResolver().insert(DataProvider.blockersUserRoomsUri, values);
                                            }
                                        } catch (Exception ex) {
                                            getContentResolver().delete(DataProvider.blockersUserRoomsUri, null, null);
                                        }

                                        try {
                                            JSONArray blockersJsonArray = registerInitials.getJSONArray("blockerspp");

                                            getContentResolver().delete(DataProvider.blockersUri, null, null);

                                            for (int i = 0; i < blockersJsonArray.length(); i++) {

                                                JSONObject jsonObject = blockersJsonArray.getJSONObject(i);
                                                ContentValues values = new ContentValues();

                                                // Emails from blockerspp pass through
                                                // AppUtils.normalizeEmail before storage, so the
                                                // table holds the normalized form, not the raw
                                                // server string.
                                                values.put("blockeremail", AppUtils.normalizeEmail(jsonObject.getString("blocker_email")));

                                                getContentResolver().insert(DataProvider.blockersUri, values);
                                            }
                                        } catch (Exception ex) {
                                            getContentResolver().delete(DataProvider.blockersUri, null, null);
                                        }

                                        try {
                                            // Here the delete comes before getJSONArray, unlike
                                            // the three blocks above; in both orders a missing
                                            // blockedpp key leaves the table empty.
                                            getContentResolver().delete(DataProvider.blockedUri, null, null);

                                            JSONArray blockedJsonArray = registerInitials.getJSONArray("blockedpp");

                                            for (int i = 0; i < blockedJsonArray.length(); i++) {
                                                JSONObject jsonObject = blockedJsonArray.getJSONObject(i);
                                                ContentValues values = new ContentValues();

                                                values.put("blockedemail", AppUtils.normalizeEmail(jsonObject.getString("blocked_email")));

                                                getContentResolver().insert(DataProvider.blockedUri, values);
                                            }
                                        } catch (Exception ex) {
                                            getContentResolver().delete(DataProvider.blockedUri, null, null);
                                        }

                                        // Reached only when the whole response has been handled.
                                        // MainActivity2 starts, and finish removes this activity
                                        // from the back stack.
                                        Intent successIntent = new Intent(getApplicationContext(), MainActivity2.class);
                                        startActivity(successIntent);
                                        finish();

                                    } else {
                                        if (syncDialog != null && syncDialog.isShowing()) {
                                            syncDialog.dismiss();
                                        }

                                        showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                                    }
                                } catch (Exception ex) {
                                    // Exceptions from any step above, such as a non-JSON body or a
                                    // missing "registerinitials", land here. Tables that were
                                    // already replaced keep their new rows.
                                    if (syncDialog != null && syncDialog.isShowing()) {
                                        syncDialog.dismiss();
                                    }
                                    showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();

                        if (syncDialog != null && syncDialog.isShowing()) {
                            syncDialog.dismiss();
                        }

                        showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                    }
                }) {
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("regId", regId);
                        params.put("name", nickName);
                        params.put("email", email);
                        params.put("gender", gender);
                        params.put("age", age);
                        params.put("LocLong", longitude);
                        params.put("LocLat", latitude);
                        params.put("avatar", avatar);
                        params.put("sub_status", subName);
                        params.put("deviceID", deviceId);
                        return params;
                    }
                };

                // The timeout comes from the VOLLEY_TIMEOUT config value, with one retry and a
                // backoff multiplier of 1.0. With 10000 ms, the first attempt waits 10 s and the
                // retry 20 s, because Volley adds timeout × multiplier to the timeout on each
                // retry.
                registerRequest.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs,
                        1,
                        1.0f));
                // The response is not kept in Volley's cache, so every run reaches the server.
                registerRequest.setShouldCache(false);

                requestQueue.add(registerRequest);
            } else {
                SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                final String subName = mSharedPreferences.getString(SettingsActivity.subStatusKey, getString(R.string.defaultStatus));

                Request<String> updateRequest = new StringRequest(1, "https://api.chatservice.example/gcm_server_php/updateInfoWithDeviceIDModN.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String responseStr) {
                                try {
                                    if (!TextUtils.isEmpty(responseStr)) {

                                        JSONObject updateResult = new JSONObject(responseStr);
                                        // A missing "updateinitials" throws into the outer catch
                                        // and ends in the error alert, as "registerinitials" does.
                                        JSONObject updateInitials = updateResult.getJSONObject("updateinitials");
                                        int rankValue;
                                        try {
                                            rankValue = Integer.valueOf(updateInitials.getString("rank"));
                                            int activityLevelValue = Integer.valueOf(updateInitials.getString("activitylevel"));

                                            SharedPreferences homeSharedPreferences = getSharedPreferences("myPref", MODE_PRIVATE);
                                            SharedPreferences.Editor editorHome = homeSharedPreferences.edit();
                                            editorHome.putString("rank", String.valueOf(rankValue));
                                            editorHome.putString("activitylevel", String.valueOf(activityLevelValue));
                                            editorHome.apply();
                                        } catch (Exception ex) {
                                            SharedPreferences homeSharedPreferences = getSharedPreferences("myPref", MODE_PRIVATE);
                                            SharedPreferences.Editor editorHome = homeSharedPreferences.edit();
                                            editorHome.putString("rank", "0");
                                            editorHome.putString("activitylevel", "0");
                                            editorHome.apply();
                                        }

                                        // Same rule as in registration: a value above 0 sets the
                                        // global flag, and a missing or non-numeric value ends in
                                        // the error alert after rank has been saved.
                                        int globalInChat = Integer.valueOf(updateInitials.getString("blockinchatstatus"));
                                        if (globalInChat > 0) {
                                            globalBlockPrefs = getSharedPreferences("globalblkf", MODE_PRIVATE);
                                            globalBlockPrefs.edit().putBoolean("globalblk", true).apply();
                                        } else {
                                            globalBlockPrefs = getSharedPreferences("globalblkf", MODE_PRIVATE);
                                            globalBlockPrefs.edit().putBoolean("globalblk", false).apply();
                                        }

                                        // As in registration, each table is emptied before its
                                        // list is inserted, and emptied again on any error while
                                        // that list is read.
                                        try {
                                            JSONArray blockedRoomsJsonArray = updateInitials.getJSONArray("roomblockers");

                                            getContentResolver().delete(DataProvider.blockersRoomsUri, null, null);

                                            for (int j = 0; j < blockedRoomsJsonArray.length(); j++) {

                                                JSONObject jsonObject = blockedRoomsJsonArray.getJSONObject(j);
                                                ContentValues values = new ContentValues();

                                                values.put("roomid", jsonObject.getString("roomid"));
                                                values.put("blockstatus", jsonObject.getString("blocked"));

                                                getContentResolver().insert(DataProvider.blockersRoomsUri, values);
                                            }
                                        } catch (Exception ex) {
                                            getContentResolver().delete(DataProvider.blockersRoomsUri, null, null);
                                        }

                                        try {
                                            JSONArray blockedRoomsJsonArray = updateInitials.getJSONArray("userroomblockers");

                                            getContentResolver().delete(DataProvider.blockersUserRoomsUri, null, null);

                                            for (int j = 0; j < blockedRoomsJsonArray.length(); j++) {

                                                JSONObject jsonObject = blockedRoomsJsonArray.getJSONObject(j);
                                                ContentValues values = new ContentValues();

                                                values.put("roomid", jsonObject.getString("roomid"));
                                                values.put("blockstatus", jsonObject.getString("blocked"));

                                                getContentResolver().insert(DataProvider.blockersUserRoomsUri, values);
                                            }
                                        } catch (Exception ex) {
                                            getContentResolver().delete(DataProvider.blockersUserRoomsUri, null, null);
                                        }

                                        try {
                                            JSONArray blockersJsonArray = updateInitials.getJSONArray("blockerspp");

                                            getContentResolver().delete(DataProvider.blockersUri, null, null);

                                            for (int j = 0; j < blockersJsonArray.length(); j++) {

                                                JSONObject jsonObject = blockersJsonArray.getJSONObject(j);
                                                ContentValues values = new ContentValues();

                                                values.put("blockeremail", AppUtils.normalizeEmail(jsonObject.getString("blocker_email")));

                                                getContentResolver().insert(DataProvider.blockersUri, values);
                                            }
                                        } catch (Exception ex) {
                                            getContentResolver().delete(DataProvider.blockersUri, null, null);
                                        }

                                        try {
                                            getContentResolver().delete(DataProvider.blockedUri, null, null);

                                            JSONArray blockedJsonArray = updateInitials.getJSONArray("blockedpp");

                                            for (int j = 0; j < blockedJsonArray.length(); j++) {
                                                JSONObject jsonObject = blockedJsonArray.getJSONObject(j);
                                                ContentValues values = new ContentValues();

                                                values.put("blockedemail", AppUtils.normalizeEmail(jsonObject.getString("blocked_email")));

                                                getContentResolver().insert(DataProvider.blockedUri, values);
                                            }
                                        } catch (Exception ex) {
                                            getContentResolver().delete(DataProvider.blockedUri, null, null);
                                        }

                                        Intent successIntent = new Intent(getApplicationContext(), MainActivity2.class);
                                        startActivity(successIntent);
                                        finish();

                                    } else {
                                        if (syncDialog != null && syncDialog.isShowing()) {
                                            syncDialog.dismiss();
                                        }

                                        showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                                    }
                                } catch (Exception ex) {

                                    if (syncDialog != null && syncDialog.isShowing()) {
                                        syncDialog.dismiss();
                                    }

                                    showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (syncDialog != null && syncDialog.isShowing()) {
                            syncDialog.dismiss();
                        }

                        showErrorAlert(getString(R.string.ErrorOccursPlzChk));
                    }
                }) {

                    @Override
                    public Map<String, String> getParams() {
                        HashMap<String, String> paramsMap = new HashMap<>();
                        paramsMap.put("regId", regId);
                        paramsMap.put("name", nickName);
                        paramsMap.put("email", email);
                        paramsMap.put("gender", gender);
                        paramsMap.put("age", age);
                        paramsMap.put("LocLong", longitude);
                        paramsMap.put("LocLat", latitude);
                        paramsMap.put("avatar", avatar);
                        paramsMap.put("sub_status", subName);
                        paramsMap.put("deviceID", deviceId);
                        return paramsMap;
                    }
                };

                // Same retry policy as the register request, so both paths stop after one retry.
                updateRequest.setRetryPolicy(new DefaultRetryPolicy(GCMIntentService.requestTimeoutMs,
                        1,
                        1.0f));
                updateRequest.setShouldCache(false);

                requestQueue.add(updateRequest);
            }
        } else {
            // Only an empty regId lands here; the "N/A" placeholder is not empty and takes the
            // branches above.
            Toast.makeText(this, R.string.pleaseRelaunchApp, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the account picker (code 130). The account dialog is dismissed first, whatever the
     * code. A picked account sets email and origEmail to its name, clears the
     * emailGottentForAndroidO flag and resumes at syncRegistrationWithFirebase. Without a pick,
     * the multiaccountblock value decides: 0 or 1 shows the must-select message and closes the
     * activity, 3 continues the sync without an account, and any other value starts nothing.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        dismissAccountDialog();

        if (requestCode == 130 && resultCode == RESULT_OK) {
            accountPrefs = getPreferences(MODE_PRIVATE);
            accountPrefs.edit().putBoolean("emailGottentForAndroidO", false).apply();
            // KEY_ACCOUNT_NAME carries the chosen account's name; email holds it only until the
            // getMyID response replaces it.
            email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            origEmail = email;

            syncRegistrationWithFirebase();

        } else if (requestCode == 130 && resultCode != RESULT_OK) {
            if (GCMIntentService.userStatusNone == 1) {
                showErrorAlert(getString(R.string.youmustSelectAccount));
            } else if (GCMIntentService.userStatusNone == 0) {
                showErrorAlert(getString(R.string.youmustSelectAccount));
            } else if (GCMIntentService.userStatusNone == 3) {
                syncRegistrationWithFirebase();
            }
        }
    }

    /**
     * Sets up the screen and decides between a first sign-up and a returning start. Otherwise it
     * loads the stored profile from "myPref". If any of nickname, age, gender, email, avatar or
     * device id is missing, the register button starts sign-up; if all are present, the form is
     * filled in and the flagged config step starts without a tap.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any dialog is built, because showErrorAlert and the alerts below read this
        // field.
        context = this;

        setContentView(R.layout.activity_main);

        contentPolicyLink = findViewById(R.id.contentPolicyLink);
        // The footer link keeps the policy screen reachable after its one automatic showing on
        // first launch.
        contentPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i1 = new Intent(MainActivity.this, Policy_Activity.class);
                startActivity(i1);
            }
        });

        connectionChecker = new RoomManager(getApplicationContext());
        if (connectionChecker.isConnected()) {
            installProviderIfNeeded();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
            builder.setMessage(getResources().getString(R.string.Alrt_ConnectionError))
                    .setTitle(getResources().getString(R.string.Alrt_ConnectionError_Header))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });
            builder.create().show();
            // Returning here leaves requestQueue null and the form unwired; the only way on is the
            // alert's OK, which closes the activity.
            return;
        }

        requestQueue = Volley.newRequestQueue(this);

        SharedPreferences homeSharedPreferences = getSharedPreferences("myPref", MODE_PRIVATE);
        // "N/A" marks a value that was never saved; the branch below tests for it, not for
        // emptiness.
        nickName = homeSharedPreferences.getString("nickName", "N/A");
        age = homeSharedPreferences.getString("age", "N/A");
        gender = homeSharedPreferences.getString("gender", "N/A");
        email = homeSharedPreferences.getString("email", "N/A");
        regId = homeSharedPreferences.getString("regid", "N/A");
        avatar = homeSharedPreferences.getString("avatar", "N/A");
        origEmail = homeSharedPreferences.getString("origEmail", "N/A");

        String rankValue = homeSharedPreferences.getString("rank", "0");
        String actLevelValue = homeSharedPreferences.getString("activitylevel", "0");

        longitude = homeSharedPreferences.getString("LocLong", "N/A");
        latitude = homeSharedPreferences.getString("LocLat", "N/A");
        deviceId = homeSharedPreferences.getString("deviceid", "N/A");

        // Runs after the profile is loaded and before the form is wired; on first launch,
        // Policy_Activity opens on top of this screen.
        showPolicyOnFirstLaunch();

        nameInput = findViewById(R.id.txtName);
        registerButton = findViewById(R.id.fab_Register);
        ageSpinner = findViewById(R.id.spAge);
        avatarSpinner = findViewById(R.id.spinnerAvatar);
        genderGroup = findViewById(R.id.myRadioGroupGender);
        maleButton = findViewById(R.id.RadioMale);
        femaleButton = findViewById(R.id.RadioFemale);

        // The age spinner is filled before the branch below, which needs ageAdapter to look up a
        // stored age.
        setupAgeSpinner();

        setupAvatarSpinner();

        setupGenderListener();

        // Any "N/A" means the profile is incomplete, so the user must fill in the form and tap
        // register; all six present means a returning user.
        if (nickName.equals("N/A")
                || age.equals("N/A")
                || gender.equals("N/A")
                || email.equals("N/A")
                || avatar.equals("N/A")
                || deviceId.equals("N/A")) {
            registerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {

                    // The radio state is read again on the tap; if neither button is checked,
                    // gender keeps its earlier value.
                    int selectedId = genderGroup.getCheckedRadioButtonId();
                    if (selectedId == maleButton.getId()) {
                        gender = "Male";
                    } else if (selectedId == femaleButton.getId()) {
                        gender = "Female";
                    }

                    // The trimmed name is checked with AppUtils.containsBadWord before anything
                    // else; a match shows the bad-name alert and stops there.
                    nickName = nameInput.getText().toString().trim();
                    if (AppUtils.containsBadWord(MainActivity.this, nickName)) {
                        dialogHelper.showAlertDialog(MainActivity.this, getResources().getString(R.string.badName), getResources().getString(R.string.badNameDetected), false);
                    } else {
                        try {

                            // Only tests for empty values; age and avatar are filled in by their
                            // spinner listeners.
                            if (TextUtils.isEmpty(nickName) || TextUtils.isEmpty(age) || TextUtils.isEmpty(gender) || TextUtils.isEmpty(avatar)) {
                                dialogHelper.showAlertDialog(MainActivity.this, getResources().getString(R.string.Alrt_FillInformation_Header), getResources().getString(R.string.Alrt_FillInformation), false);
                            } else {
                                final SharedPreferences datacollectionPrefs = getPreferences(MODE_PRIVATE);
                                // Consent is kept in the activity-private preferences under
                                // datacollectionfirsttime, which defaults to true until OK is
                                // pressed.
                                boolean dataCollectionFirstTime = datacollectionPrefs.getBoolean("datacollectionfirsttime", true);

                                // The consent dialog's OK goes on to requestStorageAndLoadConfig.
                                // Once consent has been stored as given, this click goes on at once.
                                if (dataCollectionFirstTime) {
                                    TextView textView = new TextView(MainActivity.this);
                                    // The message and the privacy policy URL resource are joined
                                    // into one span. Linkify turns the URL into a link, and
                                    // LinkMovementMethod makes it tappable inside the dialog.
                                    SpannableString span = new SpannableString(getString(R.string.anAccountWillBeCreated) + "\n" + getString(R.string.PrivacyPolicyURL));
                                    Linkify.addLinks(span, Linkify.ALL);
                                    textView.setText(span);
                                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                                    textView.setTextColor(Color.WHITE);
                                    textView.setBackgroundColor(getResources().getColor(R.color.lightGrey));
                                    textView.setPadding(2, 0, 2, 0);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
                                    builder.setView(textView)
                                            .setTitle(getResources().getString(R.string.consentHeader))
                                            .setCancelable(true)
                                            .setNegativeButton(getString(R.string.cancel_btn),

                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id) {
                                                            // Cancelling writes true again, so the consent
                                                            // dialog returns on the next tap and no other step
                                                            // starts.
                                                            datacollectionPrefs.edit().putBoolean("datacollectionfirsttime", true).apply();
                                                            dialog.dismiss();
                                                        }
                                                    }

                                            ).setPositiveButton(getResources().getString(R.string.OK),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    datacollectionPrefs.edit().putBoolean("datacollectionfirsttime", false).apply();
                                                    requestStorageAndLoadConfig();
                                                }
                                            });
                                    builder.create().show();
                                } else {
                                    requestStorageAndLoadConfig();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception from the checks or from building the dialog lands here
                            // and is shown as a nickname problem.
                            AlertHelper myDialogHelper = new AlertHelper();
                            myDialogHelper.showAlertDialog(MainActivity.this, getString(R.string.ErrorPrmpt), getString(R.string.plzCheckNickName), false);
                        }
                    }

                }
            });
        } else {
            // Returning-user branch: fills the form from the stored profile. Any gender other than
            // "Male" checks the female button.
            if (!nickName.equals("N/A")) {
                try {
                    nameInput.setText(nickName);
                } catch (Exception e) {
                }
            }

            if (!gender.equals("N/A")) {
                if (gender.equals("Male")) {
                    try {
                        maleButton.setChecked(true);
                    } catch (Exception ex) {
                    }
                } else {
                    try {
                        femaleButton.setChecked(true);
                    } catch (Exception ex) {
                    }
                }
            }

            if (!age.equals("N/A")) {
                try {
                    // The age is found by its text in the 18 to 100 list; for example, "25" is at
                    // position 7.
                    int spinnerPosition = ageAdapter.getPosition(age);
                    ageSpinner.setSelection(spinnerPosition);
                } catch (Exception e) {
                    ageSpinner.setSelection(0);
                }
            }

            if (!avatar.equals("N/A")) {
                try {
                    // The stored avatar is the position saved by setupAvatarSpinner; for example,
                    // "3" selects the fourth avatar, and a non-numeric value falls back to the
                    // first.
                    int spinnerPosition = Integer.parseInt(avatar);
                    avatarSpinner.setSelection(spinnerPosition);
                } catch (Exception e) {
                    avatarSpinner.setSelection(0);
                }
            }

            // Goes straight on to the flagged config step, which reloads origEmail before the
            // account step.
            requestStorageAndLoadConfigFlagged();
        }


    }

    /**
     * Dismisses any of the three progress dialogs still showing, because a dialog left attached to
     * a destroyed activity leaks its window; super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        if (syncDialog != null && syncDialog.isShowing()) {
            syncDialog.dismiss();
            syncDialog = null;
        }

        if (configDialog != null && configDialog.isShowing()) {
            configDialog.dismiss();
            configDialog = null;
        }

        if (accountDialog != null && accountDialog.isShowing()) {
            accountDialog.dismiss();
            accountDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Resumes the config step after the permission prompt. Codes 100 and 113 continue a first
     * sign-up (flag false), and 111 and 118 the returning-user path (flag true). A denial shows a
     * toast, and no further step starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // Codes 100 and 111 check the permission again instead of reading grantResults.
                // This also covers the empty results array delivered when the request is
                // interrupted.
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MainActivity.this, getString(R.string.PermissionError), Toast.LENGTH_LONG).show();
                } else {
                    fetchAppConfig(false);
                }

                break;
            case 113:
                // Codes 113 and 118 read the first grant result and treat an empty array as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchAppConfig(false);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.PermissionError), Toast.LENGTH_LONG).show();
                }
                break;
            case 111:
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(MainActivity.this, getString(R.string.PermissionError), Toast.LENGTH_LONG).show();
                } else {
                    fetchAppConfig(true);
                }

                break;
            case 118:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchAppConfig(true);
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.PermissionError), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

}
