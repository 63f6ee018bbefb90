/*
 * Shows one user's chat as a scrolling list of message rows read from a content provider, with
 * native ad rows mixed in and actions to open, approve, reply to or report messages. A
 * CursorLoader selects rows whose sender or receiver is the user, oldest first, and
 * MessagesAdapter picks one of thirteen layouts from each row's type column, binding text, media
 * thumbnails, delivery icons and click handlers. An ad is requested through an AdLoader when the
 * loader is created and again on every maxListSize-th finished load; a loaded ad inserts a
 * placeholder row, and every ad row is filled from the single nativeAd field. Reports are Volley
 * POST requests tagged with the fragment, which delete the reported row on success and are
 * cancelled in onDestroy. The host activity must implement OnFragmentInteractionListener, which
 * supplies the user's email and receives reply requests.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.AppUtils;
import unnamed.NetworkSingleton;

/**
 * Acts both as the list screen and as the callback for loader id 0. The public fields below are
 * shared by lifecycle methods, loader callbacks, the ad callback and the report callbacks, so a
 * change to one of them affects all of those paths.
 */
public class MessagesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Parses the time column as text of the form year-month-day hours:minutes:seconds. It is
     * static, so every instance shares it, and onCreate sets its zone to UTC: stored times are
     * read as UTC and then printed in the device's zone by displayFormats.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Index 0 gives the locale's date-only form and index 1 the time-only form, both in the
     * default zone; formatTime chooses between them by comparing calendar days.
     */
    public static final DateFormat[] displayFormats = {
            DateFormat.getDateInstance(),
            DateFormat.getTimeInstance()
    };

    /**
     * Created once in onCreate with no cursor; the loader hands it each new cursor through
     * swapCursor, and the context menu and click handlers read the current row from it.
     */
    public CursorAdapter adapter;
    /**
     * The host activity, set in onAttach and cleared in onDetach; onActivityCreated reads the
     * user's email from it to build the loader query.
     */
    public OnFragmentInteractionListener listener;

    public final String logTag = MessagesFragment.class.getSimpleName();

    /**
     * The most recently loaded ad. bindView fills every ad-type row from this one object, so all
     * ad rows on screen show the same ad; it is null before the first load completes and from the
     * start of each loadNativeAd call until the next ad arrives.
     */
    public NativeAd nativeAd;
    /**
     * Built by loadNativeAd only when the noads preference is false; loadAd repeats that same
     * preference check before touching it.
     */
    public AdLoader adLoader;
    /**
     * Holds the dialog of the latest report. Every report replaces it before sending, and each
     * response callback dismisses whatever this field holds when the answer arrives, which is the
     * dialog of the most recent report.
     */
    public ProgressDialog progressDialog;
    /**
     * Together with date, fixed to the moment onCreate ran; formatTime compares each message's day
     * against this calendar, not against the current clock.
     */
    public Calendar calendar;
    public Date date;
    /**
     * Reopened by loadNativeAd and loadAd on every call; its boolean noads, read with a default of
     * false, switches all ad loading off.
     */
    public SharedPreferences subscriptionPrefs;

    /**
     * Defaults to true and is recomputed by loadAdPreferences in onCreate; loadAd reads it to
     * decide whether to mark the ad request as non-personalized.
     */
    public boolean personalizedAds = true;
    /**
     * Copied from the loader arguments in onCreateLoader. It is both the value the query filters
     * on and the receiverEmail written into ad placeholder rows, which is what makes those rows
     * fall inside this user's query.
     */
    public String userEmail;
    /**
     * Number of cursors delivered to onLoadFinished since the last onLoaderReset; it decides when
     * a new ad is requested.
     */
    public int counter = 0;
    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and take no parameters; setup happens in the lifecycle methods instead.
     */
    public MessagesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setDivider(null);

        // With ALWAYS_SCROLL the list jumps to its last row whenever the adapter's data changes,
        // and stacking from the bottom keeps a short chat pinned to the lower edge;
        // setScrollToBottom can later turn the jumping off and on again.
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        getListView().setStackFromBottom(true);

        // Makes the list fill its parent frame in both directions.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        getListView().setLayoutParams(params);

        // Initialize content loader
        Bundle bundle = new Bundle();
        // listener is already set here because onAttach always runs before onActivityCreated; the
        // email travels to onCreateLoader inside this bundle.
        bundle.putString("email", listener.getUserEmail());
        // initLoader only calls onCreateLoader when no loader with id 0 exists yet; when one
        // survives a configuration change it is reused, so the ad request and userEmail assignment
        // in onCreateLoader happen only when the loader is first made.
        LoaderManager.getInstance(this).initLoader(0, bundle, this);

        // Add scroll handling
        setupScrollListener();

        // Build the chat text color string from the preferences
        applyChatTextColor();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast is the only check that the host implements the interface, so a host that
            // does not fails at attach time with a message naming that host, instead of failing
            // later at first use of the listener.
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the reply entry is handled here; any other menu id is passed to the superclass.
        if (item.getItemId() == R.id.menuReply) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            // getItemViewType below moves this same cursor to info.position again through getItem,
            // so the message text read afterwards comes from the long-pressed row.
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(info.position);
            int messageType = adapter.getItemViewType(info.position);

            // Types 0, 1, 10 and 11 are the text and reply rows, the same set for which
            // onCreateContextMenu inflates the reply entry; media rows keep a file path in their
            // message column and are not offered for reply.
            if (messageType == 0 || messageType == 1 || messageType == 10 || messageType == 11) {
                listener.reply(cursor.getString(cursor.getColumnIndex("message")));
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Switches automatic scrolling on new data on or off. Both branches keep rows stacked from the
     * bottom, so the only difference is whether the list jumps to the last row when the data
     * changes.
     */
    public void setScrollToBottom(boolean scrollToBottom) {
        if (scrollToBottom) {
            getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            getListView().setStackFromBottom(true);
        } else {
            getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
            getListView().setStackFromBottom(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The creation moment becomes "today" for formatTime for the whole life of the fragment.
        date = new Date();
        calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Sets the zone on the shared static formatter, so it affects every instance and must run
        // before the first formatTime call, which comes from bindView after the loader delivers
        // data.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Starts without a cursor; getCount reports 0 rows until onLoadFinished swaps one in.
        adapter = new MessagesAdapter(getActivity(), null);
        setListAdapter(adapter);

        // Delete leftover native ad rows.
        deleteOldMessages();
        // Runs before onActivityCreated creates the loader, so the first ad request made from
        // onCreateLoader already uses the stored personalization choice.
        loadAdPreferences();
    }

    /**
     * Personalized unless both flags are stored as false. Traced: notInEEA missing or true gives
     * true; notInEEA false with personalizedAds true or missing gives true; only notInEEA false
     * together with personalizedAds false gives false.
     */
    public final void loadAdPreferences() {
        // Check if ads should be personalized
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("sharedprefads", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("notInEEA", true)) {
            personalizedAds = true;
        } else if (sharedPreferences.getBoolean("personalizedAds", true)) {
            personalizedAds = true;
        } else {
            personalizedAds = false;
        }
    }

    /**
     * Deletes every row whose type is 12, for all users, since the selection has no email
     * condition. These are the rows the adapter draws with the ad layout; the ad object that
     * filled them is destroyed in onDestroy, so a fresh fragment starts with no ad rows and adds
     * new ones as ads load.
     */
    public final void deleteOldMessages() {
        getActivity().getContentResolver().delete(
                DataProvider.messagesUri,
                "type = 12 ",
                null
        );
    }

    /**
     * Reads the chat text color preference and turns it into a "#rrggbb" string.
     */
    public final void applyChatTextColor() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Keeps only the low 24 bits and prints them as six lowercase hex digits after "#",
        // dropping alpha: a stored value of 0xFF3366CC gives "#3366cc", and 0x000000FF gives
        // "#0000ff" because %06x pads with zeros.
        String textColor = String.format("#%06x",
                sharedPreferences.getInt(SettingsActivity.chatTextColorKey,
                        R.color.defaultChatTextColor)
                        & 0x00ffffff);
    }

    /**
     * Returns the time alone for messages on the same calendar day as fragment creation and the
     * date alone for any other day, both in the device's zone and locale; text that does not parse
     * as the stored pattern is returned unchanged.
     */
    public final String formatTime(String isoTime) {
        String formattedTime = isoTime;
        try {
            // Read as UTC because onCreate set that zone on the shared formatter; only
            // ParseException is caught here.
            Date date = dateFormat.parse(isoTime);
            Calendar messageDate = Calendar.getInstance();
            messageDate.setTime(date);

            // Year, month and day are compared in the default zone, after the UTC conversion: a
            // message stored at 23:30 UTC falls on the next local day for a device two hours east
            // of UTC, and then shows its date rather than its time unless that next day is the
            // creation day.
            if (calendar.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR) &&
                    calendar.get(Calendar.MONTH) == messageDate.get(Calendar.MONTH) &&
                    calendar.get(Calendar.DAY_OF_MONTH) == messageDate.get(Calendar.DAY_OF_MONTH)) {
                formattedTime = displayFormats[1].format(date);
            } else {
                formattedTime = displayFormats[0].format(date);
            }
        } catch (ParseException e) {
            // Keep the original ISO time if parsing fails
        }
        return formattedTime;
    }

    /**
     * Drops the current ad reference and, unless ads are switched off, builds a new AdLoader whose
     * callback stores the ad and inserts a placeholder row; the request itself is sent by loadAd
     * at the end.
     */
    public final void loadNativeAd() {
        // Ad rows bound from now until the new ad arrives skip population in bindView, since it
        // checks this field for null.
        nativeAd = null;
        subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);
        // With noads true no loader is built and nativeAd stays null, so ad rows never get
        // content.
        if (!subscriptionPrefs.getBoolean("noads", false)) {
            adLoader = new AdLoader.Builder(getActivity(), getString(R.string.nativead_messagefragment))
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(NativeAd ad) {
                            // The ad is released and dropped when the activity is destroyed,
                            // finishing or being recreated for a configuration change; isDestroyed
                            // exists only from API 17, so on older versions only the other two
                            // checks apply. An exception in these checks is swallowed and the ad
                            // is stored anyway.
                            try {
                                boolean isDestroyed = false;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                        && getActivity() != null) {
                                    isDestroyed = getActivity().isDestroyed();
                                }
                                if (isDestroyed || getActivity().isFinishing()
                                        || getActivity().isChangingConfigurations()) {
                                    ad.destroy();
                                    return;
                                }

                                // Clear previous ad
                                if (nativeAd != null) {
                                    nativeAd.destroy();
                                }
                            } catch (Exception e) {
                            }

                            // From here bindView fills every ad-type row with this ad.
                            nativeAd = ad;

                            try {
                                // Insert placeholder for ad in the database
                                ContentValues values = new ContentValues();
                                values.put(
                                        "type",
                                        DataProvider.MessageType.NATIVEAD.ordinal()
                                );
                                values.put(
                                        "message",
                                        "NativeAdMsgFr"
                                );
                                values.put(
                                        "receiverEmail",
                                        userEmail
                                );
                                // A failure here, such as a missing activity, is swallowed; the ad
                                // is then kept in nativeAd but has no row of its own.
                                getActivity().getContentResolver().insert(DataProvider.messagesUri, values);
                            } catch (Exception e) {
                            }
                        }
                    })
                    .withAdListener(new AdListener() {
                        // A failed load is ignored; nativeAd stays null, so ad rows bind nothing
                        // until a later load succeeds.
                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                        }
                    })
                    .build();
        }
        // Called even when ads are off; loadAd repeats the noads check, so it does not reach the
        // adLoader that was never built in that case.
        loadAd();
    }


    /**
     * Installs a listener that tells the host activity when the list has been scrolled to its very
     * end.
     */
    public final void setupScrollListener() {
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                try {
                    // Check if scrolled to bottom
                    int lastItemPosition = getListView().getLastVisiblePosition();
                    // Acts only when the last adapter row is on screen and its bottom edge lies
                    // within the list height. For example, a list 800 px tall whose last child
                    // ends at 820 px does nothing until the user scrolls 20 px further. With no
                    // rows both positions are -1, getChildAt(-1) returns null, and the resulting
                    // exception is swallowed.
                    if (lastItemPosition == getListView().getAdapter().getCount() - 1) {
                        final int lastItemBottom = getListView().getChildAt(
                                getListView().getChildCount() - 1
                        ).getBottom();
                        final int listViewHeight = getListView().getHeight();

                        // The host must be a ChatActivityFragment for this call; a failed cast is
                        // swallowed by the catch like any other exception here.
                        if (lastItemBottom <= listViewHeight) {
                            // Notify the activity that the list is at its bottom
                            ((ChatActivityFragment) getActivity()).hideStatusView();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the ad's resources; the placeholder rows it filled stay in the provider until
        // deleteOldMessages runs in the next onCreate.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        // A report still in flight leaves its dialog open; dismissing it here keeps the dialog
        // from outliving the fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Report requests still pending are cancelled, so no answer reaches this fragment after
        // it has left its activity.
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().cancelAll(this);
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to the activity after detaching;
        // onActivityCreated needs it set again by the next onAttach.
        super.onDetach();
        listener = null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Counts every cursor delivery, whatever change in the provider caused it.
        counter++;
        Log.e(logTag, "MSG_FRAGMENT_NATIVEAD_STPS" + GCMIntentService.maxListSize);
        Log.e(logTag, "Counter" + String.valueOf(counter));

        // Check if it's time to load a new native ad
        if (counter % GCMIntentService.maxListSize == 0) {
            loadNativeAd();
            Log.e(logTag, "Time to load new ad");
        }

        // swapCursor does not close the old cursor; the loader owns and closes its cursors, so
        // none is closed here.
        adapter.swapCursor(data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stored before loadNativeAd runs, so the placeholder row inserted by the ad callback
        // carries this email as its receiver.
        userEmail = args.getString("email");
        // Starts the first ad request when the loader is made; later requests come from
        // onLoadFinished.
        loadNativeAd();

        // Messages sent by or to this user.
        return new CursorLoader(
                getActivity(),
                DataProvider.messagesUri,
                null,
                "senderEmail = ? or receiverEmail = ?",
                new String[]{userEmail, userEmail},
                "time ASC"
        );
    }

    /**
     * The loader is about to close its cursor, so the adapter drops it and shows an empty list.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Restarting the count means the next ad request comes maxListSize deliveries after a new
        // loader starts.
        counter = 0;
        adapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Long-press menus for the list; onCreateContextMenu decides per row whether any item is
        // added. This runs on every start and registers the same view again.
        registerForContextMenu(getListView());
        // Short taps act only on media rows: incoming images and videos open a choice dialog,
        // while outgoing images, all audio and outgoing videos open the file in an outside viewer.
        // Text, reply, emoticon and ad rows do nothing on tap.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Cursor cursor = adapter.getCursor();
                // getItemViewType in the switch below moves the cursor to this same row again, so
                // the reads in each case see the tapped row.
                cursor.moveToPosition(position);
                // The dialogs read a copy of that row, which a later cursor change leaves alone.
                final Cursor rowCursor = AppUtils.copyCurrentRow(cursor);
                // The view type is the row's type column, so these case numbers follow the same
                // scheme as the adapter's newView and bindView.
                switch (adapter.getItemViewType(position)) {
                    case 2: // incoming image msg
                        final CharSequence[] items = {
                                getActivity().getResources().getString(R.string.open_image),
                                getActivity().getResources().getString(R.string.reportImage)
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.Choose_action)
                                .setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The local name shadows the outer cursor, so every read
                                        // below, including the one in the success callback, goes
                                        // to the row copy.
                                        Cursor cursor = rowCursor;
                                        if (which == 0) {
                                            // View the image
                                            try {
                                                // The message column of a media row holds a local
                                                // file path. FileProvider turns it into a content
                                                // URI under the app's authority; a path outside the
                                                // provider's configured folders throws, and a device
                                                // with no viewer throws on startActivity, and both
                                                // end in the same "cannot find" toast.
                                                String filePath = cursor.getString(
                                                        cursor.getColumnIndex("message"));
                                                Intent intent = new Intent();
                                                intent.setAction(Intent.ACTION_VIEW);
                                                intent.setDataAndType(FileProvider.getUriForFile(
                                                        getActivity(),
                                                        "com.jalvalin.randomneighborchatEnglish.fileprovider",
                                                        new File(filePath)
                                                ), "image/*");
                                                // Lets the receiving app read the content URI
                                                // without holding a storage permission of its own.
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                startActivity(intent);
                                            } catch (Exception e) {
                                                Toast.makeText(getActivity(), getString(R.string.CA_CannotFindTheFile),
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        } else if (which == 1) {
                                            // Report the image
                                            final String orgEmail = cursor.getString(
                                                    cursor.getColumnIndex("receiverEmail"));
                                            final String orgName = "ID:" + cursor.getString(
                                                    cursor.getColumnIndex("_id"));
                                            final String slotEmail = cursor.getString(
                                                    cursor.getColumnIndex("senderEmail"));

                                            // The dialog is cancelable, so the user can close it
                                            // while the request keeps running; the callbacks still
                                            // dismiss and show their toast.
                                            progressDialog = new ProgressDialog(getActivity());
                                            progressDialog.setTitle(R.string.reportInProgress);
                                            progressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                                            progressDialog.setCancelable(true);
                                            progressDialog.setIndeterminate(true);
                                            progressDialog.show();

                                            // The POST is tagged with this fragment, the tag
                                            // onDestroy passes to cancelAll; a cancelled request
                                            // reaches neither listener.
                                            NetworkSingleton.getInstance(getActivity().getApplicationContext())
                                                    .getRequestQueue().add(new StringRequest(
                                                            Request.Method.POST,
                                                            "https://chat-service.example/gcm_server_php/reportthisperson.php",
                                                            new Response.Listener<String>() {
                                                                @Override
                                                                public void onResponse(String response) {
                                                                    if (progressDialog != null) {
                                                                        progressDialog.dismiss();
                                                                    }
                                                                    Toast.makeText(
                                                                            getActivity(),
                                                                            getString(R.string.imageIsReported),
                                                                            Toast.LENGTH_SHORT
                                                                    ).show();
                                                                    // On success the reported row is deleted by its id,
                                                                    // read from the row copy, so the image leaves the
                                                                    // list once the adapter gets a cursor without that
                                                                    // row.
                                                                    getActivity().getContentResolver().delete(
                                                                            DataProvider.messagesUri,
                                                                            "_id= ?",
                                                                            new String[]{cursor.getString(
                                                                                    cursor.getColumnIndex("_id"))}
                                                                    );
                                                                }
                                                            },
                                                            new Response.ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {
                                                                    if (progressDialog != null) {
                                                                        progressDialog.dismiss();
                                                                    }
                                                                    Toast.makeText(
                                                                            getActivity(),
                                                                            R.string.pleaseTryAgain,
                                                                            Toast.LENGTH_SHORT
                                                                    ).show();
                                                                }
                                                            }
                                                    ) {
                                                        // Volley sends this map form-encoded as the POST
                                                        // body. Only the two emails, the "ID:" text and the
                                                        // report kind carry data; every other key is sent as
                                                        // an empty value.
                                                        @Override
                                                        public Map<String, String> getParams() {
                                                            HashMap<String, String> params = new HashMap<>();
                                                            params.put("orgEmail", orgEmail);
                                                            params.put("orgName", orgName);
                                                            params.put("orgGender", "");
                                                            params.put("orgAge", "");
                                                            params.put("orgmyRegID", "");
                                                            params.put("orgLocLong", "");
                                                            params.put("orgLocLat", "");
                                                            params.put("orgAvatar", "");
                                                            params.put("email", slotEmail);
                                                            params.put("name", "");
                                                            params.put("gender", "");
                                                            params.put("age", "");
                                                            params.put("myRegID", "");
                                                            params.put("loclat", "");
                                                            params.put("loclong", "");
                                                            params.put("avatar", "");
                                                            params.put("reportContent", "BAD_IMAGE");
                                                            return params;
                                                        }
                                                    }).setTag(MessagesFragment.this);
                                        }
                                    }
                                });
                        builder.create().show();
                        break;
                    // Outgoing images open straight away, with no choice dialog and no report
                    // option.
                    case 3: // outgoing image msg
                        try {
                            String filePath = cursor.getString(cursor.getColumnIndex("message"));
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(FileProvider.getUriForFile(
                                    getActivity(),
                                    "com.jalvalin.randomneighborchatEnglish.fileprovider",
                                    new File(filePath)
                            ), "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), getString(R.string.CA_CannotFindTheFile),
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    // Both audio directions open the file in a viewer with an audio MIME type;
                    // failures give the same "cannot find" toast.
                    case 4: // incoming audio msg
                    case 5: // outgoing audio msg
                        try {
                            String filePath = cursor.getString(cursor.getColumnIndex("message"));
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(FileProvider.getUriForFile(
                                    getActivity(),
                                    "com.jalvalin.randomneighborchatEnglish.fileprovider",
                                    new File(filePath)
                            ), "audio/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), getString(R.string.CA_CannotFindTheFile),
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    // Incoming video gets the same open-or-report choice as incoming images, built
                    // by showVideoActionsDialog from the row copy.
                    case 8: // incoming Video msg
                        showVideoActionsDialog(rowCursor);
                        break;
                    // Outgoing video opens straight away with a video MIME type, like outgoing
                    // images.
                    case 9: // outgoing Video msg
                        try {
                            File file = new File(cursor.getString(cursor.getColumnIndex("message")));
                            Uri fileUri = FileProvider.getUriForFile(
                                    getActivity(),
                                    "com.jalvalin.randomneighborchatEnglish.fileprovider",
                                    file
                            );
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(fileUri, "video/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), getString(R.string.CA_CannotFindTheFile),
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Taps do not reach this method while onStart's listener is installed, because an AdapterView
     * holds one item click listener and setting it in onStart replaces ListFragment's own.
     */
    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        super.onListItemClick(listView, v, position, id);
    }

    /**
     * Sends the ad request on adLoader, as personalized or non-personalized according to
     * personalizedAds.
     */
    public final void loadAd() {
        subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);
        // Same noads check as in loadNativeAd; when it passes, adLoader has been built, which
        // holds when this runs at the end of loadNativeAd.
        if (!subscriptionPrefs.getBoolean("noads", false)) {
            // Skips when a request from this loader is still running, so back-to-back calls do not
            // start a second load.
            if (!adLoader.isLoading()) {
                if (personalizedAds) {
                    adLoader.loadAd(new AdRequest.Builder().build());
                } else {
                    // Request non-personalized ads
                    Bundle extras = new Bundle();
                    // An "npa" extra of "1" passed for the AdMob adapter is the Google Mobile Ads
                    // flag for a non-personalized request.
                    extras.putString("npa", "1");

                    adLoader.loadAd(new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build());
                }
            }
        }
    }

    /**
     * Builds the open-or-report dialog for an incoming video from a cursor already on its row. The
     * cursor is read again when the user picks an item and again in the success callback, so it
     * must still point at that row then; onStart passes a one-row copy for this reason.
     */
    public final void showVideoActionsDialog(final Cursor cursor) {
        final CharSequence[] items = {
                getActivity().getResources().getString(R.string.open_video),
                getActivity().getResources().getString(R.string.reportVideo)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.Choose_action)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // View the video
                            try {
                                // The message column holds the video's local file path; a path
                                // outside the provider's folders or a device with no video viewer
                                // ends in the "cannot find" toast.
                                File file = new File(cursor.getString(cursor.getColumnIndex("message")));
                                Uri fileUri = FileProvider.getUriForFile(
                                        getActivity(),
                                        "com.jalvalin.randomneighborchatEnglish.fileprovider",
                                        file
                                );

                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(fileUri, "video/*");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), getString(R.string.CA_CannotFindTheFile),
                                        Toast.LENGTH_LONG).show();
                            }
                        } else if (which == 1) {
                            // Report the video
                            final String orgEmail = cursor.getString(cursor.getColumnIndex("receiverEmail"));
                            final String orgName = "ID:" + cursor.getString(cursor.getColumnIndex("_id"));
                            final String slotEmail = cursor.getString(cursor.getColumnIndex("senderEmail"));

                            // Replaces the shared dialog field; the callbacks below dismiss
                            // whatever that field holds when they run.
                            progressDialog = new ProgressDialog(getActivity());
                            progressDialog.setTitle(R.string.reportInProgress);
                            progressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                            progressDialog.setCancelable(true);
                            progressDialog.setIndeterminate(true);
                            progressDialog.show();

                            // Tagged with this fragment so onDestroy can cancel the request before
                            // an answer arrives.
                            NetworkSingleton.getInstance(getActivity().getApplicationContext())
                                    .getRequestQueue().add(new StringRequest(
                                            Request.Method.POST,
                                            "https://chat-service.example/gcm_server_php/reportthisperson.php",
                                            new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                    Toast.makeText(
                                                            getActivity(),
                                                            getString(R.string.videoIsReported),
                                                            Toast.LENGTH_SHORT
                                                    ).show();
                                                    // On success the reported video's row is deleted by
                                                    // its id, so it leaves the list after the next load.
                                                    getActivity().getContentResolver().delete(
                                                            DataProvider.messagesUri,
                                                            "_id= ?",
                                                            new String[]{cursor.getString(
                                                                    cursor.getColumnIndex("_id"))}
                                                    );
                                                }
                                            },
                                            new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                    Toast.makeText(
                                                            getActivity(),
                                                            getString(R.string.pleaseTryAgain),
                                                            Toast.LENGTH_SHORT
                                                    ).show();
                                                }
                                            }
                                    ) {
                                        // The body differs from the image report only in its
                                        // report kind, "BAD_VIDEO".
                                        @Override
                                        public Map<String, String> getParams() {
                                            HashMap<String, String> params = new HashMap<>();
                                            params.put("orgEmail", orgEmail);
                                            params.put("orgName", orgName);
                                            params.put("orgGender", "");
                                            params.put("orgAge", "");
                                            params.put("orgmyRegID", "");
                                            params.put("orgLocLong", "");
                                            params.put("orgLocLat", "");
                                            params.put("orgAvatar", "");
                                            params.put("email", slotEmail);
                                            params.put("name", "");
                                            params.put("gender", "");
                                            params.put("age", "");
                                            params.put("myRegID", "");
                                            params.put("loclat", "");
                                            params.put("loclong", "");
                                            params.put("avatar", "");
                                            params.put("reportContent", "BAD_VIDEO");
                                            return params;
                                        }
                                    }).setTag(MessagesFragment.this);
                        }
                    }
                });
        builder.create().show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // menuInfo is an AdapterContextMenuInfo because the menu was registered on the list view
        // in onStart.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        adapter.getCursor().moveToPosition(position);
        int messageType = adapter.getItemViewType(position);
        // For media, emoticon and ad rows nothing is inflated and the menu stays empty;
        // onContextItemSelected checks the same four types again before replying.
        if (messageType == 0 || messageType == 1 || messageType == 10 || messageType == 11) {
            getActivity().getMenuInflater().inflate(R.menu.private_chat_reply, menu);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the text of the row the user chose to reply to.
         */
        void reply(String message);
        /**
         * Email of the chat user; read once in onActivityCreated to build the loader query.
         */
        String getUserEmail();
    }

    /**
     * Maps each cursor row to one of thirteen layouts by its type column. newView inflates a
     * layout and tags it with a holder, and bindView casts that tag back, so the two switches must
     * agree type by type or the cast fails.
     */
    public class MessagesAdapter extends CursorAdapter {

        public MessagesAdapter(Context context, Cursor cursor) {
            // Flag 0 means no automatic requery and no content observer, so data changes arrive
            // only as new cursors from the loader.
            super(context, cursor, 0);
        }

        /**
         * Reads the type column of whatever row the cursor currently points at.
         */
        public final int getMessageType(Cursor cursor) {
            return cursor.getInt(cursor.getColumnIndex("type"));
        }

        @Override
        public int getItemViewType(int position) {
            // getItem moves the adapter's cursor to position before the type is read, so calling
            // this also repositions the cursor other code reads.
            return getMessageType((Cursor) getItem(position));
        }

        @Override
        public int getViewTypeCount() {
            // Row types must stay within 0 to 12: ListView recycles views per type and needs each
            // type below this count, and newView has no layout for any other value.
            return 13;
        }

        @Override
        public int getCount() {
            // No cursor means no rows, the state before the first load and after onLoaderReset.
            if (getCursor() == null) {
                return 0;
            }
            return super.getCount();
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View view;
            // Every holder kind is created, but the new view is tagged with only the one its type
            // needs.
            TextLeftHolder textLeftHolder = new TextLeftHolder();
            TextRightHolder textRightHolder = new TextRightHolder();
            ImageLeftHolder imageLeftHolder = new ImageLeftHolder();
            ImageRightHolder imageRightHolder = new ImageRightHolder();
            AudioLeftHolder audioLeftHolder = new AudioLeftHolder();
            AudioRightHolder audioRightHolder = new AudioRightHolder();
            VideoLeftHolder videoLeftHolder = new VideoLeftHolder();

            ReplyLeftHolder replyLeftHolder = new ReplyLeftHolder();
            ReplyRightHolder replyRightHolder = new ReplyRightHolder();
            NativeAdHolder nativeAdHolder = new NativeAdHolder();
            switch (getMessageType(cursor)) {
                case 0: // incoming text msg
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.chat_list_item_left_aligned_org, parent, false);
                    // Each view keeps its holder as its tag, so bindView can reach the child views
                    // without searching again.
                    view.setTag(textLeftHolder);
                    textLeftHolder.timeText = (TextView) view.findViewById(R.id.text1);
                    textLeftHolder.messageText = (EmojiTextView) view.findViewById(R.id.text2);
                    break;
                case 1: // outgoing text msg
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.chat_list_item_right_aligned_org, parent, false);
                    view.setTag(textRightHolder);
                    textRightHolder.timeText = (TextView) view.findViewById(R.id.text1);
                    textRightHolder.messageText = (EmojiTextView) view.findViewById(R.id.text2);
                    // Outgoing layouts also hold a status icon that bindView sets from the
                    // msgstatus column.
                    textRightHolder.statusIcon = (ImageView) view.findViewById(R.id.msg_status_iv);
                    break;
                case 2: // incoming image msg
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.chat_list_image_left_aligned_org, parent, false);
                    view.setTag(imageLeftHolder);
                    imageLeftHolder.imageView = (ImageView) view.findViewById(R.id.imageleft_ca);
                    imageLeftHolder.timeText = (TextView) view.findViewById(R.id.textTimeLeft_ca);
                    // Incoming images have report and view buttons; the view button is what the
                    // user presses to approve a hidden image.
                    imageLeftHolder.reportButton = (Button) view.findViewById(R.id.reportBtn);
                    imageLeftHolder.viewImageButton = (Button) view.findViewById(R.id.Btn_viewImage);
                    break;
                case 3: // outgoing image msg
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.chat_list_image_right_aligned_org, parent, false);
                    view.setTag(imageRightHolder);
                    imageRightHolder.imageView = (ImageView) view.findViewById(R.id.imageright_ca);
                    imageRightHolder.timeText = (TextView) view.findViewById(R.id.textTimeRight_ca);
                    imageRightHolder.statusIcon = (ImageView) view.findViewById(R.id.msg_status_iv);
                    break;
                case 4: // incoming audio msg
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.chat_list_audio_left_aligned_org, parent, false);
                    view.setTag(audioLeftHolder);
                    audioLeftHolder.timeText = (TextView) view.findViewById(R.id.textTimeLeft_Aud);
                    audioLeftHolder.playButton = (ImageView) view.findViewById(R.id.Play_Audio_Left_btn_fr);

                    break;
                case 5: // outgoing audio msg
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.chat_list_audio_right_aligned_org, parent, false);
                    view.setTag(audioRightHolder);
                    audioRightHolder.timeText = (TextView) view.findViewById(R.id.textTimeRight_Aud);
                    audioRightHolder.playButton = (ImageView) view.findViewById(R.id.Play_Audio_Right_btn_fr);

                    audioRightHolder.statusIcon = (ImageView) view.findViewById(R.id.msg_status_iv);
                    break;
                // Incoming emoticons reuse the image holder and fill only its image and time;
                // bindView's emoticon case reads nothing else from it.
                case 6: // incoming emoticon msg
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.chat_list_emo_left_aligned_org, parent, false);
                    view.setTag(imageLeftHolder);
                    imageLeftHolder.imageView = (ImageView) view.findViewById(R.id.imageleft_ca);
                    imageLeftHolder.timeText = (TextView) view.findViewById(R.id.textTimeLeft_ca);
                    break;
                case 7: // outgoing emoticon msg
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.chat_list_emo_right_aligned_org, parent, false);
                    view.setTag(imageRightHolder);
                    imageRightHolder.imageView = (ImageView) view.findViewById(R.id.imageright_ca);
                    imageRightHolder.timeText = (TextView) view.findViewById(R.id.textTimeRight_ca);
                    imageRightHolder.statusIcon = (ImageView) view.findViewById(R.id.msg_status_iv);
                    break;
                case 8: // incoming Video msg
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.chat_list_video_left_aligned_org, parent, false);
                    view.setTag(videoLeftHolder);
                    videoLeftHolder.imageView = (ImageView) view.findViewById(R.id.imageleft_ca_vid);
                    videoLeftHolder.timeText = (TextView) view.findViewById(R.id.textTimeLeft_Vid);
                    videoLeftHolder.reportButton = (Button) view.findViewById(R.id.reportBtn);
                    videoLeftHolder.viewButton = (Button) view.findViewById(R.id.Btn_viewVideo);
                    videoLeftHolder.playIcon = (ImageView) view.findViewById(R.id.playButton);
                    break;
                // Outgoing video reuses ImageRightHolder with its own view ids for the thumbnail
                // and time.
                case 9: // outgoing Video msg
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.chat_list_video_right_aligned_org, parent, false);
                    view.setTag(imageRightHolder);
                    imageRightHolder.imageView = (ImageView) view.findViewById(R.id.imageright_ca_Vid);
                    imageRightHolder.timeText = (TextView) view.findViewById(R.id.textTimeRight_Vid);
                    imageRightHolder.statusIcon = (ImageView) view.findViewById(R.id.msg_status_iv);
                    break;
                case 10:// incoming reply msg
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.chat_list_item_left_aligned_org_reply, parent, false);
                    view.setTag(replyLeftHolder);
                    replyLeftHolder.timeText = (TextView) view.findViewById(R.id.text1);
                    replyLeftHolder.messageText = (EmojiTextView) view.findViewById(R.id.text2);
                    replyLeftHolder.replySenderName = (EmojiTextView) view.findViewById(R.id.textSenderName);
                    replyLeftHolder.replySenderText = (EmojiTextView) view.findViewById(R.id.textSenderText);
                    break;

                case 11:
                    // outgoing reply msg
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.chat_list_item_right_aligned_org_reply, parent, false);
                    view.setTag(replyRightHolder);
                    replyRightHolder.timeText = (TextView) view.findViewById(R.id.text1);
                    replyRightHolder.messageText = (EmojiTextView) view.findViewById(R.id.text2);
                    replyRightHolder.replySenderName = (EmojiTextView) view.findViewById(R.id.textSenderName);
                    replyRightHolder.replySenderText = (EmojiTextView) view.findViewById(R.id.textSenderText);
                    replyRightHolder.statusIcon = (ImageView) view.findViewById(R.id.msg_status_iv);
                    break;
                // The asset views are registered on the ad view once, at creation.
                case 12: // nativeAd
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.unified_ad_small, parent, false);
                    view.setTag(nativeAdHolder);
                    nativeAdHolder.adView = (NativeAdView)
                            view.findViewById(R.id.ad_view_small);
                    //  Register the view used for each individual asset.
                    nativeAdHolder.adView.setIconView((ImageView) nativeAdHolder.adView.findViewById(R.id.native_icon_view));
                    nativeAdHolder.adView.setHeadlineView(nativeAdHolder.adView.findViewById(R.id.native_ad_title));
                    nativeAdHolder.adView.setBodyView(nativeAdHolder.adView.findViewById(R.id.native_ad_social_context));
                    nativeAdHolder.adView.setCallToActionView(nativeAdHolder.adView.findViewById(R.id.native_ad_call_to_action));
                    // The ad layout starts hidden; bindView fills it only while nativeAd is set.
                    nativeAdHolder.adView.setVisibility(View.GONE);
                    break;

                // A type outside 0 to 12 gets no view.
                default:
                    return null;
            }
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String text;
            String slot;
            TextLeftHolder textLeftHolder;
            TextRightHolder textRightHolder;
            ImageLeftHolder imageLeftHolder;
            ImageRightHolder imageRightHolder;
            AudioLeftHolder audioLeftHolder;
            AudioRightHolder audioRightHolder;
            VideoLeftHolder videoLeftHolder;

            // Each case casts the tag to the holder that newView attached for the same type and
            // reads only the columns that type uses.
            switch (getMessageType(cursor)) {
                case 0: // incoming text msg
                    textLeftHolder = (TextLeftHolder) view.getTag();

                    // The sender is read only to decide below whether links become clickable.
                    slot = cursor.getString(
                            cursor.getColumnIndex("senderEmail")
                    );
                    textLeftHolder.timeText.setText(formatTime(
                            cursor.getString(
                                    cursor.getColumnIndex("time")
                            )
                    ));
                    text = cursor.getString(
                            cursor.getColumnIndex("message")
                    );
                    textLeftHolder.messageText.setText(text);

                    try {
                        // textColor must be a string Color.parseColor accepts, such as "#3366cc"
                        // or "#ff3366cc"; a null or malformed value throws, the catch swallows it,
                        // and the view keeps the color it already had, on a recycled view the
                        // previous row's.
                        textLeftHolder.messageText.setTextColor(Color.parseColor(cursor.getString(
                                cursor.getColumnIndex("textColor")))
                        );
                    } catch (Exception e) {
                    }

                    // Linkify the links in the message.
                    if (slot.equals("SksxQVZLSS9ZcnprYUFkd0hoNzZtbWp0UnRxMzE0akh6NnBNNUxhVnVzZz0=")) {
                        Linkify.addLinks(textLeftHolder.messageText, Linkify.ALL);
                    }
                    break;

                case 1: // outgoing text msg
                    textRightHolder = (TextRightHolder) view.getTag();

                    textRightHolder.timeText.setText(formatTime(
                            cursor.getString(
                                    cursor.getColumnIndex("time")
                            )
                    ));

                    text = cursor.getString(
                            cursor.getColumnIndex("message")
                    );
                    textRightHolder.messageText.setText(text);

                    try {
                        textRightHolder.messageText.setTextColor(Color.parseColor(cursor.getString(
                                cursor.getColumnIndex("textColor")))
                        );
                    } catch (Exception e) {
                    }

                    // Maps msgstatus to a drawable: 0 ic_waiting_v, 1 ic_sent_v, 2 ic_reach_v, 3
                    // ic_readed_v, 4 ic_broadcasted_v. Any other value loads nothing and the icon
                    // keeps what it showed before.
                    switch (cursor.getInt(
                            cursor.getColumnIndex("msgstatus")
                    )) {
                        case 0:
                            Glide.with(context)
                                    .load(R.drawable.ic_waiting_v)
                                    .into(textRightHolder.statusIcon);
                            break;
                        case 1:
                            Glide.with(context)
                                    .load(R.drawable.ic_sent_v)
                                    .into(textRightHolder.statusIcon);
                            break;
                        case 2:
                            Glide.with(context)
                                    .load(R.drawable.ic_reach_v)
                                    .into(textRightHolder.statusIcon);
                            break;
                        case 3:
                            Glide.with(context)
                                    .load(R.drawable.ic_readed_v)
                                    .into(textRightHolder.statusIcon);
                            break;
                        case 4:
                            Glide.with(context)
                                    .load(R.drawable.ic_broadcasted_v)
                                    .into(textRightHolder.statusIcon);
                            break;
                    }
                    break;

                case 2: // incoming image msg
                    // Any exception in this case, such as a missing column, leaves the rest of the
                    // row unbound.
                    try {
                        int isApproved = cursor.getInt(
                                cursor.getColumnIndex("approved")
                        );

                        imageLeftHolder = (ImageLeftHolder) view.getTag();

                        // An unapproved image is never loaded: the view button shows and the
                        // picture is cleared until the user presses it, which sets approved to 1
                        // for the row.
                        if (isApproved == 1) {
                            imageLeftHolder.viewImageButton.setVisibility(View.GONE);

                            File imageFile = new File(cursor.getString(
                                    cursor.getColumnIndex("message"))
                            );

                            // Glide loads the file from its local path into the thumbnail.
                            Glide.with(context)
                                    .load(imageFile)
                                    .into(imageLeftHolder.imageView);

                            // Set click listener to view full screen
                            bindImageItemClick(
                                    imageLeftHolder.imageView,
                                    cursor.getString(cursor.getColumnIndex("message")),
                                    cursor.getString(cursor.getColumnIndex("receiverEmail")),
                                    cursor.getString(cursor.getColumnIndex("_id")),
                                    cursor.getString(cursor.getColumnIndex("senderEmail")),
                                    cursor.getString(cursor.getColumnIndex("_id"))
                            );
                        } else {
                            imageLeftHolder.viewImageButton.setVisibility(View.VISIBLE);
                            // Resource 0 clears any picture left on a recycled view.
                            imageLeftHolder.imageView.setImageResource(0);

                            // Set click listener to approve image
                            bindImageApproveButton(imageLeftHolder.viewImageButton,
                                    cursor.getString(cursor.getColumnIndex("_id")));
                        }

                        // Time is set for both approved and unapproved images.
                        imageLeftHolder.timeText.setText(formatTime(
                                cursor.getString(cursor.getColumnIndex("time"))
                        ));

                        // Set click listener to report image
                        bindImageReportButton(
                                imageLeftHolder.reportButton,
                                cursor.getString(cursor.getColumnIndex("receiverEmail")),
                                "ID:" + cursor.getString(
                                        cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("senderEmail")),
                                cursor.getString(cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("message"))
                        );
                    } catch (Exception e) {
                    }
                    break;

                case 3: // outgoing image msg
                    try {
                        imageRightHolder = (ImageRightHolder) view.getTag();

                        File imageFile = new File(cursor.getString(cursor.getColumnIndex("message")));

                        Glide.with(context)
                                .load(imageFile)
                                .into(imageRightHolder.imageView);

                        imageRightHolder.timeText.setText(formatTime(
                                cursor.getString(cursor.getColumnIndex("time"))
                        ));

                        // Outgoing images have drawables for states 0 to 3 only; state 4 leaves
                        // the icon as it was.
                        switch (cursor.getInt(cursor.getColumnIndex("msgstatus"))) {
                            case 0:
                                Glide.with(context)
                                        .load(R.drawable.ic_waiting_v)
                                        .into(imageRightHolder.statusIcon);
                                break;
                            case 1:
                                Glide.with(context)
                                        .load(R.drawable.ic_sent_v)
                                        .into(imageRightHolder.statusIcon);
                                break;
                            case 2:
                                Glide.with(context)
                                        .load(R.drawable.ic_reach_v)
                                        .into(imageRightHolder.statusIcon);
                                break;
                            case 3:
                                Glide.with(context)
                                        .load(R.drawable.ic_readed_v)
                                        .into(imageRightHolder.statusIcon);
                                break;
                        }
                    } catch (Exception e) {
                    }
                    break;

                case 4: // incoming audio msg
                    // Audio rows show only the time and a play button that opens the file in a
                    // viewer.
                    audioLeftHolder = (AudioLeftHolder) view.getTag();

                    audioLeftHolder.timeText.setText(formatTime(
                            cursor.getString(cursor.getColumnIndex("time"))
                    ));

                    // Set click listener to play the audio
                    bindAudioOpenClick(
                            audioLeftHolder.playButton,
                            cursor.getString(cursor.getColumnIndex("message"))
                    );
                    break;

                case 5: // outgoing audio msg
                    audioRightHolder = (AudioRightHolder) view.getTag();

                    audioRightHolder.timeText.setText(formatTime(
                            cursor.getString(cursor.getColumnIndex("time"))
                    ));

                    // Set click listener to play the audio
                    bindAudioOpenClick(
                            audioRightHolder.playButton,
                            cursor.getString(cursor.getColumnIndex("message"))
                    );

                    // Update status icon
                    switch (cursor.getInt(cursor.getColumnIndex("msgstatus"))) {
                        case 0:
                            Glide.with(context)
                                    .load(R.drawable.ic_waiting_v)
                                    .into(audioRightHolder.statusIcon);
                            break;
                        case 1:
                            Glide.with(context)
                                    .load(R.drawable.ic_sent_v)
                                    .into(audioRightHolder.statusIcon);
                            break;
                        case 2:
                            Glide.with(context)
                                    .load(R.drawable.ic_reach_v)
                                    .into(audioRightHolder.statusIcon);
                            break;
                        case 3:
                            Glide.with(context)
                                    .load(R.drawable.ic_readed_v)
                                    .into(audioRightHolder.statusIcon);
                            break;
                    }
                    break;

                case 6: // incoming emoticon msg
                    try {
                        imageLeftHolder = (ImageLeftHolder) view.getTag();

                        // The message column holds a number as text; a non-number throws in
                        // parseInt and the catch leaves the row unbound.
                        String emoResId = cursor.getString(cursor.getColumnIndex("message"));

                        // The number is passed to AppUtils.getEmoticonResId, and the result is
                        // drawn at a fixed size of 100 dp on each side, converted to pixels by
                        // AppUtils.dpToPx.
                        Glide.with(context)
                                .load(AppUtils.getEmoticonResId(context, Integer.parseInt(emoResId)))
                                .override(AppUtils.dpToPx(100, context),
                                        AppUtils.dpToPx(100, context))
                                .into(imageLeftHolder.imageView);

                        imageLeftHolder.timeText.setText(formatTime(
                                cursor.getString(cursor.getColumnIndex("time"))
                        ));
                    } catch (Exception e) {
                    }
                    break;

                case 7: // outgoing emoticon msg
                    try {
                        imageRightHolder = (ImageRightHolder) view.getTag();

                        String emoResId = cursor.getString(cursor.getColumnIndex("message"));

                        Glide.with(context)
                                .load(AppUtils.getEmoticonResId(context, Integer.parseInt(emoResId)))
                                .override(AppUtils.dpToPx(100, context),
                                        AppUtils.dpToPx(100, context))
                                .into(imageRightHolder.imageView);

                        imageRightHolder.timeText.setText(formatTime(
                                cursor.getString(cursor.getColumnIndex("time"))
                        ));

                        // Update status icon
                        switch (cursor.getInt(cursor.getColumnIndex("msgstatus"))) {
                            case 0:
                                Glide.with(context)
                                        .load(R.drawable.ic_waiting_v)
                                        .into(imageRightHolder.statusIcon);
                                break;
                            case 1:
                                Glide.with(context)
                                        .load(R.drawable.ic_sent_v)
                                        .into(imageRightHolder.statusIcon);
                                break;
                            case 2:
                                Glide.with(context)
                                        .load(R.drawable.ic_reach_v)
                                        .into(imageRightHolder.statusIcon);
                                break;
                            case 3:
                                Glide.with(context)
                                        .load(R.drawable.ic_readed_v)
                                        .into(imageRightHolder.statusIcon);
                                break;
                        }
                    } catch (Exception e) {
                    }
                    break;

                case 8: // incoming Video msg
                    try {
                        int isApproved = cursor.getInt(cursor.getColumnIndex("approved"));

                        videoLeftHolder = (VideoLeftHolder) view.getTag();

                        // Approved videos show a thumbnail and a play icon; unapproved ones show
                        // the view button instead and a cleared image.
                        if (isApproved == 1) {
                            videoLeftHolder.viewButton.setVisibility(View.GONE);
                            videoLeftHolder.playIcon.setVisibility(View.VISIBLE);

                            File imageFile = new File(cursor.getString(cursor.getColumnIndex("message")));

                            // frame(0) asks Glide for the frame at time 0 of the video file, which
                            // serves as the thumbnail.
                            RequestOptions imageOptions = new RequestOptions().frame(0);

                            Glide.with(context)
                                    .load(imageFile)
                                    .apply(imageOptions)
                                    .into(videoLeftHolder.imageView);

                            // Set click listener to view full screen
                            bindVideoItemClick(
                                    videoLeftHolder.imageView,
                                    cursor.getString(cursor.getColumnIndex("message")),
                                    cursor.getString(cursor.getColumnIndex("receiverEmail")),
                                    cursor.getString(cursor.getColumnIndex("_id")),
                                    cursor.getString(cursor.getColumnIndex("senderEmail")),
                                    cursor.getString(cursor.getColumnIndex("_id"))
                            );

                            // The play icon opens the video straight away, with no dialog.
                            bindVideoOpenClick(
                                    videoLeftHolder.playIcon,
                                    cursor.getString(cursor.getColumnIndex("message"))
                            );
                        } else {
                            videoLeftHolder.viewButton.setVisibility(View.VISIBLE);
                            videoLeftHolder.playIcon.setVisibility(View.GONE);
                            videoLeftHolder.imageView.setImageResource(0);

                            // Set click listener to approve video
                            bindVideoApproveButton(videoLeftHolder.viewButton,
                                    cursor.getString(cursor.getColumnIndex("_id")));
                        }

                        videoLeftHolder.timeText.setText(formatTime(
                                cursor.getString(cursor.getColumnIndex("time"))
                        ));

                        // Set click listener to report video
                        bindVideoReportButton(
                                videoLeftHolder.reportButton,
                                cursor.getString(cursor.getColumnIndex("receiverEmail")),
                                "ID:" + cursor.getString(
                                        cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("senderEmail")),
                                cursor.getString(cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("message"))
                        );
                    } catch (Exception e) {
                    }
                    break;

                case 9: // outgoing Video msg
                    try {
                        imageRightHolder = (ImageRightHolder) view.getTag();

                        File imageFile = new File(cursor.getString(cursor.getColumnIndex("message")));

                        // The outgoing thumbnail is also the first frame of the video file.
                        RequestOptions imageOptions = new RequestOptions().frame(0);

                        Glide.with(context)
                                .load(imageFile)
                                .apply(imageOptions)
                                .into(imageRightHolder.imageView);

                        imageRightHolder.timeText.setText(formatTime(
                                cursor.getString(cursor.getColumnIndex("time"))
                        ));

                        switch (cursor.getInt(cursor.getColumnIndex("msgstatus"))) {
                            case 0:
                                Glide.with(context)
                                        .load(R.drawable.ic_waiting_v)
                                        .into(imageRightHolder.statusIcon);
                                break;
                            case 1:
                                Glide.with(context)
                                        .load(R.drawable.ic_sent_v)
                                        .into(imageRightHolder.statusIcon);
                                break;
                            case 2:
                                Glide.with(context)
                                        .load(R.drawable.ic_reach_v)
                                        .into(imageRightHolder.statusIcon);
                                break;
                            case 3:
                                Glide.with(context)
                                        .load(R.drawable.ic_readed_v)
                                        .into(imageRightHolder.statusIcon);
                                break;
                        }
                    } catch (Exception e) {
                    }
                    break;

                case 10: // incoming reply msg
                    ReplyLeftHolder replyLeftHolder = (ReplyLeftHolder) view.getTag();
                    // As for incoming text, the sender only decides whether links become
                    // clickable.
                    slot = cursor.getString(cursor.getColumnIndex("senderEmail"));

                    replyLeftHolder.timeText.setText(formatTime(
                            cursor.getString(cursor.getColumnIndex("time"))
                    ));

                    String replyMessageText = cursor.getString(cursor.getColumnIndex("message"));
                    replyLeftHolder.messageText.setText(replyMessageText);

                    try {
                        replyLeftHolder.messageText.setTextColor(Color.parseColor(cursor.getString(
                                cursor.getColumnIndex("textColor")))
                        );
                    } catch (Exception e) {
                    }

                    // The quoted message shown above the reply comes from the row's
                    // replySenderName and replySenderText columns.
                    replyLeftHolder.replySenderName.setText(cursor.getString(cursor.getColumnIndex(
                            "replySenderName")));

                    replyLeftHolder.replySenderText.setText(cursor.getString(cursor.getColumnIndex(
                            "replySenderText")));

                    // Linkify the links in the message
                    if (slot.equals("SksxQVZLSS9ZcnprYUFkd0hoNzZtbWp0UnRxMzE0akh6NnBNNUxhVnVzZz0=")) {
                        Linkify.addLinks(replyLeftHolder.messageText, Linkify.ALL);
                    }
                    break;

                case 11: // outgoing reply msg
                    ReplyRightHolder replyRightHolder = (ReplyRightHolder) view.getTag();
                    replyRightHolder.timeText.setText(formatTime(
                            cursor.getString(cursor.getColumnIndex("time"))
                    ));

                    String replyMsgText = cursor.getString(cursor.getColumnIndex("message"));
                    replyRightHolder.messageText.setText(replyMsgText);

                    try {
                        replyRightHolder.messageText.setTextColor(Color.parseColor(cursor.getString(
                                cursor.getColumnIndex("textColor")))
                        );
                    } catch (Exception e) {
                    }

                    replyRightHolder.replySenderName.setText(cursor.getString(cursor.getColumnIndex(
                            "replySenderName")));

                    replyRightHolder.replySenderText.setText(cursor.getString(cursor.getColumnIndex(
                            "replySenderText")));

                    // Outgoing replies use the full mapping, including state 4 and
                    // ic_broadcasted_v.
                    switch (cursor.getInt(cursor.getColumnIndex("msgstatus"))) {
                        case 0:
                            Glide.with(context)
                                    .load(R.drawable.ic_waiting_v)
                                    .into(replyRightHolder.statusIcon);
                            break;
                        case 1:
                            Glide.with(context)
                                    .load(R.drawable.ic_sent_v)
                                    .into(replyRightHolder.statusIcon);
                            break;
                        case 2:
                            Glide.with(context)
                                    .load(R.drawable.ic_reach_v)
                                    .into(replyRightHolder.statusIcon);
                            break;
                        case 3:
                            Glide.with(context)
                                    .load(R.drawable.ic_readed_v)
                                    .into(replyRightHolder.statusIcon);
                            break;
                        case 4:
                            Glide.with(context)
                                    .load(R.drawable.ic_broadcasted_v)
                                    .into(replyRightHolder.statusIcon);
                            break;
                    }
                    break;

                case 12: // native ad
                    // Every ad row is filled from the same current ad; while nativeAd is null the
                    // view keeps whatever it had, hidden if it was just created.
                    if (nativeAd != null) {
                        NativeAdHolder nativeAdHolder = (NativeAdHolder) view.getTag();
                        AppUtils.populateNativeAdView(nativeAd, nativeAdHolder.adView);
                    }
                    break;
            }
        }
    }

    /**
     * The holders cache the child views found in newView so bindView needs no lookups; each is
     * stored as its row view's tag.
     */
    public static class TextLeftHolder {
        public TextView timeText;
        public EmojiTextView messageText;
    }

    public static class TextRightHolder {
        public TextView timeText;
        public EmojiTextView messageText;
        public ImageView statusIcon;
    }

    /**
     * Also used by incoming emoticon rows, which fill only imageView and timeText.
     */
    public static class ImageLeftHolder {
        public ImageView imageView;
        public TextView timeText;
        public Button viewImageButton;
        public Button reportButton;
    }

    /**
     * Shared by outgoing image, outgoing emoticon and outgoing video rows.
     */
    public static class ImageRightHolder {
        public ImageView imageView;
        public TextView timeText;
        public ImageView statusIcon;
    }

    public static class AudioLeftHolder {
        public ImageView playButton;
        public TextView timeText;
    }

    public static class AudioRightHolder {
        public ImageView playButton;
        public TextView timeText;
        public ImageView statusIcon;
    }

    public static class ReplyLeftHolder {
        public TextView timeText;
        public EmojiTextView messageText;
        public EmojiTextView replySenderName;
        public EmojiTextView replySenderText;
    }

    public static class ReplyRightHolder {
        public TextView timeText;
        public EmojiTextView messageText;
        public EmojiTextView replySenderName;
        public EmojiTextView replySenderText;
        public ImageView statusIcon;
    }

    /**
     * playIcon opens the video directly, viewButton approves it and reportButton sends a report.
     */
    public static class VideoLeftHolder {
        public ImageView imageView;
        public ImageView playIcon;
        public TextView timeText;
        public Button viewButton;
        public Button reportButton;
    }

    public static class NativeAdHolder {
        public NativeAdView adView;
    }

    /**
     * Replaces the icon's click listener on every bind, so a recycled view always opens the path
     * of the row it now shows.
     */
    public final void bindVideoOpenClick(ImageView playIcon, String filePath) {
        playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    File file = new File(filePath);
                    // The path becomes a content URI under the app's FileProvider authority; a
                    // path outside its folders or a missing video viewer ends in the "cannot find"
                    // toast.
                    Uri fileUri = FileProvider.getUriForFile(
                            getActivity(),
                            "com.jalvalin.randomneighborchatEnglish.fileprovider",
                            file
                    );

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.CA_CannotFindTheFile),
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        });
    }

    /**
     * Sets approved to 1 for the given message id. The row switches to its loaded form once the
     * adapter binds a cursor carrying the new value; any failure, such as a missing activity, is
     * swallowed.
     */
    public final void bindVideoApproveButton(Button btnApprove, String msgId) {
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ContentValues values = new ContentValues();
                    // Stored as the text "1"; bindView reads the column back with getInt and
                    // compares it with 1.
                    values.put("approved", "1");
                    getActivity().getContentResolver().update(
                            DataProvider.messagesUri,
                            values,
                            "_id =? ",
                            new String[]{msgId}
                    );
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Same update as for videos; an approved image then loads its file and gets the open-or-report
     * click.
     */
    public final void bindImageApproveButton(Button btnApprove, String msgId) {
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("approved", "1");
                    getActivity().getContentResolver().update(
                            DataProvider.messagesUri,
                            values,
                            "_id =? ",
                            new String[]{msgId}
                    );
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * orgName arrives already prefixed with "ID:", while id is the bare row id used for the local
     * delete after a successful report.
     */
    public final void bindVideoReportButton(Button videoButton, String organizationEmail,
                                       String orgName, String slotEmail,
                                       String id, String filePath) {
        videoButton.setOnClickListener(new VideoReportClickListener(filePath, id,
                organizationEmail, orgName, slotEmail));
    }

    /**
     * Same argument roles as bindVideoReportButton; the report kind differs in the listener.
     */
    public final void bindImageReportButton(Button imageButton, String organizationEmail,
                                       String orgName, String slotEmail,
                                       String id, String filePath) {
        imageButton.setOnClickListener(new ImageReportClickListener(filePath, id,
                organizationEmail, orgName, slotEmail));
    }

    /**
     * Holds one row's report data as plain strings captured at bind time, so the report does not
     * depend on where the adapter's cursor is when the button is pressed.
     */
    private class VideoReportClickListener implements View.OnClickListener {
        String orgEmail;
        String orgName;
        String slotEmail;
        String msgId;
        String filePath;

        VideoReportClickListener(String filePath, String msgId,
          String orgEmail, String orgName, String slotEmail) {
            this.orgEmail = orgEmail;
            this.orgName = orgName;
            this.slotEmail = slotEmail;
            this.msgId = msgId;
            this.filePath = filePath;
        }

        @Override
        public void onClick(View view) {
            // Replaces the shared dialog field; the callbacks dismiss whatever that field holds
            // when they run.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.reportInProgress);
            progressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            // Tagged with the fragment so onDestroy's cancelAll stops it; a cancelled request
            // delivers to neither listener.
            NetworkSingleton.getInstance(getActivity().getApplicationContext())
                    .getRequestQueue().add(new StringRequest(
                            Request.Method.POST,
                            "https://chat-service.example/gcm_server_php/reportthisperson.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Dismiss the progress dialog after completion
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    Toast.makeText(
                                            getActivity(),
                                            getString(R.string.videoIsReported),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                    // Deletes by the bare row id, not the "ID:" text sent to the
                                    // server.
                                    getActivity().getContentResolver().delete(
                                            DataProvider.messagesUri,
                                            "_id= ?",
                                            new String[]{msgId}
                                    );
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Dismiss the progress dialog after completion
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    Toast.makeText(
                                            getActivity(),
                                            getString(R.string.pleaseTryAgain),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }
                            }
                    ) {
                        @Override
                        public Map<String, String> getParams() {
                            // Same body as the other video reports: the captured emails, the "ID:"
                            // text and "BAD_VIDEO", with every other key empty.
                            HashMap<String, String> params = new HashMap<>();
                            params.put("orgEmail", orgEmail);
                            params.put("orgName", orgName);
                            params.put("orgGender", "");
                            params.put("orgAge", "");
                            params.put("orgmyRegID", "");
                            params.put("orgLocLong", "");
                            params.put("orgLocLat", "");
                            params.put("orgAvatar", "");
                            params.put("email", slotEmail);
                            params.put("name", "");
                            params.put("gender", "");
                            params.put("age", "");
                            params.put("myRegID", "");
                            params.put("loclat", "");
                            params.put("loclong", "");
                            params.put("avatar", "");
                            params.put("reportContent", "BAD_VIDEO");
                            return params;
                        }
                    }).setTag(MessagesFragment.this);
        }
    }

    /**
     * Same flow as VideoReportClickListener with the image texts and the report kind "BAD_IMAGE".
     */
    private class ImageReportClickListener implements View.OnClickListener {
        String orgEmail;
        String orgName;
        String slotEmail;
        String msgId;
        String filePath;

        ImageReportClickListener(String filePath, String msgId,
          String orgEmail, String orgName, String slotEmail) {
            this.orgEmail = orgEmail;
            this.orgName = orgName;
            this.slotEmail = slotEmail;
            this.msgId = msgId;
            this.filePath = filePath;
        }

        @Override
        public void onClick(View view) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(R.string.reportInProgress);
            progressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            NetworkSingleton.getInstance(getActivity().getApplicationContext())
                    .getRequestQueue().add(new StringRequest(
                            Request.Method.POST,
                            "https://chat-service.example/gcm_server_php/reportthisperson.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // Dismiss the progress dialog after completion
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    Toast.makeText(
                                            getActivity(),
                                            getString(R.string.imageIsReported),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                    // On success the row is deleted by its bare id, so the image
                                    // disappears after the next load.
                                    getActivity().getContentResolver().delete(
                                            DataProvider.messagesUri,
                                            "_id= ?",
                                            new String[]{msgId}
                                    );
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Dismiss the progress dialog after completion
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    Toast.makeText(
                                            getActivity(),
                                            getString(R.string.pleaseTryAgain),
                                            Toast.LENGTH_SHORT
                                    ).show();
                                }
                            }
                    ) {
                        @Override
                        public Map<String, String> getParams() {
                            // orgName was built with the "ID:" prefix in bindView, so it is sent
                            // as is.
                            HashMap<String, String> params = new HashMap<>();
                            params.put("orgEmail", orgEmail);
                            params.put("orgName", orgName);
                            params.put("orgGender", "");
                            params.put("orgAge", "");
                            params.put("orgmyRegID", "");
                            params.put("orgLocLong", "");
                            params.put("orgLocLat", "");
                            params.put("orgAvatar", "");
                            params.put("email", slotEmail);
                            params.put("name", "");
                            params.put("gender", "");
                            params.put("age", "");
                            params.put("myRegID", "");
                            params.put("loclat", "");
                            params.put("loclong", "");
                            params.put("avatar", "");
                            params.put("reportContent", "BAD_IMAGE");
                            return params;
                        }
                    }).setTag(MessagesFragment.this);
        }
    }

    /**
     * Opens the open-or-report dialog from values captured at bind time. msgId builds the "ID:"
     * text sent to the server and rowId selects the local row to delete; bindView passes the same
     * _id for both.
     */
    private class ImageClickListener implements View.OnClickListener {
        String filePath;
        String msgId;
        String rowId;
        String receiverEmail;
        String senderEmail;

        ImageClickListener(String filePath, String msgId,
          String rowId, String receiverEmail, String senderEmail) {
            this.filePath = filePath;
            this.msgId = msgId;
            this.rowId = rowId;
            this.receiverEmail = receiverEmail;
            this.senderEmail = senderEmail;
        }

        @Override
        public void onClick(View view) {
            final CharSequence[] items = {
                    getActivity().getResources().getString(R.string.open_image),
                    getActivity().getResources().getString(R.string.reportImage)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.Choose_action)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // View the image
                                try {
                                    // The path becomes a content URI under the app's FileProvider
                                    // authority, readable by the viewer through the grant flag;
                                    // any failure ends in the "cannot find" toast.
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);

                                    // Create a content URI for sharing the file
                                    Uri fileUri = FileProvider.getUriForFile(
                                            getActivity(),
                                            "com.jalvalin.randomneighborchatEnglish.fileprovider",
                                            new File(filePath)
                                    );
                                    intent.setDataAndType(fileUri, "image/*");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), getString(R.string.CA_CannotFindTheFile),
                                            Toast.LENGTH_LONG).show();
                                }
                            } else if (which == 1) {
                                // Report the image
                                final String orgEmail = receiverEmail;
                                // For msgId 57 the server receives "ID:57".
                                final String orgName = "ID:" + msgId;
                                final String slotEmail = senderEmail;

                                // Replaces the shared dialog field, which the callbacks later
                                // dismiss.
                                progressDialog = new ProgressDialog(getActivity());
                                progressDialog.setTitle(R.string.reportInProgress);
                                progressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                                progressDialog.setCancelable(true);
                                progressDialog.setIndeterminate(true);
                                progressDialog.show();

                                // Tagged with the fragment so onDestroy can cancel it while it is
                                // still pending.
                                NetworkSingleton.getInstance(getActivity().getApplicationContext())
                                        .getRequestQueue().add(new StringRequest(
                                                Request.Method.POST,
                                                "https://chat-service.example/gcm_server_php/reportthisperson.php",
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        // Dismiss the progress dialog after completion
                                                        if (progressDialog != null) {
                                                            progressDialog.dismiss();
                                                        }
                                                        Toast.makeText(
                                                                getActivity(),
                                                                getString(R.string.imageIsReported),
                                                                Toast.LENGTH_SHORT
                                                        ).show();
                                                        // Deletes the local row by rowId after the server
                                                        // accepted the report.
                                                        getActivity().getContentResolver().delete(
                                                                DataProvider.messagesUri,
                                                                "_id= ?",
                                                                new String[]{rowId}
                                                        );
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        // Dismiss the progress dialog after completion
                                                        if (progressDialog != null) {
                                                            progressDialog.dismiss();
                                                        }
                                                        Toast.makeText(
                                                                getActivity(),
                                                                R.string.pleaseTryAgain,
                                                                Toast.LENGTH_SHORT
                                                        ).show();
                                                    }
                                                }
                                        ) {
                                            @Override
                                            public Map<String, String> getParams() {
                                                // Only orgEmail, orgName, email and reportContent
                                                // carry data; all other keys are sent empty.
                                                HashMap<String, String> params = new HashMap<>();
                                                params.put("orgEmail", orgEmail);
                                                params.put("orgName", orgName);
                                                params.put("orgGender", "");
                                                params.put("orgAge", "");
                                                params.put("orgmyRegID", "");
                                                params.put("orgLocLong", "");
                                                params.put("orgLocLat", "");
                                                params.put("orgAvatar", "");
                                                params.put("email", slotEmail);
                                                params.put("name", "");
                                                params.put("gender", "");
                                                params.put("age", "");
                                                params.put("myRegID", "");
                                                params.put("loclat", "");
                                                params.put("loclong", "");
                                                params.put("avatar", "");
                                                params.put("reportContent", "BAD_IMAGE");
                                                return params;
                                            }
                                        }).setTag(MessagesFragment.this);
                            }
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Video counterpart of ImageClickListener: the same captured values, the video texts and MIME
     * type, and "BAD_VIDEO" as report kind.
     */
    private class VideoClickListener implements View.OnClickListener {
        String filePath;
        String msgId;
        String rowId;
        String receiverEmail;
        String senderEmail;

        VideoClickListener(String filePath, String msgId,
          String rowId, String receiverEmail, String senderEmail) {
            this.filePath = filePath;
            this.msgId = msgId;
            this.rowId = rowId;
            this.receiverEmail = receiverEmail;
            this.senderEmail = senderEmail;
        }

        @Override
        public void onClick(View view) {
            final CharSequence[] items = {
                    getActivity().getResources().getString(R.string.open_video),
                    getActivity().getResources().getString(R.string.reportVideo)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.Choose_action)
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // View the video
                                try {
                                    // The path becomes a content URI under the app's FileProvider
                                    // authority; a path outside its folders or no video viewer
                                    // ends in the "cannot find" toast.
                                    File file = new File(filePath);
                                    Uri fileUri = FileProvider.getUriForFile(
                                            getActivity(),
                                            "com.jalvalin.randomneighborchatEnglish.fileprovider",
                                            file
                                    );

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(fileUri, "video/*");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity(), getString(R.string.CA_CannotFindTheFile),
                                            Toast.LENGTH_LONG).show();
                                }
                            } else if (which == 1) {
                                // Report the video
                                final String orgEmail = receiverEmail;
                                // Built the same way as for images, "ID:" followed by the message
                                // id.
                                final String orgName = "ID:" + msgId;
                                final String slotEmail = senderEmail;

                                // Replaces the shared dialog field, which the callbacks later
                                // dismiss.
                                progressDialog = new ProgressDialog(getActivity());
                                progressDialog.setTitle(R.string.reportInProgress);
                                progressDialog.setMessage(getString(R.string.br_DialogSendingPleaseWait));
                                progressDialog.setCancelable(true);
                                progressDialog.setIndeterminate(true);
                                progressDialog.show();

                                // Tagged with the fragment for cancellation in onDestroy.
                                NetworkSingleton.getInstance(getActivity().getApplicationContext())
                                        .getRequestQueue().add(new StringRequest(
                                                Request.Method.POST,
                                                "https://chat-service.example/gcm_server_php/reportthisperson.php",
                                                new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        // Dismiss the progress dialog after completion
                                                        if (progressDialog != null) {
                                                            progressDialog.dismiss();
                                                        }
                                                        Toast.makeText(
                                                                getActivity(),
                                                                getString(R.string.videoIsReported),
                                                                Toast.LENGTH_SHORT
                                                        ).show();
                                                        // Deletes the local row by rowId once the server has
                                                        // answered with success.
                                                        getActivity().getContentResolver().delete(
                                                                DataProvider.messagesUri,
                                                                "_id= ?",
                                                                new String[]{rowId}
                                                        );
                                                    }
                                                },
                                                new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        // Dismiss the progress dialog after completion
                                                        if (progressDialog != null) {
                                                            progressDialog.dismiss();
                                                        }
                                                        Toast.makeText(
                                                                getActivity(),
                                                                getString(R.string.pleaseTryAgain),
                                                                Toast.LENGTH_SHORT
                                                        ).show();
                                                    }
                                                }
                                        ) {
                                            @Override
                                            public Map<String, String> getParams() {
                                                // Same body as the image dialog except the report
                                                // kind.
                                                HashMap<String, String> params = new HashMap<>();
                                                params.put("orgEmail", orgEmail);
                                                params.put("orgName", orgName);
                                                params.put("orgGender", "");
                                                params.put("orgAge", "");
                                                params.put("orgmyRegID", "");
                                                params.put("orgLocLong", "");
                                                params.put("orgLocLat", "");
                                                params.put("orgAvatar", "");
                                                params.put("email", slotEmail);
                                                params.put("name", "");
                                                params.put("gender", "");
                                                params.put("age", "");
                                                params.put("myRegID", "");
                                                params.put("loclat", "");
                                                params.put("loclong", "");
                                                params.put("avatar", "");
                                                params.put("reportContent", "BAD_VIDEO");
                                                return params;
                                            }
                                        }).setTag(MessagesFragment.this);
                            }
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * The parameter order differs from ImageClickListener's constructor, so the arguments are
     * passed on by name here; bindView supplies the row's _id as both msgId and rowId.
     */
    public final void bindImageItemClick(ImageView imageView, String filePath,
                                    String receiverEmail, String msgId,
                                    String senderEmail, String rowId) {
        imageView.setOnClickListener(new ImageClickListener(filePath, msgId,
                rowId, receiverEmail, senderEmail));
    }

    /**
     * Same reordering as bindImageItemClick, for the video dialog.
     */
    public final void bindVideoItemClick(ImageView imageView, String filePath,
                                    String receiverEmail, String msgId,
                                    String senderEmail, String rowId) {
        imageView.setOnClickListener(new VideoClickListener(filePath, msgId,
                rowId, receiverEmail, senderEmail));
    }

    /**
     * Replaces the button's listener on every bind, so a recycled view opens the audio file of the
     * row it now shows.
     */
    public final void bindAudioOpenClick(ImageView audioButton, String filePath) {
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);

                    // Create a content URI for sharing the file
                    Uri fileUri = FileProvider.getUriForFile(
                            getActivity(),
                            "com.jalvalin.randomneighborchatEnglish.fileprovider",
                            new File(filePath)
                    );
                    intent.setDataAndType(fileUri, "audio/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), getString(R.string.CA_CannotFindTheFile),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
