package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ImageTarget;
import unnamed.NetworkSingleton;
import unnamed.ImageStrategy;
import unnamed.ImageTransition;
import unnamed.RetryPolicy;
import unnamed.PostStringRequest;
import unnamed.JsonRequest;
import unnamed.JsonObject;
import unnamed.ImageOptions;
import unnamed.RequestQueue;
import unnamed.Response;
import unnamed.NetworkError;
import unnamed.RoomPopup;
import unnamed.ImageRequestManager;
import unnamed.AppUtils;

public class ChatActivityFragment extends AppCompatActivity implements
		MessagesFragment.OnFragmentInteractionListener,
		android.view.View.OnClickListener {
	public final String logTag = ChatActivityFragment.class.getSimpleName();
	public String partnerEmail;
	public String senderEmail;
	public String callerName;
	public String callerGender;
	public String callerAge;
	public String callerRegID;
	public String callerAvatar;
	public String rank;
	public String partnerGender;
	public String partnerAge;
	public String partnerRank;
	public String destRegID;
	public String latitude;

	public MediaRecorder mediaRecorder = null;
	public String pendingMessage = "";

	public boolean isRecording = false;
	public int versionCode = 0;

	public ProgressDialog clearMessagesDialog;

	public Switch autoScrollSwitch;
	public TextView headerTextView;
	public ProgressDialog loadingDialog2;
	public int maxAttempts = 100;
	public int dialogWidth = 500;
	public TextView creditTextView;
	public CopyOnWriteArrayList<String> adminEmails;
	public AlertDialog alertDialog2;
	public ProgressDialog activityLevelDialog2;
	public AlertDialog noticeDialog;

	public RoomPopup adapter;
	public String deviceId;
	public TextView statusView;
	public ProgressDialog uploadDialog;

	public String activityLevel;

	/**
	 * The latest value is read when each upload builds its request, so uploads sent after this use
	 * the new id.
	 */
	public final BroadcastReceiver regIdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			callerRegID = intent.getStringExtra("regid");
		}
	};

	/**
	 * Shows the image file at the given path in the action bar, loaded at the given size. A
	 * missing file does nothing and any error is ignored.
	 */
	public final void loadThumbnail(String localPartnerAvatarPath, int width,
			int height) {
		try {
			File file = new File(localPartnerAvatarPath);
			if (file.exists()) {
				int viewWidth = width;
				int viewHeight = height;
				ImageRequestManager.with(this)
						.asBitmap()
						.load(file)
						.apply(ImageOptions.baseOptions())
						.apply(ImageOptions.additionalOptions())
						.apply(ImageOptions.cacheFlagOptions(true))
						.apply(ImageOptions.strategyOptions(ImageStrategy.PRESET))
						.into(new ImageTarget<Bitmap>(viewWidth, viewHeight) {
							@Override
							public void onResourceReady(Bitmap bitmap,
									ImageTransition<? super Bitmap> transition) {
								// The action bar may be absent by the time loading finishes.
								if (bitmap != null && getSupportActionBar() != null) {
									getSupportActionBar().x(new BitmapDrawable(getResources(), bitmap));
								}
							}

							@Override
							public void onLoadCleared(Drawable placeholder) {}
						});
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Handle sending an image.
	 *
	 * @param path
	 *            the path of the image.
	 */
	public final void sendImageMessage(final String path) {

		uploadDialog = new ProgressDialog(ChatActivityFragment.this);

		uploadDialog.setTitle(getResources().getString(
				R.string.CA_UploadingImage));
		uploadDialog.setMessage(getResources().getString(R.string.CA_waiting));
		uploadDialog.setCancelable(true);
		uploadDialog.setIndeterminate(true);
		uploadDialog.show();

		final ContentValues values = new ContentValues();
		values.put("type", DataProvider.MessageType.OUTGOINGImage.ordinal());
		values.put("message", path);
		values.put("receiverEmail", partnerEmail);
		values.put("senderEmail", senderEmail);

		Uri result = getContentResolver()
				.insert(DataProvider.messagesUri, values);
		// The row id follows the messages URI prefix
		final String mArg3;
		if (result != null) {
			String s = result.toString();
			if (s.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/")) {
				// The prefix is 63 characters long, so only the row id is kept; for example
				// ".../messages/42" gives "42". A result outside this prefix leaves the id empty.
				mArg3 = s.substring(63);
			} else {
				mArg3 = "";
			}
		} else {
			mArg3 = "";
		}

		RequestQueue requestQueue = NetworkSingleton.getInstance(
				getApplicationContext()).getRequestQueue();
		HashMap<String, String> postData = new HashMap<String, String>();
		// The whole file is encoded here, on the caller's thread, before the request is queued.
		postData.put("encoded_string",
				AppUtils.encodeFile(new File(path)));
		postData.put("image_name", "myTest.jpg");
		postData.put("fromEmail", senderEmail);
		postData.put("toEmail", partnerEmail);
		postData.put("destRegID", destRegID);
		postData.put("msg", "image");
		postData.put("callerName", callerName);
		postData.put("callerGender", callerGender);
		postData.put("callerAge", callerAge);
		postData.put("callerRegID", callerRegID);
		postData.put("callerAvatar", callerAvatar);
		postData.put("outgoingID", mArg3);
		postData.put("versionCode", String.valueOf(versionCode));
		postData.put("rank", rank);
		postData.put("activitylevel", activityLevel);
		postData.put("deviceid", deviceId);
		postData.put("packageName", "com.jalvalin.randomneighborchatEnglish");

		JsonRequest jsArrayRequest = new JsonRequest(
				1, "https://chat-server.example/gcm_server_php/image_upload_paid_volM.php",
				new JsonObject(postData),
				new Response.Listener<JsonObject>() {

					@Override
					public void onResponse(JsonObject response) {
						// The dialog is dismissed before any result is checked, so it closes on
						// every outcome.
						if (ChatActivityFragment.getUploadDialog(ChatActivityFragment.this) != null)
							ChatActivityFragment.getUploadDialog(ChatActivityFragment.this).dismiss();
						// An empty reply is treated like a failed upload.
						if (!TextUtils.isEmpty(response.toString())) {

							try {
								// Only a qstatus ending in "success" counts as sent. A missing
								// qstatus throws and goes to the catch below, which removes the
								// row just as a failure does.
								if (!response.getString("qstatus").endsWith(
										"success")) {
									getContentResolver()
											.delete(DataProvider.messagesUri,
													"_id = ? ",
													new String[] { mArg3 });
									Toast.makeText(
											ChatActivityFragment.this,
											getResources()
													.getString(R.string.CA_RetryAnotherImage),
											Toast.LENGTH_SHORT).show();

								} else {
									// On success the row is kept and marked with msgstatus 1; on
									// every failure path the row is deleted instead, so no unsent
									// image stays in the list.
									ContentValues updatedValues = new ContentValues();
									updatedValues.put(
											"msgstatus", 1);
									getContentResolver().update(
											DataProvider.messagesUri,
											updatedValues,
											"_id=?",
											new String[] { mArg3 });
									Toast.makeText(
											ChatActivityFragment.this,
											getResources()
													.getString(R.string.CA_ImageSent),
											Toast.LENGTH_SHORT).show();
									// The credit line is optional; a missing IMAGE_CREDIT leaves
									// the text unchanged but the image still counts as sent.
									try {
										creditTextView.setVisibility(View.VISIBLE);
										String creditString = getResources()
												.getString(
														R.string.textView_Images_you_have)
												+ ":"
												+ String.valueOf(response
														.getValue("IMAGE_CREDIT"));
										creditTextView.setText(creditString);

									} catch (Exception e) {

									}
									ChatActivityFragment.resetUploadState(ChatActivityFragment.this);

								}
							} catch (Exception e) {
								getContentResolver().delete(
										DataProvider.messagesUri,
										"_id = ? ",
										new String[] { mArg3 });
								Toast.makeText(ChatActivityFragment.this,
										getResources()
												.getString(R.string.CA_RetryAnotherImage),
										Toast.LENGTH_SHORT).show();

							}

						} else {
							getContentResolver().delete(
									DataProvider.messagesUri,
									"_id = ? ",
									new String[] { mArg3 });
							Toast.makeText(ChatActivityFragment.this,
									getResources()
											.getString(R.string.CA_RetryAnotherImage),
									Toast.LENGTH_SHORT).show();

						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(NetworkError error) {
						// On a network error the local row is removed, just as with a failure
						// reply.
						if (ChatActivityFragment.getUploadDialog(ChatActivityFragment.this) != null)
							ChatActivityFragment.getUploadDialog(ChatActivityFragment.this).dismiss();
						getContentResolver().delete(DataProvider.messagesUri,
								"_id = ? ",
								new String[] { mArg3 });
						Toast.makeText(
								ChatActivityFragment.this,
								getResources().getString(
										R.string.CA_RetryAnotherImage),
								Toast.LENGTH_SHORT).show();

					}
				}) {
			// The request body is the JSON built from postData, so the header announces JSON.
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("Content-Type", "application/json; charset=utf-8");
				return params;
			}

		};
		jsArrayRequest.setRetryPolicy(new RetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1f));
		jsArrayRequest.setShouldCache(false);
		requestQueue.add(jsArrayRequest);
	}

	public final void bindToggleListener() {
		autoScrollSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The switch has already flipped when this runs, so isChecked is the new state.
				if (ChatActivityFragment.getAutoScrollSwitch(ChatActivityFragment.this).isChecked()) {

					try {
						MessagesFragment mFragment = (MessagesFragment) getSupportFragmentManager()
								.findFragmentById(R.id.msg_list_fr);

						// A null fragment leaves the switch flipped and the header unchanged.
						if (mFragment != null) {
							mFragment.setScrollToBottom(true);
							// The header is hidden only when auto-scroll is turned on; turning it
							// off leaves it as it is.
							ChatActivityFragment.getHeaderTextView(ChatActivityFragment.this)
									.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						// If the fragment cannot be reached yet, the switch is set back so it
						// matches the list's real scroll mode.
						Toast.makeText(ChatActivityFragment.this,
								R.string.pleaseWaitForLoading,
								Toast.LENGTH_SHORT).show();
						ChatActivityFragment.getAutoScrollSwitch(ChatActivityFragment.this).setChecked(false);
					}
				} else {
					try {
						MessagesFragment mFragment = (MessagesFragment) getSupportFragmentManager()
								.findFragmentById(R.id.msg_list_fr);

						if (mFragment != null) {
							mFragment.setScrollToBottom(false);
						}
					} catch (Exception e) {
						Toast.makeText(ChatActivityFragment.this,
								R.string.pleaseWaitForLoading,
								Toast.LENGTH_SHORT).show();
						ChatActivityFragment.getAutoScrollSwitch(ChatActivityFragment.this).setChecked(true);
					}

				}
			}
		});
	}

	public final void showActivityLevelDialog() {
		// Only senders listed in adminEmails may set a level; adminEmails must be set before this
		// is called.
		if (adminEmails.contains(senderEmail)) {

			final String[] lb2Items = {
					getString(R.string.lowactive),
					getString(R.string.mediumactive),
					getString(R.string.highactive) };

			AlertDialog.Builder lb2Builder = new AlertDialog.Builder(this,
					R.style.MyDialogTheme);
			lb2Builder.setTitle(R.string.activitylevel);

			// The selected row is kept as a tag on the list view, since the positive button
			// handler has no other access to it.
			lb2Builder.setSingleChoiceItems(lb2Items, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							((AlertDialog) dialog).getListView().setTag(
									new Integer(whichButton));
						}
					});

			// A one-element array lets getParams, which runs later when the request is sent, read
			// the level chosen in the button handler.
			final Integer[] indexSet = new Integer[1];
			lb2Builder.setPositiveButton(R.string.doneprmpt,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							Integer index = (Integer) ((AlertDialog) dialog)
									.getListView().getTag();
							// With no tap the tag is unset; 0 matches the item checked at start.
							if (index == null)
								index = 0;
							// Rows 0..2 map to levels 1..3; for example the third row sends "3".
							indexSet[0] = (index + 1);

							activityLevelDialog2 = new ProgressDialog(
									ChatActivityFragment.this);

							activityLevelDialog2
									.setTitle(R.string.setactivitylevel);
							activityLevelDialog2
									.setMessage(getString(R.string.br_DialogSendingPleaseWait));
							activityLevelDialog2.setCancelable(true);
							activityLevelDialog2.setIndeterminate(true);
							activityLevelDialog2.show();

							RequestQueue queue = NetworkSingleton.getInstance(
									getApplicationContext()).getRequestQueue();

							PostStringRequest stringRequest = new PostStringRequest(
									1,
									"https://chat-server.example/gcm_server_php/setActivityLevel.php",
									new Response.Listener<String>() {

										@Override
										public void onResponse(String response) {
											if (activityLevelDialog2 != null)

											{
												activityLevelDialog2.dismiss();
											}
											// An empty reply counts as a failure, the same as a
											// reply not ending in "success".
											if (!TextUtils.isEmpty(response)) {

												if (response.endsWith("success")) {
													Toast.makeText(
															ChatActivityFragment.this,
															getString(R.string.taskDonePrmpt),
															Toast.LENGTH_SHORT)
															.show();
												}

												else {
													Toast.makeText(
															ChatActivityFragment.this,
															getString(R.string.pleaseTryAgain),
															Toast.LENGTH_SHORT)
															.show();
												}

											}

											else {
												Toast.makeText(
														ChatActivityFragment.this,
														getString(R.string.pleaseTryAgain),
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									}, new Response.ErrorListener() {

										@Override
										public void onErrorResponse(NetworkError error) {
											if (activityLevelDialog2 != null)

											{
												activityLevelDialog2.dismiss();
											}
											Toast.makeText(
													ChatActivityFragment.this,
													getString(R.string.pleaseTryAgain),
													Toast.LENGTH_SHORT).show();
										}
									}) {

								@Override
								public Map<String, String> getParams() {
									Map<String, String> params = new HashMap<String, String>();

									// The level is set for the chat partner, and the sender is
									// reported as the setter.
									params.put("email",
											partnerEmail);
									params.put("activitylevel",
											String.valueOf(indexSet[0]));
									params.put("setteremail",
											senderEmail);

									return params;
								}

							};

							queue.add(stringRequest);

						}
					})
					.setNegativeButton(R.string.cancel_btn,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			lb2Builder.create().show();
		} else {
			Toast.makeText(this, R.string.adminuseonly, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Handle a sending a video.
	 *
	 * @param path
	 *            the path of the video.
	 */
	public final void sendVideoMessage(final String path) {

		final ContentValues values = new ContentValues();

		values.put("type", DataProvider.MessageType.OUTGOINGVIDEO.ordinal());
		values.put("message", path);
		values.put("receiverEmail", partnerEmail);
		values.put("senderEmail", senderEmail);

		Uri result = getContentResolver()
				.insert(DataProvider.messagesUri, values);

		// The row id follows the messages URI prefix
		final String mArg3;
		if (result != null) {
			String s = result.toString();
			if (s.startsWith("content://com.jalvalin.randomneighborchatEnglish.provider/messages/")) {

				// Same 63-character prefix as in sendImageMessage; ".../messages/7" gives "7".
				mArg3 = s.substring(63);
			} else {
				mArg3 = "";
			}
		} else {
			mArg3 = "";
		}

		uploadDialog = new ProgressDialog(ChatActivityFragment.this);

		uploadDialog.setTitle(getResources().getString(
				R.string.CA_UploadVideo));
		uploadDialog.setMessage(getResources().getString(R.string.CA_waiting));
		uploadDialog.setCancelable(true);
		uploadDialog.setIndeterminate(true);
		uploadDialog.show();

		RequestQueue requestQueue = NetworkSingleton.getInstance(
				getApplicationContext()).getRequestQueue();

		HashMap<String, String> postData = new HashMap<String, String>();
		postData.put("encoded_string",
				AppUtils.encodeFile(new File(path)));
		postData.put("video_name", "myTest.mp4");
		postData.put("fromEmail", senderEmail);
		postData.put("toEmail", partnerEmail);
		postData.put("destRegID", destRegID);
		postData.put("msg", "video");
		postData.put("callerName", callerName);
		postData.put("callerGender", callerGender);
		postData.put("callerAge", callerAge);
		postData.put("callerRegID", callerRegID);
		postData.put("callerAvatar", callerAvatar);
		postData.put("outgoingID", mArg3);
		postData.put("versionCode", String.valueOf(versionCode));
		postData.put("rank", rank);
		postData.put("activitylevel", activityLevel);
		postData.put("deviceid", deviceId);
		postData.put("packageName", "com.jalvalin.randomneighborchatEnglish");

		JsonRequest jsArrayRequest = new JsonRequest(
				1,
				"https://chat-server.example/gcm_server_php/video_upload_paid_volM.php",
				new JsonObject(postData),
				new Response.Listener<JsonObject>() {

					@Override
					public void onResponse(JsonObject response) {
						if (ChatActivityFragment.getUploadDialog(ChatActivityFragment.this) != null)
							ChatActivityFragment.getUploadDialog(ChatActivityFragment.this).dismiss();
						if (!TextUtils.isEmpty(response.toString())) {

							try {
								// A missing qstatus throws into the catch below, which deletes the
								// row and returns before the credit update.
								if (!response.getString("qstatus").endsWith(
										"success")) {
									getContentResolver()
											.delete(DataProvider.messagesUri,
													"_id = ? ",
													new String[] { mArg3 });
									Toast.makeText(
											ChatActivityFragment.this,
											getResources()
													.getString(R.string.CA_RetryAnotherVideo),
											Toast.LENGTH_SHORT).show();
									// Returning here keeps the credit text below from being shown
									// after a failed upload.
									return;

								} else {
									ContentValues updatedValues = new ContentValues();
									updatedValues.put(
											"msgstatus", 1);
									getContentResolver().update(
											DataProvider.messagesUri,
											updatedValues,
											"_id=?",
											new String[] { mArg3 });
									Toast.makeText(
											ChatActivityFragment.this,
											getResources()
													.getString(R.string.CA_VideoSent),
											Toast.LENGTH_SHORT).show();
									ChatActivityFragment.resetUploadState(ChatActivityFragment.this);

								}
							} catch (Exception e) {
								getContentResolver().delete(
										DataProvider.messagesUri,
										"_id = ? ",
										new String[] { mArg3 });
								Toast.makeText(ChatActivityFragment.this,
										getResources()
												.getString(R.string.CA_RetryAnotherVideo),
										Toast.LENGTH_SHORT).show();
								return;
							}
							// Only reached after a successful upload, because both failure paths
							// above return.
							try {
								creditTextView.setVisibility(View.VISIBLE);
								String creditString = getResources().getString(
										R.string.textView_Videos_you_have)
										+ ":"
										+ String.valueOf(response
												.getValue("VIDEO_CREDIT"));
								creditTextView.setText(creditString);
							} catch (Exception e) {

							}

						} else {
							getContentResolver().delete(
									DataProvider.messagesUri,
									"_id = ? ",
									new String[] { mArg3 });
							Toast.makeText(ChatActivityFragment.this,
									getResources()
											.getString(R.string.CA_RetryAnotherVideo),
									Toast.LENGTH_SHORT).show();

						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(NetworkError error) {
						Log.e("Video", " " + error.getMessage());
						error.printStackTrace();

						// Same cleanup as for images: close the dialog, drop the row, ask for
						// another try.
						if (ChatActivityFragment.getUploadDialog(ChatActivityFragment.this) != null)
							ChatActivityFragment.getUploadDialog(ChatActivityFragment.this).dismiss();
						getContentResolver().delete(DataProvider.messagesUri,
								"_id = ? ",
								new String[] { mArg3 });
						Toast.makeText(
								ChatActivityFragment.this,
								getResources().getString(
										R.string.CA_RetryAnotherVideo),
								Toast.LENGTH_SHORT).show();

					}
				}) {

			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("Content-Type", "application/json; charset=utf-8");
				return params;
			}

		};

		jsArrayRequest.setRetryPolicy(new RetryPolicy(GCMIntentService.requestTimeoutMs, 1, 1f));
		jsArrayRequest.setShouldCache(false);
		requestQueue.add(jsArrayRequest);
	}
	
	/**
	 * Opens the purchase dialog for the given index.
	 *
	 * @param index
	 *            0 for images, 1 for videos.
	 */
	public final void selectView(int index) {

		// Index 0 opens the image purchase dialog and 1 the video one; any other value does
		// nothing.
		switch (index) {

		case 0:
			showImagePurchaseDialog();
			break;
		case 1:
			showVideoPurchaseDialog();
			break;

		default:
			break;

		}
	}

	public final void setStatusAlpha(float alpha) {
		try

		{
			this.statusView.setAlpha(alpha);
		} catch (Exception e) {
			this.statusView.setAlpha(alpha);
		}

	}

}
