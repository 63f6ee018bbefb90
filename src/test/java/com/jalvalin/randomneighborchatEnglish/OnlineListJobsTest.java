/*
 * Robolectric tests that drive the home screen's online users list against a stub server and check
 * paging, opening chats, favourites, blocking and unblocking by an admin, search, broadcasts, the
 * bulk credit and the list's menu. Each test first signs up peers on the server through Jobs. Then
 * open() signs this device up, and reopen() builds MainActivity2 from that sign-up intent and
 * waits until the fragment has loaded the expected number of users. The shared fields start, home
 * and list hold that state for the helpers. Results are read from three places: the views, the
 * content provider tables through rows(), and the server's replies through Jobs.post or
 * stub.server. Replies arrive asynchronously, so every check of a later state goes through
 * Jobs.waitUntil.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ChatUser;

/** The online users tab (MainChatListFragment): jobs J18–J25. */
@RunWith(RobolectricTestRunner.class)
public class OnlineListJobsTest {

    /**
     * Gives each test the stub server; tests use stub.server to add admins, mark purchase tokens
     * as paid and take the pushes sent to a peer's token.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * The intent from Jobs.signUp(), set by open(); reopen() builds every later home screen from
     * it, so reopen() alone only works after open() has run in the same test.
     */
    private Intent start;
    /**
     * Replaced by each reopen(), together with list, which is the first fragment the home screen's
     * connectionHelper holds right after setup().
     */
    private MainActivity2 home;
    private MainChatListFragment list;

    /** Lets the replies still on their way arrive in this test, not in the next one. */
    @After
    public void quiet() {
        Jobs.settle();
    }

    // J18: the list pages 30 users a page; the FABs page forward and back, their long-presses jump to the ends
    @Test
    public void onlineUsersArePagedThirtyAPage() {
        // Thirty-three peers with 30 to a page give two pages, the second holding 3; the
        // assertions expect the newest sign-up first, so Peer32 heads page 1 and Peer2, Peer1,
        // Peer0 fill page 2.
        for (int i = 0; i < 33; i++) Jobs.Peer.signUp("Peer" + i, i % 2 == 0 ? "Female" : "Male", String.valueOf(20 + i));
        open(30);
        assertEquals(page(1, 2), label());
        assertEquals("Peer32", ((TextView) row(0).findViewById(R.id.textName)).getText().toString());

        home.findViewById(R.id.floatingActionButtonNext).performClick();
        // The page label and the loaded list change at different times, so the wait needs both
        // before the names are read.
        Jobs.waitUntil(() -> page(2, 2).equals(label()) && users().size() == 3);
        assertEquals(List.of("Peer2", "Peer1", "Peer0"), names(users()));
        // The page number is also saved in the "paginationsh" preferences, as 2 after one step
        // forward.
        assertEquals(2, Jobs.prefs("paginationsh").getInt("currentpage", 0));
        // The offline table then holds only the 3 users of the page just shown.
        assertEquals(3, rows(DataProvider.contactsOfflineUri).size()); // kept for offline mode

        home.findViewById(R.id.floatingActionButtonNext).performClick(); // past the last page: back to the first
        Jobs.waitUntil(() -> page(1, 2).equals(label()) && users().size() == 30);
        home.findViewById(R.id.floatingActionButtonPrev).performClick(); // before the first: the last
        Jobs.waitUntil(() -> page(2, 2).equals(label()) && users().size() == 3);
        // A long press on "previous" jumps to page 1 from page 2, and a long press on "next" jumps
        // to the last page.
        home.findViewById(R.id.floatingActionButtonPrev).performLongClick();
        Jobs.waitUntil(() -> page(1, 2).equals(label()) && users().size() == 30);
        home.findViewById(R.id.floatingActionButtonNext).performLongClick();
        Jobs.waitUntil(() -> page(2, 2).equals(label()) && users().size() == 3);
    }

