/*
 * Shows one chat room's messages as a list fed by a CursorLoader, binds each row by the type
 * stored in it, and mixes ads into the flow. onActivityCreated reads the ad consent flags and then
 * starts the loader; onCreateLoader also requests a native ad. Each load result goes to the
 * adapter, and every maxListSize-th result requests another native ad, which is inserted into the
 * room's messages as a row of its own when it arrives. Tapping a row opens an image or audio
 * viewer or starts a one-to-one chat, and a persisted tap counter decides when an interstitial is
 * shown first. When one is shown, the chat opens from the ad's callbacks using peer fields saved
 * beforehand. Long-pressing a text row offers reply and copy-name actions, and replies go back to
 * the host through RoomCallbacks.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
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
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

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

/**
 * The host activity supplies the room id and receives reply requests through RoomCallbacks, and
 * onAttach rejects any other host. The adapter, the current ads and the saved peer fields are all
 * held here and shared between the list callbacks and the ad callbacks.
 */
public class MessagesFragmentRoom extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Static and switched to UTC in onCreate, so every instance reads stored times as UTC text in
	 * this pattern. SimpleDateFormat keeps mutable state; here it is only used from formatTime
	 * during list binding.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Index 0 formats a date only and index 1 a time only, both in the device locale and time
	 * zone; formatTime picks one of the two.
	 */
	private static final DateFormat[] displayFormats = new DateFormat[] {
			DateFormat.getDateInstance(), DateFormat.getTimeInstance() };
	private static final String tag = MessagesFragmentRoom.class.getSimpleName();

	/**
	 * Set in onCreateLoader from the loader arguments. It filters the query and is also written
	 * into each native-ad row, so those rows show up in the same room's results.
	 */
	private String roomId;

	/**
	 * Peer details from the last row tapped, saved by startChatActivity so the interstitial
	 * callbacks, which fire later, can still open the chat with that person. age is held as text
	 * because it goes into the intent as a String.
	 */
	private String name, email, age, gender, avatar, rank, activityLevel, regId, latitude,
			longitude, deviceId;
	/**
	 * Copy of the show-avatar setting, read once in onActivityCreated with a default of true. When
	 * false, bindView skips avatar, rank and activity decoration and collapses the avatar frame.
	 */
	private Boolean settingEnabled = true;
	/**
	 * Whether ad requests may be personalized. checkPersonalizedAds sets it, and it is read each
	 * time an interstitial or native request is built.
	 */
	private boolean personalizedAds = true;

	/**
	 * Interstitial ready to show, or null while none is loaded or after one has been shown;
	 * startChatActivity shows it only when it is non-null.
	 */
	private InterstitialAd interstitialAd;

	/**
	 * Rebuilt by loadNativeAd while ads are enabled; requestNativeAd sends requests through it and
	 * skips one while an earlier request is still loading.
	 */
	private AdLoader nativeAdLoader;
	/**
	 * The single most recent native ad. Every ad row in the list binds this same object, and
	 * onDestroy releases it.
	 */
	private NativeAd nativeAd;
	/**
	 * Counts loader results since the loader was created or reset; onLoadFinished uses it to space
	 * out native ad requests.
	 */
	private int messageCounter = 0;

	private RoomCallbacks listener;
	private CursorAdapter adapter;
	/**
	 * Holds the no-ads subscription flag. It is fetched again before each check, so a change made
	 * elsewhere applies to the next ad request or chat launch.
	 */
	private SharedPreferences subscriptionPrefs;
	/**
	 * now and today are fixed in onCreate, so formatTime compares messages with the day the
	 * fragment was created, not the current day.
	 */
	private Date now;
	private Calendar today;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The list is styled as a chat: no dividers, rows stacked from the bottom, and a
		// transcript mode that scrolls to the end when data changes. setChatScrollMode can switch
		// the scrolling off later.
		getListView().setDivider(null);
		getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		getListView().setStackFromBottom(true);
		// The list fills its FrameLayout parent in both directions.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		getListView().setLayoutParams(params);

		// The room id from the host reaches onCreateLoader through the loader arguments. listener
		// was set in onAttach, which runs before this callback.
		Bundle args = new Bundle();
		args.putString("roomid", this.listener.getRoomId());
		// This must run before initLoader and loadInterstitialAd, because the native and
		// interstitial requests read personalizedAds when they are built.
		checkPersonalizedAds();
		// Loader id 0 is the only loader. If one already exists for this fragment, for example
		// after a configuration change, its last result is delivered again instead of running a
		// new query.
		LoaderManager.getInstance(this).initLoader(0, args, this);
		// The first interstitial is requested early so that one may be ready by the time a chat is
		// opened.
		loadInterstitialAd();
		// Attached here because the listener needs the list view, which exists only once the view
		// has been created.
		attachScrollListener();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Read only here, so a change to the setting takes effect when the fragment is next
		// created.
		settingEnabled = prefs.getBoolean(SettingsActivity.showAvatarKey, true);

	}

	/**
	 * The host activity must implement RoomCallbacks.
	 */

	@Override
	public void onAttach(final Context context) {

		// Fails at once with ClassCastException when the host does not implement RoomCallbacks,
		// because onActivityCreated and the reply action call it without checks.
		super.onAttach(context);
		try {
			listener = (RoomCallbacks) context;
		} catch (final ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}

	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		// Both actions read the long-pressed row by moving the shared adapter cursor to the menu
		// position; any other item id goes to the default handling.
		switch (item.getItemId()) {
		case R.id.menuReply: {
			// The menu info carries the list position that was long-pressed; it is present because
			// onStart registered the list for context menus.
			final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			final int position = menuInfo.position;
			final Cursor cursor = adapter.getCursor();
			cursor.moveToPosition(position);
			// Only text rows (types 0, 1, 10 and 11) carry a quotable message, so the reply goes
			// to the host just for them; for other types the item is still reported as handled.
			int itemView = adapter.getItemViewType(position);
			if(itemView == 0 || itemView == 1 || itemView == 10 || itemView == 11){
				final String messageToReply = cursor.getString(cursor.getColumnIndex("message"));
				final String senderToReply = cursor.getString(cursor
						.getColumnIndex("name"));
				// The host receives the message text and the sender name exactly as stored in the
				// row.
				listener.onReplyRequested(messageToReply, senderToReply);
			}

			return true;
		}
		case R.id.menuCopyName: {
			final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			final int position = menuInfo.position;
			final Cursor cursor = adapter.getCursor();
			// Any exception while reading the row or setting the clip is swallowed, and in that
			// case no toast appears.
			try {
				cursor.moveToPosition(position);
				final ClipboardManager clipboard = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				// The clip label is a fixed string; only the sender name from the row is copied.
				final ClipData clip = ClipData.newPlainText("memberName",
						cursor.getString(cursor.getColumnIndex("name")));
				clipboard.setPrimaryClip(clip);
				Toast.makeText(getActivity(), R.string.copiedPrmpt,
						Toast.LENGTH_SHORT).show();
			} catch (final Exception e) {
			}
			return true;
		}
		default:
			return super.onContextItemSelected(item);
		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Captured once for the day comparison in formatTime; see the today field.
		now = new Date();
		today = Calendar.getInstance();
		today.setTime(now);
		// Stored time strings are read as UTC. Because the format is static, this setting applies
		// to every instance.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The adapter starts with no cursor, so getCount reports zero until onLoadFinished swaps
		// one in.
		adapter = new MessagesAdapter(getActivity(), null);
		setListAdapter(adapter);

	}

	/**
	 * true scrolls to the newest row on every data change; false keeps the current scroll position
	 * when rows arrive. Stacking from the bottom stays on in both modes.
	 */
	public void setChatScrollMode(final boolean scrollToLast) {

		if (scrollToLast) {
			getListView().setTranscriptMode(
					ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			getListView().setStackFromBottom(true);
		} else {
			getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
			getListView().setStackFromBottom(true);
		}

	}

	/**
	 * Both keys default to true, so ads stay personalized unless the stored notInEEA flag is false
	 * and the stored personalizedAds flag is false as well. Example: notInEEA false with
	 * personalizedAds true gives personalized ads; notInEEA false with personalizedAds false gives
	 * non-personalized ads.
	 */
	private void checkPersonalizedAds() {
		Log.e(tag, "checkPersonalizedAds");
		boolean stateNotInEEA = getActivity().getSharedPreferences("sharedprefads", Context.MODE_PRIVATE)
				.getBoolean("notInEEA", true);
		if (stateNotInEEA) {
			personalizedAds = true;
		} else {
			
			boolean personalizedAdsState = getActivity().getSharedPreferences("sharedprefads", Context.MODE_PRIVATE)
					.getBoolean("personalizedAds", true);
			
			if (personalizedAdsState) {
				personalizedAds = true;
			} else {
				personalizedAds = false;
			}
		}
	}

	// Starts chat activity 
	private void startChatActivity(final String regId, final String name,
			final String email, final int age, final String gender, final String lat,
			final String longi, final String avatar, final String rank, final String activity_level, 
			final String device_id){
		
		// Saved first because, when an interstitial is shown, the chat opens later from its
		// full-screen callbacks, which read these fields instead of the parameters.
		this.regId = regId;
		this.name = name;
		this.email = email;
		this.age = "" + age;
		this.gender = gender;
		this.latitude = lat;
		this.longitude = longi;
		this.avatar = avatar;
		this.rank = rank;
		this.activityLevel = activity_level;
		this.deviceId = device_id;
		
		// Users with the noads flag skip the counter entirely and go straight to the chat.
		subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);
		boolean noadsEnabled = subscriptionPrefs.getBoolean("noads", false);
		
		if(!noadsEnabled){
			
			SharedPreferences interstitialPrefs = getActivity().getSharedPreferences("interstitialAd", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = interstitialPrefs.edit();
			// The counter is kept in its own preferences file, so it survives restarts; it rises
			// by one on every call made while ads are enabled.
			long exitCountFromChatActivity = interstitialPrefs.getLong("exitFromChatActivityCount", 0);
			exitCountFromChatActivity = exitCountFromChatActivity + 1;
			editor.putLong("exitFromChatActivityCount", exitCountFromChatActivity);
			
			// Once the counter reaches GCMIntentService.mainRoomCodeDefault, the call tries to
			// show an interstitial. With a threshold of 3, the first two taps open the chat
			// directly and the third shows the ad if one is loaded.
			if (exitCountFromChatActivity >= GCMIntentService.mainRoomCodeDefault) {
				
				// The counter is reset to 0 only when an ad is actually shown. The chat is then
				// started from onAdDismissedFullScreenContent or
				// onAdFailedToShowFullScreenContent, not here.
				if (interstitialAd != null) {
					editor.putLong("exitFromChatActivityCount", 0);
					interstitialAd.show(getActivity());

				} else {
					// No ad is ready, so the counter stays at or above the threshold and every
					// later tap tries again until one has loaded; this time the chat opens right
					// away.
					loadInterstitialAd();
					Intent intent = new Intent(getActivity(),
							ChatActivityFragment.class);
					// These extra keys match the ones set in the interstitial callbacks, because
					// either path can be the one that opens the chat.
					intent.putExtra("regid", regId);
					intent.putExtra("name", name);
					intent.putExtra("email", email);
					intent.putExtra("age", "" + age);
					intent.putExtra("gender", gender);
					intent.putExtra("loclat", lat);
					intent.putExtra("loclong", longi);
					intent.putExtra("avatar", avatar);
					intent.putExtra("rank", rank);
					intent.putExtra("activitylevel", activity_level);
					intent.putExtra("deviceid", device_id);
					startActivity(intent);
				}

			} else {
				
				// Below the threshold, a missing ad is requested in advance so it can be ready
				// when the threshold is reached.
				if (interstitialAd == null) {
					loadInterstitialAd();
				}

				Intent intent = new Intent(getActivity(),
						ChatActivityFragment.class);
				intent.putExtra("regid", regId);
				intent.putExtra("name", name);
				intent.putExtra("email", email);
				intent.putExtra("age", "" + age);
				intent.putExtra("gender", gender);
				intent.putExtra("loclat", lat);
				intent.putExtra("loclong", longi);
				intent.putExtra("avatar", avatar);
				intent.putExtra("rank", rank);
				intent.putExtra("activitylevel", activity_level);
				intent.putExtra("deviceid", device_id);
				startActivity(intent);

			}
			
			// A single apply saves the increment, or the reset to 0 when that later put replaced
			// it on the same key.
			editor.apply();

		} else {
			
			// No-ads path: opens the chat with the same extras as the other paths.
			Intent intent = new Intent(getActivity(),
					ChatActivityFragment.class);
			intent.putExtra("regid", regId);
			intent.putExtra("name", name);
			intent.putExtra("email", email);
			intent.putExtra("age", "" + age);
			intent.putExtra("gender", gender);
			intent.putExtra("loclat", lat);
			intent.putExtra("loclong", longi);
			intent.putExtra("avatar", avatar);
			intent.putExtra("rank", rank);
			intent.putExtra("activitylevel", activity_level);
			intent.putExtra("deviceid", device_id);
			startActivity(intent);
		}
		
	}
	
	@Override
	public void onDestroy() {
		// Releases the current native ad so its resources do not outlive the fragment.
		super.onDestroy();

		if (nativeAd != null) {
			nativeAd.destroy();
		}
	}

	/**
	 * Turns a stored UTC timestamp into display text. Messages from the same calendar day as today
	 * show only the time, older ones only the date, both in the device time zone. Text that does
	 * not fit the pattern is returned unchanged.
	 */
	private String formatTime(final String dbTimeString) {

		String formattedTime = dbTimeString;

		try {

			final Date messageTime = dateFormat.parse(dbTimeString);

			// Check if the time is from today:

			final Calendar messageDate = Calendar.getInstance();
			messageDate.setTime(messageTime);

			// The day is matched field by field in the default time zone. A message stored late in
			// the UTC evening can therefore fall on another local day and be shown as a date.
			if (today.get(Calendar.YEAR) == messageDate.get(Calendar.YEAR)
					&& today.get(Calendar.MONTH) == messageDate
							.get(Calendar.MONTH)
					&& today.get(Calendar.DAY_OF_MONTH) == messageDate
							.get(Calendar.DAY_OF_MONTH))
				formattedTime = displayFormats[1].format(messageTime);
			else
				formattedTime = displayFormats[0].format(messageTime);

		} catch (final ParseException e) {

			// Leave the time string untouched.

		}

		// Either the localized date or time, or the original string when parsing failed.
		return formattedTime;

	}

	/**
	 * Sets nativeAd to null before asking for a new ad, so ad rows bound in the meantime skip
	 * binding (case 12 checks for null) until the next ad arrives.
	 */
	private void loadNativeAd() {

		nativeAd = null;
		subscriptionPrefs = getActivity().getSharedPreferences(
				"myCurrentSubscriptions", Context.MODE_PRIVATE);
		// With the noads flag set, no loader is built and the requestNativeAd call below does
		// nothing.
		boolean disableAd = subscriptionPrefs.getBoolean("noads", false);

		if (!disableAd) {
			// A new loader replaces the previous one on every call and uses this fragment's native
			// ad unit id.
			final AdLoader.Builder adLoader = new AdLoader.Builder(
					getActivity(), getString(R.string.nativead_messagefragment));
			nativeAdLoader = adLoader.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
				@Override
				public void onNativeAdLoaded(NativeAd nativeAdNew) {
					try {
						// An ad that arrives after the activity is destroyed, finishing or being
						// recreated for a configuration change is destroyed at once and never
						// stored. isDestroyed needs API 17, hence the version check.
						boolean isDestroyed = false;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
								&& getActivity() != null) {
							isDestroyed = getActivity().isDestroyed();
						}
						if (isDestroyed || getActivity().isFinishing()
								|| getActivity().isChangingConfigurations()) {
							nativeAdNew.destroy();
							return;
						}

						// Releases an ad still held in the field before it is overwritten.
						if (nativeAd != null) {
							nativeAd.destroy();
						}
					} catch (final Exception e) {
					}
					// Stored before the insert so that case 12 finds this ad when the new row is
					// bound.
					nativeAd = nativeAdNew;
					try{
					// Adds a placeholder row to the room with the native-ad type; the message text
					// is a fixed marker, and roomId comes from onCreateLoader. Failures such as a
					// detached activity are ignored.
					ContentValues values = new ContentValues();
					values.put("roomid", roomId);
					values.put("type", DataProvider.MessageType.NATIVEAD.ordinal());
							values.put("message", "NativeAdMsgFr");
					getActivity().getContentResolver().insert(DataProvider.roomMessagesUri, values);	
					}catch(Exception e){
						
					}
				}
			}).withAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(LoadAdError errorCode) {
					// A failed load is only logged; the next attempt comes from a later
					// loadNativeAd call.
					Log.e(tag, "NativeAd not loaded" + errorCode.getMessage());

				}
			}).build();

		}

		// Called even when ads are disabled; requestNativeAd checks the noads flag again and then
		// returns without using the loader.
		requestNativeAd();
	}

	/**
	 * Hides the host's status view once the last row is fully on screen, that is, when the list is
	 * scrolled to its very end.
	 */
	private void attachScrollListener() {
			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(final AbsListView view,
						final int scrollState) {
				}

				@Override
				public void onScroll(final AbsListView view, final int firstVisibleItem,
						final int visibleItemCount, final int totalItemCount) {
					try {
						// Two conditions must hold: the last visible position is the adapter's
						// last index, and the bottom of the last child lies within the list
						// height, so a partly cut-off last row does not count. The cast requires a
						// RoomActivity host. Any failure, including an empty list where no child
						// exists, is caught and ignored.
						if (getListView().getLastVisiblePosition() == getListView()
								.getAdapter().getCount() - 1
								&& getListView()
										.getChildAt(
												getListView().getChildCount() - 1).getBottom() <= getListView()
										.getHeight()) {
							((RoomActivity) getActivity()).hideStatusView();
						}
					} catch (final Exception e) {
					}
				}
			});

	}

	@Override
	public void onDetach() {

		super.onDetach();
		// Drops the host reference so the fragment no longer holds the activity once detached.
		listener = null;

	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		// The counter is incremented on every call. An ad reload happens each time it is an exact
		// multiple of GCMIntentService.maxListSize; for example, with a step of 5 that is the
		// 5th, 10th and 15th call. A step of zero would throw ArithmeticException here.
		messageCounter++;
		Log.e(tag, "MSG_FRAGMENT_NATIVEAD_STPS" + GCMIntentService.maxListSize);
		Log.e(tag, "Counter" + String.valueOf(messageCounter));
		// Reload the native ad every few loads
		if (messageCounter % GCMIntentService.maxListSize == 0) {
			loadNativeAd();
			Log.e(tag, "Time to load new ad");
		}
		// The adapter takes the new cursor; swapCursor does not close the old one, which the
		// loader owns and closes.
		adapter.swapCursor(data);
	}

	/**
	 * Sets a new click listener on every bind, replacing the one left by the row this recycled
	 * view showed before, so the button always opens the current row's file. The file is shared
	 * through the app's FileProvider authority with a read grant so an outside player can open it.
	 * If the path lies outside the provider's roots or no app can handle it, a toast says the file
	 * cannot be found.
	 */
	private void bindAudioView(final ImageView playButton, final String audioPath) {
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setDataAndType(FileProvider.getUriForFile(getActivity(),
							"com.jalvalin.randomneighborchatEnglish.fileprovider", new File(audioPath)),
							"audio/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getActivity(), getString(R.string.CA_CannotFindTheFile), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Drops any held ad first so startChatActivity will not show an old ad while the new request
	 * is pending.
	 */
	private void loadInterstitialAd() {
		Log.e(tag, "prepareInterstitialAds");
		interstitialAd = null;
		AdRequest adRequest;
		if (personalizedAds) {
			adRequest = new AdRequest.Builder().build();
		} else {
			// When personalization is off, the AdMob adapter extras carry npa set to 1, which
			// marks the request as non-personalized.
			Bundle extras = new Bundle();
			extras.putString("npa", "1");
			adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
		}
		InterstitialAd.load(getActivity(), getString(R.string.interstitial_randomchat_adID), adRequest,
				new InterstitialAdLoadCallback() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// Left null on failure; the next startChatActivity call requests again.
				interstitialAd = null;
			}

			@Override
			public void onAdLoaded(InterstitialAd ad) {
				// Stores the ad and sets its full-screen callbacks. The chat launch that
				// startChatActivity put off happens in the dismissed or failed-to-show callback.
				interstitialAd = ad;
				ad.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						// After the ad closes, a fresh interstitial is requested and the chat
						// opens with the peer fields saved by startChatActivity.
						interstitialAd = null;
						loadInterstitialAd();
						Intent intent = new Intent(getActivity(), ChatActivityFragment.class);
						intent.putExtra("regid", regId);
						intent.putExtra("name", name);
						intent.putExtra("email", email);
						intent.putExtra("age", age);
						intent.putExtra("gender", gender);
						intent.putExtra("loclat", latitude);
						intent.putExtra("loclong", longitude);
						intent.putExtra("avatar", avatar);
						intent.putExtra("rank", rank);
						intent.putExtra("activitylevel", activityLevel);
						intent.putExtra("deviceid", deviceId);
						startActivity(intent);
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError adError) {
						// If showing fails, the user still gets the chat, and a new ad is
						// requested.
						interstitialAd = null;
						loadInterstitialAd();
						Intent intent = new Intent(getActivity(), ChatActivityFragment.class);
						intent.putExtra("regid", regId);
						intent.putExtra("name", name);
						intent.putExtra("email", email);
						intent.putExtra("age", age);
						intent.putExtra("gender", gender);
						intent.putExtra("loclat", latitude);
						intent.putExtra("loclong", longitude);
						intent.putExtra("avatar", avatar);
						intent.putExtra("rank", rank);
						intent.putExtra("activitylevel", activityLevel);
						intent.putExtra("deviceid", deviceId);
						startActivity(intent);
					}

					@Override
					public void onAdShowedFullScreenContent() {
						// Cleared as soon as the ad is shown so the same ad object cannot be shown
						// twice.
						interstitialAd = null;
					}
				});
			}
		});
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		// Restarts the native ad spacing and detaches the cursor the loader is about to close.
		messageCounter = 0;
		adapter.swapCursor(null);

	}

	@Override
	public void onStart() {

		super.onStart();

		// The list is registered for long-press menus here; onCreateContextMenu decides for each
		// row whether any items are added.
		registerForContextMenu(getListView());
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Labels for the image-row dialog: index 0 opens the image and index 1 opens the
				// chat, matching the which values checked below.
				CharSequence options[] = new CharSequence[]{getActivity().getResources().getString(R.string.open_image),
						getActivity().getResources().getString(R.string.open_chat)};
				final Cursor selectedCursor = adapter.getCursor();
				// The shared adapter cursor is moved to the tapped row before its type and columns
				// are read.
				selectedCursor.moveToPosition(position);
				int itemView = adapter.getItemViewType(position);
				
				// Text rows of types 0 and 10 open a chat with the sender directly. Types 1, 7, 11
				// and 12 have no branch, so tapping them does nothing.
				if(itemView == 0 || itemView == 10) {
					//Open Chat Case START
					try {
						String selectedRegId = selectedCursor.getString(selectedCursor.getColumnIndex("gcm_regid"));
						String selectedName = selectedCursor.getString(selectedCursor.getColumnIndex("name"));
						String selectedEmail = selectedCursor.getString(selectedCursor.getColumnIndex("email"));
						// age must parse as an int; otherwise NumberFormatException lands in the
						// catch and the error toast is shown instead of the chat.
						int selectedAge = Integer.parseInt(selectedCursor.getString(selectedCursor.getColumnIndex("age")));
						String selectedGender = selectedCursor.getString(selectedCursor.getColumnIndex("gender"));
						String selectedLatitude = selectedCursor.getString(selectedCursor.getColumnIndex("loclat"));
						String selectedLongitude = selectedCursor.getString(selectedCursor.getColumnIndex("loclong"));
						String selectedAvatarResid = selectedCursor.getString(selectedCursor.getColumnIndex("avatar"));
						String selectedRank = selectedCursor.getString(selectedCursor.getColumnIndex("rank"));
						String selectedActivtyLevel = selectedCursor.getString(selectedCursor.getColumnIndex("activitylevel"));
						String selectedDevIceId = selectedCursor.getString(selectedCursor.getColumnIndex("device_id"));

						startChatActivity(selectedRegId, selectedName, selectedEmail, selectedAge,
								selectedGender, selectedLatitude, selectedLongitude, selectedAvatarResid,
								selectedRank, selectedActivtyLevel, selectedDevIceId);

					} catch (Exception e) {
						Toast.makeText(getActivity(), R.string.erroroccurs, Toast.LENGTH_SHORT).show();
					}
					//Open Chat Case END
				} else if(itemView == 2) {
					//Open Image Case START
					final Cursor rowCursor = AppUtils.copyCurrentRow(selectedCursor);
					// The dialog's choice arrives after this method returns, when list binding may
					// have moved the adapter cursor. The callback therefore reads rowCursor, the
					// cursor AppUtils.copyCurrentRow returned at tap time.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.Choose_action)
							.setItems(options, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Cursor selectedCursor = rowCursor;
									// The 'which' argument contains the index position
									// of the selected item
									if (which == 0) {
										//Open Image START
										try {
											// In image rows the message column holds a local file
											// path. It is shared through the FileProvider with a
											// read grant so an outside viewer can open it, and
											// failures are silent.
											String imgpath = selectedCursor.getString(selectedCursor.getColumnIndex("message"));

											Intent intent = new Intent();
											intent.setAction(android.content.Intent.ACTION_VIEW);
											intent.setDataAndType(FileProvider.getUriForFile(getActivity(),
															"com.jalvalin.randomneighborchatEnglish.fileprovider", new File(imgpath)),
													"image/*");

											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
											startActivity(intent);
										} catch (Exception e) {

										}
										//Open Image END
									} else if (which == 1) {
										//Open Chat START
										try {
											String selectedRegId = selectedCursor.getString(selectedCursor.getColumnIndex("gcm_regid"));
											String selectedName = selectedCursor.getString(selectedCursor.getColumnIndex("name"));
											String selectedEmail = selectedCursor.getString(selectedCursor.getColumnIndex("email"));
											int selectedAge = Integer.parseInt(selectedCursor.getString(selectedCursor.getColumnIndex("age")));
											String selectedGender = selectedCursor.getString(selectedCursor.getColumnIndex("gender"));
											String selectedLatitude = selectedCursor.getString(selectedCursor.getColumnIndex("loclat"));
											String selectedLongitude = selectedCursor.getString(selectedCursor.getColumnIndex("loclong"));
											String selectedAvatarResid = selectedCursor.getString(selectedCursor.getColumnIndex("avatar"));
											String selectedRank = selectedCursor.getString(selectedCursor.getColumnIndex("rank"));
											String selectedActivtyLevel = selectedCursor.getString(selectedCursor.getColumnIndex("activitylevel"));
											String selectedDevIceId = selectedCursor.getString(selectedCursor.getColumnIndex("device_id"));

											startChatActivity(selectedRegId, selectedName, selectedEmail, selectedAge,
													selectedGender, selectedLatitude, selectedLongitude, selectedAvatarResid,
													selectedRank, selectedActivtyLevel, selectedDevIceId);
										} catch (Exception e) {

											Toast.makeText(getActivity(), R.string.erroroccurs, Toast.LENGTH_SHORT).show();
										}
										//Open Chat END
									}
								}
							});
					builder.create().show();
					//Open Image Case END
				} else if(itemView == 3) {
					//Open Image Case START
					try {
						// Type 3 image rows open in the viewer directly, with no dialog; failures
						// are silent here too.
						String imgpath = selectedCursor.getString(selectedCursor.getColumnIndex("message"));

						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(
								FileProvider.getUriForFile(getActivity(),
										"com.jalvalin.randomneighborchatEnglish.fileprovider", new File(imgpath)),
								"image/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(intent);
					} catch (Exception e) {

					}
					//Open Image Case END
				} else if(itemView == 4) {
					//Open Audio Case START
					final Cursor rowCursor = AppUtils.copyCurrentRow(selectedCursor);
					// Same two-choice dialog as for images, with the first option opening the
					// audio file.
					CharSequence optionsAudio[] = new CharSequence[]{getActivity().getResources().getString(R.string.open_audio),
							getActivity().getResources().getString(R.string.open_chat)};
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.Choose_action)
							.setItems(optionsAudio, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Cursor selectedCursor = rowCursor;
									if (which == 0) {
										//Open Audio
										try{
											// Unlike the image branches, a failure to open the
											// audio file shows a toast.
											String audpath = selectedCursor.getString(selectedCursor.getColumnIndex("message"));

											Intent intent = new Intent();
											intent.setAction(android.content.Intent.ACTION_VIEW);
											intent.setDataAndType(
													FileProvider.getUriForFile(getActivity(),
															"com.jalvalin.randomneighborchatEnglish.fileprovider", new File(audpath)),
													"audio/*");
											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
											startActivity(intent);
										} catch (Exception e) {
											Toast.makeText(getActivity(), getString(R.string.CA_CannotFindTheFile), Toast.LENGTH_LONG).show();
										}
									} else if (which == 1) {
										//Open Chat START
										try {
											String selectedRegId = selectedCursor.getString(selectedCursor.getColumnIndex("gcm_regid"));
											String selectedName = selectedCursor.getString(selectedCursor.getColumnIndex("name"));
											String selectedEmail = selectedCursor.getString(selectedCursor.getColumnIndex("email"));
											int selectedAge = Integer.parseInt(selectedCursor.getString(selectedCursor.getColumnIndex("age")));
											String selectedGender = selectedCursor.getString(selectedCursor.getColumnIndex("gender"));
											String selectedLatitude = selectedCursor.getString(selectedCursor.getColumnIndex("loclat"));
											String selectedLongitude = selectedCursor.getString(selectedCursor.getColumnIndex("loclong"));
											String selectedAvatarResid = selectedCursor.getString(selectedCursor.getColumnIndex("avatar"));
											String selectedRank = selectedCursor.getString(selectedCursor.getColumnIndex("rank"));
											String selectedActivtyLevel = selectedCursor.getString(selectedCursor.getColumnIndex("activitylevel"));
											String selectedDevIceId = selectedCursor.getString(selectedCursor.getColumnIndex("device_id"));

											startChatActivity(selectedRegId, selectedName, selectedEmail, selectedAge,
													selectedGender, selectedLatitude, selectedLongitude, selectedAvatarResid,
													selectedRank, selectedActivtyLevel, selectedDevIceId);
										} catch (Exception e) {

											Toast.makeText(getActivity(), R.string.erroroccurs, Toast.LENGTH_SHORT).show();
										}
										//Open Chat END
									}
								}
							});
					builder.create().show();
					//Open Audio Case END
				} else if(itemView == 5) {
					//Open Audio Case START
					try{
						// Type 5 audio rows open straight in a player.
						String audpath = selectedCursor.getString(selectedCursor.getColumnIndex("message"));

						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(
								FileProvider.getUriForFile(getActivity(),
										"com.jalvalin.randomneighborchatEnglish.fileprovider", new File(audpath)),
								"audio/*");
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(getActivity(), getString(R.string.CA_CannotFindTheFile), Toast.LENGTH_LONG).show();
					}
					//Open Audio Case END
				} else if(itemView == 6) {
					//Open Emo Case START
					try {
						// Type 6 rows open a chat with the sender directly, the same as text rows.
						String selectedRegId = selectedCursor.getString(selectedCursor.getColumnIndex("gcm_regid"));
						String selectedName = selectedCursor.getString(selectedCursor.getColumnIndex("name"));
						String selectedEmail = selectedCursor.getString(selectedCursor.getColumnIndex("email"));
						int selectedAge = Integer.parseInt(selectedCursor.getString(selectedCursor.getColumnIndex("age")));
						String selectedGender = selectedCursor.getString(selectedCursor.getColumnIndex("gender"));
						String selectedLatitude = selectedCursor.getString(selectedCursor.getColumnIndex("loclat"));
						String selectedLongitude = selectedCursor.getString(selectedCursor.getColumnIndex("loclong"));
						String selectedAvatarResid = selectedCursor.getString(selectedCursor.getColumnIndex("avatar"));
						String selectedRank = selectedCursor.getString(selectedCursor.getColumnIndex("rank"));
						String selectedActivtyLevel = selectedCursor.getString(selectedCursor.getColumnIndex("activitylevel"));
						String selectedDevIceId = selectedCursor.getString(selectedCursor.getColumnIndex("device_id"));

						startChatActivity(selectedRegId, selectedName, selectedEmail, selectedAge,
								selectedGender, selectedLatitude, selectedLongitude, selectedAvatarResid,
								selectedRank, selectedActivtyLevel, selectedDevIceId);
					} catch (Exception e) {

						Toast.makeText(getActivity(), R.string.erroroccurs, Toast.LENGTH_SHORT).show();
					}
					//Open Emo Case END
				}
			}
		});

	}


	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Runs from initLoader in onActivityCreated, after checkPersonalizedAds, and also sends
		// the first native ad request. The query returns only this room's rows, oldest first; with
		// stacking from the bottom, the newest message ends up at the end of the list.
		this.roomId = args.getString("roomid");
		loadNativeAd();
		return new CursorLoader(getActivity(), DataProvider.roomMessagesUri,
				null, "roomid = ? ", new String[] { roomId }, "time ASC");

	}

	@Override
	public void onListItemClick(final ListView listView, final View view,
			final int position, final long id) {

		super.onListItemClick(listView, view, position, id);

	}

	private void requestNativeAd() {
		// Checks the noads flag again because nativeAdLoader is only built when that flag is
		// false. A request still in progress is not repeated; otherwise a personalized request or
		// one with npa set to 1 is sent, depending on personalizedAds.
		subscriptionPrefs = getActivity().getSharedPreferences(
				"myCurrentSubscriptions", Context.MODE_PRIVATE);
		boolean disableAd = subscriptionPrefs.getBoolean("noads", false);
		if (!disableAd) {
			if (nativeAdLoader.isLoading()) {
				Log.e(tag, "Ad is currently loading");
			} else {
				if (personalizedAds) {
					Log.e(tag, "Load ad in personalized");
					AdRequest.Builder builder = new AdRequest.Builder();
					nativeAdLoader.loadAd(builder.build());
				} else {
					Log.e(tag, "Load ad in non personalized");
					Bundle extras = new Bundle();
					extras.putString("npa", "1");
					AdRequest.Builder builder = new AdRequest.Builder();
					builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
					nativeAdLoader.loadAd(builder.build());
				}

			}
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		// Only text rows (types 0, 1, 10 and 11) get the reply menu; for other rows no items are
		// added.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int position = info.position;
		final Cursor cursor = adapter.getCursor();
		cursor.moveToPosition(position);
		int itemViewType = adapter.getItemViewType(position);
		if(itemViewType == 0 || itemViewType == 1 || itemViewType == 10 || itemViewType == 11){
			// Inflate the context menu
			getActivity().getMenuInflater().inflate(
					R.menu.room_reply_context_menu, menu);
		}


	}

	/**
	 * Implemented by the host. getRoomId is read once to start the loader, and onReplyRequested
	 * receives a long-pressed message together with its sender.
	 */
	public interface RoomCallbacks {

		String getRoomId();

		void onReplyRequested(String message, String senderToReply);

	}

	/**
	 * Binds room messages to views according to their message type.
	 */

	private class MessagesAdapter extends CursorAdapter {

		/**
		 * Each row's type column picks both the layout in newView and the binding in bindView.
		 * ListView reuses a view only for rows of the same type, so each holder cast in bindView
		 * matches the tag set in newView. Flags 0 turns off CursorAdapter's auto-requery and
		 * content observer; updates arrive as new cursors from the loader instead.
		 */
		public MessagesAdapter(final Context context, final Cursor c) {

			super(context, c, 0);

		}

		@Override
		public void bindView(final View view, final Context context,
				final Cursor cursor) {

			final int currentViewType = getCursorViewType(cursor);
			// The star drawable ids are set up once per bind and shared by all the cases below.
			Integer mediumActiveStar = R.drawable.ic_star_mediumactive;
			Integer lowActiveStar = R.drawable.ic_star_lowactive;
			Integer silverStar = R.drawable.ic_star_silver;
			Integer goldStar = R.drawable.ic_star_gold;
			switch (currentViewType) {
			case 0: {

				// Recycled views keep the colors and icons of the row they showed before. So the
				// name and message colors go back to the defaults captured in newView, and the
				// three icon views are cleared before this row's rank and activity are applied.
				final LeftMessageHolder holder = (LeftMessageHolder) view
						.getTag();
				holder.nameText.setTextColor(holder.defaultNameColors);
				holder.messageText.setTextColor(holder.defaultMessageColors);
				Glide.with(context).clear(holder.rankIcon);
				Glide.with(context).clear(holder.activityIcon);
				Glide.with(context).clear(holder.crownIcon);
				// Avatar, rank and activity decoration are drawn only while the avatar setting is
				// on.
				if (settingEnabled) {
					String avatarIdMsgFrNonEmo;
					String genderD;
					boolean rankNonEmoLvl1 = true;
					genderD = cursor.getString(cursor
							.getColumnIndex("gender"));

					try {
						// If reading the avatar column fails, the avatar id falls back to "0".
						avatarIdMsgFrNonEmo = cursor.getString(cursor
								.getColumnIndex("avatar"));
					} catch (Exception e) {
						avatarIdMsgFrNonEmo = "0";
					}
					try{
					// For other users, a stored profile picture is looked up by the sender's
					// email. When one is found it is loaded with memory and disk caching off, so a
					// picture replaced at the same path shows its new content.
					String cursor_email = cursor.getString(cursor.getColumnIndex("email"));
					Cursor cursorIMGLeftChat = context.getContentResolver().query(
							DataProvider.profilePicUri, null,
							"useremail=?", new String[] { cursor_email }, null);

					if (cursorIMGLeftChat.moveToFirst()) {
						String myProfilepicpath = cursorIMGLeftChat.getString(cursorIMGLeftChat
								.getColumnIndex("picpath"));
						File imgFile = new File(myProfilepicpath);

						Glide.with(context)
								.load(imgFile)
								.apply(RequestOptions.circleCropTransform())
								.apply(RequestOptions.skipMemoryCacheOf(true))
								.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
								.into(holder.avatar);
					} else {
						// With no stored picture, the avatar id is parsed to pick a built-in
						// avatar. If that fails, a default male or female avatar is chosen from
						// the gender column, and any other gender leaves the image as it was.
						try{
							Glide.with(context)
									.load(AppUtils.getAvatarResource(context,Integer.parseInt(avatarIdMsgFrNonEmo)))
									.apply(RequestOptions.circleCropTransform())
									.into(holder.avatar);
						}catch(Exception e){
							try {
								if(genderD.equals("Male")){
									Glide.with(context)
											.load(R.drawable.avatar_male)
											.apply(RequestOptions.circleCropTransform())
											.into(holder.avatar);
								} else if(genderD.equals("Female")) {
									Glide.with(context)
											.load(R.drawable.avatar_female)
											.apply(RequestOptions.circleCropTransform())
											.into(holder.avatar);
								}
							} catch (Exception e1){

							}
						}
					}

					// The lookup cursor is closed once the avatar load has been requested.
					cursorIMGLeftChat.close();

				} catch (Exception e){

				}

					try {
						String rankLeftChat;
						rankLeftChat = cursor.getString(cursor
								.getColumnIndex("rank"));

						// Rank 1 and rank 2 set both the name and message colors plus a gold or
						// silver star, and clear rankNonEmoLvl1 so the activity colors below do
						// not override them. Any other rank, or a non-numeric value caught below,
						// keeps the defaults.
						if (Integer.parseInt(rankLeftChat) == 1) {
							holder.nameText
									.setTextColor(getResources()
											.getColor(R.color.rankOneName));
							holder.messageText
									.setTextColor(getResources()
											.getColor(R.color.rankOneRoomText));
							rankNonEmoLvl1 = false;
							Glide.with(context)
									.load(goldStar)
									.into(holder.rankIcon);

						} else if (Integer.parseInt(rankLeftChat) == 2) {
							holder.nameText
									.setTextColor(getResources()
											.getColor(R.color.rankTwoName));
							holder.messageText
									.setTextColor(getResources()
											.getColor(R.color.rankTwoRoomText));
							rankNonEmoLvl1 = false;
							try {
								Glide.with(context)
										.load(silverStar)
										.into(holder.rankIcon);
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {

					}

					try {
						String activityLevelLeftChat;
						activityLevelLeftChat = cursor.getString(cursor
								.getColumnIndex("activitylevel"));
						// The activity level sets the activity star for levels 1 to 3. Levels 2
						// and 3 also recolor name and message unless a rank color was applied, and
						// level 3 adds a crown for Male or a diamond for Female. Example: rank 2
						// with activity 3 keeps the rank-two colors, shows the silver star and the
						// high-activity star, and adds the gender icon.
						if (Integer.parseInt(activityLevelLeftChat) == 1) {
							Glide.with(context)
									.load(lowActiveStar)
									.into(holder.activityIcon);

						} else if (Integer.parseInt(activityLevelLeftChat) == 2) {
							if (rankNonEmoLvl1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(
														R.color.mediumActiveName));
								holder.messageText
										.setTextColor(getResources()
												.getColor(
														R.color.mediumActiveRoomText));
							}
							Glide.with(context)
									.load(mediumActiveStar)
									.into(holder.activityIcon);
							if (rankNonEmoLvl1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(
														R.color.mediumActiveName));
								holder.messageText
										.setTextColor(getResources()
												.getColor(
														R.color.mediumActiveRoomText));
							}
						} else if (Integer.parseInt(activityLevelLeftChat) == 3) {
							if (rankNonEmoLvl1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(
														R.color.highActiveName));
								holder.messageText
										.setTextColor(getResources()
												.getColor(
														R.color.highActiveRoomText));
							}
							Glide.with(context)
									.load(R.drawable.ic_star_highactive)
									.into(holder.activityIcon);

							if(genderD.equals("Male")){
								Glide.with(context)
										.load(R.drawable.ic_crown)
										.into(holder.crownIcon);
							} else if(genderD.equals("Female")) {
								Glide.with(context)
										.load(R.drawable.ic_diamond)
										.into(holder.crownIcon);
							}

							if (rankNonEmoLvl1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(
														R.color.highActiveName));
								holder.messageText
										.setTextColor(getResources()
												.getColor(
														R.color.highActiveRoomText));
							}

						}
					} catch (Exception e) {

					}

				} else {
					// With avatars off, the avatar frame is collapsed to zero width.
					holder.myAvatarFrame.getLayoutParams().width = 0;
				}

				// Time, name and message are set for every row, whether or not avatars are on.
				final String dbTimeString = cursor.getString(cursor
						.getColumnIndex("time"));
				final String formattedTime = formatTime(dbTimeString);

				holder.timeText.setText(formattedTime);
				holder.nameText.setText(cursor.getString(cursor
						.getColumnIndex("name")));
				holder.messageText.setText(cursor.getString(cursor
						.getColumnIndex("message")));
				// A row may carry its own text color string. When Color.parseColor accepts it, it
				// is applied last and so overrides any rank or activity color; a missing or
				// invalid value keeps the earlier color.
				try {
					holder.messageText
							.setTextColor(Color.parseColor(cursor.getString(cursor
									.getColumnIndex("textColor"))));
				} catch (Exception e) {

				}

				break;
			}
			case 1: {

				// Type 1 binds the same text row plus a delivery status icon. Its avatar comes
				// from the user's own saved picture path rather than a lookup by sender.
				final RightMessageHolder holder = (RightMessageHolder) view
						.getTag();
				if (settingEnabled) {
					String genderG;
					String avatarIdMsgFr;
					genderG = cursor.getString(cursor
							.getColumnIndex("gender"));
					boolean rankNonEmoLvl1 = true;

					try {
						avatarIdMsgFr = cursor.getString(cursor
								.getColumnIndex("avatar"));
					} catch (Exception e) {
						avatarIdMsgFr = "0";
					}

					try {
						String myProfilePicInMsg;

						// "N/A" is the default and means no picture has been saved; any other
						// value is treated as a file path.
						myProfilePicInMsg = getActivity().getSharedPreferences("myProfilePicture", Context.MODE_PRIVATE)
								.getString("myPicPath", "N/A");
						if (!myProfilePicInMsg.equals("N/A")) {

							File imgFile = new File(myProfilePicInMsg);
							Glide.with(context)
									.load(imgFile)
									.apply(RequestOptions.skipMemoryCacheOf(true))
									.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
									.apply(RequestOptions.circleCropTransform())
									.into(holder.avatar);

						} else {

							try {
								Glide.with(context)
										.load(AppUtils.getAvatarResource(context,Integer.parseInt(avatarIdMsgFr)))
										.apply(RequestOptions.circleCropTransform())
										.into(holder.avatar);
							} catch (Exception e) {
								if(genderG.equals("Male")){
									Glide.with(context)
											.load(R.drawable.avatar_male)
											.apply(RequestOptions.circleCropTransform())
											.into(holder.avatar);
								} else if(genderG.equals("Female")) {
									Glide.with(context)
											.load(R.drawable.avatar_female)
											.apply(RequestOptions.circleCropTransform())
											.into(holder.avatar);
								}
							}

						}

					} catch (Exception e) {

					}

					try {
						String rankNonEmoChatFr;
						rankNonEmoChatFr = cursor.getString(cursor
								.getColumnIndex("rank"));

						// Same rank rules as type 0: ranks 1 and 2 color name and message, set the
						// star and block the activity colors.
						if (Integer.parseInt(rankNonEmoChatFr) == 1) {
							Glide.with(context)
									.load(goldStar)
									.into(holder.rankIcon);
							holder.nameText
									.setTextColor(getResources()
											.getColor(R.color.rankOneName));
							holder.messageText
									.setTextColor(getResources()
											.getColor(R.color.rankOneRoomText));
							rankNonEmoLvl1 = false;
						} else if (Integer.parseInt(rankNonEmoChatFr) == 2) {
							Glide.with(context)
									.load(silverStar)
									.into(holder.rankIcon);
							holder.nameText
									.setTextColor(getResources()
											.getColor(R.color.rankTwoName));
							holder.messageText
									.setTextColor(getResources()
											.getColor(R.color.rankTwoRoomText));
							rankNonEmoLvl1 = false;

						}
					} catch (Exception e) {

					}

					try {
						String activityLevelNonEmoChat;
						activityLevelNonEmoChat = cursor.getString(cursor
								.getColumnIndex("activitylevel"));
						// Same activity rules as type 0, including the gender icon at level 3.
						if (Integer.parseInt(activityLevelNonEmoChat) == 1) {
							Glide.with(context)
									.load(lowActiveStar)
									.into(holder.activityIcon);

						} else if (Integer.parseInt(activityLevelNonEmoChat) == 2) {
							if (rankNonEmoLvl1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(
														R.color.mediumActiveName));
								holder.messageText
										.setTextColor(getResources()
												.getColor(
														R.color.mediumActiveRoomText));
							}
							Glide.with(context)
									.load(mediumActiveStar)
									.into(holder.activityIcon);
							if (rankNonEmoLvl1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(
														R.color.mediumActiveName));
								holder.messageText
										.setTextColor(getResources()
												.getColor(
														R.color.mediumActiveRoomText));
							}
						} else if (Integer.parseInt(activityLevelNonEmoChat) == 3) {
							if (rankNonEmoLvl1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(
														R.color.highActiveName));
								holder.messageText
										.setTextColor(getResources()
												.getColor(
														R.color.highActiveRoomText));
							}
							Glide.with(context)
									.load(R.drawable.ic_star_highactive)
									.into(holder.activityIcon);

							if(genderG.equals("Male")){
								Glide.with(context)
										.load(R.drawable.ic_crown)
										.into(holder.crownIcon);
							} else if(genderG.equals("Female")) {
								Glide.with(context)
										.load(R.drawable.ic_diamond)
										.into(holder.crownIcon);
							}
							if (rankNonEmoLvl1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(
														R.color.highActiveName));
								holder.messageText
										.setTextColor(getResources()
												.getColor(
														R.color.highActiveRoomText));
							}
						}
					} catch (Exception e) {

					}
				} else {
					holder.myAvatarFrame.getLayoutParams().width = 0;
				}

				final String dbTimeString = cursor.getString(cursor
						.getColumnIndex("time"));
				final String formattedTime = formatTime(dbTimeString);

				holder.timeText.setText(formattedTime);
				holder.nameText.setText(cursor.getString(cursor
						.getColumnIndex("name")));
				holder.messageText.setText(cursor.getString(cursor
						.getColumnIndex("message")));
				try {
					holder.messageText
							.setTextColor(Color.parseColor(cursor.getString(cursor
									.getColumnIndex("textColor"))));
				} catch (Exception e) {

				}

				// msgstatus values 0 to 3 each choose their own status drawable; any other value
				// leaves the icon unchanged.
				final int status = cursor.getInt(cursor
						.getColumnIndex("msgstatus"));
				switch (status) {
				case 0:
					Glide.with(context)
							.load(R.drawable.ic_waiting_v)
							.into(holder.statusIcon);
					break;

				case 1:
					Glide.with(context)
							.load(R.drawable.ic_sent_v)
							.into(holder.statusIcon);
					break;

				case 2:
					Glide.with(context)
							.load(R.drawable.ic_reach_v)
							.into(holder.statusIcon);
					break;

				case 3:
					Glide.with(context)
							.load(R.drawable.ic_readed_v)
							.into(holder.statusIcon);
					break;

				default:
					break;

				}

				break;
			}
			case 2: {
				// Type 2 is an image from another user. Name and avatar decoration follow the text
				// rows, but only the name is recolored, and the picture comes from the file path
				// in the message column. The whole case sits in one try, so an exception stops
				// binding at that point and leaves the rest of the row as it was.
				try {
					final LeftImageHolder holder = (LeftImageHolder) view
							.getTag();
					holder.nameText.setTextColor(holder.defaultNameColors);
					Glide.with(context).clear(holder.rankIcon);
					Glide.with(context).clear(holder.activityIcon);
					Glide.with(context).clear(holder.crownIcon);

					if (settingEnabled) {
						String avatarIdImgFr;
						String genderF;
						boolean rankNonEmoLvl1 = true;
						genderF = cursor.getString(cursor.getColumnIndex("gender"));

						try {
							avatarIdImgFr = cursor.getString(cursor.getColumnIndex("avatar"));
						} catch (Exception e) {
							avatarIdImgFr = "0";
						}
						try{
						String cursor_email = cursor.getString(cursor.getColumnIndex("email"));
						Cursor cursorIMGLeftChat = context.getContentResolver().query(
								DataProvider.profilePicUri, null,
								"useremail=?", new String[] { cursor_email }, null);

						if (cursorIMGLeftChat.moveToFirst()) {
							String myProfilepicpath = cursorIMGLeftChat.getString(cursorIMGLeftChat
									.getColumnIndex("picpath"));
							File imgFile = new File(myProfilepicpath);
							Glide.with(context)
									.load(imgFile)
									.apply(RequestOptions.skipMemoryCacheOf(true))
									.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
									.apply(RequestOptions.circleCropTransform())
									.into(holder.avatar);
						} else {
							try{
								Glide.with(context)
										.load(AppUtils.getAvatarResource(context,Integer.parseInt(avatarIdImgFr)))
										.apply(RequestOptions.circleCropTransform())
										.into(holder.avatar);
							}catch(Exception e){
								try {
									if(genderF.equals("Male")){
										Glide.with(context)
												.load(R.drawable.avatar_male)
												.apply(RequestOptions.circleCropTransform())
												.into(holder.avatar);
									} else if(genderF.equals("Female")) {
										Glide.with(context)
												.load(R.drawable.avatar_female)
												.apply(RequestOptions.circleCropTransform())
												.into(holder.avatar);
									}
								} catch (Exception e1){

								}
							}
						}

						cursorIMGLeftChat.close();

					} catch (Exception e){

					}

						// Rank 1 and rank 2 recolor only the name here, since image rows have no
						// message text.
						try {
							String rankImgFrLeft;
							rankImgFrLeft = cursor.getString(cursor
									.getColumnIndex("rank"));

							if (Integer.parseInt(rankImgFrLeft) == 1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(R.color.rankOneName));
								rankNonEmoLvl1 = false;
								Glide.with(context)
										.load(goldStar)
										.into(holder.rankIcon);

							} else if (Integer.parseInt(rankImgFrLeft) == 2) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(R.color.rankTwoName));
								rankNonEmoLvl1 = false;
								Glide.with(context)
										.load(silverStar)
										.into(holder.rankIcon);
							}

						} catch (Exception e) {
						}

						// Activity levels choose the star as in text rows; only the name color
						// changes, and level 3 adds the crown or diamond by gender.
						try {
							String messageDetailsImgFrLeft;

							messageDetailsImgFrLeft = cursor.getString(cursor
									.getColumnIndex("activitylevel"));
							if (Integer.parseInt(messageDetailsImgFrLeft) == 1) {
								Glide.with(context)
										.load(lowActiveStar)
										.into(holder.activityIcon);

							} else if (Integer.parseInt(messageDetailsImgFrLeft) == 2) {
								if (rankNonEmoLvl1) {
									holder.nameText
											.setTextColor(getResources()
													.getColor(
															R.color.mediumActiveName));
								}
								if (rankNonEmoLvl1) {
									holder.nameText
											.setTextColor(getResources()
													.getColor(
															R.color.mediumActiveName));
								}
								Glide.with(context)
										.load(mediumActiveStar)
										.into(holder.activityIcon);
							} else if (Integer.parseInt(messageDetailsImgFrLeft) == 3) {
								if (rankNonEmoLvl1) {
									holder.nameText
											.setTextColor(getResources()
													.getColor(
															R.color.highActiveName));
								}
								if (rankNonEmoLvl1) {
									holder.nameText
											.setTextColor(getResources()
													.getColor(
															R.color.highActiveName));
								}
								Glide.with(context)
										.load(R.drawable.ic_star_highactive)
										.into(holder.activityIcon);

								if(genderF.equals("Male")){
									Glide.with(context)
											.load(R.drawable.ic_crown)
											.into(holder.crownIcon);
								} else if(genderF.equals("Female")) {
									Glide.with(context)
											.load(R.drawable.ic_diamond)
											.into(holder.crownIcon);
								}

							}
						} catch (Exception e) {

						}
					} else {
						holder.myAvatarFrame.getLayoutParams().width = 0;
					}
					holder.nameText.setText(cursor.getString(cursor
							.getColumnIndex("name")));

					// The picture is loaded with caching off, so a file rewritten at the same path
					// is read again.
					final File imgFile = new File(
							cursor.getString(cursor.getColumnIndex("message")));

					Glide.with(context)
							.load(imgFile)
							.apply(RequestOptions.skipMemoryCacheOf(true))
							.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
							.into(holder.imageView);
					
					final String dbTimeString = cursor.getString(cursor
							.getColumnIndex("time"));
					final String formattedTime = formatTime(dbTimeString);

					holder.timeText.setText(formattedTime);

				} catch (Exception e) {
				}

				break;
			}
			case 3: {
				// Type 3 is the image counterpart with a status icon; its avatar comes from the
				// user's own saved picture, as in type 1.
				try {
					final RightImageHolder holder = (RightImageHolder) view
							.getTag();

					if (settingEnabled) {
						String genderImgFrImgFr;
						String avatarIdImgFr;
						genderImgFrImgFr = cursor.getString(cursor.getColumnIndex("gender"));
						boolean rankNonEmoLvl1 = true;

					try {
						avatarIdImgFr = cursor.getString(cursor.getColumnIndex("avatar"));

						String myProfilePicInImgFrImgFr = getActivity().getSharedPreferences("myProfilePicture",
								Context.MODE_PRIVATE).getString("myPicPath", "N/A");
						if (!myProfilePicInImgFrImgFr.equals("N/A")) {

							File imgFile = new File(myProfilePicInImgFrImgFr);
							Glide.with(context)
									.load(imgFile)
									.apply(RequestOptions.skipMemoryCacheOf(true))
									.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
									.apply(RequestOptions.circleCropTransform())
									.into(holder.avatar);

						} else {

							try {
								Glide.with(context)
										.load(AppUtils.getAvatarResource(context,Integer.parseInt(avatarIdImgFr)))
										.apply(RequestOptions.circleCropTransform())
										.into(holder.avatar);
							} catch (Exception e) {
								if(genderImgFrImgFr.equals("Male")){
									Glide.with(context)
											.load(R.drawable.avatar_male)
											.apply(RequestOptions.circleCropTransform())
											.into(holder.avatar);
								} else if(genderImgFrImgFr.equals("Female")) {
									Glide.with(context)
											.load(R.drawable.avatar_female)
											.apply(RequestOptions.circleCropTransform())
											.into(holder.avatar);
								}
							}

						}

					} catch (Exception e) {

					}

						// Same name-only rank coloring as type 2.
						try {
							String rankImgFrImgFr;
							rankImgFrImgFr = cursor.getString(cursor
									.getColumnIndex("rank"));

							if (Integer.parseInt(rankImgFrImgFr) == 1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(R.color.rankOneName));
								rankNonEmoLvl1 = false;
								Glide.with(context)
										.load(goldStar)
										.into(holder.rankIcon);
							} else if (Integer.parseInt(rankImgFrImgFr) == 2) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(R.color.rankTwoName));
								rankNonEmoLvl1 = false;
								Glide.with(context)
										.load(silverStar)
										.into(holder.rankIcon);

							}
						} catch (Exception e) {

						}

						// Same activity rules as type 2.
						try {
							String messageDetailsImgFrImgFr;

							messageDetailsImgFrImgFr = cursor.getString(cursor
									.getColumnIndex("activitylevel"));
							if (Integer.parseInt(messageDetailsImgFrImgFr) == 1) {
								Glide.with(context)
										.load(lowActiveStar)
										.into(holder.activityIcon);

							} else if (Integer.parseInt(messageDetailsImgFrImgFr) == 2) {
								if (rankNonEmoLvl1) {
									holder.nameText
											.setTextColor(getResources()
													.getColor(
															R.color.mediumActiveName));
								}
								if (rankNonEmoLvl1) {
									holder.nameText
											.setTextColor(getResources()
													.getColor(
															R.color.mediumActiveName));
								}
								Glide.with(context)
										.load(mediumActiveStar)
										.into(holder.activityIcon);
							} else if (Integer.parseInt(messageDetailsImgFrImgFr) == 3) {
								if (rankNonEmoLvl1) {
									holder.nameText
											.setTextColor(getResources()
													.getColor(
															R.color.highActiveName));
								}
								if (rankNonEmoLvl1) {
									holder.nameText
											.setTextColor(getResources()
													.getColor(
															R.color.highActiveName));
								}
								Glide.with(context)
										.load(R.drawable.ic_star_highactive)
										.into(holder.activityIcon);

								if(genderImgFrImgFr.equals("Male")){
									Glide.with(context)
											.load(R.drawable.ic_crown)
											.into(holder.crownIcon);
								} else if(genderImgFrImgFr.equals("Female")) {
									Glide.with(context)
											.load(R.drawable.ic_diamond)
											.into(holder.crownIcon);
								}

							}
						} catch (Exception e) {

						}

					} else {

						holder.myAvatarFrame.getLayoutParams().width = 0;

					}

					holder.nameText.setText(cursor.getString(cursor
							.getColumnIndex("name")));

					final File imgFile = new File(
							cursor.getString(cursor.getColumnIndex("message")));

					Glide.with(context)
							.load(imgFile)
							.apply(RequestOptions.skipMemoryCacheOf(true))
							.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
							.into(holder.imageView);
					final String dbTimeString = cursor.getString(cursor
							.getColumnIndex("time"));
					final String formattedTime = formatTime(dbTimeString);

					holder.timeText.setText(formattedTime);
					// Same status mapping as type 1: values 0 to 3 pick an icon, others leave it
					// unchanged.
					final int status = cursor.getInt(cursor
							.getColumnIndex("msgstatus"));
					switch (status) {
					case 0:
						Glide.with(context)
								.load(R.drawable.ic_waiting_v)
								.into(holder.statusIcon);
						break;

					case 1:
						Glide.with(context)
								.load(R.drawable.ic_sent_v)
								.into(holder.statusIcon);
						break;

					case 2:
						Glide.with(context)
								.load(R.drawable.ic_reach_v)
								.into(holder.statusIcon);
						break;

					case 3:
						Glide.with(context)
								.load(R.drawable.ic_readed_v)
								.into(holder.statusIcon);
						break;

					default:
						break;

					}

				} catch (Exception e) {
				}

				break;
			}
			case 4: {
				// Type 4 is an audio row from another user. Avatar and name decoration follow the
				// image rows, and the play button is then bound to the file path in the message
				// column.
				try {
					final LeftAudioHolder holder = (LeftAudioHolder) view
							.getTag();
					holder.nameText.setTextColor(holder.defaultNameColors);
					Glide.with(context).clear(holder.rankIcon);
					Glide.with(context).clear(holder.activityIcon);
					Glide.with(context).clear(holder.crownIcon);

					if (settingEnabled) {
						String avatarIdImgFr;
						String genderH;
						boolean rankNonEmoLvl1 = true;
						genderH = cursor.getString(cursor.getColumnIndex("gender"));

						try {
							avatarIdImgFr = cursor.getString(cursor
									.getColumnIndex("avatar"));
						} catch (Exception e) {
							avatarIdImgFr = "0";
						}
						try{
						String cursor_email = cursor.getString(cursor.getColumnIndex("email"));
						Cursor cursorIMGLeftChat = context.getContentResolver().query(
								DataProvider.profilePicUri, null,
								"useremail=?", new String[] { cursor_email }, null);

						if (cursorIMGLeftChat.moveToFirst()) {
							String myProfilepicpath = cursorIMGLeftChat.getString(cursorIMGLeftChat
									.getColumnIndex("picpath"));
							File imgFile = new File(myProfilepicpath);
							Glide.with(context)
									.load(imgFile)
									.apply(RequestOptions.circleCropTransform())
									.apply(RequestOptions.skipMemoryCacheOf(true))
									.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
									.into(holder.avatar);
						} else {
							try{
								Glide.with(context)
										.load(AppUtils.getAvatarResource(context, Integer.parseInt(avatarIdImgFr)))
										.apply(RequestOptions.circleCropTransform())
										.into(holder.avatar);
							}catch(Exception e){
								try {
									if(genderH.equals("Male")){
										Glide.with(context)
												.load(R.drawable.avatar_male)
												.apply(RequestOptions.circleCropTransform())
												.into(holder.avatar);
									} else if(genderH.equals("Female")) {
										Glide.with(context)
												.load(R.drawable.avatar_female)
												.apply(RequestOptions.circleCropTransform())
												.into(holder.avatar);
									}
								} catch (Exception e1){

								}
							}
						}

						cursorIMGLeftChat.close();

					} catch (Exception e){

					}
						// Rank colors only the name, as in the other media rows.
						try {
							String rankAudLeft;
							rankAudLeft = cursor.getString(cursor
									.getColumnIndex("rank"));

							if (Integer.parseInt(rankAudLeft) == 1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(R.color.rankOneName));
								rankNonEmoLvl1 = false;
								Glide.with(context)
										.load(goldStar)
										.into(holder.rankIcon);

							} else if (Integer.parseInt(rankAudLeft) == 2) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(R.color.rankTwoName));
								rankNonEmoLvl1 = false;
								Glide.with(context)
										.load(silverStar)
										.into(holder.rankIcon);
							}

						} catch (Exception e) {
						}

						try {

							String activityLevelAudLeft;
							activityLevelAudLeft = cursor.getString(cursor
									.getColumnIndex("activitylevel"));
							if (Integer.parseInt(activityLevelAudLeft) == 1) {
								Glide.with(context)
										.load(lowActiveStar)
										.into(holder.activityIcon);

							} else if (Integer.parseInt(activityLevelAudLeft) == 2) {
								if (rankNonEmoLvl1) {
									holder.nameText
											.setTextColor(getResources()
													.getColor(
															R.color.mediumActiveName));
								}
								Glide.with(context)
										.load(mediumActiveStar)
										.into(holder.activityIcon);
							} else if (Integer.parseInt(activityLevelAudLeft) == 3) {
								if (rankNonEmoLvl1) {
									holder.nameText
											.setTextColor(getResources()
													.getColor(
															R.color.highActiveName));
								}
								Glide.with(context)
										.load(R.drawable.ic_star_highactive)
										.into(holder.activityIcon);

								if(genderH.equals("Male")){
									Glide.with(context)
											.load(R.drawable.ic_crown)
											.into(holder.crownIcon);
								} else if(genderH.equals("Female")) {
									Glide.with(context)
											.load(R.drawable.ic_diamond)
											.into(holder.crownIcon);
								}

							}
						} catch (Exception e) {

						}
					} else {
						holder.myAvatarFrame.getLayoutParams().width = 0;
					}
					holder.nameText.setText(cursor.getString(cursor
							.getColumnIndex("name")));

					final String dbTimeString = cursor.getString(cursor
							.getColumnIndex("time"));
					final String formattedTime = formatTime(dbTimeString);

					holder.timeText.setText(formattedTime);

					// Binds the play button to this row's audio path; see bindAudioView.
					bindAudioView(holder.playButton,
							cursor.getString(cursor.getColumnIndex("message")));

				} catch (Exception e) {

				}

				break;
			}
			case 5: {
				// Type 5 is the audio row with a status icon and the user's own avatar. Its status
				// switch has no default branch, so values outside 0 to 3 leave the icon unchanged.
				try {
					final RightAudioHolder holder = (RightAudioHolder) view
							.getTag();

					if (settingEnabled) {
						String genderGiftFrImgFr;
						String avatarIdGiftFrImgFr;
						genderGiftFrImgFr = cursor.getString(cursor.getColumnIndex("gender"));

						avatarIdGiftFrImgFr = cursor.getString(cursor.getColumnIndex("avatar"));

						String myProfilepicpath;
						myProfilepicpath = getActivity().getSharedPreferences(
								"myProfilePicture", Context.MODE_PRIVATE).getString(
								"myPicPath", "N/A");
						if (!myProfilepicpath.equals("N/A")) {

							try {
								File imgFile = new File(myProfilepicpath);
								Glide.with(context)
										.load(imgFile)
										.apply(RequestOptions.circleCropTransform())
										.apply(RequestOptions.skipMemoryCacheOf(true))
										.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
										.into(holder.avatar);
							} catch (Exception e) {

							}
						} else {
							try{
								Glide.with(context)
										.load(AppUtils.getAvatarResource(context, Integer.parseInt(avatarIdGiftFrImgFr)))
										.apply(RequestOptions.circleCropTransform())
										.into(holder.avatar);
							}catch(Exception e){
								try {
									if(genderGiftFrImgFr.equals("Male")){
										Glide.with(context)
												.load(R.drawable.avatar_male)
												.apply(RequestOptions.circleCropTransform())
												.into(holder.avatar);
									} else if(genderGiftFrImgFr.equals("Female")) {
										Glide.with(context)
												.load(R.drawable.avatar_female)
												.apply(RequestOptions.circleCropTransform())
												.into(holder.avatar);
									}
								} catch (Exception e1){

								}
							}
						}

						boolean rankNonEmoLvl1 = true;
						// rankNonEmoLvl1 starts true here and is cleared by rank 1 or 2, as in the
						// other cases.
						try {
							String rankAudRight;
							rankAudRight = cursor.getString(cursor
									.getColumnIndex("rank"));

							if (Integer.parseInt(rankAudRight) == 1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(R.color.rankOneName));
								rankNonEmoLvl1 = false;
								Glide.with(context)
										.load(goldStar)
										.into(holder.rankIcon);
							} else if (Integer.parseInt(rankAudRight) == 2) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(R.color.rankTwoName));
								rankNonEmoLvl1 = false;
								Glide.with(context)
										.load(silverStar)
										.into(holder.rankIcon);

							}
						} catch (Exception e) {

						}

						try {
							String activityLevelAudRight;

							activityLevelAudRight = cursor.getString(cursor
									.getColumnIndex("activitylevel"));
							if (Integer.parseInt(activityLevelAudRight) == 1) {
								Glide.with(context)
										.load(lowActiveStar)
										.into(holder.activityIcon);

							} else if (Integer.parseInt(activityLevelAudRight) == 2) {
								if (rankNonEmoLvl1) {
									holder.nameText
											.setTextColor(getResources()
													.getColor(
															R.color.mediumActiveName));
								}
								Glide.with(context)
										.load(mediumActiveStar)
										.into(holder.activityIcon);
							} else if (Integer.parseInt(activityLevelAudRight) == 3) {
								if (rankNonEmoLvl1) {
									holder.nameText
											.setTextColor(getResources()
													.getColor(
															R.color.highActiveName));
								}
								Glide.with(context)
										.load(R.drawable.ic_star_highactive)
										.into(holder.activityIcon);

								if(genderGiftFrImgFr.equals("Male")){
									Glide.with(context)
											.load(R.drawable.ic_crown)
											.into(holder.crownIcon);
								} else if(genderGiftFrImgFr.equals("Female")) {
									Glide.with(context)
											.load(R.drawable.ic_diamond)
											.into(holder.crownIcon);
								}
							}
						} catch (Exception e) {

						}

					} else {

						holder.myAvatarFrame.getLayoutParams().width = 0;
					}
					holder.nameText.setText(cursor.getString(cursor
							.getColumnIndex("name")));

					final String dbTimeString = cursor.getString(cursor
							.getColumnIndex("time"));
					final String formattedTime = formatTime(dbTimeString);

					holder.timeText.setText(formattedTime);

					// The play button is bound before the status icon so a status failure inside
					// the try does not leave the button without a listener.
					bindAudioView(holder.playButton,
							cursor.getString(cursor.getColumnIndex("message")));
					final int status = cursor.getInt(cursor
							.getColumnIndex("msgstatus"));
					switch (status) {
					case 0:
						Glide.with(context)
								.load(R.drawable.ic_waiting_v)
								.into(holder.statusIcon);
						break;

					case 1:
						Glide.with(context)
								.load(R.drawable.ic_sent_v)
								.into(holder.statusIcon);
						break;

					case 2:
						Glide.with(context)
								.load(R.drawable.ic_reach_v)
								.into(holder.statusIcon);
						break;

					case 3:
						Glide.with(context)
								.load(R.drawable.ic_readed_v)
								.into(holder.statusIcon);
						break;
					}

				} catch (Exception e) {

				}

				break;
			}
			case 6:{
				// Type 6 reuses the left image holder for an emoticon: the message column holds a
				// number that AppUtils.getEmoticonResId maps to a drawable. A non-numeric message
				// throws inside the try and leaves the image unset.
				try{
					final LeftImageHolder holder = (LeftImageHolder) view
							.getTag();
					holder.nameText.setTextColor(holder.defaultNameColors);
					Glide.with(context).clear(holder.rankIcon);
					Glide.with(context).clear(holder.activityIcon);
					Glide.with(context).clear(holder.crownIcon);

					if(settingEnabled){

						String avatarIdEmoFr;
						String genderI;
						boolean rankEmoLvl1 = true;
						genderI = cursor.getString(cursor.getColumnIndex("gender"));

						try{
							avatarIdEmoFr = cursor.getString(cursor.getColumnIndex("avatar"));
						} catch (Exception e) {
							avatarIdEmoFr = "0";
						}
						try{
							String cursor_email = cursor.getString(cursor.getColumnIndex("email"));
							Cursor cursorIMGLeftChat = context.getContentResolver().query(
									DataProvider.profilePicUri, null,
									"useremail=?", new String[] { cursor_email }, null);

							if (cursorIMGLeftChat.moveToFirst()) {
								String myProfilepicpath = cursorIMGLeftChat.getString(cursorIMGLeftChat
										.getColumnIndex("picpath"));
								File imgFile = new File(myProfilepicpath);
								Glide.with(context)
										.load(imgFile)
										.apply(RequestOptions.circleCropTransform())
										.apply(RequestOptions.skipMemoryCacheOf(true))
										.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
										.into(holder.avatar);
							} else {
								try{
									Glide.with(context)
											.load(AppUtils.getAvatarResource(context, Integer.parseInt(avatarIdEmoFr)))
											.apply(RequestOptions.circleCropTransform())
											.into(holder.avatar);
								}catch (Exception e){
									try {
										if(genderI.equals("Male")){
											Glide.with(context)
													.load(R.drawable.avatar_male)
													.apply(RequestOptions.circleCropTransform())
													.into(holder.avatar);
										} else if(genderI.equals("Female")) {
											Glide.with(context)
													.load(R.drawable.avatar_female)
													.apply(RequestOptions.circleCropTransform())
													.into(holder.avatar);
										}
									} catch (Exception e2){

									}
								}
							}

							cursorIMGLeftChat.close();

						} catch (Exception e) {

						}

						// Same name-only rank and activity rules as the other left media rows.
						try {
							String rankEmoLeftChat;
							rankEmoLeftChat = cursor.getString(cursor.getColumnIndex("rank"));

							if (Integer.parseInt(rankEmoLeftChat) == 1) {
								holder.nameText.setTextColor(getResources().getColor(R.color.rankOneName));
								rankEmoLvl1 = false;
								Glide.with(context)
										.load(goldStar)
										.into(holder.rankIcon);

							} else if (Integer.parseInt(rankEmoLeftChat) == 2) {
								holder.nameText.setTextColor(getResources().getColor(R.color.rankTwoName));
								rankEmoLvl1 = false;
								Glide.with(context)
										.load(silverStar)
										.into(holder.rankIcon);
							}
						} catch (Exception e) {

						}

						try {
							String activityLevelEmoLeftChat;
							activityLevelEmoLeftChat = cursor.getString(cursor.getColumnIndex("activitylevel"));
							if (Integer.parseInt(activityLevelEmoLeftChat) == 1) {
								Glide.with(context)
										.load(lowActiveStar)
										.into(holder.activityIcon);

							} else if (Integer.parseInt(activityLevelEmoLeftChat) == 2) {
								if (rankEmoLvl1) {
									holder.nameText.setTextColor(getResources().getColor(R.color.mediumActiveName));
								}
								Glide.with(context)
										.load(mediumActiveStar)
										.into(holder.activityIcon);
							} else if (Integer.parseInt(activityLevelEmoLeftChat) == 3) {
								if (rankEmoLvl1) {
									holder.nameText.setTextColor(getResources().getColor(R.color.highActiveName));
								}
								Glide.with(context)
										.load(R.drawable.ic_star_highactive)
										.into(holder.activityIcon);

								if(genderI.equals("Male")){
									Glide.with(context)
											.load(R.drawable.ic_crown)
											.into(holder.crownIcon);
								} else if(genderI.equals("Female")) {
									Glide.with(context)
											.load(R.drawable.ic_diamond)
											.into(holder.crownIcon);
								}

							}
						} catch (Exception e) {

						}

					} else {
						holder.myAvatarFrame.getLayoutParams().width = 0;
					}
					holder.nameText.setText(cursor.getString(cursor
							.getColumnIndex("name")));

					// The emoticon number is parsed from the message text on every bind.
					Glide.with(context)
							.load(AppUtils.getEmoticonResId(context, Integer.parseInt(
									cursor.getString(cursor.getColumnIndex("message")))))
							.into(holder.imageView);

					final String dbTimeString = cursor.getString(cursor.getColumnIndex("time"));
					final String formattedTime = formatTime(dbTimeString);

					holder.timeText.setText(formattedTime);

				} catch (Exception e) {
				}

				break;
			}
			case 7:{
				// Type 7 is the emoticon counterpart with a status icon, bound through the right
				// image holder.
				try{
					final RightImageHolder holder = (RightImageHolder)
							view.getTag();

					if(settingEnabled){

						String genderEmoR;
						String avatarIdEmoR;
						genderEmoR = cursor.getString(cursor.getColumnIndex("gender"));
						avatarIdEmoR = cursor.getString(cursor.getColumnIndex("avatar"));

						String myProfilepicpath;
						myProfilepicpath = getActivity().getSharedPreferences(
								"myProfilePicture", Context.MODE_PRIVATE)
								.getString("myPicPath", "N/A");
						if (!myProfilepicpath.equals("N/A")) {

							try {
								File imgFile = new File(myProfilepicpath);
								Glide.with(context)
										.load(imgFile)
										.apply(RequestOptions.circleCropTransform())
										.apply(RequestOptions.skipMemoryCacheOf(true))
										.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
										.into(holder.avatar);
							} catch (Exception e) {

							}
						} else {
							try{
								Glide.with(context)
										.load(AppUtils.getAvatarResource(context, Integer.parseInt(avatarIdEmoR)))
										.apply(RequestOptions.circleCropTransform())
										.into(holder.avatar);
							}catch (Exception e){
								try {
									if(genderEmoR.equals("Male")){
										Glide.with(context)
												.load(R.drawable.avatar_male)
												.apply(RequestOptions.circleCropTransform())
												.into(holder.avatar);
									} else if(genderEmoR.equals("Female")) {
										Glide.with(context)
												.load(R.drawable.avatar_female)
												.apply(RequestOptions.circleCropTransform())
												.into(holder.avatar);
									}
								} catch (Exception e2){

								}
							}
						}

						boolean rankEmoLvl1 = true;
						// rankEmoLvl1 plays the same role as rankNonEmoLvl1 in the other cases:
						// once a rank color is set, activity colors are skipped.
						try {
							String rankEmoRChat;
							rankEmoRChat = cursor.getString(cursor.getColumnIndex("rank"));

							if (Integer.parseInt(rankEmoRChat) == 1) {
								holder.nameText.setTextColor(getResources().getColor(R.color.rankOneName));
								rankEmoLvl1 = false;
								Glide.with(context)
										.load(goldStar)
										.into(holder.rankIcon);

							} else if (Integer.parseInt(rankEmoRChat) == 2) {
								holder.nameText.setTextColor(getResources().getColor(R.color.rankTwoName));
								rankEmoLvl1 = false;
								Glide.with(context)
										.load(silverStar)
										.into(holder.rankIcon);

							}
						} catch (Exception e) {

						}

						try {

							String activityLevelEmoRChat;
							activityLevelEmoRChat = cursor.getString(cursor.getColumnIndex("activitylevel"));
							if (Integer.parseInt(activityLevelEmoRChat) == 1) {
								Glide.with(context)
										.load(lowActiveStar)
										.into(holder.activityIcon);

							} else if (Integer.parseInt(activityLevelEmoRChat) == 2) {
								if (rankEmoLvl1) {
									holder.nameText.setTextColor(getResources().getColor(R.color.mediumActiveName));
								}
								Glide.with(context)
										.load(mediumActiveStar)
										.into(holder.activityIcon);
							} else if (Integer.parseInt(activityLevelEmoRChat) == 3) {
								if (rankEmoLvl1) {
									holder.nameText.setTextColor(getResources().getColor(R.color.highActiveName));
								}
								Glide.with(context)
										.load(R.drawable.ic_star_highactive)
										.into(holder.activityIcon);

								if(genderEmoR.equals("Male")){
									Glide.with(context)
											.load(R.drawable.ic_crown)
											.into(holder.crownIcon);
								} else if(genderEmoR.equals("Female")) {
									Glide.with(context)
											.load(R.drawable.ic_diamond)
											.into(holder.crownIcon);
								}
							}
						} catch (Exception e) {
						}

					} else {
						holder.myAvatarFrame.getLayoutParams().width = 0;
					}
					holder.nameText.setText(cursor.getString(cursor.getColumnIndex("name")));

					Glide.with(context)
							.load(AppUtils.getEmoticonResId(context, Integer.parseInt(
									cursor.getString(cursor.getColumnIndex("message")))))
							.into(holder.imageView);

					final String dbTimeString = cursor.getString(cursor.getColumnIndex("time"));
					final String formattedTime = formatTime(dbTimeString);

					holder.timeText.setText(formattedTime);

					// Same status mapping as the other rows with a status icon.
					final int status = cursor.getInt(cursor.getColumnIndex("msgstatus"));
					switch (status){
						case 0:
							Glide.with(context)
									.load(R.drawable.ic_waiting_v)
									.into(holder.statusIcon);
							break;

						case 1:
							Glide.with(context)
									.load(R.drawable.ic_sent_v)
									.into(holder.statusIcon);
							break;

						case 2:
							Glide.with(context)
									.load(R.drawable.ic_reach_v)
									.into(holder.statusIcon);
							break;

						case 3:
							Glide.with(context)
									.load(R.drawable.ic_readed_v)
									.into(holder.statusIcon);
							break;

						default:
							break;
					}

				} catch (Exception e) {
				}
				break;
			}

			//SWIPE REPLY CASES

			case 10: {

				// Type 10 binds like type 0 and adds the quoted sender name and text from the
				// replySenderName and replySenderText columns.
				final LeftReplyHolder holder = (LeftReplyHolder) view
						.getTag();
				holder.nameText.setTextColor(holder.defaultNameColors);
				holder.messageText.setTextColor(holder.defaultMessageColors);
				Glide.with(context).clear(holder.rankIcon);
				Glide.with(context).clear(holder.activityIcon);
				Glide.with(context).clear(holder.crownIcon);
				if (settingEnabled) {
					String avatarIdMsgFrNonEmo;
					String genderD;
					boolean rankNonEmoLvl1 = true;
					genderD = cursor.getString(cursor
							.getColumnIndex("gender"));

					try {
						avatarIdMsgFrNonEmo = cursor.getString(cursor
								.getColumnIndex("avatar"));
					} catch (Exception e) {
						avatarIdMsgFrNonEmo = "0";
					}
					try{
						String cursor_email = cursor.getString(cursor.getColumnIndex("email"));
						Cursor cursorIMGLeftChat = context.getContentResolver().query(
								DataProvider.profilePicUri, null,
								"useremail=?", new String[] { cursor_email }, null);

						if (cursorIMGLeftChat.moveToFirst()) {
							String myProfilepicpath = cursorIMGLeftChat.getString(cursorIMGLeftChat
									.getColumnIndex("picpath"));
							File imgFile = new File(myProfilepicpath);

							Glide.with(context)
									.load(imgFile)
									.apply(RequestOptions.circleCropTransform())
									.apply(RequestOptions.skipMemoryCacheOf(true))
									.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
									.into(holder.avatar);
						} else {
							try{
								Glide.with(context)
										.load(AppUtils.getAvatarResource(context,Integer.parseInt(avatarIdMsgFrNonEmo)))
										.apply(RequestOptions.circleCropTransform())
										.into(holder.avatar);
							}catch(Exception e){
								try {
									if(genderD.equals("Male")){
										Glide.with(context)
												.load(R.drawable.avatar_male)
												.apply(RequestOptions.circleCropTransform())
												.into(holder.avatar);
									} else if(genderD.equals("Female")) {
										Glide.with(context)
												.load(R.drawable.avatar_female)
												.apply(RequestOptions.circleCropTransform())
												.into(holder.avatar);
									}
								} catch (Exception e1){

								}
							}
						}

						cursorIMGLeftChat.close();

					} catch (Exception e){

					}

					try {
						String rankLeftChat;
						rankLeftChat = cursor.getString(cursor
								.getColumnIndex("rank"));

						if (Integer.parseInt(rankLeftChat) == 1) {
							holder.nameText
									.setTextColor(getResources()
											.getColor(R.color.rankOneName));
							holder.messageText
									.setTextColor(getResources()
											.getColor(R.color.rankOneRoomText));
							rankNonEmoLvl1 = false;
							Glide.with(context)
									.load(goldStar)
									.into(holder.rankIcon);

						} else if (Integer.parseInt(rankLeftChat) == 2) {
							holder.nameText
									.setTextColor(getResources()
											.getColor(R.color.rankTwoName));
							holder.messageText
									.setTextColor(getResources()
											.getColor(R.color.rankTwoRoomText));
							rankNonEmoLvl1 = false;
							try {
								Glide.with(context)
										.load(silverStar)
										.into(holder.rankIcon);
							} catch (Exception e) {
							}
						}
					} catch (Exception e) {

					}

					try {
						String activityLevelLeftChat;
						activityLevelLeftChat = cursor.getString(cursor
								.getColumnIndex("activitylevel"));
						if (Integer.parseInt(activityLevelLeftChat) == 1) {
							Glide.with(context)
									.load(lowActiveStar)
									.into(holder.activityIcon);

						} else if (Integer.parseInt(activityLevelLeftChat) == 2) {
							if (rankNonEmoLvl1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(
														R.color.mediumActiveName));
								holder.messageText
										.setTextColor(getResources()
												.getColor(
														R.color.mediumActiveRoomText));
							}
							Glide.with(context)
									.load(mediumActiveStar)
									.into(holder.activityIcon);
						} else if (Integer.parseInt(activityLevelLeftChat) == 3) {
							if (rankNonEmoLvl1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(
														R.color.highActiveName));
								holder.messageText
										.setTextColor(getResources()
												.getColor(
														R.color.highActiveRoomText));
							}
							Glide.with(context)
									.load(R.drawable.ic_star_highactive)
									.into(holder.activityIcon);

							if(genderD.equals("Male")){
								Glide.with(context)
										.load(R.drawable.ic_crown)
										.into(holder.crownIcon);
							} else if(genderD.equals("Female")) {
								Glide.with(context)
										.load(R.drawable.ic_diamond)
										.into(holder.crownIcon);
							}

						}
					} catch (Exception e) {

					}

				} else {
					holder.myAvatarFrame.getLayoutParams().width = 0;
				}

				final String dbTimeString = cursor.getString(cursor
						.getColumnIndex("time"));
				final String formattedTime = formatTime(dbTimeString);

				holder.timeText.setText(formattedTime);
				holder.nameText.setText(cursor.getString(cursor
						.getColumnIndex("name")));
				holder.messageText.setText(cursor.getString(cursor
						.getColumnIndex("message")));
				try {
					holder.messageText
							.setTextColor(Color.parseColor(cursor.getString(cursor
									.getColumnIndex("textColor"))));
				} catch (Exception e) {

				}
				
				// The quoted name and text come straight from the row and are not styled by rank
				// or activity.
				holder.replySenderName.setText(cursor.getString(cursor
						.getColumnIndex("replySenderName")));
				holder.replyText.setText(cursor.getString(cursor
						.getColumnIndex("replySenderText")));

				break;
			}

			case 11: {

				// Type 11 binds like type 1 plus the same quoted reply fields as type 10.
				final RightReplyHolder holder = (RightReplyHolder) view
						.getTag();
				if (settingEnabled) {
					String genderG;
					String avatarIdMsgFr;
					genderG = cursor.getString(cursor
							.getColumnIndex("gender"));
					boolean rankNonEmoLvl1 = true;

					try {
						avatarIdMsgFr = cursor.getString(cursor
								.getColumnIndex("avatar"));
					} catch (Exception e) {
						avatarIdMsgFr = "0";
					}

					try {
						String myProfilePicInMsg;

						myProfilePicInMsg = getActivity().getSharedPreferences("myProfilePicture", Context.MODE_PRIVATE)
								.getString("myPicPath", "N/A");
						if (!myProfilePicInMsg.equals("N/A")) {

							File imgFile = new File(myProfilePicInMsg);
							Glide.with(context)
									.load(imgFile)
									.apply(RequestOptions.skipMemoryCacheOf(true))
									.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
									.apply(RequestOptions.circleCropTransform())
									.into(holder.avatar);

						} else {

							try {
								Glide.with(context)
										.load(AppUtils.getAvatarResource(context,Integer.parseInt(avatarIdMsgFr)))
										.apply(RequestOptions.circleCropTransform())
										.into(holder.avatar);
							} catch (Exception e) {
								if(genderG.equals("Male")){
									Glide.with(context)
											.load(R.drawable.avatar_male)
											.apply(RequestOptions.circleCropTransform())
											.into(holder.avatar);
								} else if(genderG.equals("Female")) {
									Glide.with(context)
											.load(R.drawable.avatar_female)
											.apply(RequestOptions.circleCropTransform())
											.into(holder.avatar);
								}
							}

						}

					} catch (Exception e) {

					}

					try {
						String rankNonEmoChatFr;
						rankNonEmoChatFr = cursor.getString(cursor
								.getColumnIndex("rank"));

						if (Integer.parseInt(rankNonEmoChatFr) == 1) {
							holder.nameText
									.setTextColor(getResources()
											.getColor(R.color.rankOneName));
							holder.messageText
									.setTextColor(getResources()
											.getColor(R.color.rankOneRoomText));
							rankNonEmoLvl1 = false;
							Glide.with(context)
									.load(goldStar)
									.into(holder.rankIcon);
						} else if (Integer.parseInt(rankNonEmoChatFr) == 2) {
							holder.nameText
									.setTextColor(getResources()
											.getColor(R.color.rankTwoName));
							holder.messageText
									.setTextColor(getResources()
											.getColor(R.color.rankTwoRoomText));
							rankNonEmoLvl1 = false;
							Glide.with(context)
									.load(silverStar)
									.into(holder.rankIcon);

						}
					} catch (Exception e) {

					}

					try {
						String activityLevelNonEmoChat;
						activityLevelNonEmoChat = cursor.getString(cursor
								.getColumnIndex("activitylevel"));
						if (Integer.parseInt(activityLevelNonEmoChat) == 1) {
							Glide.with(context)
									.load(lowActiveStar)
									.into(holder.activityIcon);

						} else if (Integer.parseInt(activityLevelNonEmoChat) == 2) {
							if (rankNonEmoLvl1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(
														R.color.mediumActiveName));
								holder.messageText
										.setTextColor(getResources()
												.getColor(
														R.color.mediumActiveRoomText));
							}
							Glide.with(context)
									.load(mediumActiveStar)
									.into(holder.activityIcon);
						} else if (Integer.parseInt(activityLevelNonEmoChat) == 3) {
							if (rankNonEmoLvl1) {
								holder.nameText
										.setTextColor(getResources()
												.getColor(
														R.color.highActiveName));
								holder.messageText
										.setTextColor(getResources()
												.getColor(
														R.color.highActiveRoomText));
							}
							Glide.with(context)
									.load(R.drawable.ic_star_highactive)
									.into(holder.activityIcon);

							if(genderG.equals("Male")){
								Glide.with(context)
										.load(R.drawable.ic_crown)
										.into(holder.crownIcon);
							} else if(genderG.equals("Female")) {
								Glide.with(context)
										.load(R.drawable.ic_diamond)
										.into(holder.crownIcon);
							}
						}
					} catch (Exception e) {

					}
				} else {
					holder.myAvatarFrame.getLayoutParams().width = 0;
				}

				final String dbTimeString = cursor.getString(cursor
						.getColumnIndex("time"));
				final String formattedTime = formatTime(dbTimeString);

				holder.timeText.setText(formattedTime);
				holder.nameText.setText(cursor.getString(cursor
						.getColumnIndex("name")));
				holder.messageText.setText(cursor.getString(cursor
						.getColumnIndex("message")));
				try {
					holder.messageText
							.setTextColor(Color.parseColor(cursor.getString(cursor
									.getColumnIndex("textColor"))));
				} catch (Exception e) {

				}
				
				holder.replySenderName.setText(cursor.getString(cursor
						.getColumnIndex("replySenderName")));
				holder.replyText.setText(cursor.getString(cursor
						.getColumnIndex("replySenderText")));

				final int status = cursor.getInt(cursor
						.getColumnIndex("msgstatus"));
				switch (status) {
				case 0:
					Glide.with(context)
							.load(R.drawable.ic_waiting_v)
							.into(holder.statusIcon);
					break;

				case 1:
					Glide.with(context)
							.load(R.drawable.ic_sent_v)
							.into(holder.statusIcon);
					break;

				case 2:
					Glide.with(context)
							.load(R.drawable.ic_reach_v)
							.into(holder.statusIcon);
					break;

				case 3:
					Glide.with(context)
							.load(R.drawable.ic_readed_v)
							.into(holder.statusIcon);
					break;

				default:
					break;

				}

				break;
			}

			//END OF SWIPE REPLY CASES

			case 12: {
				// Ad rows show the single native ad held in nativeAd. While it is null, for
				// example between loadNativeAd and the next ad arriving, the row keeps whatever
				// the view last showed, which for a new view is the hidden ad view.
				if (nativeAd != null) {

					final AdHolder holder = (AdHolder) view.getTag();
					AppUtils.populateNativeAdView(nativeAd, holder.adView);

				}
				break;
			}
			default:
				break;
			}

		}

		@Override
		public int getCount() {

			// Reports zero while no cursor is set, before the first load or after a reset.
			return (getCursor() == null) ? 0 : super.getCount();

		}

		@Override
		public int getItemViewType(final int position) {

			// Reads the type column at that position. ListView recycles views only among rows of
			// the same type, and the value must stay below getViewTypeCount.
			return getCursorViewType((Cursor) getItem(position));

		}

		@Override
		public View newView(final Context context, final Cursor cursor,
				final ViewGroup parent) {
			// All holders are created, but only the one matching this row's type is filled and
			// attached as the tag; the others are discarded.
			LeftMessageHolder leftReusableViewHolder = new LeftMessageHolder();
			RightMessageHolder rightReusableViewHolder = new RightMessageHolder();
			LeftImageHolder leftImageReusableViewHolder = new LeftImageHolder();
			RightImageHolder rightImageReusableViewHolder = new RightImageHolder();
			LeftAudioHolder leftAudioReusableViewHolder = new LeftAudioHolder();
			RightAudioHolder rightAudioReusableViewHolder = new RightAudioHolder();
			LeftReplyHolder leftReplyReusableViewHolder = new LeftReplyHolder();
			RightReplyHolder rightReplyReusableViewHolder = new RightReplyHolder();
			AdHolder reusableAdHolder = new AdHolder();
			View view = null;
			switch (getCursorViewType(cursor)) {
			case 0: {
				view = LayoutInflater.from(context)
						.inflate(R.layout.chat_list_item_left_aligned, parent, false);
				view.setTag(leftReusableViewHolder);

				leftReusableViewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
				leftReusableViewHolder.timeText = (TextView) view.findViewById(R.id.text1);
				leftReusableViewHolder.messageText = (EmojiTextView) view.findViewById(R.id.text2);
				leftReusableViewHolder.nameText = (EmojiTextView) view.findViewById(R.id.textName);
				leftReusableViewHolder.rankIcon = (ImageView) view.findViewById(R.id.iv_rank);
				leftReusableViewHolder.activityIcon = (ImageView) view.findViewById(R.id.iv_activity);
				leftReusableViewHolder.myAvatarFrame = (FrameLayout) view.findViewById(R.id.myAvatar);
				leftReusableViewHolder.crownIcon = (ImageView) view.findViewById(R.id.iv_crownordiamond);
				// Left holders record the inflated default text colors so bindView can restore
				// them on recycled views before applying rank or activity colors.
				leftReusableViewHolder.defaultNameColors = leftReusableViewHolder.nameText.getTextColors();
				leftReusableViewHolder.defaultMessageColors = leftReusableViewHolder.messageText.getTextColors();
				break;
			}
			case 1: {
				view = LayoutInflater.from(context)
						.inflate(R.layout.chat_list_item_right_aligned, parent, false);
				view.setTag(rightReusableViewHolder);

				rightReusableViewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
				rightReusableViewHolder.timeText = (TextView) view.findViewById(R.id.text1);
				rightReusableViewHolder.messageText = (EmojiTextView) view.findViewById(R.id.text2);
				rightReusableViewHolder.nameText = (EmojiTextView) view.findViewById(R.id.textName);
				rightReusableViewHolder.statusIcon = (ImageView) view.findViewById(R.id.msg_status_iv);
				rightReusableViewHolder.rankIcon = (ImageView) view.findViewById(R.id.iv_rank);
				rightReusableViewHolder.activityIcon = (ImageView) view.findViewById(R.id.iv_activity);
				rightReusableViewHolder.myAvatarFrame = (FrameLayout) view.findViewById(R.id.myAvatar);
				rightReusableViewHolder.crownIcon = (ImageView) view.findViewById(R.id.iv_crownordiamond);
				break;
			}
			case 10: {
				view = LayoutInflater.from(context)
						.inflate(R.layout.chat_list_item_left_aligned_reply, parent, false);
				view.setTag(leftReplyReusableViewHolder);

				leftReplyReusableViewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
				leftReplyReusableViewHolder.timeText = (TextView) view.findViewById(R.id.text1);
				leftReplyReusableViewHolder.messageText = (EmojiTextView) view.findViewById(R.id.text2);
				leftReplyReusableViewHolder.nameText = (EmojiTextView) view.findViewById(R.id.textName);
				leftReplyReusableViewHolder.rankIcon = (ImageView) view.findViewById(R.id.iv_rank);
				leftReplyReusableViewHolder.activityIcon = (ImageView) view.findViewById(R.id.iv_activity);
				leftReplyReusableViewHolder.myAvatarFrame = (FrameLayout) view.findViewById(R.id.myAvatar);
				leftReplyReusableViewHolder.replySenderName = (EmojiTextView) view.findViewById(R.id.textSenderName);
				leftReplyReusableViewHolder.replyText = (EmojiTextView) view.findViewById(R.id.textSenderText);
				leftReplyReusableViewHolder.crownIcon = (ImageView) view.findViewById(R.id.iv_crownordiamond);
				leftReplyReusableViewHolder.defaultNameColors = leftReplyReusableViewHolder.nameText.getTextColors();
				leftReplyReusableViewHolder.defaultMessageColors = leftReplyReusableViewHolder.messageText.getTextColors();
				break;
			}
			case 11: {
				view = LayoutInflater.from(context)
						.inflate(R.layout.chat_list_item_right_aligned_reply, parent, false);
				view.setTag(rightReplyReusableViewHolder);

				rightReplyReusableViewHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
				rightReplyReusableViewHolder.timeText = (TextView) view.findViewById(R.id.text1);
				rightReplyReusableViewHolder.messageText = (EmojiTextView) view.findViewById(R.id.text2);
				rightReplyReusableViewHolder.nameText = (EmojiTextView) view.findViewById(R.id.textName);
				rightReplyReusableViewHolder.statusIcon = (ImageView) view.findViewById(R.id.msg_status_iv);
				rightReplyReusableViewHolder.rankIcon = (ImageView) view.findViewById(R.id.iv_rank);
				rightReplyReusableViewHolder.activityIcon = (ImageView) view.findViewById(R.id.iv_activity);
				rightReplyReusableViewHolder.crownIcon = (ImageView) view.findViewById(R.id.iv_crownordiamond);
				rightReplyReusableViewHolder.myAvatarFrame = (FrameLayout) view.findViewById(R.id.myAvatar);
				rightReplyReusableViewHolder.replySenderName = (EmojiTextView) view.findViewById(R.id.textSenderName);
				rightReplyReusableViewHolder.replyText = (EmojiTextView) view.findViewById(R.id.textSenderText);
				break;
			}
			// Image, emoticon and audio layouts use their own ids for avatar, time and name, while
			// the rank, activity, crown and avatar-frame ids are shared by every layout.
			case 2: {
				view = LayoutInflater.from(context)
						.inflate(R.layout.chat_list_image_left_aligned, parent, false);
				view.setTag(leftImageReusableViewHolder);

				leftImageReusableViewHolder.avatar = (ImageView) view.findViewById(R.id.avatarImageLeft);
				leftImageReusableViewHolder.imageView = (ImageView) view.findViewById(R.id.imageleft);
				leftImageReusableViewHolder.timeText = (TextView) view.findViewById(R.id.textTimeLeft);
				leftImageReusableViewHolder.nameText = (EmojiTextView) view.findViewById(R.id.textNameImageLeft);
				leftImageReusableViewHolder.rankIcon = (ImageView) view.findViewById(R.id.iv_rank);
				leftImageReusableViewHolder.activityIcon = (ImageView) view.findViewById(R.id.iv_activity);
				leftImageReusableViewHolder.myAvatarFrame = (FrameLayout) view.findViewById(R.id.myAvatar);
				leftImageReusableViewHolder.crownIcon = (ImageView) view.findViewById(R.id.iv_crownordiamond);
				leftImageReusableViewHolder.defaultNameColors = leftImageReusableViewHolder.nameText.getTextColors();
				break;
			}
			case 3: {
				view = LayoutInflater.from(context)
						.inflate(R.layout.chat_list_image_right_aligned, parent, false);
				view.setTag(rightImageReusableViewHolder);

				rightImageReusableViewHolder.avatar = (ImageView) view.findViewById(R.id.avatarImageRight);
				rightImageReusableViewHolder.imageView = (ImageView) view.findViewById(R.id.imageright);
				rightImageReusableViewHolder.timeText = (TextView) view.findViewById(R.id.textTimeRight);
				rightImageReusableViewHolder.nameText = (EmojiTextView) view.findViewById(R.id.textNameImageRight);
				rightImageReusableViewHolder.statusIcon = (ImageView) view.findViewById(R.id.msg_status_iv);
				rightImageReusableViewHolder.rankIcon = (ImageView) view.findViewById(R.id.iv_rank);
				rightImageReusableViewHolder.activityIcon = (ImageView) view.findViewById(R.id.iv_activity);
				rightImageReusableViewHolder.myAvatarFrame = (FrameLayout) view.findViewById(R.id.myAvatar);
				rightImageReusableViewHolder.crownIcon = (ImageView) view.findViewById(R.id.iv_crownordiamond);
				break;
			}
			case 4: {
				view = LayoutInflater.from(context).inflate(R.layout.chat_list_item_left_aligned_room_aud, parent, false);
				view.setTag(leftAudioReusableViewHolder);

				leftAudioReusableViewHolder.avatar = (ImageView) view.findViewById(R.id.avatarLeft_AudRoom);
				leftAudioReusableViewHolder.timeText = (TextView) view.findViewById(R.id.textTimeLeft_AudRoom);
				leftAudioReusableViewHolder.nameText = (EmojiTextView) view.findViewById(R.id.textNameImageLeft_AudRoom);
				leftAudioReusableViewHolder.playButton = (ImageView) view.findViewById(R.id.Play_Audio_Left_btn_AudRoom);
				leftAudioReusableViewHolder.rankIcon = (ImageView) view.findViewById(R.id.iv_rank);
				leftAudioReusableViewHolder.activityIcon = (ImageView) view.findViewById(R.id.iv_activity);
				leftAudioReusableViewHolder.myAvatarFrame = (FrameLayout) view.findViewById(R.id.myAvatar);
				leftAudioReusableViewHolder.crownIcon = (ImageView) view.findViewById(R.id.iv_crownordiamond);
				leftAudioReusableViewHolder.defaultNameColors = leftAudioReusableViewHolder.nameText.getTextColors();
				break;
			}

			case 5: {
				view = LayoutInflater.from(context).inflate(R.layout.chat_list_item_right_aligned_room_aud, parent, false);
				view.setTag(rightAudioReusableViewHolder);

				rightAudioReusableViewHolder.avatar = (ImageView) view.findViewById(R.id.avatarRight_AudRoom);
				rightAudioReusableViewHolder.timeText = (TextView) view.findViewById(R.id.textTimeRight_AudRoom);
				rightAudioReusableViewHolder.nameText = (EmojiTextView) view.findViewById(R.id.textNameImageRight_AudRoom);
				rightAudioReusableViewHolder.playButton = (ImageView) view.findViewById(R.id.Play_Audio_Right_btn_AudRoom);
				rightAudioReusableViewHolder.statusIcon = (ImageView) view.findViewById(R.id.msg_status_iv);
				rightAudioReusableViewHolder.rankIcon = (ImageView) view.findViewById(R.id.iv_rank);
				rightAudioReusableViewHolder.activityIcon = (ImageView) view.findViewById(R.id.iv_activity);
				rightAudioReusableViewHolder.myAvatarFrame = (FrameLayout) view.findViewById(R.id.myAvatar);
				rightAudioReusableViewHolder.crownIcon = (ImageView) view.findViewById(R.id.iv_crownordiamond);
				break;
			}

			// Emoticon rows use their own layouts but the same image holders as picture rows,
			// because bindView needs only an image view for both.
			case 6: {
				view = LayoutInflater.from(context).inflate(R.layout.chat_list_emo_left_aligned, parent, false);
				view.setTag(leftImageReusableViewHolder);

				leftImageReusableViewHolder.avatar = (ImageView) view.findViewById(R.id.avatarImageLeft);
				leftImageReusableViewHolder.imageView = (ImageView) view.findViewById(R.id.imageleft);
				leftImageReusableViewHolder.timeText = (TextView) view.findViewById(R.id.textTimeLeft);
				leftImageReusableViewHolder.nameText = (EmojiTextView) view.findViewById(R.id.textNameImageLeft);
				leftImageReusableViewHolder.rankIcon = (ImageView) view.findViewById(R.id.iv_rank);
				leftImageReusableViewHolder.myAvatarFrame = (FrameLayout) view.findViewById(R.id.myAvatar);
				leftImageReusableViewHolder.activityIcon = (ImageView) view.findViewById(R.id.iv_activity);
				leftImageReusableViewHolder.crownIcon = (ImageView) view.findViewById(R.id.iv_crownordiamond);
				leftImageReusableViewHolder.defaultNameColors = leftImageReusableViewHolder.nameText.getTextColors();
				break;
			}

			case 7: {
				view = LayoutInflater.from(context).inflate(R.layout.chat_list_emo_right_aligned, parent, false);
				view.setTag(rightImageReusableViewHolder);

				rightImageReusableViewHolder.avatar = (ImageView) view.findViewById(R.id.avatarImageRight);
				rightImageReusableViewHolder.imageView = (ImageView) view.findViewById(R.id.imageright);
				rightImageReusableViewHolder.timeText = (TextView) view.findViewById(R.id.textTimeRight);
				rightImageReusableViewHolder.nameText = (EmojiTextView) view.findViewById(R.id.textNameImageRight);
				rightImageReusableViewHolder.statusIcon = (ImageView) view.findViewById(R.id.msg_status_iv);
				rightImageReusableViewHolder.rankIcon = (ImageView) view.findViewById(R.id.iv_rank);
				rightImageReusableViewHolder.activityIcon = (ImageView) view.findViewById(R.id.iv_activity);
				rightImageReusableViewHolder.myAvatarFrame = (FrameLayout) view.findViewById(R.id.myAvatar);
				rightImageReusableViewHolder.crownIcon = (ImageView) view.findViewById(R.id.iv_crownordiamond);
				break;
			}
			// The ad view is wired to its icon, headline, body and call-to-action children and
			// starts out hidden.
			case 12: {
				view = LayoutInflater.from(context).inflate(R.layout.unified_ad_small, parent, false);
				view.setTag(reusableAdHolder);

				reusableAdHolder.adView = view.findViewById(R.id.ad_view_small);
				reusableAdHolder.adView.setIconView((ImageView) reusableAdHolder.adView.findViewById(R.id.native_icon_view));
				reusableAdHolder.adView.setHeadlineView(reusableAdHolder.adView.findViewById(R.id.native_ad_title));
				reusableAdHolder.adView.setBodyView(reusableAdHolder.adView.findViewById(R.id.native_ad_social_context));
				reusableAdHolder.adView.setCallToActionView(reusableAdHolder.adView.findViewById(R.id.native_ad_call_to_action));
				reusableAdHolder.adView.setVisibility(View.GONE);

				break;
			}
			}

			return view;

		}

		private int getCursorViewType(final Cursor cursor) {

			// The value comes from the type column; ad rows inserted by onNativeAdLoaded carry
			// DataProvider.MessageType.NATIVEAD.ordinal() there.
			return cursor.getInt(cursor.getColumnIndex("type"));
		}

		@Override
		public int getViewTypeCount() {

			// Covers type values 0 through 12.
			return 13;

		}

	}

	private static class AdHolder {
		/**
		 * NativeAdView that AppUtils.populateNativeAdView fills in bindView for type 12 rows.
		 */
		NativeAdView adView;
	}

	private static class LeftImageHolder {
		/**
		 * Used for both picture (type 2) and emoticon (type 6) rows; defaultNameColors is the name
		 * color the inflated layout started with.
		 */
		ColorStateList defaultNameColors;
		ImageView avatar;
		ImageView imageView;
		TextView timeText;
		EmojiTextView nameText;
		ImageView rankIcon;
		FrameLayout myAvatarFrame;
		ImageView activityIcon, crownIcon;
	}

	private static class RightImageHolder {
		/**
		 * Used for types 3 and 7; statusIcon shows the delivery state from msgstatus.
		 */
		ImageView avatar;
		ImageView imageView;
		ImageView statusIcon;
		TextView timeText;
		EmojiTextView nameText;
		ImageView rankIcon;
		FrameLayout myAvatarFrame;
		ImageView activityIcon, crownIcon;
	}

	private static class LeftAudioHolder {
		/**
		 * Views for type 4 rows; playButton gets a fresh click listener from bindAudioView on
		 * every bind.
		 */
		ColorStateList defaultNameColors;
		ImageView avatar;
		TextView timeText;
		EmojiTextView nameText;
		ImageView playButton;
		ImageView rankIcon;
		FrameLayout myAvatarFrame;
		ImageView activityIcon, crownIcon;
	}

	private static class RightAudioHolder {
		/**
		 * Views for type 5 rows, with a status icon next to the play button.
		 */
		ImageView avatar;
		TextView timeText;
		EmojiTextView nameText;
		ImageView playButton;
		ImageView statusIcon;
		ImageView rankIcon;
		FrameLayout myAvatarFrame;
		ImageView activityIcon, crownIcon;
	}

	private static class LeftMessageHolder {
		/**
		 * Views for type 0 rows; both default color lists are restored in bindView before rank
		 * colors are applied.
		 */
		ColorStateList defaultNameColors, defaultMessageColors;
		ImageView avatar;
		EmojiTextView messageText;
		TextView timeText;
		EmojiTextView nameText;
		ImageView rankIcon;
		FrameLayout myAvatarFrame;
		ImageView activityIcon, crownIcon;
	}

	private static class RightMessageHolder {
		/**
		 * Views for type 1 rows, with a status icon.
		 */
		ImageView avatar;
		EmojiTextView messageText;
		TextView timeText;
		EmojiTextView nameText;
		ImageView statusIcon;
		ImageView rankIcon;
		FrameLayout myAvatarFrame;
		ImageView activityIcon, crownIcon;
	}

	//SWIPE REPLY HOLDERS

	private static class LeftReplyHolder {
		/**
		 * Views for type 10 rows: the text row fields plus the quoted sender name and text.
		 */
		ColorStateList defaultNameColors, defaultMessageColors;
		ImageView avatar;
		EmojiTextView messageText;
		TextView timeText;
		EmojiTextView nameText;
		ImageView rankIcon;
		FrameLayout myAvatarFrame;
		ImageView activityIcon, crownIcon;
		EmojiTextView replySenderName;
		EmojiTextView replyText;
	}

	private static class RightReplyHolder {
		/**
		 * Views for type 11 rows: the type 1 fields plus the quoted sender name and text.
		 */
		ImageView avatar;
		EmojiTextView messageText;
		TextView timeText;
		EmojiTextView nameText;
		ImageView statusIcon;
		ImageView rankIcon;
		FrameLayout myAvatarFrame;
		ImageView activityIcon, crownIcon;
		EmojiTextView replySenderName;
		EmojiTextView replyText;
	}

	//END OF SWIPE REPLY HOLDERS

}
