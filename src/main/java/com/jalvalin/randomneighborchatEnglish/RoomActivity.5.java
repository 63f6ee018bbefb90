package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import unnamed.AppUtils;
import unnamed.ChatUser;
import unnamed.JsonArray;
import unnamed.JsonObject;
import unnamed.NetworkError;
import unnamed.NetworkSingleton;
import unnamed.PostStringRequest;
import unnamed.Response;
import unnamed.UserListAdapter;

public class RoomActivity extends AppCompatActivity
        implements MessagesFragmentRoom.RoomCallbacks, View.OnClickListener {
	
	public final String classTag = RoomActivity.class.getSimpleName();
	
	public String roomId;
	public String roomName;
	public String roomMembers;
	public String roomIcon;

	public String userEmail;
	public String gcmRegId;
	public String countryCode;
	public String nickName;
	public String age;
	public String gender;
	public String longitude;
	public String latitude;
	public String avatar;
	public String rank;
	public String activityLevel;
	public String deviceId;

	public int maxCount = 100;
	public CopyOnWriteArrayList<ChatUser> members;
	public UserListAdapter memberAdapter;
	public ProgressDialog progressDialog;

	public CopyOnWriteArrayList<ChatUser> blockedMembers;
	public UserListAdapter blockedAdapter;
	public ProgressDialog blockedProgressDialog;

	public Dialog dialog;

	//Voice Message
	public MediaRecorder mediaRecorder = null;
	public String recordingFile = "", recordingName = "";

	public ProgressDialog pendingDialog;

	public UserListAdapter listAdapter;

	public void verifyRecaptchaToken(final String secretKey, final String response) {

		pendingDialog = new ProgressDialog(RoomActivity.this);
		pendingDialog.setTitle(getResources().getString(R.string.verifyRecaptchaPDText));
		pendingDialog.setMessage(getResources().getString(R.string.br_DialogSendingPleaseWait));
		pendingDialog.setCancelable(false);
		pendingDialog.setIndeterminate(true);
		pendingDialog.show();

		String googleUrl;
		googleUrl = "https" + "://" + "www" + ".goo" + "gle" + "."
				+ "com" + "/recaptcha" +
				"/api/siteverify";
		String serverUrl;
		serverUrl = "https://rooms.example/gcm_server_php";

		// Instantiate the RequestQueue.
		NetworkSingleton stringSingleton = NetworkSingleton.getInstance(getApplicationContext());
		// Add a request to your RequestQueue.
		stringSingleton.getRequestQueue().add(new PostStringRequest(1, serverUrl + googleUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						if (pendingDialog != null && pendingDialog.isShowing()) {
							pendingDialog.dismiss();
						}
						String success = "";
						JsonObject jsonObject = null;
						try {
							jsonObject = new JsonObject(result);
							success = jsonObject.getString("success");
							if (success.equals("true")) {
								Toast.makeText(RoomActivity.this, R.string.pleaseStopRepeatMsgs, Toast.LENGTH_LONG).show();
							} else {
								String url = "https://rooms.example/gcm_server_php/block_in_rc_deviceid.php";
								String blockReason = "Rep" + "ea" + "ting" + "mes" + "sages";
								// Request a string Response from the provided URL.
								PostStringRequest stringRequest = new PostStringRequest(1, url,
										new Response.Listener<String>() {
											@Override
											public void onResponse(String statusCompareString) {
												finish();
											}
										},
										new Response.ErrorListener() {
											@Override
											public void onErrorResponse(NetworkError error) {
												finish();
											}
										}) {
									@Override
									public Map<String, String> getParams() {
										Map<String, String> timerParam = new HashMap<String, String>();
										timerParam.put("blockeremail", blockReason);
										timerParam.put("email", userEmail);
										timerParam.put("regid", gcmRegId);
										timerParam.put("blockstatus", "1");
										timerParam.put("deviceid", deviceId);
										return timerParam;
									}
								};
								// Add the request to the RequestQueue.
								NetworkSingleton.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
							}
						} catch (Exception e) {
							finish();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(NetworkError error) {
				if (pendingDialog != null && pendingDialog.isShowing()) {
					pendingDialog.dismiss();
					finish();
				}
			}
		}) {
			@Override
			public Map<String, String> getParams() {
				Map<String, String> timerParam = new HashMap<String, String>();
				timerParam.put("secret", secretKey);
				timerParam.put("response", response);
				return timerParam;
			}
		});
	}

	public final void showDeleteConversationDialog() {
		AlertDialog.Builder builder1 = new AlertDialog.Builder(RoomActivity.this, R.style.MyDialogTheme);
		builder1.setMessage(getResources().getString(R.string.CA_DeleteConversationConfirmation));
		builder1.setTitle(getResources().getString(R.string.CA_DeleteConversationHeader));
		builder1.setCancelable(true);

		builder1.setPositiveButton(getResources().getString(R.string.CA_DeleteConversationYES),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						RoomActivity.this.getContentResolver().delete(DataProvider.roomMessagesUri,
								"roomid = ?",
								new String[]{
										roomId
								});

						Toast.makeText(RoomActivity.this, getString(R.string.CA_ConversationDeleted), Toast.LENGTH_SHORT).show();
						reloadMessages(RoomActivity.this);
					}
				});

		builder1.setNegativeButton(getResources().getString(R.string.CA_DeleteConversationNO),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert11 = builder1.create();
		alert11.show();
	}

	public final void verifyWithSafetyNet() {
		SafetyNet.getClient(this).verifyWithRecaptcha(AppUtils.decodeKey(getString(R.string.recaptchaSiteKey)))
				.addOnCanceledListener(this, new OnCanceledListener() {
					@Override
					public void onCanceled() {
						finish();
					}
				})
				.addOnSuccessListener(this, new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
					@Override
					public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
						// Indicates communication with reCAPTCHA service was successful.
						String userResponseToken = response.getTokenResult();
						if (!userResponseToken.isEmpty()) {
							// Validate the user response token using the
							// reCAPTCHA siteverify API.
							String code = getString(R.string.recaptchaSecrecKey);
							verifyRecaptchaToken(AppUtils.decodeKey(code), userResponseToken);
						}
					}
				})
				.addOnFailureListener(this, new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						if (e instanceof ApiException) {
							ApiException apiException = (ApiException) e;
							apiException.getStatusCode();
							// An error occurred when communicating with the
							// reCAPTCHA service.
							Toast.makeText(RoomActivity.this, R.string.errortimeout, Toast.LENGTH_LONG).show();
							finish();
						} else {
							// A different, unknown type of error occurred.
							Toast.makeText(RoomActivity.this, R.string.errortimeout, Toast.LENGTH_LONG).show();
							finish();
						}
					}
				});
	}

	public final void deleteNativeAds() {
		Log.e(classTag, "deleteNativeAds");
		getContentResolver().delete(DataProvider.roomMessagesUri,
				"type = ? ",
				new String[]{
						String.valueOf(DataProvider.MessageType.NATIVEAD.ordinal())
				});
	}

	public final void deleteUnsentMessages() {
		Thread doJob = new Thread(new Runnable() {
			@Override
			public void run() {
				getContentResolver().delete(DataProvider.roomMessagesUri,
						"(roomid = ? )  AND type in (1,3,5,7,9) AND msgstatus = 0 ",
						new String[]{
								roomId
						});
			}
		});
		doJob.start();
	}

	public final void loadBlockedMembers() {
		blockedMembers.clear();
		blockedAdapter.notifyDataSetChanged();

		blockedProgressDialog = new ProgressDialog(RoomActivity.this);
		blockedProgressDialog.setTitle(getResources().getString(R.string.PD_getRoomMembers));
		blockedProgressDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
		blockedProgressDialog.setCancelable(false);
		blockedProgressDialog.setIndeterminate(true);
		blockedProgressDialog.show();


		// Instantiate the RequestQueue.
		NetworkSingleton stringSingleton = NetworkSingleton.getInstance(getApplicationContext());

		// Add a request to your RequestQueue.
		stringSingleton.getRequestQueue().add(new PostStringRequest(1, "https://rooms.example/gcm_server_php/getblockedmembersinroompost.php?",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						if (blockedProgressDialog != null) {
							blockedProgressDialog.dismiss();
						}
						try {
							String jsonString = result.substring(result.indexOf("["));
							JsonArray jsonArray = new JsonArray(jsonString);
							for (int i = 0; i < jsonArray.length(); i++) {
								JsonObject jsonObject = jsonArray.getJSONObject(i);
								ChatUser chatUser = new ChatUser();
								chatUser.setName(new String(jsonObject.getString("name").getBytes("CP1252"), "UTF-8"));
								chatUser.setGender(jsonObject.getString("gender"));
								chatUser.setAge(jsonObject.getInt("age"));
								chatUser.setEmail(jsonObject.getString("email"));
								chatUser.setGcmRegId(jsonObject.getString("gcm_regid"));
								chatUser.setBlockerName(new String(jsonObject.getString("blockername").getBytes("CP1252"), "UTF-8"));
								chatUser.setStatus("");
				          	    chatUser.setAvatar(jsonObject.getString("avatar"));
								chatUser.setRank(jsonObject.getString("rank"));
								chatUser.setActivityLevel(jsonObject.getString("activitylevel"));
								chatUser.setDeviceId(jsonObject.getString("device_id"));
								blockedMembers.add(chatUser);
							}
						} catch (Exception error) {
						}

						try {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (blockedProgressDialog != null) {
										blockedProgressDialog.dismiss();
									}
									blockedAdapter.notifyDataSetChanged();
								}
							});
						} catch (Exception ignored) {
						}

						try {
							if (blockedMembers.size() == 0 || (blockedMembers.size() + "").equals("") || TextUtils.isEmpty(blockedMembers.size() + "")) {
								getAlertHelper(RoomActivity.this).showAlert(RoomActivity.this,
										getResources().getString(R.string.menu_blocked_users),
										getResources().getString(R.string.menu_blocked_users_NoBlocked),
										false);
							} else {
								Dialog dialog = new Dialog(RoomActivity.this);
								dialog.setContentView(getEmoListView(RoomActivity.this));
								dialog.setTitle(getResources().getString(R.string.menu_blocked_users));
								dialog.setCancelable(true);
								dialog.show();
								getEmoListView(RoomActivity.this).setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
										ChatUser chatUser = (ChatUser) parent.getItemAtPosition(position);
										if (!chatUser.getEmail().equals(userEmail)) {
											Intent intent = new Intent(RoomActivity.this, ChatActivityFragment.class);

											SharedPreferences.Editor editor = getSharedPreferences("myPref", MODE_PRIVATE).edit();
											editor.putString("nickName", nickName);
											editor.putString("regid", gcmRegId);
											editor.putString("age", age);
											editor.putString("gender", gender);
											editor.putString("email", userEmail);
											editor.putString("LocLong", longitude);
											editor.putString("LocLat", latitude);
											editor.putString("avatar", avatar);
											editor.putString("rank", rank);
											editor.putString("activitylevel", activityLevel);
											editor.putString("deviceid", deviceId);
											editor.apply();

											intent.putExtra("regid", chatUser.getGcmRegId());
											intent.putExtra("name", chatUser.getName());
											intent.putExtra("email", chatUser.getEmail());
											intent.putExtra("age", "" + chatUser.getAge());
											intent.putExtra("gender", chatUser.getGender());
											intent.putExtra("loclat", chatUser.getLatitude());
											intent.putExtra("loclong", chatUser.getLongitude());
											intent.putExtra("avatar", chatUser.getAvatar());
											intent.putExtra("rank", chatUser.getRank());
											intent.putExtra("activitylevel", chatUser.getActivityLevel());
											intent.putExtra("deviceid", chatUser.getDeviceId());
											startActivity(intent);
										}
									}
								});
							}
						} catch (Exception e) {
							Toast.makeText(RoomActivity.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(NetworkError error) {
				if (blockedProgressDialog != null) {
					blockedProgressDialog.dismiss();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAlertHelper(RoomActivity.this).showAlert(RoomActivity.this,
								getResources().getString(R.string.menu_blocked_users),
								getResources().getString(R.string.menu_blocked_users_NoBlocked),
								false);
					}
				});
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> params = new HashMap<>();
				params.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				return params;
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("roomid", roomId);
				return params;
			}
		});
	}

	public final void loadRoomMembers() {
		if (members != null) {
			members.clear();
		} else {
			members = new CopyOnWriteArrayList<>();
		}
		if (memberAdapter != null) {
			memberAdapter.notifyDataSetChanged();
		} else {
			memberAdapter = new UserListAdapter(RoomActivity.this, R.layout.main_list_item, R.id.textName, members);
		}

		progressDialog = new ProgressDialog(RoomActivity.this);
		progressDialog.setTitle(getResources().getString(R.string.PD_getRoomMembers));
		progressDialog.setMessage(getResources().getString(R.string.PD_getRoomMembers_PleaseWait));
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		progressDialog.show();


		// Instantiate the RequestQueue.
		NetworkSingleton stringSingleton = NetworkSingleton.getInstance(getApplicationContext());

		// Add a request to your RequestQueue.
		stringSingleton.getRequestQueue().add(new PostStringRequest(1, "https://rooms.example/gcm_server_php/getmembersinroompost.php?",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						if (getProgressDialog(RoomActivity.this) != null) {
							getProgressDialog(RoomActivity.this).dismiss();
						}
						try {
							String jsonString = result.substring(result.indexOf("["));
							JsonArray jsonArray = new JsonArray(jsonString);
							for (int i = 0; i < jsonArray.length(); i++) {
								JsonObject jsonObject = jsonArray.getJSONObject(i);
								ChatUser chatUser = new ChatUser();
								chatUser.setName(new String(jsonObject.getString("name").getBytes("CP1252"), "UTF-8"));
								chatUser.setGender(jsonObject.getString("gender"));
								chatUser.setAge(jsonObject.getInt("age"));
								chatUser.setEmail(jsonObject.getString("email"));
								chatUser.setGcmRegId(jsonObject.getString("gcm_regid"));
								chatUser.setStatus("");
				          	    chatUser.setAvatar(jsonObject.getString("avatar"));
								chatUser.setRank(jsonObject.getString("rank"));
								chatUser.setActivityLevel(jsonObject.getString("activitylevel"));
								chatUser.setDeviceId(jsonObject.getString("device_id"));
								members.add(chatUser);
							}
						} catch (Exception error) {
						}

						try {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									memberAdapter.notifyDataSetChanged();
								}
							});
						} catch (Exception ignored) {
						}

						try {
							if (members.size() == 0 || (members.size() + "").equals("") || TextUtils.isEmpty(members.size() + "")) {
								getAlertHelper(RoomActivity.this).showAlert(RoomActivity.this,
										getResources().getString(R.string.Alrt_NoMembersError),
										getResources().getString(R.string.Alrt_NoMembersErrorMessage),
										false);
							} else {
								Dialog dialog = new Dialog(RoomActivity.this);
								dialog.setContentView(getRoomListView(RoomActivity.this));
								dialog.setTitle(getResources().getString(R.string.SelectMember));
								dialog.setCancelable(true);
								dialog.show();
								getRoomListView(RoomActivity.this).setOnItemClickListener(new AdapterView.OnItemClickListener() {
							        @Override
							        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							          	ChatUser chatUser = (ChatUser) parent.getItemAtPosition(position);
							          	Intent intent = new Intent(RoomActivity.this, ChatActivityFragment.class);

										SharedPreferences.Editor editor = getSharedPreferences("myPref", MODE_PRIVATE).edit();
										editor.putString("nickName", nickName);
										editor.putString("regid", gcmRegId);
										editor.putString("age", age);
										editor.putString("gender", gender);
										editor.putString("email", userEmail);
										editor.putString("LocLong", longitude);
										editor.putString("LocLat", latitude);
										editor.putString("avatar", avatar);
										editor.putString("rank", rank);
										editor.putString("activitylevel", activityLevel);
										editor.putString("deviceid", deviceId);
										editor.apply();

										intent.putExtra("regid", chatUser.getGcmRegId());
										intent.putExtra("name", chatUser.getName());
										intent.putExtra("email", chatUser.getEmail());
										intent.putExtra("age", "" + chatUser.getAge());
										intent.putExtra("gender", chatUser.getGender());
										intent.putExtra("loclat", chatUser.getLatitude());
										intent.putExtra("loclong", chatUser.getLongitude());
										intent.putExtra("avatar", chatUser.getAvatar());
										intent.putExtra("rank", chatUser.getRank());
										intent.putExtra("activitylevel", chatUser.getActivityLevel());
										intent.putExtra("deviceid", chatUser.getDeviceId());
							          	startActivity(intent);
							        }
							    });
							}
						} catch (Exception e) {
							Toast.makeText(RoomActivity.this, R.string.pleaseTryAgain, Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(NetworkError error) {
				if (getProgressDialog(RoomActivity.this) != null) {
					getProgressDialog(RoomActivity.this).dismiss();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAlertHelper(RoomActivity.this).showAlert(RoomActivity.this,
								getResources().getString(R.string.Alrt_NoMembersError),
								getResources().getString(R.string.Alrt_NoMembersErrorMessage),
								false);
					}
				});
			}
		}) {
			@Override
			public Map<String, String> getHeaders() {
				HashMap<String, String> params = new HashMap<>();
				params.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				return params;
			}

			@Override
			public Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("gcm_regid", gcmRegId);
				params.put("roomid", roomId);
				return params;
			}
		});
	}
}
