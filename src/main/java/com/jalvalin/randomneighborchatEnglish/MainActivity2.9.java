package com.jalvalin.randomneighborchatEnglish;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import java.util.HashMap;
import java.util.Map;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.JsonObject;
import unnamed.PermissionHelper;
import unnamed.Response;
import unnamed.NetworkError;
import unnamed.RoomPopup;

/**
 * Main screen activity. It loads the user's stored profile, keeps the location strings current,
 * shows the latest server notification as a scrolling status line and ties the socket "connect"
 * handler to onStart/onStop.
 */
public class MainActivity2 extends AppCompatActivity {

    public SharedPreferences.Editor locPermissionEditor;
    public SharedPreferences preferences;
    public FragmentTabsAdapter connectionHelper;
    public boolean nonPersonalizedAds = false;


    public SharedPreferences adPrefs;
    public SharedPreferences cachePrefs;

    public boolean chatStarted = false;

    /**
     * These statics hold the profile strings loaded from "myPref". "N/A" marks a missing value,
     * and rank2 and activityLevel2 default to "0".
     */
    public static String avatarId;
    public static String userName;
    public static String userAge;
    public static String userGender;
    public static String userEmail;
    public static String deviceId2;
    public static String regId2;
    /**
     * Despite its name, this holds the longitude string. It is read from "LocLong" and set from
     * location.getLongitude().
     */
    public static String dailyOffersTitleText;
    public static String latitude2;
    public static String rank2;
    public static String activityLevel2;
    public FusedLocationProviderClient locationClient;

    public RoomPopup connection;
    public boolean notificationShown = false;
    public String lastNotification = "";

    public String Url;

