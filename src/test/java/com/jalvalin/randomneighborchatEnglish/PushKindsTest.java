/*
 * Covers each kind of push the app handles, one test per kind, with peers acting through
 * PushJobsTest's helpers against the server from StubServerRule. A typical test posts as a peer,
 * delivers the queued pushes with Jobs.deliverPushes, then checks provider rows, the media files
 * written, notifications, toasts, whether screens finish, and the receipts queued for the peer's
 * token. Settings are changed through the real settings screen by setting and chooseColour. Paid
 * features are bought first through buys, so the server accepts media, room images and broadcasts.
 */
package com.jalvalin.randomneighborchatEnglish;

import static com.jalvalin.randomneighborchatEnglish.PushJobsTest.as;
import static com.jalvalin.randomneighborchatEnglish.PushJobsTest.buys;
import static com.jalvalin.randomneighborchatEnglish.PushJobsTest.createPost;
import static com.jalvalin.randomneighborchatEnglish.PushJobsTest.createUserRoom;
import static com.jalvalin.randomneighborchatEnglish.PushJobsTest.notifications;
import static com.jalvalin.randomneighborchatEnglish.PushJobsTest.openChat;
import static com.jalvalin.randomneighborchatEnglish.PushJobsTest.openMainRoom;
import static com.jalvalin.randomneighborchatEnglish.PushJobsTest.openPost;
import static com.jalvalin.randomneighborchatEnglish.PushJobsTest.openUserRoom;
import static com.jalvalin.randomneighborchatEnglish.PushJobsTest.pushesTo;
import static com.jalvalin.randomneighborchatEnglish.PushJobsTest.rows;
import static com.jalvalin.randomneighborchatEnglish.PushJobsTest.sendText;
import static com.jalvalin.randomneighborchatEnglish.PushJobsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;

import androidx.fragment.app.Fragment;
import androidx.preference.TwoStatePreference;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import unnamed.UserInfo;

/** J87 by kind: media, rooms, posts, receipts, kicks, blocks and bans, as other users cause them on the server. */
@RunWith(RobolectricTestRunner.class)
public class PushKindsTest {

