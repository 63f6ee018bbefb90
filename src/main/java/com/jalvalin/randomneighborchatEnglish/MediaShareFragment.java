/*
 * Shows a list of posters fetched from a chat server, keeps a local copy in a content provider,
 * and decides what happens when the user asks to add a post by querying a server-side post count.
 * On start the fragment takes one of two paths. When offline, it fills the list from the stored
 * poster table. Otherwise, on a background thread, it runs a serialized load: loadPosts fetches
 * and stores posts, then loadPosters fetches posters, refreshes the adapter and stores them, and
 * releaseLoad ends the load. The loadInProgress flag, guarded by the fragment's monitor, keeps a
 * refresh from starting a new chain until the running one is released. A banner ad is shown unless
 * a no-ads subscription flag is stored.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AlertHelper;
import unnamed.NetworkSingleton;
import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.PostData;
import unnamed.Poster;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import unnamed.RoomManager;
import unnamed.AppUtils;

/**
 * onActivityCreated finds its views through the host activity, so it relies on onCreateView having
 * inflated the layout first; most fields below are public and assigned there rather than in the
 * constructor.
 */
public class MediaShareFragment extends Fragment {
    /**
     * Posts parsed from the latest server reply, rebuilt by loadPosts and written to the offline
     * post table by savePosts. CopyOnWriteArrayList iterators work on a snapshot, so a save loop
     * can iterate while another thread adds or clears.
     */
    public CopyOnWriteArrayList<PostData> postList;
    /**
     * The list the adapter displays. It is cleared and refilled in place, so the adapter built in
     * onActivityCreated keeps showing this same instance.
     */
    public CopyOnWriteArrayList<Poster> posterList;
    public PosterListAdapter adapter;
    /**
     * Set to true just before the first online load thread starts, and cleared once
     * loadPostsSerialized returns on that thread.
     */
    public Boolean pendingFirstSync;
    public ProgressDialog loadingDialog;
    /**
     * Non-cancelable spinner shown while fetchPostCount waits for the server; dismissed by either
     * request callback or by onDestroyView.
     */
    public ProgressDialog syncProgressDialog;
    /**
     * Host activity captured in onActivityCreated; fetchPostCount uses it for the connectivity
     * check and for its progress dialog.
     */
    public Activity activity;
    //Ads
    public SharedPreferences subscriptionPrefs;
    /**
     * Frame that receives the banner, assigned in setupAdContainer; computeAdSize reads its width,
     * so it must be set before a banner loads.
     */
    public FrameLayout adContainer;
    /**
     * Created in loadAdBanner and null when ads are disabled, which is why the lifecycle callbacks
     * check it before pause, resume and destroy.
     */
    public AdView adView;

    //post views
    public TextView postCountView;
    /**
     * Spinner shown while a load runs; loadPosts looks it up from the activity if it is still
     * null.
     */
    public ProgressBar progressBar;
    public FloatingActionButton addPostButton;

    /**
     * Filled from AppUtils.getVersionCode in onActivityCreated and sent as versionCode by addPost;
     * it stays 0 until then.
     */
    public int appVersionCode = 0;
    /**
     * True from the moment loadPostsSerialized claims a load until releaseLoad runs from whichever
     * callback ends the request chain. It is read and written only inside synchronized methods of
     * this fragment.
     */
    public boolean loadInProgress = false;
    /**
     * Copies of the signed-in user's details taken from MainActivity2 in onActivityCreated. Being
     * static, they are shared by every instance of this fragment; subEmail identifies the user in
     * addPost and fetchPostCount.
     */
    public static String subEmail, sessionNickName, sessionAge,
                sessionGender, sessionRegId, sessionLocLong,
                sessionLocLat, sessionAvatar, sessionRank,
                sessionActivityLevel, sessionDeviceId;