    /**
     * Posts lang to the server and shows the first row's content as a marquee in the status view.
     * Any parse error, a non-"success" status or empty content leaves the status view unchanged.
     */
    public final void loadLastNotification(final String lang)
    {
        String serverUrl2 = "https://api.example/gcm_server_php/getLastNotificationMod.php?";

        NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(new PostStringRequest(1, serverUrl2, new Response.Listener<String>() {

            @Override
            public void onResponse(String serverResponse) {
                // The expected shape is qLastnotifications.qstatus plus
                // qLastnotifications.qresults[0].content. An empty qresults array throws and is
                // swallowed by the catch below.
                try {

                    JsonObject obj = new JsonObject(serverResponse);
                    JsonObject qlastNotification = obj.getObject("qLastnotifications");

                    String status = qlastNotification.getString("qstatus");
                    if (status.equals("success"))
                    {
                        JsonObject row = qlastNotification.getArray("qresults").getObject(0);

                        if (!TextUtils.isEmpty(row.getString("content")))
                        {
                            // The view is single-line, so line breaks become spaces.
                            String content =  row.getString("content").replace("<br>", " ") ;
                            final SpannableString text = new SpannableString(content);
                            Linkify.addLinks(text, Linkify.ALL);

                            getStatusTextView(MainActivity2.this).setText(text);
                            // A repeat limit of -1 makes the marquee scroll indefinitely.
                            getStatusTextView(MainActivity2.this).setMarqueeRepeatLimit(-1);
                            getStatusTextView(MainActivity2.this).setSingleLine(true);
                            getStatusTextView(MainActivity2.this).setHorizontallyScrolling(true);
                            getStatusTextView(MainActivity2.this).setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            // A MARQUEE ellipsize only scrolls while the view is selected or
                            // focused.
                            getStatusTextView(MainActivity2.this).setSelected(true);

                            getStatusTextView(MainActivity2.this).setVisibility(View.VISIBLE);

                            // Tapping opens the full text in a dialog, where the links are
                            // clickable through LinkMovementMethod.
                            getStatusTextView(MainActivity2.this).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    TextView showMessage = new TextView(MainActivity2.this);
                                    Linkify.addLinks(text, Linkify.ALL);
                                    showMessage.setText(text);
                                    showMessage.setMovementMethod(LinkMovementMethod.getInstance());
                                    showMessage.setTextColor(Color.WHITE);
                                    showMessage.setBackgroundColor(getResources().getColor(R.color.lightGrey));
                                    showMessage.setPadding(2, 0, 2, 0);

                                    AlertDialog.Builder alertbox = new AlertDialog.Builder(MainActivity2.this, R.style.MyDialogTheme);
                                    alertbox.setView(showMessage).setTitle(getResources().getString(R.string.singlenotificationPrmpt)).setCancelable(true).
                                            setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.dismiss();
                                                }
                                                });
                                                alertbox.create().show();

                                                }
                            });


                            }

                        }



                } catch (Exception ingoreE){



                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(NetworkError e) {
            }
        }){

            @Override
            public Map<String, String> getHeaders()  {
                // The form-encoded content type matches the body built from getParams.
                Map headers = new HashMap();
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                return headers;
            }

            @Override
            public Map<String, String> getParams()  {
                Map params = new HashMap();

                params.put("lang", lang);

                return params;
            }
        });

    }

    /**
     * The "N/A" defaults matter because fetchLocation compares against "N/A" to detect the first
     * real fix.
     */
    public final void loadUserPreferences(){
        adPrefs =   getSharedPreferences("myPref", 0); // 0 - for private mode
        userName = adPrefs.getString("nickName", "N/A");
        userAge = adPrefs.getString("age", "N/A");
        userGender = adPrefs.getString("gender", "N/A");
        userEmail = adPrefs.getString("email", "N/A");
        regId2 = adPrefs.getString("regid", "N/A");
        dailyOffersTitleText = adPrefs.getString("LocLong", "N/A");
        latitude2 = adPrefs.getString("LocLat", "N/A");
        avatarId = adPrefs.getString("avatar", "N/A");
        deviceId2  = adPrefs.getString("deviceid", "N/A");
        rank2 =  adPrefs.getString("rank", "0");
        activityLevel2  = adPrefs.getString("activitylevel", "0");
        deviceId2 = adPrefs.getString("deviceid", "N/A");
    }

    @Override
    public void onStop() {

        // The handler comes off on every stop, and onStart calls connectSocket again.
        connection.off("connect");

        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();

        connectSocket();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadProfilePicture();
    }

    @Override
    public void onPause() {


        super.onPause();
    }

    /**
     * Location is only queried when the user's location setting is on. Otherwise, or on any thrown
     * exception, both coordinates reset to "N/A" and are saved.
     */
    public final void fetchLocation() {
        try {
            SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (pref.getBoolean(SettingsActivity.locationPref, false))
            {

                com.google.android.gms.tasks.Task<Location> task = locationClient.getLastLocation();
                // Listeners bound to the activity are dropped when it stops, so callbacks never
                // reach a stopped screen.
                task.addOnSuccessListener(MainActivity2.this, new com.google.android.gms.tasks.OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Handle location object

                        if (location != null) {
                            String old_lat = latitude2;
                            String old_long = dailyOffersTitleText;
                            latitude2 = Double.toString(location.getLatitude());
                            dailyOffersTitleText = Double.toString(location.getLongitude());

                            updateLocationDisplay(MainActivity2.this);

                            // onFirstLocationFound fires only when moving from "N/A" to a real
                            // fix, not on later refreshes.
                            if(old_lat.equals("N/A") || old_long.equals("N/A"))
                                onFirstLocationFound(MainActivity2.this);
                        }
                        else {
                            // A null last location counts as no location. The coordinates are
                            // reset and the display refreshed, but not saved.
                            latitude2 = "N/A";
                            dailyOffersTitleText = "N/A";
                            updateLocationDisplay(MainActivity2.this);
                        }

                    }
                }).addOnFailureListener(MainActivity2.this, new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();

                        latitude2 = "N/A";
                        dailyOffersTitleText = "N/A";
                        updateLocationDisplay(MainActivity2.this);
                    }
                });
            }
            else {
                latitude2 = "N/A";
                dailyOffersTitleText = "N/A";
                saveLocation();
            }
        }catch(Exception e){

            // This covers a SecurityException from getLastLocation when the permission is missing.
            latitude2 = "N/A";
            dailyOffersTitleText = "N/A";
            saveLocation();
        }
    }

    /**
     * The explanation dialog appears at most once per install. After that, or if location is
     * already enabled, this goes straight to fetchLocation.
     */
    public final void requestLocationPermission() {
        //get the shared preferences of the location permission warning
        preferences = getSharedPreferences("myLocPermission", 0);

        //if the warning wasn't shown yet
        if(preferences.getBoolean("warningShown", true)) {
            //set needed preferences
            locPermissionEditor = preferences.edit();
            // The flag is cleared before the dialog shows, so dismissing the dialog without
            // choosing still counts as shown.
            locPermissionEditor.putBoolean("warningShown", false);
            locPermissionEditor.apply();

            SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (!pref.getBoolean(SettingsActivity.locationPref, false))
            {
                AlertDialog.Builder alertbox;

                alertbox = new AlertDialog.Builder(this, R.style.MyDialogTheme);

                alertbox.setMessage(getResources().getString(R.string.locationPermissionDesc))
                                .setTitle(getResources().getString(R.string.locationPermission))
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.OK),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                SharedPreferences.Editor editor = pref.edit();
                                                // The setting is turned on before the permission
                                                // answer arrives. onRequestPermissionsResult turns
                                                // it off again if the permission is denied.
                                                editor.putBoolean(SettingsActivity.locationPref, true);
                                                editor.apply();

                                                // Runtime permissions exist only from API 23. Before
                                                // that, the manifest permission is granted at
                                                // install, so the grant path runs directly.
                                                if(Build.VERSION.SDK_INT>=23) {
                                                    //request location permission from user
                                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                            100);
                                                }
                                                else {
                                                    onLocationPermissionGranted(MainActivity2.this);
                                                }
                                            }
                                        }
                                )

                                .setNegativeButton(R.string.cancel_btn,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                                SharedPreferences.Editor editor = pref.edit();
                                                editor.putBoolean(SettingsActivity.locationPref, false);
                                                editor.apply();

                                                latitude2 = "N/A";
                                                dailyOffersTitleText = "N/A";
                                                updateLocationDisplay(MainActivity2.this);

                                                dialog.dismiss();
                                            }
                                        }
                                );

                    alertbox.create().show();
            }
            else {
                fetchLocation();
            }
        }
        else {
            fetchLocation();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 100:

                // The result comes from the current permission state rather than grantResults, so
                // an interrupted request with empty arrays is still handled.
                int result = PermissionHelper.checkPermission(MainActivity2.this,Manifest.permission
                        .ACCESS_FINE_LOCATION);

                if(result == PackageManager.PERMISSION_GRANTED) {

                    SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(SettingsActivity.locationPref, true);
                    editor.apply();

                    fetchLocation();
                }
                else {

                    SharedPreferences pref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(SettingsActivity.locationPref, false);
                    editor.apply();

                    // On denial, the coordinates are reset and saved so the stored location is
                    // cleared too.
                    latitude2 = "N/A";
                    dailyOffersTitleText = "N/A";
                    saveLocation();
                }

                break;
        }
    }
}
