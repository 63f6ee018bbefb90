/*
 * Shows the list of chat rooms with native ads mixed in, loading rooms from a server when the
 * device is online and from a local content-provider table when it is offline. onActivityCreated
 * copies the user's details from MainActivity2, binds a RecyclerView adapter to the shared rooms
 * list, then either starts a background thread that calls beginFetch or reads the table.
 * beginFetch and finishLoading use the fragment's monitor and the loading flag so that one server
 * request is outstanding at a time. A successful fetch replaces the saved table. After either load
 * path, loadNativeAds releases the previous ads and requests new ones, which insertAds spreads
 * through the list.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AlertHelper;
import unnamed.AppUtils;
import unnamed.NetworkSingleton;
import unnamed.RoomItem;

public class RoomsListFragment extends Fragment {

	//--AlertDialog handling
	public AlertHelper dialogHelper = new AlertHelper();
		 
	public ProgressDialog progressDialog;
	// Adapter for the rooms list
	public ChatListAdapter adapter;

	/**
	 * Static, so every instance of this fragment shares these values; each onActivityCreated
	 * overwrites them from MainActivity2's fields.
	 */
	public static String email;
	public static String nickName;
	public static String gender;
	public static String age;
	/**
	 * Holds both RoomItem and NativeAd entries. Copy-on-write lets the fetch and ad callbacks add
	 * items while the adapter reads the list on the UI thread.
	 */
	public CopyOnWriteArrayList<Object> rooms;
	public static String regId;
	public static String locLong;
	public static String locLat;
	public static String avatar;
	public static String rank;
	public static String activityLevel;
	public static String deviceId;
	public Activity activity;
	public ProgressBar loadingBar;
	/**
	 * Set true before the first fetch thread starts and false once that thread's beginFetch call
	 * returns.
	 */
	public Boolean firstLoad;
	/**
	 * Guarded by the fragment's monitor in beginFetch and finishLoading; true from the moment a
	 * fetch is claimed until a Volley listener calls finishLoading.
	 */
	public boolean loading = false;
	//Admob native ads
	public AdLoader adLoader;
	public SharedPreferences subscriptionPrefs;
	/**
	 * Ads from the current load round; once insertAds runs, the same objects also sit inside
	 * rooms, and the next loadNativeAds destroys them.
	 */
	public CopyOnWriteArrayList<NativeAd> nativeAds = new CopyOnWriteArrayList<NativeAd>();
	/**
	 * Set by loadAdSettings before any ad request; when false, the request carries an extras
	 * bundle.
	 */
	public boolean personalizedAds = true;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

		// Copy the user's details from MainActivity2
		activityLevel = MainActivity2.userActivityLevel;
		deviceId = MainActivity2.userDeviceId;
		email = MainActivity2.userEmail;
		nickName = MainActivity2.userName;
		gender = MainActivity2.userGender;
		age = MainActivity2.userAge;
		regId = MainActivity2.userRegId;
		locLong = MainActivity2.userLongitude;
		locLat = MainActivity2.userLatitude;
		avatar = MainActivity2.userAvatar;
		rank = MainActivity2.userRank;
		activity = getActivity();
		
		RecyclerView lv;
		// Initialize your list view
		loadingBar = (ProgressBar) getActivity().findViewById(R.id.progressbar_loading_roomlist);
		lv = getActivity().findViewById(R.id.RecycleView_RoomList);

		
		rooms = new CopyOnWriteArrayList<Object>();
		
		// The adapter reads the same rooms object, so later adds and clears show after a
		// notifyDataSetChanged call.
		adapter = new ChatListAdapter(activity,rooms ,5,new ChatListAdapter.ItemClickListener(){
		    @Override
		    public void onItemClick(Object item, int position) {
		        if(item instanceof RoomItem){
					// Only RoomItem rows respond to clicks, so ad rows do nothing. The user's
					// details are stored in myPref before the room is opened.
					SharedPreferences prefs = getActivity().getSharedPreferences("myPref", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("nickName", nickName);
					editor.putString("regid", regId);
					editor.putString("age", age);
					editor.putString("gender", gender);
					editor.putString("email", email);
					editor.putString("LocLong", locLong);
					editor.putString("LocLat", locLat);
					editor.putString("avatar", avatar);
					editor.putString("rank", rank);
					editor.putString("activitylevel", activityLevel);
					editor.putString("deviceid", deviceId);
					editor.apply();
					((MainActivity2) getActivity()).
							openRoom(
							((RoomItem)(item)).getRoomId(),
							((RoomItem)(item)).getRoomName(),
							((RoomItem)(item)).getRoomIcon(),
							((RoomItem)(item)).getMembers()
									);

				}
		    }
		}, new ChatListAdapter.ContextMenuListener() {
			@Override
			public void populateContextMenu(ContextMenu menu, Object item, int position) {
				// Rooms screen does not have context menu
			}
		});
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(lv.getContext(),
				layoutManager.getOrientation());
		lv.setHasFixedSize(true);
		lv.setLayoutManager(layoutManager);
		lv.addItemDecoration(dividerItemDecoration);
		lv.setAdapter(adapter);
		firstLoad = true;
		// Runs before either load path so that personalizedAds is already set when loadNativeAds
		// builds its request.
		loadAdSettings();
		
		// if device is connected to the internet - load rooms info from server, else
		// from local database
		if (!AppUtils.isOffline(getActivity())) {

			// beginFetch may block in wait() until an earlier request finishes, so it runs on its
			// own thread instead of the UI thread.
			new Thread() {
				public void run() {
					if (firstLoad) {
						beginFetch(true);
						firstLoad = false;
					} else {
						beginFetch(true);
					}

				}
			}.start();

		} else {
			// Offline, load rooms table
			loadRoomsFromDb();

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{	
		inflater.inflate(R.menu.room_list_fragment_menu, menu);		
		
	}

	

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_rooms_list, container, false);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismiss the progress dialog if it is still showing
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()){
	    case R.id.action_refresh_Room_List:
			// If a fetch is still outstanding, this thread waits inside beginFetch until
			// finishLoading, then starts a new one.
			new Thread() {
				public void run() {
					beginFetch(true);
						}
			}.start();
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	// ########################### Utils ########################

		@SuppressLint("CommitTransaction")
		public final void loadRoomsFromDb() {

			 try {

				// Runs on the UI thread, called directly from onActivityCreated, so the adapter
				// and progress bar can be touched without posting.
				rooms.clear();
				adapter.notifyDataSetChanged();
				loadingBar.setVisibility(View.VISIBLE);

				ContentResolver resolver = getActivity().getContentResolver();
				Cursor cursor;

				// gets the rooms list from the dataprovider
				cursor = resolver.query(DataProvider.mainRoomsOfflineUri,
						null, null, null, null);
				// When the query returns null, no rows are added, and the bar stays visible with
				// no ads requested.
				if (null != cursor) {
					if (cursor.moveToFirst()) {

						do {

							RoomItem room = new RoomItem();
							// getColumnIndex returns -1 for a missing column, and getString(-1)
							// throws, which lands in the catch below.
							room.setRoomId(cursor.getString(cursor
									.getColumnIndex("roomid")));
							room.setRoomName(cursor.getString(cursor
									.getColumnIndex("roomname")));
							room.setRoomIcon(cursor.getString(cursor
									.getColumnIndex("roomicon")));
							room.setMembers(cursor.getString(cursor
									.getColumnIndex("members")));
							rooms.add(room);

						} while (cursor.moveToNext());
					}

					cursor.close();
					adapter.notifyDataSetChanged();
					loadingBar.setVisibility(View.GONE);
					loadNativeAds();
				}

			} catch (Exception e) {

				// Rooms added before the failure stay in the list, but the adapter is not notified
				// of them here.
				loadingBar.setVisibility(View.GONE);
			}
		}
		
		public final void loadAdSettings() {
			
			//load user's ads settings
			SharedPreferences adsPrefs = getActivity().getSharedPreferences("sharedprefads", Context.MODE_PRIVATE);
			// A missing notInEEA key counts as true. Only notInEEA false together with
			// personalizedAds false turns personalization off; every other combination leaves it
			// on.
			if (adsPrefs.getBoolean("notInEEA", true)) {
				personalizedAds = true;
			} else {
				if (adsPrefs.getBoolean("personalizedAds", true)) {
					personalizedAds = true;
				} else {
					personalizedAds = false;
				}
			}
			
		}
	
		
		@SuppressLint("NotifyDataSetChanged")
		 public final void fetchRoomsList() {

			// Called from beginFetch on a background thread, so the adapter update and progress
			// bar change are posted to the UI thread.
			if (rooms != null) {
				rooms.clear();
			} else {
				rooms = new CopyOnWriteArrayList<Object>();
				}
				getActivity().runOnUiThread(
							new Runnable() {
								public void run() {
									adapter.notifyDataSetChanged();
									loadingBar.setVisibility(View.VISIBLE);
								}
							});
			
			RequestQueue queue = NetworkSingleton.getInstance(getActivity())
					.getRequestQueue();
			String url = "https://api.example/gcm_server_php/get_rooms_list.php?gcm_regid=" + regId;

			// pass the user's registration Id and retrieve rooms list info
			queue.add(new StringRequest(Request.Method.GET,
					url, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {

							// Volley delivers this listener on the main thread, so views can be
							// changed directly here.
							loadingBar.setVisibility(View.GONE);
							
								try {

									// Skips any text before the first '['. If there is none,
									// indexOf gives -1 and substring throws, leaving rooms empty
									// so the error alert below is shown.
									String temp = response.substring(response.indexOf("["));
									JSONArray jArray = new JSONArray(temp);
									RoomItem room = null;

									// get room info and add all rooms to the list
									for (int i = 0; i < jArray.length(); i++) {

										JSONObject json_data = jArray.getJSONObject(i);
										room = new RoomItem();
										room.setRoomId(json_data.getString("id"));
										// Takes the string's CP1252 bytes and decodes them as
										// UTF-8. This turns UTF-8 text that was read as CP1252
										// back into the intended characters.
										String roomName = new String(json_data.getString("roomname").getBytes("CP1252"), "UTF-8");
										// Only these three names are replaced with localized
										// string resources. For any other name, setRoomName is
										// never called.
										if (roomName.equals("mainroom")) {
											room.setRoomName(getResources().getString(R.string.roomname_main));
										} else if (roomName.equals("adultchat")) {
											room.setRoomName(getResources().getString(R.string.roomname_adult));
										} else if (roomName.equals("cleanchat")) {
											room.setRoomName(getResources().getString(R.string.roomname_clean));
										}
										room.setRoomIcon(json_data.getString("roomiconid"));
										room.setMembers(json_data.getString("members"));
										// A failure part way through the array keeps the rooms
										// parsed so far, because the exception is swallowed below.
										rooms.add(room);
									}

								}
								catch (Exception ignored) {
								}

								try {
									getActivity().runOnUiThread(
										new Runnable() {
											@SuppressLint("NotifyDataSetChanged")
											public void run() {
												adapter.notifyDataSetChanged();
												// When called on the main thread, runOnUiThread runs
												// this at once. Ad loading therefore starts before
												// the check below.
												loadNativeAds();
											}
									});
								}
								catch (Exception ignored) {}

								try{
										// An empty result, including one from a parse failure,
										// shows the alert and leaves the saved table as it was.
										// Otherwise the table is replaced with this list.
										if (rooms.size() == 0 || (""+rooms.size()).equals("") || TextUtils.isEmpty(""+rooms.size())) {
										dialogHelper.showAlertDialog(getActivity(),
												getResources().getString(R.string.Alrt_ServerCommunicationError),
												getResources().getString(R.string.Alrt_ServerCommunicationErrorMsg),false);
										
								} else {
									saveRoomsToDb();
								}
								}
								catch (Exception ignored){}
								
							// Every block above catches its own exceptions, so this line is
							// reached and a waiting beginFetch is always released after a
							// response.
							finishLoading();
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {


					// Called before the detached-activity check so the loading flag is cleared
					// even then. Otherwise later beginFetch calls would wait forever.
					finishLoading();
					if (getActivity() == null) return;


					getActivity()
							.runOnUiThread(
									new Runnable() {
										public void run() {
											loadingBar.setVisibility(View.GONE);
											dialogHelper.showAlertDialog(getActivity(),
													getResources().getString(R.string.Alrt_ServerCommunicationError),
													getResources().getString(R.string.Alrt_ServerCommunicationErrorMsg),false);
										}
									});
				}
			}));
		}

		public final void insertAds() {
			// With no ads loaded, for example after a failed load or with the noads subscription,
			// the list is left as it is.
			if(nativeAds.size() <= 0 ) {

				return;
			}
			// With 10 rooms and 3 ads, offset is 10/3+1 = 4, so the ads go to indexes 0, 4 and 8,
			// with three rooms between consecutive ads. The +1 keeps index k*offset no higher than
			// the room count plus the k ads already inserted, so add never goes out of bounds.
			int offset = (rooms.size() / nativeAds.size()) + 1;
			int index = 0;
			for (NativeAd ad: nativeAds) {
				rooms.add(index, ad);
				index = index + offset;
			}
			notifyAdapter();
		}

		public final void loadNativeAds() {
			
			// Ads from the previous load leave the list before they are released.
			if (rooms.removeAll(nativeAds)) {
				notifyAdapter();
			}
			for (NativeAd oldAd : nativeAds) {
				oldAd.destroy();
			}
			nativeAds.clear();
			subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);
			// With noads set, the old ads are already gone, so the list shows rooms only.
			if (!subscriptionPrefs.getBoolean("noads", false)) {
				AdLoader.Builder builder = new AdLoader.Builder(getActivity(), getString(R.string.roomlist_nativead));
				adLoader = builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
							@SuppressLint("NotifyDataSetChanged")
							@Override
							public void onNativeAdLoaded(NativeAd unifiedNativeAd) {
								nativeAds.add(unifiedNativeAd);
								// Loaded ads are collected, then inserted together once the loader
								// reports it is no longer loading.
								if (!adLoader.isLoading()) {
									insertAds();
								}
							}
						}).withAdListener(new AdListener() {
							@Override
							public void onAdFailedToLoad(LoadAdError errorCode) {
								// A failure also inserts whatever ads arrived. With none,
								// insertAds returns without changes.
								if (!adLoader.isLoading()) {
									insertAds();
								}
							}
						}).build();
				// Load native ads
				if (personalizedAds) {
					adLoader.loadAd(new AdRequest.Builder().build());
				} else {
					Bundle extras = new Bundle();
					// Added only when personalizedAds is false, as a network extras bundle for the
					// AdMob adapter.
					extras.putString("npa", "1");
					adLoader.loadAd(new AdRequest.Builder()
							.addNetworkExtrasBundle(AdMobAdapter.class, extras)
							.build());
				}
			}
		}

		@SuppressLint("NotifyDataSetChanged")
		public final void notifyAdapter() {
			adapter.notifyDataSetChanged();
		}

		// ########### Thread
		// -----------------------------------------------------------------------------

		public synchronized void finishLoading() {
			loading = false; // will release the waiting fetch at begin fetch
			notifyAll(); // will release the waiting filters
		}

		/**
		 * The loop rechecks loading after every wake. An interrupt is swallowed, so the thread
		 * goes back to waiting while a fetch is outstanding.
		 */
		public synchronized void beginFetch(boolean on_demand) {
			while (loading) {
			try { 
					wait();
			 } catch (InterruptedException ffs) { 	}
			}
			loading = true; // will release in finish fetch
			notifyAll();

			if (on_demand) {
				// Both values of on_demand lead here. fetchRoomsList only queues the Volley
				// request, so the monitor is released soon after, and the listener can take it in
				// finishLoading.
				fetchRoomsList();
			} else {
				fetchRoomsList();
			}
			
		}		
		
		
		
		
		 // Insert all rooms info to roomslist table
				public final void saveRoomsToDb() {

					// The table is cleared first so it holds exactly the last successful list.
					// NativeAd entries in rooms are not RoomItem and are skipped.
					getActivity().getContentResolver().delete(DataProvider.mainRoomsOfflineUri, null, null);
					for (Object obj : rooms) {
						RoomItem h = null;
						if (obj instanceof RoomItem){
							h = (RoomItem) obj;
							ContentValues itemValues = new ContentValues();
							// These column names match the ones loadRoomsFromDb reads. The stored
							// name is the localized one set while parsing, so offline rows show it
							// as is.
							itemValues.put("roomid", h.getRoomId());
							itemValues.put("roomname", h.getRoomName());
							itemValues.put("roomicon", h.getRoomIcon());
							itemValues.put("members", h.getMembers());
							getActivity().getContentResolver().insert(DataProvider.mainRoomsOfflineUri,
									itemValues);
						}
					}

				}
	
}