    /**
     * Fetches the full poster list into posterList as the second step of a load chain. loadPosts
     * calls it after storing posts, and this method's response or error callback calls
     * releaseLoad, so the load flag stays set across both requests. The request sends no form
     * parameters, only a Content-Type header.
     */
    public final void loadPosters(){
        //show list loading progressbar
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing and notifying before the request keeps the list from showing stale rows
                // while the new reply is awaited.
                if (posterList!=null){
                    posterList.clear();
                    adapter.notifyDataSetChanged();
                }
                else{
                    posterList=new CopyOnWriteArrayList<>();
                }
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // new request
        final String _url = "https://api.chatserver.example/gcm_server_php/get_posters_list_all.php";
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().
                add(new StringRequest(Request.Method.POST, _url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The listener ends in releaseLoad after all its try blocks, so an
                                // empty reply or a parse failure still releases the load.
                                progressBar.setVisibility(View.GONE);
                                if (response != null) {
                                    try {
                                        if (!TextUtils.isEmpty(response)) {
                                            // drop the output before [
                                            // Skips any text the server prints before the JSON
                                            // array. With no '[' at all, indexOf gives -1 and
                                            // substring throws, which the outer catch absorbs.
                                            String b = response.substring(response.indexOf("["));
                                            try {
                                                JSONArray ja = new JSONArray(b);

                                                // Every field is read with getString, which throws
                                                // on a missing key. The inner catch then ends the
                                                // loop: posters already added stay in posterList,
                                                // but the adapter notification and the save below
                                                // are skipped.
                                                for (int i = 0; i < ja.length(); i++) {
                                                    //iterate over all objects
                                                    JSONObject jo = ja.getJSONObject(i);
                                                    Poster poster = new Poster();

                                                    // Encodes the name to CP1252 bytes and decodes those
                                                    // bytes as UTF-8, so a name whose UTF-8 bytes were
                                                    // read as CP1252 characters comes back as intended;
                                                    // characters CP1252 cannot map become '?' in
                                                    // getBytes.
                                                    poster.setPosterName(new String(jo.getString("name").getBytes("CP1252"), "UTF-8"));
                                                    poster.setOwnerEmail(jo.getString("postowner"));
                                                    poster.setPosterRank(jo.getString("rank"));
                                                    poster.setPosterActivity(jo.getString("activitylevel"));
                                                    poster.setPosterGender(jo.getString("gender"));
                                                    poster.setPosterAge(jo.getString("age"));
                                                    poster.setPosterRegId(jo.getString("gcm_regid"));
                                                    poster.setPosterLocLat(jo.getString("LocLat"));
                                                    poster.setPosterLocLong(jo.getString("LocLong"));
                                                    poster.setDeviceId(jo.getString("device_id"));

                                                    // Posters are appended to the list that was cleared
                                                    // on the UI thread; the adapter shows them only
                                                    // after the notify below.
                                                    posterList.add(poster);
                                                }
                                                // Adapter change notifications are posted to the UI
                                                // thread, where RecyclerView expects them.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });


                                                //saving posters to database
                                                if (posterList.size() == 0 || ("" + posterList.size()).equals("") || TextUtils.isEmpty("" + posterList.size())) {
                                                }
                                                else {
                                                    // Reached only when at least one poster was parsed,
                                                    // so a reply of "[]" never wipes the stored poster
                                                    // table.
                                                    savePosters();
                                                }//end if post list NOT null
                                            } catch (Exception e) {
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }//end if response != null
                                //release
                                releaseLoad();
                            }
                        }, new Response.ErrorListener() {
                    // On a network or server error the load is released and the spinner hidden;
                    // posterList stays as cleared, so no posters are shown.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //release
                        releaseLoad();
                        //hide progressbar
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }) {
                    // Declares the (empty) body as URL-encoded form data in UTF-8.
                    @Override
                    public Map<String, String> getHeaders() {

                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        return headers;
                    }
                });
    }//end load users info

    /*******save all retrieved posters********/
    public final void savePosters() {
        //delete DB content
        getActivity().getContentResolver().delete(DataProvider.posterInfoUri, null, null);

        //save the posters in DB
        for (Poster item : posterList) {
            // Replaces the local poster table with posterList: the delete above removes every row,
            // then one row is inserted per poster. These column names must match those read by
            // loadPostsFromDatabase, or offline loading fails on a missing column.
            ContentValues values = new ContentValues();
            values.put("owneremail", item.getOwnerEmail());
            values.put("postername", item.getPosterName());
            values.put("posterrank", item.getPosterRank());
            values.put("posteractivity", item.getPosterActivity());
            values.put("postergender", item.getPosterGender());
            values.put("posterage", item.getPosterAge());
            values.put("posterregid", item.getPosterRegId());
            // loc_lat
            values.put("posterloclat", item.getPosterLocLat());
            // loc_long
            values.put("posterloclong", item.getPosterLocLong());
            // deviceid
            values.put("device_id", item.getDeviceId());
            // With N posters this makes N separate provider inserts after the single delete.
            getActivity().getContentResolver().insert(DataProvider.posterInfoUri, values);
        }
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public MediaShareFragment() {    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes the framework call onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the refresh and help items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.post_list_fragment_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the framework attaches the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_mediashare_list_mod, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Wires up the list, the add-post button, the first load and the ad once the host activity
        // exists. Views are found with getActivity().findViewById, which works because the
        // fragment's view is already in the activity hierarchy by this callback.
        super.onActivityCreated(savedInstanceState);
        //vCode
        appVersionCode = AppUtils.getVersionCode(getActivity());

        RecyclerView recyclerView = (RecyclerView)getActivity().
                findViewById(R.id.RecycleView_PostVertical);

        progressBar=(ProgressBar)getActivity()
                .findViewById(R.id.progressbar_loading_mediaShare);
        //current userInfo
        subEmail = MainActivity2.userEmail; sessionNickName =MainActivity2.userName; sessionAge=MainActivity2.userAge;
        sessionGender=MainActivity2.userGender; sessionRegId=MainActivity2.userRegId; sessionLocLong=MainActivity2.userLongitude;
        sessionLocLat = MainActivity2.userLatitude; sessionAvatar=MainActivity2.userAvatar; sessionRank=MainActivity2.userRank;
        sessionActivityLevel=MainActivity2.userActivityLevel; sessionDeviceId=MainActivity2.userDeviceId;

        activity=getActivity();
        postList=new CopyOnWriteArrayList<>();
        //posters
        posterList = new CopyOnWriteArrayList<>();
        // The click listener is empty, so tapping a poster row does nothing here.
        adapter =new PosterListAdapter(posterList, activity, new PosterListAdapter.OnPosterClickListener() {
            @Override
            public void onPosterClick(Poster poster, int position) {

            }
        });

        // A vertical linear layout with a divider line between rows.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(RecyclerView.VERTICAL);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                llm.getOrientation());
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // full relayout on each notify.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);

        /*****post stuff******/
        postCountView=(TextView)getActivity().findViewById(R.id.textView_youHavePosts);
        //add post
        addPostButton=(FloatingActionButton)getActivity().findViewById(R.id.floatingActionButton_add_post);
        // The button only checks the post count; which screen comes next is decided from the
        // server's answer in fetchPostCount.
        addPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //on addPost
                fetchPostCount();
            }
        });