    // J19: a tap on a user opens the private chat with that user, with the extras the chat screen reads
    @Test
    public void tappingAUserOpensTheChatWithThatUser() {
        Jobs.Peer anna = Jobs.Peer.signUp("Anna", "Female", "31");
        Jobs.Peer bert = Jobs.Peer.signUp("Bert", "Male", "44");
        // Bert signed up after Anna, so with the newest first Bert is row 0 and Anna row 1.
        open(2);

        row(1).performClick();
        Intent chat = Jobs.started(home, ChatActivityFragment.class);
        assertEquals(anna.email, chat.getStringExtra("email"));
        row(0).performClick();
        chat = Jobs.started(home, ChatActivityFragment.class);
        // Each pair is an extra key and the value that the chat intent for Bert must carry; the
        // key is also the assertion's message, so a failure names the extra that differs.
        String[][] extras = {{"regid", bert.token}, {"name", "Bert"}, {"email", bert.email}, {"age", "44"}, {"gender", "Male"},
                {"loclat", "52.52"}, {"loclong", "13.40"}, {"avatar", "0"}, {"rank", "0"}, {"activitylevel", "0"}, {"deviceid", bert.deviceId}};
        for (String[] e : extras) assertEquals(e[0], e[1], chat.getStringExtra(e[0]));
        assertEquals(Jobs.myEmail(), Jobs.prefs("myPref").getString("email", null)); // the user's own profile re-saved as it was

        // Building the chat screen from the captured intent checks that it reads those extras into
        // its partner fields.
        ChatActivityFragment screen = Robolectric.buildActivity(ChatActivityFragment.class, chat).setup().get();
        Jobs.dismissPlayStoreAlert();
        assertEquals(bert.email, screen.partnerEmail);
        assertEquals("Bert", screen.partnerName);
        assertEquals("44", screen.partnerAge);
        assertEquals(bert.token, screen.destRegID);
        assertEquals(bert.deviceId, screen.partnerDeviceId);
    }

    // J20: a long-press adds the user to the favourites (once); an admin's menu also blocks the user on the server
    @Test
    public void longPressAddsToFavouritesAndAnAdminBlocks() {
        Jobs.Peer.signUp("Anna", "Female", "31");
        Jobs.Peer bert = Jobs.Peer.signUp("Bert", "Male", "44");
        open(2);

        // Item 0 of the context menu adds to favourites; the second long press on the same row
        // must not add Bert again, only report that he is already there.
        contextMenu(0, 0);
        Jobs.toastShown("Bert:" + Jobs.text(R.string.CA_AddedToFavorites));
        contextMenu(0, 0);
        Jobs.toastShown("(Bert)" + Jobs.text(R.string.CA_AlreadyInFavorites));
        // Adds Anna, so the table has two rows; rows() orders by _id, so Bert, added first, is row
        // 0.
        contextMenu(1, 0);
        List<Map<String, String>> favourites = rows(DataProvider.myContactsUri);
        assertEquals(2, favourites.size());
        assertEquals(bert.email, favourites.get(0).get("email"));
        assertEquals(bert.token, favourites.get(0).get("gcm_regid"));
        assertEquals(bert.deviceId, favourites.get(0).get("device_id"));

        stub.server.addAdmin(Jobs.myEmail());
        // The admin flag is only picked up when the home screen is opened again, and only then
        // does the context menu carry the block item at position 1.
        reopen(2);
        contextMenu(0, 1); // block
        Jobs.waitUntil(() -> (Jobs.text(R.string.blockDoneUserRoom) + " Bert").equals(Jobs.latestToast()));
        // The block is checked on the server three ways: it is in the blocker's blocked list, it
        // is absent from the online list for this user, and a push went to Bert's token.
        String banned = Jobs.post("getblockedmembersdevidratMod", "blocker_id", Jobs.myEmail());
        assertTrue(banned, banned.contains(bert.email));
        assertFalse(Jobs.post("getOnLineWithDeviceIDMod", "email", Jobs.myEmail()).contains(bert.email));
        assertEquals("BLOCKEDFromChat.", stub.server.takePushes(bert.token).get(0).get("message"));
    }

