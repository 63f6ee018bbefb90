/*
 * Tests of the rules the tab jobs rest on. Interstitial pacing keeps a counter in its own
 * SharedPreferences file for each kind of screen; opening with no ad loaded starts the screen and
 * increments the counter, and once the count is reached with an ad loaded, the ad is shown instead
 * and the counter goes back to 0. The no-ads subscription, once bought and acknowledged, skips
 * both counting and ads. Admin-only menu entries appear, and the banned users' list opens, only
 * after the server lists the user as an admin and the home screen is built again. An ad is loaded
 * by putting a fake InterstitialAd into MainActivity2's static field, whose show only counts
 * calls.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The rules the tab jobs rest on: interstitial pacing, and the menus only admins get. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * The intent that sign-up started the home screen with, kept so reopen can build a new home
     * screen for the same user.
     */
    private Intent start;
    private MainActivity2 home;
    /**
     * How many times the fake ad's show was called; each test reads it after an open and puts it
     * back to 0 itself.
     */
    private int adsShown;

    @After
    public void noAdLoaded() {
        // The ad lives in a static field, so it is cleared to keep this test's fake off the next
        // test's home screen.
        MainActivity2.interstitialAd = null;
        Jobs.settle(); // the replies still on their way arrive in this test, not in the next one
    }

    // J19, J22, J32, J34, J37: each open counts in its own prefs; at the config's count a loaded ad is shown instead and the count restarts
    @Test
    public void interstitialsArePacedByCountersAgainstTheConfigCounts() {
        open();
        // the counts that getMyAllConfig gave: chat 2, room 1, user room 2, post 1, other (broadcast) 1
        Object[][] openers = {
                {"interstitialAd", "exitFromChatActivityCount", GCMIntentService.mainRoomCodeDefault, ChatActivityFragment.class,
                        (Runnable) () -> home.openChatActivity("t", "Anna", "a@x", 30, "Female", "", "", "0", "0", "0", "d")},
                {"interstitialAdR", "exitFromRoomActivityCount", GCMIntentService.mainRoomNotifyDefault, RoomActivity.class,
                        (Runnable) () -> home.openRoom("1", "Main", "1", "2")},
                {"interstitialAdUR", "exitFromURoomActivityCount", GCMIntentService.cleanRoomCodeDefault, RoomActivityUser.class,
                        (Runnable) () -> home.openRoomActivity("500", "Books", "2")},
                {"interstitialAdPOST", "exitFromPostActivityCount", GCMIntentService.adultRoomNotifyDefault, PostActivity.class,
                        (Runnable) () -> home.openPostActivity("11", "a@x", "d", "0", "Sea", "Anna", "0", "0", "d", "0")}};
        // Pins the config's counts that the loop below rests on, so a changed default fails here
        // and not deep inside the loop.
        assertEquals(List.of(2, 1, 2, 1), List.of(openers[0][2], openers[1][2], openers[2][2], openers[3][2]));
        for (Object[] o : openers) {
            int threshold = (Integer) o[2];
            // With threshold 2 (chat), opens 1, 2 and 3 leave the counter at 1, 2 and 3 and each
            // starts the screen: without a loaded ad the count goes past the threshold rather than
            // stopping at it.
            for (int n = 1; n <= threshold + 1; n++) { // no ad loaded: the screen opens and the count goes on
                ((Runnable) o[4]).run();
                assertEquals(o[1] + " " + n, n, Jobs.prefs((String) o[0]).getLong((String) o[1], -1));
                assertEquals(((Class<?>) o[3]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            }
            loadAd();
            ((Runnable) o[4]).run(); // past the count with an ad loaded: the ad instead of the screen
            assertEquals(1, adsShown);
            // The counter restarts at 0 on showing the ad, and no activity is started for that
            // open.
            assertEquals(0, Jobs.prefs((String) o[0]).getLong((String) o[1], -1));
            assertNull(shadowOf(home).getNextStartedActivity());
            // Clears the ad and the count so the next kind of screen starts from no ad loaded and
            // zero ads shown.
            MainActivity2.interstitialAd = null;
            adsShown = 0;
        }

        MainChatListFragment list = (MainChatListFragment) home.connectionHelper.fragments.get(0);
        list.onBroadcastSent(); // broadcasts (and the history's clearing) share one counter, count 1
        assertEquals(1, Jobs.prefs("interstitialAdBroadcast").getLong("myBroadcastCount", -1));
        loadAd();
        list.onBroadcastSent();
        assertEquals(1, adsShown);
        assertEquals(0, Jobs.prefs("interstitialAdBroadcast").getLong("myBroadcastCount", -1));
    }

    // the same opens with the no-ads subscription (bought behind billing): no count, no ad, the screen at once
    @Test
    public void theNoAdsSubscriptionSkipsThePacing() {
        open();
        Purchase noAds = Jobs.purchase("noads_monthly_en", "noads-token");
        stub.server.setPaid("noads-token");
        // The server is told first that this token is paid, so the app's verification of the
        // purchase succeeds.
        home.handlePurchase(noAds);
        Jobs.settle();
        // The acknowledge callback is called directly with response code 0, standing for Billing's
        // OK, in the place of a real Billing client.
        new PurchaseAcknowledgeCallback(new PurchaseVerificationCallback(home, noAds), noAds.getOriginalJson())
                .onAcknowledgePurchaseResponse(BillingResult.newBuilder().setResponseCode(0).build());
        Jobs.waitUntil(() -> Jobs.prefs("myCurrentSubscriptions").getBoolean("noads", false));

        // An ad is loaded on purpose, so the zero ads shown below proves the subscription skips
        // it.
        loadAd();
        for (int n = 0; n < 3; n++) {
            home.openRoom("1", "Main", "1", "2");
            assertEquals(RoomActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        ((MainChatListFragment) home.connectionHelper.fragments.get(0)).onBroadcastSent();
        assertEquals(0, adsShown);
        // -1 is the getLong default, so the counter key was never written, not just left at 0.
        assertEquals(-1, Jobs.prefs("interstitialAdR").getLong("exitFromRoomActivityCount", -1));
        assertEquals(-1, Jobs.prefs("interstitialAdBroadcast").getLong("myBroadcastCount", -1));
    }

    // J20, J21, J25: blocking from a row or a search result, and the banned users' list, are for admins only
    @Test
    public void adminMenusArePresentForAnAdminOnly() {
        // Two peers on the server give the online list a first row and the gender search a result.
        Jobs.Peer.signUp("Anna", "Female", "31");
        Jobs.Peer.signUp("Bella", "Female", "25");
        String favourites = "Add to favorites", block = Jobs.text(R.string.blockTitle);

        open();
        assertEquals(List.of(favourites), rowMenu());
        assertEquals(List.of(favourites), searchResultMenu());
        menu(R.id.action_blockeduseres_mainChatList_fr);
        Jobs.toastShown(Jobs.text(R.string.adminuseonly));

        // The admin is added on the server only, so a new home screen must be built before the
        // menus can change.
        stub.server.addAdmin(Jobs.myEmail());
        reopen();
        assertEquals(List.of(favourites, block), rowMenu());
        assertEquals(List.of(favourites, block), searchResultMenu());
        // Clears earlier toasts, so the assertNull below shows that this time no admin-only toast
        // was shown.
        ShadowToast.reset();
        menu(R.id.action_blockeduseres_mainChatList_fr);
        Jobs.waitUntil(() -> Jobs.text(R.string.noBlockedUsers).equals(Jobs.alertMessage()));
        assertNull(Jobs.latestToast());
    }

    // ---- helpers

    private void open() {
        start = Jobs.signUp();
        reopen();
    }

    private void reopen() {
        home = Robolectric.buildActivity(MainActivity2.class, start).setup().get();
        MainChatListFragment list = (MainChatListFragment) home.connectionHelper.fragments.get(0);
        // Waits until the list's items are loaded and its adapter reports the same count, so the
        // first row can be long-pressed.
        Jobs.waitUntil(() -> list.listItems != null && list.listItems.size() == list.listAdapter.getItemCount());
        Jobs.settle();
        while (shadowOf(home).getNextStartedActivity() != null) ; // the first visit's help screens
    }

    /** An interstitial that the ads SDK loaded. */
    private void loadAd() {
        // setFullScreenContentCallback is left empty, so only show's effect on adsShown is seen
        // and no dismiss callback ever runs.
        MainActivity2.interstitialAd = new InterstitialAd() {
            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            }

            @Override
            public void show(Activity activity) {
                adsShown++;
            }
        };
    }

    private void menu(int id) {
        ((MainChatListFragment) home.connectionHelper.fragments.get(0)).onOptionsItemSelected(new RoboMenuItem(id));
        Jobs.idle();
    }

    /** The titles of the long-press menu of the online list's first row. */
    private List<String> rowMenu() {
        RecyclerView rv = home.findViewById(R.id.RecycleView_mainchatist);
        // Fails the test if the long press was not handled; the first row exists only after
        // reopen's wait.
        assertTrue(rv.findViewHolderForAdapterPosition(0).itemView.performLongClick());
        return shownMenu();
    }

    /** The titles of the long-press menu of a search result (the local filter by gender). */
    private List<String> searchResultMenu() {
        home.findViewById(R.id.floatingActionButtonSearch).performClick();
        AlertDialog filter = Jobs.latestAlert();
        ((CheckBox) filter.findViewById(R.id.checkboxGender)).setChecked(true);
        filter.findViewById(R.id.buttonSearch).performClick();
        // The results list is taken from the latest dialog, the one the search button opened.
        ListView found = ShadowDialog.getLatestDialog().findViewById(7840);
        // The ListView creates no row views until it is measured and laid out, so getChildAt(0)
        // would be null without this.
        found.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        found.layout(0, 0, 480, 800);
        assertTrue(found.getChildAt(0).performLongClick());
        return shownMenu();
    }

    private static List<String> shownMenu() {
        AlertDialog menu = Jobs.latestAlert();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
            titles.add(String.valueOf(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle()));
        // Dismissing the menu keeps it from being taken as the latest alert by the next step.
        menu.dismiss();
        return titles;
    }
}
