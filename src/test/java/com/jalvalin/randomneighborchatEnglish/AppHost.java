/*
 * Static helpers that are never instantiated and play the device side around the app under
 * Robolectric. start() must come first so the device id and Firebase exist before a screen reads
 * them. The other two helpers replay, on the main looper, an activity result or the pushes the
 * StubServer queued for a token.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The host's part that Android and Google Play services play on a device, and no more: the device's id, Firebase's
 * start, the answer of the Google account picker (request 130), and the delivery of the pushes that the stand-in
 * server keeps for a token to GCMIntentService.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Gives the device its id, and starts Firebase for the app as its init provider does when the process starts. */
    public static void start(Application app) {
        // A fixed ANDROID_ID, so the app sees the same device id on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d1c0a9e3b7f2468");
        FirebaseApp.initializeApp(app);
    }

    /** Answers the account picker that the activity started, if any, with the given account. */
    public static boolean answerAccountPicker(Activity activity, String accountName) {
        ShadowActivity shadow = shadowOf(activity);
        // Drains the started-for-result queue in order: intents before the match are consumed, and
        // when nothing matches the whole queue is emptied.
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            if (started.requestCode == 130) {
                shadow.receiveResult(started.intent, Activity.RESULT_OK,
                        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
                // Idles the main looper so the work onActivityResult posted has run before the
                // caller checks.
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    /** Hands each push that the server keeps for the token to the app's push service; gives their number. */
    public static int deliverPushes(StubServer server, String token) {
        List<Map<String, String>> pushes = server.takePushes(token);
        // One service instance gets every push in the server's order; with no pushes it is still
        // created and destroyed, and 0 is returned.
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class).create();
        for (Map<String, String> data : pushes) {
            service.get().onMessageReceived(new RemoteMessage.Builder(token).setData(data).build());
        }
        service.destroy();
        // Idled after destroy so the work the pushes posted to the main thread runs before the
        // count is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return pushes.size();
    }
}
