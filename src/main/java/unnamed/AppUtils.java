/*
 * Static helpers used across the app: resource tables indexed by stored ids, file and Base64
 * copying, cursor row copying, network, installer and location checks, reads of the provider's
 * tables, native ad filling, configuration storage and broadcast senders. Every sender goes
 * through send, which prefixes the action and limits delivery to this package, so a receiver must
 * register the full prefixed action string. Configuration flows from AppConfig through saveConfig
 * into preferences, then through loadLocalConfig into static fields of GCMIntentService. Beyond
 * its constant tables, the class keeps no state.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.jalvalin.randomneighborchatEnglish.DataProvider;
import com.jalvalin.randomneighborchatEnglish.GCMIntentService;
import com.jalvalin.randomneighborchatEnglish.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the screens, the push service and the adapters. The broadcast senders
 * send the actions that the screens' receivers are registered for.
 */
public class AppUtils {

	// The list index is the avatar id stored in preferences and sent to the server, so the order
	// must not change.
	public static final Integer[] avatars = { R.drawable.avatar_male, R.drawable.avatar_female };

	// The grid position is sent as the emoticon message, so the order must not change.
	public static final Integer[] emojis = { R.drawable.emo_smile, R.drawable.emo_laugh,
			R.drawable.emo_wink, R.drawable.emo_love, R.drawable.emo_sad, R.drawable.emo_angry };

	/**
	 * Indexed by the stored room icon id through getRoomIconResource.
	 */
	public static final Integer[] roomIcons = { R.drawable.room_icon, R.drawable.groupicon,
			R.drawable.privateroom };

	/**
	 * Every action that send builds starts with this prefix; send(context, "NEWMSG") broadcasts
	 * this prefix followed by NEWMSG.
	 */
	public static final String ACTION_PREFIX = "com.jalvalin.randomneighborchat.INCOMING_MESSAGE_";

	/**
	 * The id indexes avatars directly, so only 0 and 1 are valid; any other id throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getAvatarResource(Context context, int avatarId) {
		return avatars[avatarId];
	}

	// Glide loads this form of a resource as a String model.
	public static String getAvatarPath(Context context, int avatarId) {
		return "android.resource://" + context.getPackageName() + "/" + getAvatarResource(context, avatarId);
	}

	/**
	 * Same direct indexing; valid ids are 0 to 2.
	 */
	public static int getRoomIconResource(Context context, int iconId) {
		return roomIcons[iconId];
	}

	/**
	 * Ids 0 to 5, the grid positions, map to the six emoticon drawables in order.
	 */
	public static int getEmoticonResId(Context context, int emoticonId) {
		return emojis[emoticonId];
	}

