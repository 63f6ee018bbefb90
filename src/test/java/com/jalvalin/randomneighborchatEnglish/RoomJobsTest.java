/*
 * Robolectric tests that drive RoomActivity from the home screen's Rooms tab against the server
 * held by StubServerRule, then check three things: what the app stores in the room messages
 * provider, what the server records, and which pushes it queues for other members. The static
 * helpers form a shared toolkit. openRoom enters a room. peerIn and peerSays act as other members
 * by posting straight to server endpoints. pushed drains a peer's queued pushes, and rows and
 * unsent read the provider. Order matters: peers join before the room opens, and each pushed call
 * only sees pushes queued since the previous call for that peer.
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
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The public room jobs J58–J66 and the rooms' repeat guard J74 in a public room, from the home screen's Rooms tab. */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {

    /**
     * The rule's server is reached as stub.server to seed room admins, image authorization and
     * paid purchase tokens, and to take queued pushes.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Room ids as the server knows them. The Rooms tab holds three rows, row 0 opens MAIN and row
     * 1 opens CLEAN, which leaveTheRooms asserts.
     */
    static final String MAIN = "1", CLEAN = "3";

    // ---- the way in, other members, what the app stores and the server relays (RoomRulesTest uses these too)

    /** Taps row `row` of the home screen's Rooms tab, opens RoomActivity from the intent that the tap starts, and lets it
     *  through its repeat of the Play Store check; its room initials answered. */
    static ActivityController<RoomActivity> openRoom(MainActivity2 home, int row) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(4).select();
        RecyclerView list = home.findViewById(R.id.RecycleView_RoomList);
        // findViewHolderForAdapterPosition returns null until the row is laid out, so the wait
        // covers both the three rows and a bound holder for the wanted row.
        Jobs.waitUntil(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The activity is built from the intent the row click started, so its roomid, roomname and
        // roommembers extras come from the list, not from the test.
        ActivityController<RoomActivity> room = Robolectric.buildActivity(RoomActivity.class, Jobs.started(home, RoomActivity.class)).setup();
        // setup() runs onCreate, which shows the Play Store alert. It is dismissed before
        // isPlayStoreVersion is flipped, so that later sends pass the check.
        Jobs.dismissPlayStoreAlert();
        room.get().isPlayStoreVersion = true;
        // Entry counts as done only when isLoading is set and the server's member list for the
        // room contains the user's email, so callers can assert on membership without racing the
        // join.
        Jobs.waitUntil(() -> room.get().isLoading && members(room.get().roomId).contains(Jobs.myEmail()));
        return room;
    }

    /** Back out of the room: it finishes and is destroyed. */
    static void leave(ActivityController<RoomActivity> room) {
        room.get().onBackPressed();
        // Fails early if back does not finish the room, since otherwise the destroy below would
        // not model a normal exit.
        assertTrue(room.get().isFinishing());
        // The lifecycle is driven all the way to destroy, and settle then lets the resulting work
        // finish, so callers can check the server's membership right after.
        room.pause().stop().destroy();
        Jobs.settle();
    }


    /** Another user, signed up on the stand-in server, inside room roomId. */
    static Jobs.Peer peerIn(String roomId, String name) {
        // Each peer gets its own push token, email and device id. Entering with them makes the
        // server count the peer as a member and queue room pushes for its token.
        Jobs.Peer p = Jobs.Peer.signUp(name, "Female", "30");
        Jobs.post("enter_room_dev", "regId", p.token, "email", p.email, "roomid", roomId, "deviceid", p.deviceId);
        return p;
    }

    /** What the app sends for a room text message, sent from the other user's device. */
    static void peerSays(Jobs.Peer p, String roomId, String text) {
        // The field set mirrors the app's own room-send request, so the server relays it like a
        // member's message. Once delivered to the app it becomes an INCOMING row.
        Jobs.post("sendtoroom", "roomid", roomId, "fromEmail", p.email, "msg", text, "callerName", p.name, "callerGender", "Female",
                "callerAge", "30", "callerRegID", p.token, "callerAvatar", "0", "rank", "0", "activitylevel", "0",
                "textColor", "#336699", "packageName", "com.jalvalin.randomneighborchatEnglish", "deviceid", p.deviceId);
    }

    /** The "message" of each push that the server kept for the peer since the last call. */
    static List<String> pushed(StubServer server, Jobs.Peer p) {
        List<String> l = new ArrayList<>();
        // takePushes drains the peer's queue. For example, after two sends the first call returns
        // both messages and an immediate second call returns an empty list.
        for (Map<String, String> d : server.takePushes(p.token)) l.add(d.get("message"));
        return l;
    }

    /** The messages of the room's rows of this type, oldest first. */
    static List<String> rows(String roomId, DataProvider.MessageType type) {
        List<String> l = new ArrayList<>();
        // The type column is compared with the enum ordinal as text, and ordering by _id gives
        // insertion order, oldest first.
        try (Cursor c = Jobs.app().getContentResolver().query(DataProvider.roomMessagesUri, null, "roomid = ? AND type = ?",
                new String[]{roomId, String.valueOf(type.ordinal())}, "_id")) {
            while (c.moveToNext()) l.add(c.getString(c.getColumnIndexOrThrow("message")));
        }
        return l;
    }

    /** Outgoing rows of the room that the server has not confirmed (msgstatus 0). */
    static int unsent(String roomId) {
        // Odd type ordinals are treated as outgoing rows, and msgstatus 0 marks a row the server
        // has not confirmed yet.
        try (Cursor c = Jobs.app().getContentResolver().query(DataProvider.roomMessagesUri, null,
                "roomid = ? AND type % 2 = 1 AND msgstatus = 0", new String[]{roomId}, null)) {
            // Returns 0 when no such rows exist. A wait on unsent() == 0 therefore also passes
            // when nothing was queued at all, for example a refused or empty text.
            return c.getCount();
        }
    }

    /** Member emails of a public room on the server. */
    static String members(String roomId) {
        // The raw response body is returned, and callers test it with contains, so the check
        // matches on substrings of the body.
        return Jobs.post("getmembersinroompost", "roomid", roomId);
    }

    /** Types and sends a text as the user does. */
    static void say(RoomActivity room, String text) {
        room.messageInput.setText(text);
        room.findViewById(R.id.send_btn_fr_room).performClick();
        // The wait leaves no pending row for the next say. When the activity refuses the text or
        // stores nothing, it returns at once.
        Jobs.waitUntil(() -> unsent(room.roomId) == 0);
    }

    /** Waits until the room holds n rows of this type, each confirmed by the server. */
    static void confirmed(String roomId, DataProvider.MessageType type, int n) {
        // Needs both an exact count of this type and no unconfirmed outgoing row of any type in
        // the room.
        Jobs.waitUntil(() -> rows(roomId, type).size() == n && unsent(roomId) == 0);
    }

    static void waitForText(android.widget.TextView view, String text) {
        // Credit labels change only after server replies, so this polls. contentEquals compares
        // character content, so a CharSequence with spans still matches.
        Jobs.waitUntil(() -> text.contentEquals(view.getText()));
    }

    /** The room's options menu item, as the toolbar holds it. */
    static MenuItem menuItem(RoomActivity room, int id) {
        Menu menu = ((Toolbar) room.findViewById(R.id.toolbarRoomActivity)).getMenu();
        // The toolbar menu may still be empty right after setup, so the lookup waits for the item
        // to appear.
        Jobs.waitUntil(() -> menu.findItem(id) != null);
        return menu.findItem(id);
    }

    static void menu(RoomActivity room, int id) {
        // Called only for its wait. performIdentifierAction then runs the activity's option
        // handling as a tap would, and idle runs what it posts, such as a confirmation dialog.
        menuItem(room, id);
        ((Toolbar) room.findViewById(R.id.toolbarRoomActivity)).getMenu().performIdentifierAction(id, 0);
        Jobs.idle();
    }

    /** Long-presses a row of a list and taps entry `entry` of the context menu that opens. */
    static void longPress(ListView list, int row, int entry) {
        // A ListView keeps child views only for visible rows, so the child index is the row minus
        // the first visible position. The wait ensures that child exists.
        Jobs.waitUntil(() -> list.getChildCount() > row - list.getFirstVisiblePosition());
        // showContextMenu returns false when no context menu is built for the view, which fails
        // here instead of at the tap.
        assertTrue(list.getChildAt(row - list.getFirstVisiblePosition()).showContextMenu());
        Jobs.idle();
        // The context menu shows as a dialog list, and entry is an index into it.
        Jobs.tapDialogItem(entry);
    }

    /** Waits until the list's dialog shows it, the server's answer in. */
    static void shown(ListView list) {
        // isShown is true only when the list and all its ancestors are visible, that is, once the
        // dialog holding it is open and filled.
        Jobs.waitUntil(list::isShown);
    }

    static void tapRow(ListView list, int row) {
        // Uses the row as the child index directly, so it assumes the list is scrolled to the top.
        // The id passed is the adapter's id for that position.
        Jobs.waitUntil(() -> list.getChildCount() > row);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        Jobs.idle();
    }

    /** Answers the picker that the room started for requestCode with a small file that the test writes. */
    static void pick(RoomActivity room, int requestCode, String name) throws IOException {
        // The file holds only a short label, not image data. The app receives its file Uri.
        File file = new File(Jobs.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("picture " + name).getBytes());
        }
        // A one-element array lets the lambda keep the matching intent for use after the wait.
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        Jobs.waitUntil(() -> {
            while ((picker[0] = shadowOf(room).getNextStartedActivityForResult()) != null && picker[0].requestCode != requestCode) ;
            return picker[0] != null;
        });
        // Answers as a picker would, with RESULT_OK and the file Uri as data. idle then lets the
        // activity's result handling run.
        shadowOf(room).receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Jobs.idle();
    }

    /**
     * Depth-first search in child order for a Button whose text matches. Returns the first hit, or
     * null when there is none.
     */
    static View button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    private ActivityController<RoomActivity> enterMainRoom() {
        // Row 0 of the Rooms tab is MAIN.
        return openRoom(Jobs.home().get(), 0);
    }

    static List<String> names(List<unnamed.ChatUser> users) {
        List<String> l = new ArrayList<>();
        // Keeps list order, so assertions on the result also check the order in which users are
        // shown.
        for (unnamed.ChatUser u : users) l.add(u.getName());
        return l;
    }

    // ---- the jobs

    // J58: the Rooms tab lists the public rooms; a row tap opens the room, which repeats the Play Store check, enters the
    // room on the server, marks it as the room the user is in and loads its admins
    @Test
    public void enterAPublicRoomFromTheRoomsTab() {
        // The peer joins before the app user and is made an admin, so the room's admin load has
        // exactly one email to return.
        Jobs.Peer ann = peerIn(MAIN, "Ann");
        stub.server.addRoomAdmin(MAIN, ann.email);
        MainActivity2 home = Jobs.home().get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(4).select();
        RecyclerView list = home.findViewById(R.id.RecycleView_RoomList);
        Jobs.waitUntil(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = Jobs.started(home, RoomActivity.class);
        assertEquals(MAIN, intent.getStringExtra("roomid"));
        assertEquals(Jobs.text(R.string.roomname_main), intent.getStringExtra("roomname"));
        // The row's member count is "1" because only the peer has joined when the row is tapped.
        assertEquals("1", intent.getStringExtra("roommembers"));

        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
        // The room repeats the Play Store check on its own create, so the alert shows again here.
        assertNotNull(Jobs.shownAlert(Jobs.text(R.string.plzUsePlayStoreVersion)));
        Jobs.dismissPlayStoreAlert();
        say(room, "Hello before the check"); // refused while the check is not cleared
        // The refused text is never stored, so say's wait returned at once. The toast is the only
        // sign of the refusal.
        Jobs.toastShown(Jobs.text(R.string.plzUsePlayStoreVersion));
        room.isPlayStoreVersion = true;
        Jobs.waitUntil(() -> room.isLoading && members(MAIN).contains(Jobs.myEmail()));

        assertEquals(Jobs.text(R.string.roomname_main), room.getSupportActionBar().getTitle());
        // The "mainRoom" value of 1 in loginToRoom marks the main room as the one the user is in.
        // leaveTheRooms expects 0 once the room is left for good.
        assertEquals(1, Jobs.prefs("loginToRoom").getInt("mainRoom", 0));
        assertTrue(members(MAIN).contains(ann.email));
        assertEquals(List.of(ann.email), room.adminEmails);
        // Together with the next line, this shows the refused text left no row and no push.
        assertTrue(rows(MAIN, DataProvider.MessageType.OUTGOING).isEmpty());
        assertTrue(pushed(stub.server, ann).isEmpty());
        // the reply box follows the width of the input row, and its layout listener settles (issue 17 item 2)
        int width = room.findViewById(R.id.ll_edit_text).getWidth();
        // A zero width would mean the input row was never laid out, which would make the equality
        // below pass vacuously.
        assertTrue(width > 0);
        assertEquals(width, room.replyFrameLayout.getLayoutParams().width);
    }

    // J59: texts and a reply to another member's message reach the room's other members; an empty message is not sent
    @Test
    public void sendTextsAndAReplyToTheRoom() {
        // Two peers show that a text reaches every other member, not just one.
        Jobs.Peer ann = peerIn(MAIN, "Ann"), bob = peerIn(MAIN, "Bob");
        RoomActivity room = enterMainRoom().get();
        say(room, "Hello room");
        say(room, "Anyone from Berlin?");
        // An empty text stores nothing, so say returns at once, and the next line shows only two
        // rows.
        say(room, "");
        assertEquals(List.of("Hello room", "Anyone from Berlin?"), rows(MAIN, DataProvider.MessageType.OUTGOING));
        // Relayed texts carry a type prefix and a dot before the message, here "ForwardToRoom.".
        assertEquals(List.of("ForwardToRoom.Hello room", "ForwardToRoom.Anyone from Berlin?"), pushed(stub.server, ann));
        assertEquals(2, pushed(stub.server, bob).size());

        peerSays(ann, MAIN, "I am, hi Sam");
        // deliverPushes returns how many pushes reached the app. Exactly one is expected, the
        // peer's text.
        assertEquals(1, Jobs.deliverPushes(stub.server));
        assertEquals(List.of("I am, hi Sam"), rows(MAIN, DataProvider.MessageType.INCOMING));

        MessagesFragmentRoom messages = (MessagesFragmentRoom) room.getSupportFragmentManager().findFragmentById(R.id.msg_list_fr_room);
        // Three rows are expected: two own texts and the one incoming message. That is why row 2
        // is the peer's.
        Jobs.waitUntil(() -> messages.getListAdapter().getCount() == 3);
        longPress(messages.getListView(), 2, 0); // Ann's message, newest last: Reply
        // Choosing Reply opens the reply box, and sending hides it again.
        assertEquals(View.VISIBLE, room.replyFrameLayout.getVisibility());
        say(room, "Nice to meet you");
        assertEquals(View.GONE, room.replyFrameLayout.getVisibility());
        assertEquals(List.of("Nice to meet you"), rows(MAIN, DataProvider.MessageType.OUTGOINGREPLY));
        // The push is taken raw because a reply push also carries the quoted sender's name and
        // text as extra fields.
        Map<String, String> reply = stub.server.takePushes(ann.token).get(0);
        assertEquals("ForwardToRoomReply.Nice to meet you", reply.get("message"));
        assertEquals("Ann", reply.get("sendernamereply"));
        assertEquals("I am, hi Sam", reply.get("sendertextreply"));
        // This peer's queue was drained at 259, so it now holds only the first peer's text and the
        // reply, in that order.
        assertEquals(List.of("ForwardToRoom.I am, hi Sam", "ForwardToRoomReply.Nice to meet you"), pushed(stub.server, bob));
    }

    // J60: two emoji picked from the room's emoji grid
    @Test
    public void sendEmojiToTheRoom() {
        Jobs.Peer ann = peerIn(MAIN, "Ann");
        RoomActivity room = enterMainRoom().get();
        // The stored message is the grid position as text, here "2" and "5".
        for (int emoji : new int[]{2, 5}) {
            room.findViewById(R.id.send_emo_btn_fr_room).performClick();
            Jobs.idle();
            GridView grid = room.dialog.findViewById(R.id.myemojigridview);
            // getView builds an item view because performItemClick needs one. The position also
            // serves as the id.
            grid.performItemClick(grid.getAdapter().getView(emoji, null, grid), emoji, emoji);
            Jobs.idle();
            // Each pick closes the dialog, so every loop pass opens a new one through the button.
            assertFalse(room.dialog.isShowing());
        }
        confirmed(MAIN, DataProvider.MessageType.OUTGOINGEMO, 2);
        assertEquals(List.of("2", "5"), rows(MAIN, DataProvider.MessageType.OUTGOINGEMO));
        assertEquals(List.of("EmoToRoom.2", "EmoToRoom.5"), pushed(stub.server, ann));
    }

    // J61: images need the room's authorization and credits; credits are bought behind billing, then two images are sent
    @Test
    public void sendImagesToTheRoom() throws IOException {
        Jobs.Peer ann = peerIn(MAIN, "Ann");
        MainActivity2 home = Jobs.home().get();
        ActivityController<RoomActivity> first = openRoom(home, 0);
        // Without image authorization from the server, the button shows the not-authorized alert.
        // The room is then left and reopened after authorization so the new state is loaded on
        // entry.
        first.get().findViewById(R.id.send_image_btn_fr_room).performClick();
        Jobs.idle();
        assertEquals(Jobs.text(R.string.youarenotauthorized), Jobs.alertMessage());
        leave(first);

        stub.server.authorizeRoomImages(MAIN, Jobs.myEmail());
        RoomActivity room = openRoom(home, 0).get();
        // The label reads text, a colon and the count. With no credits it is images + 0, which
        // also shows that the buy dialog opens.
        String images = Jobs.text(R.string.textView_ImagesToSend) + ":";
        room.findViewById(R.id.send_image_btn_fr_room).performClick();
        waitForText(room.imageCreditText, images + 0);
        // Item 1 of the pack dialog is the ten-image pack.
        Jobs.tapDialogItem(1); // ten images
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(room.purchaseDialog.isShowing()); // billing is asked, and cannot answer here
        // The server is told the token is paid, then verifyAndCreditPurchase is called as if
        // billing had returned that product id and token.
        stub.server.setPaid("room-images-10");
        room.verifyAndCreditPurchase(Jobs.purchase("credit_ten_roomimages_en", "room-images-10"));
        // 0 + 10 credits are now shown.
        waitForText(room.imageCreditText, images + 10);
        assertNull(room.purchaseDialog); // the purchase progress closes
        assertEquals(Jobs.text(R.string.success_add_ten_RoomImage_dialog), Jobs.alertMessage());

        for (String photo : new String[]{"beach.jpg", "cat.jpg"}) {
            room.findViewById(R.id.send_image_btn_fr_room).performClick();
            // Each button tap starts a picker for REQUEST_CODE, and pick answers it with a new
            // file.
            pick(room, RoomActivity.REQUEST_CODE, photo);
        }
        confirmed(MAIN, DataProvider.MessageType.OUTGOINGImage, 2);
        // One credit per sent image: 10 - 2 = 8, both on screen and on the server.
        waitForText(room.imageCreditText, images + 8);
        assertEquals("8", Jobs.post("getCredit", "sub_email", Jobs.myEmail(), "credit_type", "no_of_images_room"));
        List<String> sent = pushed(stub.server, ann);
        assertEquals(2, sent.size());
        // The list is passed as the failure message so a wrong prefix is visible.
        assertTrue(sent.toString(), sent.get(0).startsWith("ImageToRoom.") && sent.get(1).startsWith("ImageToRoom."));
    }

    // J62: audio credits bought behind billing; a denied microphone records nothing; two recordings are sent
    @Test
    public void recordAndSendAudioToTheRoom() throws IOException {
        Jobs.Peer ann = peerIn(MAIN, "Ann");
        RoomActivity room = enterMainRoom().get();
        String clips = Jobs.text(R.string.textView_RoomAudio_you_have) + ":";
        room.findViewById(R.id.send_Audio_btn_fr_RA).performClick();
        // With zero credits, the button opens the buy dialog.
        waitForText(room.audioCreditText, clips + 0);
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE); // five clips, the choice preselected
        stub.server.setPaid("room-audio-5");
        room.verifyAndCreditPurchase(Jobs.purchase("credit_five_roomaudio_en", "room-audio-5"));
        // 0 + 5 clips are now shown.
        waitForText(room.audioCreditText, clips + 5);

        room.findViewById(R.id.send_Audio_btn_fr_RA).performClick();
        // With credits, the button asks for RECORD_AUDIO at runtime because the app does not hold
        // it yet.
        Jobs.waitUntil(() -> shadowOf(room).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(room).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(asked.requestedPermissions));
        // The denial goes back through the activity's own request code. The toast and the null
        // recorder show that nothing is recorded.
        room.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Jobs.toastShown(Jobs.text(R.string.PermissionErrorRecordAudio));
        assertNull(room.mediaRecorder);

        // Once granted at app level, the button starts recording without asking again.
        shadowOf(Jobs.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        for (String clip : new String[]{"first clip", "second clip"}) {
            room.findViewById(R.id.send_Audio_btn_fr_RA).performClick();
            Jobs.waitUntil(() -> room.mediaRecorder != null);
            // The shadow recorder writes no audio, so the test writes bytes to its output path to
            // give the upload a non-empty file.
            try (FileOutputStream out = new FileOutputStream(shadowOf(room.mediaRecorder).getOutputPath())) {
                out.write(clip.getBytes());
            }
            Dialog recording = ShadowDialog.getLatestDialog();
            // The stop button is found by its text in the newest dialog. Stopping ends the
            // recording and sends the clip.
            button(recording.getWindow().getDecorView(), Jobs.text(R.string.StopRecording)).performClick();
            Jobs.idle();
        }
        confirmed(MAIN, DataProvider.MessageType.OUTGOINGAudio, 2);
        // One credit per clip: 5 - 2 = 3.
        waitForText(room.audioCreditText, clips + 3);
        assertEquals("3", Jobs.post("getCredit", "sub_email", Jobs.myEmail(), "credit_type", "no_of_audio_room"));
        List<String> sent = pushed(stub.server, ann);
        assertEquals(2, sent.size());
        assertTrue(sent.toString(), sent.get(0).startsWith("AudioToRoom.") && sent.get(1).startsWith("AudioToRoom."));
    }

    // J63: the member, admin and blocked lists; a tap on a user opens a private chat with them
    @Test
    public void viewTheRoomsMemberAdminAndBlockedLists() {
        Jobs.Peer ann = peerIn(MAIN, "Ann"), bob = peerIn(MAIN, "Bob"), carol = peerIn(MAIN, "Carol");
        Jobs.Peer dave = Jobs.Peer.signUp("Dave", "Male", "40");
        stub.server.addRoomAdmin(MAIN, carol.email);
        Jobs.post("assign_supervisor_mainrooms_mod", "email", carol.email, "roomid", MAIN, "supervisor", dave.email, "assignmentstatus", "1");
        Jobs.post("block_room_member_dev_Mod", "email", bob.email, "roomid", MAIN, "regid", bob.token, "roomownername", "Carol",
                "roomname", "Main room", "blockstatus", "1", "blockeremail", carol.email, "blockeddevice", bob.deviceId);
        RoomActivity room = enterMainRoom().get();

        menu(room, R.id.menu_roomactivity_viewmembers);
        shown(room.roomListView);
        // The blocked peer is missing from the members, while the app's own user is listed.
        assertEquals(List.of("Ann", "Carol", "Sam"), names(room.members));
        tapRow(room.roomListView, 0);
        // A tap on any of the three lists starts ChatActivityFragment with the tapped user's
        // email.
        assertEquals(ann.email, Jobs.started(room, ChatActivityFragment.class).getStringExtra("email"));

        menu(room, R.id.menu_roomactivity_admins);
        shown(room.mainListView);
        // The admin list holds the room admin followed by the assigned supervisor.
        assertEquals(List.of("Carol", "Dave"), names(room.mainRoomList));
        tapRow(room.mainListView, 1);
        assertEquals(dave.email, Jobs.started(room, ChatActivityFragment.class).getStringExtra("email"));

        menu(room, R.id.menu_roomactivity_blockedUsers);
        shown(room.blockedListView);
        assertEquals(List.of("Bob"), names(room.blockedMembers));
        assertEquals("Carol", room.blockedMembers.get(0).getSubStatus()); // who blocked him
        tapRow(room.blockedListView, 0);
        assertEquals(bob.email, Jobs.started(room, ChatActivityFragment.class).getStringExtra("email"));
    }

    // J64: a room admin kicks, blocks and unblocks members and assigns and removes a supervisor; each is announced
    @Test
    public void moderateTheRoomAsItsAdmin() {
        Jobs.Peer ann = peerIn(MAIN, "Ann"), bob = peerIn(MAIN, "Bob"), carol = peerIn(MAIN, "Carol");
        MainActivity2 home = Jobs.home().get();
        // The app user is made an admin before entering, so the moderation entries appear in the
        // context menus.
        stub.server.addRoomAdmin(MAIN, Jobs.myEmail());
        RoomActivity room = openRoom(home, 0).get();
        DataProvider.MessageType text = DataProvider.MessageType.OUTGOING;

        menu(room, R.id.menu_roomactivity_viewmembers);
        shown(room.roomListView);
        assertEquals(List.of("Ann", "Bob", "Carol", "Sam"), names(room.members));
        longPress(room.roomListView, 0, 0); // kick Ann
        // Every moderation action also stores and relays an announcement as an OUTGOING text. The
        // count therefore grows by one per action, from 1 here to 5 after the unblock.
        confirmed(MAIN, text, 1);
        assertFalse(members(MAIN).contains(ann.email));
        // The kicked peer gets a direct "KICKEDFromRoom." push with the room id, not the
        // announcement.
        assertEquals(List.of("KICKEDFromRoom.1"), pushed(stub.server, ann));
        // The list keeps the rows of its first fetch, so the second peer is still at index 1 after
        // the kick.
        longPress(room.roomListView, 1, 1); // block Bob
        confirmed(MAIN, text, 2);
        assertTrue(Jobs.post("getblockedmembersinroompost", "roomid", MAIN).contains(bob.email));
        // The blocked peer received the kick announcement while still a member, then its own block
        // push, but not the block announcement.
        assertEquals(List.of("ForwardToRoom.(Ann) " + Jobs.text(R.string.removeMember), "BLOCKEDFromRoom.1"), pushed(stub.server, bob));
        longPress(room.roomListView, 2, 2); // Carol becomes a supervisor
        confirmed(MAIN, text, 3);
        assertTrue(Jobs.post("get_room_admins_post", "roomid", MAIN).contains(carol.email));

        menu(room, R.id.menu_roomactivity_admins);
        shown(room.mainListView);
        // After the assignment, the admin list shows the app user first and the new supervisor
        // second.
        assertEquals(List.of("Sam", "Carol"), names(room.mainRoomList));
        longPress(room.mainListView, 1, 0); // and no longer
        confirmed(MAIN, text, 4);
        assertFalse(Jobs.post("get_room_admins_post", "roomid", MAIN).contains(carol.email));

        menu(room, R.id.menu_roomactivity_blockedUsers);
        shown(room.blockedListView);
        longPress(room.blockedListView, 0, 0); // unblock Bob
        confirmed(MAIN, text, 5);
        assertFalse(Jobs.post("getblockedmembersinroompost", "roomid", MAIN).contains(bob.email));
        assertEquals(List.of("UNBLOCKEDFromRoom.1"), pushed(stub.server, bob));

        // Announcements put the target's name in parentheses before a string. The unblock instead
        // reads the admin's name, the string, then the target's name.
        List<String> said = List.of("(Ann) " + Jobs.text(R.string.removeMember), "(Bob) " + Jobs.text(R.string.blockMember),
                "(Carol) " + Jobs.text(R.string.isassignedSuperVisor), "(Carol) " + Jobs.text(R.string.isunassignedSuperVisor),
                "Sam " + Jobs.text(R.string.unblockMemberFrom) + " Bob");
        assertEquals(said, rows(MAIN, text));
        List<String> heard = new ArrayList<>();
        for (String s : said) heard.add("ForwardToRoom." + s);
        // The peer who stayed a member hears all five announcements, in order.
        assertEquals(heard, pushed(stub.server, carol));
    }

    // J65: keep me logged in (off after a confirmation, on again), notifications off and on, clear the room's messages,
    // a background picture and its removal
    @Test
    public void changeTheRoomsSettings() throws IOException {
        Jobs.Peer ann = peerIn(MAIN, "Ann");
        RoomActivity room = enterMainRoom().get();
        MenuItem keep = menuItem(room, R.id.menu_roomactivity_keepmelogin);
        // Keep me logged in starts checked.
        assertTrue(keep.isChecked());
        menu(room, R.id.menu_roomactivity_keepmelogin);
        // Turning it off needs a confirmation. Turning it back on at 465 has no dialog, so the
        // pref returns to 1 at once.
        assertEquals(Jobs.text(R.string.youNoLongerWillReceive), Jobs.alertMessage());
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        // Each read uses the opposite of the expected value as its default, so a missing key fails
        // the assert.
        assertEquals(0, Jobs.prefs("keepMeLoggedIn").getInt("keepMeInMain", 1));
        assertFalse(keep.isChecked());
        menu(room, R.id.menu_roomactivity_keepmelogin);
        assertEquals(1, Jobs.prefs("keepMeLoggedIn").getInt("keepMeInMain", 0));
        assertTrue(keep.isChecked());

        MenuItem notify = menuItem(room, R.id.menu_roomactivity_Notification);
        assertTrue(notify.isChecked());
        // The notification toggle flips the "mainRoomNot" pref without any dialog.
        menu(room, R.id.menu_roomactivity_Notification);
        assertEquals(0, Jobs.prefs("loginToRoom").getInt("mainRoomNot", 1));
        assertFalse(notify.isChecked());
        menu(room, R.id.menu_roomactivity_Notification);
        assertEquals(1, Jobs.prefs("loginToRoom").getInt("mainRoomNot", 0));

        say(room, "Morning all");
        peerSays(ann, MAIN, "Morning Sam");
        Jobs.deliverPushes(stub.server);
        // One outgoing and one incoming row exist before the clear, so the empty checks after it
        // mean something.
        assertEquals(1, rows(MAIN, DataProvider.MessageType.INCOMING).size());
        menu(room, R.id.menu_roomactivity_clearMessages);
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        Jobs.toastShown(Jobs.text(R.string.CA_ConversationDeleted));
        assertTrue(rows(MAIN, DataProvider.MessageType.OUTGOING).isEmpty());
        assertTrue(rows(MAIN, DataProvider.MessageType.INCOMING).isEmpty());

        menu(room, R.id.menu_userroomactivity_changebackground);
        // BG_IMAGE_REQUEST_CODE keeps the background picker apart from the image-send picker.
        pick(room, RoomActivity.BG_IMAGE_REQUEST_CODE, "sunset.jpg");
        String background = Jobs.prefs("myBackgroundsSP").getString("RC_RA_BG_Image", "N/A");
        // The pref holds a path to a file the app wrote, which is more than an echo of the picked
        // Uri.
        assertTrue(background, new File(background).isFile());
        menu(room, R.id.menu_userroomactivity_Cancelbackground);
        // The default here is null, so "N/A" must be written back explicitly when the background
        // is removed.
        assertEquals("N/A", Jobs.prefs("myBackgroundsSP").getString("RC_RA_BG_Image", null));
    }

    // J66: on leaving, each room with keep-me-logged-in off is left on the server and one with it on stays joined; old
    // room messages are pruned
    @Test
    public void leaveTheRooms() {
        MainActivity2 home = Jobs.home().get();
        ContentValues old = new ContentValues();
        old.put("roomid", MAIN);
        old.put("type", DataProvider.MessageType.INCOMING.ordinal());
        old.put("message", "from last month");
        old.put("time", "2020-01-01 10:00:00");
        // An old incoming row is written straight through the provider to show that leaving prunes
        // old messages.
        Jobs.app().getContentResolver().insert(DataProvider.roomMessagesUri, old);
        String me = Jobs.myEmail();

        ActivityController<RoomActivity> clean = openRoom(home, 1);
        assertEquals(CLEAN, clean.get().roomId);
        // Keep me logged in is switched off for the clean room and confirmed, while its activity
        // stays open.
        menu(clean.get(), R.id.menu_roomactivity_keepmelogin);
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        ActivityController<RoomActivity> main = openRoom(home, 0);
        leave(main); // keep-login on in the main room: it stays joined; the clean room is left
        // The leave call runs after the room closes, so this waits for the server's membership to
        // change.
        Jobs.waitUntil(() -> !members(CLEAN).contains(me));
        assertTrue(members(MAIN).contains(me));
        // The old row inserted above is gone after leaving.
        assertTrue(rows(MAIN, DataProvider.MessageType.INCOMING).isEmpty());

        // Second pass: with keep me logged in off for the main room too, leaving removes the user
        // and resets "mainRoom" to 0.
        main = openRoom(home, 0);
        menu(main.get(), R.id.menu_roomactivity_keepmelogin);
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        leave(main);
        Jobs.waitUntil(() -> !members(MAIN).contains(me));
        assertEquals(0, Jobs.prefs("loginToRoom").getInt("mainRoom", 1));
    }

    // J74 in a public room: four identical texts are sent, the fifth goes to reCAPTCHA (which cannot answer here); the
    // answer's own path posts to siteverify, which refuses, and the ban for repeated messages follows
    @Test
    public void theFifthIdenticalMessageEndsInTheBanForRepeatedMessages() {
        Jobs.Peer ann = peerIn(MAIN, "Ann");
        RoomActivity room = enterMainRoom().get();
        // The fifth send is never stored, so its wait in say passes at once.
        for (int i = 0; i < 5; i++) say(room, "Buy cheap followers");
        Jobs.waitUntil(room::isFinishing);
        Jobs.toastShown(Jobs.text(R.string.errortimeout));
        // Only four texts were stored and relayed, while the counter under the room id plus
        // "counter" reached 5, counting the attempt that was stopped.
        assertEquals(4, pushed(stub.server, ann).size());
        assertEquals(4, rows(MAIN, DataProvider.MessageType.OUTGOING).size());
        assertEquals(5, Jobs.prefs("myroommsgs").getLong(MAIN + "counter", 0));

        // Called directly with fixed strings because the challenge cannot be answered in this
        // test.
        room.verifyRecaptchaToken("test-secret", "test-answer");
        String me = Jobs.myEmail();
        // The ban shows in the server's device ban list together with the reason
        // "Repeatingmessages".
        Jobs.waitUntil(() -> Jobs.post("getblockedmembersdevidratMod").contains(me));
        assertTrue(Jobs.post("getblockedmembersdevidratMod").contains("Repeatingmessages"));
        // Waits until exactly the ban push is delivered. Its alert title is youBanned.
        Jobs.waitUntil(() -> Jobs.deliverPushes(stub.server) == 1); // BLOCKEDFromChat.
        assertEquals(Jobs.text(R.string.youBanned), String.valueOf(shadowOf(Jobs.latestAlert()).getTitle()));
    }
}
