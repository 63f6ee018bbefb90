/*
 * Drives the private chat screen through its views under Robolectric, with a second account (the
 * partner) acting only through server endpoints via Jobs.post. Each test signs up the app's user
 * and the partner, opens the chat by tapping the partner's row on the home screen, and then acts
 * through the chat's buttons, dialogs and lists. Results are checked in three places: rows of the
 * messages content provider, pushes the server queued for the partner's token, and credit counts
 * read back from the server. Tests call takePushes to drain earlier pushes, such as receipts,
 * before counting new ones.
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
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * J39–J46: the private chat, opened as the app opens it (a tap on the partner's row of the home screen's online list),
 * with the partner as a second user of the stand-in server whose messages reach the app as pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Supplies stub.server, whose queued pushes the tests take and whose paid purchase tokens they
     * set before a purchase is verified.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Sent as packageName in every post the partner makes, and expected as the prefix of the
     * FileProvider authority in viewer intents.
     */
    static final String PKG = "com.jalvalin.randomneighborchatEnglish";

    // ---- the way in, and the partner's device

    static ChatActivityFragment openChat(ActivityController<MainActivity2> home, Jobs.Peer peer) {
        // Returns only the activity, for tests that never close the screen; tests that destroy it
        // call chatScreen to keep the controller.
        return chatScreen(home, peer).get();
    }

    /** Taps the peer's row in the online list of the home screen; the chat opens behind its Play Store check. */
    static ActivityController<ChatActivityFragment> chatScreen(ActivityController<MainActivity2> home, Jobs.Peer peer) {
        RecyclerView list = home.get().findViewById(R.id.RecycleView_mainchatist);
        // The online list fills from server replies after the home screen opens, so the partner's
        // row is polled for; rowOf lays the list out again on each poll.
        Jobs.waitUntil(() -> rowOf(list, peer.name) != null);
        rowOf(list, peer.name).performClick();
        Jobs.idle();
        Intent started = null;
        // Drains every activity the home screen started and keeps the last one aimed at the chat
        // class, so any other intent started by the tap is passed over.
        for (Intent i; (i = shadowOf(home.get()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(ChatActivityFragment.class.getName())) started = i;
        }
        assertNotNull("the chat was not started", started);
        // The chat is built from the intent the home screen made, so its extras are the app's own
        // rather than those of Peer.chatIntent.
        ActivityController<ChatActivityFragment> chat = Robolectric.buildActivity(ChatActivityFragment.class, started).setup();
        // The chat repeats the Play Store check on creation; its alert is dismissed without OK,
        // and the flag is set after setup, so it governs only what the chat checks from then on.
        Jobs.dismissPlayStoreAlert();
        chat.get().isPlayStoreBuild = true;
        // Lets the requests the chat sent on opening get their answers before the caller acts on
        // the screen.
        Jobs.settle();
        return chat;
    }

    /**
     * Returns the view of the first laid-out row that has a TextView whose text equals the name
     * exactly, or null, which waitUntil treats as not yet. Only rows that fit within the
     * 1920-pixel height get view holders, so a row further down is not found.
     */
    static View rowOf(RecyclerView list, String name) {
        layout(list);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
            if (h != null && texts(h.itemView).contains(name)) return h.itemView;
        }
        return null;
    }

    static void layout(View v) {
        // Measures and lays out at a fixed 1080 by 1920 size so the adapter creates row views
        // before they are searched.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    static List<String> texts(View v) {
        // Collects depth-first, a view's own text before its children's; a Button is a TextView,
        // so its label is included, and views that are neither contribute nothing.
        List<String> l = new ArrayList<>();
        if (v instanceof TextView) l.add(String.valueOf(((TextView) v).getText()));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) l.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return l;
    }

    /** The partner's device posts a message to the app's user as the app posts its own; the extra pairs are added. */
    static String peerSends(Jobs.Peer peer, String endpoint, String msg, String outgoingId, String... extra) {
        // destRegID carries the app's token, so the server queues the message for the app, and
        // deliverPushes later hands it over; outgoingID is the partner's own message id and comes
        // back in receipts.
        String[] kv = {"fromEmail", peer.email, "toEmail", Jobs.myEmail(), "destRegID", Jobs.myToken(), "msg", msg,
                "callerName", peer.name, "callerGender", "Female", "callerAge", "30", "callerRegID", peer.token, "callerAvatar", "0",
                "outgoingID", outgoingId, "rank", "0", "activitylevel", "0", "deviceid", peer.deviceId, "textColor", "#336699",
                "packageName", PKG};
        // The extra pairs go after the fifteen default pairs: with {"encoded_string", data}, all
        // holds 30 + 2 = 32 strings, posted in that order.
        String[] all = new String[kv.length + extra.length];
        System.arraycopy(kv, 0, all, 0, kv.length);
        System.arraycopy(extra, 0, all, kv.length, extra.length);
        return Jobs.post(endpoint, all);
    }

    /** The partner's device buys private media credits: Google Play confirms, then verifyNew and AddVids as the app posts them. */
    static void peerBuys(stubserver.StubServer server, Jobs.Peer peer, String sku, String creditType, int n) {
        // The token is derived from the product, for example "peer-five_private_images_en"; it is
        // marked paid before verifyNew sees the purchase JSON.
        String token = "peer-" + sku;
        server.setPaid(token);
        String json = Jobs.purchase(sku, token).getOriginalJson();
        Jobs.post("verifyNew", "myResponseData", json, "mySignature", "signature");
        // Credits n of the given type to the partner's account, sending the same purchase JSON
        // that was verified.
        Jobs.post("AddVids", "sub_email", peer.email, "NoOfCredit", String.valueOf(n), "credit_type", creditType, "originalJson", json);
    }

    /** The path behind Play Billing (unavailable here): Google Play confirms the purchase of the product picked in the buy dialog. */
    static void buyBehindBilling(stubserver.StubServer server, ChatActivityFragment chat, String token) {
        // pendingMessage holds the product id picked in the buy dialog; calling verifyPurchase
        // directly takes the place of the billing callback, and the token is marked paid first.
        server.setPaid(token);
        chat.verifyPurchase(Jobs.purchase(chat.pendingMessage, token));
    }

    static List<Map<String, String>> rows(String selection, String... args) {
        List<Map<String, String>> l = new ArrayList<>();
        // Rows come back ordered by _id, which is insert order, so tests can take get(0) and
        // get(1) as the first and second message; every column is read as a string.
        try (Cursor c = Jobs.app().getContentResolver().query(DataProvider.messagesUri, null, selection, args, "_id")) {
            while (c.moveToNext()) {
                Map<String, String> r = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) r.put(c.getColumnName(i), c.getString(i));
                l.add(r);
            }
        }
        return l;
    }

    static List<String> messages(List<Map<String, String>> pushes) {
        List<String> l = new ArrayList<>();
        // Takes the message field of each push in order; a push without that key gives null.
        for (Map<String, String> p : pushes) l.add(p.get("message"));
        return l;
    }

    static int credit(String type) {
        // Asks the server for the app user's credit of one type; the reply is trimmed before
        // parsing, and a reply that is not a number fails the test with NumberFormatException.
        return Integer.parseInt(Jobs.post("getCredit", "sub_email", Jobs.myEmail(), "credit_type", type).trim());
    }

    static File file(String name, int size) throws Exception {
        // Writes size zero bytes to the cache folder, overwriting any file of that name; tests use
        // the size to recognise the sent copy, such as 2000 bytes for the second photo.
        File f = new File(Jobs.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    /** Taps the attach button and the menu item; the first time, the content policy is accepted before the menu. */
    static void attach(ChatActivityFragment chat, int item) {
        // Clearing the latest popup first means a null after the tap shows the tap raised the
        // content policy alert instead of the menu.
        ShadowPopupMenu.setLatestPopupMenu(null);
        chat.findViewById(R.id.attach_file_btn_fr).performClick();
        Jobs.idle();
        if (ShadowPopupMenu.getLatestPopupMenu() == null) {
            assertEquals(Jobs.text(R.string.contentPolicyHeader), String.valueOf(shadowOf(Jobs.latestAlert()).getTitle()));
            Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        }
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the item, as a tap on that menu entry would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        // Picking a medium may show a credit dialog while credit is checked; the wait ends once it
        // is gone or was never made, and settle then lets the credit requests finish.
        Jobs.waitUntil(() -> chat.creditDialog == null || !chat.creditDialog.isShowing());
        Jobs.settle();
    }

    /** The picker the chat started for result with this request code, or null. */
    static ShadowActivity.IntentForResult picker(Activity a, int requestCode) {
        // Consumes started-for-result intents until one has the request code, discarding those
        // before it; null means no picker was started.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; )
            if (i.requestCode == requestCode) return i;
        return null;
    }

    static void pick(Activity a, ShadowActivity.IntentForResult picker, File f) {
        // Returns RESULT_OK with the file's Uri as data, as a picker answers, then runs the work
        // the chat posted in handling it.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Jobs.idle();
    }

    static ListView list(ChatActivityFragment chat) {
        // The ListView of the chat's MessagesFragment, laid out on each call so its children match
        // the adapter's current rows.
        ListView l = ((MessagesFragment) chat.getSupportFragmentManager().findFragmentById(R.id.msg_list_fr)).getListView();
        layout(l);
        return l;
    }

    /** The row view the chat's list shows for the message row with this _id, once the list has it. */
    static View rowView(ChatActivityFragment chat, String id) {
        ListView l = list(chat);
        // One-element array so the lambda can record the position; the scan covers every position
        // and keeps the last one whose item id equals the _id.
        int[] at = {-1};
        Jobs.waitUntil(() -> {
            for (int i = 0; i < l.getAdapter().getCount(); i++) if (String.valueOf(l.getAdapter().getItemId(i)).equals(id)) at[0] = i;
            return at[0] >= 0;
        });
        // With a null convertView the adapter builds a fresh row bound to the current data, so
        // each call reflects the row's state now; clicks go to that fresh row's listeners.
        return l.getAdapter().getView(at[0], null, l);
    }

    static Button button(View v, String text) {
        // Depth-first search for the first Button whose label equals the text exactly; null if
        // none matches.
        if (v instanceof Button && text.equals(String.valueOf(((Button) v).getText()))) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    // ---- one test a job

    // J39: the list tap opens the chat with the partner's name, age and gender; the partner lands in the history,
    // and the two messages that waited are marked read here and reported read to the partner
    @Test
    public void openingAConversationShowsThePartnerAndReportsWaitingMessagesRead() {
        Jobs.Peer kim = Jobs.Peer.signUp("Kim", "Female", "30");
        ActivityController<MainActivity2> home = Jobs.home();
        peerSends(kim, "send_chat_message", "Hi Sam", "k1");
        peerSends(kim, "send_chat_message", "Still there?", "k2");
        // Both messages were queued for the app's token, so two pushes are delivered.
        assertEquals(2, Jobs.deliverPushes(stub.server));
        // Both messages are stored unread (flag 0) before the chat opens.
        Jobs.waitUntil(() -> rows("senderEmail = ? AND incomingmsgreadflag = 0", kim.email).size() == 2);
        // Drains the receipts the app sent for the two deliveries, so only what opening the chat
        // sends is looked at below.
        stub.server.takePushes(kim.token); // the delivery receipts

        ChatActivityFragment chat = openChat(home, kim);
        assertEquals("Kim", String.valueOf(chat.getSupportActionBar().getTitle()));
        // The subtitle is built as gender, " (30) ", then the years word, from the age and gender
        // the row carried.
        assertEquals(Jobs.text(R.string.vFemale) + " (30) " + Jobs.text(R.string.vYears), String.valueOf(chat.getSupportActionBar().getSubtitle()));
        Jobs.waitUntil(() -> rows("senderEmail = ? AND incomingmsgreadflag = 1", kim.email).size() == 2);
        // Picks the read receipt among the pushes to the partner; orElseThrow fails the test if
        // none was sent.
        Map<String, String> receipt = stub.server.takePushes(kim.token).stream()
                .filter(p -> "UpdatePendingMessages.".equals(p.get("message"))).findFirst().orElseThrow();
        // The receipt lists the partner's own ids k1 and k2 as a quoted tuple, with status 3, the
        // status that later shows the read icon.
        assertEquals("('k1','k2')", receipt.get("pendingMessages"));
        assertEquals("3", receipt.get("msgStatus"));
        assertEquals(Jobs.myEmail(), receipt.get("sourceEmail"));
        // Opening the chat adds exactly one history row for the partner's email and name.
        Jobs.waitUntil(() -> {
            try (Cursor c = Jobs.app().getContentResolver().query(DataProvider.myHistoryUri, null, "email = ? AND name = 'Kim'",
                    new String[]{kim.email}, null)) {
                return c.getCount() == 1;
            }
        });
        Jobs.waitUntil(() -> texts(list(chat)).containsAll(List.of("Hi Sam", "Still there?")));
    }

    // J40: two texts reach the partner, each row marked sent under its own id and kept when the chat closes, in the
    // chosen colour (blue, six hex digits); an empty message sends nothing
    @Test
    public void sendingTwoTextsReachesThePartnerAndAnEmptyOneIsNotSent() {
        Jobs.Peer kim = Jobs.Peer.signUp("Kim", "Female", "30");
        ActivityController<MainActivity2> home = Jobs.home();
        // The colour is stored before the chat opens so the chat picks it up when it is created;
        // 0xff0000ff is opaque blue.
        PreferenceManager.getDefaultSharedPreferences(Jobs.app()).edit().putInt(SettingsActivity.chatTextColorKey, 0xff0000ff).commit();
        ActivityController<ChatActivityFragment> screen = chatScreen(home, kim);
        ChatActivityFragment chat = screen.get();
        assertEquals(0xff0000ff, chat.mEditTextMessage.getCurrentTextColor());
        // The field is cleared after every send click, including the empty one, which must not add
        // a row.
        for (String text : new String[]{"Hello Kim", "How are you?", ""}) {
            chat.mEditTextMessage.setText(text);
            chat.findViewById(R.id.send_btn_fr).performClick();
            assertEquals("", chat.mEditTextMessage.getText().toString());
        }
        // Only two rows reach msgstatus 1, so the empty text produced no sent row.
        Jobs.waitUntil(() -> rows("msgstatus = 1").size() == 2);
        Jobs.settle();
        List<Map<String, String>> sent = rows("type = 1 AND receiverEmail = ?", kim.email);
        assertEquals(2, sent.size());
        // Requests travel in parallel, so pushes are matched to rows by outgoingID, which is the
        // sender's row _id.
        Map<String, Map<String, String>> pushes = byOutgoingId(stub.server.takePushes(kim.token));
        assertEquals(2, pushes.size());
        for (Map<String, String> row : sent) {
            Map<String, String> push = pushes.get(row.get("_id"));
            assertEquals(row.get("message"), push.get("message"));
            assertEquals(Jobs.myEmail(), push.get("fromEmail"));
            // The alpha byte is dropped: 0xff0000ff travels and is stored as "#0000ff".
            assertEquals("#0000ff", push.get("textColor"));
            assertEquals("#0000ff", row.get("textColor"));
        }
        assertEquals("Hello Kim", sent.get(0).get("message"));
        assertEquals("How are you?", sent.get(1).get("message"));
        // Destroying the screen after both sends must leave both sent rows in place.
        screen.pause().stop().destroy(); // closing the chat drops only what was never sent
        Jobs.settle();
        assertEquals(2, rows("type = 1 AND msgstatus = 1").size());
    }

    /** Pushes keyed by the outgoingID they carry: the sender's row id (requests travel in parallel). */
    static Map<String, Map<String, String>> byOutgoingId(List<Map<String, String>> pushes) {
        // A later push with the same outgoingID replaces an earlier one in the map.
        Map<String, Map<String, String>> m = new HashMap<>();
        for (Map<String, String> p : pushes) m.put(p.get("outgoingID"), p);
        return m;
    }

    // J41: a long press on each of the partner's two messages offers reply; each reply is sent with the quoted text
    @Test
    public void replyingToTwoMessagesSendsEachWithItsQuote() {
        Jobs.Peer kim = Jobs.Peer.signUp("Kim", "Female", "30");
        ActivityController<MainActivity2> home = Jobs.home();
        ChatActivityFragment chat = openChat(home, kim);
        peerSends(kim, "send_chat_message", "Coffee?", "k1");
        peerSends(kim, "send_chat_message", "At five?", "k2");
        Jobs.deliverPushes(stub.server);
        // Both incoming messages are in the list before they are long-pressed.
        Jobs.waitUntil(() -> list(chat).getAdapter().getCount() == 2);
        // Drains the delivery receipts so only reply pushes remain to be counted.
        stub.server.takePushes(kim.token);
        String[][] replies = {{"Coffee?", "Yes please"}, {"At five?", "Make it six"}};
        for (int i = 0; i < 2; i++) {
            ListView l = list(chat);
            // Child i is used as adapter position i, which holds because both rows fit on the
            // laid-out screen.
            assertTrue(l.showContextMenuForChild(l.getChildAt(i)));
            // The first context item starts a reply and shows the quoted text in the overlay.
            Jobs.tapDialogItem(0);
            assertEquals(View.VISIBLE, chat.mediaFrameLayout.getVisibility());
            assertEquals(replies[i][0], chat.overlayText.getText().toString());
            chat.mEditTextMessage.setText(replies[i][1]);
            chat.findViewById(R.id.send_btn_fr).performClick();
            // The overlay hides after the send, so the next loop starts without a quote.
            Jobs.waitUntil(() -> chat.mediaFrameLayout.getVisibility() == View.GONE);
        }
        Jobs.settle();
        List<Map<String, String>> sent = rows("type = 11 AND msgstatus = 1");
        assertEquals(2, sent.size());
        assertEquals("Coffee?", sent.get(0).get("replySenderText"));
        List<Map<String, String>> pushes = stub.server.takePushes(kim.token);
        // Keeps only reply pushes, which carry the prefix followed by the typed text, dropping
        // receipts and other pushes.
        pushes.removeIf(p -> !p.get("message").startsWith("PrivateChatReply."));
        assertEquals(List.of("PrivateChatReply.Yes please", "PrivateChatReply.Make it six"), messages(pushes));
        assertEquals("At five?", pushes.get(1).get("sendertextreply"));
        assertEquals(sent.get(1).get("_id"), pushes.get(1).get("outgoingID"));
    }

    // J42: two emojis picked from the grid reach the partner as emoji messages
    @Test
    public void sendingTwoEmojisFromTheGrid() {
        Jobs.Peer kim = Jobs.Peer.signUp("Kim", "Female", "30");
        ChatActivityFragment chat = openChat(Jobs.home(), kim);
        // Grid positions 2 and 5; each is stored as the message text and sent with the emoji
        // prefix.
        for (int position : new int[]{2, 5}) {
            chat.findViewById(R.id.send_emo_btn_fr).performClick();
            Jobs.idle();
            GridView grid = Jobs.latestDialog().findViewById(R.id.myemojigridview);
            // Clicks the item with both position and id set to the position, as a tap on the grid
            // cell does.
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
            Jobs.idle();
            // Picking an emoji closes the grid dialog.
            assertFalse(Jobs.latestDialog().isShowing());
        }
        Jobs.waitUntil(() -> rows("type = 7 AND msgstatus = 1").size() == 2);
        List<Map<String, String>> sent = rows("type = 7");
        assertEquals("2", sent.get(0).get("message"));
        assertEquals("5", sent.get(1).get("message"));
        Map<String, Map<String, String>> pushes = byOutgoingId(stub.server.takePushes(kim.token));
        assertEquals("Icomingemopp.2", pushes.get(sent.get(0).get("_id")).get("message"));
        assertEquals("Icomingemopp.5", pushes.get(sent.get(1).get("_id")).get("message"));
    }

    // J43: without credit the attach menu leads to the buy dialog; once Google Play confirms the ten-image pack,
    // the picker opens and two images are sent, each using a credit; an image over 2 MB is refused
    @Test
    public void sendingTwoImagesAfterBuyingCredits() throws Exception {
        Jobs.Peer kim = Jobs.Peer.signUp("Kim", "Female", "30");
        ChatActivityFragment chat = openChat(Jobs.home(), kim);
        attach(chat, R.id.attachImageMenuItem);
        // With no image credit no picker is started; the buy dialog shows instead.
        assertNull(picker(chat, 6910));
        assertEquals(Jobs.text(R.string.toViewPrice), String.valueOf(shadowOf(Jobs.latestAlert()).getTitle()));
        // Item 1 of the buy dialog is the ten-image pack; OK records its product id in
        // pendingMessage.
        Jobs.tapDialogItem(1);
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("ten_private_images_en", chat.pendingMessage);
        buyBehindBilling(stub.server, chat, "images-10");
        // The credit line shows the count after a colon, here ":10" once the purchase is verified.
        Jobs.waitUntil(() -> chat.creditTextView.getText().toString().endsWith(":10"));
        assertEquals(10, credit("no_of_images_pp"));

        for (int i = 1; i <= 2; i++) {
            attach(chat, R.id.attachImageMenuItem);
            pick(chat, picker(chat, 6910), file("photo" + i + ".jpg", 1000 * i));
            // Effectively final copy for the lambda: 9 after the first photo, 8 after the second.
            int left = 10 - i;
            Jobs.waitUntil(() -> chat.creditTextView.getText().toString().endsWith(":" + left));
        }
        Jobs.settle();
        List<Map<String, String>> sent = rows("type = 3 AND msgstatus = 1");
        assertEquals(2, sent.size());
        // The message column holds the path of the stored copy; the second photo was 1000 * 2 =
        // 2000 bytes.
        assertEquals(2000, new File(sent.get(1).get("message")).length());
        assertEquals(8, credit("no_of_images_pp"));
        List<Map<String, String>> pushes = stub.server.takePushes(kim.token);
        assertEquals(2, pushes.size());
        assertTrue(pushes.get(0).get("message").startsWith("ANewImageOnWay."));
        assertEquals(sent.get(0).get("_id"), pushes.get(0).get("outgoingID"));

        attach(chat, R.id.attachImageMenuItem);
        // 2097153 bytes is one byte over 2 * 1024 * 1024, the smallest size refused.
        pick(chat, picker(chat, 6910), file("huge.jpg", 2097153));
        assertEquals(Jobs.text(R.string.MaxImageSizeWarningPost), Jobs.alertMessage());
        Jobs.settle();
        // The refused image adds no row and uses no credit: two rows and 8 credits remain.
        assertEquals(2, rows("type = 3").size());
        assertEquals(8, credit("no_of_images_pp"));
    }

    // J44: with video credit bought, two videos are picked and sent, each using a credit
    @Test
    public void sendingTwoVideos() throws Exception {
        Jobs.Peer kim = Jobs.Peer.signUp("Kim", "Female", "30");
        ChatActivityFragment chat = openChat(Jobs.home(), kim);
        attach(chat, R.id.attachVideoMenuItem);
        // OK without tapping an item buys the pack that is checked first, the five-video pack.
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE); // the five-video pack, checked first
        assertEquals("five_private_videos_en", chat.pendingMessage);
        buyBehindBilling(stub.server, chat, "videos-5");
        Jobs.waitUntil(() -> chat.creditTextView.getText().toString().endsWith(":5"));

        for (int i = 1; i <= 2; i++) {
            attach(chat, R.id.attachVideoMenuItem);
            pick(chat, picker(chat, 6925), file("clip" + i + ".mp4", 3000));
            // Effectively final copy of the loop counter for the lambda.
            int sentSoFar = i;
            Jobs.waitUntil(() -> rows("type = 9 AND msgstatus = 1").size() == sentSoFar);
        }
        // Five credits bought, minus two videos sent, leaves 3.
        assertEquals(3, credit("no_of_video_pp"));
        List<Map<String, String>> sent = rows("type = 9");
        List<Map<String, String>> pushes = stub.server.takePushes(kim.token);
        assertEquals(2, pushes.size());
        assertTrue(pushes.get(1).get("message").startsWith("ANewVideoOnWay."));
        assertEquals(sent.get(1).get("_id"), pushes.get(1).get("outgoingID"));
    }

    // J45: a denied microphone records nothing; once allowed, two recordings are stopped and sent
    @Test
    public void recordingTwoAudioMessagesAfterTheMicrophoneIsAllowed() throws Exception {
        Jobs.Peer kim = Jobs.Peer.signUp("Kim", "Female", "30");
        ChatActivityFragment chat = openChat(Jobs.home(), kim);
        // Denied first, so the tap asks for the permission and records the request.
        shadowOf(Jobs.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.send_Audio_btn_fr).performClick();
        assertEquals(119, shadowOf(chat).getLastRequestedPermission().requestCode);
        // Robolectric does not answer permission requests, so the result is handed to the chat
        // directly.
        chat.onRequestPermissionsResult(119, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        Jobs.toastShown(Jobs.text(R.string.PermissionErrorRecordAudio));
        assertNull(chat.mediaRecorder);

        shadowOf(Jobs.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The granted result itself starts recording, so the loop taps the audio button only on
        // its second round.
        chat.onRequestPermissionsResult(119, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        for (int i = 1; i <= 2; i++) {
            if (i == 2) chat.findViewById(R.id.send_Audio_btn_fr).performClick();
            Jobs.idle();
            Dialog recording = Jobs.latestDialog();
            assertTrue(recording.isShowing());
            // Writes 500 * i bytes into the recorder's output file; the second recording is 1000
            // bytes.
            try (FileOutputStream out = new FileOutputStream(shadowOf(chat.mediaRecorder).getOutputPath())) {
                out.write(new byte[500 * i]); // what the microphone would have given
            }
            // The stop button is found by its label in the dialog's view tree.
            button(recording.getWindow().getDecorView(), Jobs.text(R.string.StopRecording)).performClick();
            Jobs.idle();
            assertFalse(recording.isShowing());
            int sentSoFar = i;
            Jobs.waitUntil(() -> rows("type = 5 AND msgstatus = 1").size() == sentSoFar);
        }
        List<Map<String, String>> sent = rows("type = 5");
        assertEquals(1000, new File(sent.get(1).get("message")).length());
        List<Map<String, String>> pushes = stub.server.takePushes(kim.token);
        assertEquals(2, pushes.size());
        assertTrue(pushes.get(0).get("message").startsWith("ANewAudioOnWay."));
        assertEquals(sent.get(0).get("_id"), pushes.get(0).get("outgoingID"));
    }

    // J46: the partner's two images and video arrive hidden: one image is approved and shown, the other reported
    // and removed; the approved video and an audio clip open in a viewer; the app's own message shows its delivery
    // icon as the partner's receipts come in
    @Test
    public void receivedMediaAreApprovedOrReportedAndSentMessagesShowTheirStatus() throws Exception {
        Jobs.Peer kim = Jobs.Peer.signUp("Kim", "Female", "30");
        ChatActivityFragment chat = openChat(Jobs.home(), kim);
        // The partner buys image and video credit before calling the paid upload endpoints.
        peerBuys(stub.server, kim, "five_private_images_en", "no_of_images_pp", 5);
        peerBuys(stub.server, kim, "five_private_videos_en", "no_of_video_pp", 5);
        // The payload is 300 zero bytes encoded as base64 without line breaks.
        String data = Base64.encodeToString(new byte[300], Base64.NO_WRAP);
        peerSends(kim, "image_upload_paid_volM", "image", "k1", "encoded_string", data);
        peerSends(kim, "image_upload_paid_volM", "image", "k2", "encoded_string", data);
        peerSends(kim, "video_upload_paid_volM", "video", "k3", "encoded_string", data);
        peerSends(kim, "audio_upload_volM", "audio", "k4", "encoded_string", data);
        Jobs.deliverPushes(stub.server);
        Jobs.waitUntil(() -> rows("senderEmail = ?", kim.email).size() == 4);
        // Rows are picked by incomingmsgid, the partner's own ids k1 and k2, so their order is
        // known.
        List<Map<String, String>> images = List.of(rows("incomingmsgid = 'k1'").get(0), rows("incomingmsgid = 'k2'").get(0));
        Map<String, String> video = rows("type = 8").get(0), audio = rows("type = 4").get(0);
        // An incoming image starts with approved 0 and a visible view button.
        assertEquals("0", images.get(0).get("approved"));

        View first = rowView(chat, images.get(0).get("_id"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.Btn_viewImage).getVisibility());
        // Viewing the image sets approved to 1 at once; a freshly bound row then hides the button.
        first.findViewById(R.id.Btn_viewImage).performClick();
        assertEquals("1", rows("_id = ?", images.get(0).get("_id")).get(0).get("approved"));
        Jobs.waitUntil(() -> rowView(chat, images.get(0).get("_id")).findViewById(R.id.Btn_viewImage).getVisibility() == View.GONE);

        // Reporting deletes the row, and the server records the pair of the partner's id and the
        // local _id.
        rowView(chat, images.get(1).get("_id")).findViewById(R.id.reportBtn).performClick();
        Jobs.waitUntil(() -> rows("_id = ?", images.get(1).get("_id")).isEmpty());
        Jobs.toastShown(Jobs.text(R.string.imageIsReported));
        assertEquals("[{\"orgmessageid\":\"k2\",\"destmessageid\":\"" + images.get(1).get("_id") + "\"}]",
                Jobs.post("getmessageid_BADIMAGE", "orgemail", kim.email, "destemail", Jobs.myEmail()));

        // Clears cached FileProvider roots so the viewer Uri is built under this test's folders.
        forgetFileProviderRoots();
        rowView(chat, video.get("_id")).findViewById(R.id.Btn_viewVideo).performClick();
        Jobs.waitUntil(() -> rowView(chat, video.get("_id")).findViewById(R.id.playButton).getVisibility() == View.VISIBLE);
        rowView(chat, video.get("_id")).findViewById(R.id.playButton).performClick();
        assertEquals("video/*", viewerType(chat));
        rowView(chat, audio.get("_id")).findViewById(R.id.Play_Audio_Left_btn_fr).performClick();
        assertEquals("audio/*", viewerType(chat));

        // Drains earlier pushes before the app's own message is sent.
        stub.server.takePushes(kim.token);
        chat.mEditTextMessage.setText("Got them");
        chat.findViewById(R.id.send_btn_fr).performClick();
        String id = rows("type = 1").get(0).get("_id");
        // Before any answer the row shows the waiting icon; the row exists right after the click.
        assertEquals((Object) R.drawable.ic_waiting_v, statusIcon(chat, id));
        Jobs.waitUntil(() -> rows("type = 1 AND msgstatus = 1").size() == 1);
        assertEquals((Object) R.drawable.ic_sent_v, statusIcon(chat, id));
        // Status 2 posted for the row's id turns the icon to the reached one once delivered.
        Jobs.post("updateMessageStatus", "messageID", id, "messageStatus", "2", "regid", Jobs.myToken());
        Jobs.deliverPushes(stub.server);
        assertEquals((Object) R.drawable.ic_reach_v, statusIcon(chat, id));
        // The read receipt with status 3 for this id turns the icon to the read one.
        Jobs.post("update_pending_messages_read", "destRegID", Jobs.myToken(), "pendingMessages", "('" + id + "')", "msgStatus", "3",
                "sourceEmail", kim.email);
        Jobs.deliverPushes(stub.server);
        assertEquals((Object) R.drawable.ic_readed_v, statusIcon(chat, id));
    }

    // J46: a report answered after the chat has closed is dropped; the closed screen's list is not asked for its activity
    @Test
    public void aReportAnsweredAfterTheChatClosedIsDropped() {
        Jobs.Peer kim = Jobs.Peer.signUp("Kim", "Female", "30");
        // The controller is kept so the screen can be destroyed while the report's answer is
        // pending.
        ActivityController<ChatActivityFragment> screen = chatScreen(Jobs.home(), kim);
        peerBuys(stub.server, kim, "five_private_images_en", "no_of_images_pp", 5);
        peerSends(kim, "image_upload_paid_volM", "image", "k1", "encoded_string", Base64.encodeToString(new byte[300], Base64.NO_WRAP));
        Jobs.deliverPushes(stub.server);
        Jobs.waitUntil(() -> rows("incomingmsgid = 'k1'").size() == 1);
        rowView(screen.get(), rows("incomingmsgid = 'k1'").get(0).get("_id")).findViewById(R.id.reportBtn).performClick();
        // the server takes the report while the main looper, where its answer is handed on, stands still
        Jobs.waitOnServer(() -> !Jobs.post("getmessageid_BADIMAGE", "orgemail", kim.email, "destemail", Jobs.myEmail()).equals("[]"));
        screen.pause().stop().destroy();
        // Runs the queued answer after destroy; the test passes if that raises nothing.
        Jobs.settle();
    }

    // J43 and J44 rest on the server's credit: without it the attach menu leads to the buy dialog of that medium and
    // no picker opens; with it the picker opens, the credit shown
    @Test
    public void mediaCreditDecidesBetweenTheBuyDialogAndThePicker() {
        Jobs.Peer kim = Jobs.Peer.signUp("Kim", "Female", "30");
        ChatActivityFragment chat = openChat(Jobs.home(), kim);
        attach(chat, R.id.attachImageMenuItem);
        // With no image credit no picker is started; the buy dialog offers three image packs.
        assertNull(picker(chat, 6910));
        assertEquals(List.of(Jobs.text(R.string.choice_FiveImages), Jobs.text(R.string.choice_TenImages),
                Jobs.text(R.string.choice_TwentyImages)), choices(Jobs.latestAlert()));
        Jobs.dismiss(Jobs.latestAlert());
        attach(chat, R.id.attachVideoMenuItem);
        assertNull(picker(chat, 6925));
        assertEquals(List.of(Jobs.text(R.string.choice_FiveVids), Jobs.text(R.string.choice_TenVids),
                Jobs.text(R.string.choice_TwentyVids)), choices(Jobs.latestAlert()));
        // The credit line shows 0 videos while the video buy dialog is open.
        assertEquals(Jobs.text(R.string.textView_Videos_you_have) + ":0", chat.creditTextView.getText().toString());
        Jobs.dismiss(Jobs.latestAlert());

        for (String sku : new String[]{"five_private_images_en", "five_private_videos_en"}) {
            // Each purchase uses its own token, the product id plus "-token", marked paid before
            // verification.
            stub.server.setPaid(sku + "-token");
            chat.verifyPurchase(Jobs.purchase(sku, sku + "-token"));
        }
        // Both credits reach 5 on the server before the menu is tried again.
        Jobs.waitUntil(() -> credit("no_of_images_pp") == 5 && credit("no_of_video_pp") == 5);
        attach(chat, R.id.attachImageMenuItem);
        assertNotNull(picker(chat, 6910));
        assertEquals(Jobs.text(R.string.textView_Images_you_have) + ":5", chat.creditTextView.getText().toString());
        attach(chat, R.id.attachVideoMenuItem);
        assertNotNull(picker(chat, 6925));
        assertEquals(Jobs.text(R.string.textView_Videos_you_have) + ":5", chat.creditTextView.getText().toString());
    }

    static List<String> choices(AlertDialog alert) {
        List<String> l = new ArrayList<>();
        // Reads each entry of the alert's list as the string the adapter holds for it.
        for (int i = 0; i < alert.getListView().getAdapter().getCount(); i++) l.add(String.valueOf(alert.getListView().getAdapter().getItem(i)));
        return l;
    }

    /** The type of the content that the last viewer started (ACTION_VIEW through the app's FileProvider) was given. */
    static String viewerType(Activity a) {
        Intent viewer = null;
        // Keeps the last ACTION_VIEW among the started intents, discarding any other started
        // activity.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) if (Intent.ACTION_VIEW.equals(i.getAction())) viewer = i;
        assertNotNull("no viewer started", viewer);
        assertEquals(PKG + ".fileprovider", viewer.getData().getAuthority());
        return viewer.getType();
    }

    /** The delivery icon that the chat's list asks Glide to draw for the message row with this _id as it stands now. */
    static Object statusIcon(ChatActivityFragment chat, String id) throws Exception {
        MessagesFragment f = (MessagesFragment) chat.getSupportFragmentManager().findFragmentById(R.id.msg_list_fr);
        try (Cursor c = Jobs.app().getContentResolver().query(DataProvider.messagesUri, null, "_id = ?", new String[]{id}, null)) {
            assertTrue(c.moveToFirst());
            View row = f.adapter.newView(chat, c, f.getListView());
            f.adapter.bindView(row, chat, c);
            Object request = new DrawableImageViewTarget(row.findViewById(R.id.msg_status_iv)).getRequest();
            java.lang.reflect.Field model = request.getClass().getDeclaredField("model");
            model.setAccessible(true);
            return model.get(request);
        }
    }

    /** FileProvider keeps the storage roots of the first test of this JVM; each test has its own folders. */
    static void forgetFileProviderRoots() throws Exception {
        // FileProvider caches its path roots in the static sCache map; clearing it makes the next
        // Uri be built from the current test's folders.
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