        // Offline, the list comes straight from the stored poster table and no network request is
        // made.
        if(AppUtils.isOffline(getActivity())){
            loadPostsFromDatabase();
        }
        else{
            pendingFirstSync=(true);
            // The load runs on its own thread because loadPostsSerialized can block in wait()
            // until an earlier load is released.
            Thread loadFnc = new Thread(){
                public void run(){
                    if(pendingFirstSync){
                        loadPostsSerialized(true);
                        pendingFirstSync = false;
                    }
                    else{
                        loadPostsSerialized(true);
                    }
                }
            };
            loadFnc.start();
        }

        /*******Ads*******/
        subscriptionPrefs=getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);
        // Ads are shown unless "noads" is true; a missing key counts as false, so an install with
        // nothing stored sees ads.
        boolean billProActsub=subscriptionPrefs.getBoolean("noads", false);

        if(!billProActsub){
            setupAdContainer();
        }


    }//end function


    /**
     * Fills posterList from the stored poster table for offline use; it reads posters, not posts.
     * It runs on the calling thread (the UI thread when called from onActivityCreated) and touches
     * views directly. Any exception, such as a missing column, is swallowed, and the list keeps
     * the rows added so far.
     */
    public final void loadPostsFromDatabase() {
        try {
            if (posterList != null) {
                posterList.clear();
                adapter.notifyDataSetChanged();
            } else {
                posterList = new CopyOnWriteArrayList<>();
            }
            progressBar.setVisibility(View.VISIBLE);
            Cursor c = getActivity().getContentResolver()
                    .query(DataProvider.posterInfoUri, null, null, null, null);

            // A null cursor loads nothing. An empty table skips the loop but still closes the
            // cursor, hides the spinner and notifies the adapter.
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        Poster item = new Poster();
                        item.setOwnerEmail(c.getString(c.getColumnIndex("owneremail")));
                        item.setPosterName(c.getString(c.getColumnIndex("postername")));
                        item.setPosterRank(c.getString(c.getColumnIndex("posterrank")));
                        item.setPosterActivity(c.getString(c.getColumnIndex("posteractivity")));
                        item.setPosterGender(c.getString(c.getColumnIndex("postergender")));
                        item.setPosterAge(c.getString(c.getColumnIndex("posterage")));
                        item.setPosterRegId(c.getString(c.getColumnIndex("posterregid")));
                        // loc_lat
                        item.setPosterLocLat(c.getString(c.getColumnIndex("posterloclat")));
                        // loc_long
                        item.setPosterLocLong(c.getString(c.getColumnIndex("posterloclong")));
                        // deviceid
                        item.setDeviceId(c.getString(c.getColumnIndex("device_id")));

                        posterList.add(item);

                    } while (c.moveToNext());
                }
                c.close();
                progressBar.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Serializes load chains on this fragment's monitor. A caller waits until loadInProgress is
     * false, claims it, and calls loadPosts, which only queues a request and returns. The monitor
     * is then released, but the flag stays set until releaseLoad. Callers here invoke it from a
     * new thread because wait() can block.
     */
    public synchronized void loadPostsSerialized(boolean isOnline) {
        // The flag is rechecked after each wake-up, so a spurious wake-up or a notifyAll meant for
        // another waiter cannot start two chains at once; an interrupt is ignored and the wait
        // continues.
        while (loadInProgress) {
            try {
                wait();
            } catch (InterruptedException ignored) {
            }
        }

        loadInProgress = true;
        // Wakes other waiters, which find the flag set again and go back to waiting.
        notifyAll();

        if (!isOnline) {
            loadPosts();
        } else {
            loadPosts();
        }

    }

    /**
     * Only forwards to the superclass; no request codes are handled by this fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*******save all retrieved posts********/
    public final void savePosts() {
        //delete DB content
        getActivity().getContentResolver().delete(DataProvider.offlineUserPostUri, null, null);
        //save the posts in DB
        for (PostData item : postList) {
            // Replaces the offline post table with postList: every row is deleted, then each post
            // becomes one row. It is called only after a reply that parsed at least one post, so
            // an empty reply leaves the earlier rows in place.
            ContentValues values = new ContentValues();
            //postId
            values.put("postid", item.getPostId());
            //owneremail
            values.put("owneremail", item.getOwnerEmail());
            //postdesc
            values.put("postdesc", item.getPostDesc());
            //posttype
            values.put("posttype", item.getPostType());
            //postname
            values.put("postname", item.getPostName());
            //postername
            values.put("postername", item.getPosterName());
            //posterrank
            values.put("posterrank", item.getPosterRank());
            //posteractivity
            values.put("posteractivity", item.getPosterActivity());
            //deviceid
            values.put("device_id",  item.getDeviceId());
            //postrating
            values.put("postrating", item.getPostRating());

            //insert into DB
            getActivity().getContentResolver().insert(DataProvider.offlineUserPostUri, values);
        }
    }

    /**
     * First step of a load chain. It clears both lists and shows the spinner on the UI thread,
     * then posts for the post list. A reply with at least one post is stored and followed by
     * loadPosters, which later releases the load; an empty reply, a parse error or a network error
     * releases it here instead.
     */
    public final void loadPosts(){
        //show list loading progressbar
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (postList!=null){
                    postList.clear();
                }
                else{
                    postList=new CopyOnWriteArrayList<>();
                }
                if(posterList!=null){
                    posterList.clear();
                    adapter.notifyDataSetChanged();
                }
                else{
                    posterList=new CopyOnWriteArrayList<>();
                }
                if(progressBar!=null){
                    progressBar.setVisibility(View.VISIBLE);
                }
                else{
                    //get pointer
                    progressBar=(ProgressBar)getActivity()
                            .findViewById(R.id.progressbar_loading_mediaShare);
                    //show
                    progressBar.setVisibility(View.VISIBLE);
                }

            }
        });


        // new request
        final String _url = "https://api.chatserver.example/gcm_server_php/get_posts_list_devid_rat.php";
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().
                add(new StringRequest(Request.Method.POST, _url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The spinner is hidden as soon as any reply arrives; loadPosters
                                // shows it again while posters load.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });

                                try {
                                    if (response != null && !TextUtils.isEmpty(response)) {
                                        // drop the output before [
                                        // Same trimming as in loadPosters(). A reply without '['
                                        // throws here and the outer catch releases the load lock.
                                        String b = response.substring(response.indexOf("["));
                                        try {
                                            JSONArray ja = new JSONArray(b);

                                            for (int i = 0; i < ja.length(); i++) {
                                                //iterate over all objects
                                                JSONObject jo = ja.getJSONObject(i);
                                                // Each post needs all ten keys. A missing one
                                                // throws, the inner catch releases the load, and
                                                // posts already appended stay in postList unsaved.
                                                PostData post = new PostData();
                                                //postId
                                                post.setPostId(jo.getString("id"))  ;
                                                //postname
                                                post.setPostName(jo.getString("postname"));
                                                //postdesc
                                                post.setPostDesc(jo.getString("postdesc"));
                                                //ownerEmail
                                                post.setOwnerEmail(jo.getString("postowner"));
                                                //posttype
                                                post.setPostType(jo.getString("posttype"));
                                                //postername
                                                post.setPosterName(new String(jo.getString("name").getBytes("CP1252"), "UTF-8"));
                                                //posterrank
                                                post.setPosterRank(jo.getString("rank"));
                                                //posteractivity
                                                post.setPosterActivity(jo.getString("activitylevel"));
                                                //deviceid
                                                post.setDeviceId(jo.getString("device_id"));
                                                //postrating
                                                post.setPostRating(jo.getString("postrate"));

                                                postList.add(post);
                                            }

                                            // Example: a reply of "[]" parses to zero posts. The
                                            // load is released, the stored posts and posters stay
                                            // as they were, and both on-screen lists stay cleared.
                                            if (postList.size() == 0 || ("" + postList.size()).equals("") || TextUtils.isEmpty("" + postList.size())) {
                                                //release
                                                releaseLoad();
                                            }//end if post list NULL
                                            else {
                                                //saving userposts to database
                                                savePosts();
                                                //load posters info
                                                loadPosters();
                                            }//end if post list NOT null
                                        } catch (Exception e) {
                                            //release
                                            releaseLoad();
                                        }
                                    } else {
                                        // response is empty
                                        //release
                                        releaseLoad();
                                    }
                                } catch (Exception e) {
                                    //release
                                    releaseLoad();
                                }

                            }//on response
                        }, new Response.ErrorListener() {
                    // A failed request releases the load at once, so a waiting refresh can start;
                    // both lists stay cleared.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //release
                        releaseLoad();
                        //hide progressbar
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                        return headers;
                    }
                });
    }// function
    /**
     * Releases the ad and closes any showing dialog so neither outlives the fragment's view. A
     * dialog that exists but is not showing keeps its reference.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //destroy Ads
        if (adView != null) {
            adView.destroy();
        }
        //close loadPost Progress Dialog
        if (null != loadingDialog) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

        //close the PD in use to fetch post count
        if (null != syncProgressDialog) {
            if (syncProgressDialog.isShowing()) {
                syncProgressDialog.dismiss();
                syncProgressDialog = null;
            }
        }

    }

    /**
     * Refresh starts the reload on a new thread because loadPostsSerialized may block. Repeated
     * taps each start a thread that waits its turn.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_refresh:
                Thread loadFnc = new Thread() {
                    public void run() {
                        loadPostsSerialized(true);
                    }
                };
                loadFnc.start();
                return true;
            case R.id.action_help:
                // help activity
                startActivity(new Intent(getActivity(), HelpActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pauses the banner with the fragment, paired with the resume in onResume; both skip when no
     * banner was created.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }


    // release here
    public synchronized void releaseLoad() {
        // Ends a load chain: clears the flag and wakes every thread waiting in
        // loadPostsSerialized, one of which then claims the next load. Being synchronized, it
        // pairs with their wait() on the same monitor.
        loadInProgress = false;
        notifyAll();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

    }

    // post stuff
    public void addPost(final int NoOfPosts,final String originalJson, final String txtMesg) {
        // Asks the server to add NoOfPosts posts for the user, sending the email, the app version,
        // the package name and the raw originalJson. A success reply is an object whose "addPosts"
        // object has "qstatus" equal to "success" and "qresults" holding the user's new count.
        // Anything else, including a request error, shows the try-again dialog.
        String _url = "https://api.chatserver.example/gcm_server_php/AddPostsMod.php";
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().
                add(new StringRequest(1, _url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    if (!TextUtils.isEmpty(response)) {
                                        JSONObject reader = new JSONObject(response);
                                        JSONObject AddPost = reader.getJSONObject("addPosts");

                                        // Example:
                                        // {"addPosts":{"qstatus":"success","qresults":"7"}} sets
                                        // the label to the "you have" text plus ":7". A
                                        // non-numeric qresults throws in parseInt, and the catch
                                        // shows the try-again dialog instead.
                                        if (AddPost.getString("qstatus").equals("success")) {
                                            //success
                                            String authorUpdatedPosts = AddPost.getString("qresults");
                                            //show count
                                            postCountView.setText(getActivity()
                                                    .getResources().getString(R.string.textView_mediashare_you_have)
                                                    + ":" + String.valueOf(Integer.parseInt(authorUpdatedPosts)));

                                            //success message
                                            if (txtMesg != null) {
                                                // With a null txtMesg the count is updated without
                                                // any confirmation dialog.
                                                showMessageDialog(txtMesg);
                                            }

                                        } else {
                                            //failed to add posts
                                            showMessageDialog(getString(R.string.pleaseTryAgain));
                                        }
                                    } else {
                                        //response null || Empty
                                        showMessageDialog(getString(R.string.pleaseTryAgain));
                                    }
                                } catch (Exception e) {
                                    showMessageDialog(getString(R.string.pleaseTryAgain));
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessageDialog(getString(R.string.pleaseTryAgain));
                            }
                        });
                    }
                }) {
                    // Volley sends these as the form-encoded POST body; method 1 is Volley's
                    // Request.Method.POST.
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("sub_email", subEmail);
                        params.put("NoOfPosts", String.valueOf(NoOfPosts));
                        //appVers.
                        params.put("versionCode", String.valueOf(appVersionCode));
                        //packageName
                        params.put("packageName", "com.jalvalin.randomneighborchatEnglish");
                        //original Json
                        params.put("originalJson", originalJson);
                        return params;
                    }
                });
    }//end add post

    /**
     * Shows a modal message with a single OK button that just closes it. The builder uses
     * getActivity(), so a live host activity is required.
     */
    public void showMessageDialog(String message) {
        //you message
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setNeutralButton(getString(R.string.OK), null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called from fetchPostCount when the count is zero or less. The cast requires the host to be
     * MainActivity2 and throws ClassCastException otherwise.
     */
    public final void backToMain() {
        ((MainActivity2) getActivity()).showMediaPurchaseDialog();
    }


    // cal app add size
    public final AdSize computeAdSize() {
        // Picks the banner width in density-independent pixels. The container's measured width is
        // preferred; the screen width, minus system bar insets on API 30 and up, is only a
        // fallback. Example: a 1080 px container at density 2.75 gives (int)(1080 / 2.75) = 392
        // dp, which is passed to the anchored adaptive size for the current orientation.
        int adWidth;
        float density;

        // Determine the available screen width.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics windowMetrics = getActivity().getWindowManager().getCurrentWindowMetrics();
            Insets insets = windowMetrics.getWindowInsets()
                    .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

            // Insets are taken ignoring visibility, so system bars that are currently hidden still
            // reduce the width.
            int insetsWidth = insets.left + insets.right;
            adWidth = windowMetrics.getBounds().width() - insetsWidth;
            density = getActivity().getResources().getDisplayMetrics().density;
        } else {
            // Before API 30 the full display width is used, with no inset subtraction.
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            adWidth = dm.widthPixels;
            density = dm.density;
        }

        // getWidth returns 0 until the frame is laid out; the fallback below keeps the ad width
        // from becoming 0 in that case.
        float adViewContainerW = adContainer.getWidth();
        // fall back to the screen width while the container has no width yet
        if (adViewContainerW == 0) {
            adViewContainerW = adWidth;
        }

        int finalAdWidth=(int)(adViewContainerW / density);

        //ad width
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getActivity(), finalAdWidth);

    }

    /**
     * Checks connectivity, shows a blocking spinner, and asks the server for the user's post count
     * by email. The reply must be a plain integer: it updates the count label and leads to
     * refreshMain when positive, or to backToMain otherwise. A non-integer reply or a request
     * error shows a toast instead.
     */
    public final void fetchPostCount(){
        //Check for data connection availability, alert user that connection is not available
        RoomManager nRoomManager=new RoomManager(activity);
        // Without a connection it shows an alert and returns before any dialog or request is
        // created.
        if(!nRoomManager.isConnected()){
            //alert no connection
            new AlertHelper().showAlertDialog(getActivity()
                    ,getActivity().getResources().getString(R.string.Alrt_ConnectionError_Header),
                    getActivity().getResources().getString(R.string.Alrt_ConnectionError),Boolean.FALSE);
            return;
        }//else have Network access connectivity..

        // Init syncProgress dialog
        syncProgressDialog=new ProgressDialog(activity);
        //title
        syncProgressDialog.setTitle(getActivity().getResources().getString(R.string.SyncInProgress_PD));
        //message
        syncProgressDialog.setMessage(getActivity().getResources().getString(R.string.br_DialogSendingPleaseWait));
        //cancelable
        syncProgressDialog.setCancelable(false);
        //ProgressSpin
        syncProgressDialog.setIndeterminate(true);
        syncProgressDialog.show();

        String _url = "https://api.chatserver.example/gcm_server_php/getPosts.php";
        NetworkSingleton.getInstance(getActivity().getApplicationContext()).getRequestQueue().
                add(new StringRequest(1, _url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                //hide progress
                                if (null != syncProgressDialog && syncProgressDialog.isShowing()) {
                                    // The spinner is dismissed before parsing, so it goes away
                                    // whatever the reply holds.
                                    syncProgressDialog.dismiss();
                                }
                                try {
                                    // Example: "3" shows ":3" and opens post creation, while "0"
                                    // shows ":0" and calls backToMain. A reply of "" or " 3"
                                    // throws NumberFormatException, so only the toast appears and
                                    // the label is unchanged.
                                    int khokhokho = Integer.parseInt(response);
                                    //show count
                                    postCountView.setText(getActivity()
                                            .getResources().getString(R.string.textView_mediashare_you_have)
                                            + ":" + Integer.toString(khokhokho));
                                    // A positive count opens CreatePost. Zero or a negative
                                    // value offers posts to buy.
                                    if(khokhokho > 0){
                                        //refresh
                                        refreshMain();
                                    }
                                    else{
                                        //return back
                                        backToMain();
                                    }

                                } catch (Exception e) {
                                    //Toast.makeText
                                    Toast.makeText(getActivity(),R.string.pleaseTryAgain,
                                            Toast.LENGTH_LONG).show();
                                }
                            }

                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //hide progress
                        if (null != syncProgressDialog && syncProgressDialog.isShowing()) {
                            syncProgressDialog.dismiss();
                        }
                        //Toast.makeText
                        Toast.makeText(getActivity(),R.string.pleaseTryAgain,
                                Toast.LENGTH_LONG).show();
                    }
                }) {
                    // The only form field sent is the user's email.
                    @Override
                    public Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("sub_email", subEmail);
                        return params;
                    }
                });
    }

    /**
     * Finds the banner frame and defers the load with post(), so it runs on a later pass of the UI
     * message queue, after layout has normally given the frame a width; computeAdSize falls back
     * to the screen width if not.
     */
    public final void setupAdContainer() {
        // Get the ad_view_container_Main Layout
        adContainer = (FrameLayout) getActivity().findViewById(R.id.ad_view_container_mediashare);

        // Load the banner once the container has been laid out.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadAdBanner();
            }
        });
    }

    /**
     * Builds a new AdView, makes it the frame's only child, sizes it and requests an ad; the size
     * has to be set before loadAd is called.
     */
    public final void loadAdBanner() {
        // Create an ad view.
        adView = new AdView(getActivity());
        //set ad unit id
        adView.setAdUnitId(getString(R.string.topBanner_postList));

        // Add the AdView to the view hierarchy.
        adContainer.removeAllViews();
        // Because the frame is emptied just above, it holds a single banner even if this runs more
        // than once.
        adContainer.addView(adView);

        AdSize adSize = computeAdSize();

        // Set the adSize.
        adView.setAdSize(adSize);

        //users outside the EEA
        SharedPreferences mysharedpref= getActivity().getSharedPreferences("sharedprefads", 0);
        // Users marked outside the EEA, or with no flag stored, get a standard request. EEA users
        // get one only if "personalizedAds" is true or unset; otherwise the request carries npa=1,
        // AdMob's extra for non-personalized ads.
        boolean notEEA=mysharedpref.getBoolean("notInEEA", true);

        if(notEEA){
            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        }
        else{
            boolean want_personalized_ads=mysharedpref.getBoolean("personalizedAds", true);

            if(want_personalized_ads){
                //Load pesonalized ads
                // Create an ad request.
                AdRequest adRequest = new AdRequest.Builder().build();
                // Start loading the ad in the background.
                adView.loadAd(adRequest);
            }
            else{
                //non personalized ads
                Bundle extras=new Bundle();
                //set no personalized ads
                extras.putString("npa","1");
                // Create an ad request.
                AdRequest adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
                // Start loading the ad in the background.
                adView.loadAd(adRequest);
            }
        }

    }

    /**
     * Called from fetchPostCount when the count is positive. Like backToMain, it requires the host
     * activity to be MainActivity2.
     */
    public final void refreshMain() {
        ((MainActivity2) getActivity()).openCreatePost();
    }
}
