/*
 * Drives the app under Robolectric against the StubServer that StubServerRule provides. Peers act
 * by posting forms to server endpoints through Jobs.post. Jobs.deliverPushes hands the pushes the
 * server queued to the app. Results are read back from the app's content provider, its
 * notifications, and the pushes queued for a peer's token. The static helpers here build peer
 * posts, open screens from the home screen and read tables into ordered maps. PushKindsTest
 * imports these helpers, so changing their form fields or return values affects both test classes.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * J87 (a private text push) and J88 (a new token), through what other users do on the stand-in server; the helpers
 * here serve PushKindsTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Every form built by as() carries this as packageName; a test that wants a post dropped
     * appends a second, different packageName after it.
     */
    static final String PACKAGE = "com.jalvalin.randomneighborchatEnglish";

    /**
     * Each test gets its own server through this rule, reached as stub.server; helpers that take a
     * StubServer are handed this one.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /** What a peer's app posts to an endpoint: its caller fields (as its screens send them), then the given ones. */
    static String as(Jobs.Peer peer, String endpoint, String... keysAndValues) {
        // The form is a flat list of alternating keys and values, so keysAndValues must come in
        // pairs to keep the keys and values aligned.
        List<String> form = new ArrayList<>(List.of("fromEmail", peer.email, "callerName", peer.name, "callerGender", "Female",
                "callerAge", "30", "callerRegID", peer.token, "callerAvatar", "1", "versionCode", "1", "rank", "0",
                "activitylevel", "0", "deviceid", peer.deviceId, "textColor", "#0000ff", "packageName", PACKAGE));
        // Given pairs go after the caller fields, so a key that repeats a caller field appears
        // twice in the form.
        form.addAll(List.of(keysAndValues));
        return Jobs.post(endpoint, form.toArray(new String[0]));
    }

    /** A peer's private text to the app's user, as its chat screen posts it. */
    static String sendText(Jobs.Peer peer, String text, String outgoingId) {
        // Addressed to the user's email and current token; outgoingId is what the app echoes back
        // as messageID in its receipts, which the J87 test checks with 7 and 8.
        return as(peer, "send_chat_message", "toEmail", Jobs.myEmail(), "destRegID", Jobs.myToken(), "msg", text,
                "outgoingID", outgoingId);
    }

    /**
     * Reads every column of each matching row as text, sorted by _id so rows come in insertion
     * order; with a null selection every row is read and no args are passed.
     */
    static List<Map<String, String>> rows(Uri table, String selection, String... args) {
        List<Map<String, String>> rows = new ArrayList<>();
        try (Cursor c = Jobs.app().getContentResolver().query(table, null, selection, args, "_id")) {
            while (c.moveToNext()) {
                // LinkedHashMap keeps the table's column order.
                Map<String, String> row = new LinkedHashMap<>();
                // getString turns numeric columns into text, which is why tests compare types and
                // statuses as strings such as "0" or "3".
                for (int i = 0; i < c.getColumnCount(); i++) row.put(c.getColumnName(i), c.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    /** The pushes that the server keeps for token, waited for until there are n. */
    static List<Map<String, String>> pushesTo(StubServer server, String token, int n) {
        // Results are accumulated across polls, so pushes taken in an earlier poll are kept; the
        // list can end up longer than n when several pushes arrive together.
        List<Map<String, String>> got = new ArrayList<>();
        Jobs.waitUntil(() -> {
            got.addAll(server.takePushes(token));
            return got.size() >= n;
        });
        return got;
    }

    static List<Notification> notifications() {
        // The list is read fresh on each call, so tests call this again after every delivery
        // instead of holding an old list.
        NotificationManager nm = (NotificationManager) Jobs.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }


    /** Opens the main room from the home screen as its rooms list does, and lets it through its Play Store check. */
    static ActivityController<RoomActivity> openMainRoom(MainActivity2 home) {
        // Arguments mirror what the rooms list passes for the main room, id "1"; the room is then
        // built from the intent Jobs.started returns for the home screen and RoomActivity.
        home.openRoom("1", Jobs.text(R.string.roomname_main), "1", "1");
        ActivityController<RoomActivity> room = Robolectric.buildActivity(RoomActivity.class, Jobs.started(home, RoomActivity.class)).setup();
        // The alert is dismissed once setup has run, and the flag is set afterwards; Jobs.settle
        // then lets the room finish its start-up work.
        Jobs.dismissPlayStoreAlert();
        room.get().isPlayStoreVersion = true;
        Jobs.settle();
        return room;
    }

    /** Opens a user room from the home screen as its user-rooms list does, and lets it through its Play Store check. */
    static ActivityController<RoomActivityUser> openUserRoom(MainActivity2 home, String id, String name) {
        home.openRoomActivity(id, name, "1");
        // Built the same way as the main room, but from the user-room intent that the home screen
        // started.
        ActivityController<RoomActivityUser> room = Robolectric.buildActivity(RoomActivityUser.class, Jobs.started(home, RoomActivityUser.class)).setup();
        Jobs.dismissPlayStoreAlert();
        room.get().isPlayStoreBuild = true;
        Jobs.settle();
        return room;
    }

    /** Opens a post from the home screen as its media list does, and lets it through its Play Store check. */
    static ActivityController<PostActivity> openPost(MainActivity2 home, String id, Jobs.Peer owner, String name) {
        // Uses the same "At the lake" description that createPost posts; the zeros fill the media
        // list's other fields.
        home.openPostActivity(id, owner.email, "At the lake", "0", name, owner.name, "0", "0", owner.deviceId, "0");
        ActivityController<PostActivity> post = Robolectric.buildActivity(PostActivity.class, Jobs.started(home, PostActivity.class)).setup();
        Jobs.dismissPlayStoreAlert();
        post.get().sendingAllowed = true;
        Jobs.settle();
        return post;
    }

    /** Opens a private chat with the peer as the home screen's lists do, and lets it through its Play Store check. */
    static ActivityController<ChatActivityFragment> openChat(MainActivity2 home, Jobs.Peer peer) {
        // Built from the peer's own chat intent rather than one the home screen started, so no
        // Jobs.started lookup is needed.
        ActivityController<ChatActivityFragment> chat = Robolectric.buildActivity(ChatActivityFragment.class, peer.chatIntent(home)).setup();
        Jobs.dismissPlayStoreAlert();
        chat.get().isPlayStoreBuild = true;
        Jobs.settle();
        return chat;
    }

    /** Types a message in the open chat and taps send. */
    static void type(ActivityController<ChatActivityFragment> chat, String text) {
        chat.get().mEditTextMessage.setText(text);
        chat.get().findViewById(R.id.send_btn_fr).performClick();
        // Lets the send run; callers then read the resulting push with pushesTo, which polls.
        Jobs.idle();
    }

    /** The peer buys a product: Google Play confirms it, and the peer's app has the server verify it; gives its JSON. */
    static String buys(StubServer server, Jobs.Peer peer, String product) {
        // The token is built from product and account: for example, product five_posts_ww_en and
        // account 3 give buy-five_posts_ww_en-3 and order id GPA.2-buy-five_posts_ww_en-3, so each
        // peer and product pair gets its own token.
        String token = "buy-" + product + "-" + peer.account;
        String json = "{\"orderId\":\"GPA.2-" + token + "\",\"productId\":\"" + product + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseState\":1}";
        // The server is told the token is paid before the verify post, so the token is already
        // paid when verifyNew runs.
        server.setPaid(token);
        // The signature is a fixed word; callers pass the returned JSON on as originalJson to the
        // credit endpoints.
        Jobs.post("verifyNew", "myResponseData", json, "mySignature", "signature", "email", peer.email);
        return json;
    }

    /** A user room that the peer creates; its id (the server numbers them from 500). */
    static String createUserRoom(Jobs.Peer owner, String name) {
        // The icon is three bytes, base64-encoded because the form sends it as text.
        String reply = Jobs.post("user_create_room_vol", "owner_email", owner.email, "roomname", name, "room_desc", "Talk",
                "icon_base64", Base64.getEncoder().encodeToString(new byte[]{(byte) 0xff, (byte) 0xd8, 9}));
        // The reply is used as the failure message, so a failed create shows the server's answer.
        assertTrue(reply, reply.contains("success"));
        // Returns "500" without reading the reply, relying on the server numbering user rooms from
        // 500; a second user room in the same test would have a different id.
        return "500";
    }

    /** An image post that the peer buys and creates; its id. */
    static String createPost(StubServer server, Jobs.Peer owner, String name) throws JSONException {
        // Five post credits are added from a purchase of five_posts_ww_en before the post is
        // created.
        Jobs.post("AddPostsMod", "sub_email", owner.email, "NoOfPosts", "5", "originalJson", buys(server, owner, "five_posts_ww_en"));
        String reply = Jobs.post("user_create_post_vol", "postowner", owner.email, "postname", name, "postdesc", "At the lake",
                "posttype", "0", "postmedia64", Base64.getEncoder().encodeToString(new byte[]{(byte) 0xff, (byte) 0xd8, 7}));
        // Unlike the user-room endpoint, this one answers with a capital S.
        assertTrue(reply, reply.contains("Success"));
        // Takes the first entry of the posts list, which is the new post because it is the only
        // post the test has made.
        return new JSONArray(Jobs.post("get_posts_list_devid_rat")).getJSONObject(0).getString("id");
    }

    /** The host's part when Firebase gives the install a new token: the token is kept, and the service told. */
    static void newToken(String token) {
        // The token is stored under Firebase's messaging preferences first, so any code that reads
        // the stored token sees the same value that onNewToken receives.
        Jobs.prefs("com.google.firebase.messaging").edit().putString("token", token).commit();
        // The service is created, called and destroyed at once; Jobs.idle then runs the work
        // onNewToken queued, such as the server update that J88 checks.
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class).create();
        service.get().onNewToken(token);
        service.destroy();
        Jobs.idle();
    }

    // J87: a peer's two private texts are stored, listed as new, notified, and receipted back to the peer
    @Test
    public void privateTextPushIsStoredNotifiedAndReceipted() {
        // The home screen comes first, so it is up to count new messages when the pushes arrive.
        ActivityController<MainActivity2> home = Jobs.home();
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        assertEquals("success", sendText(ann, "Hello Sam", "7"));
        assertEquals("success", sendText(ann, "Are you there?", "8"));
        // a push without the sender's token is dropped
        Jobs.post("send_chat_message", "fromEmail", ann.email, "toEmail", Jobs.myEmail(), "destRegID", Jobs.myToken(),
                "msg", "no token", "callerName", ann.name, "callerGender", "Female", "callerAge", "30", "outgoingID", "9");
        // Three pushes reach the app, the tokenless one included; it is the app that drops it, as
        // the two stored rows show.
        assertEquals(3, Jobs.deliverPushes(stub.server));

        List<Map<String, String>> messages = rows(DataProvider.messagesUri, "senderEmail = ?", ann.email);
        assertEquals(2, messages.size());
        assertEquals("Hello Sam", messages.get(0).get("message"));
        assertEquals("Are you there?", messages.get(1).get("message"));
        // The type column holds the enum's ordinal, so INCOMING is compared as its number in text.
        assertEquals(String.valueOf(DataProvider.MessageType.INCOMING.ordinal()), messages.get(0).get("type"));
        assertEquals(Jobs.myEmail(), messages.get(0).get("receiverEmail"));
        assertEquals("8", messages.get(1).get("incomingmsgid"));
        assertEquals("#0000ff", messages.get(1).get("textColor"));

        List<Map<String, String>> newMessages = rows(DataProvider.myNewMessagesUri, null);
        // Two messages from one sender make a single new-messages row, keyed by the sender's
        // email.
        assertEquals(1, newMessages.size());
        assertEquals(ann.email, newMessages.get(0).get("email"));
        assertEquals("Ann", newMessages.get(0).get("name"));
        assertEquals(ann.token, newMessages.get(0).get("gcm_regid"));
        // the home screen's new-messages tab counts one sender, and its list shows it
        assertEquals("1", ((TextView) home.get().tabLayout.getTabAt(3).getCustomView()).getText().toString());
        RecyclerView newMessagesList = home.get().findViewById(R.id.RecycleView_NewMsgs);
        // The list fills after the provider changes, hence a wait rather than a direct count.
        Jobs.waitUntil(() -> newMessagesList.getAdapter().getItemCount() == 1);

        List<Notification> shown = notifications();
        // One notification for the sender showing the latest text: the second message replaced the
        // first rather than adding another.
        assertEquals(1, shown.size());
        assertEquals("Ann", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Are you there?", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));

        List<Map<String, String>> receipts = pushesTo(stub.server, ann.token, 2);
        assertEquals(2, receipts.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("MESSAGESTATUS.", receipts.get(i).get("message"));
            // Status 2 is the same value the receipt test posts to updateMessageStatus to report
            // delivery.
            assertEquals("2", receipts.get(i).get("messageStatus"));
        }
        // Receipts come back in send order, each carrying the outgoingID the peer sent.
        assertEquals("7", receipts.get(0).get("messageID"));
        assertEquals("8", receipts.get(1).get("messageID"));
    }

    // J88: a new token after sign-up reaches myPref, the server, and the open room, user room, post and chat
    @Test
    public void newTokenReachesTheServerAndTheOpenScreens() throws Exception {
        ActivityController<MainActivity2> home = Jobs.home();
        // Read before any renewal, so the test can later show that nothing is sent to it.
        String oldToken = Jobs.myToken();
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        // The user room and the post are created before any screen opens, so their ids exist when
        // openUserRoom and openPost need them.
        String userRoom = createUserRoom(ann, "Night owls"), post = createPost(stub.server, ann, "Lake");
        openMainRoom(home.get());
        openUserRoom(home.get(), userRoom, "Night owls");
        openPost(home.get(), post, ann, "Lake");
        // All four screens stay open while the token changes.
        ActivityController<ChatActivityFragment> chat = openChat(home.get(), ann);
        newToken("token-renewed");
        // Lets the open screens and the server update finish before anything is checked.
        Jobs.settle();
        assertEquals("token-renewed", Jobs.myToken());
        assertEquals("token-renewed", serverToken());
        // the room, the user room and the post reach the user under the new token only
        assertEquals("success", as(ann, "sendtoroom", "roomid", "1", "msg", "Welcome back"));
        assertEquals("success", as(ann, "user_sendtoroom", "roomid", userRoom, "msg", "Hi owls"));
        assertEquals("success", as(ann, "user_sendtopost", "postid", post, "msg", "Nice lake"));
        // The three relays are taken together and compared in the order they were posted.
        List<Map<String, String>> renewed = stub.server.takePushes("token-renewed");
        assertEquals(List.of("ForwardToRoom.Welcome back", "USERForwardToRoom.Hi owls", "USERForwardToPost.Nice lake"),
                renewed.stream().map(p -> p.get("message")).toList());
        assertTrue(stub.server.takePushes(oldToken).isEmpty());
        // the chat's next message gives the partner the new token to answer to
        type(chat, "My token changed");
        // The partner receives the new token as callerRegID, which is where its answers will be
        // sent.
        assertEquals("token-renewed", pushesTo(stub.server, ann.token, 1).get(0).get("callerRegID"));
    }

    /**
     * Asks the server for the user's record and returns its gcm_regid; a JSON error becomes an
     * AssertionError, so tests need not declare JSONException.
     */
    private static String serverToken() {
        try {
            return new JSONObject(Jobs.post("getUpdatedSubInfoVol", "email", Jobs.myEmail())).getString("gcm_regid");
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