    /**
     * A fresh server for each test, shared with the PushJobsTest helpers through stub.server.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /** Turns a setting on or off on the settings screen, as the user taps its row. */
    static void setting(String key, boolean on) {
        // The screen is built, used and then destroyed, so no settings activity stays open during
        // the rest of the test.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The settings fragment is looked up in android.R.id.content.
        SettingsFragment screen = (SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        TwoStatePreference row = screen.findPreference(key);
        // Clicks only when the row differs from the wanted state, so asking twice for the same
        // value leaves it unchanged.
        if (row.isChecked() != on) row.performClick();
        settings.pause().stop().destroy();
    }

    private void buysCredits(Jobs.Peer peer, String product, String creditType) {
        // Buys product and adds five credits of creditType, using the purchase JSON as
        // originalJson; the paid media endpoints are posted to only after this.
        Jobs.post("AddVids", "sub_email", peer.email, "credit_type", creditType, "NoOfCredit", "5", "originalJson", buys(stub.server, peer, product));
    }

    private static String sendMedia(Jobs.Peer peer, String endpoint, String kind, byte[] data, String outgoingId) {
        // kind fills both msg and the file-name key: for example, kind video gives msg video and
        // video_name clip.
        return as(peer, endpoint, "toEmail", Jobs.myEmail(), "destRegID", Jobs.myToken(), "msg", kind,
                "encoded_string", Base64.getEncoder().encodeToString(data), kind + "_name", "clip", "outgoingID", outgoingId);
    }

    private static List<Map<String, String>> messagesOfType(DataProvider.MessageType type) {
        // Types are stored as ordinals, so the enum is turned into its number as text for the
        // selection.
        return rows(DataProvider.messagesUri, "type = ?", String.valueOf(type.ordinal()));
    }

    private static void assertFile(byte[] expected, String path) throws Exception {
        // A media row's message is a file path; the file's bytes must equal the bytes that were
        // sent.
        assertArrayEquals(expected, Files.readAllBytes(new File(path).toPath()));
    }

    // J87 media: image, video and audio are fetched, stored and receipted; a video is not fetched while its setting is off
    @Test
    public void mediaPushesAreFetchedUnlessTheirReceiveSettingIsOff() throws Exception {
        // The home screen must be up before pushes are delivered.
        Jobs.home();
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        // Image and video credits are bought; no credit is bought for audio.
        buysCredits(ann, "five_private_images_en", "no_of_images_pp");
        buysCredits(ann, "five_private_videos_en", "no_of_video_pp");
        byte[] image = {(byte) 0xff, (byte) 0xd8, 1, 2, 3}, video = {0, 0, 0, 24, 'f', 't', 'y', 'p'}, audio = {'#', '!', 'A', 'M', 'R'};
        // Video receive is turned off before any push arrives, so the first video is not fetched.
        setting(SettingsActivity.receiveVideoKey, false);

        assertTrue(sendMedia(ann, "image_upload_paid_volM", "image", image, "21").contains("success"));
        assertTrue(sendMedia(ann, "video_upload_paid_volM", "video", video, "22").contains("success"));
        assertTrue(sendMedia(ann, "audio_upload_volM", "audio", audio, "23").contains("success"));
        // All three pushes reach the app; only the image and audio are then fetched.
        assertEquals(3, Jobs.deliverPushes(stub.server));
        Jobs.settle(); // the fetches, and what their answers send
        List<Map<String, String>> receipts = stub.server.takePushes(ann.token);
        // Receipts are sorted because fetches are not ordered; 22 gets none while video receive is
        // off.
        assertEquals(List.of("21", "23"), receipts.stream().map(r -> r.get("messageID")).sorted().toList());

        Map<String, String> imageRow = messagesOfType(DataProvider.MessageType.INCOMINGImage).get(0);
        assertEquals(ann.email, imageRow.get("senderEmail"));
        assertEquals("21", imageRow.get("incomingmsgid"));
        assertFile(image, imageRow.get("message"));
        assertFile(audio, messagesOfType(DataProvider.MessageType.INCOMINGAudio).get(0).get("message"));
        // No video row exists, because the video was never fetched.
        assertTrue(messagesOfType(DataProvider.MessageType.INCOMINGVIDEO).isEmpty());

        // With video receive back on, a new video with id 24 is fetched.
        setting(SettingsActivity.receiveVideoKey, true);
        assertTrue(sendMedia(ann, "video_upload_paid_volM", "video", video, "24").contains("success"));
        assertEquals(1, Jobs.deliverPushes(stub.server));
        // Waits because the row appears only after the fetch completes.
        Jobs.waitUntil(() -> messagesOfType(DataProvider.MessageType.INCOMINGVIDEO).size() == 1);
        Map<String, String> videoRow = messagesOfType(DataProvider.MessageType.INCOMINGVIDEO).get(0);
        // The stored path ends in .mp4.
        assertTrue(videoRow.get("message").endsWith(".mp4"));
        assertFile(video, videoRow.get("message"));
        assertEquals("24", pushesTo(stub.server, ann.token, 1).get(0).get("messageID"));
        // The last notification is the video's, and its text is the recVideoPrmpt string rather
        // than the message.
        Notification last = notifications().get(notifications().size() - 1);
        assertEquals(Jobs.text(R.string.recVideoPrmpt), String.valueOf(last.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /**
     * Shared by sendRoomMedia and assertMedia, so each stored room file can be matched to the
     * bytes that were sent.
     */
    private static final byte[] IMAGE = {(byte) 0xff, (byte) 0xd8, 4, 5}, AUDIO = {'#', '!', 'A', 'M', 'R', 1};

    /** A peer's image or audio clip to a room, as its room screen uploads it. */
    private static void sendRoomMedia(Jobs.Peer peer, String endpoint, String room, String kind, byte[] data, String... more) {
        // Room media are addressed with toRoom instead of toEmail, and image_name is sent for
        // audio too.
        List<String> form = new ArrayList<>(List.of("toRoom", room, "msg", kind, "image_name", "clip",
                "encoded_string", Base64.getEncoder().encodeToString(data)));
        form.addAll(List.of(more));
        // More pairs, such as fileMediaType, are appended after the room fields.
        String reply = as(peer, endpoint, form.toArray(new String[0]));
        assertTrue(reply, reply.contains("success"));
    }

    /** The two room rows fetched for sendRoomMedia's image and audio, in either order: their files hold what was sent. */
    private static void assertMedia(List<Map<String, String>> fetched) throws Exception {
        for (Map<String, String> row : fetched) {
            // The row's type picks the expected bytes, so the image and audio rows may come in
            // either order; any other type fails.
            boolean image = row.get("type").equals(String.valueOf(DataProvider.MessageType.INCOMINGImage.ordinal()));
            assertTrue(image || row.get("type").equals(String.valueOf(DataProvider.MessageType.INCOMINGAudio.ordinal())));
            assertFile(image ? IMAGE : AUDIO, row.get("message"));
        }
        // Exactly two rows are expected, and this check makes sure they are not both image or both
        // audio.
        assertFalse(fetched.get(0).get("type").equals(fetched.get(1).get("type")));
    }

    private static String text(Notification n) {
        // String.valueOf keeps a null text from failing here, so the comparison reports it
        // instead.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    // J87 public room: text, reply, emoji, image and audio are stored; notified only while away, not with room notifications off
    @Test
    public void publicRoomMessagesNotifyOnlyWhileAway() throws Exception {
        ActivityController<MainActivity2> home = Jobs.home();
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        // Ann enters room 1, so the server relays the room's messages to its members.
        Jobs.post("enter_room_dev", "regId", ann.token, "email", ann.email, "roomid", "1", "deviceid", ann.deviceId);
        ActivityController<RoomActivity> room = openMainRoom(home.get());
        room.get().autoScrollSwitch.performClick(); // auto-scroll off

        as(ann, "sendtoroom", "roomid", "1", "msg", "Hi all");
        as(ann, "sendtoroomreply", "roomid", "1", "msg", "Me too", "sendernamereply", "Bob", "sendertextreply", "Who is new?");
        as(ann, "emosendtoroom", "roomid", "1", "emo", "3");
        as(ann, "sendtoroom", "roomid", "1", "msg", "From elsewhere", "packageName", "com.example.other"); // dropped
        // Room images need Ann authorized for room 1 and room-image credits; audio needs its own
        // credits.
        stub.server.authorizeRoomImages("1", ann.email);
        buysCredits(ann, "credit_five_roomimages_en", "no_of_images_room");
        buysCredits(ann, "credit_five_roomaudio_en", "no_of_audio_room");
        sendRoomMedia(ann, "image_upload_room_auth_only", "1", "image", IMAGE);
        sendRoomMedia(ann, "audio_upload_room_volM", "1", "audio", AUDIO);
        // Six pushes arrive, the other-package one included, but only five rows are stored.
        assertEquals(6, Jobs.deliverPushes(stub.server));
        // Waits for the two media rows, which appear only after their fetches.
        Jobs.waitUntil(() -> rows(DataProvider.roomMessagesUri, "roomid = ?", "1").size() == 5);
        List<Map<String, String>> stored = rows(DataProvider.roomMessagesUri, "roomid = ?", "1");
        assertEquals(List.of("Hi all", "Me too", "3"), stored.stream().limit(3).map(r -> r.get("message")).toList());
        // Text, reply and emoji are stored with type codes 0, 10 and 6, in posting order.
        assertEquals(List.of("0", "10", "6"), stored.stream().limit(3).map(r -> r.get("type")).toList());
        // The two media rows follow the three texts, in either order.
        assertMedia(stored.subList(3, 5));
        assertEquals("Bob", stored.get(1).get("replySenderName"));
        assertEquals("Who is new?", stored.get(1).get("replySenderText"));
        assertEquals("Ann", stored.get(0).get("name"));
        assertEquals(ann.token, stored.get(0).get("gcm_regid"));
        // No notification is shown while the room is open.
        assertTrue(notifications().isEmpty());

        room.pause().stop().destroy(); // away; keep-login is on, so the server still relays
        as(ann, "sendtoroom", "roomid", "1", "msg", "Anyone here?");
        assertEquals(1, Jobs.deliverPushes(stub.server));
        assertEquals(1, notifications().size());
        // The title is the room's name, and the text is the sender's name plus the message: "Ann:
        // Anyone here?".
        assertEquals(Jobs.text(R.string.roomname_main), notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann: Anyone here?", text(notifications().get(0)));

        // With room notifications off, the message is still stored as the seventh row, and no
        // notification is added beyond the earlier one.
        setting(SettingsActivity.roomNotificationsKey, false);
        as(ann, "sendtoroom", "roomid", "1", "msg", "Hello?");
        assertEquals(1, Jobs.deliverPushes(stub.server));
        assertEquals(7, rows(DataProvider.roomMessagesUri, "roomid = ?", "1").size());
        assertEquals("Ann: Anyone here?", text(notifications().get(0)));
        assertEquals(1, notifications().size());
        // Back in the room, its notification is cleared.
        openMainRoom(home.get()); // back inside: its notification is cleared
        assertTrue(notifications().isEmpty());
    }

    // J87 user room: text, reply, emoji, image and audio are stored; notified only while away, not with room notifications off
    @Test
    public void userRoomMessagesNotifyOnlyWhileAway() throws Exception {
        ActivityController<MainActivity2> home = Jobs.home();
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        // The id is the "500" that createUserRoom returns.
        String id = createUserRoom(ann, "Night owls");
        ActivityController<RoomActivityUser> room = openUserRoom(home.get(), id, "Night owls");

        as(ann, "user_sendtoroom", "roomid", id, "msg", "Hi owls");
        as(ann, "user_sendtoroomreply", "roomid", id, "msg", "Sure", "sendernamereply", "Sam", "sendertextreply", "Late?");
        as(ann, "emouser_sendtoroom", "roomid", id, "emo", "2");
        buysCredits(ann, "credit_five_roomaudio_en", "no_of_audio_room"); // the owner may send images
        // The user-room image upload also names its media type, jpg.
        sendRoomMedia(ann, "user_image_upload_room_auth_only", id, "image", IMAGE, "fileMediaType", "jpg");
        sendRoomMedia(ann, "user_aud_upload_room_volM", id, "audio", AUDIO);
        // Five pushes, one per message, all from Ann.
        assertEquals(5, Jobs.deliverPushes(stub.server));
        Jobs.waitUntil(() -> rows(DataProvider.roomMessagesUri, "roomid = ?", id).size() == 5);
        List<Map<String, String>> stored = rows(DataProvider.roomMessagesUri, "roomid = ?", id);
        assertEquals(List.of("Hi owls", "Sure", "2"), stored.stream().limit(3).map(r -> r.get("message")).toList());
        assertEquals(List.of("0", "10", "6"), stored.stream().limit(3).map(r -> r.get("type")).toList());
        assertEquals("Late?", stored.get(1).get("replySenderText"));
        assertMedia(stored.subList(3, 5));
        // The room's message list fragment, looked up by its container id.
        MessagesFragmentRoomUser list = (MessagesFragmentRoomUser) room.get().getSupportFragmentManager()
                .findFragmentById(R.id.msg_list_fr_room_user);
        Jobs.waitUntil(() -> list.getListView().getAdapter().getCount() == 5); // the room's list shows them
        assertTrue(notifications().isEmpty());

        // Pausing alone is enough for the room to count as away here.
        room.pause(); // away: another screen over the room
        as(ann, "user_sendtoroom", "roomid", id, "msg", "Still up?");
        assertEquals(1, Jobs.deliverPushes(stub.server));
        assertEquals(1, notifications().size());
        assertEquals("Night owls", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann: Still up?", text(notifications().get(0)));

        setting(SettingsActivity.roomNotificationsKey, false);
        as(ann, "user_sendtoroom", "roomid", id, "msg", "Hello?");
        assertEquals(1, Jobs.deliverPushes(stub.server));
        // The seventh row shows the message was stored even with room notifications off.
        assertEquals(7, rows(DataProvider.roomMessagesUri, "roomid = ?", id).size());
        // Still only the earlier notification.
        assertEquals(1, notifications().size());
    }

    // J87 posts: text, emoji and audio comments (each with its own post id key) are stored under the post; notified only while away
    @Test
    public void postCommentsAreStoredUnderTheirPostAndNotifiedWhileAway() throws Exception {
        ActivityController<MainActivity2> home = Jobs.home();
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        // The post is bought and created by Ann before its screen opens.
        String post = createPost(stub.server, ann, "Lake");
        ActivityController<PostActivity> screen = openPost(home.get(), post, ann, "Lake");
        byte[] audio = {'#', '!', 'A', 'M', 'R', 7};

        as(ann, "user_sendtopost", "postid", post, "msg", "Nice lake");
        as(ann, "emouser_sendtopost", "postid", post, "emo", "4");
        // The audio file name is myTest.3gpp, and the audio is sent as base64 text in
        // encoded_string.
        as(ann, "user_aud_upload_post", "postID", post, "msg", "audio", "image_name", "myTest.3gpp",
                "encoded_string", Base64.getEncoder().encodeToString(audio));
        assertEquals(3, Jobs.deliverPushes(stub.server));
        // Comments are stored in postMessagesUri, keyed by a column named roomid that holds the
        // post id.
        Jobs.waitUntil(() -> rows(DataProvider.postMessagesUri, "roomid = ?", post).size() == 3);
        List<Map<String, String>> stored = rows(DataProvider.postMessagesUri, "roomid = ?", post);
        // Text, emoji and audio are stored as types 0, 6 and 4.
        assertEquals(List.of("0", "6", "4"), stored.stream().map(r -> r.get("type")).toList());
        assertEquals("Nice lake", stored.get(0).get("message"));
        // The emoji stores its code as the message, while the audio stores a file path.
        assertEquals("4", stored.get(1).get("message"));
        assertFile(audio, stored.get(2).get("message"));
        assertEquals(ann.email, stored.get(2).get("senderEmail"));
        // Nothing is notified while the post screen is open.
        assertTrue(notifications().isEmpty());

        screen.pause().stop().destroy(); // away; keep-login is on, so the server still relays
        as(ann, "user_sendtopost", "postid", post, "msg", "Anyone?");
        assertEquals(1, Jobs.deliverPushes(stub.server));
        assertEquals(1, notifications().size());
        // The title is the post's name, and the text is the sender's name plus the comment.
        assertEquals("Lake", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann: Anyone?", text(notifications().get(0)));
    }

    private static List<String> statusesTo(Jobs.Peer peer) {
        // Statuses of the messages the user sent to peer, in insertion order.
        return rows(DataProvider.messagesUri, "receiverEmail = ?", peer.email).stream().map(r -> r.get("msgstatus")).toList();
    }

    // J87 receipts: delivery and read receipts raise the status of sent messages and never lower it; answers that come
    // while the chat is open (text, reply, emoji) are receipted delivered and read
    @Test
    public void receiptsRaiseTheStatusOfSentMessages() {
        ActivityController<MainActivity2> home = Jobs.home();
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        ActivityController<ChatActivityFragment> chat = openChat(home.get(), ann);
        type(chat, "Hi Ann");
        type(chat, "How are you?");
        // The two pushes to Ann carry the app's own outgoing ids, which the receipts below name.
        List<Map<String, String>> toAnn = pushesTo(stub.server, ann.token, 2);
        String first = toAnn.get(0).get("outgoingID"), second = toAnn.get(1).get("outgoingID");
        // Waits until both sent messages reach status 1 before any receipt is posted.
        Jobs.waitUntil(() -> statusesTo(ann).equals(List.of("1", "1")));

        // Ann's app has them and reports them delivered
        Jobs.post("updateMessageStatus", "messageID", first, "messageStatus", "2", "regid", Jobs.myToken());
        Jobs.post("updateMessageStatus", "messageID", second, "messageStatus", "2", "regid", Jobs.myToken());
        // Each receipt reaches the app as one push.
        assertEquals(2, Jobs.deliverPushes(stub.server));
        assertEquals(List.of("2", "2"), statusesTo(ann));
        // Ann reads both; a late delivery receipt does not lower them
        Jobs.post("update_pending_messages_read", "pendingMessages", "('" + first + "','" + second + "')", "msgStatus", "3",
                "sourceEmail", ann.email, "destRegID", Jobs.myToken());
        // The read post lists both ids in quoted, parenthesized form, such as ('a','b'); the
        // delivery receipt posted after it must leave both messages at status 3.
        Jobs.post("updateMessageStatus", "messageID", first, "messageStatus", "2", "regid", Jobs.myToken());
        assertEquals(2, Jobs.deliverPushes(stub.server));
        // Two pushes again, and both statuses stay at 3.
        assertEquals(List.of("3", "3"), statusesTo(ann));

        // Ann's answers (a text, a reply, an emoji) come while the chat is open: delivered and read; the history lists her
        HistoryContactsFragment history = null;
        // Finds the history fragment among the home screen's fragments; if several match, the last
        // one wins.
        for (Fragment f : home.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof HistoryContactsFragment) history = (HistoryContactsFragment) f;
        }
        // The history is empty before Ann answers.
        assertTrue(history.contacts.isEmpty());
        sendText(ann, "Fine, thanks", "31");
        as(ann, "send_chat_message_reply", "toEmail", Jobs.myEmail(), "destRegID", Jobs.myToken(), "msg", "And you?",
                "sendernamereply", "Sam", "sendertextreply", "How are you?", "outgoingID", "32");
        as(ann, "send_emo_pp", "toEmail", Jobs.myEmail(), "destRegID", Jobs.myToken(), "emotype", "5", "outgoingID", "33");
        // Three answers, three pushes.
        assertEquals(3, Jobs.deliverPushes(stub.server));
        // Ann is listed in the history once her answers arrive.
        assertEquals(ann.email, ((UserInfo) history.contacts.get(0)).getEmail());
        List<Map<String, String>> answers = rows(DataProvider.messagesUri, "senderEmail = ?", ann.email);
        assertEquals(List.of("Fine, thanks", "And you?", "5"), answers.stream().map(r -> r.get("message")).toList());
        // The same 0, 10 and 6 type codes as the room messages.
        assertEquals(List.of("0", "10", "6"), answers.stream().map(r -> r.get("type")).toList());
        assertEquals("How are you?", answers.get(1).get("replySenderText"));
        // Each answer gets two receipts, 2 and 3, because the chat is open; they are joined as
        // message, id and status, then sorted to ignore arrival order, for example
        // MESSAGESTATUS.31:2.
        List<String> receipts = pushesTo(stub.server, ann.token, 6).stream()
                .map(r -> r.get("message") + r.get("messageID") + ":" + r.get("messageStatus")).sorted().toList();
        assertEquals(List.of("MESSAGESTATUS.31:2", "MESSAGESTATUS.31:3", "MESSAGESTATUS.32:2", "MESSAGESTATUS.32:3",
                "MESSAGESTATUS.33:2", "MESSAGESTATUS.33:3"), receipts);
    }

    /** Chooses the chat text colour on the settings screen, as its colour picker hands it over. */
    static void chooseColour(int colour) {
        // The picker's onColorSelected is called directly with dialog id 0, as if the user picked
        // colour.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsFragment screen = (SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((ColorPreferenceCompat) screen.findPreference(SettingsActivity.chatTextColorKey)).onColorSelected(0, colour);
        settings.pause().stop().destroy();
    }

    // J87 broadcasts: the user's broadcast, acknowledged by its receiver, is kept as sent to them in the user's colour;
    // a broadcast received is stored and acknowledged
    @Test
    public void broadcastsAreAcknowledgedBothWays() {
        ActivityController<MainActivity2> home = Jobs.home();
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        chooseColour(0xff0000ff); // blue: "#0000ff", six digits
        stub.server.setPaid("bulk-token"); // ten bulks bought through Play Billing
        // The home screen verifies a Play Billing purchase for the paid token, then getBulks is
        // polled until the server counts ten.
        home.get().verifyPurchase(Jobs.purchase("ten_bulks_v_one_en", "bulk-token"));
        Jobs.waitUntil(() -> "10".equals(Jobs.post("getBulks", "sub_email", Jobs.myEmail())));
        // Page 0 of the view pager is found by the tag that FragmentPagerAdapter gives its
        // fragments.
        MainChatListFragment list = (MainChatListFragment) home.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        list.broadcastButton.performClick();
        // Waits for both the input field and the dialog holding it.
        Jobs.waitUntil(() -> list.broadcastInput != null && Jobs.latestAlert().isShowing());
        list.broadcastInput.setText("Party at nine");
        // Tapping the positive button sends the broadcast to Ann.
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        Map<String, String> received = pushesTo(stub.server, ann.token, 1).get(0);
        assertEquals("BROADCASTMSG.Party at nine", received.get("message"));

        // Ann's app acknowledges with the broadcastID it received; the push back marks the user's
        // stored copy with status 4.
        Jobs.post("updateBroadcastStatus", "broadcastID", received.get("broadcastID"), "regid", Jobs.myToken(), "destEmail", ann.email);
        assertEquals(1, Jobs.deliverPushes(stub.server));
        List<Map<String, String>> sent = rows(DataProvider.messagesUri, "receiverEmail = ?", ann.email);
        assertEquals(1, sent.size());
        assertEquals("Party at nine", sent.get(0).get("message"));
        assertEquals("4", sent.get(0).get("msgstatus"));
        // The colour is stored as six hex digits.
        assertEquals("#0000ff", sent.get(0).get("textColor"));

        // Ann's broadcast comes while the user chats with Bob
        ActivityController<ChatActivityFragment> chat = openChat(home.get(), Jobs.Peer.signUp("Bob", "Male", "40"));
        // Ann needs bulks of her own before she can broadcast.
        Jobs.post("AddBulks", "sub_email", ann.email, "NoOfBulks", "10", "originalJson", buys(stub.server, ann, "ten_bulks_v_one_en"));
        // Its packageName differs from PACKAGE, yet the app stores the broadcast.
        as(ann, "broadcastWithID_volM", "msg", "Hello everyone", "toCategory", "0", "broadcastID", "77",
                "packageName", "com.demo.randomneighborchatEnglish");
        assertEquals(1, Jobs.deliverPushes(stub.server));
        // A toast names Ann as the sender, and the open chat with Bob is not closed.
        Jobs.toastShown(Jobs.text(R.string.CA_NewMessageFrom) + ":Ann");
        assertFalse(chat.get().isFinishing());
        List<Map<String, String>> got = rows(DataProvider.messagesUri, "senderEmail = ?", ann.email);
        assertEquals("Hello everyone", got.get(0).get("message"));
        // Stored with incomingmsgreadflag 1 and listed as a new message from Ann.
        assertEquals("1", got.get(0).get("incomingmsgreadflag"));
        assertEquals(ann.email, rows(DataProvider.myNewMessagesUri, null).get(0).get("email"));
        // The app acknowledges by pushing UPDATEBROADCASTSTATUS with the broadcast's id and the
        // user's email.
        Map<String, String> ack = pushesTo(stub.server, ann.token, 1).get(0);
        assertEquals("UPDATEBROADCASTSTATUS.", ack.get("message"));
        assertEquals("77", ack.get("broadcastID"));
        assertEquals(Jobs.myEmail(), ack.get("destEmail"));
    }

    private static String roomStatus(android.net.Uri table, String roomId) {
        // The blockstatus of the first row for the room, as text.
        return rows(table, "roomid = ?", roomId).get(0).get("blockstatus");
    }

    // J87 kicks and room blocks: the open room or user room closes when the push names it; unblocks are told on the home screen
    @Test
    public void kicksAndRoomBlocksCloseTheOpenRoom() {
        ActivityController<MainActivity2> home = Jobs.home();
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        // Ann is made admin of room 1, so she may kick and block there.
        stub.server.addRoomAdmin("1", ann.email);
        String userRoom = createUserRoom(ann, "Night owls");
        // The user's device id is read from myPref for the block forms.
        String me = Jobs.myEmail(), token = Jobs.myToken(), device = Jobs.prefs("myPref").getString("deviceid", null);

        ActivityController<RoomActivity> room = openMainRoom(home.get());
        // a kick from another room is told, and this room stays open
        String main = Jobs.text(R.string.roomname_main), clean = Jobs.text(R.string.roomname_clean);
        // A kick from room 3 while room 1 is open only shows a toast.
        Jobs.post("kick_room_member", "email", me, "roomid", "3", "regid", token, "roomownername", "Ann", "roomname", clean);
        assertEquals(1, Jobs.deliverPushes(stub.server));
        Jobs.toastShown("Ann " + Jobs.text(R.string.kickedYou) + " " + clean + ". " + Jobs.text(R.string.pleaseKeepPolite));
        assertFalse(room.get().isFinishing());
        // A kick from room 1 finishes the open room.
        Jobs.post("kick_room_member", "email", me, "roomid", "1", "regid", token, "roomownername", "Ann", "roomname", main);
        assertEquals(1, Jobs.deliverPushes(stub.server));
        assertTrue(room.get().isFinishing());
        room.pause().stop().destroy();

        room = openMainRoom(home.get());
        // The block form lacks only its last value: concat adds "1" to block or "0" to unblock, so
        // one array serves both.
        String[] block = {"email", me, "roomid", "1", "regid", token, "blockeremail", ann.email, "blockeddevice", device,
                "roomname", main, "roomownername", "Ann", "blockstatus"};
        Jobs.post("block_room_member_dev_Mod", concat(block, "1"));
        assertEquals(1, Jobs.deliverPushes(stub.server));
        assertTrue(room.get().isFinishing());
        Jobs.toastShown("Ann " + Jobs.text(R.string.blockedYou) + " " + main + ".");
        // The block is kept in blockersRoomsUri with status 1, then set to 0 by the unblock.
        assertEquals("1", roomStatus(DataProvider.blockersRoomsUri, "1"));
        room.pause().stop().destroy();
        Jobs.post("block_room_member_dev_Mod", concat(block, "0"));
        assertEquals(1, Jobs.deliverPushes(stub.server));
        assertEquals("0", roomStatus(DataProvider.blockersRoomsUri, "1"));
        Jobs.toastShown("Ann " + Jobs.text(R.string.UnblockedYou) + " " + main + ".");

        ActivityController<RoomActivityUser> owls = openUserRoom(home.get(), userRoom, "Night owls");
        // A user-room kick names the room by its id, so the open owls room finishes.
        Jobs.post("user_kick_member", "email", me, "roomid", userRoom, "regid", token, "roomownername", "Ann", "roomname", "Night owls");
        assertEquals(1, Jobs.deliverPushes(stub.server));
        assertTrue(owls.get().isFinishing());
        owls.pause().stop().destroy();

        owls = openUserRoom(home.get(), userRoom, "Night owls");
        block = new String[]{"email", me, "roomid", userRoom, "regid", token, "blockeremail", ann.email, "blockeddevice", device,
                "roomname", "Night owls", "roomownername", "Ann", "blockstatus"};
        Jobs.post("user_block_member_dev", concat(block, "1"));
        assertEquals(1, Jobs.deliverPushes(stub.server));
        assertTrue(owls.get().isFinishing());
        // User-room blocks are kept in their own table, blockersUserRoomsUri.
        assertEquals("1", roomStatus(DataProvider.blockersUserRoomsUri, userRoom));
        owls.pause().stop().destroy();
        Jobs.post("user_block_member_dev", concat(block, "0"));
        assertEquals(1, Jobs.deliverPushes(stub.server));
        assertEquals("0", roomStatus(DataProvider.blockersUserRoomsUri, userRoom));
        Jobs.toastShown("Ann " + Jobs.text(R.string.UnblockedYou) + " Night owls.");
    }

    private static String[] concat(String[] a, String last) {
        // Copies a with one more slot and puts last in it, leaving a unchanged for later calls.
        String[] all = java.util.Arrays.copyOf(a, a.length + 1);
        all[a.length] = last;
        return all;
    }

    // J87 user blocks and bans: the chat with the blocker closes; a ban shows on every open screen, whose OK closes it;
    // unblocks are told
    @Test
    public void userBlocksAndBansCloseTheOpenScreens() throws Exception {
        ActivityController<MainActivity2> home = Jobs.home();
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        String me = Jobs.myEmail(), token = Jobs.myToken(), device = Jobs.prefs("myPref").getString("deviceid", null);
        ActivityController<ChatActivityFragment> chat = openChat(home.get(), ann);
        // The user-block form names the blocker's device, and blockstatus takes the last value.
        String[] block = {"blocker_email", ann.email, "blocked_email", me, "regid", token, "blockername", "Ann",
                "deviceid", ann.deviceId, "blockstatus"};
        Jobs.post("block_user_dev_Mod", concat(block, "1"));
        assertEquals(1, Jobs.deliverPushes(stub.server));
        assertTrue(chat.get().isFinishing());
        Jobs.toastShown("Ann " + Jobs.text(R.string.hasblockedYou));
        // The block adds one row for Ann in blockersUri.
        assertEquals(1, rows(DataProvider.blockersUri, "blockeremail = ?", ann.email).size());
        chat.pause().stop().destroy();
        Jobs.post("block_user_dev_Mod", concat(block, "0"));
        assertEquals(1, Jobs.deliverPushes(stub.server));
        // The unblock removes that row.
        assertTrue(rows(DataProvider.blockersUri, "blockeremail = ?", ann.email).isEmpty());

        // an admin bans the user while a chat, a room, a user room and a post are open
        stub.server.addAdmin(ann.email);
        // Ann is admin before the ban and owns the room and post the user is viewing.
        String userRoom = createUserRoom(ann, "Night owls"), post = createPost(stub.server, ann, "Lake");
        // Four screens are open at once when the ban arrives.
        List<Activity> open = List.of(openChat(home.get(), ann).get(), openMainRoom(home.get()).get(),
                openUserRoom(home.get(), userRoom, "Night owls").get(), openPost(home.get(), post, ann, "Lake").get());
        // The ban form takes "1" to ban and "0" to lift it.
        String[] ban = {"email", me, "deviceid", device, "blockeremail", ann.email, "regid", token, "blockstatus"};
        assertEquals("success", Jobs.post("block_in_rc_deviceid", concat(ban, "1")));
        assertEquals(1, Jobs.deliverPushes(stub.server));
        List<AlertDialog> banNotices = new ArrayList<>();
        // Counts the alert dialogs still showing with the youBanned title; dialogs already
        // dismissed are skipped by isShowing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog
                    && Jobs.text(R.string.youBanned).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                banNotices.add((AlertDialog) d);
            }
        }
        assertEquals(5, banNotices.size()); // the home screen's and the four screens'
        // Tapping OK on each notice finishes its screen, the home screen included.
        for (AlertDialog notice : banNotices) notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        for (Activity screen : open) assertTrue(screen.getLocalClassName(), screen.isFinishing());
        assertTrue(home.get().isFinishing());

        // Lifting the ban shows the youAreUnblockedFromChat toast.
        assertEquals("success", Jobs.post("block_in_rc_deviceid", concat(ban, "0")));
        assertEquals(1, Jobs.deliverPushes(stub.server));
        Jobs.toastShown(Jobs.text(R.string.youAreUnblockedFromChat));
    }
}