    // J21: without the search-all subscription the filter runs over the loaded list (no option chosen: asked again)
    @Test
    public void theSearchFiltersTheLoadedList() {
        Jobs.Peer.signUp("Anna", "Female", "31");
        Jobs.Peer bella = Jobs.Peer.signUp("Bella", "Female", "25");
        Jobs.Peer.signUp("Bert", "Male", "27");
        open(3);

        home.findViewById(R.id.floatingActionButtonSearch).performClick();
        AlertDialog filter = Jobs.latestAlert();
        assertEquals(Jobs.text(R.string.FilterPrompt_Title), shadowOf(filter).getTitle().toString());
        // With no option checked the search only shows a toast, and the same dialog stays usable
        // for the next try.
        filter.findViewById(R.id.buttonSearch).performClick();
        Jobs.toastShown(Jobs.text(R.string.PleaseCheckSearchOptions));

        ((CheckBox) filter.findViewById(R.id.checkboxGender)).setChecked(true); // female, the default
        ((CheckBox) filter.findViewById(R.id.checkboxAge)).setChecked(true);
        ((EditText) filter.findViewById(R.id.filter_age_from_et)).setText("20");
        ((EditText) filter.findViewById(R.id.filter_age_to_et)).setText("30");
        // Female with ages 20 to 30 excludes Anna, who is 31, and Bert, who is male, so only
        // Bella, aged 25, is left.
        filter.findViewById(R.id.buttonSearch).performClick();
        ListView found = results();
        assertEquals(1, found.getAdapter().getCount());
        assertEquals(bella.email, ((ChatUser) found.getAdapter().getItem(0)).getEmail());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertEquals(bella.email, Jobs.started(home, ChatActivityFragment.class).getStringExtra("email"));
    }

