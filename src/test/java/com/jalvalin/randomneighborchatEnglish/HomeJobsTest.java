/*
 * Drives the sign-in and home screens from the app's start under Robolectric, against a stub
 * server held by StubServerRule, with one test for each user job. Each test checks the dialogs,
 * started activities and services, preferences and the server's own answers. Package-visible
 * static helpers do the repeated steps. signUpToThePlayStoreCheck fills in the launcher form up to
 * the Play Store refusal, quietHome opens the home screen with its dialogs dismissed, startedFor
 * and startedHome read the shadow's queue of started intents, find and shows search view trees,
 * and subscribe runs a purchase through both billing callbacks. Those helpers use up the queues
 * they read, so later lookups only see intents started after them.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;

/** The sign-in and home-screen jobs J2-J17, each from the app's start as a user takes it. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Holds the stub server. Tests add notifications, deals, admins and paid tokens to stub.server
     * before the app asks for them.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = Jobs.app();
    /**
     * The device language at test time. Notifications and deals are added under it so that the app
     * lists them; in J10 the deal added under "fr" is expected to be left out.
     */
    private final String lang = Locale.getDefault().getLanguage();

    /** Sign-up from the launcher up to the Play Store check's refusal, which stays showing. */
    static MainActivity signUpToThePlayStoreCheck() {
        AppHost.start(Jobs.app());
        // The storage permission is granted before the launcher is built, so it is already held
        // during setup.
        shadowOf(Jobs.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.nameInput.setText(Jobs.NICKNAME);
        // Age spinner position 5; returningUserSignsInUnderTheSameId later expects the restored
        // age to read "23".
        launcher.ageSpinner.setSelection(5);
        launcher.maleButton.setChecked(true);
        launcher.avatarSpinner.setSelection(1);
        Jobs.idle();
        launcher.registerButton.performClick();
        Jobs.idle();
        // Register raises the data consent alert first; confirming it leads to the account picker.
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE); // data consent
        // Polls until AppHost.answerAccountPicker succeeds for this launcher with Jobs.ACCOUNT.
        Jobs.waitUntil(() -> AppHost.answerAccountPicker(launcher, Jobs.ACCOUNT));
        // Returns with the refusal still showing; callers either dismiss it or act behind it.
        waitForAlert(Jobs.text(R.string.plzUsePlayStoreVersion));
        return launcher;
    }

    /** The next activity started for this request code (others started before it are passed over), or null. */
    static ShadowActivity.IntentForResult startedFor(Activity from, int requestCode) {
        // Each call to getNextStartedActivityForResult removes an entry. Intents passed over here
        // are gone for later calls, so a second lookup for the same request code finds nothing.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(from).getNextStartedActivityForResult()) != null; )
            if (started.requestCode == requestCode) return started;
        return null;
    }

    /** Whether the home screen is among the activities started since the last look. */
    static boolean startedHome(Activity from) {
        boolean home = false;
        // Drains every started intent rather than stopping at the first home-screen one, so the
        // next look starts from an empty queue; the |= keeps a match found earlier.
        for (Intent started; (started = shadowOf(from).getNextStartedActivity()) != null; )
            home |= started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity2.class.getName());
        return home;
    }

    static AlertDialog waitForAlert(String message) {
        // Waits until the alert with this message shows, then looks it up again to return it,
        // because the lambda cannot hand out its result.
        Jobs.waitUntil(() -> Jobs.shownAlert(message) != null);
        return Jobs.shownAlert(message);
    }

    /** The home screen, its start-up dialogs (profile picture, location, empty lists) put away. */
    static MainActivity2 quietHome() {
        MainActivity2 home = Jobs.home().get();
        // Dismisses every dialog shown so far, including any left from earlier steps, so tests
        // start from a home screen with nothing in the way.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        Jobs.idle();
        return home;
    }

    /**
     * Depth-first search, with children visited in index order. Returns the root itself if it
     * matches, otherwise the first match found, or null.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Whether a text view under root shows text. */
    static boolean shows(View root, String text) {
        // Matches by contains, so a text view whose text includes more than this still counts.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return true;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    /** The list of the dialog showing last (the deals and notifications lists), once it shows. */
    static ListView listDialog() {
        // Polls until the latest dialog's decor view holds a ListView, then finds it again in that
        // dialog to return it.
        Jobs.waitUntil(() -> find(Jobs.latestDialog().getWindow().getDecorView(), ListView.class) != null);
        return find(Jobs.latestDialog().getWindow().getDecorView(), ListView.class);
    }

    static void tapRow(ListView list, int i) {
        // Builds the row view through the adapter and passes the index as both position and id to
        // the item click.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Jobs.idle();
    }

    static String field(String json, String key) {
        try {
            // Any parse failure or missing key becomes an AssertionError that carries the raw
            // JSON, so the failure shows the server's answer.
            return new JSONObject(json).getString(key);
        } catch (Exception e) {
            throw new AssertionError(json, e);
        }
    }

    // J2 (issue 15): behind the Play Store check a device not yet checked asks the server, gets a nonce, and stops at
    // Play services' own answer
    @Test
    public void deviceCheckAsksTheServerThenEndsAtPlayServicesAnswer() {
        MainActivity launcher = signUpToThePlayStoreCheck();
        // With the refusal gone, chooseDeviceCheckMode is called directly on the launcher.
        Jobs.latestAlert().dismiss();
        // deviceChecked starts out false, so the check goes to the server.
        assertFalse(Jobs.prefs("offlineCheck").getBoolean("deviceChecked", false));

        launcher.chooseDeviceCheckMode();

        AlertDialog answer = waitForAlert(Jobs.text(R.string.plzUpdateGooglePlaySrvcs));
        // No error alert may show: the server answered, and only Play services' answer stops the
        // flow.
        assertNull(Jobs.shownAlert(Jobs.text(R.string.ErrorOccursPlzChk)));
        // Play services' answer leaves the device still unchecked.
        assertFalse(Jobs.prefs("offlineCheck").getBoolean("deviceChecked", false));
        answer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        // OK on that answer finishes the launcher without opening the home screen.
        assertTrue(launcher.isFinishing());
        assertFalse(startedHome(launcher));
    }

    // J3: a returning user gets the form filled in and goes on without Register and without the account picker, under
    // the id that the server gave before (issue 22 item 1)
    @Test
    public void returningUserSignsInUnderTheSameId() {
        Jobs.signUp();
        String email = Jobs.myEmail();

        // A second launcher, built after sign-up, restores the form from what the first one
        // stored.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Sam", again.nameInput.getText().toString());
        assertTrue(again.maleButton.isChecked());
        assertEquals("23", again.ageSpinner.getSelectedItem());
        assertEquals(1, again.avatarSpinner.getSelectedItemPosition());
        waitForAlert(Jobs.text(R.string.plzUsePlayStoreVersion)).dismiss();
        // Request code 130 is the account picker's. Nothing started for it shows that the picker
        // was skipped.
        assertNull(startedFor(again, 130)); // no account picker
        assertEquals(email, Jobs.myEmail());
        assertEquals(email, again.email);

        // registerOrUpdateDevice is called directly. Success is the launcher finishing with the
        // home screen started.
        again.registerOrUpdateDevice();
        Jobs.waitUntil(again::isFinishing);
        assertTrue(startedHome(again));
        // The server still holds the profile under the earlier email.
        assertEquals("Sam", field(Jobs.post("getUpdatedSubInfoVol", "email", email), "name"));
    }

    // J4: the terms open by themselves at the first launch only, and from the link at any launch
    @Test
    public void termsOpenAtTheFirstLaunchAndFromTheLink() {
        AppHost.start(app);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first launch starts Policy_Activity by itself; its intent is used to build the terms
        // screen and check its title and text.
        Intent shown = Jobs.nextStarted(first, Policy_Activity.class);
        Policy_Activity terms = Robolectric.buildActivity(Policy_Activity.class, shown).setup().get();
        assertEquals(Jobs.text(R.string.termsOfUseHeader), terms.getTitle().toString());
        assertTrue(shows(terms.getWindow().getDecorView(), Jobs.text(R.string.termsOfUse)));

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing starts at the second launch, because the terms open by themselves only once.
        assertNull(shadowOf(second).getNextStartedActivity());
        second.contentPolicyLink.performClick();
        Jobs.nextStarted(second, Policy_Activity.class);
    }

    // J5, J89: the home screen shows the user, the seven tabs and the latest notice, sets the settings' defaults and
    // starts the presence service
    @Test
    public void homeStartShowsTheUserTheTabsAndTheLatestNotice() {
        // Two notifications are added. The notice line must show the newer one, with its <br>
        // turned into a space.
        stub.server.addNotification(lang, "Welcome", "0", "");
        stub.server.addNotification(lang, "Rooms are open<br>again", "0", "");
        // Creating another user and a user room means the home screen's no-users and server-error
        // alerts have no cause to show.
        Jobs.Peer ada = Jobs.Peer.signUp("Ada", "Female", "30"); // with nobody else and no user room, the lists say so
        Jobs.post("user_create_room_vol", "owner_email", ada.email, "roomname", "Garden", "room_desc", "Plants", "icon_base64", "");
        MainActivity2 home = Jobs.home().get();
        assertNull(Jobs.shownAlert(Jobs.text(R.string.Alrt_NoUsers_Message)));
        assertNull(Jobs.shownAlert(Jobs.text(R.string.Alrt_ServerCommunicationErrorMsg)));

        assertEquals("Sam", home.getSupportActionBar().getTitle().toString());
        // The subtitle carries the age in parentheses.
        assertTrue(home.getSupportActionBar().getSubtitle().toString().contains("(23)"));
        assertEquals(7, ((TabLayout) home.findViewById(R.id.tabs)).getTabCount());
        Jobs.waitUntil(() -> "Rooms are open again".equals(home.notificationsText.getText().toString()));
        // Starting the home screen writes the room-messages setting's default of "200".
        assertEquals("200", PreferenceManager.getDefaultSharedPreferences(app).getString(SettingsActivity.roomMessagesToKeepKey, null));
        // Without quietHome's dismissal, the profile-picture offer is still showing.
        assertNotNull(Jobs.shownAlert(Jobs.text(R.string.wannaUploadPP)));

        // Tapping the notice line opens a single-notification alert.
        home.notificationsText.performClick();
        assertEquals(Jobs.text(R.string.singlenotificationPrmpt), String.valueOf(shadowOf(Jobs.latestAlert()).getTitle()));
        // The presence service is the next service started.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SocketService.class.getName(), service.getComponent().getClassName());
    }

    // J5 without a network: the connection alert, no crash, and OK finishes (issue 16 item 2)
    @Test
    public void homeWithoutNetworkShowsTheConnectionAlertAndOkFinishes() {
        Intent intent = Jobs.signUp();
        // Removing the active network before the home screen is built sends it down the offline
        // path.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        ActivityController<MainActivity2> home = Robolectric.buildActivity(MainActivity2.class, intent).setup();
        Jobs.settle();

        AlertDialog alert = Jobs.shownAlert(Jobs.text(R.string.Alrt_ConnectionError));
        assertNotNull(alert);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertTrue(home.get().isFinishing());
        // No presence service is started when the connection alert ends the screen.
        assertNull(shadowOf(app).getNextStartedService());
    }

    // J6: the location explanation, then the permission; Play services give no fix here, so the stored place is reset
    @Test
    public void locationPermissionTurnsTheSettingOnAndResetsAPlaceWithoutFix() {
        Intent intent = Jobs.signUp();
        // A stored place is set up front, so resetting it to "N/A" can be seen when no fix comes.
        Jobs.prefs("myPref").edit().putString("LocLat", "52.52").putString("LocLong", "13.40").commit();
        MainActivity2 home = Robolectric.buildActivity(MainActivity2.class, intent).setup().get();
        Jobs.settle();

        // Accepting the explanation turns the location setting on and requests fine location with
        // request code 100.
        waitForAlert(Jobs.text(R.string.locationPermissionDesc)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SettingsActivity.locationKey, false));
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(shadowOf(home).getLastRequestedPermission().requestedPermissions));
        assertEquals(100, shadowOf(home).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The test delivers the grant itself by calling onRequestPermissionsResult with the same
        // request code.
        home.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Polled because both coordinates become "N/A" only after the fix attempt ends without a
        // location.
        Jobs.waitUntil(() -> "N/A".equals(Jobs.prefs("myPref").getString("LocLat", null)));
        assertEquals("N/A", Jobs.prefs("myPref").getString("LocLong", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SettingsActivity.locationKey, false));
        // warningShown is read with a default of true, so false proves the preference was written
        // as false.
        assertFalse(Jobs.prefs("myLocPermission").getBoolean("warningShown", true));
    }

    // J7, J89: while the home screen is open other clients hear that its user is online, and the presence service that
    // it started says so too
    @Test
    public void homeScreenAndItsServiceTellOtherClientsTheUserIsOnline() throws Exception {
        // A second socket.io client on the stub server listens for onlineNow_Ser and queues each
        // announced emailAdr.
        Socket other = IO.socket("http://roomchat.example:7610");
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        CountDownLatch connected = new CountDownLatch(1);
        other.on(Socket.EVENT_CONNECT, args -> connected.countDown());
        other.on("onlineNow_Ser", args -> heard.add(field(args[0].toString(), "emailAdr")));
        other.connect();
        try {
            // The home screen opens only after this client is connected, so its announcement
            // cannot be missed.
            assertTrue(connected.await(10, TimeUnit.SECONDS));
            MainActivity2 home = Jobs.home().get();
            // The first announcement comes from the home screen's own connection.
            assertEquals(Jobs.myEmail(), heard.poll(10, TimeUnit.SECONDS));
            assertTrue(home.connection.hasListeners("connect"));

            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(SocketService.class.getName(), started.getComponent().getClassName());
            // The started intent is run as the service by hand, create and then startCommand, and
            // the service announces the same email a second time.
            SocketService service = Robolectric.buildService(SocketService.class, started).create().startCommand(0, 1).get();
            assertEquals(Jobs.myEmail(), heard.poll(10, TimeUnit.SECONDS));
            // The service's socket is closed here, and the other client in finally, so neither
            // outlives the test even when an assertion fails.
            service.socket.close();
        } finally {
            other.close();
        }
    }

    // J8: the avatar chosen from the toolbar is kept and sent; the avatar already set (the spinner's first layout)
    // changes nothing and leaves the choice open (issue 16 item 3)
    @Test
    public void avatarChosenFromTheToolbarIsKeptAndSent() {
        MainActivity2 home = quietHome();
        String email = Jobs.myEmail();
        Spinner spinner = home.findViewById(R.id.spinnerAvatar2);

        // Each round opens the chooser again through the toolbar's home button and picks position
        // 0, then 1.
        for (int avatar : new int[]{0, 1}) {
            shadowOf(home).clickMenuItem(android.R.id.home);
            // The negative button is the one that opens the avatar chooser.
            Jobs.tapAlertButton(AlertDialog.BUTTON_NEGATIVE); // select an avatar
            Jobs.settle();
            assertEquals(View.VISIBLE, spinner.getVisibility());

            spinner.setSelection(avatar);
            Jobs.idle();
            // A choice hides the spinner again and stores the position as a string under "avatar"
            // in myPref.
            assertEquals(View.GONE, spinner.getVisibility());
            assertEquals(String.valueOf(avatar), Jobs.prefs("myPref").getString("avatar", null));
            // The server's copy is polled until it matches, since it is sent in the background.
            Jobs.waitUntil(() -> String.valueOf(avatar).equals(field(Jobs.post("getUpdatedSubInfoVol", "email", email), "avatar")));
        }
    }

    // J9: the menu's FAQ, content policy, terms, rating, sharing, other apps and settings
    @Test
    public void menuOpensItsPagesAndScreens() {
        MainActivity2 home = quietHome();
        while (shadowOf(home).getNextStartedActivity() != null) ;

        shadowOf(home).clickMenuItem(R.id.action_faq);
        assertEquals(Jobs.text(R.string.FAQURL), shadowOf(home).getNextStartedActivity().getDataString());
        shadowOf(home).clickMenuItem(R.id.contentPolicy);
        assertEquals(Jobs.text(R.string.contentPolicyURL), shadowOf(home).getNextStartedActivity().getDataString());
        shadowOf(home).clickMenuItem(R.id.termOfUseMainMenu);
        Jobs.nextStarted(home, Policy_Activity.class);
        shadowOf(home).clickMenuItem(R.id.action_rateus);
        Intent rate = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rating and sharing links both end with this app's package id.
        assertTrue(rate.getDataString().endsWith("id=" + app.getPackageName()));
        shadowOf(home).clickMenuItem(R.id.action_sharethisapp);
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(Jobs.text(R.string.enjoyRC) + "\n"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));
        shadowOf(home).clickMenuItem(R.id.otherapps);
        // The card in the other-apps dialog opens that app's store page.
        Jobs.latestDialog().findViewById(R.id.cv_agecalculator).performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getDataString().endsWith("id=com.jalvalin.agecalculator"));
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Jobs.nextStarted(home, SettingsActivity.class);
    }

    // J10: the daily deals; with none the alert, then a list where an active deal is bought behind billing and an
    // expired one is refused (issue 22 item 2: a language's deals are 1, 2, 3)
    @Test
    public void dailyDealIsBoughtBehindBillingAndCredited() {
        MainActivity2 home = quietHome();
        // With no deals on the server, the menu shows the server communication error alert.
        String noDeals = Jobs.text(R.string.Alrt_ServerCommunicationErrorMsg);
        shadowOf(home).clickMenuItem(R.id.dailyoffers);
        waitForAlert(noDeals).dismiss();

        // Four deals are added: one in another language, plus two active deals and one expired
        // deal in this language. The list must hold only the three in this language.
        stub.server.addDailyDeal("fr", "Offre", "2030-01-01", true);
        stub.server.addDailyDeal(lang, "Ten images+Five videos", "2030-01-01", true);
        stub.server.addDailyDeal(lang, "Twenty images", "2030-01-01", true);
        stub.server.addDailyDeal(lang, "Old deal", "2020-01-01", false);
        shadowOf(home).clickMenuItem(R.id.dailyoffers);
        ListView deals = listDialog();
        assertEquals(3, deals.getAdapter().getCount());

        // Row 2 is the expired deal, which is refused with OfferExpires.
        tapRow(deals, 2);
        assertEquals(Jobs.text(R.string.OfferExpires), Jobs.alertMessage());
        Jobs.latestAlert().dismiss();
        // Row 1 is the second active deal; its alert shows the deal's text under the dailyoffertwo
        // title.
        tapRow(deals, 1);
        assertEquals("Twenty images", Jobs.alertMessage());
        assertTrue(String.valueOf(shadowOf(Jobs.latestAlert()).getTitle()).startsWith(Jobs.text(R.string.dailyoffertwo)));
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE); // billing is asked, and answers nothing here

        // The token is marked paid, then verifyPurchase runs with a deal-two purchase for it and
        // ends in the success alert.
        stub.server.setPaid("deal-two");
        home.verifyPurchase(Jobs.purchase("daily_offer_two_ww_en", "deal-two"));
        waitForAlert(Jobs.text(R.string.success_add_dailyofferTwo));
    }

    // J11: the server's notifications; a text one shows its text, an image one is saved and shown
    @Test
    public void notificationsShowTextAndSaveTheirPicture() throws Exception {
        // These bytes are sent Base64-encoded with the image notification, and the saved file must
        // hold exactly the same bytes.
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3, 4};
        stub.server.addNotification(lang, "Read the rules", "0", "");
        // addNotification returns the id that names the saved file.
        String withPicture = stub.server.addNotification(lang, "New rooms", "1", Base64.encodeToString(picture, Base64.NO_WRAP));
        MainActivity2 home = quietHome();

        shadowOf(home).clickMenuItem(R.id.notificationMenu);
        ListView notifications = listDialog();
        assertEquals(2, notifications.getAdapter().getCount());

        tapRow(notifications, 0); // the newest first
        // The picture is saved under the app's external pictures directory as
        // Notification_<id>.jpg.
        File saved = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "Notification_" + withPicture + ".jpg");
        Jobs.waitUntil(saved::exists);
        assertTrue(Arrays.equals(picture, Files.readAllBytes(saved.toPath())));
        // The picture dialog must be showing with the notification's text once saving is done.
        Jobs.waitUntil(() -> Jobs.latestDialog().isShowing() && shows(Jobs.latestDialog().getWindow().getDecorView(), "New rooms"));

        // Row 1, the older text notification, shows its text in an alert.
        tapRow(notifications, 1);
        assertTrue(shows(Jobs.latestAlert().getWindow().getDecorView(), "Read the rules"));
    }

    /** A subscription bought behind billing: Google Play's answer, verifySub_new, then billing's acknowledgement. */
    static void subscribe(MainActivity2 home, StubServerRule stub, String product, String token) {
        // The token is paid first, so the server's verifySub_new accepts it.
        stub.server.setPaid(token);
        com.android.billingclient.api.Purchase purchase = Jobs.purchase(product, token);
        // handlePurchase is given the purchase directly instead of through billing's purchase
        // update.
        home.handlePurchase(purchase);
        Jobs.settle();
        // The acknowledgement callback is called by hand with response code 0. It wraps the
        // verification callback for the same purchase, which then records the subscription.
        new PurchaseAcknowledgeCallback(new PurchaseVerificationCallback(home, purchase), purchase.getOriginalJson())
                .onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult.newBuilder().setResponseCode(0).build());
        Jobs.settle();
    }

    /** The subscriptions overview: its text for the card with this status view. */
    static String cardStatus(MainActivity2 home, int statusView) {
        // Opens the overview, reads one card's status, and dismisses the overview so that each
        // call starts with it closed.
        shadowOf(home).clickMenuItem(R.id.action_subscriptions_list);
        String status = ((TextView) home.alertDialog.findViewById(statusView)).getText().toString();
        home.alertDialog.dismiss();
        return status;
    }

    // J12: the subscriptions overview shows what is subscribed, and a subscribed card shows when it ends
    @Test
    public void subscriptionsOverviewShowsStateAndEndDate() {
        MainActivity2 home = quietHome();
        String not = Jobs.text(R.string.notSubscripedPrmpt);
        int[] cards = {R.id.pinmeservicesubscription_tv, R.id.hidemesubscription_tv, R.id.noadssubscription_tv,
                R.id.displaycountriessubscription_tv, R.id.notifiywhenonlinesubscription_tv, R.id.searchallsubscription_tv};
        // Before any purchase, every card reads "not subscribed".
        for (int card : cards) assertEquals(not, cardStatus(home, card));

        subscribe(home, stub, "noads_monthly_en", "noads-1");
        // Only the card of the bought service changes.
        assertEquals(Jobs.text(R.string.subscribedPrmpt), cardStatus(home, R.id.noadssubscription_tv));
        assertEquals(not, cardStatus(home, R.id.pinmeservicesubscription_tv));

        shadowOf(home).clickMenuItem(R.id.action_subscriptions_list);
        // On a subscribed card, the check-status button asks the server for the end date and shows
        // it in parentheses after subscriptionStatusContent.
        home.alertDialog.findViewById(R.id.btn_NoAdsCheckStatus).performClick();
        // The same token's end date is read from the server to build the expected text.
        String ends = Jobs.post("getExpireDate", "purchaserToken", "noads-1");
        assertFalse(ends.isEmpty());
        waitForAlert(Jobs.text(R.string.subscriptionStatusContent) + " (" + ends + ")");
    }

    // J13: cancelling from the end-date dialog; after cancelSubs answers success the card shows "not subscribed"
    // (issue 16 item 4) and the server ends the service
    @Test
    public void cancelledSubscriptionShowsNotSubscribed() {
        MainActivity2 home = quietHome();
        subscribe(home, stub, "pinned_at_top_list_weekly_new_en", "pin-1");
        assertEquals(Jobs.text(R.string.subscribedPrmpt), cardStatus(home, R.id.pinmeservicesubscription_tv));

        shadowOf(home).clickMenuItem(R.id.action_subscriptions_list);
        home.alertDialog.findViewById(R.id.btn_PunMeOnTopCheckStatus).performClick();
        // Waits for the end-date alert, whose message starts with subscriptionStatusContent.
        Jobs.waitUntil(() -> String.valueOf(Jobs.alertMessage()).startsWith(Jobs.text(R.string.subscriptionStatusContent)));
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE); // cancel the subscription
        assertEquals(Jobs.text(R.string.cancelSubConfirm), Jobs.alertMessage());
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE); // yes
        // A toast confirms the cancellation once cancelSubs has answered.
        Jobs.waitUntil(() -> ShadowToast.showedToast(Jobs.text(R.string.subIsCancelled)));
        home.alertDialog.dismiss();

        assertEquals(Jobs.text(R.string.notSubscripedPrmpt), cardStatus(home, R.id.pinmeservicesubscription_tv));
        // The server's pinmeattop flag is back to "0".
        assertEquals("0", field(Jobs.post("get_all_subscriptions", "sub_email", Jobs.myEmail()), "pinmeattop"));
    }

    // J14: at start the home screen takes the server's subscriptions into myCurrentSubscriptions; Play Billing is
    // unavailable here, so it then turns them all off, on the server too
    @Test
    public void subscriptionsAreRestoredThenTurnedOffWithoutBilling() {
        Intent intent = Jobs.signUp();
        String email = Jobs.myEmail();
        // Each row holds a product, a service name and a token. Both subscriptions are verified
        // and switched on at the server before the home screen opens.
        for (String[] s : new String[][]{{"noads_monthly_en", "noads", "old-1"}, {"search_in_all_lists_weekly_en", "searchinalllist", "old-2"}}) {
            stub.server.setPaid(s[2]);
            Jobs.post("verifySub_new", "myResponseData", Jobs.purchase(s[0], s[2]).getOriginalJson(), "mySignature", "signature", "email", email);
            assertEquals("SUCCESS", field(Jobs.post("en_dis_Ser_Subs", "sub_email", email, "serviceName", s[1], "subsciptionStatus", "1"), "STATUS"));
        }
        StringBuilder seen = new StringBuilder();
        // Logs every change to myCurrentSubscriptions as key=value, so the order of on and then
        // off can be checked.
        android.content.SharedPreferences.OnSharedPreferenceChangeListener l =
                (p, key) -> seen.append(key).append('=').append(p.getBoolean(key, false)).append(' ');
        Jobs.prefs("myCurrentSubscriptions").registerOnSharedPreferenceChangeListener(l);

        Robolectric.buildActivity(MainActivity2.class, intent).setup();
        // Polled until the first switch-off appears, then settled so that the remaining changes
        // land too.
        Jobs.waitUntil(() -> seen.toString().contains("noads=false"));
        Jobs.settle();

        // Each regex needs true before false for the same key, which shows the restore came before
        // the switch-off.
        assertTrue(seen.toString(), seen.toString().matches(".*noads=true.*noads=false.*"));
        assertTrue(seen.toString(), seen.toString().matches(".*searchinalllist=true.*searchinalllist=false.*"));
        // pinmeattop was never on at the server, so it is never restored.
        assertFalse(seen.toString().contains("pinmeattop=true"));
        String server = Jobs.post("get_all_subscriptions", "sub_email", email);
        assertEquals("0", field(server, "noads"));
        assertEquals("0", field(server, "searchinalllist"));
    }

    // J15: buying subscriptions; the price button meets billing's refusal here, the path behind billing records each one
    @Test
    public void boughtSubscriptionsAreRecordedAndThanked() {
        MainActivity2 home = quietHome();
        shadowOf(home).clickMenuItem(R.id.action_subscriptions_list);
        // Without a subscription the same button starts a purchase, which billing refuses here
        // with subscriptionNotSupported.
        home.alertDialog.findViewById(R.id.btn_PunMeOnTopCheckStatus).performClick();
        assertEquals("Error: " + Jobs.text(R.string.subscriptionNotSupported), Jobs.alertMessage());
        Jobs.latestAlert().dismiss();

        subscribe(home, stub, "pinned_at_top_list_monthly_new_en", "pin-2");
        // Each recorded subscription shows its own thank-you alert.
        assertNotNull(Jobs.shownAlert(Jobs.text(R.string.tyfsto_pinontop)));
        subscribe(home, stub, "noads_weekly_en", "noads-2");
        assertNotNull(Jobs.shownAlert(Jobs.text(R.string.tyfsto_noads)));

        // Both purchases are stored locally and at the server, while an unbought service stays
        // "0".
        assertTrue(Jobs.prefs("myCurrentSubscriptions").getBoolean("pinmeattop", false));
        assertTrue(Jobs.prefs("myCurrentSubscriptions").getBoolean("noads", false));
        String server = Jobs.post("get_all_subscriptions", "sub_email", Jobs.myEmail());
        assertEquals("1", field(server, "pinmeattop"));
        assertEquals("1", field(server, "noads"));
        assertEquals("0", field(server, "hidemefromthelist"));
    }

    // J16: back asks first; No stays, Yes finishes, and leaving the app leaves the rooms not kept logged in
    @Test
    public void exitConfirmedLeavesTheRoomsNotKeptLoggedIn() {
        ActivityController<MainActivity2> controller = Jobs.home();
        MainActivity2 home = controller.get();
        String email = Jobs.myEmail();
        // Rooms 1 and 3 are entered without keep-logged-in and room 4 with it. Each room gets a
        // server membership and a local inRoomsLogin row.
        for (String[] room : new String[][]{{"1", "0"}, {"3", "0"}, {"4", "1"}}) {
            Jobs.post("enter_room_dev", "roomid", room[0], "email", email, "regId", Jobs.myToken(), "deviceid", "5d1c0a9e3b7f2468");
            ContentValues row = new ContentValues();
            row.put("roomid", room[0]);
            row.put("logedin", "1");
            row.put("notificationstatus", "1");
            row.put("keeplogin", room[1]);
            app.getContentResolver().insert(DataProvider.inRoomsLoginUri, row);
        }

        home.onBackPressed();
        assertEquals(Jobs.text(R.string.exitquestion), Jobs.alertMessage());
        // The negative button is No: the screen stays open.
        Jobs.tapAlertButton(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());
        home.onBackPressed();
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        // The rooms are left once the activity is taken through pause, stop and destroy, so the
        // membership checks come after this.
        controller.pause().stop().destroy();

        // Polled because leaving happens in the background; rooms 3 and 1 must lose the user.
        Jobs.waitUntil(() -> !Jobs.post("getmembersinroompost", "roomid", "3").contains(email));
        Jobs.waitUntil(() -> !Jobs.post("getmembersinroompost", "roomid", "1").contains(email));
        // Room 4, kept logged in, still lists the user.
        assertTrue(Jobs.post("getmembersinroompost", "roomid", "4").contains(email));
    }

    // J17: the home screen's receivers: unblocked from a room and a user room, unbanned, and banned (OK finishes)
    @Test
    public void homeScreenAnswersBansAndUnblocks() {
        MainActivity2 home = quietHome();
        String email = Jobs.myEmail(), token = Jobs.myToken();
        Jobs.Peer ada = Jobs.Peer.signUp("Ada", "Female", "30");
        // The second user is made an admin before the block calls.
        stub.server.addAdmin(ada.email);
        Jobs.post("user_create_room_vol", "owner_email", ada.email, "roomname", "Garden", "room_desc", "Plants", "icon_base64", "");

        // Three unblocks, each with blockstatus 0: from the main room, from the user room, and
        // from the whole chat by device.
        Jobs.post("block_room_member_dev_Mod", "roomid", "1", "email", email, "blockeremail", ada.email, "blockstatus", "0",
                "regid", token, "roomname", "mainroom", "roomownername", "Ada");
        Jobs.post("user_block_member_dev", "roomid", "500", "email", email, "blockeremail", ada.email, "blockstatus", "0",
                "regid", token, "roomname", "Garden", "roomownername", "Ada");
        Jobs.post("block_in_rc_deviceid", "blockeremail", ada.email, "email", email, "regid", token, "blockstatus", "0", "deviceid", "");
        // deliverPushes returns how many pushes it delivered, and each unblock shows one toast.
        assertEquals(3, Jobs.deliverPushes(stub.server));
        String unblocked = Jobs.text(R.string.UnblockedYou);
        // A room unblock's toast reads the blocker's name, UnblockedYou, then the room name and a
        // full stop.
        assertTrue(ShadowToast.showedToast("Ada " + unblocked + " mainroom."));
        assertTrue(ShadowToast.showedToast("Ada " + unblocked + " Garden."));
        assertTrue(ShadowToast.showedToast(Jobs.text(R.string.youAreUnblockedFromChat)));
        assertFalse(home.isFinishing());

        // blockstatus 1 bans the user. The resulting alert cannot be cancelled, and OK finishes
        // the home screen.
        Jobs.post("block_in_rc_deviceid", "blockeremail", ada.email, "email", email, "regid", token, "blockstatus", "1", "deviceid", "");
        assertEquals(1, Jobs.deliverPushes(stub.server));
        AlertDialog banned = Jobs.latestAlert();
        assertEquals(Jobs.text(R.string.youBanned), String.valueOf(shadowOf(banned).getTitle()));
        assertFalse(shadowOf(banned).isCancelable());
        banned.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertTrue(home.isFinishing());
    }
}
