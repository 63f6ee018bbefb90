package com.jalvalin.randomneighborchatEnglish;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import unnamed.NetworkSingleton;

/**
 * What the job tests share: the app's user signed up from the launcher and let through the Play Store check that
 * stays in force (../shared/notes/testing.md), other users of the stand-in server, and waiting for the replies that
 * the app's requests get.
 */
final class Jobs {

    static final String NICKNAME = "Sam", ACCOUNT = "sam@example.com";

    private Jobs() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs(String file) {
        return app().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, while the app's requests reach the server. */
    static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the condition holds while the main looper, where the app's answers are handed on, stands still. */
    static void waitOnServer(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The app's requests on its shared queue (NetworkSingleton) that have not had their answer yet. */
    private static final Set<Request<?>> inFlight = ConcurrentHashMap.newKeySet();
    private static RequestQueue watched;

    /** Counts the requests that the app queues from now on, until they are answered. */
    static void watchRequests() {
        RequestQueue queue = NetworkSingleton.getInstance(app()).getRequestQueue();
        if (queue != watched) {
            watched = queue;
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.add(request);
                if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.remove(request);
            });
        }
    }

    /**
     * Lets the requests already sent get their replies, and what those replies send in turn: runs the main looper
     * until no request of the app is in flight for a few rounds.
     */
    static void settle() {
        watchRequests();
        for (int i = 0, quiet = 0; quiet < 5; i++) {
            assertTrue("requests still in flight: " + inFlight, i < 500);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            quiet = inFlight.isEmpty() ? quiet + 1 : 0;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the alert showing last, or null. */
    static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null || !alert.isShowing() ? null : String.valueOf(shadowOf(alert).getMessage());
    }

    static AlertDialog latestAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no alert", alert);
        return alert;
    }

    /** Taps a button of the alert showing last. */
    static void tapAlertButton(int which) {
        latestAlert().getButton(which).performClick();
        idle();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(int res) {
        return app().getString(res);
    }

    /**
     * Signs the app's user up from the launcher: the form, consent, the account picker and the server's id as
     * MainActivityTest's sign-up does; the chain stops at the Play Store check, and the registration behind it goes
     * on. Returns the intent that starts the home screen.
     */
    static Intent signUp() {
        Application app = app();
        AppHost.start(app);
        watchRequests();
        inFlight.clear(); // answers that an earlier test's looper dropped never finish
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.nameInput.setText(NICKNAME);
        launcher.ageSpinner.setSelection(5);
        launcher.maleButton.setChecked(true);
        launcher.avatarSpinner.setSelection(1);
        idle();
        launcher.registerButton.performClick();
        idle();
        tapAlertButton(AlertDialog.BUTTON_POSITIVE); // data consent
        waitUntil(() -> AppHost.answerAccountPicker(launcher, ACCOUNT));
        String playStoreOnly = text(R.string.plzUsePlayStoreVersion);
        waitUntil(() -> playStoreOnly.equals(alertMessage()));
        latestAlert().dismiss(); // without its OK, which would finish the app
        launcher.registerOrUpdateDevice();
        waitUntil(launcher::isFinishing);
        for (Intent started; (started = shadowOf(launcher).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity2.class.getName())) {
                return started;
            }
        }
        throw new AssertionError("the home screen was not started");
    }

    /** Signs up, then opens the home screen from the intent that the launcher started, its first requests answered. */
    static ActivityController<MainActivity2> home() {
        ActivityController<MainActivity2> home = Robolectric.buildActivity(MainActivity2.class, signUp()).setup();
        settle();
        return home;
    }

    /** The app user's id on the server (myPref email) and FCM token. */
    static String myEmail() {
        return prefs("myPref").getString("email", null);
    }

    static String myToken() {
        return prefs("myPref").getString("regid", null);
    }

    /** Delivers to the app what the server keeps for its token; gives their number. */
    static int deliverPushes(StubServer server) {
        return AppHost.deliverPushes(server, myToken());
    }

