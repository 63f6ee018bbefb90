/*
 * Shows one chat room's messages in a list stacked from the bottom, lets the user open a private
 * chat with a sender or open an attached image or audio file, and mixes AdMob native and
 * interstitial ads into that flow. onActivityCreated reads ad consent and then starts a
 * CursorLoader filtered by the room id that the host's RoomListener supplies. Each cursor the
 * loader delivers is swapped into MessageAdapter, and every maxListSize-th delivery requests a
 * native ad; when that ad arrives, a placeholder row is inserted for the adapter to draw. Row taps
 * go through startChatWithUser, which counts chat openings in shared preferences and, once a
 * threshold is reached, shows a loaded interstitial whose close then opens ChatActivityFragment.
 * The nativeAd, interstitialAd, nonPersonalizedAds and saved-profile fields are shared between the
 * asynchronous ad callbacks, the adapter and the click handlers.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import unnamed.AppUtils;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.CursorLoader;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import androidx.loader.content.Loader;
import androidx.loader.app.LoaderManager;

/**
 * A ListFragment that is its own loader callback for a Cursor over the room's message rows. Its
 * host activity must implement RoomListener, or onAttach throws. Several methods call
 * getActivity() without a null check, so they must run while the fragment is attached.
 */
public class MessagesFragmentRoomUser extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Used only as the log tag for the native-ad cadence messages in onLoadFinished.
	 */
	public static final String TAG = MessagesFragmentRoomUser.class.getSimpleName();
	/**
	 * Created in onCreate with no cursor. The loader callbacks replace its cursor, and the
	 * context-menu and click handlers read the tapped row through adapter.getCursor().
	 */
	public CursorAdapter adapter;

	/**
	 * now and today are captured once in onCreate and never refreshed. formatMessageTime compares
	 * each message's date with today, so "same day" means the day the fragment was created, not
	 * the current day.
	 */
	public Date now;
	public Calendar today;

	/**
	 * Set in onAttach and cleared in onDetach. It supplies the room id for the loader and receives
	 * reply requests from the context menu.
	 */
	public RoomListener listener;
	/**
	 * Filled in onCreateLoader from the loader arguments. The native-ad callback also writes it
	 * into placeholder rows, so those rows match the loader's "roomid = ?" selection.
	 */
	public String roomId;

	/**
	 * Replaced at the end of onActivityCreated by the user's setting, which defaults to true. When
	 * false, bindView collapses the avatar column and skips the avatar, rank badge and activity
	 * decorations.
	 */
	public Boolean showAvatars = true;

	/**
	 * Fetched again from the "myCurrentSubscriptions" preferences each time it is used. A true
	 * "noads" flag suppresses native ads, and startChatWithUser skips its counter and
	 * interstitial.
	 */
	public SharedPreferences subscriptionPrefs;

	/**
	 * Parses the stored "time" column. Because the field is static, every instance shares it, and
	 * the UTC zone set in onCreate applies to all of them.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	/**
	 * Index 0 formats a date only and index 1 a time only, both in the device's default locale and
	 * style.
	 */
	public static final DateFormat[] DISPLAY_FORMATS = {
			DateFormat.getDateInstance(), DateFormat.getTimeInstance() };

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Dividers are removed. ALWAYS_SCROLL jumps to the newest row whenever the data changes,
		// and stacking from the bottom keeps a short list against the bottom edge, as a chat
		// transcript expects.
		getListView().setDivider(null);
		getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		getListView().setStackFromBottom(true);
		// Replaces the list's layout parameters so it fills its container in both directions.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		getListView().setLayoutParams(lp);

		// The room id travels to onCreateLoader under the key "roomid". listener must already be
		// set by onAttach here, or this throws.
		Bundle args = new Bundle();
		args.putString("roomid", listener.getRoomId());

		// Must come before initLoader and loadInterstitialAd, because the native and interstitial
		// requests read nonPersonalizedAds at the moment they are built.
		loadAdPrefs();

		// Loader id 0. On the first call LoaderManager runs onCreateLoader, which also triggers
		// the first native-ad request. If a loader with this id already exists, for example after
		// a configuration change, it is reused and onCreateLoader is not called again.
		LoaderManager.getInstance(this).initLoader(0, args, this);

		// Starts loading an interstitial early so one can be ready by the time startChatWithUser's
		// counter reaches its threshold.
		loadInterstitialAd();
		attachScrollListener();
		// Read after the loader has started. Rows bind only after a cursor is delivered, and by
		// then this value is already in place.
		showAvatars = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(SettingsActivity.showAvatarKey, true);
	}

	@Override
	public void onAttach(Context activity) {
		// onAttach receives the host activity as its Context, and the cast below makes
		// RoomListener a hard requirement.
		super.onAttach(activity);

		try {
			listener = (RoomListener) activity;
		} catch (ClassCastException e) {
			// A host that lacks RoomListener fails fast with a ClassCastException, instead of
			// failing later at the first listener call.
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}

	}

	/**
	 * Both menu items act on the long-pressed row. They can only appear for text and reply rows,
	 * because onCreateContextMenu inflates the menu just for types 0, 1, 10 and 11.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		Cursor c;
		int position;
		switch (item.getItemId()) {
			case R.id.menuReply:
				// The position comes from AdapterContextMenuInfo. The list supplies it because
				// onStart registers the list for context menus.
				position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
				c = adapter.getCursor();
				c.moveToPosition(position);

				// The type is checked again, so a reply is only requested for text and reply rows.
				// For any other type the item is consumed and nothing happens.
				int type = adapter.getItemViewType(position);
				if (type == 0 || type == 1 || type == 10 || type == 11) {
					// Hands the row's message text and sender name to the host, which builds the
					// reply. The fragment itself stores nothing here.
					listener.onReplyRequested(
							c.getString(c.getColumnIndex("message")),
							c.getString(c.getColumnIndex("name")));
				}

				return true;
			case R.id.menuCopyName:

				position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
				c = adapter.getCursor();

				// Any failure, such as a missing column or an unavailable clipboard service, is
				// swallowed, and then no confirmation toast appears.
				try {
					c.moveToPosition(position);

					ClipboardManager clipboard = (ClipboardManager) getActivity()
							.getSystemService(Context.CLIPBOARD_SERVICE);
					// The clip label is "memberName" and the clip text is only the sender's name.
					ClipData clip = ClipData.newPlainText("memberName", c.getString(c.getColumnIndex("name")));
					clipboard.setPrimaryClip(clip);

					Toast.makeText(getActivity(), R.string.copiedPrmpt,
							Toast.LENGTH_SHORT).show();
				} catch (Exception e){}

				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fixes the reference day used by formatMessageTime for the fragment's whole lifetime.
		now = new Date();
		today = Calendar.getInstance();
		today.setTime(now);
		// Makes stored timestamps parse as UTC. formatMessageTime then reads the calendar fields
		// in the device's default zone.
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));

		// Starts with a null cursor, so getCount returns 0 until the first onLoadFinished.
		adapter = new MessageAdapter(getActivity(), null);
		setListAdapter(adapter);
		// Runs before onActivityCreated starts the loader, so type-12 placeholder rows from
		// earlier sessions are deleted before the first query. The selection has no room filter,
		// so it clears those rows in every room.
		deleteOldMessages();
	}

	/**
	 * true turns back on the automatic jump to the newest row. false stops the list moving when
	 * rows arrive. Both keep stacking from the bottom, so only the scrolling behaviour changes.
	 */
	public void setScrollMode(boolean state) {
		if (state) {
			getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			getListView().setStackFromBottom(true);
		} else {
			getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			getListView().setStackFromBottom(true);
		}
	}

	/**
	 * Defaults to true and is set by loadAdPrefs. requestNativeAd and loadInterstitialAd read it
	 * when they build a request: true sends a plain AdRequest, and false attaches the network
	 * extra "npa" with the value "1".
	 */
	public boolean nonPersonalizedAds = true;

	/**
	 * The field ends up false only when "notInEEA" and "personalizedAds" are both stored as false.
	 * If either key is missing, it defaults to true, and then so does the field. For example,
	 * notInEEA=false with personalizedAds=true gives true.
	 */
	public final void loadAdPrefs() {
		SharedPreferences adPrefs = getActivity().getSharedPreferences("sharedprefads", Context.MODE_PRIVATE);
		if (adPrefs.getBoolean("notInEEA", true)) {
			nonPersonalizedAds = true;
		} else {
			if (adPrefs.getBoolean("personalizedAds", true)) {
				nonPersonalizedAds = true;
			} else {
				nonPersonalizedAds = false;
			}
		}
	}

	/**
	 * Counts cursor deliveries since the last loader reset. onLoadFinished increments it before
	 * testing the cadence, so the first delivery counts as 1.
	 */
	public int adCounter = 0;

	/**
	 * Needs an attached activity for the ContentResolver, so it is called from onCreate.
	 */
	public final void deleteOldMessages() {
		// clear stored native ad rows
		getActivity().getContentResolver().delete(DataProvider.roomMessagesUri, "type = 12 ", null);
	}

	/**
	 * Null while a load is running, after a load fails, and once an ad has been shown.
	 * startChatWithUser shows an interstitial only when this field holds one.
	 */
	public InterstitialAd interstitialAd;
	/**
	 * The profile of the user most recently chosen for a chat. It is kept in fields because the
	 * interstitial callbacks that open the chat run later and have no access to the tapped row.
	 */
	public String regId;
	public String name;
	public String email;
	public String age;
	public String gender;
	public String latitude;
	public String longitude;
	public String avatar;
	public String rank;
	public String activityLevel;
	public String deviceId;

	/**
	 * Worked example with a threshold of 3 and an ad ready. Tap 1 stores count 1 and opens the
	 * chat. Tap 2 stores 2 and opens the chat. Tap 3 reaches 3, resets the count to 0 and shows
	 * the ad, and the chat opens from the ad callback. If no ad was loaded on tap 3, the count
	 * stays at 3 and the chat opens directly. Tap 4 then stores 4 and tries again.
	 */
	public final void startChatWithUser(String regId, String name, String email,
								   int age, String gender, String latitude, String longitude,
								   String avatar, String rank, String activityLevel, String deviceId) {
		this.regId = regId;
		this.name = name;
		this.email = email;
		// Age is kept as a String, so the "age" extra is a String on every path, including the ad
		// callbacks that read this field.
		this.age = "" + age;
		this.gender = gender;
		this.latitude = latitude;
		this.longitude = longitude;
		this.avatar = avatar;
		this.rank = rank;
		this.activityLevel = activityLevel;
		this.deviceId = deviceId;

		// Subscribers who hold "noads" skip the counter and the interstitial entirely and go
		// straight to the chat.
		subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);
		if (!subscriptionPrefs.getBoolean("noads", false)) {
			SharedPreferences adDataPrefs = getActivity().getSharedPreferences("interstitialAd", Context.MODE_PRIVATE);
			SharedPreferences.Editor adEditor = adDataPrefs.edit();
			// The count lives in the "interstitialAd" preferences, so it carries over between
			// fragments and app restarts.
			long count = adDataPrefs.getLong("exitFromChatActivityCount", 0);
			count += 1;
			adEditor.putLong("exitFromChatActivityCount", count);
			// The comparison is >=, so a count that has passed the threshold while no ad was
			// available triggers again on the next tap.
			if (count >= GCMIntentService.mainRoomCodeDefault) {
				if (interstitialAd != null) {
					// The count is reset only when an ad is actually shown. The chat is not opened
					// here. FullScreenContentCallback opens it when the ad is dismissed or fails
					// to show.
					adEditor.putLong("exitFromChatActivityCount", 0);
					interstitialAd.show(getActivity());
				} else {
					// With no ad ready, a new load starts, the incremented count is saved without
					// reset, and the chat opens immediately.
					loadInterstitialAd();
					Intent goToChatIntent = new Intent(getActivity(), ChatActivityFragment.class);
					goToChatIntent.putExtra("regid", regId);
					goToChatIntent.putExtra("name", name);
					goToChatIntent.putExtra("email", email);
					goToChatIntent.putExtra("age", "" + age);
					goToChatIntent.putExtra("gender", gender);
					goToChatIntent.putExtra("loclat", latitude);
					goToChatIntent.putExtra("loclong", longitude);
					goToChatIntent.putExtra("avatar", avatar);
					goToChatIntent.putExtra("rank", rank);
					goToChatIntent.putExtra("activitylevel", activityLevel);
					goToChatIntent.putExtra("deviceid", deviceId);
					startActivity(goToChatIntent);
				}
			} else {
				// interstitialAd is also null while a load is still running, so a tap in that
				// window starts another load, and that load replaces the first.
				if (interstitialAd == null) {
					loadInterstitialAd();
				}
				Intent goToChatIntent = new Intent(getActivity(), ChatActivityFragment.class);
				goToChatIntent.putExtra("regid", regId);
				goToChatIntent.putExtra("name", name);
				goToChatIntent.putExtra("email", email);
				goToChatIntent.putExtra("age", "" + age);
				goToChatIntent.putExtra("gender", gender);
				goToChatIntent.putExtra("loclat", latitude);
				goToChatIntent.putExtra("loclong", longitude);
				goToChatIntent.putExtra("avatar", avatar);
				goToChatIntent.putExtra("rank", rank);
				goToChatIntent.putExtra("activitylevel", activityLevel);
				goToChatIntent.putExtra("deviceid", deviceId);
				startActivity(goToChatIntent);
			}
			// The counter is written asynchronously after the ad or chat has started. Every
			// non-subscriber path passes through this apply.
			adEditor.apply();
		} else {
			Intent goToChatIntent = new Intent(getActivity(), ChatActivityFragment.class);
			goToChatIntent.putExtra("regid", regId);
			goToChatIntent.putExtra("name", name);
			goToChatIntent.putExtra("email", email);
			goToChatIntent.putExtra("age", "" + age);
			goToChatIntent.putExtra("gender", gender);
			goToChatIntent.putExtra("loclat", latitude);
			goToChatIntent.putExtra("loclong", longitude);
			goToChatIntent.putExtra("avatar", avatar);
			goToChatIntent.putExtra("rank", rank);
			goToChatIntent.putExtra("activitylevel", activityLevel);
			goToChatIntent.putExtra("deviceid", deviceId);
			startActivity(goToChatIntent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the native ad's resources when the fragment is destroyed.
		NativeAd nativeAd = this.nativeAd;
		if (nativeAd != null) {
			nativeAd.destroy();
		}
	}

	/**
	 * The most recently loaded native ad. Every type-12 row binds this same object, so all
	 * placeholders show one ad.
	 */
	public NativeAd nativeAd;

	/**
	 * Built again on each loadNativeAd call. It stays unset when "noads" is true, and
	 * requestNativeAd checks the same flag before it uses the loader.
	 */
	public AdLoader nativeAdLoader;

	/**
	 * Returns a time-only string for a message from the same calendar day as today, and a
	 * date-only string otherwise, even for yesterday's messages. Input that does not match
	 * "yyyy-MM-dd HH:mm:ss", such as "abc", is returned unchanged.
	 */
	public final String formatMessageTime(String messageTime) {
		Date date;
		try {
			date = DATE_FORMAT.parse(messageTime);
		} catch (ParseException e) {
			// Malformed timestamps are shown raw instead of failing the bind.
			return messageTime;
		}

		// The parsed UTC instant is converted to the default zone here. A message sent late in the
		// evening UTC can therefore land on a different local day than its stored date.
		Calendar messageCal = Calendar.getInstance();
		messageCal.setTime(date);

		// Year, month and day of month are all compared. Matching only the day would treat the
		// same date in another month as today.
		if (today.get(Calendar.YEAR) == messageCal.get(Calendar.YEAR)
				&& today.get(Calendar.MONTH) == messageCal.get(Calendar.MONTH)
				&& today.get(Calendar.DATE) == messageCal.get(Calendar.DATE)) {

			return DISPLAY_FORMATS[1].format(date);

		} else {
			return DISPLAY_FORMATS[0].format(date);
		}
	}

	public final void loadNativeAd() {
		// Cleared at once, so type-12 rows bound before the new ad arrives have no ad to fill
		// them.
		nativeAd = null;
		subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);
		if (!subscriptionPrefs.getBoolean("noads", false)) {
			// The loader is built only for users without the "noads" subscription. Its listener
			// below receives each ad that loads.
			nativeAdLoader = new AdLoader.Builder(getActivity(), getString(R.string.nativead_messagefragment))
					.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

						@Override
						public void onNativeAdLoaded(NativeAd unifiedNativeAd) {

							try {
								boolean isActivityDestroyed = false;
								// isDestroyed exists only from API 17 (JELLY_BEAN_MR1). On older
								// versions only isFinishing and isChangingConfigurations are
								// checked.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getActivity() != null) {
									isActivityDestroyed = getActivity().isDestroyed();
								}
								// An ad that arrives while the activity is finishing, destroyed or
								// changing configuration is destroyed at once and is neither
								// stored nor inserted as a row.
								if (isActivityDestroyed || getActivity().isFinishing() || getActivity().isChangingConfigurations()) {
									unifiedNativeAd.destroy();
									return;
								}

								// Destroys any ad held before replacing it, so only one native ad
								// is held at a time.
								if (nativeAd != null) {
									nativeAd.destroy();
								}
							} catch (Exception e) {}
							nativeAd = unifiedNativeAd;

							try {
								// A placeholder row for this room. Its "type" is the NATIVEAD
								// ordinal and its "message" is a fixed marker, and because its
								// roomid matches the loader's selection it can appear in the list.
								// The adapter draws rows of type 12 with the ad layout.
								ContentValues values = new ContentValues();
								values.put("roomid", roomId);
								values.put("type", DataProvider.MessageType.NATIVEAD.ordinal());
								values.put("message", "NativeAdMsgFr");

								// Insert failures, such as a detached fragment, are ignored. The
								// ad then stays in nativeAd without a row to show it.
								getActivity().getContentResolver().insert(
										DataProvider.roomMessagesUri, values);
							} catch (Exception e){}
						}
					})
					.withAdListener(new AdListener() {
						@Override
						public void onAdFailedToLoad(LoadAdError loadAdError) {}
					})
					.build();
		}
		// Called whether or not a loader was built, because requestNativeAd checks the
		// subscription itself.
		requestNativeAd();
	}

	/**
	 * Sends one native-ad request through the loader built by loadNativeAd. Subscribers holding
	 * "noads" return before the loader is touched, so it is never used unset.
	 */
	public final void requestNativeAd() {
		subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);
		if (!subscriptionPrefs.getBoolean("noads", false)) {
			// A request is skipped if the loader still has one in flight.
			if (nativeAdLoader.isLoading()) {
				return;
			}
			if (nonPersonalizedAds) {
				nativeAdLoader.loadAd(new AdRequest.Builder().build());
			} else {
				// The "npa" extra with value "1" is passed to the AdMob mediation adapter as a
				// network extras bundle.
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				nativeAdLoader.loadAd(new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build());
			}
		}
	}

	/**
	 * Calls the host's hideAudioCredit whenever the last row is fully on screen. onScroll also
	 * fires on layout and on every scroll step, so the call can repeat. An empty list never
	 * triggers it: getChildAt(-1) returns null and the exception is ignored. A host other than
	 * RoomActivityUser also fails silently through the cast.
	 */
	public final void attachScrollListener() {

		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
			}

			@Override
			public void onScroll(AbsListView view,
								 int firstVisibleItem, int visibleItemCount,
								 int totalItemCount) {
				try {

				// Example: with 20 rows, the last visible position is 19, which equals getCount()
				// - 1. If the last child's bottom is 800 and the list height is 800, the row is
				// fully on screen and the host is told.
				if ((getListView().getLastVisiblePosition() == getListView()
						.getAdapter().getCount() - 1)
						&& (getListView().getChildAt(
						getListView().getChildCount() - 1).getBottom() <= getListView()
						.getHeight())) {

					// reached bottom
					((RoomActivityUser) getActivity()).hideAudioCredit();
				}

				} catch (Exception e){}
			}
		});
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so the fragment holds no reference to a detached host.
		listener = null;
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Restarts the native-ad cadence for the next loader.
		adCounter = 0;

		// Releases the adapter's reference to the cursor the loader is about to close. swapCursor
		// does not close the old cursor itself.
		adapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Example with maxListSize 4: deliveries 4, 8 and 12 request a new native ad. The divisor
		// must be non-zero, since the % operator throws ArithmeticException for zero.
		adCounter = adCounter +1;
        Log.e(TAG,"MSG_FRAGMENT_NATIVEAD_STPS"+ GCMIntentService.maxListSize);
		Log.e(TAG,"Counter"+ String.valueOf(adCounter));
		if (adCounter%GCMIntentService.maxListSize == 0) {
			// Runs before the swap below. The ad arrives asynchronously and becomes visible only
			// through a later delivery or rebind.
			loadNativeAd();
			Log.e(TAG,"Time to load new ad");
		}
		// The loader owns the cursor. swapCursor does not close the previous one, which the loader
		// manages.
		adapter.swapCursor(cursor);
	}

	/**
	 * Called on every bind of an audio row. setOnClickListener replaces any earlier listener, so a
	 * recycled button always opens the path of the row it now shows.
	 */
	public final void setAudioClickListener(ImageView v, final String path) {
		v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						// The authority must match the FileProvider declared for the app.
						// getUriForFile throws IllegalArgumentException for a path outside its
						// configured roots, and that lands in the toast below.
						Uri uri = FileProvider.getUriForFile(getActivity(), "com.jalvalin.randomneighborchatEnglish.fileprovider", new File(path));
						intent.setDataAndType(uri, "audio/*");
						// Grants the receiving player read access to the content URI for this one
						// intent.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(intent);
					} catch (Exception e) {
						// Also shown when no installed app can handle ACTION_VIEW for audio, since
						// startActivity throws in that case.
						Toast.makeText(getActivity(), getString(R.string.CA_CannotFindTheFile), Toast.LENGTH_LONG).show();
					}
				}
		});
	}

	/**
	 * Starts a fresh interstitial load and drops any ad held before, so interstitialAd stays null
	 * until the callback below fires.
	 */
	public final void loadInterstitialAd() {
		interstitialAd = null;
		AdRequest adRequest;
		if (nonPersonalizedAds) {
			adRequest = new AdRequest.Builder().build();
		} else {
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			adRequest = new AdRequest.Builder()
					.addNetworkExtrasBundle(AdMobAdapter.class, extras)
					.build();
		}
		// The ad is requested with the current nonPersonalizedAds value. The callbacks use
		// getActivity(), so they expect the fragment to still be attached when they fire.
		InterstitialAd.load(getActivity(), getString(R.string.interstitial_randomchat_adID), adRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// A failed load leaves the field null. startChatWithUser then opens chats directly
				// and requests again on later taps.
				interstitialAd = null;
			}

			@Override
			public void onAdLoaded(InterstitialAd interstitial) {
				interstitialAd = interstitial;
				// A content callback is set on each loaded ad. It is what opens the chat after the
				// ad, because startChatWithUser does not open the chat when it shows the ad.
				interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdShowedFullScreenContent() {
						// Cleared once shown, so the same ad is never offered again while it is on
						// screen.
						interstitialAd = null;
					}

					@Override
					public void onAdDismissedFullScreenContent() {
						// After the user closes the ad, the next interstitial is loaded and the
						// chat opens with the profile that startChatWithUser saved in the fields.
						interstitialAd = null;
						loadInterstitialAd();
						Intent goToChatIntent = new Intent(getActivity(), ChatActivityFragment.class);
						goToChatIntent.putExtra("regid", regId);
						goToChatIntent.putExtra("name", name);
						goToChatIntent.putExtra("email", email);
						goToChatIntent.putExtra("age", age);
						goToChatIntent.putExtra("gender", gender);
						goToChatIntent.putExtra("loclat", latitude);
						goToChatIntent.putExtra("loclong", longitude);
						goToChatIntent.putExtra("avatar", avatar);
						goToChatIntent.putExtra("rank", rank);
						goToChatIntent.putExtra("activitylevel", activityLevel);
						goToChatIntent.putExtra("deviceid", deviceId);
						startActivity(goToChatIntent);
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						// If the ad cannot be shown, this branch still reloads and opens the chat,
						// so the tap that triggered the ad reaches its chat either way.
						interstitialAd = null;
						loadInterstitialAd();
						Intent goToChatIntent = new Intent(getActivity(), ChatActivityFragment.class);
						goToChatIntent.putExtra("regid", regId);
						goToChatIntent.putExtra("name", name);
						goToChatIntent.putExtra("email", email);
						goToChatIntent.putExtra("age", age);
						goToChatIntent.putExtra("gender", gender);
						goToChatIntent.putExtra("loclat", latitude);
						goToChatIntent.putExtra("loclong", longitude);
						goToChatIntent.putExtra("avatar", avatar);
						goToChatIntent.putExtra("rank", rank);
						goToChatIntent.putExtra("activitylevel", activityLevel);
						goToChatIntent.putExtra("deviceid", deviceId);
						startActivity(goToChatIntent);
					}
				});
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position,
								long id) {
		super.onListItemClick(l, v, position, id);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Copies the room id into the field so placeholder rows written later carry the same id as
		// the query.
		roomId = args.getString("roomid");

		// The first native-ad request is tied to the loader's creation, before any cursor is
		// delivered.
		loadNativeAd();

		// All columns for this room only, sorted by "time" ascending. Oldest rows come first, so
		// with stacking from the bottom the newest message sits at the bottom.
		return new CursorLoader(getActivity(), DataProvider.roomMessagesUri, null,
				"roomid = ? ", new String[] { roomId }, "time ASC");
	}

	@Override
	public void onStart() {
		super.onStart();

		// Makes long presses on rows call onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(getListView());

		// Set on each start. It replaces the list's previous item-click listener, and what a tap
		// does depends on the row's type.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
									int position, long arg3) {

				// Labels for the left-image dialog, where index 0 opens the image and index 1
				// opens the chat. Audio rows build their own array.
				final CharSequence[] options = { getActivity().getResources()
						.getString(R.string.open_image), getActivity().getResources()
						.getString(R.string.open_chat) };

				// rowCursor is a copy of the clicked row, taken at click time, so the dialog
				// handlers still read this row after the adapter's cursor moves or is swapped.
				final Cursor sharedCursor = adapter.getCursor();
				sharedCursor.moveToPosition(position);
				final Cursor rowCursor = AppUtils.copyCurrentRow(sharedCursor);

				// Types 1, 7, 11 and 12, and any other value, fall to default, so tapping those
				// rows does nothing.
				int type = adapter.getItemViewType(position);
				switch (type) {

					// Left text and left reply rows open a chat with the sender straight away,
					// without a dialog.
					case 0:
					case 10:
						try {
							String regid = rowCursor.getString(rowCursor
									.getColumnIndex("gcm_regid"));
							String name = rowCursor.getString(rowCursor
									.getColumnIndex("name"));
							String email = rowCursor.getString(rowCursor
									.getColumnIndex("email"));
							// Age is stored as text and parsed here. A null or non-numeric value
							// throws, shows the error toast and opens no chat.
							int age = Integer.parseInt(rowCursor.getString(rowCursor
									.getColumnIndex("age")));
							String gender = rowCursor.getString(rowCursor
									.getColumnIndex("gender"));
							String loclat = rowCursor.getString(rowCursor
									.getColumnIndex("loclat"));
							String loclong = rowCursor.getString(rowCursor
									.getColumnIndex("loclong"));
							String avatar = rowCursor.getString(rowCursor.getColumnIndex("avatar"));
							String rank = rowCursor.getString(rowCursor.getColumnIndex("rank"));
							String activitylevel = rowCursor.getString(rowCursor.getColumnIndex("activitylevel"));
							String deviceid = rowCursor.getString(rowCursor.getColumnIndex("device_id"));
							// startChatWithUser may show an interstitial first, in which case the
							// chat opens after the ad closes.
							startChatWithUser(regid, name, email, age, gender, loclat, loclong, avatar, rank, activitylevel, deviceid);
						} catch (Exception e) {
							Toast.makeText(getActivity(), R.string.erroroccurs, Toast.LENGTH_SHORT).show();
						}
						break;

					// Left image rows offer a choice between viewing the photo and chatting with
					// its sender.
					case 2:

						// show in alertdilaog for more options
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setTitle(R.string.Choose_action)
								.setItems(options, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int item) {
										// The item index follows the order of the options array.
										switch (item) {
											case 0:
												try {

													// For image rows the "message" column holds a local
													// file path, not text.
													String path = rowCursor.getString(rowCursor
															.getColumnIndex("message"));


													Intent intent = new Intent();
													intent.setAction(Intent.ACTION_VIEW);
													// Any failure here, such as a path outside the
													// provider's roots or no image viewer, is ignored
													// without a message.
													Uri uri = FileProvider.getUriForFile(getActivity(), "com.jalvalin.randomneighborchatEnglish.fileprovider", new File(path));
													intent.setDataAndType(uri, "image/*");
													intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
													startActivity(intent);

												} catch (Exception e) {

												}
												break;

											case 1:
												try {
													String regid = rowCursor.getString(rowCursor
															.getColumnIndex("gcm_regid"));
													String name = rowCursor.getString(rowCursor
															.getColumnIndex("name"));
													String email = rowCursor.getString(rowCursor
															.getColumnIndex("email"));
													int age = Integer.parseInt(rowCursor.getString(rowCursor
															.getColumnIndex("age")));
													String gender = rowCursor.getString(rowCursor
															.getColumnIndex("gender"));
													String loclat = rowCursor.getString(rowCursor
															.getColumnIndex("loclat"));
													String loclong = rowCursor.getString(rowCursor
															.getColumnIndex("loclong"));
													String avatar = rowCursor.getString(rowCursor.getColumnIndex("avatar"));
													String rank = rowCursor.getString(rowCursor.getColumnIndex("rank"));
													String activitylevel = rowCursor.getString(rowCursor.getColumnIndex("activitylevel"));
													String deviceid = rowCursor.getString(rowCursor.getColumnIndex("device_id"));
													startChatWithUser(regid, name, email, age, gender, loclat, loclong, avatar, rank, activitylevel, deviceid);
												} catch (Exception e) {
													Toast.makeText(getActivity(), R.string.erroroccurs, Toast.LENGTH_SHORT).show();
												}

												break;
										}
									}
								});
						builder.create().show();

						break;

					// Right image rows open the photo directly. No chat is offered for them.
					case 3:

						try {

							String path = rowCursor.getString(rowCursor
									.getColumnIndex("message"));


							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri uri = FileProvider.getUriForFile(getActivity(), "com.jalvalin.randomneighborchatEnglish.fileprovider", new File(path));
							intent.setDataAndType(uri, "image/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(intent);

						} catch (Exception e) {

						}

						break;

					// Left audio rows offer a choice between playing the clip and chatting with
					// its sender.
					case 4:
						final CharSequence[] aud_options = {
								getActivity().getResources().getString(
										R.string.open_audio),
								getActivity().getResources().getString(
										R.string.open_chat) };
						// show in alertdilaog for more options
						AlertDialog.Builder builderAud = new AlertDialog.Builder(getActivity());
						builderAud
								.setTitle(R.string.Choose_action)
								.setItems(aud_options,
										new DialogInterface. OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int item) {
												switch (item) {
													case 0:
														try {

															// For audio rows the "message" column holds the file
															// path that the player receives.
															String path = rowCursor.getString(rowCursor
																	.getColumnIndex("message"));


															Intent intent = new Intent();
															intent.setAction(Intent.ACTION_VIEW);
															Uri uri = FileProvider.getUriForFile(getActivity(), "com.jalvalin.randomneighborchatEnglish.fileprovider", new File(path));
															intent.setDataAndType(uri, "audio/*");
															intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
															startActivity(intent);

														} catch (Exception e) {
															Toast.makeText(getActivity(), getString(R.string.CA_CannotFindTheFile), Toast.LENGTH_LONG).show();
														}
														break;

													case 1:
														try {
															String regid = rowCursor.getString(rowCursor
																	.getColumnIndex("gcm_regid"));
															String name = rowCursor.getString(rowCursor
																	.getColumnIndex("name"));
															String email = rowCursor.getString(rowCursor
																	.getColumnIndex("email"));
															int age = Integer.parseInt(rowCursor.getString(rowCursor
																	.getColumnIndex("age")));
															String gender = rowCursor.getString(rowCursor
																	.getColumnIndex("gender"));
															String loclat = rowCursor.getString(rowCursor
																	.getColumnIndex("loclat"));
															String loclong = rowCursor.getString(rowCursor
																	.getColumnIndex("loclong"));
															String avatar = rowCursor.getString(rowCursor.getColumnIndex("avatar"));
															String rank = rowCursor.getString(rowCursor.getColumnIndex("rank"));
															String activitylevel = rowCursor.getString(rowCursor.getColumnIndex("activitylevel"));
															String deviceid = rowCursor.getString(rowCursor.getColumnIndex("device_id"));
															startChatWithUser(regid, name, email, age, gender, loclat, loclong, avatar, rank, activitylevel, deviceid);
														} catch (Exception e) {
															Toast.makeText(getActivity(), R.string.erroroccurs, Toast.LENGTH_SHORT).show();
														}

														break;
												}
											}
										});
						builderAud.create().show();
						break;

					// Right audio rows open the clip directly, with the same failure toast as
					// setAudioClickListener.
					case 5:
						try {

							String path = rowCursor.getString(rowCursor
									.getColumnIndex("message"));


							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							Uri uri = FileProvider.getUriForFile(getActivity(), "com.jalvalin.randomneighborchatEnglish.fileprovider", new File(path));
							intent.setDataAndType(uri, "audio/*");
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							startActivity(intent);

						} catch (Exception e) {
							Toast.makeText(getActivity(), getString(R.string.CA_CannotFindTheFile), Toast.LENGTH_LONG).show();
						}
						break;

					// Left emoticon rows open a chat with the sender directly.
					case 6:
						// Emoticons type sticker
						try {
							String regid = rowCursor.getString(rowCursor
									.getColumnIndex("gcm_regid"));
							String name = rowCursor.getString(rowCursor
									.getColumnIndex("name"));
							String email = rowCursor.getString(rowCursor
									.getColumnIndex("email"));
							int age = Integer.parseInt(rowCursor.getString(rowCursor
									.getColumnIndex("age")));
							String gender = rowCursor.getString(rowCursor
									.getColumnIndex("gender"));
							String loclat = rowCursor.getString(rowCursor
									.getColumnIndex("loclat"));
							String loclong = rowCursor.getString(rowCursor
									.getColumnIndex("loclong"));
							String avatar = rowCursor.getString(rowCursor.getColumnIndex("avatar"));
							String rank = rowCursor.getString(rowCursor.getColumnIndex("rank"));
							String activitylevel = rowCursor.getString(rowCursor.getColumnIndex("activitylevel"));
							String deviceid = rowCursor.getString(rowCursor.getColumnIndex("device_id"));
							startChatWithUser(regid, name, email, age, gender, loclat, loclong, avatar, rank, activitylevel, deviceid);
						} catch (Exception e) {
							Toast.makeText(getActivity(), R.string.erroroccurs, Toast.LENGTH_SHORT).show();
						}
						break;

					default:
						break;
				}
			}
		});
	}

	/**
	 * Cached views for a left text row (type 0). The two ColorStateList fields hold the layout's
	 * original colors, which newView records so bindView can restore them on a recycled view
	 * before it applies rank or activity colors.
	 */
	public static class LeftTextHolder {
		public ImageView avatar;
		public EmojiTextView txtText;
		public TextView txtTime;

		public EmojiTextView txtName;
		public ImageView imRank;
		public FrameLayout myAvatar;
		public ImageView ivActivity;
		public ImageView ivCrownOrDiamond;
		public ColorStateList defaultNameColors;
		public ColorStateList defaultTextColors;
	}

	/**
	 * Cached views for a right text row (type 1). msgStatus shows the delivery-state icon. This
	 * holder saves no default colors.
	 */
	public static class RightTextHolder {
		public ImageView avatar;
		public EmojiTextView txtText;
		public TextView txtTime;

		public EmojiTextView txtName;
		public ImageView imRank;
		public FrameLayout myAvatar;
		public ImageView ivActivity;
		public ImageView ivCrownOrDiamond;
		public ImageView msgStatus;
	}

	/**
	 * Shared by left image rows (type 2) and left emoticon rows (type 6). img shows either the
	 * photo file or the emoticon drawable.
	 */
	public static class LeftImageHolder {
		public ImageView avatar;
		public ImageView img;
		public TextView txtTime;

		public EmojiTextView txtName;
		public ImageView imRank;
		public FrameLayout myAvatar;
		public ImageView ivActivity;
		public ImageView ivCrownOrDiamond;
		public ColorStateList defaultNameColors;
	}

	/**
	 * Shared by right image rows (type 3) and right emoticon rows (type 7), with a delivery-status
	 * icon.
	 */
	public static class RightImageHolder {
		public ImageView avatar;
		public ImageView img;
		public TextView txtTime;

		public EmojiTextView txtName;
		public ImageView imRank;
		public FrameLayout myAvatar;
		public ImageView ivActivity;
		public ImageView ivCrownOrDiamond;
		public ImageView msgStatus;
	}

	/**
	 * Left audio row (type 4). imgPlay gets a new click listener on every bind.
	 */
	public static class LeftAudioHolder {
		public ImageView avatar;
		public ImageView imgPlay;
		public TextView txtTime;

		public EmojiTextView txtName;
		public ImageView imRank;
		public FrameLayout myAvatar;
		public ImageView ivActivity;
		public ImageView ivCrownOrDiamond;
		public ColorStateList defaultNameColors;
	}

	/**
	 * Right audio row (type 5) with a delivery-status icon.
	 */
	public static class RightAudioHolder {
		public ImageView avatar;
		public ImageView imgPlay;
		public TextView txtTime;

		public EmojiTextView txtName;
		public ImageView imRank;
		public FrameLayout myAvatar;
		public ImageView ivActivity;
		public ImageView ivCrownOrDiamond;
		public ImageView msgStatus;
	}

	/**
	 * Left reply row (type 10). txtReplyName and txtReplyText show the quoted message above the
	 * reply text.
	 */
	public static class LeftReplyHolder {
		public ImageView avatar;
		public EmojiTextView txtText;
		public TextView txtTime;

		public EmojiTextView txtName;
		public ImageView imRank;
		public FrameLayout myAvatar;
		public EmojiTextView txtReplyName;
		public EmojiTextView txtReplyText;
		public ImageView ivActivity;
		public ImageView ivCrownOrDiamond;
		public ColorStateList defaultNameColors;
		public ColorStateList defaultTextColors;
	}

	/**
	 * Right reply row (type 11), laid out like the left one but with a delivery-status icon.
	 */
	public static class RightReplyHolder {
		public ImageView avatar;
		public EmojiTextView txtText;
		public TextView txtTime;

		public EmojiTextView txtName;
		public ImageView imRank;
		public FrameLayout myAvatar;
		public EmojiTextView txtReplyName;
		public EmojiTextView txtReplyText;
		public ImageView ivActivity;
		public ImageView ivCrownOrDiamond;
		public ImageView msgStatus;
	}

	/**
	 * Native ad row (type 12). It wraps the NativeAdView whose asset views newView registers.
	 */
	public static class AdHolder {
		public NativeAdView nativeAdView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The position comes from AdapterContextMenuInfo, because the list was registered in
		// onStart.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// Moves the adapter's shared cursor. getItemViewType below also repositions it through
		// getItem.
		adapter.getCursor().moveToPosition(position);

		int type = adapter.getItemViewType(position);
		// Only text and reply rows get the reply menu. Other rows get no items from this method.
		if (type == 0 || type == 1 || type == 10 || type == 11) {
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.room_reply_context_menu, menu);
		}
	}

	/**
	 * Turns each message row into one of several layouts according to its "type" column. newView
	 * inflates the layout and tags it with a matching holder, and bindView casts that tag back for
	 * the same type. A type's layout and holder must stay paired in both methods.
	 */
	public class MessageAdapter extends CursorAdapter {
// left --> 0,
// right --> 1
// left_img --> 2,
// right_img --> 3,
// left_aud --> 4,
// right_aud --> 5,
// left_emoticon --> 6,
// right_emoticon --> 7
// left_reply --> 10
// right_reply --> 11
// native ad --> 12

		public MessageAdapter(Context context, Cursor c) {
			super(context, c, 0);

		}

		@Override
		public int getViewTypeCount() {
			// 13 makes every code from 0 through 12 a valid view-type index. The list recycles a
			// view only into rows of the same type, so an ad view is never bound as a text row.
			// getItemViewType must stay below this count.
			return 13;
		}

		@Override
		public int getCount() {
			// Guards the period before the first delivery and after onLoaderReset, when the
			// adapter has no cursor.
			Cursor c = getCursor();
			return c == null ? 0 : super.getCount();

		}

		@Override
		public int getItemViewType(int position) {

			// getItem moves the adapter's own cursor to the position and returns it, so this call
			// changes the shared cursor's position.
			Cursor cursor = (Cursor) getItem(position);
			return getItemType(cursor);
		}

		public final int getItemType(Cursor cursor) {
			// Reads the type of whatever row the cursor is on. The caller must position the cursor
			// first.
			return cursor.getInt(cursor.getColumnIndex("type"));
		}

		@Override
		public View newView(Context context, final Cursor cursor, ViewGroup parent) {
			// Creates every holder kind but tags the view with only the one that matches the row's
			// type.
			View view = null;

			LeftTextHolder lth = new LeftTextHolder();
			RightTextHolder rth = new RightTextHolder();
			LeftImageHolder lih = new LeftImageHolder();
			RightImageHolder rih = new RightImageHolder();
			LeftAudioHolder lah = new LeftAudioHolder();
			RightAudioHolder rah = new RightAudioHolder();
			LeftReplyHolder lrh = new LeftReplyHolder();
			RightReplyHolder rrh = new RightReplyHolder();
			AdHolder ah = new AdHolder();

			int type = getItemType(cursor);
			switch (type) {

			case 0:
				/* LEFT CHAT HOLDER */
				view = LayoutInflater.from(context).inflate(
						R.layout.chat_list_item_left_aligned, parent, false);

				view.setTag(lth);

				lth.avatar = view.findViewById(R.id.avatar);
				lth.txtTime = view.findViewById(R.id.text1);
				lth.txtText = view.findViewById(R.id.text2);
				lth.txtName = view.findViewById(R.id.textName);
				lth.imRank = view.findViewById(R.id.iv_rank);
				lth.ivActivity = view.findViewById(R.id.iv_activity);
				lth.myAvatar = view.findViewById(R.id.myAvatar);
				lth.ivCrownOrDiamond = view.findViewById(R.id.iv_crownordiamond);
				// Records the freshly inflated colors before any bind changes them, so later binds
				// have an untouched baseline.
				lth.defaultNameColors = lth.txtName.getTextColors();
				lth.defaultTextColors = lth.txtText.getTextColors();

				break;
			case 10:
				/* LEFT Reply HOLDER */
				view = LayoutInflater.from(context).inflate(
						R.layout.chat_list_item_left_aligned_reply, parent, false);

				view.setTag(lrh);

				lrh.avatar = view.findViewById(R.id.avatar);
				lrh.txtTime = view.findViewById(R.id.text1);
				lrh.txtText = view.findViewById(R.id.text2);
				lrh.txtName = view.findViewById(R.id.textName);
				lrh.imRank = view.findViewById(R.id.iv_rank);
				lrh.ivActivity = view.findViewById(R.id.iv_activity);
				lrh.myAvatar = view.findViewById(R.id.myAvatar);

				lrh.txtReplyName = view.findViewById(R.id.textSenderName);
				lrh.txtReplyText = view.findViewById(R.id.textSenderText);
				lrh.ivCrownOrDiamond = view.findViewById(R.id.iv_crownordiamond);
				lrh.defaultNameColors = lrh.txtName.getTextColors();
				lrh.defaultTextColors = lrh.txtText.getTextColors();

				break;
			case 2:
				/* LEFT PHOTO CHAT HOLDER */
				view = LayoutInflater.from(context).inflate(
						R.layout.chat_list_image_left_aligned, parent,
						false);
				view.setTag(lih);

				lih.avatar = view.findViewById(R.id.avatarImageLeft);
				lih.img = view.findViewById(R.id.imageleft);
				lih.txtTime = view
						.findViewById(R.id.textTimeLeft);
				lih.txtName = view
						.findViewById(R.id.textNameImageLeft);
				lih.imRank = view.findViewById(R.id.iv_rank);
				lih.ivActivity = view.findViewById(R.id.iv_activity);
				lih.myAvatar = view.findViewById(R.id.myAvatar);
				lih.ivCrownOrDiamond = view.findViewById(R.id.iv_crownordiamond);
				lih.defaultNameColors = lih.txtName.getTextColors();
				break;

			case 3:
				/* RIGHT PHOTO CHAT HOLDER */
				view = LayoutInflater.from(context).inflate(
						R.layout.chat_list_image_right_aligned, parent,
						false);
				view.setTag(rih);

				rih.avatar = view
						.findViewById(R.id.avatarImageRight);
				rih.img = view.findViewById(R.id.imageright);
				rih.txtTime = view
						.findViewById(R.id.textTimeRight);
				rih.txtName = view
						.findViewById(R.id.textNameImageRight);
				rih.msgStatus = view
						.findViewById(R.id.msg_status_iv);
				rih.imRank = view.findViewById(R.id.iv_rank);
				rih.ivActivity = view.findViewById(R.id.iv_activity);
				rih.myAvatar = view.findViewById(R.id.myAvatar);
				rih.ivCrownOrDiamond = view.findViewById(R.id.iv_crownordiamond);
				break;
			case 11:
				/* RIGHT Reply HOLDER */
				view = LayoutInflater.from(context).inflate(
						R.layout.chat_list_item_right_aligned_reply, parent, false);
				view.setTag(rrh);

				rrh.avatar = view.findViewById(R.id.avatar);
				rrh.txtTime = view.findViewById(R.id.text1);
				rrh.txtText = view.findViewById(R.id.text2);
				rrh.txtName = view.findViewById(R.id.textName);
				rrh.msgStatus = view.findViewById(R.id.msg_status_iv);
				rrh.imRank = view.findViewById(R.id.iv_rank);
				rrh.ivActivity = view.findViewById(R.id.iv_activity);
				rrh.myAvatar = view.findViewById(R.id.myAvatar);

				rrh.txtReplyName = view.findViewById(R.id.textSenderName);
				rrh.txtReplyText = view.findViewById(R.id.textSenderText);
				rrh.ivCrownOrDiamond = view.findViewById(R.id.iv_crownordiamond);

				break;
			case 1:
				/* Right CHAT HOLDER */
				view = LayoutInflater.from(context).inflate(
						R.layout.chat_list_item_right_aligned, parent, false);

				view.setTag(rth);

				rth.avatar = view.findViewById(R.id.avatar);
				rth.txtTime = view.findViewById(R.id.text1);
				rth.txtText = view.findViewById(R.id.text2);
				rth.txtName = view.findViewById(R.id.textName);
				rth.msgStatus = view.findViewById(R.id.msg_status_iv);
				rth.imRank = view.findViewById(R.id.iv_rank);
				rth.ivActivity = view.findViewById(R.id.iv_activity);
				rth.myAvatar = view.findViewById(R.id.myAvatar);
				rth.ivCrownOrDiamond = view.findViewById(R.id.iv_crownordiamond);

				break;
			case 6:
				/* Left EMOTICON HOLDER */
				view = LayoutInflater.from(context).inflate(
						R.layout.chat_list_emo_left_aligned, parent,
						false);
				// Emoticon layouts use the same view ids as the image layouts, so LeftImageHolder
				// fits them. bindView's case 6 casts to that holder.
				view.setTag(lih);

				lih.avatar = view.findViewById(R.id.avatarImageLeft);
				lih.img = (ImageView) view
						.findViewById(R.id.imageleft);
				lih.txtTime = view
						.findViewById(R.id.textTimeLeft);
				lih.txtName = view
						.findViewById(R.id.textNameImageLeft);
				lih.imRank = view.findViewById(R.id.iv_rank);
				lih.ivActivity = view.findViewById(R.id.iv_activity);
				lih.myAvatar = view.findViewById(R.id.myAvatar);
				lih.ivCrownOrDiamond = view.findViewById(R.id.iv_crownordiamond);
				lih.defaultNameColors = lih.txtName.getTextColors();
				break;
			case 7:
				/* RIGHT EMOTICON HOLDER */
				view = LayoutInflater.from(context).inflate(
						R.layout.chat_list_emo_right_aligned, parent,
						false);
				// Right emoticon rows reuse RightImageHolder with the right emoticon layout,
				// matching the cast in bindView's case 7.
				view.setTag(rih);

				rih.avatar = view
						.findViewById(R.id.avatarImageRight);
				rih.img = (ImageView) view.findViewById(R.id.imageright);
				rih.txtTime = view
						.findViewById(R.id.textTimeRight);
				rih.txtName = view
						.findViewById(R.id.textNameImageRight);
				rih.msgStatus = view
						.findViewById(R.id.msg_status_iv);
				rih.imRank = view.findViewById(R.id.iv_rank);
				rih.ivActivity = view.findViewById(R.id.iv_activity);
				rih.myAvatar = view.findViewById(R.id.myAvatar);
				rih.ivCrownOrDiamond = view.findViewById(R.id.iv_crownordiamond);
				break;
			case 4:
				/* LEFT AUDIO CHAT HOLDER */
				view = LayoutInflater.from(context).inflate(
						R.layout.chat_list_item_left_aligned_room_aud,
						parent, false);

				view.setTag(lah);

				lah.avatar = view
						.findViewById(R.id.avatarLeft_AudRoom);
				lah.txtTime = view
						.findViewById(R.id.textTimeLeft_AudRoom);
				lah.txtName = view
						.findViewById(R.id.textNameImageLeft_AudRoom);
				lah.imgPlay = view.findViewById(R.id.Play_Audio_Left_btn_AudRoom);
				lah.imRank = view.findViewById(R.id.iv_rank);
				lah.ivActivity = view.findViewById(R.id.iv_activity);
				lah.myAvatar = view.findViewById(R.id.myAvatar);
				lah.ivCrownOrDiamond = view.findViewById(R.id.iv_crownordiamond);
				lah.defaultNameColors = lah.txtName.getTextColors();
				break;

			case 5:
				/* RIGHT AUDIO CHAT HOLDER */
				view = LayoutInflater.from(context).inflate(
						R.layout.chat_list_item_right_aligned_room_aud,
						parent, false);

				view.setTag(rah);

				rah.avatar = view
						.findViewById(R.id.avatarRight_AudRoom);
				rah.txtTime = view
						.findViewById(R.id.textTimeRight_AudRoom);
				rah.txtName = view
						.findViewById(R.id.textNameImageRight_AudRoom);
				rah.imgPlay = view
						.findViewById(R.id.Play_Audio_Right_btn_AudRoom);
				rah.msgStatus = view
						.findViewById(R.id.msg_status_iv);
				rah.imRank = view.findViewById(R.id.iv_rank);
				rah.ivActivity = view.findViewById(R.id.iv_activity);
				rah.myAvatar = view.findViewById(R.id.myAvatar);
				rah.ivCrownOrDiamond = view.findViewById(R.id.iv_crownordiamond);
				break;
			case 12:
				/* Native Ad Holder */
				view = LayoutInflater.from(context).inflate(
						R.layout.unified_ad_small, parent,
						false);

				view.setTag(ah);

                // The icon, headline, body and call-to-action children are registered with the
                // NativeAdView, which lets the SDK tie those views to the ad's assets and clicks.
                ah.nativeAdView = view.findViewById(R.id.ad_view_small);
				ah.nativeAdView.setIconView(ah.nativeAdView.findViewById(R.id.native_icon_view));
				ah.nativeAdView.setHeadlineView(ah.nativeAdView.findViewById(R.id.native_ad_title));
				ah.nativeAdView.setBodyView(ah.nativeAdView.findViewById(R.id.native_ad_social_context));
				ah.nativeAdView.setCallToActionView(ah.nativeAdView.findViewById(R.id.native_ad_call_to_action));

				// Starts hidden. When nativeAd is null, bindView leaves the view in whatever state
				// it already had.
				ah.nativeAdView.setVisibility(View.GONE);

				break;
			}
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			int type = getItemType(cursor);

			// Activity-star drawables and the male avatar are held as boxed resource ids, which
			// Glide's load(Integer) resolves as resources.
			Integer star_highActive = R.drawable.ic_star_highactive;
			Integer avatar_male = R.drawable.avatar_male;
			Integer star_mediumActive = R.drawable.ic_star_mediumactive;
			Integer star_lowActive = R.drawable.ic_star_lowactive;
			switch (type) {

			case 0:

				/* LEFT CHAT HOLDER */
				LeftTextHolder lth = (LeftTextHolder) view.getTag();
				if (showAvatars) {

					// A missing "gender" column throws here and is not caught, so the left text
					// bind depends on that column being present.
					String gender = cursor.getString(cursor.getColumnIndex("gender"));
					String avatarInt = "0";
					try {
						avatarInt = cursor.getString(cursor.getColumnIndex("avatar"));
					} catch (Exception e) {

					}
                    try {

                        ContentResolver cr = context.getContentResolver();
                        // Looks up a stored profile picture by the sender's email. With no match
                        // the avatar index is used, otherwise the file named in its "picpath"
                        // column.
                        Cursor proPicProjection = cr.query(DataProvider.profilePicUri,
                                null,
                                "useremail=?",
                                new String[] { String.valueOf(cursor.getString(cursor.getColumnIndex("email"))) },
                                null);

                        if (!proPicProjection.moveToFirst()) {
                            try {
                                // A non-numeric or null "avatar" throws during parsing and falls
                                // back to a gender drawable. A gender other than "Male" or
                                // "Female" loads no avatar.
                                Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatarInt))).apply(RequestOptions.circleCropTransform()).into(lth.avatar);
                            } catch (Exception e) {

                                try {
                                    if (gender.equals("Male")) {
                                        Glide.with(context).load(avatar_male).apply(RequestOptions.circleCropTransform()).into(lth.avatar);
                                    } else if (gender.equals("Female")) {
                                        Glide.with(context).load(R.drawable.avatar_female ).apply(RequestOptions.circleCropTransform()).into(lth.avatar);
                                    }
                                } catch (Exception f){}
                            }
                        } else {
                            String myPicPath = proPicProjection.getString(proPicProjection.getColumnIndex("picpath"));
                            File profImg = new File(myPicPath);
                            // Memory and disk caching are skipped because a profile picture file
                            // can be replaced at the same path, and a cached copy would show the
                            // old picture.
                            Glide.with(context).load(profImg).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(lth.avatar);

                        }

                        proPicProjection.close();
                    } catch (Exception e) {
                    }
                    // A recycled row keeps the previous user's badges and colors, so they are
                    // cleared before this row's rank and activity level are applied.
                    Glide.with(context).clear(lth.imRank);
                    Glide.with(context).clear(lth.ivCrownOrDiamond);
                    lth.txtName.setTextColor(lth.defaultNameColors);
                    lth.txtText.setTextColor(lth.defaultTextColors);
                    // isStar stays true only when rank is 1 or 2. Ranked senders keep rank colors
                    // even when their activity level would otherwise recolor them.
                    boolean isStar = true;
					try {
						String rank = cursor.getString(cursor.getColumnIndex("rank"));
						// Example: rank "2" with activity level "3" keeps the rankTwo colors,
						// shows the silver star and the high-activity star, and adds a crown if
						// gender is "Male". A rank of "abc" fails to parse, isStar becomes false,
						// and the activity colors apply instead.
						if (Integer.parseInt(rank) == 1) {
							lth.txtName.setTextColor(getResources().getColor(R.color.rankOneName));
							lth.txtText.setTextColor(getResources().getColor(R.color.rankOneRoomText));
						} else if (Integer.parseInt(rank) == 2) {
							lth.txtName.setTextColor(getResources().getColor(R.color.rankTwoName));
							lth.txtText.setTextColor(getResources().getColor(R.color.rankTwoRoomText));
						} else {
							isStar = false;
						}
						if (isStar) {
							try {
								if (Integer.parseInt(rank) == 1) {
									Glide.with(context).load(R.drawable.ic_star_gold).into(lth.imRank);
								} else if (Integer.parseInt(rank) == 2) {
									Glide.with(context).load(R.drawable.ic_star_silver).into(lth.imRank);
								}
							} catch (Exception e) {

							}
						}
					} catch (Exception e) {
						isStar = false;
					}

					try {
						String activityLevel = cursor.getString(cursor.getColumnIndex("activitylevel"));
						// Level 1 only draws the low-activity star. Levels 2 and 3 also recolor
						// names of unranked senders, and level 3 adds a crown or diamond by
						// gender.
						if (Integer.parseInt(activityLevel) == 1) {
							Glide.with(context).load(star_lowActive ).into(lth.ivActivity);
						} else if (Integer.parseInt(activityLevel) == 2) {
							if (!isStar) {
								lth.txtName.setTextColor(getResources().getColor(R.color.mediumActiveName));
								lth.txtText.setTextColor(getResources().getColor(R.color.mediumActiveRoomText));
							}
							Glide.with(context).load(star_mediumActive ).into(lth.ivActivity);
						} else if (Integer.parseInt(activityLevel) == 3) {
							if (!isStar) {
								lth.txtName.setTextColor(getResources().getColor(R.color.highActiveName));
								lth.txtText.setTextColor(getResources().getColor(R.color.highActiveRoomText));
							}
							Glide.with(context).load(star_highActive ).into(lth.ivActivity);

							// A null gender throws here, and the catch below skips the badge
							// without affecting the rest of the row.
							if (gender.equals("Male")) {
								Glide.with(context).load(R.drawable.ic_crown).into(lth.ivCrownOrDiamond);
							} else if (gender.equals("Female")) {
								Glide.with(context).load(R.drawable.ic_diamond ).into(lth.ivCrownOrDiamond);
							}
						}
					} catch (Exception e) {

					}

				} else {
					// Setting width 0 on the avatar frame's existing layout parameters collapses
					// the column, so the message uses that space.
					lth.myAvatar.getLayoutParams().width = 0;
				}
				lth.txtTime.setText(formatMessageTime(cursor.getString(cursor
						.getColumnIndex("time"))));
				lth.txtName.setText(cursor.getString(cursor.getColumnIndex("name")));
				lth.txtText.setText(cursor.getString(cursor
						.getColumnIndex("message")));

				// A "textColor" value such as "#FF0000" overrides any rank or activity color.
				// Color.parseColor throws for null or malformed input, and then the earlier color
				// stays.
				try {
					lth.txtText.setTextColor(Color.parseColor(cursor.getString(cursor.getColumnIndex("textColor"))));
				} catch(Exception e){}
				break;

			case 1:

				/* RIGHT CHAT HOLDER */
				RightTextHolder rth = (RightTextHolder) view.getTag();
				if (showAvatars) {

					String gender = cursor.getString(cursor.getColumnIndex("gender"));
					String avatarInt = "0";
					try {
						avatarInt = cursor.getString(cursor.getColumnIndex("avatar"));
					} catch (Exception e) {

					}
					try {
						// Right rows read the picture path saved under "myPicPath" instead of
						// querying by the row's email. "N/A", the default, means no picture is
						// saved, and the avatar index is used.
						String myPicPath = getActivity().getSharedPreferences("myProfilePicture", Context.MODE_PRIVATE).getString("myPicPath", "N/A");
						if (!myPicPath.equals("N/A")) {
							File profImg = new File(myPicPath);
							Glide.with(context).load(profImg).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).apply(RequestOptions.circleCropTransform()).into(rth.avatar);
						} else {
							try {
								Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatarInt))).apply(RequestOptions.circleCropTransform()).into(rth.avatar);
							} catch (Exception e) {
								if (gender.equals("Male")) {
									Glide.with(context).load(avatar_male).apply(RequestOptions.circleCropTransform()).into(rth.avatar);
								} else if (gender.equals("Female")) {
									Glide.with(context).load(R.drawable.avatar_female ).apply(RequestOptions.circleCropTransform()).into(rth.avatar);
								}
							}
						}
					} catch (Exception e) {}

					boolean isStar = true;
					try {
						String rank = cursor.getString(cursor.getColumnIndex("rank"));
						if (Integer.parseInt(rank) == 1) {
							rth.txtName.setTextColor(getResources().getColor(R.color.rankOneName));
							rth.txtText.setTextColor(getResources().getColor(R.color.rankOneRoomText));
						} else if (Integer.parseInt(rank) == 2) {
							rth.txtName.setTextColor(getResources().getColor(R.color.rankTwoName));
							rth.txtText.setTextColor(getResources().getColor(R.color.rankTwoRoomText));
						} else {
							isStar = false;
						}
						if (isStar) {
							try {
								if (Integer.parseInt(rank) == 1) {
									Glide.with(context).load(R.drawable.ic_star_gold).into(rth.imRank);
								} else if (Integer.parseInt(rank) == 2) {
									Glide.with(context).load(R.drawable.ic_star_silver).into(rth.imRank);
								}
							} catch (Exception e) {

							}
						}
					} catch (Exception e) {
						isStar = false;
					}

					try {
						String activityLevel = cursor.getString(cursor.getColumnIndex("activitylevel"));
						if (Integer.parseInt(activityLevel) == 1) {
							Glide.with(context).load(star_lowActive ).into(rth.ivActivity);
						} else if (Integer.parseInt(activityLevel) == 2) {
							if (!isStar) {
								rth.txtName.setTextColor(getResources().getColor(R.color.mediumActiveName));
								rth.txtText.setTextColor(getResources().getColor(R.color.mediumActiveRoomText));
							}
							Glide.with(context).load(star_mediumActive ).into(rth.ivActivity);
						} else if (Integer.parseInt(activityLevel) == 3) {
							if (!isStar) {
								rth.txtName.setTextColor(getResources().getColor(R.color.highActiveName));
								rth.txtText.setTextColor(getResources().getColor(R.color.highActiveRoomText));
							}
							Glide.with(context).load(star_highActive ).into(rth.ivActivity);

							if (gender.equals("Male")) {
								Glide.with(context).load(R.drawable.ic_crown).into(rth.ivCrownOrDiamond);
							} else if (gender.equals("Female")) {
								Glide.with(context).load(R.drawable.ic_diamond ).into(rth.ivCrownOrDiamond);
							}
						}
					} catch (Exception e) {
					}
				} else {
					rth.myAvatar.getLayoutParams().width = 0;
				}

				rth.txtTime.setText(formatMessageTime(cursor.getString(cursor
						.getColumnIndex("time"))));

				rth.txtName.setText(cursor.getString(cursor.getColumnIndex("name")));
				rth.txtText.setText(cursor.getString(cursor
						.getColumnIndex("message")));

				try {
					rth.txtText.setTextColor(Color.parseColor(cursor.getString(cursor.getColumnIndex("textColor"))));
				} catch(Exception e){}

				// Codes 0 to 3 map to the waiting, sent, delivered and read icons. Any other value
				// loads no icon.
				int status = cursor.getInt(cursor.getColumnIndex("msgstatus"));
				switch (status) {

				case 0:
					// waiting for sending
					Glide.with(context).load(R.drawable.ic_waiting_v).into(rth.msgStatus);
					break;

				case 1:
					// status = 1, msg sent to server
					Glide.with(context).load(R.drawable.ic_sent_v).into(rth.msgStatus);
					break;

				case 2:
					//send to chat user
					Glide.with(context).load(R.drawable.ic_reach_v).into(rth.msgStatus);
					break;
					
				case 3:
					//Read by user
					Glide.with(context).load(R.drawable.ic_readed_v).into(rth.msgStatus);
					break;

				}

				break;

			case 2:
				// The whole left-image bind is wrapped in a try, so a missing column or a failed
				// step leaves the remaining fields as the recycled view had them.
				try {
					/* LEFT IMAGE CHAT HOLDER */
					LeftImageHolder lih = (LeftImageHolder) view.getTag();
					if (showAvatars) {
						String avatarInt = "0";
						String gender = cursor.getString(cursor.getColumnIndex("gender"));
						try {
							avatarInt = cursor.getString(cursor.getColumnIndex("avatar"));
						} catch (Exception e) {

						}
						try {
							ContentResolver cr = context.getContentResolver();
							Cursor proPicProjection = cr.query(DataProvider.profilePicUri,
									null,
									"useremail=?",
									new String[] { String.valueOf(cursor.getString(cursor.getColumnIndex("email"))) },
									null);

							if (!proPicProjection.moveToFirst()) {
								try {
									Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatarInt))).apply(RequestOptions.circleCropTransform()).into(lih.avatar);
								} catch (Exception e) {

									try {
										if (gender.equals("Male")) {
											Glide.with(context).load(avatar_male).apply(RequestOptions.circleCropTransform()).into(lih.avatar);
										} else if (gender.equals("Female")) {
											Glide.with(context).load(R.drawable.avatar_female ).apply(RequestOptions.circleCropTransform()).into(lih.avatar);
										}
									} catch (Exception f){}
								}
							} else {
								String myPicPath = proPicProjection.getString(proPicProjection.getColumnIndex("picpath"));
								File profImg = new File(myPicPath);
								Glide.with(context).load(profImg).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(lih.avatar);
							}

							proPicProjection.close();
						} catch (Exception e) {}

						Glide.with(context).clear(lih.imRank);
						Glide.with(context).clear(lih.ivCrownOrDiamond);
						lih.txtName.setTextColor(lih.defaultNameColors);
						boolean isStar = true;
						try {
							String rank = cursor.getString(cursor.getColumnIndex("rank"));
							if (Integer.parseInt(rank) == 1) {
								lih.txtName.setTextColor(getResources().getColor(R.color.rankOneName));
							} else if (Integer.parseInt(rank) == 2) {
								lih.txtName.setTextColor(getResources().getColor(R.color.rankTwoName));
							} else {
								isStar = false;
							}
							if (isStar) {
								try {
									if (Integer.parseInt(rank) == 1) {
										Glide.with(context).load(R.drawable.ic_star_gold).into(lih.imRank);
									} else if (Integer.parseInt(rank) == 2) {
										Glide.with(context).load(R.drawable.ic_star_silver).into(lih.imRank);
									}
								} catch (Exception e) {

								}
							}
						} catch (Exception e) {
							isStar = false;
						}

						try {
							String activityLevel = cursor.getString(cursor.getColumnIndex("activitylevel"));
							if (Integer.parseInt(activityLevel) == 1) {
								Glide.with(context).load(star_lowActive ).into(lih.ivActivity);
							} else if (Integer.parseInt(activityLevel) == 2) {
								if (!isStar) {
									lih.txtName.setTextColor(getResources().getColor(R.color.mediumActiveName));
								}
								Glide.with(context).load(star_mediumActive ).into(lih.ivActivity);
							} else if (Integer.parseInt(activityLevel) == 3) {
								if (!isStar) {
									lih.txtName.setTextColor(getResources().getColor(R.color.highActiveName));
								}
								Glide.with(context).load(star_highActive ).into(lih.ivActivity);

								if (gender.equals("Male")) {
									Glide.with(context).load(R.drawable.ic_crown).into(lih.ivCrownOrDiamond);
								} else if (gender.equals("Female")) {
									Glide.with(context).load(R.drawable.ic_diamond ).into(lih.ivCrownOrDiamond);
								}
							}
						} catch (Exception e) {

						}
					} else {
						lih.myAvatar.getLayoutParams().width = 0;
					}
					lih.txtName.setText(cursor.getString(cursor.getColumnIndex("name")));

					// The "message" column holds the photo's file path. It loads uncached so a
					// replaced file shows its new content.
					File image = new File(cursor.getString(cursor
							.getColumnIndex("message")));
					Glide.with(context).load(image).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(lih.img);

					lih.txtTime.setText(formatMessageTime(cursor.getString(cursor
							.getColumnIndex("time"))));
				} catch (Exception e) {

				}
				break;

			case 3:
				try {
					/* RIGHT IMAGE CHAT HOLDER */
					RightImageHolder rih = (RightImageHolder) view.getTag();
					if (showAvatars) {
						String avatarInt;
						String gender = cursor.getString(cursor.getColumnIndex("gender"));
						try {
							avatarInt = cursor.getString(cursor.getColumnIndex("avatar"));
							// The local picture path is read inside the same try as the avatar
							// column, so a missing "avatar" column also skips the picture load.
							String myPicPath = getActivity().getSharedPreferences("myProfilePicture", Context.MODE_PRIVATE).getString("myPicPath", "N/A");
							if (!myPicPath.equals("N/A")) {
								File profImg = new File(myPicPath);
								Glide.with(context).load(profImg).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(rih.avatar);
							} else {
								try {
									Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatarInt))).apply(RequestOptions.circleCropTransform()).into(rih.avatar);
								} catch (Exception e) {
									if (gender.equals("Male")) {
										Glide.with(context).load(avatar_male).apply(RequestOptions.circleCropTransform()).into(rih.avatar);
									} else if (gender.equals("Female")) {
										Glide.with(context).load(R.drawable.avatar_female ).apply(RequestOptions.circleCropTransform()).into(rih.avatar);
									}
								}
							}
						} catch (Exception e) {

						}
						boolean isStar = true;
						try {
							String rank = cursor.getString(cursor.getColumnIndex("rank"));
							if (Integer.parseInt(rank) == 1) {
								rih.txtName.setTextColor(getResources().getColor(R.color.rankOneName));
							} else if (Integer.parseInt(rank) == 2) {
								rih.txtName.setTextColor(getResources().getColor(R.color.rankTwoName));
							} else {
								isStar = false;
							}
							if (isStar) {
								try {
									if (Integer.parseInt(rank) == 1) {
										Glide.with(context).load(R.drawable.ic_star_gold).into(rih.imRank);
									} else if (Integer.parseInt(rank) == 2) {
										Glide.with(context).load(R.drawable.ic_star_silver).into(rih.imRank);
									}
								} catch (Exception e) {

								}
							}
						} catch (Exception e) {
							isStar = false;
						}
						try {
							String activityLevel = cursor.getString(cursor.getColumnIndex("activitylevel"));
							if (Integer.parseInt(activityLevel) == 1) {
								Glide.with(context).load(star_lowActive ).into(rih.ivActivity);
							} else if (Integer.parseInt(activityLevel) == 2) {
								if (!isStar) {
									rih.txtName.setTextColor(getResources().getColor(R.color.mediumActiveName));
								}
								Glide.with(context).load(star_mediumActive ).into(rih.ivActivity);
							} else if (Integer.parseInt(activityLevel) == 3) {
								if (!isStar) {
									rih.txtName.setTextColor(getResources().getColor(R.color.highActiveName));
								}
								Glide.with(context).load(star_highActive ).into(rih.ivActivity);

								if (gender.equals("Male")) {
									Glide.with(context).load(R.drawable.ic_crown).into(rih.ivCrownOrDiamond);
								} else if (gender.equals("Female")) {
									Glide.with(context).load(R.drawable.ic_diamond ).into(rih.ivCrownOrDiamond);
								}
							}
						} catch (Exception e) {}
					} else {
						rih.myAvatar.getLayoutParams().width = 0;
					}
					rih.txtName.setText(cursor.getString(cursor.getColumnIndex("name")));

					File image = new File(cursor.getString(cursor
							.getColumnIndex("message")));
					Glide.with(context).load(image).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(rih.img);

					rih.txtTime.setText(formatMessageTime(cursor.getString(cursor
							.getColumnIndex("time"))));

					// Same status codes as right text rows, shown on the right image or emoticon
					// holder.
					int statusright = cursor.getInt(cursor.getColumnIndex("msgstatus"));
					switch (statusright) {

					case 0:
						// waiting for sending
						Glide.with(context).load(R.drawable.ic_waiting_v).into(rih.msgStatus);
						break;

					case 1:
						// status = 1, msg sent to server
						Glide.with(context).load(R.drawable.ic_sent_v).into(rih.msgStatus);
						break;

					case 2:
						//send to chat user
						Glide.with(context).load(R.drawable.ic_reach_v).into(rih.msgStatus);
						break;

					case 3:
						//Read by user
						Glide.with(context).load(R.drawable.ic_readed_v).into(rih.msgStatus);
						break;

					}
				} catch (Exception e) {
				}
				break;

			case 4:
				try {
					/* LEFT AUDIO CHAT HOLDER */
					LeftAudioHolder lah = (LeftAudioHolder) view.getTag();
					if (showAvatars) {
						String avatarInt = "0";
						String gender = cursor.getString(cursor.getColumnIndex("gender"));
						try {
							avatarInt = cursor.getString(cursor.getColumnIndex("avatar"));
						} catch (Exception e) {

						}
						try {
							ContentResolver cr = context.getContentResolver();
							Cursor proPicProjection = cr.query(DataProvider.profilePicUri,
									null,
									"useremail=?",
									new String[] { String.valueOf(cursor.getString(cursor.getColumnIndex("email"))) },
									null);

							if (!proPicProjection.moveToFirst()) {
								try {
									Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatarInt))).apply(RequestOptions.circleCropTransform()).into(lah.avatar);
								} catch (Exception e) {

									try {
										if (gender.equals("Male")) {
											Glide.with(context).load(avatar_male).apply(RequestOptions.circleCropTransform()).into(lah.avatar);
										} else if (gender.equals("Female")) {
											Glide.with(context).load(R.drawable.avatar_female ).apply(RequestOptions.circleCropTransform()).into(lah.avatar);
										}
									} catch (Exception f){}
								}
							} else {
								String myPicPath = proPicProjection.getString(proPicProjection.getColumnIndex("picpath"));
								File profImg = new File(myPicPath);
								Glide.with(context).load(profImg).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(lah.avatar);
							}

							proPicProjection.close();
						} catch (Exception e) {}
						Glide.with(context).clear(lah.imRank);
						Glide.with(context).clear(lah.ivCrownOrDiamond);
						lah.txtName.setTextColor(lah.defaultNameColors);
						boolean isStar = true;
						try {
							String rank = cursor.getString(cursor.getColumnIndex("rank"));
							if (Integer.parseInt(rank) == 1) {
								lah.txtName.setTextColor(getResources().getColor(R.color.rankOneName));
							} else if (Integer.parseInt(rank) == 2) {
								lah.txtName.setTextColor(getResources().getColor(R.color.rankTwoName));
							} else {
								isStar = false;
							}
							if (isStar) {
								try {
									if (Integer.parseInt(rank) == 1) {
										Glide.with(context).load(R.drawable.ic_star_gold).into(lah.imRank);
									} else if (Integer.parseInt(rank) == 2) {
										Glide.with(context).load(R.drawable.ic_star_silver).into(lah.imRank);
									}
								} catch (Exception e) {

								}
							}
						} catch (Exception e) {
							isStar = false;
						}
						try {
							String activityLevel = cursor.getString(cursor.getColumnIndex("activitylevel"));
							if (Integer.parseInt(activityLevel) == 1) {
								Glide.with(context).load(star_lowActive ).into(lah.ivActivity);
							} else if (Integer.parseInt(activityLevel) == 2) {
								if (!isStar) {
									lah.txtName.setTextColor(getResources().getColor(R.color.mediumActiveName));
								}
								Glide.with(context).load(star_mediumActive ).into(lah.ivActivity);
							} else if (Integer.parseInt(activityLevel) == 3) {
								if (!isStar) {
									lah.txtName.setTextColor(getResources().getColor(R.color.highActiveName));
								}
								Glide.with(context).load(star_highActive ).into(lah.ivActivity);

								if (gender.equals("Male")) {
									Glide.with(context).load(R.drawable.ic_crown).into(lah.ivCrownOrDiamond);
								} else if (gender.equals("Female")) {
									Glide.with(context).load(R.drawable.ic_diamond ).into(lah.ivCrownOrDiamond);
								}
							}
						} catch (Exception e) {

						}
					} else {
						lah.myAvatar.getLayoutParams().width = 0;
					}
					lah.txtName.setText(cursor.getString(cursor.getColumnIndex("name")));

					lah.txtTime.setText(formatMessageTime(cursor.getString(cursor
							.getColumnIndex("time"))));

					// The "message" column holds the audio file path, and the play button opens it
					// through setAudioClickListener.
					setAudioClickListener(lah.imgPlay, cursor.getString(cursor.getColumnIndex("message")));

				} catch (Exception e) {

				}
				break;

			case 5:
				try {
					/* RIGHT AUDIO CHAT HOLDER */
					RightAudioHolder rah = (RightAudioHolder) view.getTag();
					if (showAvatars) {

						String gender = cursor.getString(cursor.getColumnIndex("gender"));
						// No default is applied here. A missing "avatar" column throws into the
						// outer catch and skips the rest of this bind.
						String avatarInt =   cursor.getString(cursor.getColumnIndex("avatar"));
						String myPicPath = getActivity().getSharedPreferences("myProfilePicture", Context.MODE_PRIVATE).getString("myPicPath", "N/A");
						if (!myPicPath.equals("N/A")) {
							try {
								File profImg = new File(myPicPath);
								Glide.with(context).load(profImg).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).apply(RequestOptions.circleCropTransform()).into(rah.avatar);
							} catch (Exception e){
							}
						} else {
							try {
								Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatarInt))).apply(RequestOptions.circleCropTransform()).into(rah.avatar);
							} catch (Exception e) {
								try {
									if (gender.equals("Male")) {
										Glide.with(context).load(avatar_male).apply(RequestOptions.circleCropTransform()).into(rah.avatar);
									} else if (gender.equals("Female")) {
										Glide.with(context).load(R.drawable.avatar_female ).apply(RequestOptions.circleCropTransform()).into(rah.avatar);
									}
								} catch (Exception f){
								}
							}
						}

						boolean isStar = true;
						try {
							String rank = cursor.getString(cursor.getColumnIndex("rank"));
							if (Integer.parseInt(rank) == 1) {
								rah.txtName.setTextColor(getResources().getColor(R.color.rankOneName));
							} else if (Integer.parseInt(rank) == 2) {
								rah.txtName.setTextColor(getResources().getColor(R.color.rankTwoName));
							} else {
								isStar = false;
							}
							if (isStar) {
								try {
									if (Integer.parseInt(rank) == 1) {
										Glide.with(context).load(R.drawable.ic_star_gold).into(rah.imRank);
									} else if (Integer.parseInt(rank) == 2) {
										Glide.with(context).load(R.drawable.ic_star_silver).into(rah.imRank);
									}
								} catch (Exception e) {
								}
							}
						} catch (Exception e) {
							isStar = false;
						}
						try {
							String activityLevel = cursor.getString(cursor.getColumnIndex("activitylevel"));
							if (Integer.parseInt(activityLevel) == 1) {
								Glide.with(context).load(star_lowActive ).into(rah.ivActivity);
							} else if (Integer.parseInt(activityLevel) == 2) {
								if (!isStar) {
									rah.txtName.setTextColor(getResources().getColor(R.color.mediumActiveName));
								}
								Glide.with(context).load(star_mediumActive ).into(rah.ivActivity);
							} else if (Integer.parseInt(activityLevel) == 3) {
								if (!isStar) {
									rah.txtName.setTextColor(getResources().getColor(R.color.highActiveName));
								}
								Glide.with(context).load(star_highActive ).into(rah.ivActivity);

								if (gender.equals("Male")) {
									Glide.with(context).load(R.drawable.ic_crown).into(rah.ivCrownOrDiamond);
								} else if (gender.equals("Female")) {
									Glide.with(context).load(R.drawable.ic_diamond ).into(rah.ivCrownOrDiamond);
								}
							}
						} catch (Exception e) {
						}
					} else {
						rah.myAvatar.getLayoutParams().width = 0;
					}
					rah.txtName.setText(cursor.getString(cursor.getColumnIndex("name")));

					rah.txtTime.setText(formatMessageTime(cursor.getString(cursor
							.getColumnIndex("time"))));

					setAudioClickListener(rah.imgPlay, cursor.getString(cursor.getColumnIndex("message")));

					int statusaudioright = cursor.getInt(cursor.getColumnIndex("msgstatus"));
					switch (statusaudioright) {
					case 0:
						// waiting for sending
						Glide.with(context).load(R.drawable.ic_waiting_v).into(rah.msgStatus);
						break;

					case 1:
						// status = 1, msg sent to server
						Glide.with(context).load(R.drawable.ic_sent_v).into(rah.msgStatus);
						break;

					case 2:
						//send to chat user
						Glide.with(context).load(R.drawable.ic_reach_v).into(rah.msgStatus);
						break;
						
					case 3:
						//Read by user
						Glide.with(context).load(R.drawable.ic_readed_v).into(rah.msgStatus);
						break;

					}

				} catch (Exception e) {
				}
				break;

			case 6:
				try {
					/* Left EMOTICON CHAT HOLDER */
					LeftImageHolder lih = (LeftImageHolder) view.getTag();
					if (showAvatars) {

						String avatarInt = "0";
						String gender = cursor.getString(cursor.getColumnIndex("gender"));
						try {
							avatarInt = cursor.getString(cursor.getColumnIndex("avatar"));
						} catch (Exception e) {

						}
						try {
							ContentResolver cr = context.getContentResolver();
							Cursor proPicProjection = cr.query(DataProvider.profilePicUri,
									null,
									"useremail=?",
									new String[] { String.valueOf(cursor.getString(cursor.getColumnIndex("email"))) },
									null);

							if (!proPicProjection.moveToFirst()) {
								try {
									Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatarInt))).apply(RequestOptions.circleCropTransform()).into(lih.avatar);
								} catch (Exception e) {

									try {
										if (gender.equals("Male")) {
											Glide.with(context).load(avatar_male).apply(RequestOptions.circleCropTransform()).into(lih.avatar);
										} else if (gender.equals("Female")) {
											Glide.with(context).load(R.drawable.avatar_female ).apply(RequestOptions.circleCropTransform()).into(lih.avatar);
										}
									} catch (Exception f){}
								}
							} else {
								String myPicPath = proPicProjection.getString(proPicProjection.getColumnIndex("picpath"));
								File profImg = new File(myPicPath);
								Glide.with(context).load(profImg).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(lih.avatar);
							}

							proPicProjection.close();
						} catch (Exception e) {}
						Glide.with(context).clear(lih.imRank);
						Glide.with(context).clear(lih.ivCrownOrDiamond);
						lih.txtName.setTextColor(lih.defaultNameColors);
						boolean isStar = true;
						try {
							String rank = cursor.getString(cursor.getColumnIndex("rank"));
							if (Integer.parseInt(rank) == 1) {
								lih.txtName.setTextColor(getResources().getColor(R.color.rankOneName));
							} else if (Integer.parseInt(rank) == 2) {
								lih.txtName.setTextColor(getResources().getColor(R.color.rankTwoName));
							} else {
								isStar = false;
							}
							if (isStar) {
								try {
									if (Integer.parseInt(rank) == 1) {
										Glide.with(context).load(R.drawable.ic_star_gold).into(lih.imRank);
									} else if (Integer.parseInt(rank) == 2) {
										Glide.with(context).load(R.drawable.ic_star_silver).into(lih.imRank);
									}
								} catch (Exception e) {

								}
							}
						} catch (Exception e) {
							isStar = false;
						}

						try {
							String activityLevel = cursor.getString(cursor.getColumnIndex("activitylevel"));
							if (Integer.parseInt(activityLevel) == 1) {
								Glide.with(context).load(star_lowActive ).into(lih.ivActivity);
							} else if (Integer.parseInt(activityLevel) == 2) {
								if (!isStar) {
									lih.txtName.setTextColor(getResources().getColor(R.color.mediumActiveName));
								}
								Glide.with(context).load(star_mediumActive ).into(lih.ivActivity);
							} else if (Integer.parseInt(activityLevel) == 3) {
								if (!isStar) {
									lih.txtName.setTextColor(getResources().getColor(R.color.highActiveName));
								}
								Glide.with(context).load(star_highActive ).into(lih.ivActivity);

								if (gender.equals("Male")) {
									Glide.with(context).load(R.drawable.ic_crown).into(lih.ivCrownOrDiamond);
								} else if (gender.equals("Female")) {
									Glide.with(context).load(R.drawable.ic_diamond ).into(lih.ivCrownOrDiamond);
								}
							}
						} catch (Exception e) {

						}
					} else {
						lih.myAvatar.getLayoutParams().width = 0;
					}
					lih.txtName
							.setText(cursor.getString(cursor
									.getColumnIndex("name")));

					// For emoticon rows the "message" column holds a numeric index, which
					// AppUtils.getEmoticonResId turns into a drawable. A non-numeric value throws
					// and the row stays partly bound.
					Glide.with(context)
							.load(AppUtils.getEmoticonResId(context, Integer.parseInt(cursor.getString(cursor.getColumnIndex("message")))))
							.into(lih.img);

					lih.txtTime.setText(formatMessageTime(cursor.getString(cursor.getColumnIndex("time"))));
				} catch (Exception e) {
				}
				break;

			case 7:
				try {
					/* RIGHT EMOTICON HOLDER */
					RightImageHolder rih = (RightImageHolder) view.getTag();
					if (showAvatars) {

						String gender = cursor.getString(cursor.getColumnIndex("gender"));
						// As in case 5, a missing "avatar" column throws into the outer catch for
						// the whole row.
						String avatarInt = cursor.getString(cursor.getColumnIndex("avatar"));
						String myPicPath = getActivity().getSharedPreferences("myProfilePicture", Context.MODE_PRIVATE).getString("myPicPath", "N/A");
						if (!myPicPath.equals("N/A")) {
							try {
								File profImg = new File(myPicPath);
								Glide.with(context).load(profImg).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(rih.avatar);
							} catch (Exception e){
							}
						} else {
							try {
								Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatarInt))).apply(RequestOptions.circleCropTransform()).into(rih.avatar);
							} catch (Exception e) {
								try {
									if (gender.equals("Male")) {
										Glide.with(context).load(avatar_male).apply(RequestOptions.circleCropTransform()).into(rih.avatar);
									} else if (gender.equals("Female")) {
										Glide.with(context).load(R.drawable.avatar_female ).apply(RequestOptions.circleCropTransform()).into(rih.avatar);
									}
								} catch (Exception f){
								}
							}
						}
						boolean isStar = true;
						try {
							String rank = cursor.getString(cursor.getColumnIndex("rank"));
							if (Integer.parseInt(rank) == 1) {
								rih.txtName.setTextColor(getResources().getColor(R.color.rankOneName));
							} else if (Integer.parseInt(rank) == 2) {
								rih.txtName.setTextColor(getResources().getColor(R.color.rankTwoName));
							} else {
								isStar = false;
							}
							if (isStar) {
								try {
									if (Integer.parseInt(rank) == 1) {
										Glide.with(context).load(R.drawable.ic_star_gold).into(rih.imRank);
									} else if (Integer.parseInt(rank) == 2) {
										Glide.with(context).load(R.drawable.ic_star_silver).into(rih.imRank);
									}
								} catch (Exception e) {
								}
							}
						} catch (Exception e) {
							isStar = false;
						}
						try {
							String activityLevel = cursor.getString(cursor.getColumnIndex("activitylevel"));
							if (Integer.parseInt(activityLevel) == 1) {
								Glide.with(context).load(star_lowActive ).into(rih.ivActivity);
							} else if (Integer.parseInt(activityLevel) == 2) {
								if (!isStar) {
									rih.txtName.setTextColor(getResources().getColor(R.color.mediumActiveName));
								}
								Glide.with(context).load(star_mediumActive ).into(rih.ivActivity);
							} else if (Integer.parseInt(activityLevel) == 3) {
								if (!isStar) {
									rih.txtName.setTextColor(getResources().getColor(R.color.highActiveName));
								}
								Glide.with(context).load(star_highActive ).into(rih.ivActivity);

								if (gender.equals("Male")) {
									Glide.with(context).load(R.drawable.ic_crown).into(rih.ivCrownOrDiamond);
								} else if (gender.equals("Female")) {
									Glide.with(context).load(R.drawable.ic_diamond ).into(rih.ivCrownOrDiamond);
								}
							}
						} catch (Exception e) {
						}
					} else {
						rih.myAvatar.getLayoutParams().width = 0;
					}
					rih.txtName.setText(cursor.getString(cursor.getColumnIndex("name")));

					Glide.with(context)
							.load(AppUtils.getEmoticonResId(context, Integer.parseInt(cursor.getString(cursor.getColumnIndex("message")))))
							.into(rih.img);

                    rih.txtTime.setText(formatMessageTime(cursor.getString(cursor
                            .getColumnIndex("time"))));

					int statusright = cursor.getInt(cursor.getColumnIndex("msgstatus"));
					switch (statusright) {

					case 0:
						// waiting for sending
						Glide.with(context).load(R.drawable.ic_waiting_v).into(rih.msgStatus);
						break;

					case 1:
						Glide.with(context).load(R.drawable.ic_sent_v).into(rih.msgStatus);
						// status = 1, msg sent to server
						break;

					case 2:
						//send to chat user
						Glide.with(context).load(R.drawable.ic_reach_v).into(rih.msgStatus);
						break;
						
					case 3:
						//Read by user
						Glide.with(context).load(R.drawable.ic_readed_v).into(rih.msgStatus);
						break;

					}

				} catch (Exception e) {
				}
				break;

			case 10:

				/* LEFT REPLY CHAT HOLDER */

				LeftReplyHolder lrh = (LeftReplyHolder) view.getTag();
				if (showAvatars) {

					String gender = cursor.getString(cursor.getColumnIndex("gender"));
					String avatarInt = "0";
					try {
						avatarInt = cursor.getString(cursor.getColumnIndex("avatar"));
					} catch (Exception e) {

					}
                    try {

                        ContentResolver cr = context.getContentResolver();
                        Cursor proPicProjection = cr.query(DataProvider.profilePicUri,
                                null,
                                "useremail=?",
                                new String[] { String.valueOf(cursor.getString(cursor.getColumnIndex("email"))) },
                                null);

                        if (!proPicProjection.moveToFirst()) {
                            try {
                                Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatarInt))).apply(RequestOptions.circleCropTransform()).into(lrh.avatar);
                            } catch (Exception e) {

                                try {
                                    if (gender.equals("Male")) {
                                        Glide.with(context).load(avatar_male).apply(RequestOptions.circleCropTransform()).into(lrh.avatar);
                                    } else if (gender.equals("Female")) {
                                        Glide.with(context).load(R.drawable.avatar_female ).apply(RequestOptions.circleCropTransform()).into(lrh.avatar);
                                    }
                                } catch (Exception f){}
                            }
                        } else {
                            String myPicPath = proPicProjection.getString(proPicProjection.getColumnIndex("picpath"));
                            File profImg = new File(myPicPath);
                            Glide.with(context).load(profImg).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(lrh.avatar);
                        }

                        proPicProjection.close();
                    } catch (Exception e) {
                    }
                    Glide.with(context).clear(lrh.imRank);
                    Glide.with(context).clear(lrh.ivCrownOrDiamond);
                    lrh.txtName.setTextColor(lrh.defaultNameColors);
                    lrh.txtText.setTextColor(lrh.defaultTextColors);
                    boolean isStar = true;
					try {
						String rank = cursor.getString(cursor.getColumnIndex("rank"));
						if (Integer.parseInt(rank) == 1) {
							lrh.txtName.setTextColor(getResources().getColor(R.color.rankOneName));
							lrh.txtText.setTextColor(getResources().getColor(R.color.rankOneRoomText));
						} else if (Integer.parseInt(rank) == 2) {
							lrh.txtName.setTextColor(getResources().getColor(R.color.rankTwoName));
							lrh.txtText.setTextColor(getResources().getColor(R.color.rankTwoRoomText));
						} else {
							isStar = false;
						}
						if (isStar) {
							try {
								if (Integer.parseInt(rank) == 1) {
									Glide.with(context).load(R.drawable.ic_star_gold).into(lrh.imRank);
								} else if (Integer.parseInt(rank) == 2) {
									Glide.with(context).load(R.drawable.ic_star_silver).into(lrh.imRank);
								}
							} catch (Exception e) {

							}
						}
					} catch (Exception e) {
						isStar = false;
					}

					try {
						String activityLevel = cursor.getString(cursor.getColumnIndex("activitylevel"));
						if (Integer.parseInt(activityLevel) == 1) {
							Glide.with(context).load(star_lowActive ).into(lrh.ivActivity);
						} else if (Integer.parseInt(activityLevel) == 2) {
							if (!isStar) {
								lrh.txtName.setTextColor(getResources().getColor(R.color.mediumActiveName));
								lrh.txtText.setTextColor(getResources().getColor(R.color.mediumActiveRoomText));
							}
							Glide.with(context).load(star_mediumActive ).into(lrh.ivActivity);
						} else if (Integer.parseInt(activityLevel) == 3) {
							if (!isStar) {
								lrh.txtName.setTextColor(getResources().getColor(R.color.highActiveName));
								lrh.txtText.setTextColor(getResources().getColor(R.color.highActiveRoomText));
							}
							Glide.with(context).load(star_highActive ).into(lrh.ivActivity);

							if (gender.equals("Male")) {
								Glide.with(context).load(R.drawable.ic_crown).into(lrh.ivCrownOrDiamond);
							} else if (gender.equals("Female")) {
								Glide.with(context).load(R.drawable.ic_diamond ).into(lrh.ivCrownOrDiamond);
							}
						}
					} catch (Exception e) {

					}

				} else {
					lrh.myAvatar.getLayoutParams().width = 0;
				}
				lrh.txtTime.setText(formatMessageTime(cursor.getString(cursor
						.getColumnIndex("time"))));
				lrh.txtName.setText(cursor.getString(cursor.getColumnIndex("name")));
				lrh.txtText.setText(cursor.getString(cursor
						.getColumnIndex("message")));

				try {
					// The sender's chosen text color overrides rank and activity colors, and
					// malformed values are ignored.
					lrh.txtText.setTextColor(Color.parseColor(cursor.getString(cursor.getColumnIndex("textColor"))));

				} catch(Exception e){}
				// The quoted part comes from the "replySenderName" and "replySenderText" columns
				// of the same row.
				lrh.txtReplyName.setText(cursor.getString(cursor.getColumnIndex("replySenderName")));
				lrh.txtReplyText.setText(cursor.getString(cursor.getColumnIndex("replySenderText")));

				break;

			case 11:
				/* RIGHT REPLY CHAT HOLDER */
				RightReplyHolder rrh = (RightReplyHolder) view.getTag();
				if (showAvatars) {

					String gender = cursor.getString(cursor.getColumnIndex("gender"));
					String avatarInt = "0";
					try {
						avatarInt = cursor.getString(cursor.getColumnIndex("avatar"));
					} catch (Exception e) {

					}
					try {
						String myPicPath = getActivity().getSharedPreferences("myProfilePicture", Context.MODE_PRIVATE).getString("myPicPath", "N/A");
						if (!myPicPath.equals("N/A")) {
							File profImg = new File(myPicPath);
							Glide.with(context).load(profImg).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).apply(RequestOptions.circleCropTransform()).into(rrh.avatar);
						} else {
							try {
								Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatarInt))).apply(RequestOptions.circleCropTransform()).into(rrh.avatar);
							} catch (Exception e) {
								if (gender.equals("Male")) {
									Glide.with(context).load(avatar_male).apply(RequestOptions.circleCropTransform()).into(rrh.avatar);
								} else if (gender.equals("Female")) {
									Glide.with(context).load(R.drawable.avatar_female ).apply(RequestOptions.circleCropTransform()).into(rrh.avatar);
								}
							}
						}
					} catch (Exception e) {}

					boolean isStar = true;
					try {
						String rank = cursor.getString(cursor.getColumnIndex("rank"));
						if (Integer.parseInt(rank) == 1) {
							rrh.txtName.setTextColor(getResources().getColor(R.color.rankOneName));
							rrh.txtText.setTextColor(getResources().getColor(R.color.rankOneRoomText));
						} else if (Integer.parseInt(rank) == 2) {
							rrh.txtName.setTextColor(getResources().getColor(R.color.rankTwoName));
							rrh.txtText.setTextColor(getResources().getColor(R.color.rankTwoRoomText));
						} else {
							isStar = false;
						}
						if (isStar) {
							try {
								if (Integer.parseInt(rank) == 1) {
									Glide.with(context).load(R.drawable.ic_star_gold).into(rrh.imRank);
								} else if (Integer.parseInt(rank) == 2) {
									Glide.with(context).load(R.drawable.ic_star_silver).into(rrh.imRank);
								}
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {
						isStar = false;
					}

					try {
						String activityLevel = cursor.getString(cursor.getColumnIndex("activitylevel"));
						if (Integer.parseInt(activityLevel) == 1) {
							Glide.with(context).load(star_lowActive ).into(rrh.ivActivity);
						} else if (Integer.parseInt(activityLevel) == 2) {
							if (!isStar) {
								rrh.txtName.setTextColor(getResources().getColor(R.color.mediumActiveName));
								rrh.txtText.setTextColor(getResources().getColor(R.color.mediumActiveRoomText));
							}
							Glide.with(context).load(star_mediumActive ).into(rrh.ivActivity);
						} else if (Integer.parseInt(activityLevel) == 3) {
							if (!isStar) {
								rrh.txtName.setTextColor(getResources().getColor(R.color.highActiveName));
								rrh.txtText.setTextColor(getResources().getColor(R.color.highActiveRoomText));
							}
							Glide.with(context).load(star_highActive ).into(rrh.ivActivity);

							if (gender.equals("Male")) {
								Glide.with(context).load(R.drawable.ic_crown).into(rrh.ivCrownOrDiamond);
							} else if (gender.equals("Female")) {
								Glide.with(context).load(R.drawable.ic_diamond ).into(rrh.ivCrownOrDiamond);
							}
						}
					} catch (Exception e) {

					}
				} else {
					rrh.myAvatar.getLayoutParams().width = 0;
				}

				rrh.txtTime.setText(formatMessageTime(cursor.getString(cursor
						.getColumnIndex("time"))));

				rrh.txtName.setText(cursor.getString(cursor.getColumnIndex("name")));
				rrh.txtText.setText(cursor.getString(cursor
						.getColumnIndex("message")));

				try {
					rrh.txtText.setTextColor(Color.parseColor(cursor.getString(cursor.getColumnIndex("textColor"))));

				} catch(Exception e){}

				// The right reply row shows its quote from the same two columns as the left reply
				// row.
				rrh.txtReplyName.setText(cursor.getString(cursor.getColumnIndex("replySenderName")));
				rrh.txtReplyText.setText(cursor.getString(cursor.getColumnIndex("replySenderText")));


				int statusright = cursor.getInt(cursor.getColumnIndex("msgstatus"));
				switch (statusright) {

					case 0:
						// waiting for sending
						Glide.with(context).load(R.drawable.ic_waiting_v).into(rrh.msgStatus);
						break;

					case 1:
						Glide.with(context).load(R.drawable.ic_sent_v).into(rrh.msgStatus);
						// status = 1, msg sent to server
						break;

					case 2:
						//send to chat user
						Glide.with(context).load(R.drawable.ic_reach_v).into(rrh.msgStatus);
						break;

					case 3:
						//Read by user
						Glide.with(context).load(R.drawable.ic_readed_v).into(rrh.msgStatus);
						break;

				}
				break;
			case 12:

				/* Native Ad holder */

				AdHolder ah = (AdHolder) view.getTag();
				// Every ad row is filled from the single nativeAd, so two placeholders show the
				// same ad. While nativeAd is null the row is left as it was.
				if (nativeAd != null) {
					AppUtils.populateNativeAdView(nativeAd, ah.nativeAdView);
				}

				break;

			}
		}
	}

	/**
	 * The contract the host activity must implement. onAttach enforces it, and the fragment
	 * reaches the host only through these two calls.
	 */
	public interface RoomListener {

		/**
		 * Called from the reply context-menu item with the row's message text and sender name.
		 */
		void onReplyRequested(String message, String senderName);

		/**
		 * Read once in onActivityCreated to choose which room's rows the loader queries.
		 */
		String getRoomId();
	}
}
