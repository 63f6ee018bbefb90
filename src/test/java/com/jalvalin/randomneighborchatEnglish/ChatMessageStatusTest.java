/*
 * Checks how a sent message's msgstatus moves as receipts arrive, and which receipts the app sends
 * back for the partner's messages. Every receipt is posted to the stub server as a request. The
 * server queues it as a push, and the app only sees it after Jobs.deliverPushes, so status checks
 * must come after that call. The other way round, the pushes queued for a peer's token are drained
 * by receipts(), which keeps all it has seen in the shared field seen.
 */
package com.jalvalin.randomneighborchatEnglish;

import static com.jalvalin.randomneighborchatEnglish.ChatJobsTest.openChat;
import static com.jalvalin.randomneighborchatEnglish.ChatJobsTest.peerSends;
import static com.jalvalin.randomneighborchatEnglish.ChatJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the chat jobs (J40–J46) rest on: a sent message's msgstatus goes 0 (waiting), 1 (sent: the server took it),
 * 2 (delivered) and 3 (read) by the partner's receipts, pushed as MESSAGESTATUS. and UpdatePendingMessages., and the
 * receipts that the app sends the partner for the partner's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageStatusTest {

    /**
     * Each test gets a fresh stub server; pushes wait in stub.server until they are delivered or
     * taken.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Reads msgstatus of the one row with this _id. get(0) throws if no row matches, so pass only
     * ids read back through rows.
     */
    static String status(String id) {
        return rows("_id = ?", id).get(0).get("msgstatus");
    }

    /**
     * Types the text and clicks the send button, as a user would. Returning the chat lets sends
     * chain, as in send(send(chat, "two"), "three").
     */
    static ChatActivityFragment send(ChatActivityFragment chat, String text) {
        chat.mEditTextMessage.setText(text);
        chat.findViewById(R.id.send_btn_fr).performClick();
        return chat;
    }

    /**
     * Posts a delivered receipt (status "2") for one id, addressed to the app's own token so that
     * the push comes back to the app.
     */
    static void delivered(String id) {
        Jobs.post("updateMessageStatus", "messageID", id, "messageStatus", "2", "regid", Jobs.myToken());
    }

    /**
     * Posts a read receipt (status "3") from the given peer, with the ids quoted and bracketed:
     * ids a and b travel as ('a','b'). sourceEmail names the reader, which decides whose rows it
     * may move.
     */
    static void read(Jobs.Peer reader, String... ids) {
        Jobs.post("update_pending_messages_read", "destRegID", Jobs.myToken(), "pendingMessages", "('" + String.join("','", ids) + "')",
                "msgStatus", "3", "sourceEmail", reader.email);
    }

    // The partner's receipts move each row on by its own id: delivered, then read; a late receipt never moves a
    // row back, and a read receipt from someone else leaves the partner's rows alone
    @Test
    public void sentMessagesGoFromWaitingToSentToDeliveredToRead() {
        Jobs.Peer kim = Jobs.Peer.signUp("Kim", "Female", "30");
        Jobs.Peer lee = Jobs.Peer.signUp("Lee", "Male", "41");
        ChatActivityFragment chat = openChat(Jobs.home(), kim);
        send(chat, "one");
        String one = rows("message = 'one'").get(0).get("_id");
        // Checked right after the click, before anything waits, so the row still holds 0.
        assertEquals("0", status(one)); // before the server answers
        send(send(chat, "two"), "three");
        // The three rows reach 1 only once the server has taken each send.
        Jobs.waitUntil(() -> rows("msgstatus = 1").size() == 3);
        String two = rows("message = 'two'").get(0).get("_id"), three = rows("message = 'three'").get(0).get("_id");

        delivered(one);
        delivered(two);
        Jobs.deliverPushes(stub.server);
        // Only one and two had delivered receipts, so three stays at 1.
        assertEquals(List.of("2", "2", "1"), List.of(status(one), status(two), status(three)));

        read(kim, one);
        // This read receipt comes from a user who is not the partner, so three must still be 1 in
        // the next check.
        read(lee, three);
        Jobs.deliverPushes(stub.server);
        assertEquals(List.of("3", "2", "1"), List.of(status(one), status(two), status(three)));

        // A delivered receipt arriving after the read one must not take one from 3 back to 2.
        delivered(one);
        read(kim, two, three);
        Jobs.deliverPushes(stub.server);
        assertEquals(List.of("3", "3", "3"), List.of(status(one), status(two), status(three)));
    }

    // A message the server refuses (the partner blocks the user) is not kept as waiting: its row goes, with a toast
    @Test
    public void aMessageTheServerRefusesIsRemoved() {
        Jobs.Peer kim = Jobs.Peer.signUp("Kim", "Female", "30");
        ChatActivityFragment chat = openChat(Jobs.home(), kim);
        // The partner blocks the app's user on the server before the message goes out, so the
        // server refuses the send.
        Jobs.post("block_user_dev_Mod", "blocker_email", kim.email, "blocked_email", Jobs.myEmail(), "blockstatus", "1",
                "regid", Jobs.myToken(), "blockername", kim.name);
        send(chat, "anyone there?");
        // The outgoing row (type 1) exists just after the click; the wait below shows it is
        // removed once the refusal comes back.
        assertEquals(1, rows("type = 1").size());
        Jobs.waitUntil(() -> rows("type = 1").isEmpty());
        Jobs.toastShown(Jobs.text(R.string.CA_cannotSendMsg));
        assertTrue(stub.server.takePushes(kim.token).isEmpty());
    }

    // For the partner's messages the app reports delivered (2) when one arrives, and read (3) at once while the chat
    // with the partner is open; a message that came while it was closed is read when the chat opens (J39)
    @Test
    public void theAppReportsThePartnersMessagesDeliveredAndRead() {
        Jobs.Peer kim = Jobs.Peer.signUp("Kim", "Female", "30");
        ActivityController<MainActivity2> home = Jobs.home();
        peerSends(kim, "send_chat_message", "before", "k1");
        Jobs.deliverPushes(stub.server);
        // One arrived message yields one delivered receipt. Its read flag stays 0 because no chat
        // is open yet.
        Jobs.waitUntil(() -> receipts(kim).size() == 1);
        assertEquals(List.of("k1=2"), receipts(kim));
        assertEquals("0", rows("incomingmsgid = 'k1'").get(0).get("incomingmsgreadflag"));

        ChatActivityFragment chat = openChat(home, kim);
        peerSends(kim, "send_chat_message", "while open", "k2");
        peerSends(kim, "send_chat_message_reply", "and a reply", "k3", "sendertextreply", "before");
        Jobs.deliverPushes(stub.server);
        Jobs.waitUntil(() -> receipts(kim).size() == 6);
        // Opening the chat sends the bulk read receipt for k1, written ('k1')=3. k2 and k3 arrive
        // with the chat open, so each gets both 2 and 3. Sorting makes the list independent of
        // arrival order.
        assertEquals(List.of("('k1')=3", "k1=2", "k2=2", "k2=3", "k3=2", "k3=3"), receipts(kim));
        Jobs.waitUntil(() -> rows("senderEmail = ? AND incomingmsgreadflag = 1", kim.email).size() == 3);
    }

    /**
     * takePushes empties the queue, so receipts already drained are kept here. Later calls then
     * return everything so far, which lets a wait count up to a total such as 6.
     */
    final List<String> seen = new ArrayList<>();

    /** The receipts the partner has had from the app so far, message id = status, sorted (they travel in parallel). */
    List<String> receipts(Jobs.Peer peer) {
        // Only two kinds of push count. MESSAGESTATUS. carries one id, UpdatePendingMessages.
        // carries the bracketed list; both become id=status. Other pushes are dropped.
        for (Map<String, String> p : stub.server.takePushes(peer.token)) {
            if ("MESSAGESTATUS.".equals(p.get("message"))) seen.add(p.get("messageID") + "=" + p.get("messageStatus"));
            if ("UpdatePendingMessages.".equals(p.get("message"))) seen.add(p.get("pendingMessages") + "=" + p.get("msgStatus"));
        }
        List<String> sorted = new ArrayList<>(seen);
        // A null comparator sorts the strings in their natural order.
        sorted.sort(null);
        return sorted;
    }
}