	/**
	 * Copies in 8 KB chunks until read returns no bytes, or -1 at the end of the stream. Neither
	 * stream is closed here, so the callers own them.
	 */
	public static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
	}

	/**
	 * Copies the picked content into the app's pictures (kind 0) or movies (kind 1) folder and
	 * returns the new file's path, or null when it cannot be read or written.
	 */
	public static String copyUriToFile(Context context, Uri uri, int kind, String prefix) {
		// kind 1 chooses the movies folder and .mp4; any other value chooses the pictures folder
		// and .jpg. For example, prefix img with a timestamp of 12345 gives img_12345.jpg.
		File file = new File(context.getExternalFilesDir(kind == 1 ? Environment.DIRECTORY_MOVIES
				: Environment.DIRECTORY_PICTURES), prefix + "_" + timestamp() + (kind == 1 ? ".mp4" : ".jpg"));
		// Both streams close on exit. A null stream from the resolver, or any read or write error,
		// ends in the catch and gives null.
		try (InputStream in = context.getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(file)) {
			copy(in, out);
			return file.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}

	// An unreadable file gives the empty string.
	public static String encodeFileToBase64(File file) {
		try (InputStream in = new FileInputStream(file)) {
			// Reads the whole file into memory before encoding; NO_WRAP gives a single line with
			// no newlines.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	// The file's extension, which the receiver uses as the extension of its copy.
	public static String getMediaType(String path) {
		// Returns the text after the last dot: "clip.mp4" gives "mp4", and a path with no dot
		// gives "".
		return path.lastIndexOf('.') < 0 ? "" : path.substring(path.lastIndexOf('.') + 1);
	}

	/**
	 * Copies the cursor's current row, so a dialog keeps the tapped row after the list rebinds.
	 */
	public static Cursor copyCurrentRow(final Cursor source) {
		// Capacity 1: the copy holds only the row the source is on, and the source's position is
		// not moved.
		MatrixCursor copy = new MatrixCursor(source.getColumnNames(), 1);
		MatrixCursor.RowBuilder row = copy.newRow();
		for (int i = 0; i < source.getColumnCount(); i++) {
			// Blobs stay as bytes; every other column, numbers included, is copied as its string
			// form.
			row.add(source.getType(i) == Cursor.FIELD_TYPE_BLOB ? source.getBlob(i) : source.getString(i));
		}
		// Positions the copy on its only row, so callers can read it at once without calling
		// moveToFirst.
		copy.moveToFirst();
		return copy;
	}

	/**
	 * Milliseconds since the epoch as decimal text, used in file names.
	 */
	public static String timestamp() {
		return String.valueOf(System.currentTimeMillis());
	}

	// Keys are kept in string resources as they are used; the value is handed on unchanged.
	public static String decodeKey(String key) {
		return key;
	}

	// Emails are stored and compared in the form they arrive in; the value is handed on unchanged.
	public static String normalizeEmail(String email) {
		return email;
	}

	public static int dpToPx(int dp, Context context) {
		// Rounded, not truncated: 15 dp at density 1.5 is 22.5, which gives 23 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static int getVersionCode(Context context) {
		try {
			// Any lookup exception gives 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isInstalledFromPlayStore(Context context) {
		// Comparing from the literal side means a null installer gives false instead of throwing.
		return "com.android.vending".equals(context.getPackageManager()
				.getInstallerPackageName(context.getPackageName()));
	}

	// True when there is no active network connection, so the lists come from the local tables.
	public static boolean isOffline(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// A null network counts as offline, and so does one that is not connected.
		return info == null || !info.isConnected();
	}

	// Matches whole words of the text against the badwords table.
	public static boolean containsBadWord(Context context, String text) {
		// Splits on runs of anything that is not a letter or a digit, so "Hi, bad-word!" gives hi,
		// bad and word.
		List<String> words = Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
		Cursor cursor = context.getContentResolver().query(DataProvider.badWordsUri,
				new String[] { "badword" }, null, null, null);
		boolean found = false;
		// Stops at the first table word found among the text's words; a null cursor gives false.
		while (cursor != null && !found && cursor.moveToNext()) {
			// Table entries are trimmed and lower-cased the same way as the text, so " Bad "
			// matches bad.
			found = words.contains(cursor.getString(0).trim().toLowerCase(Locale.ROOT));
		}
		if (cursor != null) {
			cursor.close();
		}
		return found;
	}

	public static String getCountryName(Context context, double latitude, double longitude) {
		try {
			// Asks for at most one result and uses its country. No result, a null country or any
			// exception gives the empty string.
			List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
			if (addresses != null && !addresses.isEmpty() && addresses.get(0).getCountryName() != null) {
				return addresses.get(0).getCountryName();
			}
		} catch (Exception e) {
		}
		return "";
	}

	// The number of senders in the new-messages list.
	public static String getUnreadCount(Context context) {
		Cursor cursor = context.getContentResolver().query(DataProvider.myNewMessagesUri,
				new String[] { "_id" }, null, null, null);
		// Counts rows, one per sender; a null cursor counts as 0, and the number is returned as
		// text, such as "3".
		int count = cursor == null ? 0 : cursor.getCount();
		if (cursor != null) {
			cursor.close();
		}
		return String.valueOf(count);
	}

	public static void cancelNotification(Context context, int id) {
		// Cancels the notification by the id it was posted with.
		NotificationManagerCompat.from(context).cancel(id);
	}

	// Fills the icon, headline, body and call-to-action views that the ad rows register.
	public static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
		((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
		((TextView) adView.getBodyView()).setText(nativeAd.getBody());
		((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
		// The casts above need the registered views to be TextView and ImageView. With no icon,
		// the view is hidden but keeps its space (INVISIBLE, not GONE); otherwise it shows the
		// icon's drawable.
		if (nativeAd.getIcon() == null) {
			adView.getIconView().setVisibility(View.INVISIBLE);
		} else {
			((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
			adView.getIconView().setVisibility(View.VISIBLE);
		}
		adView.setVisibility(View.VISIBLE);
		// Called last, after every asset view has been filled.
		adView.setNativeAd(nativeAd);
	}

	// Stores the server configuration under its JSON keys.
	public static void saveConfig(Context context, AppConfig config) {
		// Writes each key present in config; keys that are absent keep what was stored before.
		SharedPreferences.Editor editor = context.getSharedPreferences("appConfig", Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, Integer> entry : config.values.entrySet()) {
			editor.putInt(entry.getKey(), entry.getValue());
		}
		// apply writes in the background and returns at once; the new values can be read in this
		// process straight away.
		editor.apply();
	}

	// Restores the stored configuration; a value never stored keeps the current one. A push can start the
	// process before any screen has loaded it.
	public static void loadLocalConfig(Context context) {
		// Each stored key fills one static field of GCMIntentService, with that field's present
		// value as the default; if SERVER_CALLS_MAX_ATTEMPTS was never saved, maxRetries keeps its
		// value. Keys and fields are paired line by line, not by name, so any change must keep
		// both sides together.
		SharedPreferences p = context.getSharedPreferences("appConfig", Context.MODE_PRIVATE);
		GCMIntentService.mainRoomCodeDefault = p.getInt("INT_ADS_SHCNT_FB_MED_CA_COUNT", GCMIntentService.mainRoomCodeDefault);
		GCMIntentService.mainRoomNotifyDefault = p.getInt("INT_ADS_ENTER_ROOM_ACTIVITY_COUNT", GCMIntentService.mainRoomNotifyDefault);
		GCMIntentService.cleanRoomCodeDefault = p.getInt("INT_ADS_ENTER_USER_ROOM_ACTIVITY_COUNT", GCMIntentService.cleanRoomCodeDefault);
		GCMIntentService.cleanRoomNotifyDefault = p.getInt("INT_ADS_OTHER_UTIL_COUNT", GCMIntentService.cleanRoomNotifyDefault);
		GCMIntentService.adultRoomCodeDefault = p.getInt("INT_ADS_AUD_SHR_COUNT", GCMIntentService.adultRoomCodeDefault);
		GCMIntentService.adultRoomNotifyDefault = p.getInt("INT_ADS_PST_SHR_COUNT", GCMIntentService.adultRoomNotifyDefault);
		GCMIntentService.maxRoomEntries = p.getInt("MAX_REP_MSG_COUNT", GCMIntentService.maxRoomEntries);
		GCMIntentService.maxUserEntries = p.getInt("MAX_REP_MSG_COUNT_ROOM", GCMIntentService.maxUserEntries);
		GCMIntentService.privateChatDefault = p.getInt("checkForDeviceIntegrity", GCMIntentService.privateChatDefault);
		GCMIntentService.publicChatDefault = p.getInt("blockNotIntegratedDevices", GCMIntentService.publicChatDefault);
		GCMIntentService.mainRoomLoggedOut = p.getInt("blockFalseTrue", GCMIntentService.mainRoomLoggedOut);
		GCMIntentService.cleanRoomLoggedOut = p.getInt("blockTrueFalse", GCMIntentService.cleanRoomLoggedOut);
		GCMIntentService.adultRoomLoggedOut = p.getInt("blockFalseFalse", GCMIntentService.adultRoomLoggedOut);
		GCMIntentService.roomStatusNone = p.getInt("onlineofflinecheck", GCMIntentService.roomStatusNone);
		GCMIntentService.userStatusNone = p.getInt("multiaccountblock", GCMIntentService.userStatusNone);
		GCMIntentService.maxRetries = p.getInt("SERVER_CALLS_MAX_ATTEMPTS", GCMIntentService.maxRetries);
		GCMIntentService.shortDelayMs = p.getInt("SERVER_CALLS_BACKOFF_MILLI", GCMIntentService.shortDelayMs);
		GCMIntentService.messageStatusEnabled = p.getInt("ENABLE_READREPORT_PP", GCMIntentService.messageStatusEnabled);
		GCMIntentService.imageFeatureEnabled = p.getInt("ENABLE_READREPORT_PP_READ", GCMIntentService.imageFeatureEnabled);
		GCMIntentService.broadcastStatusEnabled = p.getInt("ENABLE_READREPORT_BROADCAST", GCMIntentService.broadcastStatusEnabled);
		GCMIntentService.audioFeatureEnabled = p.getInt("CHECK_PLAYSTORE_INSTALL", GCMIntentService.audioFeatureEnabled);
		GCMIntentService.requestTimeoutMs = p.getInt("VOLLEY_TIMEOUT", GCMIntentService.requestTimeoutMs);
		GCMIntentService.retryDelayMs = p.getInt("WAITINTERSTETIALADTIME", GCMIntentService.retryDelayMs);
		GCMIntentService.videoFeatureEnabled = p.getInt("ENABLE_INTENT_AD_CA", GCMIntentService.videoFeatureEnabled);
		GCMIntentService.roomFeatureEnabled = p.getInt("ENABLE_INTENT_AD_RA", GCMIntentService.roomFeatureEnabled);
		GCMIntentService.userRoomFeatureEnabled = p.getInt("ENABLE_INTENT_AD_URA", GCMIntentService.userRoomFeatureEnabled);
		GCMIntentService.postFeatureEnabled = p.getInt("ENABLE_INTENT_AD_PA", GCMIntentService.postFeatureEnabled);
		GCMIntentService.maxListSize = p.getInt("MSG_FRAGMENT_NATIVEAD_STPS", GCMIntentService.maxListSize);
	}

	// The notificationstatus of a room's or post's login row (introomslogin, postlogin), kept when the row is
	// written again; "1" (on) where there is no row yet, as a new row gets.
	public static String loginNotificationStatus(Context context, Uri loginUri, String roomId) {
		// The default when there is no row for the room, or its column is null.
		String status = "1";
		try (Cursor c = context.getContentResolver().query(loginUri, new String[]{"notificationstatus"}, "roomid = ?",
				new String[]{roomId}, null)) {
			// try-with-resources closes the cursor; a null cursor is allowed and skipped.
			if (c != null && c.moveToFirst() && c.getString(0) != null) status = c.getString(0);
		}
		return status;
	}

	// Online (1) or offline (0) state of a user, as the presence socket reports it.
	public static void setUserStatus(Context context, String email, int online) {
		// Keyed by email in the userStatus preferences; a later call overwrites the value, and
		// apply does not wait for the disk.
		context.getSharedPreferences("userStatus", Context.MODE_PRIVATE).edit().putInt(email, online).apply();
	}

	// ==================== BROADCAST SENDERS ====================
	// Each broadcast is addressed to this app's own package.
	public static void send(Context context, String action, String... extras) {
		// setPackage keeps the broadcast inside this app.
		Intent intent = new Intent(ACTION_PREFIX + action).setPackage(context.getPackageName());
		// Extras are read as key/value pairs: ("roomid", "7") adds roomid=7, and an odd trailing
		// key with no value is ignored.
		for (int i = 0; i + 1 < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		context.sendBroadcast(intent);
	}

	public static void onRoomMessageReceived(Context context, String roomId) {
		send(context, "ROOMACTIVITY", "roomid", roomId);
	}

	public static void onUserRoomMessageReceived(Context context, String roomId) {
		send(context, "ACTION_USER_ROOMACTIVITY", "roomid", roomId);
	}

	public static void onPostMessageReceived(Context context, String postId) {
		send(context, "ACTION_POST_ACTIVITY", "postid", postId);
	}

	/**
	 * The kick, block and unblock senders all carry roomid, roomname and name (the owner), under
	 * one action for each event and room kind.
	 */
	public static void onKickedFromRoom(Context context, String roomId, String roomName, String ownerName) {
		send(context, "KICK_FROM_ROOM", "roomid", roomId, "roomname", roomName, "name", ownerName);
	}

	public static void onKickedFromUserRoom(Context context, String roomId, String roomName, String ownerName) {
		send(context, "KICK_FROM_USER_ROOM", "roomid", roomId, "roomname", roomName, "name", ownerName);
	}

	public static void onBlockedFromRoom(Context context, String roomId, String roomName, String ownerName) {
		send(context, "BLOCK_FROM_ROOM", "roomid", roomId, "roomname", roomName, "name", ownerName);
	}

	public static void onBlockedFromUserRoom(Context context, String roomId, String roomName, String ownerName) {
		send(context, "BLOCK_FROM_USER_ROOM", "roomid", roomId, "roomname", roomName, "name", ownerName);
	}

	public static void onUnblockedFromRoom(Context context, String roomId, String roomName, String ownerName) {
		send(context, "UNBLOCK_FROM_ROOM", "roomid", roomId, "roomname", roomName, "name", ownerName);
	}

	public static void onUnblockedFromUserRoom(Context context, String roomId, String roomName, String ownerName) {
		send(context, "UNBLOCK_FROM_USER_ROOM", "roomid", roomId, "roomname", roomName, "name", ownerName);
	}

	// The ban reaches the home screen and every open chat, room, user room and post screen.
	public static void onBlockedFromChat(Context context) {
		// Sends five broadcasts, one per suffix: "" gives BLOCK_FROM_CHAT and "_RA" gives
		// BLOCK_FROM_CHAT_RA, so each screen's receiver needs only its own action.
		for (String screen : new String[] { "", "_CA", "_RA", "_URA", "_POST" }) {
			send(context, "BLOCK_FROM_CHAT" + screen);
		}
	}

	public static void onUnblockedFromChat(Context context) {
		// Sends only the plain action, not one per screen.
		send(context, "UNBLOCK_FROM_CHAT");
	}

	public static void onBlockedByUser(Context context, String blockerName, String blockerEmail) {
		send(context, "BLOCK_FROM_USER", "blockerName", blockerName, "blockerEmail", blockerEmail);
	}

	// A new registration id for the open chat, room, user room and post screens.
	public static void storeRegId(Context context, String regId) {
		// Each of these four senders uses its own action, and a receiver matches it only when its
		// string is identical, underscores included.
		send(context, "UPDATE_REGID_TO_CA", "regid", regId);
	}

	public static void updateRoomsRegId(Context context, String regId) {
		send(context, "UPDATE_REGID_TO_RA", "regid", regId);
	}

	public static void updateUserRoomsRegId(Context context, String regId) {
		send(context, "UPDATE_REGID_TO__USER_RA", "regid", regId);
	}

	public static void updatePostsRegId(Context context, String regId) {
		send(context, "UPDATE_REGID_TO_POST", "regid", regId);
	}

	public static void storeIncomingMessage(Context context, String regId, String name, String email, String age,
			String gender, String avatar, String incomingMsgId, String internalMsgId) {
		// incomingid carries incomingMsgId, and hereid carries internalMsgId.
		send(context, "ChatActivity", "regid", regId, "name", name, "email", email, "age", age, "gender", gender,
				"avatar", avatar, "incomingid", incomingMsgId, "hereid", internalMsgId);
	}

	public static void storeIncomingBroadcast(Context context, String regId, String name, String email, String age,
			String gender, String avatar) {
		send(context, "ChatActivity_Broadcast", "regid", regId, "name", name, "email", email, "age", age,
				"gender", gender, "avatar", avatar);
	}

	// The new-messages list reloads.
	public static void updateIncomingContact(Context context, String regId, String name, String email, String age,
			String gender, String avatar) {
		send(context, "NEWMSG", "regid", regId, "name", name, "email", email, "age", age, "gender", gender,
				"avatar", avatar);
	}

	public static void updateHistoryContact(Context context, String regId, String name, String email, String age,
			String gender, String avatar) {
		updateContact(context, DataProvider.myHistoryUri, regId, name, email, age, gender, avatar);
	}

	public static void updateFavoriteContact(Context context, String regId, String name, String email, String age,
			String gender, String avatar) {
		updateContact(context, DataProvider.myContactsUri, regId, name, email, age, gender, avatar);
	}

	// Keeps a stored contact's details current.
	public static void updateContact(Context context, Uri table, String regId, String name, String email, String age,
			String gender, String avatar) {
		// email is only the match key and is not written. A contact with no row stays absent,
		// since update inserts nothing.
		ContentValues values = new ContentValues();
		values.put("gcm_regid", regId);
		values.put("name", name);
		values.put("age", age);
		values.put("gender", gender);
		values.put("avatar", avatar);
		context.getContentResolver().update(table, values, "email = ? ", new String[] { email });
	}

	// The home screen's unread count and launcher badge follow the new-messages list.
	public static void refreshMessageCount(Context context) {
		send(context, "ToMainActivity");
	}

	// The favourites and history lists reload; their receivers read these extras.
	public static void refreshLists(Context context) {
		send(context, "FavList", "message", "");
		// Order: favourites and history first, then the unread count, then the online list.
		refreshMessageCount(context);
		// The online list listens for incoming messages under this action.
		context.sendBroadcast(new Intent("com.demo.randomneighborchat.INCOMING_MESSAGE").setPackage(context.getPackageName()));
	}

	// Leaving a chat clears its unread flag, so the new-messages and favourites lists reload.
	public static void onChatPaused(Context context) {
		// refreshMsgCount carries no extras; FavList carries an empty message, as refreshLists
		// sends it.
		send(context, "refreshMsgCount");
		send(context, "FavList", "message", "");
	}
}
