/*
 * Drives the private chat's menu actions end to end under Robolectric. Each test signs up a
 * partner on StubServer and builds the MainActivity2 home screen. It then taps the partner's row
 * in the online list and builds the ChatActivityFragment that the tap started. Menu items are
 * clicked through shadows and dialogs are answered through Jobs. Results are checked in three
 * places: DataProvider rows counted through the ContentResolver, server replies and pushes, and
 * server tables read by reflection. The fields home, peer and chat are shared between a test and
 * its helpers, so startWithPeer, or a test's own setup, must run before closeChat() or any helper
 * that reads peer.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;
import unnamed.AppUtils;
import unnamed.ChatUser;

/**
 * The private chat's menu jobs (J47–J57) and its repeat guard (J74), from the app's start: the partner is another user
 * of the stand-in server, the chat opens from the home screen's online list.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMenuJobsTest {

    /**
     * JUnit makes a new test-class instance per test method, so each test gets a fresh rule; every
     * helper that reads pushes or tables is handed stub.server.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Set by startWithPeer or by a test directly; openFromList needs it to find the online list,
     * and tests reopen chats through it after closing one.
     */
    private ActivityController<MainActivity2> home;
    /**
     * The current test's partner; peerSays, the helpers and the assertions read its email, name
     * and token.
     */
    private Jobs.Peer peer;

    // J47: two reports about the partner reach the server; a cancelled one does not
    @Test
    public void reportsAboutThePartnerReachTheServer() {
        ChatActivityFragment chat = startWithPeer();
        report(chat, "Sends insults", AlertDialog.BUTTON_POSITIVE);
        report(chat, "Asks for money", AlertDialog.BUTTON_POSITIVE);
        // The negative button cancels, so only the first two reports may be stored.
        report(chat, "Changed my mind", AlertDialog.BUTTON_NEGATIVE);
        Jobs.waitUntil(() -> serverRows(stub.server, "reports").size() == 2);
        // The rows are read again after settling rather than reusing the waited list, so a third,
        // cancelled report that still went out would fail the size check.
        Jobs.settle();
        List<String> contents = new ArrayList<>();
        for (Map<String, String> r : serverRows(stub.server, "reports")) {
            assertEquals(Jobs.myEmail(), r.get("reporter"));
            assertEquals(peer.email, r.get("reported"));
            contents.add(r.get("content"));
        }
        assertEquals(2, contents.size());
        // containsAll instead of list equality, because the order in which the two reports are
        // stored is not checked.
        assertTrue(contents.containsAll(List.of("Sends insults", "Asks for money")));
        Jobs.toastShown("(" + peer.name + ") " + Jobs.text(R.string.reportingSuccess));
    }

    // J48: block the partner (the server refuses their messages), then unblock (they may write again)
    @Test
    public void blockingAndUnblockingThePartner() {
        ChatActivityFragment chat = startWithPeer();
        shadowOf(chat).clickMenuItem(R.id.action_block_fr);
        // The block shows up locally as one row in the blocked table, keyed by the partner's
        // normalized email.
        Jobs.waitUntil(() -> count(DataProvider.blockedUri, "blockedemail = ?", AppUtils.normalizeEmail(peer.email)) == 1);
        assertEquals(Jobs.NICKNAME + " " + Jobs.text(R.string.MemberIsBlocked) + " " + peer.name, Jobs.alertMessage());
        // The partner's pushes were drained when the chat opened, so this list holds only what the
        // block caused: one notice.
        assertEquals(List.of("BLOCKEDFromUser."), messages(stub.server, peer));
        // The partner sends with outgoing id 1, and the server's reply string is the result, here
        // the refusal.
        assertEquals("blocked", peerSays(peer, "Why?", "1"));

        shadowOf(chat).clickMenuItem(R.id.action_unblock_fr);
        Jobs.waitUntil(() -> count(DataProvider.blockedUri, "blockedemail = ?", AppUtils.normalizeEmail(peer.email)) == 0);
        String notice = Jobs.NICKNAME + " " + Jobs.text(R.string.unblockMemberFrom) + " " + peer.name;
        // The unblock notice is stored locally as a message with msgstatus 1; the same text is
        // then expected as the partner's second push.
        Jobs.waitUntil(() -> count(DataProvider.messagesUri, "message = ? AND msgstatus = 1", notice) == 1);
        assertEquals(List.of("UNBLOCKEDFromUser.", notice), messages(stub.server, peer));
        // A new outgoing id, 2, after unblocking; the reply must now be success.
        assertEquals("success", peerSays(peer, "Thanks", "2"));
    }

    // J49: a member is told the ban is for admins; an admin bans the partner on the server
    @Test
    public void onlyAnAdminBansThePartner() {
        ChatActivityFragment chat = startWithPeer();
        // A plain member gets only a toast, so there is no dialog to answer before the chat is
        // closed.
        shadowOf(chat).clickMenuItem(R.id.action_GeneralBlock_fr);
        Jobs.toastShown(Jobs.text(R.string.adminuseonly));
        closeChat();

        // The admin right is granted only after this chat is closed, and the admin path runs in a
        // new chat opened from the still-running home screen.
        stub.server.addAdmin(Jobs.myEmail());
        chat = openFromList(home, peer).get();
        shadowOf(chat).clickMenuItem(R.id.action_GeneralBlock_fr);
        Jobs.tapAlertButton(AlertDialog.BUTTON_NEGATIVE);
        // The negative answer must leave the server without a ban for the partner.
        assertFalse(bannedOnServer(peer.email));
        shadowOf(chat).clickMenuItem(R.id.action_GeneralBlock_fr);
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        String done = Jobs.text(R.string.blockDoneUserRoom) + " " + peer.name;
        // The toast text is the completion signal; waiting on it orders the server check after the
        // ban request.
        Jobs.waitUntil(() -> done.equals(Jobs.latestToast()));
        assertTrue(bannedOnServer(peer.email));
        // The banned partner gets exactly one push, the chat-ban notice.
        assertEquals(List.of("BLOCKEDFromChat."), messages(stub.server, peer));
    }

    // J50: two partners added to the favourites; adding one again is refused
    @Test
    public void partnersAreAddedToTheFavouritesOnce() {
        // Both partners sign up before home is built, so both can be found in the online list; the
        // home field is set here without startWithPeer.
        Jobs.Peer first = Jobs.Peer.signUp("Dana", "Female", "30");
        Jobs.Peer second = Jobs.Peer.signUp("Eli", "Male", "41");
        home = Jobs.home();
        for (Jobs.Peer p : new Jobs.Peer[]{first, second}) {
            ActivityController<ChatActivityFragment> opened = openFromList(home, p);
            shadowOf(opened.get()).clickMenuItem(R.id.add_favorite_CA_fr);
            Jobs.toastShown(p.name + " " + Jobs.text(R.string.CA_AddedToFavorites));
            // The static closeChat is given the local controller, because the chat field is not
            // set in this test.
            closeChat(opened);
        }
        ChatActivityFragment chat = openFromList(home, second).get();
        shadowOf(chat).clickMenuItem(R.id.add_favorite_CA_fr);
        Jobs.toastShown(second.name + " " + Jobs.text(R.string.CA_AlreadyInFavorites));
        // Rows are matched on email plus name and on email plus token; the table total of two
        // shows that the repeated add inserted nothing.
        assertEquals(1, count(DataProvider.myContactsUri, "email = ? AND name = ?", first.email, first.name));
        assertEquals(1, count(DataProvider.myContactsUri, "email = ? AND gcm_regid = ?", second.email, second.token));
        assertEquals(2, count(DataProvider.myContactsUri, null));
    }

    // J51: without the subscription the prompt; with it, notify_me switches the notice on and off
    @Test
    public void notifyWhenOnlineNeedsTheSubscription() {
        ChatActivityFragment chat = startWithPeer();
        shadowOf(chat).clickMenuItem(R.id.action_notifyme_fr);
        assertEquals(Jobs.text(R.string.youareNotSubscribed), Jobs.alertMessage());
        Jobs.dismiss(Jobs.latestAlert());

        // the subscription bought on the home screen (billing answers "unavailable" here: the path behind it)
        String token = "notify-token";
        // The token is marked paid before handlePurchase, so the purchase row is waited for with
        // paid set to 1.
        stub.server.setPaid(token);
        com.android.billingclient.api.Purchase bought = Jobs.purchase("notify_when_online_weekly_en", token);
        home.get().handlePurchase(bought);
        Jobs.waitUntil(() -> serverRows(stub.server, "purchases").stream().anyMatch(r -> "1".equals(r.get("paid"))));
        // The acknowledgement callback is invoked by hand with response code 0, BillingClient's OK
        // code, because no billing connection answers in this run.
        new PurchaseAcknowledgeCallback(new PurchaseVerificationCallback(home.get(), bought), bought.getOriginalJson())
                .onAcknowledgePurchaseResponse(BillingResult.newBuilder().setResponseCode(0).build());
        // Waiting for the notifywhenonline preference orders the next menu click after the
        // subscription is recorded on the device.
        Jobs.waitUntil(() -> Jobs.prefs("myCurrentSubscriptions").getBoolean("notifywhenonline", false));

        shadowOf(chat).clickMenuItem(R.id.action_notifyme_fr);
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        Jobs.waitUntil(() -> Jobs.text(R.string.notificationEnabled).equals(Jobs.latestToast()));
        List<Map<String, String>> asked = serverRows(stub.server, "notify");
        assertEquals(1, asked.size());
        // The row names the app's user as notified and the partner as notifier.
        assertEquals(Jobs.myEmail(), asked.get(0).get("notified"));
        assertEquals(peer.email, asked.get(0).get("notifier"));

        shadowOf(chat).clickMenuItem(R.id.action_notifyme_fr);
        Jobs.tapAlertButton(AlertDialog.BUTTON_NEGATIVE);
        Jobs.waitUntil(() -> Jobs.text(R.string.notificationDisabled).equals(Jobs.latestToast()));
        // Turning it off removes the row rather than adding a second one.
        assertTrue(serverRows(stub.server, "notify").isEmpty());
    }

    // J52: clearing deletes the messages of this pair only, after the confirmation
    @Test
    public void clearingTheConversationDeletesThisPairsMessages() {
        // A second partner who also messages the user is the control: that message must survive
        // the clear.
        Jobs.Peer other = Jobs.Peer.signUp("Eli", "Male", "41");
        ChatActivityFragment chat = startWithPeer();
        peerSays(peer, "Hi Sam", "1");
        peerSays(peer, "Are you there?", "2");
        peerSays(other, "Hello from Eli", "1");
        // Three rows are expected for this partner: two received and one sent to them; the other
        // partner's message is not counted.
        Jobs.deliverPushes(stub.server);
        send(chat, "Yes, here");
        Jobs.waitUntil(() -> count(DataProvider.messagesUri, "senderEmail = ? or receiverEmail = ?", peer.email, peer.email) == 3);

        shadowOf(chat).clickMenuItem(R.id.clear_messages_CA_fr);
        Jobs.tapAlertButton(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling the confirmation leaves all three rows.
        assertEquals(3, count(DataProvider.messagesUri, "senderEmail = ? or receiverEmail = ?", peer.email, peer.email));
        shadowOf(chat).clickMenuItem(R.id.clear_messages_CA_fr);
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        Jobs.toastShown(Jobs.text(R.string.CA_ConversationDeleted));
        assertEquals(0, count(DataProvider.messagesUri, "senderEmail = ? or receiverEmail = ?", peer.email, peer.email));
        assertEquals(1, count(DataProvider.messagesUri, "senderEmail = ? AND message = ?", other.email, "Hello from Eli"));
    }

    // J53: an admin sets the partner's activity level to high, then back to the first (default) choice
    @Test
    public void anAdminSetsThePartnersActivityLevel() {
        peer = Jobs.Peer.signUp("Dana", "Female", "30");
        home = Jobs.home();
        // The admin right is granted before the chat opens, unlike the ban test, which reopens the
        // chat after granting it.
        stub.server.addAdmin(Jobs.myEmail());
        ChatActivityFragment chat = openFromList(home, peer).get();
        shadowOf(chat).clickMenuItem(R.id.action_setActivityLevel);
        // Index 2 is the third choice and is stored as "3"; the first choice, sent later, is
        // stored as "1".
        Jobs.tapDialogItem(2);
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        Jobs.waitUntil(() -> Jobs.text(R.string.taskDonePrmpt).equals(Jobs.latestToast()));
        assertEquals("3", userOnServer(peer).get("activitylevel"));

        shadowOf(chat).clickMenuItem(R.id.action_setActivityLevel);
        // No item is tapped, so the dialog's first choice is sent.
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        Jobs.waitUntil(() -> "1".equals(userOnServer(peer).get("activitylevel")));
    }

    // J54: the partner's info without a picture (avatar and status), then with the picture they uploaded
    @Test
    public void partnerInfoWithAndWithoutAPicture() {
        ChatActivityFragment chat = startWithPeer();
        shadowOf(chat).clickMenuItem(R.id.get_my_friend_Information_fr);
        // The dialog fills in after a server reply; waiting for the status text first means the
        // name check below sees the filled dialog.
        Jobs.waitUntil(() -> dialogTexts().contains("Hello"));
        assertTrue(dialogTexts().contains(peer.name));
        // No picture row yet: nothing is stored locally before an upload.
        assertEquals(0, count(DataProvider.profilePicUri, "useremail = ?", peer.email));
        ShadowDialog.getLatestDialog().dismiss();

        // Ten bytes whose count is later compared with the stored file's length.
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9};
        // The upload and the status change go straight to the server endpoints, as the partner's
        // device would send them, Base64 with no line wraps.
        Jobs.post("upload_profile_pic_vol", "fromEmail", peer.email, "encoded_string",
                android.util.Base64.encodeToString(picture, android.util.Base64.NO_WRAP));
        Jobs.post("updateSubStatus", "email", peer.email, "sub_status", "Out hiking");
        shadowOf(chat).clickMenuItem(R.id.get_my_friend_Information_fr);
        Jobs.waitUntil(() -> dialogTexts().contains("Out hiking"));
        assertTrue(dialogTexts().contains(peer.name));
        // The expected path is rebuilt from the pictures directory and the hashCode of the email,
        // so a change in how the app names the file breaks this check.
        File stored = new File(chat.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "ProfilePic" + peer.email.hashCode() + ".jpg");
        assertEquals(picture.length, stored.length());
        assertEquals(1, count(DataProvider.profilePicUri, "useremail = ? AND picpath = ?", peer.email, stored.getAbsolutePath()));
    }

    // J55: image credits bought in the chat, two of them given to the partner; bulks that are not held are refused
    @Test
    public void creditsAreTransferredToThePartner() {
        ChatActivityFragment chat = startWithPeer();
        // Five credits are bought first, so giving two leaves three.
        buyFiveImages(chat);

        shadowOf(chat).clickMenuItem(R.id.action_unitTransfer);
        AlertDialog form = Jobs.latestAlert();
        ((EditText) form.findViewById(R.id.ed_ImageCredit)).setText("2");
        ((EditText) form.findViewById(R.id.ed_BulksAmount)).setText("3");
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        Jobs.waitUntil(() -> Jobs.alertMessage() != null && Jobs.alertMessage().contains(Jobs.text(R.string.successImgTransfer)));
        assertTrue(Jobs.alertMessage().contains(Jobs.text(R.string.failBulkTransfer)));
        // Worked numbers: 5 bought and 2 given leaves the partner with 2 and the user with 3,
        // while the partner's bulks stay at 0.
        assertEquals("2", credit(peer.email, "no_of_images_pp"));
        assertEquals("3", credit(Jobs.myEmail(), "no_of_images_pp"));
        assertEquals("0", credit(peer.email, "bulks"));
        String summary = Jobs.NICKNAME + " " + Jobs.text(R.string.transeferd) + " " + Jobs.text(R.string.imageP) + " " + Jobs.text(R.string.forYou);
        Jobs.waitUntil(() -> count(DataProvider.messagesUri, "message = ? AND msgstatus = 1", summary) == 1);
        assertEquals(List.of(summary), messages(stub.server, peer));
    }

    // J56: two backgrounds picked from the gallery in turn, a cancelled pick, then the background removed
    @Test
    public void chatBackgroundFromTheGalleryAndRemoved() throws Exception {
        ChatActivityFragment chat = startWithPeer();
        // picture writes a zero-filled file of the given size; the sizes 7, 9 and 11 tell the
        // stored copies apart.
        String first = pickBackground(chat, picture("beach.jpg", 7), Activity.RESULT_OK);
        assertEquals(7, new File(first).length());
        String second = pickBackground(chat, picture("forest.jpg", 9), Activity.RESULT_OK);
        // A second pick yields a new stored path rather than overwriting the first.
        assertNotEquals(first, second);
        assertEquals(9, new File(second).length());
        // A cancelled result leaves the preference at the second background.
        assertEquals(second, pickBackground(chat, picture("city.jpg", 11), Activity.RESULT_CANCELED));

        shadowOf(chat).clickMenuItem(R.id.menu_userroomactivity_Cancelbackground);
        // Removing the background writes N/A into the preference instead of deleting the key.
        assertEquals("N/A", Jobs.prefs("myBackgroundsSP").getString("RC_CA_BG_Image", null));
    }

    // J57: of two images sent, the one the partner reported is removed (row and file) when the chat opens again
    @Test
    public void reportedImagesAreRemovedWhenTheChatOpens() throws Exception {
        ChatActivityFragment chat = startWithPeer();
        buyFiveImages(chat);
        String kept = picture("kept.jpg", 5).getPath(), reported = picture("reported.jpg", 6).getPath();
        chat.sendImageMessage(kept);
        chat.sendImageMessage(reported);
        // A null array cast to String[] passes no selection args, instead of an empty varargs
        // array.
        Jobs.waitUntil(() -> count(DataProvider.messagesUri, "type = 3 AND msgstatus = 1", (String[]) null) == 2);

        // the partner's device stores the second image as its row 900 and reports it
        String rowId = rowId("type = 3 AND message = ?", reported), imageId = null;
        for (Map<String, String> push : stub.server.takePushes(peer.token))
            if (rowId.equals(push.get("outgoingID"))) imageId = push.get("message").substring("ANewImageOnWay.".length());
        assertNotNull(imageId);
        // These two posts act for the partner's device: they map the server's image id to its
        // message id 900, then report it with ID:900 in the name field and BAD_IMAGE as content.
        Jobs.post("storeDestMsgIDForImage", "orgID", imageId, "messageID", "900", "fromEmail", Jobs.myEmail());
        Jobs.post("reportthisperson", "orgEmail", peer.email, "email", Jobs.myEmail(), "orgName", "ID:900", "reportContent", "BAD_IMAGE");
        closeChat();

        // Opening the chat again is what triggers the removal; one image row must remain.
        openFromList(home, peer);
        Jobs.waitUntil(() -> count(DataProvider.messagesUri, "type = 3", (String[]) null) == 1);
        assertEquals(1, count(DataProvider.messagesUri, "type = 3 AND message = ?", kept));
        assertFalse(new File(reported).exists());
        assertTrue(new File(kept).exists());
    }

    // J74: four identical messages go out, the fifth goes to reCAPTCHA, which cannot answer here and closes the chat;
    // what an answer would reach (the verify path) is refused by Google's siteverify, and the app bans the user and closes
    @Test
    public void theFifthIdenticalMessageLeadsToTheBan() {
        ChatActivityFragment chat = startWithPeer();
        // The same text five times in a row; the wait shows that the fifth send closed the chat.
        for (int i = 0; i < 5; i++) send(chat, "Buy now");
        Jobs.waitUntil(chat::isFinishing);
        Jobs.toastShown(Jobs.text(R.string.errortimeout));
        Jobs.waitUntil(() -> count(DataProvider.messagesUri, "message = ? AND msgstatus = 1", "Buy now") == 4);
        // Four rows and four pushes show that the fifth message reached neither the table nor the
        // server.
        assertEquals(4, count(DataProvider.messagesUri, "message = ?", "Buy now"));
        assertEquals(4, messages(stub.server, peer).size());

        chat = openFromList(home, peer).get();
        // The reopened chat must stay open before the verify path runs.
        assertFalse(chat.isFinishing());
        // Calling verifyRecaptcha directly runs the verify path without a reCAPTCHA answer.
        chat.verifyRecaptcha("secret-of-the-test", "answer-token");
        Jobs.waitUntil(() -> bannedOnServer(Jobs.myEmail()));
        // The first ban row's blocker field names the reason.
        assertEquals("Repeatingmessages", serverRows(stub.server, "bans").get(0).get("blocker"));
        Jobs.waitUntil(chat::isFinishing);
    }

    // J40 and issue 17 item 1: the messages sent stay when the chat closes
    @Test
    public void sentMessagesSurviveClosingTheChat() {
        ChatActivityFragment chat = startWithPeer();
        send(chat, "First");
        send(chat, "Second");
        List<String> received = new ArrayList<>();
        // messages() takes the pushes on each call, so they are gathered into received across
        // polls; checking only the latest call would lose the earlier ones.
        Jobs.waitUntil(() -> {
            received.addAll(messages(stub.server, peer));
            return received.size() == 2;
        });
        Jobs.settle();
        closeChat();
        // The server copies are checked after closing; the local rows with msgstatus 1 must also
        // remain.
        assertTrue(received.containsAll(List.of("First", "Second")));
        assertEquals(2, count(DataProvider.messagesUri, "receiverEmail = ? AND type = 1 AND msgstatus = 1", peer.email));
    }

    // ---- helpers (ChatOpeningRulesTest uses them too)

    private ActivityController<ChatActivityFragment> chat;

    /** The partner signs up, then the app's user; the chat opens from the online list. */
    private ChatActivityFragment startWithPeer() {
        // The partner signs up before home is built, so they can be found in the online list.
        peer = Jobs.Peer.signUp("Dana", "Female", "30");
        home = Jobs.home();
        chat = openFromList(home, peer);
        // Draining the partner's pushes here means later messages() calls see only what the test
        // caused.
        messages(stub.server, peer);
        return chat.get();
    }

    /**
     * Closes the controller kept by startWithPeer; a chat opened any other way needs the static
     * overload.
     */
    private void closeChat() {
        closeChat(chat);
    }

    /** Taps the partner's row of the home screen's online list, and opens the chat that the tap started. */
    static ActivityController<ChatActivityFragment> openFromList(ActivityController<MainActivity2> home, Jobs.Peer peer) {
        RecyclerView list = home.get().findViewById(R.id.RecycleView_mainchatist);
        // The row may not be bound yet, so the wait needs both an adapter position and a bound
        // view holder before the click.
        Jobs.waitUntil(() -> row(list, peer) >= 0 && list.findViewHolderForAdapterPosition(row(list, peer)) != null);
        list.findViewHolderForAdapterPosition(row(list, peer)).itemView.performClick();
        // The intent that Jobs.nextStarted gives for the home screen is built into the chat
        // activity and taken through setup.
        ActivityController<ChatActivityFragment> chat = Robolectric.buildActivity(ChatActivityFragment.class,
                Jobs.nextStarted(home.get(), ChatActivityFragment.class)).setup();
        // behind the screen's repeat of the Play Store check
        Jobs.dismissPlayStoreAlert();
        // The field is set after setup, so it affects only what the chat does from here on.
        chat.get().isPlayStoreBuild = true;
        Jobs.settle();
        return chat;
    }

    private static int row(RecyclerView list, Jobs.Peer peer) {
        ChatListAdapter adapter = (ChatListAdapter) list.getAdapter();
        // A linear search of the adapter's items; items that are not ChatUser are skipped, and a
        // missing adapter or partner gives -1, which keeps the caller's wait going.
        for (int i = 0; adapter != null && i < adapter.items.size(); i++) {
            Object item = adapter.items.get(i);
            if (item instanceof ChatUser && peer.email.equals(((ChatUser) item).getEmail())) return i;
        }
        return -1;
    }

    static void closeChat(ActivityController<ChatActivityFragment> chat) {
        // Runs pause, stop and destroy in order, as leaving the screen would, then settles.
        chat.pause().stop().destroy();
        Jobs.settle();
    }

    /** Types the text and taps send. */
    static void send(ChatActivityFragment chat, String text) {
        ((EditText) chat.findViewById(R.id.msg_edit_fr)).setText(text);
        // The test settles after every send, so consecutive sends are processed one by one.
        chat.findViewById(R.id.send_btn_fr).performClick();
        Jobs.settle();
    }

    /** The partner's device sends a private text to the app's user, as the app does; gives the server's reply. */
    private String peerSays(Jobs.Peer p, String text, String outgoingId) {
        // Returns the reply of send_chat_message, such as success or blocked in the block test.
        // The gender and age fields are fixed and do not follow the peer.
        return Jobs.post("send_chat_message", "fromEmail", p.email, "toEmail", Jobs.myEmail(), "destRegID", Jobs.myToken(),
                "msg", text, "callerName", p.name, "callerGender", "Female", "callerAge", "30", "callerRegID", p.token,
                "callerAvatar", "0", "outgoingID", outgoingId, "textColor", "#000000", "rank", "0", "activitylevel", "0",
                "deviceid", p.deviceId, "packageName", "com.jalvalin.randomneighborchatEnglish");
    }

    /** Five private image credits bought in the chat: the path behind Play Billing (testing.md). */
    private void buyFiveImages(ChatActivityFragment chat) {
        // The token is marked paid before verifyPurchase. The alert text signals success, and the
        // credit check confirms 5.
        stub.server.setPaid("images-token");
        chat.verifyPurchase(Jobs.purchase("five_private_images_en", "images-token"));
        String bought = Jobs.text(R.string.success_add_Five_Imgs_dialog);
        Jobs.waitUntil(() -> bought.equals(Jobs.alertMessage()));
        Jobs.dismiss(Jobs.latestAlert());
        assertEquals("5", credit(Jobs.myEmail(), "no_of_images_pp"));
    }

    private void report(ChatActivityFragment chat, String text, int button) {
        shadowOf(chat).clickMenuItem(R.id.action_report_fr);
        ((EditText) shadowOf(Jobs.latestAlert()).getView()).setText(text);
        Jobs.tapAlertButton(button);
        Jobs.settle();
    }

    /** Picks the file as the gallery answer to the background menu; gives the stored background. */
    private String pickBackground(ChatActivityFragment chat, File file, int result) {
        shadowOf(chat).clickMenuItem(R.id.menu_userroomactivity_changebackground);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(6991, pick.requestCode);
        // The request code and the ACTION_PICK inside the chooser's EXTRA_INTENT show that the
        // gallery chooser started.
        assertEquals(Intent.ACTION_PICK, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The result carries the file Uri even when cancelled; idling lets the app handle it
        // before the preference is read.
        shadowOf(chat).receiveResult(pick.intent, result, new Intent().setData(Uri.fromFile(file)));
        Jobs.idle();
        return Jobs.prefs("myBackgroundsSP").getString("RC_CA_BG_Image", null);
    }

    private static File picture(String name, int size) throws Exception {
        // A zero-filled file of exactly size bytes in the app's cache; the tests compare only
        // lengths.
        File f = new File(Jobs.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return f;
    }

    /** The messages of the pushes that the server keeps for the user. */
    static List<String> messages(StubServer server, Jobs.Peer p) {
        List<String> l = new ArrayList<>();
        // The caller gets the message field of each push taken for the partner's token.
        for (Map<String, String> push : server.takePushes(p.token)) l.add(push.get("message"));
        return l;
    }

    private static String credit(String email, String type) {
        // The server's raw reply text, compared as a string such as "5".
        return Jobs.post("getCredit", "sub_email", email, "credit_type", type);
    }

    private static Map<String, String> userOnServer(Jobs.Peer p) {
        try {
            org.json.JSONObject u = new org.json.JSONObject(Jobs.post("getUpdatedSubInfoVol", "email", p.email));
            return Map.of("activitylevel", u.getString("activitylevel"));
        } catch (org.json.JSONException e) {
            // A malformed JSON reply becomes an AssertionError, so the test fails instead of
            // passing on bad data.
            throw new AssertionError(e);
        }
    }

    static boolean bannedOnServer(String email) {
        // The quotes around the email keep a longer address that contains it from matching.
        return Jobs.post("getblockedmembersdevidratMod").contains("\"" + email + "\"");
    }

    /** Rows of a table of the stand-in server that no endpoint reads back (reports, notify requests, bans). */
    @SuppressWarnings("unchecked")
    static List<Map<String, String>> serverRows(StubServer server, String table) {
        try {
            // The private tables field is read by reflection, since no endpoint returns these
            // rows.
            Field tables = StubServer.class.getDeclaredField("tables");
            tables.setAccessible(true);
            // The copy is made while holding the server object's lock, and a missing table gives
            // an empty list, so callers can poll before the first row exists.
            synchronized (server) {
                List<Map<String, String>> rows = ((Map<String, List<Map<String, String>>>) tables.get(server)).get(table);
                return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the dialog showing last. */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog counts; a dismissed latest dialog gives an empty list, so waits
        // keep polling.
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        // This is a depth-first walk that also collects TextView subclasses such as EditText and
        // Button.
        if (v instanceof TextView) texts.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }

    private static String rowId(String where, String... args) {
        try (Cursor c = Jobs.app().getContentResolver().query(DataProvider.messagesUri, new String[]{"_id"}, where, args, null)) {
            // Fails the test when no row matches; otherwise the first match's _id is returned as a
            // string.
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    static int count(Uri uri, String where, String... args) {
        // A null where counts every row of the table, as the favourites total does.
        try (Cursor c = Jobs.app().getContentResolver().query(uri, null, where, args, null)) {
            return c.getCount();
        }
    }
}
