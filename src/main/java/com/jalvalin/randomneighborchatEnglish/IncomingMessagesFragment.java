/*
 * Shows received messages from the local content provider in a RecyclerView, newest first, with
 * native ads mixed in unless the "noads" subscription flag is set. loadMessages rebuilds the
 * shared messages list on resume, on each broadcast and after clearing, then sets messageCount and
 * calls requestAds. requestAds asks the AdLoader for about one ad per pageSize messages, and the
 * loader's callbacks call insertNativeAds once the batch finishes, which splices ads into the same
 * list and refreshes the adapter. The AdLoader must be built in loadNativeAds before the first
 * loadMessages, since requestAds calls it directly.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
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

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AppUtils;
import unnamed.NewMessageItem;
import unnamed.UiBlocker;

/*
 * This Fragment displays the received messages.
 */
public class IncomingMessagesFragment extends Fragment {

    public static String searchQuery;
    /**
     * Copy-on-write lets the adapter iterate a snapshot while loadMessages or the ad callbacks
     * change the list.
     */
    public CopyOnWriteArrayList<Object> messages; // contains the new messages (and native ads) to be displayed

    public SharedPreferences subscriptionPrefs, profilePrefs;
    public ChatListAdapter adapter;
    public Activity activity;
    /**
     * Shared static parser for stored timestamps; onCreate pins it to UTC, so every instance
     * parses database times as UTC.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Index 0 formats a date only and index 1 a time only, both in the device's default locale;
     * formatDate picks between them.
     */
    public static final DateFormat[] displayDateFormats = {
            DateFormat.getDateInstance(),
            DateFormat.getTimeInstance()
    };
    /**
     * Set once in onCreate; formatDate compares against this day, so it is not advanced if the
     * fragment lives past midnight.
     */
    public Date currentDate;
    public Calendar calendar;

    /**
     * pageSize is how many messages one ad slot covers; nativeAdCount records how many ads had
     * loaded at the last insertion, and requestAds subtracts it to ask only for the shortfall.
     */
    public int adRequestCount = 5, messageCount = 0, pageSize = 5, nativeAdCount = 0;
    public CopyOnWriteArrayList<NativeAd> nativeAds = new CopyOnWriteArrayList<NativeAd>();
    public AdLoader adLoader;
    /**
     * adsRequested separates the first requestAds call, which always asks for at least one ad,
     * from later ones; personalizedAds is set by readAdPreferences.
     */
    public boolean adsRequested = false, personalizedAds = true;

    /**
     * Static accessors used from the ad loader's anonymous listeners to reach this instance's
     * state.
     */
    public static AdLoader getAdLoader(IncomingMessagesFragment incomingMessagesFragment) {
        return incomingMessagesFragment.adLoader;
    }

    public static void onAdsLoaded(IncomingMessagesFragment incomingMessagesFragment) {
        incomingMessagesFragment.insertNativeAds();
    }

    public static CopyOnWriteArrayList getNativeAds(IncomingMessagesFragment incomingMessagesFragment) {
        return incomingMessagesFragment.nativeAds;
    }

    /**
     * Stores the count on the fragment and returns it unchanged.
     */
    public static int setMessageCount(IncomingMessagesFragment incomingMessagesFragment, int messageCount) {
        incomingMessagesFragment.messageCount = messageCount;
        return messageCount;
    }

    public static void requestAdsAfterLoad(IncomingMessagesFragment incomingMessagesFragment) {
        incomingMessagesFragment.requestAds();
    }