    /** The next activity that the given one started, checked to be of the given class. */
    static Intent nextStarted(Activity from, Class<? extends Activity> target) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", started);
        assertTrue(String.valueOf(started), started.getComponent() != null
                && started.getComponent().getClassName().equals(target.getName()));
        return started;
    }

    /** The next activity of this class that the given one starts, waiting for it; others started before are passed over. */
    static Intent started(Activity from, Class<? extends Activity> target) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The view of a RecyclerView's row, the list laid out first at a phone's size. */
    static View row(Activity screen, int recyclerId, int position) {
        RecyclerView rv = screen.findViewById(recyclerId);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /**
     * Lets a screen through its repeat of the Play Store check (ChatActivityFragment, RoomActivity, RoomActivityUser,
     * PostActivity): the alert that the check showed is dismissed without its OK.
     */
    static void dismissPlayStoreAlert() {
        AlertDialog alert = shownAlert(text(R.string.plzUsePlayStoreVersion));
        assertNotNull("no Play Store alert", alert);
        alert.dismiss();
        idle();
    }

    /** The alert showing with this message, or null. */
    static AlertDialog shownAlert(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Clicks a list item of the dialog showing last (AlertDialog.Builder.setItems). */
    static void tapDialogItem(int position) {
        AlertDialog alert = latestAlert();
        alert.getListView().performItemClick(alert.getListView().getAdapter().getView(position, null, null), position, position);
        idle();
    }

    /** Another device: a user of the stand-in server who acts through its endpoints, as the app does. */
    static final class Peer {
        final String name, account, token, deviceId;
        String email;

        Peer(String name, String account) {
            this.name = name;
            this.account = account;
            this.token = "token-" + account;
            this.deviceId = "device-" + account;
        }

        /** Signs up as the app does: getMyID, then registerwithdeviceidModN. */
        static Peer signUp(String name, String gender, String age) {
            Peer p = new Peer(name, name.toLowerCase() + "@example.com");
            p.email = post("getMyID", "sub_email", p.account, "sub_regid", p.token, "sub_nickname", name, "sub_age", age,
                    "sub_gender", gender, "sub_avatar", "0", "sub_deviceid", p.deviceId);
            post("registerwithdeviceidModN", "regId", p.token, "name", name, "email", p.email, "gender", gender, "age", age,
                    "LocLong", "13.40", "LocLat", "52.52", "avatar", "0", "sub_status", "Hello", "deviceID", p.deviceId);
            return p;
        }

        /** The extras that a list of the app puts in the intent of a private chat with this user. */
        Intent chatIntent(Context context) {
            return new Intent(context, ChatActivityFragment.class).putExtra("regid", token).putExtra("name", name)
                    .putExtra("email", email).putExtra("age", "30").putExtra("gender", "Female").putExtra("loclat", "52.52")
                    .putExtra("loclong", "13.40").putExtra("avatar", "0").putExtra("rank", "0").putExtra("activitylevel", "0")
                    .putExtra("deviceid", deviceId);
        }
    }

    /** POSTs a form to an endpoint of the stand-in server, as the app's requests reach it; gives the reply. */
    static String post(String endpoint, String... keysAndValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(keysAndValues[i], StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.chatservice.example/gcm_server_php/" + endpoint + ".php")
                    .openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(endpoint, e);
        }
    }

    /** A purchase as Play Billing hands it to the app (../shared/notes/testing.md, Billing). */
    static com.android.billingclient.api.Purchase purchase(String productId, String token) {
        try {
            return new com.android.billingclient.api.Purchase("{\"orderId\":\"GPA.1-" + token + "\",\"packageName\":\""
                    + app().getPackageName() + "\",\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token
                    + "\",\"purchaseState\":1,\"purchaseTime\":" + System.currentTimeMillis() + ",\"autoRenewing\":true}", "signature");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    static void dismiss(DialogInterface dialog) {
        dialog.dismiss();
        idle();
    }

    static void toastShown(String text) {
        assertTrue("no toast " + text, ShadowToast.showedToast(text));
    }
}
