/*
 * Keeps a socket.io connection open while started. It announces this user as online with the email
 * stored in "myPref", and announces the user as offline when the service is destroyed. Presence
 * events from the server update a contact's status through AppUtils.setUserStatus, with 1 for
 * online and 0 for offline.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.net.URISyntaxException;

import unnamed.AppUtils;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import org.json.JSONObject;

public class SocketService extends Service {

    public SocketService() {
    }


    /**
     * Created anew on each start command, then used to register listeners and, in onDestroy, to
     * send the offline announcement.
     */
    public Socket socket;
    @Override
    public IBinder onBind(Intent intent) {
        throw new NullPointerException();
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            // A malformed address is rethrown unchecked, which ends the start with a crash.
            socket = IO.socket("http://roomchat.example:7610");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        if (!(socket==null)) {

            // Listeners are attached before connect, so presence events that arrive right after
            // connecting are handled.
            socket.on("onlineNow_Ser", onlineListener);
            socket.on("offlineNow_Ser",offlineListener);


            socket.connect();

            JSONObject onvisible = new JSONObject();

            try {

                SharedPreferences myPref = getSharedPreferences("myPref", MODE_PRIVATE);

                String uEmail = myPref.getString("email", "N/A");

                onvisible.put("emailAdr", uEmail);

                // The announcement is a JSON string holding "emailAdr" and is emitted right after
                // connect; failures while building it are ignored.
                socket.emit("goOnLine", onvisible.toString());

            } catch (Exception e) {
            }

        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }


    /**
     * Parses the first argument as JSON and marks that email as online, skipping the local user's
     * own announcement; malformed payloads are ignored.
     */
    public Emitter.Listener onlineListener  = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {

                String ar = args[0].toString();
                JSONObject msg = new JSONObject(ar);

                SharedPreferences myPref = getSharedPreferences("myPref", MODE_PRIVATE);
                String uEmail = myPref.getString("email", "N/A");

                if (!(uEmail.equals(msg.getString("emailAdr")) )){

                    AppUtils.setUserStatus(getApplicationContext(),msg.getString("emailAdr"),1);
                }


            } catch (Exception e) {

            }
        }
    };

    /**
     * Marks the email in the payload as offline; unlike the online listener, it does not skip the
     * local user's own email.
     */
    public Emitter.Listener offlineListener  = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {

                String ar = args[0].toString();
                JSONObject msg = new JSONObject(ar);

                AppUtils.setUserStatus(getApplicationContext(),msg.getString("emailAdr"),0);

            } catch (Exception e) {

            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!(socket==null)) {
            try {

                // The offline announcement is emitted before disconnecting so it is sent over the
                // still-open connection; both listeners are detached afterwards.
                SharedPreferences myPref = getSharedPreferences("myPref", MODE_PRIVATE);
                String uEmail = myPref.getString("email", "N/A");


                JSONObject goOffLine = new JSONObject();
                goOffLine.put("emailAdr", uEmail);
                socket.emit("goOffLine",
                        goOffLine.toString());

                socket.disconnect();

                socket.off("onlineNow_Ser", onlineListener);
                socket.off("offlineNow_Ser",offlineListener);

            } catch (Exception e) {
            }
        }
    }
}