    /**
     * One receiver serves both the new-message and refresh-count broadcasts; it blocks the UI
     * through UiBlocker while the list is rebuilt and the unread count refreshed, then releases
     * it.
     */
    public final BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            UiBlocker.acquire(getActivity());
            loadMessages();
            AppUtils.refreshMessageCount(getActivity());
            UiBlocker.release();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // populate the list with content from the local database
        activity = getActivity();
        // The view is looked up on the activity, so the fragment's layout must already be
        // attached, which holds by onActivityCreated.
        RecyclerView recyclerView = (RecyclerView)getActivity().findViewById(R.id.RecycleView_NewMsgs);
        messages = new CopyOnWriteArrayList<Object>();
        // Item clicks open a chat only for NewMessageItem entries; clicks on native ad rows do
        // nothing. The context-menu callback adds no entries.
        adapter = new ChatListAdapter(activity, messages, 4, new ChatListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Object item, int position) {
                if (item instanceof NewMessageItem) {
                    NewMessageItem curProfile = (NewMessageItem) item;
                    ((MainActivity2) getActivity()).openChatActivity(curProfile.getRegId(), curProfile.getName(), curProfile.getEmail(), curProfile.getAge(), curProfile.getGender(),
                            "", "", curProfile.getAvatar(), curProfile.getRank(), curProfile.getActivityLevel(), curProfile.getDeviceId());
                }
            }
        }, new ChatListAdapter.ContextMenuListener() {
            @Override
            public void populateContextMenu(ContextMenu menu, Object item, int position) {
            }
        });
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);

        loadProfilePrefs();
        // load user's profile details from shared preferences


        getActivity().registerReceiver(newMessageReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_NEWMSG"));

        // The same receiver object is registered again for the refresh-count action; onDestroy
        // removes it with a single unregister call.
        getActivity().registerReceiver(newMessageReceiver, new IntentFilter("com.jalvalin.randomneighborchat.INCOMING_MESSAGE_refreshMsgCount"));
        // Order matters: personalizedAds and adLoader must be set before loadMessages, whose
        // completion calls requestAds and uses adLoader directly.
        readAdPreferences();
        loadNativeAds();
        loadMessages();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        currentDate = new Date();
        calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // Stored created_at values are parsed as UTC; the resulting Date is then shown in the
        // device's zone by the display formats.
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_income_messsages_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.new_messages_fragment,
                container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered. The exception is swallowed
        // so super.onDestroy() is always reached.
        try {
            getActivity().unregisterReceiver(newMessageReceiver);
        } catch (final Exception ignored) {

        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            case R.id.clear_messages_incomingmessage_fr:
                // Clearing only happens after the confirmation dialog's positive button.
                confirmClearMessages();
                return true;
            default:

                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so messages received while paused appear; this also runs right
        // after onActivityCreated's own load.
        loadMessages();
    }


    /**
     * personalizedAds ends false only when the stored "notInEEA" flag is false and
     * "personalizedAds" is also false; a missing key counts as true, so with nothing stored ads
     * are personalized.
     */
    public final void readAdPreferences() {
        SharedPreferences prefs = getActivity().getSharedPreferences("sharedprefads", Context.MODE_PRIVATE);
        final boolean notInEea = prefs.getBoolean("notInEEA", true);
        if (notInEea) {
            personalizedAds = true;
        } else {
            final boolean personalized = prefs.getBoolean("personalizedAds", true);
            if (personalized) {
                personalizedAds = true;
            } else {
                personalizedAds = false;
            }
        }
    }


    public final void confirmClearMessages() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.areYourSureToDeleteNewMsgs))
                .setTitle(getString(R.string.deleteNewMsgs))
                .setCancelable(true)
                .setPositiveButton(R.string.CA_DeleteConversationYES,
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    final DialogInterface dialog,
                                    final int id) {
                                // A null selection deletes every row under the new-messages URI;
                                // the unread count and the list are refreshed afterwards so both
                                // reflect the empty table.
                                getActivity().getContentResolver().delete(DataProvider.myNewMessagesUri, null, null);
                                AppUtils.refreshMessageCount(getActivity());
                                loadMessages();
                                Toast.makeText(getActivity(), R.string.deletedPrmpt, Toast.LENGTH_SHORT).show();
                            }
                        })
                .setNegativeButton(R.string.CA_DeleteConversationNO,
                        new DialogInterface.OnClickListener() {

                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });

        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Turns a stored "yyyy-MM-dd HH:mm:ss" UTC string into display text: time only if it falls on
     * the same local day as the fragment's creation, otherwise date only. An unparseable string is
     * returned as given, so a malformed value shows raw.
     */
    public final String formatDate(final String input) {

        try {
            final Date date = dateTimeFormat
                    .parse(input);
            // Calendar.getInstance uses the default zone, so the year, month and day compared are
            // local; a late-evening UTC timestamp can fall on the next local day.
            final Calendar dateCal = Calendar.getInstance();
            dateCal.setTime(date);

            // if the date is today, then display only the time

            if (calendar.get(Calendar.YEAR) == dateCal
                    .get(Calendar.YEAR)
                    && calendar.get(Calendar.MONTH) == dateCal
                    .get(Calendar.MONTH)
                    && calendar.get(Calendar.DAY_OF_MONTH) == dateCal
                    .get(Calendar.DAY_OF_MONTH))
                return displayDateFormats[1].format(date);
                // if the date is not today, then display date
                // (without time)
            else
                return displayDateFormats[0].format(date);

        } catch (final ParseException ex) {

            return input;
        }
    }

    public final void loadProfilePrefs() {
        // Opens the "myPref" file and keeps it in profilePrefs; missing keys fall back to "N/A",
        // or "0" for rank and activity level.
        profilePrefs = getActivity().getSharedPreferences("myPref",
                Context.MODE_PRIVATE);

        // user registered UserName
        String UserName = profilePrefs.getString("nickName", "N/A");

        // user registered age
        String age = profilePrefs.getString("age", "N/A");

        // user registered gender
        String gender = profilePrefs.getString("gender", "N/A");

        // user registered email
        String email = profilePrefs.getString("email", "N/A");

        // user registered gcmregid
        String gcmRegId = profilePrefs.getString("regid", "N/A");

        // user registered avatar
        String avatar = profilePrefs.getString("avatar", "N/A");

        // user registered rank value
        String rank = profilePrefs.getString("rank", "0");

        // user registered activity level value
        String activityLevel = profilePrefs.getString("activitylevel", "0");

        // device id
        String deviceID = profilePrefs.getString("deviceid", "N/A");

    }



    /**
     * Builds the AdLoader only when "noads" is false in the subscriptions file; when it is true,
     * adLoader stays null and requestAds skips loading on the same flag.
     */
    public final void loadNativeAds() {
        subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions",
                Context.MODE_PRIVATE);
        final boolean ownsRemoveAds = subscriptionPrefs.getBoolean("noads",
                false);
        if (!ownsRemoveAds) {

            adLoader = new AdLoader.Builder(getActivity(), getString(R.string.nativead_inbox))
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd nativeAd) {
                            // Each loaded ad is collected; isLoading turns false only after the
                            // last ad of a batch, so insertion happens once per batch, not once
                            // per ad.
                            getNativeAds(IncomingMessagesFragment.this).add(nativeAd);
                            if(!getAdLoader(IncomingMessagesFragment.this).isLoading()) {
                                onAdsLoaded(IncomingMessagesFragment.this);
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                            // A failed load still triggers insertion once loading stops, so ads
                            // that did load in the batch are shown.
                            if(!getAdLoader(IncomingMessagesFragment.this).isLoading()) {
                                onAdsLoaded(IncomingMessagesFragment.this);
                            }
                        }
                    })
                    .build();


        }
    }



    /**
     * Splices loaded ads into messages and refreshes the adapter. offset caps how many ads go in
     * (one per pageSize messages, at least one) and factor is the stride between them. Example: 12
     * messages and three ads give offset 12/5=2; three ads exceed two, so factor is 12/2+1=7; ads
     * land at index 0 and 7, then the count cap stops the loop.
     */
    public final void insertNativeAds()
    {
        // With nothing loaded there is nothing to insert; this also keeps the divisions by
        // nativeAds.size() below from dividing by zero.
        if(nativeAds.size() <= 0)
        {
            return;
        }
        try
        {
            // maximum number of ads to insert
            int offset = (messageCount/pageSize);
            if(offset == 0)
            {
                offset = 1;
            }
            // Remembered so requestAds asks only for ad slots not yet covered by loaded ads.
            nativeAdCount = nativeAds.size();
            int factor = (messageCount / nativeAds.size());
            if (nativeAds.size() > offset)
            {
                factor = (messageCount  / offset) ;
            } else {
                factor = (messageCount  / nativeAds.size());
            }
            factor += 1;
            int count = 0;
            // The spread layout is used when there are more messages than ads, or at least 10
            // messages and two ads; otherwise only the first ad goes to the top. Example: 2
            // messages and 3 ads put one ad at index 0.
            if ((messageCount > 0 && messageCount > nativeAds.size())
                    || (messageCount >= 10 && nativeAds.size() >= 2))
            {
                int index = 0;
                for (NativeAd ad : nativeAds)
                {
                    count++;
                    // Each insert shifts the rows below it down by one, so index is a position in
                    // the list that already includes the earlier ads.
                    messages.add(index, ad);
                    index += factor;
                    if (count >= offset)
                    {
                        break;
                    }
                }
            } else
            {
                for (NativeAd ad : nativeAds)
                {
                    messages.add(0, ad);
                    break;
                }
            }
            refreshAdapter();
        }catch (Exception ex)
        {
        }

    }

    /**
     * Decides how many ads to ask for and starts the load. Example: 23 messages give 23/5=4 slots;
     * with no ads loaded yet it requests 4 through loadAds.
     */
    public final void requestAds()
    {
        subscriptionPrefs = getActivity().getSharedPreferences(
                "myCurrentSubscriptions", Context.MODE_PRIVATE);
        final boolean ownsRemoveAds = subscriptionPrefs.getBoolean("noads",
                false);
        if (!ownsRemoveAds) {

            // messageCount / pageSize is integer division, so the value is truncated before ceil
            // runs: 12 messages give 2, 4 messages give 0.
            int availableAdSpots = (int) Math.ceil(messageCount / pageSize);
            adRequestCount = availableAdSpots - nativeAdCount;

            // The first call always asks for at least one ad, even with fewer than pageSize
            // messages; later calls with no shortfall just reinsert the ads already held.
            if(!adsRequested)
            {
                if (adRequestCount == 0 || adRequestCount < 0)
                {
                    adRequestCount = 1;
                }
            }
            else
            {
                if (adRequestCount <= 0)
                {
                    insertNativeAds();
                    return;
                }
            }
            // Set before the isLoading check, so a call made while a batch is in flight still
            // counts as having requested.
            adsRequested = true;
            // A batch already in flight is not requested twice; its completion callback inserts
            // the ads.
            if(adLoader.isLoading())
            {
                return;
            }
            if (personalizedAds)
            {
                // A count of one uses loadAd, and larger counts use loadAds with that number.
                if(adRequestCount == 1) {
                    adLoader.loadAd(new AdRequest.Builder().build());
                }
                else {
                    adLoader.loadAds(new AdRequest.Builder().build(), adRequestCount);
                }
            } else {
                // request non-personalized ads
                Bundle extras = new Bundle();
                // The "npa" extra set to "1" is passed through the AdMob adapter's network extras
                // bundle.
                extras.putString("npa", "1");
                if(adRequestCount == 1) {
                    adLoader.loadAd(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build());
                }
                else {
                    adLoader.loadAds(new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build(), adRequestCount);
                }
            }
        }
    }

    public final void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }


    /**
     * Rebuilds messages from the provider newest first, then on the UI thread records the count
     * and calls requestAds. The list is cleared and the adapter notified first so the view does
     * not keep showing old rows during the query.
     */
    public void loadMessages() {
        try {
            messages.clear();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });


            // A null projection and selection return every column of every new-message row, sorted
            // by created_at descending.
            final Cursor cursor = getActivity().getContentResolver()
                    .query(DataProvider.myNewMessagesUri,	null /*String[] projection*/
                            ,null, null/*String[] selectionArgs*/
                            ,"created_at DESC ");


            if (null != cursor) {

                // loop through all messages
                // fill up Attributes of "NewMessageItem" class

                // move to first row
                if (cursor.moveToFirst()) {

                    while (true) {

                        final NewMessageItem messageItem = new NewMessageItem();
                        messageItem.setName(cursor.getString(cursor
                                .getColumnIndex("name")));
                        // Age is stored as text and parsed here; a non-numeric value throws, which
                        // the outer catch turns into messageCount 0 and an ad request.
                        messageItem.setAge(Integer.parseInt(cursor
                                .getString(cursor
                                        .getColumnIndex("age"))));
                        messageItem.setEmail(cursor.getString(cursor
                                .getColumnIndex("email")));
                        messageItem.setGender(cursor.getString(cursor
                                .getColumnIndex("gender")));
                        messageItem.setRegId(cursor.getString(cursor
                                .getColumnIndex("gcm_regid")));
                        messageItem.setFlag(cursor.getString(cursor
                                .getColumnIndex("flag")));
                        messageItem.setAvatar(cursor.getString(cursor
                                .getColumnIndex("avatar")));
                        // created_at goes through formatDate here, so the item holds display text,
                        // not the raw timestamp.
                        messageItem.setCreatedAt(formatDate(cursor.getString(cursor
                                .getColumnIndex("created_at"))));
                        messageItem.setRank(cursor.getString(cursor
                                .getColumnIndex("rank")));
                        messageItem.setActivityLevel(cursor.getString(cursor
                                .getColumnIndex("activitylevel")));
                        messageItem.setDeviceId(cursor.getString(cursor
                                .getColumnIndex("device_id")));

                        // add profile entity to the message list
                        messages.add(messageItem);

                        // move to next row
                        // if moveToNext() fails (when there are no more rows)
                        // break the while loop
                        if (!cursor.moveToNext()) {
                            break;
                        }

                    } // while loop

                }

                cursor.close();
                // messageCount is set from the rebuilt list before requestAds reads it, so the ad
                // batch is sized from this load.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        messageCount = messages.size();
                        requestAds();
                    }
                });


            } // if cursor != null

        } catch (final Exception ex) {
            // On any failure the ad logic still runs with zero messages, which on the first call
            // asks for a single ad.
            messageCount = 0;
            requestAds();

        }

    }

}
