/*
 * Lists past chat partners from the history content provider, newest first, and places native ads
 * among them in one shared list. onActivityCreated builds the adapter with tap and context-menu
 * handlers, registers a message receiver, builds the ad loader and then calls refreshList.
 * refreshList fills contacts, then on the UI thread sets totalItems and calls loadAds. The loader
 * callbacks call insertAds, which adds ads into the same contacts list the adapter shows. Tapping
 * a contact posts its email to the server and opens the chat with fresh data, or with the stored
 * row when anything fails.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.UiBlocker;
import unnamed.NetworkSingleton;
import unnamed.AlertHelper;
import unnamed.RoomManager;
import unnamed.UserInfo;
import com.android.volley.toolbox.JsonObjectRequest;
import org.json.JSONObject;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Shows the contact history list, with native ads mixed into it.
 */
public class HistoryContactsFragment extends Fragment {

    /**
     * Set by loadUserPreferences to the "myPref" preferences file.
     */
    public SharedPreferences userPrefs;

    public static String lastMessage;

    /**
     * Used here only for the alert shown when onActivityCreated finds no connection.
     */
    public AlertHelper messageDialog = new AlertHelper();

    public ChatListAdapter adapter;
    /**
     * Holds both UserInfo rows and NativeAd items. refreshList and insertAds write to it, and the
     * adapter reads it. Each change copies the backing array, so an iteration already running sees
     * a stable snapshot.
     */
    public CopyOnWriteArrayList<Object> contacts;
    /**
     * Holds only the dialog from the most recent tap. A later tap replaces the reference, and the
     * response listener, error listener and onDestroy all act on that latest dialog.
     */
    public ProgressDialog progressDialog;

    /**
     * Cached once in onActivityCreated. The tap handler uses it to build the progress dialog,
     * while the server callbacks call getActivity() to check that the fragment is still attached.
     */
    public Activity activity ;
    /**
     * Reloaded from "myCurrentSubscriptions" by each method that checks the "noads" flag.
     */
    public SharedPreferences subscriptionPrefs ;

    public HistoryContactsFragment() {
        // Required empty public constructor
    }

