/*
 * Shows the list of online users and everything you can do from it: paging through server results,
 * searching, adding favorites, blocking and unblocking, and sending paid broadcast messages. Page
 * loads run on background threads and pass through loadPageLocked, which allows one load at a time
 * until the Volley response calls releaseLoading. The current and total page numbers live in
 * fields and also in the "paginationsh" preferences, and every page move writes the new page there
 * first because loadOnlineUsers reads it back. Each loaded page is copied to a local table so
 * loadLocalUsers can show it offline. Native ads are mixed into the same list the adapter shows.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.UiBlocker;
import unnamed.NetworkSingleton;
import unnamed.AlertHelper;
import unnamed.RoomManager;
import unnamed.ChatUser;
import com.android.volley.toolbox.StringRequest;
import unnamed.UserListAdapter;
import org.json.JSONArray;
import org.json.JSONObject;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import unnamed.AppUtils;

/**
 * Must be hosted by MainActivity2. It copies the signed-in profile from that activity's static
 * fields and casts getActivity() to it to open chats, show the bulk purchase dialog and load
 * interstitial ads. Almost every method calls getActivity() without a null check, so these methods
 * assume the fragment is still attached when they run, including inside network callbacks and
 * background threads.
 */
public class MainChatListFragment extends Fragment {
    /**
     * Shows the connection-error, no-users, blocked-list and bad-word alerts. Every call passes
     * false as its last argument.
     */
    public AlertHelper dialogHelper = new AlertHelper();
    /**
     * onActivityResult acts only on results that carry this request code. Whatever starts the
     * picking activity has to pass the same value, or the chosen image is ignored.
     */
    public static int pickRequestCode = 6955;
    /**
     * These profile fields are static, so every instance of the fragment shares them.
     * onActivityCreated refreshes them from MainActivity2. userEmail identifies the caller in
     * nearly every server request and is checked against adminEmails to choose between admin and
     * regular menus.
     */
    public static String userEmail;
    public static String userName;
    public static String userGender;
    public static String userAge;
    public static String userRegId;
    public static String userAvatar;
    public static String userRank;
    public static String userActivityLevel;
    public static String userDeviceId;
    /**
     * Progress dialog for block and unblock requests. Each new request replaces the reference, and
     * the response callbacks dismiss whichever dialog is current. If two requests overlap, the
     * first dialog can stay on screen until onDestroy.
     */
    public ProgressDialog blockProgressDialog;
    public ProgressBar loadingProgressBar;
    /**
     * Holds ChatUser rows and NativeAd objects in one list, so every reader checks instanceof
     * before casting. The copy-on-write list lets the filter loops iterate over a snapshot while
     * callbacks add users or ads, with no ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<Object> listItems;
    /**
     * Created once in onActivityCreated over listItems. Every refresh and ad insertion ends with
     * notifyDataSetChanged on this adapter, never with a finer-grained notify call.
     */
    public ChatListAdapter listAdapter;
    /**
     * Rebuilt before each page move to test connectivity. If onActivityCreated finds no
     * connection, it returns before creating the list, adapter or buttons.
     */
    public RoomManager connectionChecker;
    /**
     * Shows the user's remaining broadcast credit. The credit is updated from getBulks, AddBulks
     * and the broadcast response.
     */
    public TextView bulksView;
    /**
     * Set to true in onActivityCreated. The first-load thread sets it to false after its first
     * load.
     */
    public Boolean firstLoad;
    /**
     * Guarded by this fragment's monitor. loadPageLocked sets it to true before starting a load,
     * and releaseLoading clears it when the Volley callback finishes, which wakes any thread
     * waiting for its turn.
     */
    public boolean isLoading = false;
    public EditText broadcastInput;
    public ProgressDialog sendProgressDialog;
    public FloatingActionButton broadcastButton, searchButton;
    /**
     * Gender searched for when the gender filter is on. Both filter dialogs reset it to "Female"
     * to match the radio button they preselect, and the radio group listener switches it between
     * "Male" and "Female".
     */
    public String genderFilter = "Female";
    /**
     * Flags shared by both filter dialogs. Each dialog clears them when it opens and its checkbox
     * listeners set them. The OK handler needs at least one of them to be true.
     */
    public boolean nameFilterEnabled = false, genderFilterEnabled = false, ageFilterEnabled = false, distanceFilterEnabled = false;
    /**
     * Index of the last option tapped in the broadcast dialog, in the order all, females, males.
     * It is sent as toCategory when the broadcast request is built.
     */
    public int broadcastCategory = 0;
    /**
     * Coordinates kept as strings. computeDistanceKm parses them, and it treats the pair (0, 0) or
     * an unparsable value as having no location.
     */
    public static String userLatitude, userLongitude;
    /**
     * Always the inverse of adsEnabled, set in readAdConsent. loadRewardedAd uses it to decide
     * whether to add the "npa" extra to the rewarded ad request.
     */
    public boolean nonPersonalizedAds = false;
    public View filterDialogView;
    /**
     * Results of the latest search. The search-result list views get id 7840, and their context
     * menu handlers in onCreateContextMenu look up rows by position in this list. Starting a new
     * search replaces the list, so an older results dialog that is still open would map positions
     * onto the new list.
     */
    public CopyOnWriteArrayList<ChatUser> searchResults;
    public ProgressDialog searchProgressDialog;
    public AlertDialog alertDialog;
    public Activity hostActivity;
    public ProgressDialog blockedLoadDialog;
    /**
     * Blocked-users list view, its rows and its adapter. initBlockedUsersList builds them,
     * loadBlockedUsers fills them, and the 6840 branch of onCreateContextMenu reads them.
     */
    public ListView blockedUsersListView;
    public CopyOnWriteArrayList<ChatUser> blockedUsers;
    public UserListAdapter blockedUsersAdapter;
    /**
     * Emails of admins, filled asynchronously by loadAdminEmails. Until that response arrives the
     * list is empty, so every admin check fails and users get the regular menus and the "admin use
     * only" message.
     */
    public CopyOnWriteArrayList<String> adminEmails;
    /**
     * Preferences that hold the "globalblk" flag checked on every resume.
     */
    public SharedPreferences globalBlockPrefs;
    /**
     * Activity-scoped preferences. They store only whether the help screen has been shown.
     */
    public SharedPreferences launchPrefs;
    public TextView currentPageView;
    public FloatingActionButton nextPageButton;
    public FloatingActionButton prevPageButton;
    /**
     * Search criteria sent by showSearchAllDialog. When the age filter is off, the age range
     * becomes "18" to "100". Turning off name, gender or distance sends an empty string.
     */
    public String searchName = "", searchGender = "", searchAgeFrom = "", searchAgeTo = "", searchDistance = "";
    /**
     * Read from AppUtils in onActivityCreated and sent as versionCode with bulk credit and
     * broadcast requests.
     */
    public int appVersionCode = 0;
    public SharedPreferences subscriptionPrefs;
    // Pagination fields
    public int currentPage = 0;
    /**
     * Page numbers are 1-based. After a load, both come from the server response and are mirrored
     * into the "paginationsh" preferences, which the page-move methods read back before they step.
     */
    public int totalPages = 0;

    // Native Ad fields
    public CopyOnWriteArrayList<NativeAd> nativeAds = new CopyOnWriteArrayList<>();
    /**
     * Built in loadAds only when ads have not been removed by subscription. requestNativeAds
     * dereferences it, so it assumes loadAds ran first and ads were not removed.
     */
    public AdLoader nativeAdLoader;
    public boolean adsEnabled = true;
    /**
     * Target spacing for native ads: one ad for every adBatchSize users. For example, 23 users
     * with a batch size of 5 give 23 / 5 = 4 ad slots in insertNativeAds and ceil(23 / 5) = 5 ads
     * requested in requestNativeAds.
     */
    public int adBatchSize = 5;
    /**
     * Number of ads asked for in the latest request. requestNativeAds recomputes it before each
     * load, so the initial value is replaced before it is used.
     */
    public int adCount = 20;
    /**
     * Count of list entries, ads included, when the page finished loading. It drives both the
     * request size and the spacing of ads, so it must be set before requestNativeAds runs.
     */
    public int totalItemCount = 0;
    /**
     * Number of ads in nativeAds at the last insertion. requestNativeAds subtracts it so it only
     * asks for the shortfall.
     */
    public int insertedAdCount = 0;
    /**
     * False until the first native ad request. That first request asks for at least one ad. Later
     * calls that need none just reinsert the ads already loaded.
     */
    public boolean adsRequested = false;

    /**
     * Hex "#rrggbb" text color. It is used for the broadcast input and sent as textColor, and
     * loadChatTextColor refreshes it from settings on every resume.
     */
    public String chatTextColor = "#808080";

    // ==================== REWARDED AD ====================
    public RewardedAd rewardedAd;

    // ==================== BROADCAST RECEIVER ====================
    public final BroadcastReceiver incomingMessageReceiver = new BroadcastReceiver() {
        // Registered in onActivityCreated for the incoming-message action. It reads nothing from
        // the intent and only acquires and then releases UiBlocker for the host activity.
        @Override
        public void onReceive(Context context, Intent intent) {
            UiBlocker.acquire(getActivity());
            UiBlocker.release();
        }
    };

    static {
        // Creates a Random instance when the class loads and keeps no reference to it.
        new Random();
    }

    /**
     * Ends the load that loadPageLocked started. Clearing the flag and calling notifyAll under the
     * same monitor wakes every thread blocked in loadPageLocked's wait(). Those threads recheck
     * the flag, and one of them claims the next load. Both Volley callbacks of loadOnlineUsers
     * call this, so every started load releases the lock.
     */
    public synchronized void releaseLoading() {
        isLoading = false;
        notifyAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates the layout. All views are later found through getActivity().findViewById
        // in onActivityCreated, which therefore relies on this layout already being attached to
        // the activity.
        View rootView = inflater.inflate(R.layout.fragment_main_chat_list, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The spinner is shown right away. loadLocalUsers or the loadOnlineUsers callbacks hide it
        // when data or an error arrives.
        loadingProgressBar = (ProgressBar) getActivity().findViewById(R.id.progressbar_loading);
        loadingProgressBar.setVisibility(android.view.View.VISIBLE);

        // Needed before any broadcast or bulk request, because both send it as versionCode.
        appVersionCode = AppUtils.getVersionCode(getActivity());

        // Copies the signed-in profile from MainActivity2 into this fragment's static fields. The
        // chat-opening handlers write these to "myPref", so they must be set before any list
        // click.
        userEmail = MainActivity2.userEmail;
        userName = MainActivity2.userName;
        userGender = MainActivity2.userGender;
        userAge = MainActivity2.userAge;
        userRegId = MainActivity2.userRegId;
        userLongitude = MainActivity2.userLongitude;
        userLatitude = MainActivity2.userLatitude;
        userAvatar = MainActivity2.userAvatar;
        userRank = MainActivity2.userRank;
        userActivityLevel = MainActivity2.userActivityLevel;
        userDeviceId = MainActivity2.userDeviceId;
        // The help screen is shown only on the first launch
        launchPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The flag defaults to true. It is set to false before the help screen starts, so the help
        // screen is shown only on the very first launch, even if it is closed at once.
        boolean wasCalled = launchPrefs.getBoolean("firstLaunch", true);
        if (wasCalled) {
            launchPrefs.edit().putBoolean("firstLaunch", false).apply();
            Intent intent = new Intent(getActivity(), HelpActivity.class);
            intent.putExtra("userName", userName);
            startActivity(intent);
        }
        // Marks that the background loader below should take its first-load path.
        firstLoad = true;
        hostActivity = getActivity();
        // Without a connection it shows an alert and returns before the list, adapter, buttons,
        // receiver and ads are set up. Anything that later uses those fields will find them null.
        connectionChecker = new RoomManager(hostActivity);
        if (!connectionChecker.isConnected()) {
            dialogHelper.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.Alrt_ConnectionError_Header), getActivity().getResources().getString(R.string.Alrt_ConnectionError), false);
            return;
        }
        // The RecyclerView belongs to the activity's view tree, so it is looked up through
        // getActivity().
        RecyclerView recyclerView = getActivity().findViewById(R.id.RecycleView_mainchatist);
        // A fresh list is needed before the adapter is built, because the adapter receives this
        // exact instance and every later load mutates it in place.
        listItems = new CopyOnWriteArrayList<>();

