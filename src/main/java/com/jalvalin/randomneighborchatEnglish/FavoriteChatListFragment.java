/*
 * Shows the locally stored favorite contacts in a RecyclerView, with native ads mixed in, and
 * opens a chat when a contact is tapped. reloadFavorites is the central path. It clears the
 * favorites list and refills it from the contacts content provider. It then records the contact
 * count and calls loadAds, whose ad-loader callbacks end in insertAdsIntoList placing ads between
 * contacts. A tap first asks the server for fresh profile data for that email, stores the contact
 * if it is not stored yet and hands the details to MainActivity2; on failure the details already
 * in the list are used. Reloads happen on resume, from the menu, after a delete and on an
 * incoming-message broadcast.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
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

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.RequestQueue;
import unnamed.NetworkSingleton;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import unnamed.UiBlocker;
import unnamed.UserInfo;

public class FavoriteChatListFragment extends Fragment {

    public Activity activity;
    public ChatListAdapter adapter;
    public SharedPreferences myPrefs, subscriptionPrefs;
    /**
     * Holds both UserInfo rows and NativeAd objects and is handed to the adapter. A copy-on-write
     * list lets reloads and ad callbacks add items while the adapter iterates.
     */
    public CopyOnWriteArrayList<Object> favorites;
    /**
     * Every native ad loaded so far; it is never cleared here, so the same ads are put back after
     * each reload.
     */
    public CopyOnWriteArrayList<NativeAd> nativeAds = new CopyOnWriteArrayList<>();
    public ProgressDialog progressDialog;
    public static String selectedEmail;
    
    // Native Ads fields
    public AdLoader adLoader;
    /**
     * How many ads the next load asks for, recomputed in loadAds.
     */
    public int adsToRequest = 5;
    /**
     * Contacts per ad slot: loadAds wants one ad per full group of five contacts.
     */
    public int adsPerPage = 5;
    /**
     * Count of ads already held, set in insertAdsIntoList and subtracted from the wanted count so
     * held ads are not requested again.
     */
    public int adsLoaded = 0;
    /**
     * Number of contacts only, ads excluded, taken after each reload.
     */
    public int itemCount = 0;
    /**
     * False until the first loadAds call; before that, loadAds asks for at least one ad even when
     * there are fewer than five contacts.
     */
    public boolean adsRequested = false;
    /**
     * When false, ad requests carry the non-personalized extra; set by loadAdConsent.
     */
    public boolean personalizedAds = true;


    public FavoriteChatListFragment() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = this.getActivity();
        // The list view is looked up through the activity rather than through the fragment's own
        // view.
        RecyclerView rv = getActivity().findViewById(R.id.RecycleView_FavouriteContactsFragment);
        favorites = new CopyOnWriteArrayList<Object>();

        adapter = new ChatListAdapter(
                activity,
                favorites,
                2,
                new ChatListAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(Object item, int position) {
                        final UserInfo currentUserInfo = (UserInfo) item;
                        // A non-cancelable spinner covers the screen until the server answers;
                        // both callbacks dismiss it.
                        progressDialog = new ProgressDialog(FavoriteChatListFragment.this.activity);
                        progressDialog.setTitle(FavoriteChatListFragment.this.activity.getResources().getString(R.string.updatingSubInfo));
                        progressDialog.setMessage(FavoriteChatListFragment.this.activity.getResources().getString(R.string.CA_waiting));
                        progressDialog.setCancelable(false);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();

                        RequestQueue requestQueue = NetworkSingleton.getInstance(getActivity())
                                .getRequestQueue();


                        // The request body is a JSON object with a single email field.
                        Map<String, String> postParam = new HashMap<String, String>();
                        postParam.put("email", currentUserInfo.getEmail());

                        // Method code 1 is Volley's POST.
                        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                                1,
                                "https://chat-server.example/gcm_server_php/getUpdatedSubInfoVol.php",
                                new JSONObject(postParam),
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        // The fragment may be detached by the time the answer
                                        // arrives; then nothing is opened, and onDestroy dismisses
                                        // the dialog.
                                        if (getActivity() == null)
                                            return;

                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }

                                        if (!TextUtils.isEmpty(response.toString())) {
                                            try {
                                                UserInfo userInfo = new UserInfo();
                                                String char_sequence_from_server;
                                                char_sequence_from_server = response.getString("name");
                                                // Encodes the name as CP1252 bytes and reads those
                                                // bytes back as UTF-8; sub_status goes through the
                                                // same step below.
                                                char_sequence_from_server = new String(char_sequence_from_server.getBytes("CP1252"), "UTF-8");
                                                userInfo.setName(char_sequence_from_server);
                                                userInfo.setGender(response.getString("gender"));
                                                userInfo.setAge(response.getInt("age"));
                                                userInfo.setEmail(response.getString("email"));
                                                userInfo.setRegId(response.getString("gcm_regid"));
                                                userInfo.setLocLong(response.getString("LocLong"));
                                                userInfo.setLocLat(response.getString("LocLat"));
                                                userInfo.setFlag("");
                                                userInfo.setAvatar(response.getString("avatar"));
                                                char_sequence_from_server = response.getString("sub_status");
                                                char_sequence_from_server = new String(char_sequence_from_server.getBytes("CP1252"), "UTF-8");
                                                userInfo.setSubStatus(char_sequence_from_server);
                                                userInfo.setRank(response.getString("rank"));
                                                userInfo.setActivityLevel(response.getString("activitylevel"));
                                                userInfo.setDeviceId(response.getString("device_id"));

                                                // Store the contact locally, then pass it to the activity
                                                saveUser(userInfo);
                                                ((MainActivity2) getActivity()).openChatActivity(userInfo.getRegId(), userInfo.getName(), userInfo.getEmail(), userInfo.getAge(),
                                                        userInfo.getGender(), userInfo.getLocLat(), userInfo.getLocLong(), userInfo.getAvatar(), userInfo.getRank(), userInfo.getActivityLevel(), userInfo.getDeviceId());
                                            } catch (Exception ex) {
                                                ((MainActivity2) getActivity()).openChatActivity(currentUserInfo.getRegId(), currentUserInfo.getName(), currentUserInfo.getEmail(), currentUserInfo.getAge(),
                                                        currentUserInfo.getGender(), currentUserInfo.getLocLat(), currentUserInfo.getLocLong(), currentUserInfo.getAvatar(), currentUserInfo.getRank(), currentUserInfo.getActivityLevel(), currentUserInfo.getDeviceId());
                                            }
                                        }

                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (getActivity() == null)
                                            return;
                                        // Network or server errors also open the chat with the
                                        // listed details.
                                        if (progressDialog != null)
                                            progressDialog.dismiss();
                                        ((MainActivity2) getActivity()).openChatActivity(currentUserInfo.getRegId(), currentUserInfo.getName(), currentUserInfo.getEmail(), currentUserInfo.getAge(),
                                                currentUserInfo.getGender(), currentUserInfo.getLocLat(), currentUserInfo.getLocLong(), currentUserInfo.getAvatar(), currentUserInfo.getRank(), currentUserInfo.getActivityLevel(), currentUserInfo.getDeviceId());

                                    }
                                }

                        ) {
                            @Override
                            public Map<String, String> getHeaders() {
                                // Adds this Content-Type entry as the only extra request header.
                                final HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                                return headers;
                            }
                        };

                        // Queued on the app-wide queue from NetworkSingleton; Volley delivers the
                        // callbacks on the main thread.
                        requestQueue.add(jsonRequest);

                    }},
                new ChatListAdapter.ContextMenuListener() {
                    @Override
                    public void populateContextMenu(ContextMenu menu, Object item, int position) {
                        // Ad items get no context menu; only contact rows do.
                        if (item instanceof UserInfo) {
                            final UserInfo userInfo = (UserInfo) item;
                            getActivity().getMenuInflater().inflate(R.menu.favcontextmenu, menu);
                            // The first entry of favcontextmenu acts as delete.
                            MenuItem item0 = menu.getItem(0);
                            item0.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    try{
                                        // Deletes every stored row with this email, then reloads
                                        // so the contacts and ad positions are rebuilt.
                                        getActivity().getContentResolver().delete(DataProvider.myContactsUri, "email = ? ", new String[] { userInfo.getEmail()});
                                        reloadFavorites();
                                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.deletePrompt), Toast.LENGTH_SHORT).show();
                                    } catch (Exception ex) {
                                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.problemToDelete), Toast.LENGTH_SHORT).show();
                                    }
                                    // Returning false lets normal menu-item handling continue
                                    // after this listener.
                                    return false;
                                }
                            });
                        }
                    }
                });

        LinearLayoutManager llm = new LinearLayoutManager(this.getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        DividerItemDecoration divider = new DividerItemDecoration(rv.getContext(), llm.getOrientation());
        // Tells the view that its own size does not depend on the adapter contents.
        rv.setHasFixedSize(true);
        rv.setLayoutManager(llm);
        rv.addItemDecoration(divider);
        rv.setAdapter(adapter);

        loadMyPrefs();
        // Broadcasts with this action trigger a reload; the receiver is unregistered in onDestroy.
        getActivity().registerReceiver(incomingReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_FavList"));

        // Load ad consent and create ad loader
        loadAdConsent();
        createAdLoader();

        // Must follow the two ad setup calls above, since it ends in loadAds, which reads
        // personalizedAds and uses adLoader.
        reloadFavorites();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the refresh action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favorite_chat_list, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorite_chat_list_fragment, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        try {
            // Wrapped because unregistering throws when the receiver was never registered, for
            // example if onActivityCreated did not finish.
            getActivity().unregisterReceiver(incomingReceiver);
        } catch (Exception ex) {
        }
        // Keeps the dialog from outliving the fragment while a request is still pending.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_Refresh_FavoriteList) {
            reloadFavorites();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, picking up contacts saved or deleted on other
        // screens.
        reloadFavorites();
    }

    /**
     * Works out how many more ads the contact count calls for and starts a load, or, when none are
     * needed, only puts the held ads back.
     */
    public final void loadAds(){
        subscriptionPrefs = this.getActivity().getSharedPreferences("myCurrentSubscriptions", android.content.Context.MODE_PRIVATE);
        // Users with the noads flag get no ads; createAdLoader checks the same flag before
        // building adLoader.
        if(!subscriptionPrefs.getBoolean("noads", false)) {
            // Integer division runs before Math.ceil, so partial groups are dropped: 12 contacts
            // give 12/5 = 2, and with 2 ads already held the result is 0.
            adsToRequest = (int) Math.ceil(itemCount / adsPerPage) - adsLoaded;
            if (!adsRequested){
                // On the first call, a count of zero or less is raised to one, so lists under five
                // contacts still get an ad.
                if (adsToRequest == 0 || adsToRequest < 0){
                    adsToRequest = 1;
                }
            }else
            if (adsToRequest <=0){
                insertAdsIntoList();
                return;
            }
            // Set even when the load below is skipped because one is already running; that running
            // load inserts its ads when it ends.
            adsRequested = true;
            if (adLoader.isLoading()) {
                return;
            }
            if (personalizedAds){
                // loadAd is used for a single ad and loadAds for several in one request.
                if (adsToRequest == 1) {
                    adLoader.loadAd(new AdRequest.Builder().build());
                } else {
                    adLoader.loadAds(new AdRequest.Builder().build(), adsToRequest);
                }
            } else {
                Bundle extrasPersonal = new Bundle();
                // The npa extra asks AdMob for non-personalized ads.
                extrasPersonal.putString("npa", "1");
                if (adsToRequest == 1) {
                    adLoader.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,extrasPersonal).build());
                } else {
                    adLoader.loadAds(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,extrasPersonal).build(), adsToRequest);
                }
            }
        }
    }

    /**
     * Stores a contact in the local favorites provider only when none with the same email exists;
     * existing rows are not updated.
     */
    public final void saveUser(UserInfo userInfo){

        try {

            // The email is matched exactly; String.valueOf turns a null email into the text null.
            Cursor allContacts = getActivity().getContentResolver().query(DataProvider.myContactsUri, null,
                    "email = ?", new String[] { String.valueOf(userInfo.getEmail()) }, null);
            if (!allContacts.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("name", userInfo.getName());
                values.put("email", userInfo.getEmail());
                values.put("gender", userInfo.getGender());
                values.put("age", userInfo.getAge());
                values.put("gcm_regid", userInfo.getRegId());
                values.put("loclong", userInfo.getLocLong());
                values.put("flag", "");
                values.put("loclat", userInfo.getLocLat());
                values.put("avatar", userInfo.getAvatar());
                values.put("rank", userInfo.getRank());
                values.put("activitylevel", userInfo.getActivityLevel());
                values.put("device_id", userInfo.getDeviceId());
                getActivity().getContentResolver().insert(DataProvider.myContactsUri, values);
            }
            allContacts.close();

        } catch (Exception ignored) {
        }
    }

    /**
     * Outside the EEA, or when that flag was never stored, ads are personalized. Inside it, the
     * stored personalizedAds choice applies, defaulting to true.
     */
    public final void loadAdConsent() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sharedprefads", Context.MODE_PRIVATE);
        boolean notInEEA = sharedPreferences.getBoolean("notInEEA", true);
        if (notInEEA){
            personalizedAds = true;
        }else {
            if (sharedPreferences.getBoolean("personalizedAds", true)) {
                personalizedAds = true;
            }else{
                personalizedAds = false;
            }
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Inflates the same menu as the adapter's listener, for views registered for a context
        // menu.
        getActivity().getMenuInflater().inflate(R.menu.favcontextmenu, menu);
    }

    public final BroadcastReceiver incomingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive runs on the main thread, so the reload runs there between acquire and
            // release.
            UiBlocker.acquire(getActivity());
            reloadFavorites();
            UiBlocker.release();
        }
    };


    public final void loadMyPrefs() {
        // Opens the myPref preferences file and keeps it in myPrefs.
        myPrefs = getActivity().getSharedPreferences("myPref", Context.MODE_PRIVATE);
        myPrefs.getString("nickName", "N/A");
        myPrefs.getString("age", "N/A");
        myPrefs.getString("gender", "N/A");
        myPrefs.getString("email", "N/A");
        myPrefs.getString("regid", "N/A");
        myPrefs.getString("LocLong", "N/A");
        myPrefs.getString("LocLat", "N/A");
        myPrefs.getString("avatar", "N/A");
        myPrefs.getString("rank", "0");
        myPrefs.getString("activitylevel", "0");
        myPrefs.getString("deviceid", "N/A");
    }

    /**
     * Builds adLoader only when ads are not disabled. Both the success and the failure callback
     * end in insertAdsIntoList once the whole batch has finished.
     */
    public final void createAdLoader() {
        subscriptionPrefs = this.getActivity().getSharedPreferences("myCurrentSubscriptions", android.content.Context.MODE_PRIVATE);
        if(!subscriptionPrefs.getBoolean("noads", false)) {
            adLoader = new AdLoader.Builder(getActivity(), getString(R.string.favlist_nativead))
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            // Ads accumulate across loads and are never removed here.
                            nativeAds.add(nativeAd);

                            // Check if its the last ad loaded
                            if (!adLoader.isLoading()) {
                                // isLoading stays true while other ads of a multi-ad request are
                                // pending, so insertion happens once per batch.
                                insertAdsIntoList();
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                            // Check if its the last ad loaded
                            if (!adLoader.isLoading()) {
                                // A failed batch still inserts whatever ads loaded earlier.
                                insertAdsIntoList();
                            }
                        }
                    })
                    .build();
        }
    }

    /**
     * Spreads the held ads through the list. With enough contacts, ads go at index 0 and then
     * every position + 1 slots, up to offset ads; otherwise one ad goes at the top. Example: 12
     * contacts and 2 ads give offset 12/5 = 2, position 12/2 = 6 and end 2, so the ads land at 0
     * and 7.
     */
    public final void insertAdsIntoList() {
        // With no ads held there is nothing to insert, and the divisions below need a non-zero ad
        // count.
        if (nativeAds.size() <= 0) {
            return;
        }
        try {
            // Offset caps how many ads are inserted; fewer than five contacts still allow one.
            int offset = (itemCount / adsPerPage);
            if (offset == 0) {
                offset = 1;
            }
            adsLoaded = nativeAds.size();
            // balance the insertion of new ads evenly over all the contacts loaded
            int maxNoOfAds = itemCount / nativeAds.size();
            // Gap between ads: contacts per offset when there are more ads than the cap, otherwise
            // contacts per ad.
            int position = (nativeAds.size() > offset) ? itemCount / offset : itemCount / nativeAds.size();
            // The spread is used when contacts outnumber ads, or when there are at least ten
            // contacts and two ads; otherwise only a single ad goes in.
            int end = (itemCount > 0 && itemCount > nativeAds.size()) || (itemCount >= 10 && nativeAds.size() >= 2) ? offset : 1;
            if ((itemCount > 0 && itemCount > nativeAds.size()) || (itemCount >= 10 && nativeAds.size() >= 2)) {
                int index = 0;
                for (NativeAd ad : nativeAds) {
                    // end counts down so at most offset ads go in: 12 contacts and 5 held ads
                    // insert only 2, at 0 and 7.
                    end--;
                    if (end >= 0) {
                        favorites.add(index, ad);
                        // The step is position + 1 because each inserted ad takes a slot, leaving
                        // position contacts between ads.
                        index = index + (position + 1);
                    }
                }
            }else{
                for (NativeAd ad : nativeAds) {
                    end--;
                    if (end >= 0) {
                        // Example: one contact and one ad give end 1, so the ad goes to index 0;
                        // the break stops after the first ad.
                        favorites.add(0, ad);
                    }
                    break;
                }
            }
            notifyAdapterChanged();
        } catch (Exception ignored) {

        }
    }

    public final void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the list from the contacts provider, newest created_at first, then updates the
     * count and lets loadAds put ads back. Clearing drops earlier ads too, so each reload relies
     * on loadAds to re-insert them.
     */
    public void reloadFavorites() {

        try {
            favorites.clear();

            // Shows the emptied list at once; callers include the broadcast receiver and menu
            // clicks, so the notify is posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

            Cursor cursor = getActivity().getContentResolver().query(DataProvider.myContactsUri, null, null, null, "created_at DESC");
            // With a null cursor nothing further runs: the count is not updated and no ads are
            // requested.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        UserInfo user = new UserInfo();
                        user.setName(cursor.getString(cursor.getColumnIndex("name")));
                        // Age is stored as text and parsed; a non-numeric value throws and lands
                        // in the catch below, leaving the list only partly filled.
                        user.setAge(Integer.parseInt(cursor.getString(cursor.getColumnIndex("age"))));
                        user.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                        user.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                        user.setLocLat(cursor.getString(cursor.getColumnIndex("loclat")));
                        user.setLocLong(cursor.getString(cursor.getColumnIndex("loclong")));
                        user.setRegId(cursor.getString(cursor.getColumnIndex("gcm_regid")));
                        user.setFlag(cursor.getString(cursor.getColumnIndex("flag")));
                        user.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
                        user.setRank(cursor.getString(cursor.getColumnIndex("rank")));
                        user.setActivityLevel(cursor.getString(cursor.getColumnIndex("activitylevel")));
                        user.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
                        favorites.add(user);
                    } while (cursor.moveToNext());
                }
                cursor.close();
                adapter.notifyDataSetChanged();
                // Counted before any ad is added, so itemCount holds contacts only.
                itemCount = favorites.size();
                loadAds();
            }
        } catch (Exception ignored) {
            // On any failure, ads are still requested as for an empty list, which on the first
            // call means one ad.
            itemCount = 0;
            loadAds();
        }
    }

}