    /**
     * Stays null when the subscription has "noads" set or when onActivityCreated found no
     * connection. loadAds returns early in both cases.
     */
    public AdLoader adLoader;
    /**
     * Each loaded ad is appended here, and the list keeps its ads when refreshList clears
     * contacts. That lets insertAds put the held ads back into each refreshed list.
     */
    public CopyOnWriteArrayList<NativeAd> nativeAds = new CopyOnWriteArrayList<>();
    /**
     * adCount is how many ads the next request asks for. pageSize is the number of contacts per ad
     * slot. totalItems is the contact count from the last refresh, and loadedAdCount is the number
     * of ads held when insertAds last ran.
     */
    public int adCount = 5, pageSize = 5, totalItems = 0, loadedAdCount = 0;
    /**
     * False until the first loadAds call. After that, a computed adCount of zero or less means
     * "insert the held ads" rather than "request one ad".
     */
    public boolean adRequested = false;
    /**
     * Set by loadAdPreferences before any ad request is built.
     */
    public boolean personalizedAdsAllowed = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Setup happens here, not in onCreateView, because it looks up the RecyclerView through
        // the host activity and needs the inflated layout in place.
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // When offline, only the alert is shown. contacts, adapter, receiver and ad loader all
        // stay unset, so the refreshList call from onResume ends in its catch branch with
        // totalItems set to 0.
        boolean isConnected = new RoomManager(getActivity()).isConnected();
        if (!isConnected) {
            messageDialog.showAlertDialog(getActivity(), "Connection Error", "Check Your Internet Connection", false);
        } else {

            RecyclerView recyclerView = getActivity().findViewById(R.id.RecycleView_HistoryContactsFragment);

            contacts = new CopyOnWriteArrayList<>();
            // The adapter gets the same contacts instance, so later changes to the list only need
            // a notify call to appear on screen.
            adapter = new ChatListAdapter(activity, contacts, 3, new ChatListAdapter.ItemClickListener() {
                @Override
                public void onItemClick(Object data, int position) {
                    //call the server to get the most update information about the user

                    final UserInfo clickedUser = (UserInfo) data;
                    // The dialog cannot be cancelled. Only the response or error listener
                    // dismisses it, or onDestroy.
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setTitle(activity.getResources().getString(R.string.updatingSubInfo));
                    progressDialog.setMessage(activity.getResources().getString(R.string.CA_waiting));
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(true);
                    // The dialog blocks further taps until the server answers, so a second request
                    // cannot start while this one is pending.
                    progressDialog.show();

                    // request the user's current info from the server
                    RequestQueue mRequestQueue = NetworkSingleton.getInstance(getActivity()).getRequestQueue();
                    Map<String, String> params = new HashMap<>();
                    // The email is the only key sent, and the server looks the user up by it.
                    params.put("email", clickedUser.getEmail());
                    JSONObject jsonBody = new JSONObject(params);
                    JsonObjectRequest jsObjReq = new JsonObjectRequest(Request.Method.POST, "https://chat-server.example/gcm_server_php/getUpdatedSubInfoVol.php", jsonBody,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // The response can arrive after the fragment has detached.
                                    // Without this check, the dialog and the MainActivity2 cast
                                    // would run against a null activity.
                                    if (getActivity() == null)
                                        return;

                                    if (progressDialog != null && progressDialog.isShowing())
                                        progressDialog.dismiss();

                                    // An empty body leaves the dialog closed and opens no chat.
                                    if (TextUtils.isEmpty(response.toString()))
                                        return;

                                    UserInfo User = new UserInfo();
                                    try {
                                        String tempStr;
                                        // Re-encodes the text as CP1252 bytes and decodes those
                                        // bytes as UTF-8. This repairs text whose UTF-8 bytes were
                                        // read as CP1252. For example, "Ã©" becomes the bytes C3
                                        // A9, which decode to "é".
                                        tempStr = new String(response.getString("name").getBytes("CP1252"), "UTF-8");
                                        User.setName((tempStr));
                                        User.setGender(response.getString("gender"));
                                        User.setAge(response.getInt("age"));
                                        User.setEmail(response.getString("email"));
                                        User.setRegId(response.getString("gcm_regid"));
                                        User.setLocLong(response.getString("LocLong"));
                                        User.setLocLat(response.getString("LocLat"));
                                        // The fresh record has no flag, so an empty string is set
                                        // instead of leaving it unset.
                                        User.setFlag("");
                                        User.setAvatar(response.getString("avatar"));
                                        //convert garbage text to UTF-8
                                        tempStr = new String(response.getString("sub_status").getBytes("CP1252"), "UTF-8");
                                        User.setSubStatus(tempStr);
                                        User.setRank(response.getString("rank"));
                                        User.setActivityLevel(response.getString("activitylevel"));
                                        User.setDeviceId(response.getString("device_id"));


                                        ((MainActivity2) getActivity()).openChatActivity(User.getRegId(), User.getName(), User.getEmail(),
                                                User.getAge(), User.getGender(), User.getLocLat(), User.getLocLong(),
                                                User.getAvatar(), User.getRank(), User.getActivityLevel(), User.getDeviceId()
                                        );

                                    } catch (Exception e) {
                                        //fall back to the stored data of the clicked user.
                                        ((MainActivity2) getActivity()).openChatActivity(((UserInfo) data).getRegId(), ((UserInfo) data).getName(), ((UserInfo) data).getEmail(), ((UserInfo) data).getAge(),
                                                ((UserInfo) data).getGender(), ((UserInfo) data).getLocLat(), ((UserInfo) data).getLocLong(), ((UserInfo) data).getAvatar(), ((UserInfo) data).getRank(), ((UserInfo) data).getActivityLevel(),
                                                ((UserInfo) data).getDeviceId()
                                        );
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (getActivity() == null)
                                        return;
                                    // This branch dismisses the dialog without the isShowing check
                                    // that the response branch uses.
                                    if (progressDialog != null)
                                        progressDialog.dismiss();

                                    ((MainActivity2) getActivity()).openChatActivity(((UserInfo) data).getRegId(), ((UserInfo) data).getName(), ((UserInfo) data).getEmail(), ((UserInfo) data).getAge(),
                                            ((UserInfo) data).getGender(), ((UserInfo) data).getLocLat(), ((UserInfo) data).getLocLong(), ((UserInfo) data).getAvatar(), ((UserInfo) data).getRank(), ((UserInfo) data).getActivityLevel(),
                                            ((UserInfo) data).getDeviceId()
                                    );
                                }
                            }) {
                        /**
                         * Passing some request headers
                         * */
                        @Override
                        public Map<String, String> getHeaders() {
                            // Replaces Volley's default headers for this request with the single
                            // Content-Type entry.
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                            return headers;
                        }
                    };
                    // Only queued here, so the tap handler returns at once and the result arrives
                    // through the listeners above.
                    mRequestQueue.add(jsObjReq);
                }
            }, new ChatListAdapter.ContextMenuListener() {
                @Override
                public void populateContextMenu(ContextMenu menu, Object data, int position) {

                    if (!(data instanceof UserInfo))
                        //the list also holds native ads; only contacts get a context menu.
                        return;

                    // Past the instanceof check above, the cast cannot fail.
                    final UserInfo clickedUser = (UserInfo) data;
                    // Item 0 of this menu deletes the history entry and item 1 adds the user to
                    // favorites. The handlers below depend on that order.
                    getActivity().getMenuInflater().inflate(R.menu.history_context_menu, menu);
                    menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem arg0) {
                            try {
                                // Deletes every history row with this email, not only the row at
                                // this position, so duplicate entries for one user all go.
                                getActivity().getContentResolver().delete(DataProvider.myHistoryUri, "email = ? ", new String[]{clickedUser.getEmail()});
                                //update list
                                refreshList();
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.deletePrompt), Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.problemToDelete), Toast.LENGTH_SHORT).show();
                            }
                            // Returning false leaves the menu's normal handling of this item in
                            // place.
                            return false;
                        }
                    });

                    menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem arg0) {
                            try {

                                ContentResolver cr = getActivity().getContentResolver();
                                // Favorites are keyed by email. This query decides between
                                // inserting and only telling the user the contact is already
                                // there.
                                Cursor cursor = cr.query(DataProvider.myContactsUri, null,
                                        "email=?", new String[]{clickedUser.getEmail()}, null);

                                // An empty cursor means no favorite has this email. The cursor is
                                // closed after both branches.
                                if (!cursor.moveToFirst()) {
                                    // Person with the same email doesn't exist => add it.

                                    ContentValues Cvalues = new ContentValues();
                                    // The keys match the column names refreshList reads from the
                                    // history table, so a favorite stores the same fields as a
                                    // history row.
                                    Cvalues.put("name", clickedUser.getName());
                                    Cvalues.put("email", clickedUser.getEmail());
                                    Cvalues.put("gender", clickedUser.getGender());
                                    Cvalues.put("age", clickedUser.getAge());
                                    Cvalues.put("gcm_regid", clickedUser.getRegId());
                                    Cvalues.put("loclong", clickedUser.getLocLong());
                                    Cvalues.put("flag", clickedUser.getFlag());
                                    Cvalues.put("loclat", clickedUser.getLocLat());
                                    Cvalues.put("avatar", clickedUser.getAvatar());
                                    Cvalues.put("rank", clickedUser.getRank());
                                    Cvalues.put("activitylevel", clickedUser.getActivityLevel());
                                    Cvalues.put("device_id", clickedUser.getDeviceId());

                                    getActivity().getContentResolver().insert(DataProvider.myContactsUri, Cvalues);
                                    Toast.makeText(getActivity(), clickedUser.getName() + ":" + getActivity().getResources().getString(R.string.CA_AddedToFavorites), Toast.LENGTH_LONG).show();
                                } else {
                                    //already exist
                                    Toast.makeText(getActivity(), "(" + clickedUser.getName() + ")" + getActivity().getResources().getString(R.string.CA_AlreadyInFavorites), Toast.LENGTH_LONG).show();
                                }
                                cursor.close();

                            } catch (Exception e) {
                            }
                            return false;
                        }
                    });
                }
            });


            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            // The divider follows the layout's vertical orientation, so a line is drawn between
            // rows.
            DividerItemDecoration itemDecorator = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());

            // This tells the RecyclerView that changes to the adapter's content do not change its
            // own size, so it skips re-measuring itself on each notify.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(itemDecorator);
            recyclerView.setAdapter(adapter);

            loadUserPreferences();

            // Register receiver for incoming messages
            getActivity().registerReceiver(mMessageReceiver,
                    new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_FavList"));

            //load ad personalization preferences
            loadAdPreferences();

            //buildNativeAdLoader
            buildNativeAdLoader();

            //populate the list
            refreshList();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, onCreateOptionsMenu would not be called and the clear-history option
        // would not appear.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // This menu supplies hist_clear_option, which onOptionsItemSelected handles.
        inflater.inflate(R.menu.history_menu_fragment, menu);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.history_contacts_fragment,
                container, false);
    }

    @Override
    public void onDestroy() {
        //Unregister Broadcast Receiver
        try {
            // The receiver is registered only when onActivityCreated found a connection, so unregistering can
            // fail here.
            getActivity().unregisterReceiver(mMessageReceiver);
        }catch (Exception e) {}


        // A dialog still showing when its activity goes away would leak its window.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Take appropriate action for each action item click
        switch (item.getItemId()) {
            case R.id.hist_clear_option:
                // History is deleted only after the user confirms in the dialog.
                showClearHistoryDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onResume() {
        /* Reload the list whenever the fragment resumes */
        super.onResume();
        // On first start this runs right after the refreshList call in onActivityCreated, so the
        // list loads twice. Later it picks up rows added while the fragment was paused.
        refreshList();
    }

    /**
     * Load Native Ad for History Contacts Screen
     */
    public final void loadAds() {
        // Subscribers with "noads" set get no request and no inserted ads.
        subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);

        if (subscriptionPrefs.getBoolean("noads", false)) {
            return;
        }

        // The division is in integers before the ceil. For example, 12 contacts with pageSize 5
        // give 2, and loadedAdCount 0 then leaves adCount at 2.
        int totalAdsNeeded = (int) Math.ceil(totalItems / pageSize);
        adCount = totalAdsNeeded - loadedAdCount;
        if (!adRequested) {
            // On the first call at least one ad is requested, even for a short list. For example,
            // 3 contacts give 3 / 5 = 0, and adCount is raised to 1.
            if (adCount == 0 || adCount < 0) {
                adCount = 1;
            }
        } else if (adCount <= 0) {

            insertAds();
            return;
        }

        // This is set before the loader check, so every later call takes the "already requested"
        // branch even if this call sends nothing.
        adRequested = true;
        // A loader that is still busy will call insertAds itself when its batch ends, so a second
        // request is not started.
        if (adLoader == null || adLoader.isLoading()) {
            return;
        }


        if (this.personalizedAdsAllowed) {
            // A single ad uses loadAd, and more than one uses loadAds with the count.
            if (adCount == 1) {
                adLoader.loadAd(new AdRequest.Builder().build());
            } else {
                adLoader.loadAds(new AdRequest.Builder().build(), adCount);
            }
        } else {
            Bundle extras = new Bundle();
            // This extra goes in the AdMob adapter's network-extras bundle only when personalized
            // ads are not allowed.
            extras.putString("npa", "1");

            if (adCount == 1) {
                adLoader.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class, extras).build());
            } else {
                adLoader.loadAds(new AdRequest.Builder().addNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter.class, extras).build(), adCount);
            }

        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Inflates the same menu resource the adapter's ContextMenuListener uses, but attaches no
        // click handlers here.
        getActivity().getMenuInflater().inflate(R.menu.history_context_menu, menu);
    }

    /**
     * Receives incoming message broadcasts and refreshes the list.
     */
    public final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            intent.getExtras().getString("message");
            intent.getStringExtra("regid");
            intent.getStringExtra("name");
            intent.getStringExtra("email");
            intent.getStringExtra("age");
            intent.getStringExtra("gender");
            // refreshList runs between UiBlocker.acquire and UiBlocker.release on this activity.
            UiBlocker.acquire(getActivity());

            refreshList();

            UiBlocker.release();
        }
    };

    public final void loadAdPreferences() {

        SharedPreferences adPrefs = getActivity().getSharedPreferences("sharedprefads", Context.MODE_PRIVATE);
        // Both keys default to true, so missing preferences allow personalized ads. Only
        // "notInEEA" false together with "personalizedAds" false turns them off.
        if (adPrefs.getBoolean("notInEEA", true)) {

            personalizedAdsAllowed = true;

        } else {

            if (adPrefs.getBoolean("personalizedAds", true)) {
                personalizedAdsAllowed = true;
            } else {
                personalizedAdsAllowed = false;
            }
        }

    }

    /**
     * Display dialog to user  to approve the history clean-up
     */
    public final void showClearHistoryDialog() {
        // The dialog can be dismissed with back or outside touch, and that deletes nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        builder.setMessage(R.string.clearHistoryConfirm)
                .setTitle(R.string.clearHisrotyHeader).setCancelable(true)
                .setPositiveButton(R.string.yesPrmpt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // With a null selection the provider deletes every row of the
                                // history table.
                                getActivity().getContentResolver().delete(DataProvider.myHistoryUri,
                                        null, null);
                                Toast.makeText(getActivity(), "Cleared.",
                                        Toast.LENGTH_SHORT).show();
                                refreshList();
                                // Clearing history counts as one action toward the interstitial
                                // threshold.
                                HistoryContactsFragment.this.showInterstitialIfDue();

                            }
                        })
                .setNegativeButton(R.string.CA_DeleteConversationNO,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });


        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Show interstitial ad if due.
     * <p>
     * Counts the action and shows an interstitial ad once the count reaches the threshold.
     */
    public final void showInterstitialIfDue() {

        // This is set on every call, including for ad-free subscribers.
        MainActivity2.lastScreenType = 0;

        // if Free get the action count from shared pref.
        subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);

        if (!subscriptionPrefs.getBoolean("noads", false)) {
            SharedPreferences interstitialPref = getActivity().getSharedPreferences("interstitialAdBroadcast", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = interstitialPref.edit();
            // The counter lives in its own preferences file, so it persists across launches and
            // across the screens that use that file.
            long broadcastCount = interstitialPref.getLong("myBroadcastCount", 0);
            broadcastCount++;
            editor2.putLong("myBroadcastCount", broadcastCount);

            //show interstitial after several actions
            if (broadcastCount >= GCMIntentService.cleanRoomNotifyDefault) {

                //show ad
                if (MainActivity2.interstitialAd != null) {  //if not ready we delay the show.
                    editor2.putLong("myBroadcastCount", 0);
                    MainActivity2.interstitialAd.show(getActivity());
                }

            } else {
                // Below the threshold, an interstitial is loaded ahead of time so one is ready
                // when the count is reached.
                if (MainActivity2.interstitialAd == null) {
                    ((MainActivity2) getActivity()).loadInterstitialAd();
                }

            }
            // apply saves the increment or the reset to the preferences file in the background.
            editor2.apply();

        }
    }

    public final void loadUserPreferences() {
        // The values below are read with defaults but not stored in any field.
        userPrefs = getActivity().getSharedPreferences("myPref", Context.MODE_PRIVATE);
        /* get relevant preferences */
        userPrefs.getString("nickName", "N/A");
        userPrefs.getString("age", "N/A");
        userPrefs.getString("gender", "N/A");
        userPrefs.getString("email", "N/A");
        userPrefs.getString("regid", "N/A");
        userPrefs.getString("LocLong", "N/A");
        userPrefs.getString("LocLat", "N/A");
        userPrefs.getString("avatar", "N/A");
        userPrefs.getString("rank", "0");
        userPrefs.getString("activitylevel", "0");
        userPrefs.getString("deviceid", "N/A");
    }

    public final void buildNativeAdLoader() {

        // no native ads for subscribers without ads.
        subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);

        if (subscriptionPrefs.getBoolean("noads", false)) {
            return;
        }

        // The ad unit id comes from a string resource. Every ad this loader returns goes to the
        // two listeners below.
        adLoader = new AdLoader.Builder(getActivity(), getString(R.string.historycontact_nativead))
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {

                        // Ads from a multi-ad request arrive one by one.
                        nativeAds.add(nativeAd);

                        // isLoading stays true until the last ad of a batch arrives, so insertion
                        // waits and then places the whole batch in one pass.
                        if (adLoader.isLoading()) {
                        } else {
                            insertAds();
                        }

                    }
                }).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError errorCode) {

                        //make user not waiting for another ADS
                        if (adLoader.isLoading()) {
                        } else {
                            insertAds();
                        }

                    }
                }).build();


    }

    public final void insertAds() {

        // With no ads held there is nothing to place, and the loop's divisions below are never
        // reached.
        if (nativeAds.size() <= 0) {
            return;
        }

        try {

            // maxAds is one ad per full page of contacts, raised to at least 1. For example, 12
            // contacts give 12 / 5 = 2.
            int maxAds = totalItems / pageSize,
                    index = 0, adsDisplayed = 0;
            if (maxAds == 0) {
                maxAds = 1;
            }
            int rate = 0;

            // loadAds subtracts this count to decide how many more ads to request.
            loadedAdCount = nativeAds.size();
            rate = totalItems / nativeAds.size();


            // The offset is the step between ad positions. It adds 1 because each ad inserted
            // pushes the following contacts down by one. For example, 12 contacts with 2 ads give
            // 12 / 2 + 1 = 7, so ads go at positions 0 and 7 with six contacts after each.
            int offset = ((nativeAds.size() > maxAds)
                    ? totalItems / maxAds
                    : totalItems / nativeAds.size()) + 1;

            // Ads are spread through the list only when there are more contacts than ads, or at
            // least 10 contacts and 2 ads. For example, 1 contact with 1 ad fails both tests and
            // takes the single-ad branch.
            if ((this.totalItems > 0 && this.totalItems > nativeAds.size())
                    || (this.totalItems >= 10 && nativeAds.size() >= 2)) {
                for (NativeAd ad : nativeAds) {
                    adsDisplayed++;
                    contacts.add(index, (Object) ad);
                    index += offset;

                    // No more than maxAds are placed, even when more ads are held.
                    if (adsDisplayed >= maxAds) {
                        break;
                    }

                }
            } else {
                //only one ad to show, at the top
                for (NativeAd ad : nativeAds) {
                    // Only the first held ad is used, placed above all contacts.
                    contacts.add(0, (Object) ad);
                    break;
                }
            }
            notifyAdapter();
        }catch (Exception e) {}
    }

    public final void notifyAdapter() {
        // Rebinds every row, since ad inserts shift the positions of every later item.
        adapter.notifyDataSetChanged();
    }

    /**
     * Refresh the Messages List/Table
     */
    public void refreshList() {
        try {
            // Clears ads as well as contacts, so every refresh re-inserts ads from nativeAds.
            contacts.clear();

            // When already on the main thread, runOnUiThread runs this at once, so the empty list
            // is shown before the query runs.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });


            // Sorted by created_at descending, so the most recent contact comes first.
            Cursor cursor = getActivity().getContentResolver().query(DataProvider.myHistoryUri, null,
                    null, null, "created_at DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // The per-row try skips a bad row, such as an age that Integer.parseInt
                        // cannot read, and keeps loading the rest.
                        try {
                            UserInfo temp = new UserInfo();
                            temp.setName((cursor.getString(cursor.getColumnIndex("name"))));
                            temp.setAge(Integer.parseInt(cursor
                                    .getString(cursor.getColumnIndex("age"))));
                            temp.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                            temp.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                            temp.setLocLat(cursor.getString(cursor.getColumnIndex("loclat")));
                            temp.setLocLong(cursor.getString(cursor.getColumnIndex("loclong")));
                            temp.setRegId(cursor.getString(cursor.getColumnIndex("gcm_regid")));
                            temp.setFlag(cursor.getString(cursor.getColumnIndex("flag")));
                            temp.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
                            temp.setRank(cursor.getString(cursor.getColumnIndex("rank")));
                            temp.setActivityLevel(cursor.getString(cursor.getColumnIndex("activitylevel")));
                            temp.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));

                            contacts.add(temp);

                        } catch (Exception e) {
                        }

                    } while (cursor.moveToNext());
                }
                cursor.close();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        // totalItems counts only the history rows just read, since contacts was
                        // cleared before the query. This happens before loadAds, which bases its
                        // ad count on this value.
                        totalItems = contacts.size();
                        loadAds();

                    }
                });

            }
        } catch (Exception e) {
            // Any failure, such as contacts being null after an offline start, resets the count to
            // 0 so loadAds still runs its first-request logic.
            totalItems = 0;
            loadAds();
        }
    }
}
