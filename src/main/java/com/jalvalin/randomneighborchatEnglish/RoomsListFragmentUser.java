/*
 * Shows the list of user-created chat rooms in a ListFragment, backed by a CopyOnWriteArrayList
 * that an adapter renders. When created, it copies the signed-in user's profile from
 * MainActivity2. It then either fills the list from an offline content-provider cache or downloads
 * it on a background thread through refreshRooms. refreshRooms serialises downloads with the busy
 * flag until a network callback calls releaseLock, and each download that returns rooms replaces
 * the cache through saveRoomsToDb. Tapping a room stores the profile in the "myPref" preferences
 * and asks MainActivity2 to open it, while an adaptive banner is sized after layout and requested
 * unless an ad-free subscription is recorded.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.ListFragment;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AlertHelper;
import unnamed.AppUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import com.android.volley.VolleyError;
import unnamed.NetworkSingleton;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import unnamed.RoomItem;
import unnamed.RoomListAdapter;

public class RoomsListFragmentUser extends ListFragment{

    

    /**
     * Activity captured in onActivityCreated and handed to the adapter.
     */
    public Activity activity;

    /**
     * Room list shared by the download path, which clears and fills it from a background thread,
     * and by the adapter, which reads it on the UI thread; the copy-on-write list lets both touch
     * it without a ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<RoomItem> rooms;

    public RoomListAdapter adapter;

    public FrameLayout adContainer;
    public AdView adView;
    public SharedPreferences subscriptionPrefs;
    public ProgressBar loadingBar;
    /**
     * Set to TRUE just before the first background download in onActivityCreated and set back to
     * FALSE once that download call returns.
     */
    public Boolean pendingRetry;

    /**
     * True while a download is in flight; refreshRooms sets it and only releaseLock clears it,
     * from the Volley success or error listener, so a second refresh waits until the first request
     * has answered. Guarded by this fragment's monitor.
     */
    public boolean busy = false;
    public AlertHelper alertHelper = new AlertHelper();
    /**
     * Profile of the signed-in user, copied from MainActivity2 in onActivityCreated and written to
     * "myPref" when a room is opened; being static, every instance of this fragment shares the
     * latest copy.
     */
    public static String Actemail_address ,Actnickname ,Actgender ,AgeActivity ,Actreg_id ,Actloc_long, Actloc_lat, Actavatar, Act_rank, Act_activity_level, Act_deviceID;


    public RoomsListFragmentUser() {
        // Required empty public constructor
    }

    /**
     * Posts loadAd to the container's message queue so it runs after layout, when computeAdSize
     * can read a real container width instead of zero.
     */
    private void initAdContainer() {
        adContainer = getActivity().findViewById(R.id.ad_view_container_roomlistusers);
        adContainer.post(
                new Runnable() {
                    @Override
                    public void run() {
                        loadAd();
                    }
                });
    }
    /**
     * Creates a fresh banner, puts it in the container, and requests an ad only when no "noads"
     * subscription flag is stored. Users outside the EEA, and EEA users who allowed personalised
     * ads, get a plain request because both flags default to true; otherwise the request carries
     * the AdMob "npa"=1 extra for non-personalised ads. The view is added even when no request is
     * made.
     */
    private void loadAd() {
        adView = new AdView(getActivity());
        adView.setAdUnitId(getString(R.string.topBanner_PrivRooms));
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = computeAdSize();
        adView.setAdSize(adSize);

        subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);
        if (!subscriptionPrefs.getBoolean("noads", false)) {
            SharedPreferences Prefs= getActivity().getSharedPreferences("sharedprefads", Context.MODE_PRIVATE );
            if (Prefs.getBoolean("notInEEA", true)) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else if (Prefs.getBoolean("personalizedAds", true)) {

                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } else {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                adView.loadAd(adRequest);
            }
        }
    }
    /**
     * Returns an anchored adaptive banner size for the container's width in dp. On Android 11 and
     * later the screen width is the window bounds minus the left and right system-bar insets;
     * older versions use the default display metrics. Example: a container that is not laid out
     * yet reports 0, so a 1080 px screen at density 2.75 gives 1080 / 2.75 = 392.7, truncated to
     * 392 dp.
     */
    private AdSize computeAdSize() {
        int screenWidthPixels;
        float density;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics windowMetrics =  getActivity().getWindowManager().getCurrentWindowMetrics();
            Insets insets =
                    windowMetrics
                            .getWindowInsets()
                            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            screenWidthPixels =
                    windowMetrics.getBounds().width() - insets.left - insets.right;
            density = getResources().getDisplayMetrics().density;
        } else {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenWidthPixels = dm.widthPixels;
            density = dm.density;
        }
        // Prefer the container width, fall back to the screen width before layout
        float widthPixels = adContainer.getWidth();
        if (widthPixels == 0) {
            widthPixels = screenWidthPixels;
        }
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), adWidth);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rooms_list_users, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs once the host activity exists, so views the activity owns, such as the add button, the
     * progress bar and the ad container, can be looked up through getActivity().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These profile globals from MainActivity2 are what onListItemClick later saves for the
        // room screen.
        Actemail_address = MainActivity2.userEmail;

        Actnickname = MainActivity2.userName;

        Actgender = MainActivity2.userGender;

        AgeActivity = MainActivity2.userAge;

        Actreg_id = MainActivity2.userRegId;

        Actloc_long = MainActivity2.userLongitude;

        Actloc_lat = MainActivity2.userLatitude;

        Actavatar = MainActivity2.userAvatar;

        Act_rank = MainActivity2.userRank;

        Act_activity_level = MainActivity2.userActivityLevel;

        Act_deviceID = MainActivity2.userDeviceId;


        FloatingActionButton button = (FloatingActionButton) getActivity().findViewById(R.id.floatingActionButton_add);
        loadingBar = (ProgressBar) getActivity().findViewById(R.id.progressbar_loading_roomListUser);

        // The add button hands room creation to MainActivity2's subscription dialog.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity2)getActivity()).showCreateRoomSubscriptionDialog();
            }
        });

        activity = getActivity();

        rooms = new CopyOnWriteArrayList<RoomItem>();

        // The adapter must be attached before either load path below runs, since both call
        // notifyDataSetChanged on it.
        adapter = new RoomListAdapter(
                activity,
                R.layout.main_list_item_room_user,
                R.id.textRoomNameUser,
                rooms);

        getListView().setAdapter(adapter);

        // With no connection, the list comes from the cached copy of the last download that
        // returned rooms. Otherwise a download runs on a new thread, because refreshRooms may
        // block in wait() and must not do so on the UI thread.
        if (AppUtils.isOffline(getActivity())) {
            loadRoomsFromDb();
        }
        else
        {
            pendingRetry = Boolean.TRUE;
            new Thread() {
                @Override
                public void run() {
                    if (pendingRetry) {
                        refreshRooms(true);
                        pendingRetry = Boolean.FALSE;
                    }else
                    {
                        refreshRooms(true);
                    }
                }
            }.start();
        }
        // Ad setup runs on both paths, after the list adapter is in place.
        initAdContainer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId())
        {
            // The refresh action also downloads off the UI thread; if a download is already
            // running, this thread waits inside refreshRooms until it has answered.
            case R.id.action_refresh_USER_Room_List:
                new Thread(){
                    @Override
                    public void run(){
                        refreshRooms(true);
                    }}.start();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the refresh action appears in the toolbar.
        setHasOptionsMenu(true);
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user_room_list_fragment_menu, menu);
    }
    @Override
    public void onResume() {
        super.onResume();
        // adView stays null until the posted loadAd has run, so each lifecycle forward checks it
        // first.
        if (adView != null) {
            adView.resume();
        }
    }
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        // The ListView returns the adapter's RoomItem at the clicked position.
        RoomItem item = (RoomItem) l.getItemAtPosition(position);

        // The profile is saved before the room opens; other components, such as SocketService and
        // SettingsActivity, read values like "email" from these same preferences.
        SharedPreferences myPref = getActivity().getSharedPreferences("myPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = myPref.edit();

        editor.putString("nickName",Actnickname);
        editor.putString("regid", Actreg_id);
        editor.putString("age",AgeActivity );
        editor.putString("gender", Actgender);
        editor.putString("email", Actemail_address);
        editor.putString("LocLong", Actloc_long);
        editor.putString("LocLat",Actloc_lat );
        editor.putString("avatar", Actavatar);
        editor.putString("rank", Act_rank);
        editor.putString("activitylevel",Act_activity_level );
        editor.putString("deviceid", Act_deviceID);
        editor.apply();

        ((MainActivity2)getActivity()).openRoomActivity(item.getRoomId(),item.getRoomName(),item.getMembers());

    }

    /**
     * Offline path: empties the list and refills it from every row of the cached rooms table,
     * reading the roomid, roomname, members and roomdesc columns. A null cursor leaves the list
     * empty without refreshing the adapter. Any exception, such as a missing column, is swallowed
     * and keeps whatever rows were already added.
     */
    private void loadRoomsFromDb(){
        try{
            rooms.clear();

            Cursor c = getActivity().getContentResolver().query(DataProvider.userRoomsOfflineUri, null, null, null, null);
            if(c!=null){
                if (c.moveToFirst()) {

                    do{
                        RoomItem item = new RoomItem();
                        item.setRoomId(c.getString(c.getColumnIndex("roomid")));
                        item.setRoomName(c.getString(c.getColumnIndex("roomname")));

                        item.setMembers(c.getString(c.getColumnIndex("members")));

                        item.setDesc(c.getString(c.getColumnIndex("roomdesc")));
                        rooms.add(item);
                    }while (c.moveToNext());
                }
                c.close();
                adapter.notifyDataSetChanged();

            }
        }catch(Exception ignored){}
    }

    /**
     * Replaces the whole offline cache with the current list: all rows are deleted first, then one
     * row is inserted per room, so the cache mirrors the last download that returned at least one
     * room.
     */
    private void saveRoomsToDb(){
        getActivity().getContentResolver().delete(DataProvider.userRoomsOfflineUri,null,null);
        for(RoomItem item : rooms){
            ContentValues contentValues=new ContentValues();
            contentValues.put("roomid",item.getRoomId());
            contentValues.put("roomname",item.getRoomName());
            contentValues.put("roomdesc",item.getDesc());
            contentValues.put("members",item.getMembers());
            getActivity().getContentResolver().insert(DataProvider.userRoomsOfflineUri,contentValues);
        }
    }

    /**
     * Clears busy and wakes every thread waiting in refreshRooms; each download must reach this
     * exactly once, from either network callback.
     */
    public synchronized void releaseLock() {
        busy = false;
        notifyAll();
    }

    /**
     * Waits while another download holds the busy flag, and the monitor is released during the
     * wait. It then claims the flag and starts a download. An interrupt is ignored and the loop
     * waits again. The flag stays set after this returns, until a callback calls releaseLock.
     */
    public synchronized void refreshRooms(boolean forceDownload) {
        while ( busy ) {
            try {
                wait();
            } catch ( InterruptedException ie ) {}
        }
        busy = true;
        notifyAll();
        if(forceDownload) {
            fetchRoomsFromServer();
        } else
        {
            fetchRoomsFromServer();
        }
    }

    /**
     * Clears the list, then on the UI thread refreshes the adapter so the old rooms vanish and
     * shows the progress bar, before queuing a GET on the shared request queue.
     */
    private void fetchRoomsFromServer(){
        if(rooms!=null)rooms.clear();
        else rooms = new CopyOnWriteArrayList<RoomItem>();

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
                //set our progressebar to visible
                loadingBar.setVisibility(View.VISIBLE);
            }
        });
        final String prox_server_Lst_Url = "https://ar.roomchat.example/gcm_server_php/user_get_rooms_list.php";


        StringRequest postUserProfile = new StringRequest(Request.Method.GET, prox_server_Lst_Url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        loadingBar.setVisibility(View.GONE);
                        JSONObject o;
                        JSONArray array;

                        try {
                            // Anything before the first '[' is dropped so that only the JSON array
                            // is parsed. If the response has no '[', indexOf gives -1, substring
                            // throws, the exception is swallowed, and the list stays empty, which
                            // leads to the error alert below.
                            int begin = response.indexOf("[");
                            response = response.substring(begin);
                            array = new JSONArray(response);
                            for (int i = 0; i < array.length(); i++) {
                                o = array.getJSONObject(i);
                                RoomItem room = new RoomItem();
                                room.setRoomId(o.getString("id"));

                                // The room name and description are turned back into their CP1252
                                // bytes and re-read as UTF-8, which recovers UTF-8 text that had
                                // been read as CP1252. A missing key in any item stops the loop
                                // but keeps the rooms already parsed.
                                room.setRoomName(new String(o.getString("roomname").getBytes( "CP1252" ), "UTF-8"));
                                room.setDesc(new String(o.getString("room_desc").getBytes( "CP1252" ),"UTF-8"));
                                room.setMembers(o.getString("members"));
                                rooms.add(room);
                            }
                        } catch (Exception ex) {
                        }
                        try {

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });

                        } catch (Exception ignored) {}

                        // An empty result is reported as a server communication error and leaves
                        // the cache untouched, while a non-empty one overwrites the cache. Each
                        // step is wrapped so that no exception can skip the releaseLock call that
                        // follows.
                        try {
                            if (rooms.size() == 0 ||
                                    ("" + rooms.size()).equals("")||
                                    TextUtils.isEmpty("" +rooms.size())) {
                                alertHelper.showAlertDialog(getActivity(),
                                        getResources().getString(R.string.Alrt_ServerCommunicationError),
                                        getResources().getString(R.string.Alrt_ServerCommunicationErrorMsg),
                                        false);
                            } else {
                                saveRoomsToDb();
                            }

                        } catch (Exception e) {
                        }
                        // Remove the lock
                        releaseLock();
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The lock is released before the null check, so a fragment that has
                        // already detached, whose getActivity() returns null, still frees later
                        // refreshes.
                        releaseLock();
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // Hides the progress bar and shows the same alert that an empty
                                // successful response produces.
                                loadingBar.setVisibility(View.GONE);

                                alertHelper.showAlertDialog(getActivity(),
                                        getResources().getString(R.string.Alrt_ServerCommunicationError),
                                        getResources().getString(R.string.Alrt_ServerCommunicationErrorMsg),
                                        false);

                            }
                        });

                    }
                }
        );
        // Adding request to request queue
        NetworkSingleton.getInstance(getActivity()).getRequestQueue().add( postUserProfile);

    }


}