    // J21: with the search-all subscription (bought behind billing) the search asks the server over all pages
    @Test
    public void theSearchOfAllListsFindsUsersBeyondTheLoadedPage() {
        Jobs.Peer olga = Jobs.Peer.signUp("Olga", "Female", "70");
        for (int i = 0; i < 30; i++) Jobs.Peer.signUp("Peer" + i, "Female", "25");
        open(30);
        // Olga signed up before the 30 peers, so with the newest first she is on page 2 and not
        // among the loaded users.
        assertFalse(names(users()).contains("Olga"));

        Purchase bought = Jobs.purchase("search_in_all_lists_monthly_en", "search-token");
        stub.server.setPaid("search-token");
        // The token is marked paid first, so the server's check of this purchase succeeds;
        // Jobs.settle() lets its reply arrive before the acknowledgement is answered.
        home.handlePurchase(bought); // Play Billing's onPurchasesUpdated; its acknowledgement answers OK below
        Jobs.settle();
        new PurchaseAcknowledgeCallback(new PurchaseVerificationCallback(home, bought), bought.getOriginalJson())
                .onAcknowledgePurchaseResponse(BillingResult.newBuilder().setResponseCode(0).build());
        // The subscription is known to the app once the "searchinalllist" flag in
        // "myCurrentSubscriptions" turns true; only then does the search dialog get the all-lists
        // title.
        Jobs.waitUntil(() -> Jobs.prefs("myCurrentSubscriptions").getBoolean("searchinalllist", false));

        home.findViewById(R.id.floatingActionButtonSearch).performClick();
        AlertDialog filter = Jobs.latestAlert();
        assertEquals(Jobs.text(R.string.FilterPromptAll_Title), shadowOf(filter).getTitle().toString());
        ((CheckBox) filter.findViewById(R.id.checkboxAge)).setChecked(true);
        ((EditText) filter.findViewById(R.id.filter_age_from_et)).setText("60");
        ((EditText) filter.findViewById(R.id.filter_age_to_et)).setText("80");
        filter.findViewById(R.id.buttonSearch).performClick();
        // The result list comes from a server reply, so the wait is for the latest dialog to
        // contain the list with id 7840.
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(7840) != null);
        ListView found = results();
        // Ages 60 to 80 match only Olga, aged 70, among all 31 users.
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        assertEquals(olga.email, Jobs.started(home, ChatActivityFragment.class).getStringExtra("email"));
    }

    // J22: a broadcast goes to the chosen gender and costs one bulk (an empty text is refused)
    @Test
    public void aBroadcastReachesTheChosenUsersAndCostsABulk() {
        Jobs.Peer anna = Jobs.Peer.signUp("Anna", "Female", "31");
        Jobs.Peer bella = Jobs.Peer.signUp("Bella", "Female", "25");
        Jobs.Peer bert = Jobs.Peer.signUp("Bert", "Male", "27");
        open(3);
        list.addBulks(2, "RewardedAd", "2", "coins", null); // two free bulks, as rewarded videos give them
        // The credit is read back from the server, so the test waits until both added bulks are
        // recorded.
        Jobs.waitUntil(() -> credit("getBulks") == 2);

        home.findViewById(R.id.floatingActionButton2).performClick();
        Jobs.waitUntil(() -> list.broadcastInput != null && Jobs.latestAlert().isShowing());
        // Confirming with an empty text is refused, and nothing is stored in the broadcast table.
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        Jobs.toastShown(Jobs.text(R.string.br_ContentEmpty));
        assertEquals(0, rows(DataProvider.broadcastMsgsUri).size());

        // Cleared so that the next wait sees the input of the new dialog and not the one left over
        // from the refused attempt.
        list.broadcastInput = null;
        home.findViewById(R.id.floatingActionButton2).performClick();
        Jobs.waitUntil(() -> list.broadcastInput != null);
        Jobs.tapDialogItem(1); // to females
        list.broadcastInput.setText("Hello all");
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        // One of the two bulks is spent; the label then reads the "you have" text followed
        // directly by 1.
        Jobs.waitUntil(() -> bulkLabel().equals(Jobs.text(R.string.textView_bulks_you_have) + "1"));
        assertEquals("Bulk messages you have 1", bulkLabel());
        Jobs.toastShown(Jobs.text(R.string.br_broadcastDoneToast));
        assertEquals("Hello all", rows(DataProvider.broadcastMsgsUri).get(0).get("broadcastcontent"));
        // Only the females, Anna and Bella, get the push, with the broadcast prefix before the
        // text; Bert gets none.
        assertEquals("BROADCASTMSG.Hello all", stub.server.takePushes(anna.token).get(0).get("message"));
        assertEquals(1, stub.server.takePushes(bella.token).size());
        assertTrue(stub.server.takePushes(bert.token).isEmpty());
        assertEquals(1, credit("getBulks"));
    }

    // J23: with no bulks left the broadcast button offers bulks; a purchase confirmed by Play credits them
    @Test
    public void bulksAreBoughtWhenNoneAreLeft() {
        Jobs.Peer.signUp("Anna", "Female", "31");
        open(1);

        home.findViewById(R.id.floatingActionButton2).performClick();
        Jobs.waitUntil(() -> Jobs.text(R.string.toViewPrice).equals(String.valueOf(shadowOf(Jobs.latestAlert()).getTitle())));
        // With no bulks the label has a colon before the count, unlike the label after a
        // broadcast.
        assertEquals(Jobs.text(R.string.textView_bulks_you_have) + ":0", bulkLabel());
        Jobs.tapDialogItem(1);
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE); // asks Play Billing, which is unavailable here
        // The chosen product, item 1, is recorded in lastSearchText even though the billing flow
        // cannot start.
        assertEquals("twenty_bulks_v_one_en", home.lastSearchText);

        // The token was never marked paid, so the server refuses the purchase and the setup-failed
        // toast appears.
        home.verifyPurchase(Jobs.purchase("twenty_bulks_v_one_en", "unpaid-token")); // not confirmed by Play
        Jobs.waitUntil(() -> Jobs.text(R.string.Alrt_IabBilling_Setup_Failed).equals(Jobs.latestToast()));
        stub.server.setPaid("bulk-token");
        home.verifyPurchase(Jobs.purchase("twenty_bulks_v_one_en", "bulk-token"));
        // After the paid token is verified, 20 bulks are credited on the server and shown in the
        // label.
        Jobs.waitUntil(() -> bulkLabel().endsWith(":20"));
        assertEquals(Jobs.text(R.string.success_add_Twenty_bulks_dialog), Jobs.alertMessage());
        assertEquals(20, credit("getBulks"));
    }

    // J24: the rewarded video menu: no video loaded says so; a watched video credits one bulk
    @Test
    public void aRewardedVideoGivesOneBulk() {
        Jobs.Peer.signUp("Anna", "Female", "31");
        open(1);

        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_rewardvid_mainChatList_fr));
        // With no video loaded, confirming the prompt only shows the sorry toast.
        assertEquals(Jobs.text(R.string.earnOneBroadcast), Jobs.alertMessage());
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        Jobs.toastShown(Jobs.text(R.string.sorryNoRewardedAd));

        // Stands in for a loaded rewarded ad whose show() reports a reward of 1 at once, so
        // confirming the prompt credits one bulk.
        list.rewardedAd = new RewardedAd() { // a video the ads SDK loaded, watched to the end
            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            }

            @Override
            public void show(Activity activity, OnUserEarnedRewardListener listener) {
                listener.onUserEarnedReward(new RewardItem() {
                    public int getAmount() {
                        return 1;
                    }

                    public String getType() {
                        return "coins";
                    }
                });
            }
        };
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_rewardvid_mainChatList_fr));
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        Jobs.toastShown(Jobs.text(R.string.rewardBulkMessage));
        Jobs.waitUntil(() -> bulkLabel().endsWith(":1"));
        assertEquals(1, credit("getBulks"));
    }

    // J25: the list's menu: refresh, privacy policy, profile picture, help; an admin's list of banned users, unban
    @Test
    public void theMenuRefreshesOpensPagesAndLetsAnAdminUnban() {
        Jobs.Peer.signUp("Anna", "Female", "31");
        open(1);
        // Bert signs up after the list was loaded, so only the refresh item brings the count from
        // 1 to 2.
        Jobs.Peer bert = Jobs.Peer.signUp("Bert", "Male", "44");
        menu(R.id.action_refresh_fr);
        Jobs.waitUntil(() -> users().size() == 2);
        menu(R.id.action_PrivacyPolicy_mainChatList_fr);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Uri.parse(Jobs.text(R.string.PrivacyPolicyURL)), view.getData());
        menu(R.id.action_ProfilePic_mainChatList_fr);
        Jobs.started(home, ProfilePictureManager.class);
        menu(R.id.action_help_mainChatList_fr);
        Jobs.started(home, HelpActivity.class);

        stub.server.addAdmin(Jobs.myEmail());
        // The block is recorded directly on the server with this admin as blocker, so the admin's
        // banned list has one entry after the reopen.
        Jobs.post("block_in_rc_deviceid", "blockeremail", Jobs.myEmail(), "email", bert.email, "regid", bert.token,
                "blockstatus", "1", "deviceid", bert.deviceId); // banned by this admin earlier
        reopen(1);
        menu(R.id.action_blockeduseres_mainChatList_fr);
        // The banned users' list arrives from the server inside a dialog, as the view with id
        // 6840.
        Jobs.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(6840) != null);
        ListView banned = ShadowDialog.getLatestDialog().findViewById(6840);
        assertEquals(1, banned.getAdapter().getCount());
        banned.performItemClick(banned.getAdapter().getView(0, null, banned), 0, 0);
        assertEquals(bert.email, Jobs.started(home, ChatActivityFragment.class).getStringExtra("email"));

        Jobs.idle();
        // The dialog's list may have no laid-out children yet; measuring and laying it out gives
        // it row views, so getChildAt(0) can take the long press.
        if (banned.getChildCount() == 0) {
            banned.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            banned.layout(0, 0, 480, 800);
        }
        assertTrue(banned.getChildAt(0).performLongClick());
        Jobs.tapDialogItem(0); // unban
        Jobs.waitUntil(() -> (Jobs.text(R.string.UnblockDoneUserRoom) + " Bert").equals(Jobs.latestToast()));
        // After the unban Bert is back in the online list the server returns for this user.
        assertTrue(Jobs.post("getOnLineWithDeviceIDMod", "email", Jobs.myEmail()).contains(bert.email));
    }

    // ---- helpers

    /** Signs up, then opens the home screen; an admin is one that the server's operators add later. */
    private void open(int users) {
        // A fresh sign-up for this device; its intent is kept in start for every later reopen().
        start = Jobs.signUp();
        reopen(users);
    }

    /** The home screen opened (again) from the launcher's intent, its online list loaded. */
    private void reopen(int users) {
        ActivityController<MainActivity2> c = Robolectric.buildActivity(MainActivity2.class, start).setup();
        home = c.get();
        list = (MainChatListFragment) home.connectionHelper.fragments.get(0);
        // Both the fragment's item list and its adapter must reach the count, since the rows are
        // only bound once the adapter reports them.
        Jobs.waitUntil(() -> users().size() == users && list.listAdapter.getItemCount() >= users);
        // Lets the remaining replies arrive, then the loop below empties the started activities so
        // that later checks see only what the test starts.
        Jobs.settle();
        while (shadowOf(home).getNextStartedActivity() != null) ; // the first visit's help screens
    }

    /**
     * Keeps only the ChatUser entries of the fragment's items and skips any other kind; gives an
     * empty list while the items are still null.
     */
    private List<ChatUser> users() {
        List<ChatUser> l = new ArrayList<>();
        if (list.listItems != null) for (Object o : list.listItems) if (o instanceof ChatUser) l.add((ChatUser) o);
        return l;
    }

    private static List<String> names(List<ChatUser> users) {
        List<String> l = new ArrayList<>();
        for (ChatUser u : users) l.add(u.getName());
        return l;
    }

    private String label() {
        return ((TextView) home.findViewById(R.id.textView_CurrentPage)).getText().toString();
    }

    /**
     * Builds the label that the current-page view is expected to show; page(2, 2) gives "2", the
     * ofPage text and "2", joined by spaces.
     */
    private static String page(int page, int of) {
        return page + " " + Jobs.text(R.string.ofPage) + " " + of;
    }

    private String bulkLabel() {
        return ((TextView) home.findViewById(R.id.textView_youHaveBulks)).getText().toString();
    }

    /**
     * Only rows the RecyclerView has laid out have a holder, so a position beyond the visible rows
     * fails the assertion.
     */
    private View row(int position) {
        RecyclerView rv = home.findViewById(R.id.RecycleView_mainchatist);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /** Long-presses a row and taps an item of its context menu. */
    private void contextMenu(int position, int item) {
        assertTrue(row(position).performLongClick());
        Jobs.tapDialogItem(item);
    }

    private void menu(int id) {
        // Calls the fragment's menu handler directly with a fake item, then runs pending tasks so
        // that started activities and dialogs are visible.
        list.onOptionsItemSelected(new RoboMenuItem(id));
        Jobs.idle();
    }

    private ListView results() {
        // Search results are shown in the latest dialog as the list with id 7840; fails if that
        // dialog has none.
        Dialog d = ShadowDialog.getLatestDialog();
        ListView l = d.findViewById(7840);
        assertNotNull("no search results", l);
        return l;
    }


    private int credit(String endpoint) {
        // The endpoint replies with a bare number, trimmed before parsing; a reply that is not a
        // number fails the test.
        return Integer.parseInt(Jobs.post(endpoint, "sub_email", Jobs.myEmail()).trim());
    }

    private static List<Map<String, String>> rows(Uri table) {
        List<Map<String, String>> l = new ArrayList<>();
        // Reads every column of every row as a string, ordered by _id, so indexes follow insertion
        // order.
        try (Cursor c = Jobs.app().getContentResolver().query(table, null, null, null, "_id")) {
            while (c.moveToNext()) {
                Map<String, String> r = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) r.put(c.getColumnName(i), c.getString(i));
                l.add(r);
            }
        }
        return l;
    }
}