        // Sends the admin request and returns at once. The context menus built before the response
        // arrives treat everyone as a regular user.
        loadAdminEmails();
        // The adapter gets a click listener that opens a chat and a context-menu listener that
        // builds admin or regular menus. Both ignore NativeAd entries, because they act only when
        // the item is a ChatUser.
        listAdapter = new ChatListAdapter(hostActivity, listItems, 1, new ChatListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Object item, int position) {
                // Ads in the list are skipped, so tapping an ad does not open a chat.
                if (item instanceof ChatUser) {
                    ChatUser clickedItem = ((ChatUser) item);
                    // Generate chat fragment based on which user was selected
                    SharedPreferences myPrefsend = getActivity().getSharedPreferences(
                            "myPref", Context.MODE_PRIVATE);
                    // Stores the caller's own profile under "myPref" before opening the chat. What
                    // reads these keys is not in this class, but all three chat-opening paths
                    // write the same eleven keys.
                    SharedPreferences.Editor editor = myPrefsend.edit();
                    editor.putString("nickName", userName);
                    editor.putString("regid", userRegId);
                    editor.putString("age", userAge);
                    editor.putString("gender", userGender);
                    editor.putString("email", userEmail);
                    editor.putString("LocLong", userLongitude);
                    editor.putString("LocLat", userLatitude);
                    editor.putString("avatar", userAvatar);
                    editor.putString("rank", userRank);
                    editor.putString("activitylevel", userActivityLevel);
                    editor.putString("deviceid", userDeviceId);
                    // apply() writes asynchronously, while openChatActivity is called right after
                    // it in the same handler.
                    editor.apply();

                    ((MainActivity2) getActivity()).openChatActivity(clickedItem.getRegId(), clickedItem.getName(), clickedItem.getEmail(), clickedItem.getAge(), clickedItem.getGender(), clickedItem.getLocLat(), clickedItem.getLocLong(), clickedItem.getAvatar(), clickedItem.getRank(), clickedItem.getActivityLevel(), clickedItem.getDeviceId());
                }
            }
        }, new ChatListAdapter.ContextMenuListener() {
            @Override
            public void populateContextMenu(ContextMenu contextMenu, Object item, int position) {
                if (item instanceof ChatUser) {
                    ChatUser clickedItem = ((ChatUser) item);

                    // The menu depends on adminEmails at the moment of the long-press. Admins get
                    // a two-item menu, favorite and block, and everyone else gets only favorite.
                    if (adminEmails.contains(userEmail)) {
                        getActivity().getMenuInflater().inflate(R.menu.mainchatlistadmincontextmenurecycler, contextMenu);
                        // Item 0 adds the user to the favorites provider unless a row with the
                        // same email already exists. Email acts as the duplicate key.
                        contextMenu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Any failure, such as a null cursor, is swallowed, and then no
                                // toast is shown.
                                try {
                                    // Add selected user to favorites db.
                                    Cursor c = getActivity().getContentResolver().query(DataProvider.myContactsUri, null,
                                            "email=?", new String[]{clickedItem.getEmail()}, null);
                                    // An empty cursor means the email is not stored yet, so the
                                    // whole profile is inserted. Otherwise the "already in
                                    // favorites" toast is shown and nothing is written.
                                    if (!c.moveToFirst()) {
                                        final ContentValues contact = new ContentValues();
                                        contact.put("name",
                                                clickedItem.getName());
                                        contact.put("email",
                                                clickedItem.getEmail());
                                        contact.put("gender",
                                                clickedItem.getGender());
                                        contact.put("age",
                                                clickedItem.getAge());
                                        contact.put("gcm_regid",
                                                clickedItem.getRegId());
                                        contact.put("loclong",
                                                clickedItem.getLocLong());
                                        contact.put("flag",
                                                clickedItem.getFlag());
                                        contact.put("loclat",
                                                clickedItem.getLocLat());
                                        contact.put("avatar",
                                                clickedItem.getAvatar());
                                        contact.put("rank",
                                                clickedItem.getRank());
                                        contact.put("activitylevel",
                                                clickedItem.getActivityLevel());
                                        contact.put("device_id",
                                                clickedItem.getDeviceId());
                                        getActivity().getContentResolver().insert(DataProvider.myContactsUri, contact);
                                        Toast.makeText(getActivity(),
                                                clickedItem.getName() + ":"
                                                        + getActivity().getResources().getString(R.string.CA_AddedToFavorites), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getActivity(),
                                                "(" + clickedItem.getName() + ")" + getActivity().getResources().getString(R.string.CA_AlreadyInFavorites), Toast.LENGTH_LONG).show();
                                    }
                                    // Closed on both paths. It is skipped only if an exception is
                                    // thrown first.
                                    c.close();
                                } catch (Exception e) {
                                }
                                // Returning false lets the menu system carry on with its normal
                                // item handling after this listener.
                                return false;
                            }
                        });

                        // Item 1, shown to admins only, blocks the user on the server. The request
                        // sends blockstatus "1", while the unblock flow sends "0" to the same
                        // endpoint.
                        contextMenu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Blocking a user
                                blockProgressDialog = new ProgressDialog(getActivity());
                                // The dialog is cancelable, so the user can dismiss it while the
                                // request keeps running. The callbacks null-check it before
                                // dismissing.
                                blockProgressDialog.setTitle(R.string.blockingnow);
                                blockProgressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                                blockProgressDialog.setCancelable(true);
                                blockProgressDialog.setIndeterminate(true);
                                blockProgressDialog.show();

                                // All block and unblock flows in this class post to this same
                                // endpoint and tell block from unblock only by blockstatus.
                                String url = "https://api.neighborchat.example/gcm_server_php/block_in_rc_deviceid.php";
                                // Volley posts callbacks on the main thread, so the toasts and
                                // dialogs below are shown directly without runOnUiThread.
                                NetworkSingleton.getInstance(getActivity()).getRequestQueue().add(new StringRequest(Request.Method.POST, url,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                // Dismissed first, so it closes whatever the
                                                // response says.
                                                if (blockProgressDialog != null)
                                                    blockProgressDialog.dismiss();
                                                // An empty body counts as a failure and gets the
                                                // retry toast. A non-empty body is a success only if
                                                // it ends with "success"; any other text opens the
                                                // non-cancelable error dialog.
                                                if (!TextUtils.isEmpty(response)) {
                                                    // A suffix check, so server output before "success"
                                                    // in the same body still counts as success.
                                                    if (response.endsWith("success")) {
                                                        Toast.makeText(hostActivity, getString(R.string.blockDoneUserRoom) + " " + clickedItem.getName(), Toast.LENGTH_LONG).show();
                                                    } else {
                                                        //Catching a block error
                                                        AlertDialog.Builder alertbuild = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                                                        alertbuild.setMessage(getResources().getString(R.string.blocksomethingWrong)).setTitle(getResources().getString(R.string.blockTitle))
                                                                .setCancelable(false)
                                                                .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        if (dialog != null)
                                                                            try {
                                                                                dialog.dismiss();
                                                                            } catch (Exception e) {
                                                                            }
                                                                    }
                                                                });
                                                        AlertDialog alert = alertbuild.create();
                                                        alert.show();
                                                    }
                                                } else {
                                                    Toast.makeText(getActivity(), R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                if (blockProgressDialog != null)
                                                    blockProgressDialog.dismiss();
                                                Toast.makeText(getActivity(), R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                ) {
                                    @Override
                                    public Map<String, String> getParams() {
                                        // Volley builds the form body from this map when it sends
                                        // the request, so clickedItem is read then, not when the
                                        // menu item was tapped.
                                        Map<String, String> parameters = new HashMap<String, String>();
                                        parameters.put("blockeremail", userEmail);
                                        parameters.put("email", clickedItem.getEmail());
                                        parameters.put("regid", clickedItem.getRegId());
                                        // "1" asks the server to block. The unblock flow sends "0"
                                        // with the same other fields.
                                        parameters.put("blockstatus", "1");
                                        parameters.put("deviceid", clickedItem.getDeviceId());
                                        return parameters;
                                    }
                                });
                                // The request is only queued here. The handler returns false at
                                // once and the result arrives later in the callbacks.
                                return false;
                            }
                        });
                    } else {
                        // Non-admins get only the add-to-favorites item. Its listener repeats the
                        // admin favorite logic.
                        getActivity().getMenuInflater().inflate(R.menu.mainchatlistaddfavcontextmenurecycler, contextMenu);
                        // Same check-then-insert as the admin branch: an existing row with this
                        // email blocks a duplicate insert.
                        contextMenu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // Add selected user to favorites db.
                                try {
                                    Cursor c = getActivity().getContentResolver().query(
                                            DataProvider.myContactsUri, null,
                                            "email=?", new String[]{clickedItem.getEmail()}, null);
                                    if (!c.moveToFirst()) {
                                        final ContentValues contact = new ContentValues();
                                        contact.put("name",
                                                clickedItem.getName());
                                        contact.put(
                                                "email",
                                                clickedItem.getEmail());
                                        contact.put("gender",
                                                clickedItem.getGender());
                                        contact.put("age",
                                                clickedItem.getAge());
                                        contact.put("gcm_regid",
                                                clickedItem.getRegId());
                                        contact.put("loclong",
                                                clickedItem.getLocLong());
                                        contact.put("flag",
                                                clickedItem.getFlag());
                                        contact.put("loclat",
                                                clickedItem.getLocLat());
                                        contact.put("avatar",
                                                clickedItem.getAvatar());
                                        contact.put("rank",
                                                clickedItem.getRank());
                                        contact.put("activitylevel",
                                                clickedItem.getActivityLevel());
                                        contact.put("device_id",
                                                clickedItem.getDeviceId());
                                        getActivity()
                                                .getContentResolver()
                                                .insert(DataProvider.myContactsUri, contact);

                                        Toast.makeText(
                                                getActivity(),
                                                clickedItem.getName()
                                                        + ":"
                                                        + getActivity().getResources()
                                                        .getString(
                                                                R.string.CA_AddedToFavorites),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    } else {
                                        Toast.makeText(
                                                getActivity(),
                                                "("
                                                        + clickedItem.getName()
                                                        + ")"
                                                        + getActivity().getResources()
                                                        .getString(
                                                                R.string.CA_AlreadyInFavorites),
                                                Toast.LENGTH_LONG).show();
                                    }
                                    c.close();
                                } catch (Exception e) {
                                }
                                return false;
                            }
                        });
                    }
                }
            }
        });
        // A vertical linear layout with a divider between rows.
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // The divider follows the layout manager's orientation, so both stay vertical together.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), mLinearLayoutManager.getOrientation());

        // Declares that content changes do not change the RecyclerView's own size. Adapter updates
        // are still all notifyDataSetChanged calls.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(listAdapter);
        firstLoad = true;
        // These views belong to the activity layout. They are only reachable if the connection
        // check above passed.
        bulksView = (TextView) getActivity().findViewById(R.id.textView_youHaveBulks);
        currentPageView = (TextView) getActivity().findViewById(R.id.textView_CurrentPage);
        broadcastButton = getActivity().findViewById(R.id.floatingActionButton2);
        searchButton = getActivity().findViewById(R.id.floatingActionButtonSearch);
        nextPageButton = getActivity().findViewById(R.id.floatingActionButtonNext);
        prevPageButton = getActivity().findViewById(R.id.floatingActionButtonPrev);
        // Checks the user's credit first. The broadcast dialog opens only when at least one credit
        // remains.
        broadcastButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                checkBulksAndBroadcast();
            }
        });
        // Picks the remote or local search dialog from a subscription preference at click time.
        searchButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                showSearchDialog();
            }
        });
        // Pagination button listeners
        nextPageButton.setOnClickListener(new android.view.View.OnClickListener() {
            // A short tap moves one page forward and wraps to page 1 after the last page. A long
            // tap jumps to the last page.
            public void onClick(android.view.View v) {
                goToNextPage();
            }
        });
        nextPageButton.setOnLongClickListener(new android.view.View.OnLongClickListener() {
            public boolean onLongClick(android.view.View v) {
                goToLastPage();
                return true;
            }
        });
        // A short tap moves one page back and wraps to the last page before page 1. A long tap
        // jumps to page 1.
        prevPageButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                goToPrevPage();
            }
        });
        prevPageButton.setOnLongClickListener(new android.view.View.OnLongClickListener() {
            public boolean onLongClick(android.view.View v) {
                goToFirstPage();
                return true;
            }
        });
        // Listen for incoming messages
        getActivity().registerReceiver(incomingMessageReceiver, new IntentFilter("com.demo.randomneighborchat.INCOMING_MESSAGE"));
        // Read ad consent to determine if showing personalized ads is ok
        readAdConsent();
        // Prepare the native ads loader unless ads were removed by subscription
        loadAds();

        // Checking offline mode...
        if (AppUtils.isOffline(getActivity())) {
            // Offline, the list comes from the local table that saveUsersToDatabase wrote after
            // the last online page. readAdConsent and loadAds have already run above, so the
            // requestNativeAds call inside loadLocalUsers finds the consent choice and the loader
            // in place.
            loadLocalUsers();
        } else {
            // Loading from server
            new Thread() {
                // Runs off the main thread because loadPageLocked can block in wait() until an
                // earlier load releases the lock.
                public void run() {
                    // Both branches restore the saved page, defaulting to 1, and load it. The only
                    // difference is that the first-load branch then clears firstLoad.
                    if (firstLoad) {
                        SharedPreferences paginationsh = getActivity().getSharedPreferences("paginationsh", Context.MODE_PRIVATE);
                        currentPage = paginationsh.getInt("currentpage", 1);
                        // The saved page is assigned to currentPage before the load.
                        // loadOnlineUsers reads the preference again anyway, so the stored value
                        // is what gets requested.
                        loadPageLocked(true);
                        firstLoad = false;
                    } else {
                        // Load the previously saved page
                        SharedPreferences paginationsh = getActivity().getSharedPreferences("paginationsh", Context.MODE_PRIVATE);
                        currentPage = paginationsh.getInt("currentpage", 1);
                        loadPageLocked(true);
                    }
                }
            }.start();
        }
        // Preloads a rewarded ad so the menu item can show it at once. This happens in both the
        // online and the offline branch.
        loadRewardedAd();
    }

    /**
     * Requires a connection. It then steps the saved page back by one on a background thread and
     * reloads.
     */
    public final void goToPrevPage() {
        // Check internet connection
        connectionChecker = new RoomManager(hostActivity);
        if (!connectionChecker.isConnected()) {
            dialogHelper.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.Alrt_ConnectionError_Header), getActivity().getResources().getString(R.string.Alrt_ConnectionError), false);
            return;
        }

        // A worker thread, because loadPageLocked may wait for an earlier load to finish.
        new Thread() {
            public void run() {
                // Load the previously saved page
                SharedPreferences paginationsh = getActivity().getSharedPreferences("paginationsh", Context.MODE_PRIVATE);
                // Reads the page numbers from preferences rather than from the fields, so the step
                // always starts from the last persisted state.
                currentPage = paginationsh.getInt("currentpage", 1);
                totalPages = paginationsh.getInt("totalpages", 1);

                // Wraps below page 1. With currentpage 1 and totalpages 4, the page drops to 0,
                // which is less than 1, so it becomes 4.
                if (--currentPage < 1)
                    currentPage = totalPages;

                // Must be persisted before loading, because loadOnlineUsers reads "currentpage"
                // from preferences to build its request.
                paginationsh.edit().putInt("currentpage", currentPage).apply();

                // Call previous page
                loadPageLocked(true);
            }
        }.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call comes first. After that only this fragment's own request code is handled.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == pickRequestCode) {
            // Only a successful result with an intent is handled. Cancellation or missing data is
            // ignored.
            if (resultCode == Activity.RESULT_OK && null != data) {
                // Get the Image from data
                Uri imageUri = data.getData();
                Context context = getActivity();
                // Copies the picked image's content into a file named "Mypfc" through AppUtils.
                // The 0 argument is passed through as it stands.
                AppUtils.copyUriToFile(context, imageUri, 0, "Mypfc");
            }
        }
    }

    //Request page while thread is locked to protect against interruptions
    public synchronized void loadPageLocked(boolean forceReload) {
        // Waits until no other load is running. wait() releases the monitor, so releaseLoading can
        // still get in from the main thread and notify. The loop rechecks the flag after every
        // wake-up, and an InterruptedException just loops again.
        while (isLoading) {
            try {
                // This runs on a worker thread, so the "loading now" toast has to be posted to the
                // UI thread. It appears once for each time the thread waits.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.LoadingNow, Toast.LENGTH_SHORT).show();
                    }
                });
                wait();
            } catch (InterruptedException e) {
            }
        }
        // Claims the load before starting it. Any other caller that arrives now waits until the
        // network callback calls releaseLoading.
        isLoading = true;
        // Other waiting threads wake, see isLoading is true again, and go back to waiting.
        notifyAll();

        // Either value of forceReload leads to loadOnlineUsers, which only queues the request and
        // returns. The lock itself is released later by the response callbacks, not when this
        // method returns.
        if (forceReload) {
            loadOnlineUsers();
        } else {
            loadOnlineUsers();
        }
    }

    /**
     * A filter dialog whose search runs on the server over all online users. showLocalSearchDialog
     * uses the same layout but filters only the current page.
     */
    public final void showSearchAllDialog() {
        // A fresh view is inflated on every call, so no checkbox or text state carries over from
        // an earlier search.
        filterDialogView = getActivity().getLayoutInflater()
                .inflate(R.layout.filter_dialog, null);
        final CheckBox filterCheckboxName = (CheckBox) filterDialogView
                .findViewById(R.id.checkboxName);
        final CheckBox filterCheckboxGender = (CheckBox) filterDialogView
                .findViewById(R.id.checkboxGender);
        final CheckBox filterCheckboxAge = (CheckBox) filterDialogView
                .findViewById(R.id.checkboxAge);
        final CheckBox filterCheckboxDistance = (CheckBox) filterDialogView
                .findViewById(R.id.checkbox_distance);
        final EditText filterNameEditText = (EditText) filterDialogView
                .findViewById(R.id.filter_username_et);

        // The male radio button is looked up along with the others but never used. The group's
        // change listener alone tracks the gender.
        final RadioGroup myRadioGroup = (RadioGroup) filterDialogView.findViewById(R.id.myRadioGroupGenderOnFilterDialog);
        final RadioButton radioMale = (RadioButton) filterDialogView.findViewById(R.id.RadioMaleOnFilterDialog);
        final RadioButton radioFemale = (RadioButton) filterDialogView.findViewById(R.id.RadioFemaleOnFilterDialog);

        final EditText filterAgeFromEditText = (EditText) filterDialogView
                .findViewById(R.id.filter_age_from_et);
        final EditText filterAgeToEditText = (EditText) filterDialogView
                .findViewById(R.id.filter_age_to_et);
        final EditText filterDistanceEditText = (EditText) filterDialogView
                .findViewById(R.id.filter_distance_et);
        Button filterOk = (Button) filterDialogView
                .findViewById(R.id.buttonSearch);
        Button filterCancel = (Button) filterDialogView
                .findViewById(R.id.buttonCancel);

        // Resets the shared flags to match the freshly inflated, unchecked checkboxes. Without
        // this, flags left from the previous dialog would apply filters the user cannot see.
        nameFilterEnabled = false;
        genderFilterEnabled = false;
        ageFilterEnabled = false;
        distanceFilterEnabled = false;

        // Clear filters
        radioFemale.setChecked(true);
        // The field must match the preselected radio button, because the change listener only
        // fires on an actual change.
        this.genderFilter = "Female";

        // Copies the chosen radio button into genderFilter. It is read only if the gender checkbox
        // is on when OK is pressed.
        myRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Only the two known button ids change the value. Any other id leaves the previous
                // gender in place.
                if (checkedId == R.id.RadioMaleOnFilterDialog)
                {
                    MainChatListFragment.this.genderFilter = "Male";
                }
                else if (checkedId == R.id.RadioFemaleOnFilterDialog)
                {
                    MainChatListFragment.this.genderFilter = "Female";
                }
            }
        });

        // Each checkbox writes its own flag straight into the shared fields. The OK handler reads
        // only the flags, never the checkbox views.
        filterCheckboxName
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            // Enable name filter
                            nameFilterEnabled = true;
                        } else
                            nameFilterEnabled = false;
                    }
                });

        filterCheckboxGender
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            // Enable gender filter
                            genderFilterEnabled = true;
                        } else
                            genderFilterEnabled = false;
                    }
                });

        filterCheckboxAge
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            // Enable age filter
                            ageFilterEnabled = true;
                        } else
                            ageFilterEnabled = false;
                    }
                });

        filterCheckboxDistance
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            // Enable distance filter
                            distanceFilterEnabled = true;
                        } else
                            distanceFilterEnabled = false;
                    }
                });


        // Built but not shown yet, because the OK and Cancel buttons inside the custom view need a
        // reference to filterAlert to dismiss it.
        AlertDialog.Builder build = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        build.setTitle(R.string.FilterPromptAll_Title);
        build.setView(filterDialogView);
        build.setCancelable(true);
        // Declared final so the Cancel listener below can capture it.
        final AlertDialog filterAlert = build.create();

        // Validates the enabled filters in order: name, gender, age, distance. The first missing
        // value shows a toast and returns, leaving the dialog open for correction.
        filterOk.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {

                // With no filter checked, the search would have no criteria, so the user is asked
                // to pick at least one.
                if (!nameFilterEnabled && !genderFilterEnabled && !ageFilterEnabled && !distanceFilterEnabled) {
                    // All filters are disabled.
                    Toast.makeText(getActivity(), getString(R.string.PleaseCheckSearchOptions),
                            Toast.LENGTH_LONG).show();
                    // Returns without dismissing, so the user can tick a box and press OK again.
                    return;
                }

                // Reset the search results list
                searchResults = new CopyOnWriteArrayList<>();

                // Filter by name
                if (nameFilterEnabled) {
                    // Check if name is missing.
                    if (TextUtils.isEmpty(filterNameEditText.getText()
                            .toString().trim())) {
                        // A name that is empty after trimming counts as missing.
                        Toast.makeText(getActivity(),
                                getString(R.string.SearchTextMissingName),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The name is trimmed before sending, so "  an " is sent as "an".
                    searchName = filterNameEditText.getText().toString()
                            .trim();
                } else {
                    searchName = "";
                }

                // Filter by gender
                if (genderFilterEnabled) {
                    // Sends the gender chosen in the radio group, "Male" or "Female". An empty
                    // string means no gender filter.
                    searchGender = MainChatListFragment.this.genderFilter;
                } else {
                    searchGender = "";
                }

                // Filter by age
                if (ageFilterEnabled) {
                    // Check if age is missing.
                    if (TextUtils.isEmpty(filterAgeFromEditText.getText()
                            .toString()) || TextUtils.isEmpty(filterAgeToEditText.getText()
                            .toString())) {
                        Toast.makeText(getActivity(),
                                getString(R.string.SearchTextMissingAge),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ages are sent as the raw text from the fields. Only emptiness is checked
                    // here, not whether the text is numeric.
                    searchAgeFrom = filterAgeFromEditText.getText().toString();
                    searchAgeTo = filterAgeToEditText.getText().toString();

                } else {
                    // Without an age filter the request still sends a range, 18 to 100, rather
                    // than leaving it empty.
                    searchAgeFrom = "18";
                    searchAgeTo = "100";
                }

                //Filter by distance
                if (distanceFilterEnabled) {
                    // Check if distance is missing.
                    if (TextUtils.isEmpty(filterDistanceEditText.getText()
                            .toString())) {
                        // A distance is needed only when its checkbox is on. Otherwise an empty
                        // string is sent.
                        Toast.makeText(getActivity(),
                                getString(R.string.SearchTextMissingDistance),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Sent as typed. The server receives the caller's own coordinates along with
                    // it.
                    searchDistance = filterDistanceEditText.getText()
                            .toString();
                } else {
                    searchDistance = "";
                }


                // The filter dialog stays open while the search runs. Results appear in a separate
                // dialog, or a toast says nothing was found.
                searchRemote(userRegId, userEmail, searchName, searchGender, searchAgeFrom, searchAgeTo, searchDistance, userLatitude, userLongitude);

            }

        });

        // Cancel only dismisses the dialog. The filter flags keep their last values until a filter
        // dialog is opened again.
        filterCancel
                .setOnClickListener(new android.view.View.OnClickListener()

                {

                    @Override
                    public void onClick(android.view.View v) {
                        filterAlert.dismiss();
                    }
                });

        // Shown only after every listener is attached, so no click can reach a button that has no
        // handler yet.
        filterAlert.show();
    }

    /**
     * Posts the search criteria with the caller's regid, email and coordinates. The parameters
     * shadow the fields of the same names, so these values are fixed when the request is built.
     */
    public final void searchRemote(final String userRegId, final String userEmail, final String searchName, final String searchGender, final String searchAgeFrom, final String searchAgeTo, final String searchDistance, final String userLatitude, final String userLongitude) {
        // Display a loader to notify the user that process is in progress
        searchProgressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so it stays up until one of the Volley callbacks dismisses it.
        searchProgressDialog.setTitle(getResources().getString(R.string.searching));
        searchProgressDialog.setMessage(getResources().getString(R.string.CA_waiting));
        searchProgressDialog.setCancelable(false);
        searchProgressDialog.setIndeterminate(true);
        searchProgressDialog.show();

        // Reset the search results list
        searchResults = new CopyOnWriteArrayList<>();

        // An adapter and list view are built here with id 7840 and registered for the context
        // menu. They are never placed in a dialog; the response handler builds its own pair.
        UserListAdapter remotelySearchUsersAdapter = new UserListAdapter(getActivity(),
                R.layout.main_list_item, R.id.textName, searchResults);
        ListView remotelySearchResultsListView = new ListView(getActivity());
        remotelySearchResultsListView.setAdapter(remotelySearchUsersAdapter);
        registerForContextMenu(remotelySearchResultsListView);
        remotelySearchResultsListView.setId(7840);

        // Searching remotely in all online users...
        String url = "https://api.neighborchat.example/gcm_server_php/searchremotelyMod.php";
        // Uses the application context for the request queue. Callbacks arrive on the main thread.
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before parsing, so the spinner closes whether the body turns
                        // out valid or not.
                        if (searchProgressDialog != null)
                            searchProgressDialog.dismiss();
                        try {
                            // The body must be an object shaped {"qsearch": {"qresults": [...]}}.
                            // Any missing key throws, and the catch shows the no-data toast.
                            JSONObject obj = new JSONObject(response);

                            // Nested object access: a "qsearch" key that is missing or not an
                            // object ends up in the same no-data path.
                            JSONObject qsearch = obj.getJSONObject("qsearch");
                            // Now extract the qresults
                            JSONArray qresults = qsearch.getJSONArray("qresults");

                            // Now extract each item in the array
                            for (int n = 0; n < qresults.length(); n++) {
                                // Every field read below is required. A single row missing any key
                                // aborts the whole result set through the catch.
                                JSONObject result = qresults.getJSONObject(n);

                                // One ChatUser per returned row, with the same fields the online
                                // list uses, except sub_status, which this response does not read.
                                ChatUser user = new ChatUser();

                                // Encodes the name to CP1252 bytes and decodes those bytes as
                                // UTF-8. Text that was UTF-8 but read as CP1252 turns back into
                                // the intended characters.
                                user.setName(new String(result.getString("name").getBytes("CP1252"), "UTF-8"));
                                user.setGender(result.getString("gender"));
                                user.setAge(result.getInt("age"));
                                user.setEmail(result.getString("email"));
                                user.setRegId(result.getString("gcm_regid"));
                                user.setLocLong(result.getString("LocLong"));
                                user.setLocLat(result.getString("LocLat"));
                                // Search rows never carry a flag. The empty string is what gets
                                // stored if such a row is saved to favorites.
                                user.setFlag("");
                                user.setAvatar(result.getString("avatar"));
                                user.setRank(result.getString("rank"));
                                user.setActivityLevel(result.getString("activitylevel"));
                                user.setDeviceId(result.getString("device_id"));

                                // Rows are appended in server order, and the dialog shows them in
                                // that order.
                                searchResults.add(user);
                            }

                            // The dialog opens only when at least one row came back. An empty
                            // array gets the no-data toast instead.
                            if (searchResults.size() > 0) {
                                UserListAdapter blockedUsersAdapter = new UserListAdapter(getActivity(),
                                        R.layout.main_list_item, R.id.textName, searchResults);
                                ListView blockedUsersListView = new ListView(getActivity());
                                blockedUsersListView.setAdapter(blockedUsersAdapter);
                                registerForContextMenu(blockedUsersListView);
                                // Id 7840 routes long-presses to the search-results branch of
                                // onCreateContextMenu, whose handlers index into searchResults by
                                // row position.
                                blockedUsersListView.setId(7840);

                                // A plain Dialog whose content is the list view. It is cancelable,
                                // so back or an outside tap closes it.
                                Dialog searchResultsDialog = new Dialog(getActivity());
                                searchResultsDialog.setContentView(blockedUsersListView);
                                searchResultsDialog.setTitle(getResources().getString(R.string.searchResult));
                                searchResultsDialog.setCancelable(true);
                                searchResultsDialog.show();

                                // Tapping a result opens a chat with that user, the same way the
                                // main list does.
                                blockedUsersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                                        // The adapter here holds only ChatUser rows, so the cast
                                        // cannot meet an ad object.
                                        final ChatUser user = (ChatUser) arg0.getItemAtPosition(index);
                                        // Tapping your own entry does nothing, so you cannot open
                                        // a chat with yourself.
                                        if (!user.getEmail().equals(userEmail)) {

                                            SharedPreferences myPrefsend = getActivity().getSharedPreferences(
                                                    "myPref", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = myPrefsend.edit();
                                            editor.putString("nickName", userName);
                                            editor.putString("regid", userRegId);
                                            editor.putString("age", userAge);
                                            editor.putString("gender", userGender);
                                            editor.putString("email", userEmail);
                                            editor.putString("LocLong", userLongitude);
                                            editor.putString("LocLat", userLatitude);
                                            editor.putString("avatar", userAvatar);
                                            editor.putString("rank", userRank);
                                            editor.putString("activitylevel", userActivityLevel);
                                            editor.putString("deviceid", userDeviceId);
                                            editor.apply();

                                            ((MainActivity2) getActivity()).openChatActivity(user.getRegId(), user.getName(), user.getEmail(), user.getAge(), user.getGender(), user.getLocLat(), user.getLocLong(), user.getAvatar(), user.getRank(), user.getActivityLevel(), user.getDeviceId());
                                        }
                                    }
                                });
                            } else {
                                //No Data was found...
                                Toast.makeText(getActivity(), getString(R.string.SearchResultNoData),
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // Malformed JSON, a missing key or a failed charset conversion all end
                            // up as the no-data toast. There is no separate error message.
                            Toast.makeText(getActivity(), getString(R.string.SearchResultNoData),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (searchProgressDialog != null)
                            searchProgressDialog.dismiss();
                        // A network or HTTP error looks the same to the user as an empty search.
                        Toast.makeText(getActivity(), getString(R.string.SearchResultNoData),
                                Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            // Declares the form-encoded UTF-8 content type, so the server reads the posted fields
            // as UTF-8.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // The header value carries the charset along with the content type.
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                // Field names expected by the remote search. The distance and age values go out
                // exactly as collected by showSearchAllDialog.
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("gcm_regid", userRegId);
                parameters.put("email", userEmail);
                parameters.put("remoteName", searchName);
                parameters.put("remoteGender", searchGender);
                parameters.put("remoteAgeFrom", searchAgeFrom);
                parameters.put("remoteAgeTo", searchAgeTo);
                parameters.put("remoteDistance", searchDistance);
                parameters.put("loclat", userLatitude);
                parameters.put("loclong", userLongitude);
                return parameters;
            }
        });
    }


    /**
     * Handles menu selections from ListView context menus, which carry an AdapterContextMenuInfo.
     * It reads rows from listItems by the reported position, so it assumes that list view shows
     * listItems in the same order.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Set by each case from the item's menu info. Menus opened from the RecyclerView do not
        // carry adapter info, which is why they get their own listeners instead.
        AdapterView.AdapterContextMenuInfo info;
        // Handle item selection
        switch (item.getItemId()) {
            // Add to favorites. All exceptions are swallowed, and both outcomes return true to
            // mark the selection as handled.
            case R.id.addtofavmainchatlistcntxtmenu:
                try {
                    // The cast throws ClassCastException if the menu info is of another type, and
                    // the catch below absorbs it.
                    info = (AdapterView.AdapterContextMenuInfo) item
                            .getMenuInfo();
                    // The position indexes listItems, which also contains ads. A position that
                    // falls on an ad makes the instanceof check fail, and nothing happens.
                    Object clickedItem = listItems.get(info.position);
                    // Ads cannot be added to favorites, so only ChatUser entries get through.
                    if (clickedItem instanceof ChatUser) {
                        // Add selected user to favorites db.
                        Cursor c = getActivity().getContentResolver().query(
                                DataProvider.myContactsUri, null,
                                "email=?", new String[]{((ChatUser) clickedItem).getEmail()}, null);
                        // Inserts only when no favorite with this email exists, so email works as
                        // the duplicate key.
                        if (!c.moveToFirst()) {

                            final ContentValues contact = new ContentValues();
                            contact.put("name",
                                    ((ChatUser) clickedItem).getName());
                            contact.put(
                                    "email",
                                    ((ChatUser) clickedItem).getEmail());
                            contact.put("gender",
                                    ((ChatUser) clickedItem).getGender());
                            contact.put("age",
                                    ((ChatUser) clickedItem).getAge());
                            contact.put("gcm_regid",
                                    ((ChatUser) clickedItem).getRegId());
                            contact.put("loclong",
                                    ((ChatUser) clickedItem).getLocLong());
                            contact.put("flag",
                                    ((ChatUser) clickedItem).getFlag());
                            contact.put("loclat",
                                    ((ChatUser) clickedItem).getLocLat());
                            contact.put("avatar",
                                    ((ChatUser) clickedItem).getAvatar());
                            contact.put("rank",
                                    ((ChatUser) clickedItem).getRank());
                            contact.put("activitylevel",
                                    ((ChatUser) clickedItem).getActivityLevel());
                            contact.put("device_id",
                                    ((ChatUser) clickedItem).getDeviceId());
                            getActivity()
                                    .getContentResolver()
                                    .insert(DataProvider.myContactsUri, contact);

                            Toast.makeText(
                                    getActivity(),
                                    ((ChatUser) clickedItem).getName()
                                            + ":"
                                            + getActivity().getResources()
                                            .getString(
                                                    R.string.CA_AddedToFavorites),
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Toast.makeText(
                                    getActivity(),
                                    "("
                                            + ((ChatUser) clickedItem).getName()
                                            + ")"
                                            + getActivity().getResources()
                                            .getString(
                                                    R.string.CA_AlreadyInFavorites),
                                    Toast.LENGTH_LONG).show();
                        }
                        // The cursor is closed here, before returning, on both the insert and the
                        // already-present paths.
                        c.close();
                        // Returns true as soon as a user row was handled.
                        return true;
                    }
                } catch (Exception e) {
                }
                // Also reached after an exception or a non-user row. The selection still counts as
                // handled.
                return true;
            // Blocks the user at this position, with the same request and parameters as the
            // RecyclerView admin menu.
            case R.id.blockmainchatlistcntxtmenu:
                // Read before the try block. An unexpected menu info type here throws out of the
                // method, unlike the favorites case.
                info = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();
                try {
                    // Also taken from listItems, so an ad at this position makes the branch do
                    // nothing.
                    Object clickedItem = listItems.get(info.position);
                    if (clickedItem instanceof ChatUser) {
                        // The fields are copied into final locals so getParams can read them when
                        // Volley sends the request.
                        final String email = ((ChatUser) clickedItem).getEmail();
                        final String regid = ((ChatUser) clickedItem).getRegId();
                        final String name = ((ChatUser) clickedItem).getName();
                        final String deviceid = ((ChatUser) clickedItem).getDeviceId();
                        // Blocking a user
                        blockProgressDialog = new ProgressDialog(getActivity());
                        // The title and message come from string resources, the same ones every
                        // block flow uses.
                        blockProgressDialog.setTitle(R.string.blockingnow);
                        blockProgressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                        blockProgressDialog.setCancelable(true);
                        blockProgressDialog.setIndeterminate(true);
                        blockProgressDialog.show();

                        String url = "https://api.neighborchat.example/gcm_server_php/block_in_rc_deviceid.php";
                        NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        if (blockProgressDialog != null)
                                            blockProgressDialog.dismiss();
                                        if (!TextUtils.isEmpty(response)) {
                                            // Success means the body ends with "success". Any
                                            // other non-empty body opens the error dialog, and an
                                            // empty body shows the retry toast.
                                            if (response.endsWith("success")) {
                                                Toast.makeText(getActivity(), getString(R.string.blockDoneUserRoom) + " " + name, Toast.LENGTH_LONG).show();
                                            } else {
                                                //Catching a block error
                                                AlertDialog.Builder alertbuild = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                                                alertbuild.setMessage(getResources().getString(R.string.blocksomethingWrong)).setTitle(getResources().getString(R.string.blockTitle))
                                                        .setCancelable(false)
                                                        .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                if (dialog != null)
                                                                    try {
                                                                        dialog.dismiss();
                                                                    } catch (Exception e) {
                                                                    }
                                                            }
                                                        });
                                                AlertDialog alert = alertbuild.create();
                                                alert.show();
                                            }
                                        } else {
                                            Toast.makeText(getActivity(), R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (blockProgressDialog != null)
                                            blockProgressDialog.dismiss();
                                        Toast.makeText(getActivity(), R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                    }
                                }
                        ) {
                            @Override
                            public Map<String, String> getParams() {
                                Map<String, String> parameters = new HashMap<String, String>();
                                parameters.put("blockeremail", userEmail);
                                parameters.put("email", email);
                                parameters.put("regid", regid);
                                parameters.put("blockstatus", "1");
                                parameters.put("deviceid", deviceid);
                                return parameters;
                            }
                        });
                        // Returns before the response arrives. The user sees the result later as a
                        // toast or dialog.
                        return true;
                    }
                } catch (Exception e) {
                }
                // Reached for ads and after swallowed exceptions.
                return true;
            // Any other menu item goes to the default Fragment handling.
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds a new list view and an empty list on each call, then starts loading blocked users
     * into them. The dialog appears only when the response has at least one entry.
     */
    public final void initBlockedUsersList() {
        // Initiate list view for blocked users
        blockedUsersListView = new ListView(getActivity());
        // Replaced on every call, so rows from an earlier opening are not kept.
        blockedUsers = new CopyOnWriteArrayList<ChatUser>();

        blockedUsersAdapter = new UserListAdapter(getActivity(),
                R.layout.main_list_item, R.id.textName, blockedUsers);
        blockedUsersListView.setAdapter(blockedUsersAdapter);
        // Id 6840 selects the unblock branch in onCreateContextMenu, which reads rows from
        // blockedUsers by position.
        blockedUsersListView.setId(6840);
        // Only admins get an unblock context menu. This is checked again here, although the
        // options menu already checked it before calling.
        if (adminEmails.contains(userEmail))
            registerForContextMenu(blockedUsersListView);

        // The request is sent after the adapter is attached, so its callback only has to fill the
        // list and notify.
        loadBlockedUsers();

    }

    /**
     * The framework calls onCreateOptionsMenu only after setHasOptionsMenu(true), so without it
     * the refresh, blocked-users, privacy, picture, reward and help items would never appear.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declared in onCreate so the menu exists before the view is built.
        setHasOptionsMenu(true);
    }

    /**
     * Filters only the users already loaded on the current page; nothing is sent to the server.
     * The enabled filters run in the order name, gender, age, distance. The first enabled filter
     * scans listItems, and each later one narrows searchResults.
     */
    public final void showLocalSearchDialog() {
        filterDialogView = getActivity().getLayoutInflater()
                .inflate(R.layout.filter_dialog, null);
        final CheckBox filterCheckboxName = (CheckBox) filterDialogView
                .findViewById(R.id.checkboxName);
        final CheckBox filterCheckboxGender = (CheckBox) filterDialogView
                .findViewById(R.id.checkboxGender);
        final CheckBox filterCheckboxAge = (CheckBox) filterDialogView
                .findViewById(R.id.checkboxAge);
        final CheckBox filterCheckboxDistance = (CheckBox) filterDialogView
                .findViewById(R.id.checkbox_distance);
        final EditText filterNameEditText = (EditText) filterDialogView
                .findViewById(R.id.filter_username_et);

        final RadioGroup myRadioGroup = (RadioGroup) filterDialogView.findViewById(R.id.myRadioGroupGenderOnFilterDialog);
        final RadioButton radioMale = (RadioButton) filterDialogView.findViewById(R.id.RadioMaleOnFilterDialog);
        final RadioButton radioFemale = (RadioButton) filterDialogView.findViewById(R.id.RadioFemaleOnFilterDialog);

        final EditText filterAgeFromEditText = (EditText) filterDialogView
                .findViewById(R.id.filter_age_from_et);
        final EditText filterAgeToEditText = (EditText) filterDialogView
                .findViewById(R.id.filter_age_to_et);
        final EditText filterDistanceEditText = (EditText) filterDialogView
                .findViewById(R.id.filter_distance_et);
        Button filterOk = (Button) filterDialogView
                .findViewById(R.id.buttonSearch);
        Button filterCancel = (Button) filterDialogView
                .findViewById(R.id.buttonCancel);

        // Clears the flags shared with showSearchAllDialog, because the checkboxes in the new view
        // start unchecked.
        nameFilterEnabled = false;
        genderFilterEnabled = false;
        ageFilterEnabled = false;
        distanceFilterEnabled = false;

        // Clear filters
        radioFemale.setChecked(true);
        // Matches the preselected female radio button, so an untouched gender filter searches for
        // "Female".
        this.genderFilter = "Female";

        myRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if (checkedId == R.id.RadioMaleOnFilterDialog)
                {
                    MainChatListFragment.this.genderFilter = "Male";
                }
                else if (checkedId == R.id.RadioFemaleOnFilterDialog)
                {
                    MainChatListFragment.this.genderFilter = "Female";
                }
            }
        });

        filterCheckboxName
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            // Enable name filter
                            nameFilterEnabled = true;
                        } else
                            nameFilterEnabled = false;
                    }
                });

        filterCheckboxGender
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            // Enable gender filter
                            genderFilterEnabled = true;
                        } else
                            genderFilterEnabled = false;
                    }
                });

        filterCheckboxAge
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            // Enable age filter
                            ageFilterEnabled = true;
                        } else
                            ageFilterEnabled = false;
                    }
                });

        filterCheckboxDistance
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {
                            // Enable distance filter
                            distanceFilterEnabled = true;
                        } else
                            distanceFilterEnabled = false;
                    }
                });
        // Uses a different title resource from the search-all dialog but the same layout and
        // validation steps.
        AlertDialog.Builder build = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        build.setTitle(R.string.FilterPrompt_Title);
        build.setView(filterDialogView);
        build.setCancelable(true);

        final AlertDialog filterAlert = build.create();

        // Works through the filters in sequence over in-memory rows. Ad entries in listItems are
        // skipped by the instanceof checks.
        filterOk.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {

                // No filter chosen: ask for one and keep the dialog open.
                if (!nameFilterEnabled && !genderFilterEnabled && !ageFilterEnabled && !distanceFilterEnabled) {
                    // All filters are disabled.
                    Toast.makeText(getActivity(), getString(R.string.PleaseCheckSearchOptions),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Reset the search results list
                searchResults = new CopyOnWriteArrayList<>();

                // Filter by name
                if (nameFilterEnabled) {
                    // Check if name is missing.
                    if (TextUtils.isEmpty(filterNameEditText.getText()
                            .toString().trim())) {
                        Toast.makeText(getActivity(),
                                getString(R.string.SearchTextMissingName),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The first filter scans the whole current page. With an empty page it shows
                    // "no data" and dismisses the dialog, but the handler keeps running.
                    if (listItems.size() > 0) {
                        for (Object item : listItems) {
                            if (item instanceof ChatUser) {
                                ChatUser user = ((ChatUser) item);
                                // A case-sensitive substring match. Searching "an" matches "Dana"
                                // but not "ANNA". The trimmed text is read again for every row.
                                if (user.getName().contains(filterNameEditText.getText().toString().trim()))
                                    searchResults.add(user);
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.NoDataFound),
                                Toast.LENGTH_LONG).show();
                        filterAlert.dismiss();
                    }

                }

                // Filter by gender
                if (genderFilterEnabled) {
                    // Runs after the name filter, so it narrows the existing results. If the name
                    // filter found no one, it reports no data and stops.
                    if (nameFilterEnabled) {
                        if (searchResults.size() > 0) {
                            CopyOnWriteArrayList<ChatUser> tmp = new CopyOnWriteArrayList<>();
                            for (ChatUser user : searchResults) {
                                if (user.getGender().contains(MainChatListFragment.this.genderFilter))
                                    tmp.add(user);
                            }

                            // An empty narrowed set clears the results and stops with a toast,
                            // rather than showing an empty dialog.
                            if (tmp.size() <= 0) {
                                searchResults.clear();
                                Toast.makeText(getActivity(), getString(R.string.SearchResultNoData),
                                        Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                // Replaces the list reference with the filtered copy. Later
                                // filters and the context menus read the new list.
                                searchResults = tmp;
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.SearchResultNoData),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                    } else {
                        // Gender is the first active filter, so it scans listItems directly. Here
                        // "Male" and "Female" are substring checks against each user's gender
                        // text.
                        if (listItems.size() > 0) {
                            for (Object item : listItems) {
                                if (item instanceof ChatUser) {
                                    ChatUser user = ((ChatUser) item);
                                    if (user.getGender().contains(MainChatListFragment.this.genderFilter))
                                        searchResults.add(user);
                                }
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.NoDataFound),
                                    Toast.LENGTH_LONG).show();
                            filterAlert.dismiss();
                        }
                    }

                }

                // Filter by age
                if (ageFilterEnabled) {
                    // Check if age is missing.
                    if (TextUtils.isEmpty(filterAgeFromEditText.getText()
                            .toString())
                            || TextUtils.isEmpty(filterAgeToEditText.getText()
                            .toString())) {
                        Toast.makeText(getActivity(),
                                getString(R.string.SearchTextMissingAge),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // With an earlier filter active, the age range narrows those results.
                    // Otherwise it scans the whole page.
                    if (nameFilterEnabled || genderFilterEnabled) {
                        if (searchResults.size() > 0) {
                            CopyOnWriteArrayList<ChatUser> tmp = new CopyOnWriteArrayList<>();
                            for (ChatUser user : searchResults) {
                                // The range is inclusive. For "20" to "30", ages 20, 25 and 30
                                // pass, and 19 and 31 do not. Both bounds are parsed again for
                                // each user.
                                if (user.getAge() >= Integer.parseInt(filterAgeFromEditText.getText().toString()) && user.getAge() <= Integer.parseInt(filterAgeToEditText.getText().toString()))
                                    tmp.add(user);
                            }

                            if (tmp.size() <= 0) {
                                searchResults.clear();
                                Toast.makeText(getActivity(), getString(R.string.SearchResultNoData),
                                        Toast.LENGTH_LONG).show();
                                return;
                            } else {
                                searchResults = tmp;
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.SearchResultNoData),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                    } else {
                        // Age is the first active filter, so the whole page is scanned with the
                        // same inclusive bounds.
                        if (listItems.size() > 0) {
                            for (Object item : listItems) {
                                if (item instanceof ChatUser) {
                                    ChatUser user = ((ChatUser) item);
                                    // A non-numeric bound makes parseInt throw here. This branch
                                    // has no try block.
                                    if (user.getAge() >= Integer.parseInt(filterAgeFromEditText.getText().toString()) && user.getAge() <= Integer.parseInt(filterAgeToEditText.getText().toString()))
                                        searchResults.add(user);
                                }
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.NoDataFound),
                                    Toast.LENGTH_LONG).show();
                            filterAlert.dismiss();
                        }
                    }
                }

                // Filter by distance
                if (distanceFilterEnabled) {
                    // Check if distance is missing.
                    if (TextUtils.isEmpty(filterDistanceEditText.getText()
                            .toString())) {
                        Toast.makeText(getActivity(),
                                getString(R.string.SearchTextMissingDistance),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Distance narrows the earlier results whenever any of the other three filters
                    // is on.
                    if (nameFilterEnabled || genderFilterEnabled || ageFilterEnabled) {
                        if (searchResults.size() > 0) {

                            CopyOnWriteArrayList<ChatUser> tmp = new CopyOnWriteArrayList<>();

                            // Parsing errors, including a non-numeric distance, fall through to
                            // the catch. It shows the no-GPS toast and dismisses the dialog.
                            try {

                                // Iterates a snapshot of searchResults, so reassigning or clearing
                                // the list during the loop cannot break iteration.
                                for (ChatUser user : searchResults) {
                                    // Returns a kilometre string such as "3.5", or "No GPS" when
                                    // either side has no usable coordinates.
                                    String distance = computeDistanceKm(userLatitude, userLongitude, user.getLocLat(), user.getLocLong());
                                    // Users without coordinates are skipped instead of being
                                    // counted as near or far.
                                    if (distance.equals("No GPS")) {
                                        continue;
                                    } else {
                                        // Keeps users at or within the entered radius. With 10
                                        // entered, 9.99 and 10.0 pass and 10.01 does not.
                                        if (Double.parseDouble(distance) <= Double.parseDouble(filterDistanceEditText.getText().toString()))
                                            tmp.add(user);
                                    }
                                }
                                if (tmp.size() <= 0) {
                                    searchResults.clear();
                                    Toast.makeText(getActivity(), getString(R.string.SearchResultNoDataNoGPS),
                                            Toast.LENGTH_LONG).show();
                                    return;
                                } else {
                                    searchResults = tmp;
                                }

                            } catch (Exception e) {
                                // On any failure in the loop, the user sees the no-GPS message and
                                // the dialog closes.
                                Toast.makeText(getActivity(), getString(R.string.SearchResultNoDataNoGPS),
                                        Toast.LENGTH_LONG).show();
                                filterAlert.dismiss();
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.SearchResultNoData),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                    } else {
                        // Distance is the only filter, so the whole page is scanned.
                        if (listItems.size() > 0) {
                            // Cleared again, because this branch fills searchResults with add()
                            // from an empty start.
                            searchResults.clear();
                            try {
                                for (Object item : listItems) {
                                    if (item instanceof ChatUser) {
                                        String distance = computeDistanceKm(userLatitude, userLongitude, ((ChatUser) item).getLocLat(), ((ChatUser) item).getLocLong());
                                        if (distance.equals("No GPS")) {
                                            continue;
                                        } else if (Double.parseDouble(distance) <= Double.parseDouble(filterDistanceEditText.getText().toString())) {
                                            searchResults.add(((ChatUser) item));
                                        }
                                    }
                                }
                                // No user within range, or no one with a location: report it and
                                // keep the dialog open.
                                if (searchResults.size() == 0) {
                                    Toast.makeText(getActivity(), getString(R.string.SearchResultNoDataNoGPS),
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), getString(R.string.SearchResultNoDataNoGPS),
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.NoDataFound),
                                    Toast.LENGTH_LONG).show();
                            filterAlert.dismiss();
                        }
                    }

                }

                // Shows the final results in a dialog list. The filter dialog stays open behind
                // it.
                if (searchResults.size() > 0) {
                    // Populate the list
                    UserListAdapter searchUserListAdapter = new UserListAdapter(getActivity(),
                            R.layout.main_list_item, R.id.textName, searchResults);
                    ListView searchUsersListView = new ListView(getActivity());
                    searchUsersListView.setAdapter(searchUserListAdapter);
                    registerForContextMenu(searchUsersListView);
                    // Id 7840 gives these rows the search-result context menus, which look up
                    // users in searchResults by position.
                    searchUsersListView.setId(7840);

                    Dialog searchResultsDialog = new Dialog(getActivity());
                    searchResultsDialog.setContentView(searchUsersListView);
                    searchResultsDialog.setTitle(getResources().getString(R.string.searchResult));
                    searchResultsDialog.setCancelable(true);
                    searchResultsDialog.show();

                    searchUsersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                            final ChatUser user = (ChatUser) arg0.getItemAtPosition(index);
                            // As in the remote search, tapping your own entry opens nothing.
                            if (!user.getEmail().equals(userEmail)) {
                                SharedPreferences myPrefsend = getActivity().getSharedPreferences(
                                        "myPref", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = myPrefsend.edit();
                                editor.putString("nickName", userName);
                                editor.putString("regid", userRegId);
                                editor.putString("age", userAge);
                                editor.putString("gender", userGender);
                                editor.putString("email", userEmail);
                                editor.putString("LocLong", userLongitude);
                                editor.putString("LocLat", userLatitude);
                                editor.putString("avatar", userAvatar);
                                editor.putString("rank", userRank);
                                editor.putString("activitylevel", userActivityLevel);
                                editor.putString("deviceid", userDeviceId);
                                editor.apply();

                                ((MainActivity2) getActivity()).openChatActivity(user.getRegId(), user.getName(), user.getEmail(), user.getAge(), user.getGender(), user.getLocLat(), user.getLocLong(), user.getAvatar(), user.getRank(), user.getActivityLevel(), user.getDeviceId());
                            }
                        }
                    });
                } else {
                    Toast.makeText(getActivity(), getString(R.string.SearchResultNoData),
                            Toast.LENGTH_LONG).show();
                    filterAlert.dismiss();
                }
            }

        });

        filterCancel
                .setOnClickListener(new android.view.View.OnClickListener() {

                    @Override
                    public void onClick(android.view.View v) {
                        filterAlert.dismiss();
                    }
                });

        filterAlert.show();
    }

    /**
     * Replaces the offline cache with the users on the current page. Rows are deleted first and
     * then inserted one by one, so after a call the table holds exactly this page. Ads are
     * skipped.
     */
    public final void saveUsersToDatabase() {
        // A null selection deletes every row in the offline table.
        getActivity().getContentResolver().delete(
                DataProvider.contactsOfflineUri, null, null);

        // Save the seen users to the local db
        for (Object item : listItems) {
            // NativeAd entries share listItems and must not be written as contacts.
            if (item instanceof ChatUser) {
                ChatUser user = ((ChatUser) item);

                final ContentValues contact = new ContentValues();
                contact.put("name", user.getName());
                contact.put("email", user.getEmail());
                contact.put("gender", user.getGender());
                contact.put("age", user.getAge());
                contact.put("gcm_regid", user.getRegId());
                contact.put("loclong", user.getLocLong());
                contact.put("flag", user.getFlag());
                contact.put("loclat", user.getLocLat());
                contact.put("avatar", user.getAvatar());
                // Only this cache stores sub_status. loadLocalUsers reads it back.
                contact.put("sub_status", user.getSubStatus());
                contact.put("rank", user.getRank());
                contact.put("activitylevel", user.getActivityLevel());
                contact.put("device_id", user.getDeviceId());

                // One insert per user. A page of 20 users means 20 provider calls on whichever
                // thread is running this method.
                getActivity().getContentResolver().insert(DataProvider.contactsOfflineUri, contact);

            }
        }

    }


    /**
     * The same admin menu resource is inflated for every user. Admin-only actions check
     * adminEmails when they are selected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.fragment_main_list_menu_admin, menu);
    }

    /**
     * Dispatches the fragment's options menu. Each handled item returns true, and anything else
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Refresh reloads the current page on a worker thread, because loadPageLocked can block
        // until an earlier load finishes.
        if (id == R.id.action_refresh_fr) {

            // The stored currentpage is reused, so refresh keeps the user on the same page.
            new Thread() {
                public void run() {
                    loadPageLocked(true);
                }
            }.start();

            return true;
        } else if (id == R.id.action_blockeduseres_mainChatList_fr) {
            // Only admins see the blocked list. Right after start, before loadAdminEmails answers,
            // admins also get the refusal toast.
            if (adminEmails.contains(userEmail)) {
                initBlockedUsersList();
            } else {
                Toast.makeText(getActivity(), R.string.adminuseonly, Toast.LENGTH_LONG).show();
            }
            return true;
        } else if (id == R.id.action_PrivacyPolicy_mainChatList_fr) {
            // The privacy policy address comes from a string resource and opens in whatever app
            // handles ACTION_VIEW for it.
            Uri uri = Uri.parse(getResources().getString(R.string.PrivacyPolicyURL));
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } else if (id == R.id.action_ProfilePic_mainChatList_fr) {
            startActivity(new Intent(getActivity(), ProfilePictureManager.class));
            return true;
        } else if (id == R.id.action_rewardvid_mainChatList_fr) {
            // Asks for confirmation before showing a rewarded ad. Earning the reward credits one
            // broadcast.
            AlertDialog.Builder Exi = new AlertDialog.Builder(hostActivity, R.style.MyDialogTheme);
            Exi.setMessage(R.string.earnOneBroadcast).setTitle(getResources().getString(R.string.rewardedadtitle))
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.seeAd), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // A null ad means it is still loading, failed to load or was already
                            // used. The else branch shows a toast and starts a new load.
                            if (rewardedAd != null) {
                                Activity activityContext = getActivity();
                                rewardedAd.show(activityContext, new OnUserEarnedRewardListener() {
                                    @Override
                                    public void onUserEarnedReward(RewardItem rewardItem) {
                                        // Handle the reward.
                                        int rewardAmount = rewardItem.getAmount();
                                        String rewardType = rewardItem.getType();
                                        // Credits exactly one bulk, whatever the reward amount.
                                        // The amount and type are sent only for the server's
                                        // record. Passing null as the message means no dialog
                                        // appears after the credit.
                                        addBulks(1, "RewardedAd", String.valueOf(rewardAmount), rewardType, null);
                                        Toast.makeText(getActivity(), getString(R.string.rewardBulkMessage), Toast.LENGTH_LONG).show();
                                    }
                                });
                            } else {
                                // Tells the user no ad is ready, then requests another, so a later
                                // tap may succeed.
                                Toast.makeText(getActivity(), R.string.sorryNoRewardedAd, Toast.LENGTH_LONG).show();
                                // Sets rewardedAd to null and loads again. The new ad arrives
                                // through the load callback.
                                loadRewardedAd();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            alertDialog = Exi.create();
            alertDialog.show();
            return true;
        } else if (id == R.id.action_help_mainChatList_fr) {
            Intent intent = new Intent(getActivity(), HelpActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds nothing beyond the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Dismisses every dialog this class tracks by field, so none outlives the activity window, and
     * then unregisters the broadcast receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // One try wraps everything, so the first exception skips the remaining steps.
        try {
            // Always dismiss all dialogs before leaving to prevent window leaking
            if (blockedLoadDialog != null && blockedLoadDialog.isShowing()) {
                // Each dialog is dismissed only while showing and is then set to null. onDestroy
                // itself does not touch dialogs that were already closed.
                blockedLoadDialog.dismiss();
                blockedLoadDialog = null;
            }
            if (blockProgressDialog != null && blockProgressDialog.isShowing()) {
                blockProgressDialog.dismiss();
                blockProgressDialog = null;
            }
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
                alertDialog = null;
            }
            if (searchProgressDialog != null && searchProgressDialog.isShowing()) {
                searchProgressDialog.dismiss();
                searchProgressDialog = null;
            }
            // The receiver is registered only after onActivityCreated passes its connection check.
            // If it never got that far, unregisterReceiver throws IllegalArgumentException, which
            // the catch absorbs.
            getActivity().unregisterReceiver(incomingMessageReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on every return to the fragment: the ban check and the text color reload both happen
     * here, not only at start.
     */
    @Override
    public void onResume() {
        super.onResume();
        // A locally stored ban flag opens a dialog that cannot be cancelled and whose OK finishes
        // the activity.
        checkGlobalBlock();
        // Picks up a color changed in settings, so the next broadcast uses it.
        loadChatTextColor();
    }

    // Credits bulk messages to the user's account on the server
    public void addBulks(int noOfBulks, String originalJson, String rewardAmount, String rewardType, final String msgToDisplay) {
        // Credits noOfBulks broadcasts to userEmail on the server. The plain-text reply is the new
        // total, which updates bulksView, and msgToDisplay, if not null, is then shown.
        String url = "https://api.neighborchat.example/gcm_server_php/AddBulks.php";
        // Method 1 is Volley's POST constant, the same as Request.Method.POST used elsewhere.
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(new StringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A reply that is not an integer counts as a failure and shows the retry
                        // message.
                        try {
                            // The reply is the new total, not the amount added. A reply of "7"
                            // shows 7 after the ":" separator.
                            int bulksAdded = Integer.parseInt(response);
                            bulksView.setText(getActivity().getResources().getString(R.string.textView_bulks_you_have) + ":" + String.valueOf(bulksAdded));
                            // The reward flow passes null, so only callers that pass a message see
                            // a dialog after the credit.
                            if (msgToDisplay != null)
                                showMessageDialog(msgToDisplay);
                        } catch (Exception e) {
                            showMessageDialog(getString(R.string.pleaseTryAgain));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley already calls back on the main thread, so the extra runOnUiThread
                        // only re-posts the dialog.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessageDialog(getString(R.string.pleaseTryAgain));
                            }
                        });
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                // The request sends the caller's email, the count, the app version, a fixed
                // package name and the reward details supplied by the caller.
                Map<String, String> parameters = new HashMap<>();
                parameters.put("sub_email", userEmail);
                parameters.put("NoOfBulks", String.valueOf(noOfBulks));
                parameters.put("versionCode", String.valueOf(appVersionCode));
                // The package name is sent as a literal string, not read from the context.
                parameters.put("packageName", "com.demo.randomneighborchatEnglish");
                parameters.put("originalJson", originalJson);
                parameters.put("rewardAmount", rewardAmount);
                parameters.put("rewardType", rewardType);
                return parameters;
            }
        });

    }

    // The method that displays the popup.
    public void showMessageDialog(String message) {
        // A one-button message dialog. The OK button has a null listener, so pressing it only
        // closes the dialog.
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
        bld.setMessage(message);
        bld.setNeutralButton(getString(R.string.OK), null);
        bld.create().show();
    }

    // Reads the user's bulk credit; broadcasts if any is left, otherwise opens the purchase screen
    public final void checkBulksAndBroadcast() {
        // Check internet connection
        connectionChecker = new RoomManager((Activity) hostActivity);
        // Gets the current credit from the server before opening the broadcast dialog. If the
        // device is offline, it shows the connection alert and stops.
        if (!connectionChecker.isConnected()) {
            dialogHelper.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.Alrt_ConnectionError_Header), getActivity().getResources().getString(R.string.Alrt_ConnectionError), false);
            return;
        }
        // Not cancelable, so the user waits until a Volley callback dismisses it.
        sendProgressDialog = new ProgressDialog(hostActivity);
        sendProgressDialog.setTitle(getActivity().getResources().getString(R.string.SyncInProgress_PD));
        sendProgressDialog.setMessage(getActivity().getResources().getString(R.string.br_DialogSendingPleaseWait));
        sendProgressDialog.setCancelable(false);
        sendProgressDialog.setIndeterminate(true);
        sendProgressDialog.show();
        // The request sends only sub_email. The reply is the credit count as plain text.
        String url = "https://api.neighborchat.example/gcm_server_php/getBulks.php";
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(new StringRequest(1, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (sendProgressDialog != null && sendProgressDialog.isShowing()) {
                            sendProgressDialog.dismiss();
                        }
                        try {
                            // A reply that is not an integer, such as an error page, shows the
                            // retry toast, and neither dialog opens.
                            int bulks = Integer.parseInt(response);
                            bulksView.setText(getActivity().getResources().getString(R.string.textView_bulks_you_have) + ":" + Integer.toString(bulks));
                            // At least one credit opens the broadcast dialog. Zero or a negative
                            // number opens the purchase screen.
                            if (bulks > 0) {
                                showBroadcastDialog();
                            } else {
                                openBulkPurchaseScreen();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (sendProgressDialog != null && sendProgressDialog.isShowing()) {
                            sendProgressDialog.dismiss();
                        }
                        Toast.makeText(getActivity(), R.string.pleaseTryAgain, Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("sub_email", userEmail);
                return parameters;
            }
        });
    }

    /**
     * Collects a message and a target group, then saves the message to the local broadcast table
     * to get a row id. It posts the message with that id and deletes the local row if the server
     * does not confirm.
     */
    public final void showBroadcastDialog() {
        // The option order defines broadcastCategory: 0 means all, 1 females, 2 males.
        final CharSequence options[] = new CharSequence[]{getActivity().getResources().getString(R.string.br_ToAll), getActivity().getResources().getString(R.string.br_ToFemales), getActivity().getResources().getString(R.string.br_ToMales)};
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);

        // Recreated each time, so it opens empty. getParams reads this same field when Volley
        // sends the request.
        broadcastInput = new EditText(getActivity());
        broadcastInput.setHint(getActivity().getResources().getString(R.string.br_textHint));
        // parseColor throws on a badly formed color string. The catch leaves the EditText with its
        // default text color.
        try {
            broadcastInput.setTextColor(Color.parseColor(chatTextColor));
        } catch (Exception e) {
            //Use default (changes nothing)..
        }
        // The dialog shows option 0 as selected, but broadcastCategory changes only when an option
        // is tapped.
        dialog.setTitle(R.string.br_DialogHeader).setView(
                broadcastInput).setSingleChoiceItems(options, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // `which` is the tapped option's index in the options array.
                        broadcastCategory = which;
                    }
                })
                .setPositiveButton(R.string.br_PositiveButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // Only the trimmed text is checked for emptiness, so a message of
                                // only spaces is rejected.
                                String originalBroadcastContent = broadcastInput.getText().toString().trim();
                                if (!originalBroadcastContent.equals("") && !broadcastInput.getText().toString().equals(null)) {
                                    // The bad-word check runs on the trimmed text. A positive
                                    // match shows an alert and sends nothing.
                                    if (!AppUtils.containsBadWord(getActivity(), broadcastInput.getText().toString().trim())) {
                                        //Broadcast the message
                                        sendProgressDialog = new ProgressDialog(
                                                hostActivity);
                                        sendProgressDialog.setTitle(getActivity().getResources()
                                                .getString(R.string.br_DialogSending));
                                        sendProgressDialog.setMessage(getActivity().getResources()
                                                .getString(R.string.br_DialogSendingPleaseWait));
                                        sendProgressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
                                        sendProgressDialog.setIndeterminate(true);
                                        // Not cancelable, so it stays until a Volley callback
                                        // dismisses it.
                                        sendProgressDialog.show();

                                        //Save broadcast locally to get the broadcast ID generated
                                        ContentValues savedBroadcastData = new ContentValues();
                                        // Stores the untrimmed text. The server request below also
                                        // sends the untrimmed text.
                                        savedBroadcastData.put("broadcastcontent", broadcastInput.getText().toString());
                                        // insert returns the URI of the new row, whose last path
                                        // segment is the id sent to the server as broadcastID.
                                        Uri saveBroadCastResult = getActivity().getContentResolver().insert(DataProvider.broadcastMsgsUri, savedBroadcastData);
                                        // Stays empty if the insert returned null or the URI does
                                        // not start with the expected prefix. An empty id is then
                                        // sent, and it is also what a failed send deletes by.
                                        String broadCastId = "";
                                        if (saveBroadCastResult != null) {
                                            String broadCastStrUri = saveBroadCastResult.toString();
                                            // The broadcast ID is the last path segment of the inserted row
                                            if (broadCastStrUri.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/broadcastmsgs/")) {
                                                // The prefix checked above is 72 characters long, so
                                                // substring(72) keeps only what follows it. For
                                                // ".../broadcastmsgs/15" the id becomes "15".
                                                broadCastId = broadCastStrUri.substring(72);
                                            }
                                        }
                                        // Copied into a final local so both the callbacks and
                                        // getParams can capture it.
                                        final String finalBroadCastId = broadCastId;

                                        String urlBroadcastMine = "https://api.neighborchat.example/gcm_server_php/broadcastWithID_volM.php";

                                        String url = urlBroadcastMine;
                                        // Posts the broadcast. Callbacks arrive on the main
                                        // thread, where they dismiss the dialog and update the UI.
                                        NetworkSingleton.getInstance(getActivity()).getRequestQueue().add(new StringRequest(1, url,
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        if (sendProgressDialog != null)
                                                            sendProgressDialog.dismiss();
                                                        // An empty body dismisses the spinner and does
                                                        // nothing else. No toast is shown, and the local row
                                                        // is kept.
                                                        if (!TextUtils.isEmpty(response)) {
                                                            try {
                                                                //Validating our response either fail or success
                                                                JSONObject obj = new JSONObject(response);
                                                                // Extract the string value
                                                                String result = obj.getString("qstatus");
                                                                // Success requires the "qstatus" value to end with
                                                                // "success". Any other value deletes the saved local
                                                                // copy so it does not look sent.
                                                                if (result.endsWith("success")) {
                                                                    final Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.br_broadcastDoneToast, Toast.LENGTH_SHORT);
                                                                    toast.show();
                                                                    try {
                                                                        // The credit is optional in the reply. If it is
                                                                        // missing, the label keeps its old value. Unlike
                                                                        // other updates, no ":" is put between the text and
                                                                        // the number.
                                                                        bulksView.setText(getActivity().getResources().getString(R.string.textView_bulks_you_have) + String.valueOf(obj.getInt("BULK_CREDIT")));
                                                                    } catch (Exception e) {
                                                                        //No worries...
                                                                    }
                                                                    // Counts the broadcast toward the interstitial ad
                                                                    // threshold. It runs only on confirmed success.
                                                                    onBroadcastSent();

                                                                } else {
                                                                    //remove the broadcast locally
                                                                    final Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.br_broadcastFailed, Toast.LENGTH_SHORT);
                                                                    // Deletes the row inserted for this broadcast,
                                                                    // matched by the id taken from its URI.
                                                                    getActivity().getContentResolver()
                                                                            .delete(DataProvider.broadcastMsgsUri, "_id = ? ", new String[]{finalBroadCastId});
                                                                    toast.show();
                                                                }
                                                            } catch (Exception e) {
                                                                //remove the broadcast locally
                                                                final Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.br_broadcastFailed, Toast.LENGTH_SHORT);
                                                                // Unparsable JSON or a missing "qstatus" is handled
                                                                // like a reported failure: delete the local copy and
                                                                // show a toast.
                                                                getActivity().getContentResolver()
                                                                        .delete(DataProvider.broadcastMsgsUri, "_id = ? ", new String[]{finalBroadCastId});
                                                                toast.show();
                                                            }
                                                        }
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        if (sendProgressDialog != null)
                                                            sendProgressDialog.dismiss();
                                                        //remove the broadcast locally
                                                        final Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.br_broadcastFailed, Toast.LENGTH_SHORT);
                                                        // A network error also deletes the local copy, so
                                                        // only broadcasts the server confirmed remain
                                                        // stored.
                                                        getActivity().getContentResolver()
                                                                .delete(DataProvider.broadcastMsgsUri, "_id = ? ", new String[]{finalBroadCastId});
                                                        toast.show();
                                                    }
                                                }
                                        ) {
                                            @Override
                                            public Map<String, String> getParams() {
                                                // Volley builds the form body when it sends the
                                                // request. Every field, including the message text
                                                // and category, is read at that moment.
                                                Map<String, String> parameters = new HashMap<String, String>();
                                                parameters.put("fromEmail", userEmail);
                                                // Sends the current text of the input field,
                                                // untrimmed.
                                                parameters.put("msg", broadcastInput.getText().toString());
                                                parameters.put("callerName", userName);
                                                parameters.put("callerGender", userGender);
                                                parameters.put("callerAge", userAge);
                                                parameters.put("callerRegID", userRegId);
                                                parameters.put("callerAvatar", userAvatar);
                                                // The chosen category index, 0, 1 or 2, sent as a
                                                // string.
                                                parameters.put("toCategory", "" + broadcastCategory);
                                                // Links the server copy to the local row id. It is
                                                // empty when the local save gave no usable URI.
                                                parameters.put("broadcastID", finalBroadCastId);
                                                parameters.put("versionCode", String.valueOf(appVersionCode));
                                                parameters.put("rank", userRank);
                                                parameters.put("activitylevel", userActivityLevel);
                                                parameters.put("deviceid", userDeviceId);
                                                // The "#rrggbb" string last loaded by
                                                // loadChatTextColor.
                                                parameters.put("textColor", chatTextColor);
                                                parameters.put("packageName", "com.demo.randomneighborchatEnglish");
                                                return parameters;
                                            }
                                        });

                                    } else {
                                        // Nothing is saved or sent when a bad word is found.
                                        dialogHelper.showAlertDialog(getActivity(),
                                                getString(R.string.badWord),
                                                getString(R.string.badwordDetected),
                                                false);
                                    }

                                } else {
                                    // Shown for empty or whitespace-only input. The broadcast
                                    // dialog closes anyway, as with any positive-button click.
                                    CharSequence text = getActivity().getResources()
                                            .getString(R.string.br_ContentEmpty);
                                    int duration = Toast.LENGTH_LONG;

                                    Toast toast = Toast.makeText(getActivity(), text, duration);
                                    toast.show();
                                }
                            }
                        }).setNegativeButton(R.string.br_NegativeButton,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int select) {
                        dialog.dismiss();
                    }
                });
        // No reference is kept to this dialog, so onDestroy does not dismiss it.
        dialog.create().show();
    }

    /**
     * Passes control to MainActivity2, which owns the purchase flow. This fragment keeps no state
     * about it.
     */
    public final void openBulkPurchaseScreen() {
        ((MainActivity2) getActivity()).showBulkPurchaseDialog();
    }

    // Counts sent broadcasts and shows an interstitial ad after enough of them
    public final void onBroadcastSent() {
        // Sets MainActivity2.lastScreenType to 0 on every confirmed broadcast, even when ads are
        // off.
        MainActivity2.lastScreenType = 0;
        // Users with the "noads" subscription skip the whole counting block.
        subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);
        if (!subscriptionPrefs.getBoolean("noads", false)) {
            SharedPreferences interstitialPrefs = getActivity().getSharedPreferences("interstitialAdBroadcast", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = interstitialPrefs.edit();
            // The count persists across launches. For example, a stored 2 becomes 3 and is saved.
            long broadcastCount = interstitialPrefs.getLong("myBroadcastCount", 0L) + 1L;
            editor.putLong("myBroadcastCount", broadcastCount);
            // Once the count reaches the threshold from GCMIntentService, an ad is shown if one is
            // ready, and the count restarts at 0. With no ad ready, nothing is loaded here, and
            // the count keeps growing until an ad is ready when a broadcast is sent.
            if (broadcastCount >= GCMIntentService.cleanRoomNotifyDefault) {
                if (MainActivity2.interstitialAd != null) {
                    // Reset only when an ad is actually shown, so each shown ad needs a new run of
                    // broadcasts.
                    editor.putLong("myBroadcastCount", 0L);
                    MainActivity2.interstitialAd.show(getActivity());
                }
            } else if (MainActivity2.interstitialAd == null) {
                ((MainActivity2) getActivity()).loadInterstitialAd();
            }
            // A single apply() commits both the increment and any reset.
            editor.apply();
        }
    }

    /**
     * Shows the ban dialog if the stored "globalblk" flag is set. The flag is only read here;
     * setting it happens elsewhere.
     */
    public final void checkGlobalBlock() {
        // Any exception, for example when the fragment is detached, is ignored, and the user
        // carries on unblocked.
        try {
            globalBlockPrefs = getActivity().getSharedPreferences(
                    "globalblkf", Context.MODE_PRIVATE);
            // Defaults to false, so a missing preference means not banned.
            boolean globalBlocked = globalBlockPrefs.getBoolean(
                    "globalblk", false);
            if (globalBlocked) {
                TextView myTextView = new TextView(hostActivity);
                final SpannableString s = new SpannableString(
                        hostActivity.getText(R.string.youBannedMessage));
                // Turns email addresses in the message into links, and LinkMovementMethod makes
                // them tappable inside the dialog.
                Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
                myTextView.setText(s);
                myTextView.setMovementMethod(LinkMovementMethod.getInstance());
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(hostActivity, R.style.MyDialogTheme);
                alertBuilder.setView(myTextView).setTitle(getResources().getString(R.string.youBanned)).setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The only way out of this dialog finishes the host activity,
                                // because it cannot be cancelled.
                                getActivity().finish();
                            }
                        });

                alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        } catch (Exception e) {
            //No problem
        }
    }

    /**
     * Rebuilds the list from the offline table that saveUsersToDatabase fills, and shows the
     * stored page numbers without a network call.
     */
    public final void loadLocalUsers() {
        // Any failure, including a bad age value, goes to the catch. The catch still requests ads,
        // with a count of 0.
        try {
            // Clear the list
            listItems.clear();

            // Page numbers come from preferences, so the label matches the page that was last
            // loaded online.
            SharedPreferences paginationsh = getActivity().getSharedPreferences("paginationsh", Context.MODE_PRIVATE);
            int currentPage = paginationsh.getInt("currentpage", 1);
            int totalPages = paginationsh.getInt("totalpages", 1);

            updatePageLabel(Integer.toString(currentPage),
                    Integer.toString(totalPages));

            // A null cursor skips the fill and the ad request, and the spinner keeps spinning.
            Cursor cursor = getActivity().getContentResolver().query(DataProvider.contactsOfflineUri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ChatUser user = new ChatUser();

                        // Reads the columns saveUsersToDatabase writes. A missing column gives
                        // index -1, and the getString call then throws into the catch.
                        user.setName(cursor.getString(cursor.getColumnIndex("name")));
                        user.setGender(cursor.getString(cursor.getColumnIndex("gender")));
                        // Age is read as a string and parsed, so a non-numeric value aborts the
                        // whole load.
                        user.setAge(Integer.parseInt(cursor.getString(cursor.getColumnIndex("age"))));
                        user.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                        user.setRegId(cursor.getString(cursor.getColumnIndex("gcm_regid")));
                        user.setLocLat(cursor.getString(cursor.getColumnIndex("loclat")));
                        user.setLocLong(cursor.getString(cursor.getColumnIndex("loclong")));
                        user.setFlag("");
                        user.setAvatar(cursor.getString(cursor.getColumnIndex("avatar")));
                        user.setSubStatus(cursor.getString(cursor.getColumnIndex("sub_status")));
                        user.setRank(cursor.getString(cursor.getColumnIndex("rank")));
                        user.setActivityLevel(cursor.getString(cursor.getColumnIndex("activitylevel")));
                        user.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));

                        // Rows are added in the cursor's order.
                        listItems.add(user);

                    } while (cursor.moveToNext());
                }

                cursor.close();
                // The spinner is hidden only when the cursor was non-null.
                loadingProgressBar.setVisibility(android.view.View.GONE);
                listAdapter.notifyDataSetChanged();
                // Counts the entries now in listItems before ads are requested, because
                // requestNativeAds sizes its request from this.
                totalItemCount = listItems.size();
                requestNativeAds();
            }
        } catch (Exception e) {
            //No local data is found...
            totalItemCount = 0;
            // With zero items, requestNativeAds still asks for one ad on the first request.
            requestNativeAds();
        }
    }

    /**
     * Derives adsEnabled from stored consent: always true outside the EEA, otherwise the stored
     * personalized-ads choice. Both default to true, so no stored answer means personalized ads.
     */
    public final void readAdConsent() {
        final SharedPreferences consentPreferences = getActivity().getSharedPreferences("sharedprefads", Context.MODE_PRIVATE);

        // Missing means outside the EEA, so personalized ads stay on unless this flag was stored
        // as false.
        boolean notInEEA = consentPreferences.getBoolean("notInEEA", true);
        if (notInEEA) {
            adsEnabled = true;
        } else {
            // Get consent for showing personalized ads to EEA/EU region guests
            boolean personalizedAds = consentPreferences.getBoolean("personalizedAds", true);
            // For EEA users, a stored false sends requests with the "npa" extra. requestNativeAds
            // checks adsEnabled and loadRewardedAd checks nonPersonalizedAds.
            adsEnabled = personalizedAds;
        }
        // Kept as the inverse of adsEnabled, so the rewarded and native ad paths agree.
        nonPersonalizedAds = !adsEnabled;
    }

    /**
     * Builds "<current> <ofPage> <total>". For page 2 of 5 that is "2", the ofPage string, then
     * "5".
     */
    public final void updatePageLabel(String currentPage, String totalPages) {
        // Reads the string through getActivity(), so this fails if called while detached.
        currentPageView.setText(currentPage + " " + getActivity().getString(R.string.ofPage) + " " + totalPages);
    }

    /**
     * The "searchinalllist" subscription flag picks server search over all online users; without
     * it, only the loaded page is searched.
     */
    public final void showSearchDialog() {
        SharedPreferences global_setting = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);
        // Defaults to false, so without the subscription flag the local dialog is used.
        boolean isSearchAll = global_setting.getBoolean("searchinalllist", false);
        if (isSearchAll) {
            showSearchAllDialog();
        } else {
            showLocalSearchDialog();
        }
    }

    /**
     * Great-circle distance in kilometres rounded to at most two decimals, returned as text, or
     * "No GPS". It uses the spherical law of cosines, then degrees to nautical miles, statute
     * miles and kilometres.
     */
    public final String computeDistanceKm(String latitude, String longitude, String latitude2, String longitude2) {
        double theta;
        double dist;
        // Stays "No GPS" when either point is exactly (0, 0) or any coordinate fails to parse.
        String result = "No GPS";
        try {
            // A point counts as unknown only when both its latitude and longitude are 0.0. (0, 5)
            // is a valid point.
            if ((Double.parseDouble(latitude) != 0.0 || Double.parseDouble(longitude) != 0.0)
                    && (Double.parseDouble(latitude2) != 0.0 || Double.parseDouble(longitude2) != 0.0)) {
                // theta is the longitude difference in degrees. For (0, 1) and (0, 2) it is -1.
                theta = Double.parseDouble(longitude) - Double.parseDouble(longitude2);
                // cos(d) = sin φ1 sin φ2 + cos φ1 cos φ2 cos Δλ. For the example, with both
                // latitudes 0, this gives cos(1°).
                dist = Math.sin(toRadians(Double.parseDouble(latitude))) * Math.sin(toRadians(Double.parseDouble(latitude2))) + Math.cos(toRadians(Double.parseDouble(latitude))) * Math.cos(toRadians(Double.parseDouble(latitude2))) * Math.cos(toRadians(theta));
                // acos turns it back into the central angle in radians: 1° is about 0.017453.
                dist = Math.acos(dist);
                // Converted to degrees for the mile conversion: 1.0 in the example.
                dist = toDegrees(dist);
                // One degree of arc is 60 nautical miles, and 1.1515 converts those to statute
                // miles: 1° gives 69.09 miles.
                dist = dist * 60 * 1.1515;
                // 1.609344 km per statute mile: 69.09 miles gives about 111.1896 km.
                dist = dist * 1.609344; //KM
                // "#.##" with US symbols always writes "." as the decimal point, so Double.valueOf
                // can parse the text in any locale. 111.1896 becomes "111.19".
                DecimalFormat formatter = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
                // Parsing and printing again drops trailing zeros: 3.50 becomes "3.5", and a whole
                // 4 becomes "4.0".
                result = Double.toString(Double.valueOf(formatter.format(dist)));
            }
        } catch (Exception e) {
            // A null or non-numeric coordinate gives "No GPS". Callers skip such users.
            result = "No GPS";
        }
        return result;
    }

    /**
     * Degrees to radians, the same as Math.toRadians. For example, 180 gives π.
     */
    public final double toRadians(double dec) {
        return (dec * Math.PI) / 180;
    }

    /**
     * Radians to degrees, the same as Math.toDegrees. For example, π gives 180.
     */
    public final double toDegrees(double rad) {
        return (rad * 180) / Math.PI;
    }

    /**
     * Asks the server for the users blocked by userEmail and fills blockedUsers. It shows them in
     * a dialog using the list view prepared by initBlockedUsersList, so that method must run
     * first.
     */
    public final void loadBlockedUsers() {
        // Reset the blocked users list
        blockedUsers.clear();
        // Clears the adapter right away, so no old rows are shown while the request runs.
        blockedUsersAdapter.notifyDataSetChanged();

        // Not cancelable, so it stays until a Volley callback dismisses it.
        blockedLoadDialog = new ProgressDialog(getActivity());
        blockedLoadDialog.setTitle(getResources().getString(R.string.gettingblockedtitile));
        blockedLoadDialog.setMessage(getResources().getString(R.string.CA_waiting));
        blockedLoadDialog.setCancelable(false);
        blockedLoadDialog.setIndeterminate(true);
        blockedLoadDialog.show();

        // Posts only blocker_id, the caller's email.
        String url = "https://api.neighborchat.example/gcm_server_php/getblockedmembersdevidratMod.php";
        // Callbacks arrive on the main thread, so the adapter and dialog calls below run directly.
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Clear the dialog window
                        if (blockedLoadDialog != null)
                            blockedLoadDialog.dismiss();
                        // The body must be shaped {"blockedusers": {"qstatus": ..., "qresults":
                        // [...]}}. Anything else goes to the catch and shows the retry toast.
                        try {
                            JSONObject obj = new JSONObject(response);

                            // The status and rows are both inside this nested object.
                            JSONObject blockedusers = obj.getJSONObject("blockedusers");

                            // Extract the string value
                            String result = blockedusers.getString("qstatus");
                            // Needs an exact "success", unlike the block requests, which only
                            // check the suffix.
                            if (result.equals("success")) {
                                // Now extract the qresults
                                JSONArray qresults = blockedusers.getJSONArray("qresults");

                                // Now extract each item in the array
                                for (int n = 0; n < qresults.length(); n++) {
                                    // Every key read below is required. A missing key aborts the
                                    // whole list.
                                    JSONObject userJson = qresults.getJSONObject(n);

                                    ChatUser user = new ChatUser();

                                    // The same CP1252-to-UTF-8 re-decoding as the other lists,
                                    // applied to the name.
                                    user.setName(new String(userJson.getString("name").getBytes(
                                            "CP1252"), "UTF-8"));
                                    user.setGender(userJson.getString("gender"));
                                    user.setAge(userJson.getInt("age"));
                                    user.setEmail(userJson.getString("email"));
                                    user.setRegId(userJson.getString("gcm_regid"));
                                    // The name of whoever set the block goes into subStatus,
                                    // because ChatUser has no field for it.
                                    user.setSubStatus(new String(userJson.getString("blockername").getBytes(
                                            "CP1252"), "UTF-8"));
                                    user.setAvatar(userJson.getString("avatar"));
                                    user.setRank(userJson.getString("rank"));
                                    user.setActivityLevel(userJson.getString("activitylevel"));
                                    user.setDeviceId(userJson.getString("device_id"));

                                    // No location is read, so these rows have no coordinates.
                                    blockedUsers.add(user);
                                }

                                // Notifies before choosing between the empty-list alert and the
                                // dialog.
                                blockedUsersAdapter.notifyDataSetChanged();

                                // In practice only the size-zero test can be true; the string
                                // tests are never empty.
                                if (blockedUsers.size() == 0 || ("" + blockedUsers.size()).equals("")
                                        || TextUtils.isEmpty("" + blockedUsers.size())) {
                                    // Show an alert to notify no blocked users found
                                    dialogHelper.showAlertDialog(getActivity(),
                                            getResources().getString(R.string.menu_blocked_users),
                                            getResources().getString(R.string.noBlockedUsers), false);
                                } else {
                                    // Uses the list view built in initBlockedUsersList. It carries
                                    // id 6840 and, for admins, the context-menu registration.
                                    Dialog blockedUsersDialog = new Dialog(getActivity());
                                    blockedUsersDialog.setContentView(blockedUsersListView);
                                    blockedUsersDialog.setTitle(getResources().getString(R.string.menu_blocked_users));
                                    blockedUsersDialog.setCancelable(true);
                                    blockedUsersDialog.show();

                                    //Called when a blocked user is clicked.
                                    blockedUsersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                        public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                                            // The adapter holds only ChatUser rows.
                                            ChatUser user = (ChatUser) arg0.getItemAtPosition(index);
                                            // Your own entry is ignored, so no chat with yourself
                                            // opens.
                                            if (!user.getEmail().equals(userEmail)) {

                                                // Unlike the other lists, this starts
                                                // ChatActivityFragment directly with intent extras
                                                // instead of going through
                                                // MainActivity2.openChatActivity.
                                                Intent intent = new Intent(
                                                        getActivity(),
                                                        ChatActivityFragment.class);
                                                SharedPreferences myPrefsend = getActivity().getSharedPreferences(
                                                        "myPref", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = myPrefsend.edit();
                                                editor.putString("nickName", userName);
                                                editor.putString("regid", userRegId);
                                                editor.putString("age", userAge);
                                                editor.putString("gender", userGender);
                                                editor.putString("email", userEmail);
                                                editor.putString("LocLong", userLongitude);
                                                editor.putString("LocLat", userLatitude);
                                                editor.putString("avatar", userAvatar);
                                                editor.putString("rank", userRank);
                                                editor.putString("activitylevel", userActivityLevel);
                                                editor.putString("deviceid", userDeviceId);
                                                editor.apply();

                                                // The peer's details go in as extras with lowercase
                                                // keys. Age is turned into a string below.
                                                intent.putExtra("regid", user.getRegId());
                                                intent.putExtra("name", user.getName());
                                                intent.putExtra("email", user.getEmail());
                                                // Age goes in as a String extra, because it is
                                                // concatenated with "".
                                                intent.putExtra("age", "" + user.getAge());
                                                intent.putExtra("gender", user.getGender());
                                                intent.putExtra("loclat", user.getLocLat());
                                                intent.putExtra("loclong", user.getLocLong());
                                                intent.putExtra("avatar", user.getAvatar());
                                                intent.putExtra("rank", user.getRank());
                                                intent.putExtra("activitylevel", user.getActivityLevel());
                                                intent.putExtra("deviceid", user.getDeviceId());
                                                // Started from the fragment, so the framework
                                                // handles it as a fragment startActivity call.
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                }
                            } else {
                                // A non-"success" status shows the same retry toast as a parse
                                // error.
                                Toast.makeText(getActivity(), R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Clear the dialog window
                        if (blockedLoadDialog != null)
                            blockedLoadDialog.dismiss();
                        Toast.makeText(getActivity(), R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                // The server looks up blocks by the blocker's email only.
                parameters.put("blocker_id", userEmail);
                return parameters;
            }
        });
    }

    /**
     * Refills adminEmails from the server. The request runs asynchronously and the list only grows
     * as the reply is parsed. Any error leaves it empty, and everyone is then treated as a regular
     * user.
     */
    public final void loadAdminEmails() {
        // Clears and reuses an existing list, so references captured elsewhere stay valid.
        if (adminEmails != null)
            adminEmails.clear();
        else
            adminEmails = new CopyOnWriteArrayList<>();

        // Posts only the caller's email. The reply holds the admin list under
        // chatactivityinitials.publicadmins.
        String url = "https://api.neighborchat.example/gcm_server_php/get_chatactivity_initializations.php";

        NetworkSingleton.getInstance(getActivity()).getRequestQueue().add(new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // An empty reply is skipped, and adminEmails stays empty.
                        if (response.length() > 0) {
                            try {
                                JSONObject obj = new JSONObject(response);
                                JSONObject chatinitialsobj = obj.getJSONObject("chatactivityinitials");
                                JSONArray admins = chatinitialsobj.getJSONArray("publicadmins");
                                for (int i = 0; i < admins.length(); i++) {
                                    JSONObject admin = admins.getJSONObject(i);
                                    // Emails are re-decoded from CP1252 bytes as UTF-8, like
                                    // names, before being compared with userEmail.
                                    adminEmails.add(new String(admin.getString("email").getBytes("CP1252"), "UTF-8"));
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Failures are silent. The app keeps running with no admins known.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("email", userEmail);
                return parameters;
            }
        });
    }

    /**
     * Routes context menus by list-view id: 6840 is the blocked list (unblock), 7840 search
     * results (favorite, or favorite and block for admins), 8840 gets no menu. Any other view gets
     * a menu whose selection is handled by onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Blocked list: item 0 sends the block request with blockstatus "0", which unblocks the
        // user.
        if (v.getId() == 6840) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.blocked_members_menu, menu);
            menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    try {
                        // A ListView context menu carries AdapterContextMenuInfo, whose position
                        // indexes blockedUsers.
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                                .getMenuInfo();
                        // blockedUsers must still match the list on screen. loadBlockedUsers
                        // clears it, so reopening the blocked list while this menu is open would
                        // shift positions.
                        final String email = blockedUsers.get(info.position).getEmail();
                        final String blockname = blockedUsers.get(info.position).getName();
                        final String regid = blockedUsers.get(info.position).getRegId();
                        final String deviceid = blockedUsers.get(info.position).getDeviceId();

                        // Unblocking a user (same request with blockstatus zero)
                        blockProgressDialog = new ProgressDialog(getActivity());
                        // Reuses the "blocking" title even though this request unblocks.
                        blockProgressDialog.setTitle(R.string.blockingnow);
                        blockProgressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                        blockProgressDialog.setCancelable(true);
                        blockProgressDialog.setIndeterminate(true);
                        blockProgressDialog.show();

                        String url = "https://api.neighborchat.example/gcm_server_php/block_in_rc_deviceid.php";
                        NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        if (blockProgressDialog != null)
                                            blockProgressDialog.dismiss();
                                        if (!TextUtils.isEmpty(response)) {
                                            // Success is a body ending with "success". Other
                                            // outcomes show a generic error toast, not a dialog.
                                            if (response.endsWith("success")) {
                                                Toast.makeText(getActivity(), getString(R.string.UnblockDoneUserRoom) + " " + blockname, Toast.LENGTH_LONG).show();
                                            } else {
                                                //something's wrong
                                                Toast.makeText(hostActivity, R.string.errorOccurs, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(hostActivity, R.string.errorOccurs, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (blockProgressDialog != null)
                                            blockProgressDialog.dismiss();
                                        Toast.makeText(hostActivity, R.string.errorOccurs, Toast.LENGTH_LONG).show();
                                    }
                                }
                        ) {
                            @Override
                            public Map<String, String> getParams() {
                                Map<String, String> parameters = new HashMap<String, String>();
                                parameters.put("blockeremail", userEmail);
                                parameters.put("email", email);
                                parameters.put("regid", regid);
                                // "0" reverses a block made with "1" through the same endpoint.
                                parameters.put("blockstatus", "0");
                                parameters.put("deviceid", deviceid);
                                return parameters;
                            }
                        });
                    } catch (Exception e) {
                    }
                    return false;
                }
            });
        } else if (v.getId() == 7840) {
            // Search results: admins get favorite and block, and others get favorite only. Both
            // look up the user in searchResults by the row position.
            if (adminEmails.contains(userEmail)) {
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.mainchatlistadmincontextmenu, menu);
                // Item 0 adds the chosen search result to favorites, unless a row with that email
                // already exists.
                menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                                    .getMenuInfo();
                            // Add selected user to favorites db.
                            Cursor c = getActivity().getContentResolver().query(DataProvider.myContactsUri, null,
                                    "email=?", new String[]{searchResults.get(info.position).getEmail()}, null);
                            // Inserts only when the email is not already stored.
                            if (!c.moveToFirst()) {
                                final ContentValues contact = new ContentValues();
                                contact.put("name", searchResults.get(info.position).getName());
                                contact.put("email", searchResults.get(info.position).getEmail());
                                contact.put("gender", searchResults.get(info.position).getGender());
                                contact.put("age", searchResults.get(info.position).getAge());
                                contact.put("gcm_regid", searchResults.get(info.position).getRegId());
                                contact.put("loclong", searchResults.get(info.position).getLocLong());
                                contact.put("flag", searchResults.get(info.position).getFlag());
                                contact.put("loclat", searchResults.get(info.position).getLocLat());
                                contact.put("avatar", searchResults.get(info.position).getAvatar());
                                contact.put("rank", searchResults.get(info.position).getRank());
                                contact.put("activitylevel", searchResults.get(info.position).getActivityLevel());
                                contact.put("device_id", searchResults.get(info.position).getDeviceId());
                                getActivity().getContentResolver().insert(DataProvider.myContactsUri, contact);
                                Toast.makeText(getActivity(), searchResults.get(info.position).getName() + ":" + getActivity().getResources().getString(R.string.CA_AddedToFavorites), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), "(" + searchResults.get(info.position).getName() + ")" + getActivity().getResources().getString(R.string.CA_AlreadyInFavorites), Toast.LENGTH_LONG).show();
                            }
                            c.close();
                        } catch (Exception e) {
                        }
                        return true;
                    }
                });

                // Item 1 blocks the chosen search result with the same parameters as every other
                // block flow.
                menu.getItem(1).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Blocking a user
                        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                                .getMenuInfo();
                        // Positions come from the dialog's list, which shows searchResults, so
                        // indexing searchResults finds the same user.
                        final String email = searchResults.get(info.position).getEmail();
                        final String regid = searchResults.get(info.position).getRegId();
                        final String name = searchResults.get(info.position).getName();
                        final String deviceid = searchResults.get(info.position).getDeviceId();
                        blockProgressDialog = new ProgressDialog(getActivity());
                        blockProgressDialog.setTitle(R.string.blockingnow);
                        blockProgressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                        blockProgressDialog.setCancelable(true);
                        blockProgressDialog.setIndeterminate(true);
                        blockProgressDialog.show();

                        String url = "https://api.neighborchat.example/gcm_server_php/block_in_rc_deviceid.php";
                        NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        if (blockProgressDialog != null)
                                            blockProgressDialog.dismiss();
                                        if (!TextUtils.isEmpty(response)) {
                                            if (response.endsWith("success")) {
                                                Toast.makeText(hostActivity, getString(R.string.blockDoneUserRoom) + " " + name, Toast.LENGTH_LONG).show();
                                            } else {
                                                //Catching a block error
                                                AlertDialog.Builder alertbuild = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                                                alertbuild.setMessage(getResources().getString(R.string.blocksomethingWrong)).setTitle(getResources().getString(R.string.blockTitle))
                                                        .setCancelable(false)
                                                        .setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                if (dialog != null)
                                                                    try {
                                                                        dialog.dismiss();
                                                                    } catch (Exception e) {
                                                                    }
                                                            }
                                                        });
                                                AlertDialog alert = alertbuild.create();
                                                alert.show();
                                            }
                                        } else {
                                            Toast.makeText(getActivity(), R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (blockProgressDialog != null)
                                            blockProgressDialog.dismiss();
                                        Toast.makeText(getActivity(), R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
                                    }
                                }
                        ) {
                            @Override
                            public Map<String, String> getParams() {
                                Map<String, String> parameters = new HashMap<String, String>();
                                parameters.put("blockeremail", userEmail);
                                parameters.put("email", email);
                                parameters.put("regid", regid);
                                parameters.put("blockstatus", "1");
                                parameters.put("deviceid", deviceid);
                                return parameters;
                            }
                        });
                        // End of blocking code
                        return true;
                    }
                });
            } else {
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.mainchatlistaddfavcontextmenu, menu);
                // Non-admin search results offer only favorites, with the same duplicate check by
                // email.
                menu.getItem(0).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        try {
                            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                                    .getMenuInfo();
                            // Add selected user to favorites db.
                            Cursor c = getActivity().getContentResolver().query(DataProvider.myContactsUri, null,
                                    "email=?", new String[]{searchResults.get(info.position).getEmail()}, null);
                            if (!c.moveToFirst()) {
                                final ContentValues contact = new ContentValues();
                                contact.put("name", searchResults.get(info.position).getName());
                                contact.put("email", searchResults.get(info.position).getEmail());
                                contact.put("gender", searchResults.get(info.position).getGender());
                                contact.put("age", searchResults.get(info.position).getAge());
                                contact.put("gcm_regid", searchResults.get(info.position).getRegId());
                                contact.put("loclong", searchResults.get(info.position).getLocLong());
                                contact.put("flag", searchResults.get(info.position).getFlag());
                                contact.put("loclat", searchResults.get(info.position).getLocLat());
                                contact.put("avatar", searchResults.get(info.position).getAvatar());
                                contact.put("rank", searchResults.get(info.position).getRank());
                                contact.put("activitylevel", searchResults.get(info.position).getActivityLevel());
                                contact.put("device_id", searchResults.get(info.position).getDeviceId());
                                getActivity().getContentResolver().insert(DataProvider.myContactsUri, contact);
                                Toast.makeText(getActivity(), searchResults.get(info.position).getName() + ":" + getActivity().getResources().getString(R.string.CA_AddedToFavorites), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), "(" + searchResults.get(info.position).getName() + ")" + getActivity().getResources().getString(R.string.CA_AlreadyInFavorites), Toast.LENGTH_LONG).show();
                            }
                            c.close();
                        } catch (Exception e) {
                        }
                        return true;
                    }
                });
            }
        } else if (v.getId() == 8840) {
            // Views with id 8840 get no context menu at all.
            return;
        } else {
            // Other registered views get a menu with no listeners attached here.
            // onContextItemSelected handles the selection by menu item id.
            if (adminEmails.contains(userEmail)) {
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.mainchatlistadmincontextmenu, menu);
            } else {
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.mainchatlistaddfavcontextmenu, menu);
            }
        }
    }

    /**
     * Loads the stored page from the server into listItems. It is called from loadPageLocked on a
     * worker thread, after isLoading was set. Both Volley callbacks call releaseLoading, so each
     * started load ends exactly once.
     */
    public final void loadOnlineUsers() {

        // Normally already set in onActivityCreated. This only guards against a load reaching here
        // before that.
        if (listItems == null)
            listItems = new CopyOnWriteArrayList<>();
        // Clearing items from the listview
        getActivity().runOnUiThread(new Runnable() {
            // Clearing and notifying are posted to the UI thread because this method runs on a
            // worker thread. That way the adapter only sees changes on the main thread.
            @Override
            public void run() {
                // The list is cleared here, so the previous page disappears as soon as the load
                // starts.
                listItems.clear();
                listAdapter.notifyDataSetChanged();
                loadingProgressBar.setVisibility(android.view.View.VISIBLE);
            }
        });

        // The page is read from preferences, where every page-move method writes before loading.
        // getParams sends this field when Volley sends the request.
        currentPage = getActivity().getSharedPreferences("paginationsh", Context.MODE_PRIVATE).getInt("currentpage", 1);

        String url = "https://api.neighborchat.example/gcm_server_php/getOnLineWithDeviceIDMod.php";
        // Volley posts these callbacks on the main thread. The runOnUiThread calls inside them
        // only re-post work there.
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The body must be {"onlinesubs": {"totalPages", "currentpage",
                            // "onlineusers": [...]}}. A parse error shows the no-users alert.
                            JSONObject obj = new JSONObject(response);

                            // The page numbers and rows are all inside this object.
                            JSONObject onlinesubs = obj.getJSONObject("onlinesubs");

                            // Extract the pagination info
                            totalPages = Integer.valueOf(onlinesubs.getString("totalPages"));
                            // The server's page numbers replace the requested ones, so a request
                            // past the end comes back corrected.
                            currentPage = Integer.valueOf(onlinesubs.getString("currentpage"));

                            // Now extract the qresults
                            JSONArray qresults = onlinesubs.getJSONArray("onlineusers");

                            // Saves the page numbers so paging and offline mode can pick them up.
                            // If that fails, page 1 of 1 is stored instead.
                            try {
                                // Saving the two values with separate apply() calls has the same
                                // final result as one combined edit.
                                SharedPreferences paginationsh = getActivity().getSharedPreferences(
                                        "paginationsh", Context.MODE_PRIVATE);
                                //Saving on Shared preferences to load when the app is restored...:
                                paginationsh.edit()
                                        .putInt("totalpages", totalPages)
                                        .apply();
                                paginationsh.edit()
                                        .putInt("currentpage", currentPage)
                                        .apply();
                                // Shows the page numbers the server returned.
                                updatePageLabel(String.valueOf(currentPage), String.valueOf(totalPages));
                            } catch (Exception e) {

                                // If saving fails, it falls back to page 1 of 1 so the stored
                                // state stays consistent.
                                SharedPreferences paginationsh = getActivity().getSharedPreferences(
                                        "paginationsh", Context.MODE_PRIVATE);

                                paginationsh.edit()
                                        .putInt("totalpages", 1)
                                        .apply();
                                paginationsh.edit()
                                        .putInt("currentpage", 1)
                                        .apply();
                                // The label matches the fallback values just stored.
                                updatePageLabel("1", "1");
                            }

                            // Now extract each item in the array
                            for (int n = 0; n < qresults.length(); n++) {
                                // Every key read below is required. A row missing one aborts the
                                // page through the outer catch.
                                JSONObject result = qresults.getJSONObject(n);

                                ChatUser user = new ChatUser();

                                // Re-decodes the name by taking its CP1252 bytes and reading them
                                // as UTF-8, as in the other lists.
                                user.setName(new String(result.getString("name").getBytes(
                                        "CP1252"), "UTF-8"));
                                user.setGender(result.getString("gender"));
                                user.setAge(result.getInt("age"));
                                user.setEmail(result.getString("email"));
                                user.setRegId(result.getString("gcm_regid"));
                                user.setLocLong(result.getString("LocLong"));
                                user.setLocLat(result.getString("LocLat"));
                                user.setFlag("");
                                user.setAvatar(result.getString("avatar"));
                                // sub_status is decoded the same way and is saved to the offline
                                // cache.
                                user.setSubStatus(new String(result.getString("sub_status").getBytes(
                                        "CP1252"), "UTF-8"));
                                user.setRank(result.getString("rank"));
                                user.setActivityLevel(result.getString("activitylevel"));
                                user.setDeviceId(result.getString("device_id"));
                                // Rows are appended in server order to the list the adapter shows.
                                listItems.add(user);
                            }

                            // The adapter is notified, and the count is taken before ads are
                            // requested. requestNativeAds sizes its request from totalItemCount.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // One full notify covers every row added above.
                                    listAdapter.notifyDataSetChanged();
                                    loadingProgressBar.setVisibility(android.view.View.GONE);
                                    // Counts only users at this point, because ads are inserted
                                    // later by insertNativeAds.
                                    totalItemCount = listItems.size();
                                    requestNativeAds();
                                }
                            });

                            // An empty page shows the no-users alert instead of overwriting the
                            // offline cache. In practice only the size-zero test can be true; the
                            // string tests are never empty.
                            if (listItems.size() == 0 || ("" + listItems.size()).equals("")
                                    || TextUtils.isEmpty("" + listItems.size())) {
                                //No users were found
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Show an alert to notify the user that no other users found
                                        dialogHelper.showAlertDialog(getActivity(), getResources().getString(R.string.Alrt_NoUsers),
                                                getResources().getString(R.string.Alrt_NoUsers_Message), false);
                                    }
                                });
                            } else {
                                // Stores the page offline. It runs on the main thread, one
                                // provider insert per user.
                                saveUsersToDatabase();
                            }

                        } catch (final Exception e) {
                            // Any parse failure hides the spinner and shows the same no-users
                            // alert as an empty page.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingProgressBar.setVisibility(android.view.View.GONE);
                                    // Show an alert to notify the user that no other users found
                                    dialogHelper.showAlertDialog(getActivity(), getResources().getString(R.string.Alrt_NoUsers),
                                            getResources().getString(R.string.Alrt_NoUsers_Message), false);
                                }
                            });

                        }
                        // Releases the lock after either the success or the parse-error path, so
                        // the next waiting page move can start.
                        releaseLoading();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure still requests ads, with a count of 0. That gives a
                        // first-time request of one ad.
                        totalItemCount = 0;
                        // Runs before the lock is released and the alert is shown.
                        requestNativeAds();
                        // Released here as well, so a failed request cannot leave later page moves
                        // waiting.
                        releaseLoading();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingProgressBar.setVisibility(android.view.View.GONE);
                                // Show an alert to notify the user that no other users found
                                dialogHelper.showAlertDialog(getActivity(), getResources().getString(R.string.Alrt_NoUsers),
                                        getResources().getString(R.string.Alrt_NoUsers_Message), false);
                            }
                        });
                    }
                }
        ) {
            // Declares a form-encoded UTF-8 body, so the parameters below are read with that
            // charset.
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                return headers;
            }

            @Override
            public Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("gcm_regid", userRegId);
                parameters.put("email", userEmail);
                // currentPage is sent as text, for example "3".
                parameters.put("page", String.valueOf(currentPage));
                return parameters;
            }
        });
    }

    /**
     * Requires a connection. It then sets the stored page to 1 on a worker thread and reloads.
     */
    public final void goToFirstPage() {
        // Check internet connection
        connectionChecker = new RoomManager(hostActivity);
        // Offline, this returns before changing any page state.
        if (!connectionChecker.isConnected()) {
            dialogHelper.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.Alrt_ConnectionError_Header), getActivity().getResources().getString(R.string.Alrt_ConnectionError), false);
            return;
        }

        // A worker thread, because loadPageLocked may block waiting for an earlier load.
        new Thread() {
            public void run() {
                // Reset to the first page
                SharedPreferences paginationsh = getActivity().getSharedPreferences("paginationsh", Context.MODE_PRIVATE);
                // Page 1 is the first page in this 1-based numbering.
                currentPage = 1;
                // Written before loading, because loadOnlineUsers reads the page from preferences.
                paginationsh.edit().putInt("currentpage", currentPage).apply();

                // Call refresh
                loadPageLocked(true);
            }
        }.start();
    }

    /**
     * Requires a connection. It then jumps to the stored total on a worker thread and reloads.
     */
    public final void goToLastPage() {
        // Check internet connection
        connectionChecker = new RoomManager(hostActivity);
        if (!connectionChecker.isConnected()) {
            dialogHelper.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.Alrt_ConnectionError_Header), getActivity().getResources().getString(R.string.Alrt_ConnectionError), false);
            return;
        }

        // Runs off the main thread, like every other page move.
        new Thread() {
            public void run() {

                // The total is whatever the last successful load stored, and 1 if nothing was
                // stored yet.
                SharedPreferences paginationsh = getActivity().getSharedPreferences("paginationsh", Context.MODE_PRIVATE);

                // Jump to the last page
                currentPage = paginationsh.getInt("totalpages", 1);

                // Persisted so loadOnlineUsers requests this page.
                paginationsh.edit().putInt("currentpage", currentPage).apply();

                // call last page
                loadPageLocked(true);
            }
        }.start();
    }

    /**
     * Builds the native ad loader unless "noads" is set. Loading only starts when requestNativeAds
     * asks. When ads are removed, nativeAdLoader stays null, and requestNativeAds returns early
     * before using it.
     */
    public final void loadAds() {

        // The same subscription preferences and "noads" key are read by requestNativeAds and
        // onBroadcastSent.
        subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);
        boolean hasPaidForAdsRemoval = subscriptionPrefs.getBoolean("noads", false);
        // Only users without the ad-removal purchase get a loader.
        if (!hasPaidForAdsRemoval) {
            // Native ad loading mechanism
            AdLoader.Builder nativeAdBuilder = new AdLoader.Builder(getActivity(), getString(R.string.mainchatlist_nativead))
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
                            // Ads pile up in nativeAds as they arrive, and this code never clears
                            // the list.
                            nativeAds.add(unifiedNativeAd);
                            // Insert the ads once the loader has finished
                            if (!nativeAdLoader.isLoading()) {
                                // A multi-ad request calls back once per ad. Inserting only once
                                // isLoading() is false puts the whole batch into the list
                                // together.
                                insertNativeAds();
                            }

                        }

                    })
                    .withAdListener(new com.google.android.gms.ads.AdListener() {

                        // A failed load still inserts whatever ads did arrive, once the loader has
                        // finished.
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                            // Insert the ads loaded so far once the loader has finished
                            if (!nativeAdLoader.isLoading()) {
                                // When nothing loaded, insertNativeAds returns at once because
                                // nativeAds is empty.
                                insertNativeAds();
                            }

                        }
                    });
            // Must exist before requestNativeAds, which dereferences it without a null check.
            nativeAdLoader = nativeAdBuilder.build();
        }
    }

    // Ads Settings
    public final void insertNativeAds() {

        // Inserts loaded ads into listItems at evenly spaced positions, then refreshes the
        // adapter. With no ads loaded yet it does nothing.
        if (!(nativeAds.size() > 0))
            return;

        // Errors during insertion are swallowed, and the list keeps whatever was inserted before
        // the failure.
        try {
            // Calculate Ad Batch Size
            int adBatch = (totalItemCount / adBatchSize);
            // At least one ad slot, even for lists shorter than adBatchSize. With 3 items, 3 / 5 =
            // 0 is raised to 1.
            adBatch = adBatch == 0 ? 1 : adBatch;

            // Records how many ads exist now, so the next requestNativeAds asks only for the
            // difference.
            insertedAdCount = nativeAds.size();

            // The first ad always goes at the top of the list.
            int adIndex = 0;
            // Items between ads when every loaded ad is used. For example, 23 items and 4 ads give
            // 5.
            int itemsCountRatio = (totalItemCount / nativeAds.size());

            // With more ads than slots, spacing is based on the slot count. For example, 23 items,
            // 4 slots and 6 ads give 23 / 4 = 5.
            if (nativeAds.size() > adBatch) {
                // Integer division, so the last gap may be longer than the others.
                itemsCountRatio = (totalItemCount / adBatch);
            }

            // Ads are spread out when there are more items than ads, or at least 10 items and 2
            // ads. Otherwise a single ad goes at the top.
            if ((totalItemCount > 0 && totalItemCount > nativeAds.size()) || (totalItemCount >= 10 && nativeAds.size() >= 2)) {
                // Spread the ads over the list
                int adCounter = 0;

                for (NativeAd ad : nativeAds) {
                    adCounter++;

                    // Inserting at adIndex shifts later items down. Stepping by ratio + 1
                    // therefore leaves ratio users after each ad: with ratio 5 the ads land at 0,
                    // 6, 12 and 18.
                    listItems.add(adIndex, ad);

                    // The next index counts the ad just inserted, hence the + 1.
                    adIndex += (itemsCountRatio + 1);

                    // Stops after adBatch ads. For 23 items that is 4 ads, even if more are
                    // loaded.
                    if (adCounter >= adBatch)
                        break;
                }
            } else {
                // Add one native ad to the first Item
                for (NativeAd ad : nativeAds) {
                    // Only the first ad is used, at index 0. The loop exists just to take the
                    // first element.
                    listItems.add(adIndex, ad);
                    break;
                }
            }
            // A single full notify after all insertions.
            refreshList();
        } catch (Exception ignored) {
        }
    }

    /**
     * Works out how many ads the current list needs, one per adBatchSize entries, minus those
     * already inserted. It then loads them, or reinserts existing ads when none are needed.
     * totalItemCount must be set before calling.
     */
    public final void requestNativeAds() {
        // Requesting ads only if they were not removed
        subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);
        // When ads were removed, the method does nothing.
        boolean hasPaidForAdsRemoval = subscriptionPrefs.getBoolean("noads", false);
        if (!hasPaidForAdsRemoval) {
            // Calculate needed request ads
            int neededAds = ((int) Math.ceil((double) (totalItemCount) / (double) adBatchSize) - insertedAdCount);

            // Needed ads are ceil(totalItemCount / adBatchSize) minus insertedAdCount. For
            // example, 23 items and none inserted give ceil(4.6) = 5, and 23 items with 4 inserted
            // give 1.
            adCount = neededAds;

            // The first request always asks for at least one ad, even for an empty list where the
            // need is 0.
            if (!adsRequested) {
                // Request at least one ad the first time
                if (adCount == 0 || adCount < 0)
                    adCount = 1;

            } else {

                // If nothing to request or minus request
                if (adCount <= 0) {
                    // Refresh Items and Add new ads
                    insertNativeAds();
                    return;
                }
            }

            // Set before the loader check, so later calls use the reinsertion rule even if this
            // call returns early.
            adsRequested = true;

            // A load already running will insert its ads when it finishes, so a second request is
            // not started.
            if (nativeAdLoader.isLoading())
                return;

            // adsEnabled comes from readAdConsent. False sends the non-personalized extra.
            if (adsEnabled) {
                // A single ad uses loadAd; more use loadAds with the computed count.
                if (adCount == 1) {
                    nativeAdLoader.loadAd(new AdRequest.Builder().build());
                } else {
                    nativeAdLoader.loadAds(new AdRequest.Builder().build(), adCount);
                }
            } else {
                // The "npa" extra with value "1" asks the mobile ads SDK for non-personalized ads,
                // here for users who declined personalized ads.
                Bundle extras = new Bundle();
                // The same extra is added in loadRewardedAd when nonPersonalizedAds is true.
                extras.putString("npa", "1");
                // requesting for non-personalized ads (RESTRICTED USER)
                if (adCount == 1) {
                    nativeAdLoader.loadAd(
                            new AdRequest.Builder()
                                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
                } else {
                    nativeAdLoader.loadAds(
                            new AdRequest.Builder()
                                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build(), adCount);
                }
            }
        }
    }

    /**
     * Refreshes every row after ads are inserted. It reads listItems through the adapter.
     */
    public final void refreshList() {
        // A full data-set change, so the RecyclerView rebinds every row.
        listAdapter.notifyDataSetChanged();
    }


    /**
     * Drops any current rewarded ad and starts loading a new one. The result arrives in the load
     * callback, so rewardedAd stays null until then.
     */
    public final void loadRewardedAd() {
        // Cleared first, so the options menu reports "no ad" during the load instead of showing a
        // stale ad.
        rewardedAd = null;
        AdRequest adRequest;

        // Uses the consent choice from readAdConsent. This ad is loaded after readAdConsent has
        // run.
        if (nonPersonalizedAds) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
        // The ad unit id comes from a string resource. Failure only leaves rewardedAd null.
        RewardedAd.load(getActivity(), getString(R.string.rewarded_vid_ad_unit_id),
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        rewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        // Kept in the field that the options menu checks before showing.
                        rewardedAd = ad;
                        // The full-screen callback nulls the ad when it shows, fails or is
                        // dismissed, so each ad is shown at most once. Only dismissal preloads the
                        // next one.
                        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Drop the used ad and preload the next one
                                rewardedAd = null;
                                // Preloads the next ad as soon as the user closes the current one.
                                loadRewardedAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Called when fullscreen content failed to show.
                                rewardedAd = null;
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Make sure to set your reference to null so you don't
                                // show it a second time.
                                rewardedAd = null;
                            }
                        });
                    }
                });
    }

    // ---------- Chat Text Color -------------
    public final void loadChatTextColor() {
        // Any failure, for example while detached, falls back to gray "#808080".
        try {
            // Reads the color that SettingsActivity stores under its chatTextColorKey, as an int.
            // The color resource is the default.
            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Masking with 0x00ffffff drops the alpha byte, and "%06x" pads to six hex digits. For
            // example, 0xFF808080 becomes "#808080" and 0xFF0000FF becomes "#0000ff".
            chatTextColor = String.format("#%06x", appPreferences.getInt(SettingsActivity.chatTextColorKey, getResources().getColor(R.color.defaultChatTextColor)) & 0x00ffffff);
        } catch (Exception e) {
            // The same gray as the field's initial value.
            chatTextColor = "#808080";//gray by default
        }
    }

    /**
     * Requires a connection. It then steps the stored page forward on a worker thread and reloads.
     */
    public final void goToNextPage() {
        // Check internet connection
        connectionChecker = new RoomManager(hostActivity);
        // Offline, it shows the alert and changes nothing.
        if (!connectionChecker.isConnected()) {
            dialogHelper.showAlertDialog(getActivity(), getActivity().getResources().getString(R.string.Alrt_ConnectionError_Header), getActivity().getResources().getString(R.string.Alrt_ConnectionError), false);
            return;
        }

        // A worker thread, because loadPageLocked can block.
        new Thread() {
            public void run() {
                // Load the previously saved page
                SharedPreferences paginationsh = getActivity().getSharedPreferences("paginationsh", Context.MODE_PRIVATE);
                // Reads both numbers from preferences. Before any load they default to page 1 of
                // 1.
                currentPage = paginationsh.getInt("currentpage", 1);
                totalPages = paginationsh.getInt("totalpages", 1);
                // Wraps past the last page. With page 4 of 4, it becomes 5, which is more than 4,
                // so it becomes 1. With 1 of 1 it stays 1.
                if (++currentPage > totalPages)
                    currentPage = 1;

                // Written before loading, because loadOnlineUsers reads the page from preferences.
                paginationsh.edit().putInt("currentpage", currentPage).apply();

                // Call next page
                loadPageLocked(true);
            }
        }.start();
    }

}
