package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.vanniktech.emoji.EmojiTextView;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ChatUser;
import unnamed.DefaultRetryPolicy;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.NetworkError;
import unnamed.UserListAdapter;

/**
 * This is the chat room screen. It sends emoji, text and reply messages to the room, fetches image
 * credits and keeps a per-room "keep me logged in" setting. It also serves as the callback target
 * for MessagesFragmentRoom and as a click listener.
 */
public class RoomActivity extends AppCompatActivity implements
		MessagesFragmentRoom.RoomCallbacks, View.OnClickListener {
	public String countryCode2;
	public String gender;
	public String age;
	public String roomId;
	public String roomName;
	public String userEmail;
	public String gcmRegId;
	public String longitude;
	public String latitude;
	public String avatar;
	public String rank;
	public String activityLevel;
	public String deviceId;

	public UserListAdapter userAdapter;
	public EmojiTextView infoText;
	public EmojiTextView noticeTitle;
	public CopyOnWriteArrayList<ChatUser> mainRoomList;
	public boolean adVisible;
	public CopyOnWriteArrayList<String> authorizedEmails;
	public SharedPreferences subscriptionPrefs;
	public ProgressDialog creditDialog;
	public int versionCode = 0;
	public boolean isLoading = false;
	public TextView creditLabel;
	/**
	 * This is a hex colour string sent as textColor with text and reply messages.
	 */
	public String chatTextColor = "#808080";

	public CopyOnWriteArrayList<String> adminEmails2;
	public com.android.billingclient.api.a billingClient;
	public boolean isPlayStoreVersion  =  true;
	public final String[] creditProductIds = {"credit_five_roomaudio_en", "credit_ten_roomaudio_en",
			"credit_fifteen_roomaudio_en", "credit_five_roomimages_en", "credit_ten_roomimages_en",
			"credit_fifteen_roomimages_en"};

	/**
	 * There are three gates, checked in this order. isLoading must be true, otherwise the user
	 * only gets a please-wait toast. The user's email must be in authorizedEmails.
	 * isPlayStoreVersion must be true. Only then is the balance fetched.
	 */
	public final void fetchImageCredit() {
		if(isLoading){
			if (authorizedEmails.contains(userEmail)) {
				if (isPlayStoreVersion) {
					creditDialog = new ProgressDialog(this);
					creditDialog.setTitle(getResources().getString(
							R.string.SyncInProgress_PD));
					creditDialog.setMessage(getResources().getString(
							R.string.br_DialogSendingPleaseWait));
					// The dialog cannot be cancelled, so it stays up until one of the two
					// listeners closes it.
					creditDialog.setCancelable(false);
					creditDialog.setIndeterminate(true);
					creditDialog.show();
					final String url = "https://api.example/gcm_server_php/getCredit.php";

					RequestQueue requestQueue = NetworkSingleton.getInstance(
							getApplicationContext()).getRequestQueue();
					PostStringRequest pstr = new PostStringRequest(
							1, url,
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									// The dialog is closed before the body is parsed, so it also
									// closes when parsing fails. The error listener below closes
									// it the same way.
									if (creditDialog != null) {
										if (creditDialog.isShowing())
											creditDialog.dismiss();
									}

									try {
										// The body must be a bare integer. Anything else throws
										// here, and the catch only shows a toast; the progress
										// dialog was already closed above.
										int credit  =  Integer.parseInt(response);
										// Only a positive balance opens the picker. With zero or a
										// negative number the label shows 0 and the room is
										// refreshed instead.
										if (credit > 0) {
											getEmptyText(RoomActivity.this).setVisibility(View.VISIBLE);
											getEmptyText(RoomActivity.this)
													.setText(
															getResources()
																	.getString(
																			R.string.textView_ImagesToSend)
																	+ ":" + credit);
											// Open gallery
											Intent intent = new Intent(Intent.ACTION_PICK,
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
											intent.setType("image/*");
											intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
													);
											// The picked image comes back through onActivityResult
											// under getRecordRequestCode().
											startActivityForResult((Intent.createChooser(intent,
													getResources().getString(
															R.string.CA_PickPicture))),
													getRecordRequestCode());
										}else {
											getEmptyText(RoomActivity.this).setVisibility(View.VISIBLE);
											getEmptyText(RoomActivity.this)
													.setText(
															getResources()
																	.getString(
																			R.string.textView_ImagesToSend)
																	+ ":"+ 0);
											refreshRoom(RoomActivity.this);
										}
									}catch(Exception e){
										Toast.makeText(RoomActivity.this,
												R.string.pleaseTryAgain,
												Toast.LENGTH_LONG).show();

									}
								}
							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(NetworkError error) {
									if (creditDialog != null) {
										if (creditDialog.isShowing())
											creditDialog.dismiss();
									}
									Toast.makeText(RoomActivity.this,
											R.string.pleaseTryAgain,
											Toast.LENGTH_LONG).show();
								}
							}) {
						@Override
						public Map<String, String> getParams() {
							Map<String, String> params = new HashMap<String, String>();
							params.put("sub_email", userEmail);
							params.put("credit_type", "no_of_images_room");
							return params;
						}

					};
					requestQueue.add(pstr);
				}else {
					Toast.makeText(RoomActivity.this, R.string.plzUsePlayStoreVersion, Toast.LENGTH_SHORT).show();
				}
			} else {
				showMessageDialog(getString(R.string.youarenotauthorized));
			}
		}else {
			Toast.makeText(this, R.string.br_DialogSendingPleaseWait, Toast.LENGTH_SHORT).show();
		}
	}

	public final void sendEmoji(String msg) {
		sendEmojiMessage(msg);
	}

	public final void sendEmojiMessage(final String msg) {
		// The message is written to the local table before the POST, so it shows at once. The
		// server reply then decides its fate: a success marks the row with msgstatus 1, while a
		// failure reply, an exception or a network error deletes the row and shows a toast.
		final ContentValues values = new ContentValues();
		values.put("roomid", roomId);
		values.put("type", DataProvider.MessageType.OUTGOINGEMO.ordinal());
		values.put("senderEmail", userEmail);
		values.put("message", msg);
		values.put("email", userEmail);
		values.put("name", countryCode2);
		values.put("gender", gender);
		values.put("age", age);
		values.put("gcm_regid", gcmRegId);
		values.put("loclong", longitude);
		values.put("loclat", latitude);
		values.put("avatar", avatar);
		values.put("rank", rank);
		values.put("activitylevel", activityLevel);
		values.put("device_id", deviceId);
		Uri insertedRow = getContentResolver().insert(
				DataProvider.roomMessagesUri, values);
		String msgId = "";
		if (insertedRow != null) {
			String roomMessageURI = insertedRow.toString();
			final String PREFIX = "content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/";
			// the row id follows the provider prefix
			if (roomMessageURI.startsWith(PREFIX)) {
				msgId = roomMessageURI.substring(PREFIX.length());
			}
		}

		RequestQueue requestQueue = NetworkSingleton.getInstance(
				getApplicationContext()).getRequestQueue();
		final String final_id = msgId;
		PostStringRequest pstr = new PostStringRequest(
				1, "https://api.example/gcm_server_php/emosendtoroom.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							if (!TextUtils.isEmpty(response)) {
								// Success means the body ends with "success", so text in front of
								// it is allowed. An empty body takes neither branch, so the row
								// keeps its initial status and no toast appears.
								if (response.endsWith("success")) {
									ContentValues values2 = new ContentValues();
									values2.put("msgstatus", 1);
									getContentResolver()
											.update(DataProvider.roomMessagesUri,
													values2, "_id=?",
													new String[] { final_id });
								} else {
									getContentResolver()
											.delete(DataProvider.roomMessagesUri,
													"_id = ? ",
													new String[] { final_id });

									Toast.makeText(
											RoomActivity.this,
											R.string.CA_cannotSendMsg,
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (Exception e) {
							getContentResolver().delete(
									DataProvider.roomMessagesUri,
									"_id = ? ",
									new String[] { final_id });
							Toast.makeText(
									RoomActivity.this,
									R.string.CA_cannotSendMsg,
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(NetworkError error) {
				getContentResolver().delete(
						DataProvider.roomMessagesUri,
						"_id = ? ",
						new String[] { final_id });
				Toast.makeText(
						RoomActivity.this,
						R.string.CA_cannotSendMsg,
						Toast.LENGTH_SHORT).show();
			}
		}) {
			@Override
			public Map<String, String> getParams() {
				Map<String, String> parameters = new HashMap<>();
				parameters.put("roomid", roomId);
				parameters.put("fromEmail", userEmail);
				parameters.put("emo", msg);
				parameters.put("callerName", countryCode2);
				parameters.put("callerGender", gender);
				parameters.put("callerAge", age);
				parameters.put("callerRegID", gcmRegId);
				parameters.put("callerAvatar", avatar);
				parameters.put("versionCode", String.valueOf(versionCode));
				parameters.put("rank", rank);
				parameters.put("activitylevel", activityLevel);
				parameters.put("deviceid", deviceId);
				parameters.put("packageName", "com.jalvalin.randomneighborchatEnglish");
				return parameters;
			}
		};
		// All three send paths use the timeout from GCMIntentService.requestTimeoutMs and the same
		// retry and caching settings.
		int socketTimeout = GCMIntentService.requestTimeoutMs;
		pstr.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 1, 1.0f));
		pstr.setShouldCache(false);
		requestQueue.add(pstr);
	}

	public final void sendMessage(String msg) {
		// A message is dropped without notice when it is empty, or when gcmRegId or userEmail is
		// the placeholder "N/A", or when gcmRegId is empty.
		if (!TextUtils.isEmpty(msg) && !gcmRegId.equals("N/A")
				&& !userEmail.equals("N/A") && !TextUtils.isEmpty(gcmRegId)) {
			// While adVisible is set, every text goes out as a reply that carries the quoted
			// sender and text. Otherwise it goes out as a plain room message.
			if (adVisible) {
				sendReplyMessage(msg);
			} else {
				sendTextMessage(msg);
			}
		}
	}

	public final void sendTextMessage(final String msg) {
		final ContentValues values = new ContentValues();
		values.put("roomid", roomId);
		values.put("type", DataProvider.MessageType.OUTGOING.ordinal());
		values.put("senderEmail", userEmail);
		values.put("message", msg);
		values.put("email", userEmail);
		values.put("name", countryCode2);
		values.put("gender", gender);
		values.put("age", age);
		values.put("gcm_regid", gcmRegId);
		values.put("loclong", longitude);
		values.put("loclat", latitude);
		values.put("avatar", avatar);
		values.put("rank", rank);
		values.put("activitylevel", activityLevel);
		values.put("device_id", deviceId);
		// Text and reply messages store and send chatTextColor; emoji messages carry no colour.
		values.put("textColor", chatTextColor);
		Uri insertedRow = getContentResolver().insert(
				DataProvider.roomMessagesUri, values);
		String msgId = "";
		if (insertedRow != null) {
			String roomMessageURI = insertedRow.toString();
			final String PREFIX = "content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/";
			if (roomMessageURI.startsWith(PREFIX)) {
				msgId = roomMessageURI.substring(PREFIX.length());
			}
		}

		RequestQueue requestQueue = NetworkSingleton.getInstance(
				getApplicationContext()).getRequestQueue();

		final String final_id = msgId;
		PostStringRequest pstr = new PostStringRequest(
				1, "https://api.example/gcm_server_php/sendtoroom.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							if (!TextUtils.isEmpty(response)) {
								if (response.endsWith("success")) {
									ContentValues values2 = new ContentValues();
									values2.put("msgstatus", 1);
									getContentResolver().update(
											DataProvider.roomMessagesUri,
											values2, "_id=?",
											new String[] { final_id });
								} else {
									getContentResolver().delete(
											DataProvider.roomMessagesUri,
											"_id = ? ",
											new String[] { final_id });

									Toast.makeText(RoomActivity.this,
											R.string.CA_cannotSendMsg,
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (Exception e) {
							getContentResolver().delete(
									DataProvider.roomMessagesUri,
									"_id = ? ",
									new String[] { final_id });
							Toast.makeText(RoomActivity.this,
									R.string.CA_cannotSendMsg,
									Toast.LENGTH_SHORT).show();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(NetworkError error) {
						getContentResolver().delete(
								DataProvider.roomMessagesUri,
								"_id = ? ",
								new String[] { final_id });
						Toast.makeText(RoomActivity.this,
								R.string.CA_cannotSendMsg,
								Toast.LENGTH_SHORT).show();

					}
				}) {
			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("roomid", roomId);
				params.put("fromEmail", userEmail);
				params.put("msg", msg);
				params.put("callerName", countryCode2);
				params.put("callerGender", gender);
				params.put("callerAge", age);
				params.put("callerRegID", gcmRegId);
				params.put("callerAvatar", avatar);
				params.put("versionCode", String.valueOf(versionCode));
				params.put("rank", rank);
				params.put("activitylevel", activityLevel);
				params.put("textColor", chatTextColor);
				params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
				params.put("deviceid", deviceId);
				return params;
			}
		};
		int socketTimeout = GCMIntentService.requestTimeoutMs;
		pstr.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 1, 1.0f));
		pstr.setShouldCache(false);
		requestQueue.add(pstr);
	}

	public final void sendReplyMessage(final String msg) {
		final ContentValues values = new ContentValues();
		values.put("roomid", roomId);
		values.put("type", DataProvider.MessageType.OUTGOINGREPLY.ordinal());
		values.put("senderEmail", userEmail);
		values.put("message", msg);
		values.put("email", userEmail);
		values.put("name", countryCode2);
		values.put("gender", gender);
		values.put("age", age);
		values.put("gcm_regid", gcmRegId);
		values.put("loclong", longitude);
		values.put("loclat", latitude);
		values.put("avatar", avatar);
		values.put("rank", rank);
		values.put("activitylevel", activityLevel);
		values.put("device_id", deviceId);
		// The quoted name and text are taken from infoText and noticeTitle. They are read here for
		// the local row and read again in getParams when the request is built.
		values.put("replySenderName", infoText.getText().toString());
		values.put("replySenderText", noticeTitle.getText().toString());
		values.put("textColor", chatTextColor);
		Uri insertedRow = getContentResolver().insert(
				DataProvider.roomMessagesUri, values);
		String msgId = "";
		if (insertedRow != null) {
			String roomMessageURI = insertedRow.toString();
			final String PREFIX = "content://com.jalvalin.randomneighborchatEnglish.provider/roommessages/";
			if (roomMessageURI.startsWith(PREFIX)) {
				msgId = roomMessageURI.substring(PREFIX.length());
			}
		}

		RequestQueue requestQueue = NetworkSingleton.getInstance(
				getApplicationContext()).getRequestQueue();

		final String final_id = msgId;
		PostStringRequest pstr = new PostStringRequest(
				1, "https://api.example/gcm_server_php/sendtoroomreply.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							if (!TextUtils.isEmpty(response)) {
								if (response.endsWith("success")) {
									// The credits prompt is shown only after a confirmed reply,
									// and before the row is marked as sent.
									showCreditsPrompt(RoomActivity.this);
									ContentValues values2 = new ContentValues();
									values2.put("msgstatus", 1);
									getContentResolver().update(
											DataProvider.roomMessagesUri, values2,
											"_id=?", new String[] {final_id});
								} else {
									getContentResolver().delete(
											DataProvider.roomMessagesUri,
											"_id = ? ",
											new String[] {final_id});

									Toast.makeText(RoomActivity.this,
											R.string.CA_cannotSendMsg,
											Toast.LENGTH_SHORT).show();
								}
							}
						} catch (Exception e) {
							getContentResolver().delete(
									DataProvider.roomMessagesUri,
									"_id = ? ",
									new String[] {final_id});
							Toast.makeText(RoomActivity.this,
									R.string.CA_cannotSendMsg,
									Toast.LENGTH_SHORT).show();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(NetworkError error) {
						getContentResolver().delete(
								DataProvider.roomMessagesUri,
								"_id = ? ",
								new String[] {final_id});
						Toast.makeText(RoomActivity.this,
								R.string.CA_cannotSendMsg,
								Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("roomid", roomId);
				params.put("fromEmail", userEmail);
				params.put("msg", msg);
				params.put("callerName", countryCode2);
				params.put("callerGender", gender);
				params.put("callerAge", age);
				params.put("callerRegID", gcmRegId);
				params.put("callerAvatar", avatar);
				params.put("versionCode", String.valueOf(versionCode));
				params.put("rank", rank);
				params.put("activitylevel", activityLevel);
				params.put("deviceid", deviceId);
				// Both the local row and the server get the same two views: noticeTitle holds the
				// quoted text and infoText holds the quoted sender name.
				params.put("sendertextreply", noticeTitle.getText().toString());
				params.put("sendernamereply", infoText.getText().toString());
				params.put("textColor", chatTextColor);
				params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
				return params;
			}
		};
		int socketTimeout  =  GCMIntentService.requestTimeoutMs;
		pstr.setRetryPolicy(new DefaultRetryPolicy(socketTimeout, 1, 1.0f));
		pstr.setShouldCache(false);
		requestQueue.add(pstr);
	}

	/**
	 * 0 unchecks the item and 1 checks it. Any other value leaves it as it is.
	 */
	public final void setMenuItemChecked(MenuItem item, int value) {
		switch (value) {
			case 0 :

				item.setChecked(false);

				break;
			case 1 :

				item.setChecked(true);

				break;
			default :

				break;
		}
	}

	/**
	 * Turning the setting off (0) asks for confirmation first, while any other value is stored at
	 * once. Only room ids "1", "3" and "4" have a key, so for other rooms nothing is stored,
	 * though the confirm path still shows "done".
	 */
	public final void setKeepMeLoggedIn(final int value) {
		if (value == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					R.style.MyDialogTheme);
			builder.setMessage(
					getResources().getString(R.string.youNoLongerWillReceive))
					.setTitle(getResources().getString(R.string.warningPrmpt))
					.setCancelable(true)
					.setPositiveButton(
							getResources().getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int whichButton) {
									SharedPreferences.Editor editor = getSharedPreferences(
											"keepMeLoggedIn", MODE_PRIVATE)
											.edit();
									// The room-to-key mapping here must stay the same as in the
									// else branch below and in updateKeepLoggedIn.
									if (roomId.equals("1")) {
										editor.putInt("keepMeInMain", value);
									} else if (roomId.equals("3")) {
										editor.putInt("keepMeInClean", value);
									} else if (roomId.equals("4")) {
										editor.putInt("keepMeInAdult", value);
									}
									editor.apply();
									Toast.makeText(RoomActivity.this,
											R.string.doneprmpt, Toast.LENGTH_SHORT)
											.show();
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.cancel_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int whichButton) {
									dialog.cancel();
								}
							});
			AlertDialog permissionDialog = builder.create();
			permissionDialog.show();

		} else {
			SharedPreferences.Editor editor = getSharedPreferences("keepMeLoggedIn",
					MODE_PRIVATE).edit();
			if (roomId.equals("1")) {
				editor.putInt("keepMeInMain", value);
			} else if (roomId.equals("3")) {
				editor.putInt("keepMeInClean", value);
			} else if (roomId.equals("4")) {
				editor.putInt("keepMeInAdult", value);
			}
			editor.apply();
		}
	}

	public final void updateKeepLoggedIn(final MenuItem item) {
		// A missing key, or a room without a key, counts as 1, which means logged in.
		int keepMeIn = 1;
		SharedPreferences pref = getSharedPreferences("keepMeLoggedIn",
				MODE_PRIVATE);
		if (roomId.equals("1")) {
			keepMeIn = pref.getInt("keepMeInMain", 1);
		} else if (roomId.equals("3")) {
			keepMeIn = pref.getInt("keepMeInClean", 1);
		} else if (roomId.equals("4")) {
			keepMeIn = pref.getInt("keepMeInAdult", 1);
		}
		// A stored 0 makes the user confirm logging back in. Yes applies 1 through
		// handleResultCode and handleMenuItem. No passes finalKeepMeIn, which is always 0 in this
		// branch, so the item stays unchecked.
		if (keepMeIn == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,
					R.style.MyDialogTheme);
			final int finalKeepMeIn = keepMeIn;
			builder.setMessage(
					getResources()
							.getString(R.string.youLoggedOutFromThisRoom))
					.setTitle(getResources().getString(R.string.loginStatus))
					.setCancelable(true)
					.setPositiveButton(
							getResources().getString(R.string.yesPrmpt),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int whichButton) {
									handleResultCode(RoomActivity.this, 1);
									handleMenuItem(RoomActivity.this, item, 1);
									Toast.makeText(RoomActivity.this,
											R.string.doneprmpt, Toast.LENGTH_SHORT)
											.show();
								}
							})
					.setNegativeButton(
							getResources()
									.getString(
											R.string.CA_DeleteConversationNO),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int whichButton) {
									handleMenuItem(RoomActivity.this, item,
											finalKeepMeIn);
									dialog.cancel();
								}
							});
			AlertDialog permissionDialog = builder.create();
			permissionDialog.show();

		} else {
			// Here keepMeIn is never 0, so the stored value is shown on the menu item as it is.
			setMenuItemChecked(item, keepMeIn);
		}
	}

	public final void addCredit(final int creditValue, final String creditType,
						   final String originalJson, final String orderID) {
		String url = "https://api.example/gcm_server_php/AddVids.php";
		RequestQueue requestQueue = NetworkSingleton.getInstance(
				getApplicationContext()).getRequestQueue();
		PostStringRequest pstr = new PostStringRequest(
				1, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The server body is shown as the new balance without parsing. A
						// creditType other than the two listed updates no label, but the order id
						// dialog is still shown.
						switch (creditType) {
							case "no_of_audio_room":
								getTopText(RoomActivity.this).setVisibility(View.VISIBLE);
								getTopText(RoomActivity.this)
										.setText(
												getResources()
														.getString(
																R.string.textView_RoomAudio_you_have)
														+ ":" + response);
								break;
							case "no_of_images_room":
								getEmptyText(RoomActivity.this).setVisibility(View.VISIBLE);
								getEmptyText(RoomActivity.this)
										.setText(
												getResources()
														.getString(
																R.string.textView_ImagesToSend)
														+ ":" + response);
								break;
						}
						showMessageDialog(orderID);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(final NetworkError error) {
				// The error dialog is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showMessageDialog(getString(R.string.pleaseTryAgain));
					}
				});
			}
		}) {
			@Override
			public Map<String, String> getParams() {
				Map<String, String> parameters = new HashMap<>();
				parameters.put("sub_email", userEmail);
				parameters.put("NoOfCredit", String.valueOf(creditValue));
				parameters.put("credit_type", creditType);
				parameters.put("versionCode", String.valueOf(versionCode));
				parameters.put("packageName", "com.jalvalin.randomneighborchatEnglish");
				// originalJson is passed through unchanged so the server receives the purchase
				// data with the credit request.
				parameters.put("originalJson", originalJson);
				return parameters;
			}
		};

		requestQueue.add(pstr);

	}


}
