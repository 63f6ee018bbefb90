/*
 * Tests how RoomActivity reacts to room pushes aimed at the app's own user. Moderation pushes are
 * produced by posting an admin's kick and block requests directly, and plain room messages arrive
 * while the room is open and after it has closed. The tests reuse RoomJobsTest's static helpers to
 * enter and leave rooms, act as peers and read room message rows. They also read the
 * blockers-rooms provider for the block status the app stores.
 */
package com.jalvalin.randomneighborchatEnglish;

import static com.jalvalin.randomneighborchatEnglish.RoomJobsTest.MAIN;
import static com.jalvalin.randomneighborchatEnglish.RoomJobsTest.leave;
import static com.jalvalin.randomneighborchatEnglish.RoomJobsTest.members;
import static com.jalvalin.randomneighborchatEnglish.RoomJobsTest.menu;
import static com.jalvalin.randomneighborchatEnglish.RoomJobsTest.openRoom;
import static com.jalvalin.randomneighborchatEnglish.RoomJobsTest.peerIn;
import static com.jalvalin.randomneighborchatEnglish.RoomJobsTest.peerSays;
import static com.jalvalin.randomneighborchatEnglish.RoomJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** What the public room jobs rest on: being kicked or blocked while inside, and room notifications inside and away. */
@RunWith(RobolectricTestRunner.class)
public class RoomRulesTest {

    /**
     * Supplies stub.server for seeding the admin and for delivering queued pushes.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /** What the app sends when a room admin kicks or blocks (J64), sent from the admin's device against the app's user. */
    private static void moderate(String endpoint, String roomId, String roomName, String... more) {
        // Targets the app's own user through its email, push token and the device id stored in
        // myPref. The roomownername value is the name the app puts in its toast.
        String[] base = {"email", Jobs.myEmail(), "roomid", roomId, "regid", Jobs.myToken(), "roomownername", "Carol",
                "roomname", roomName, "blockeddevice", Jobs.prefs("myPref").getString("deviceid", "")};
        // Appends the extra key and value pairs after the base pairs, keeping one flat key/value
        // list for Jobs.post.
        String[] all = java.util.Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        Jobs.post(endpoint, all);
    }

    private static String blockStatus(String roomId) {
        try (Cursor c = Jobs.app().getContentResolver().query(DataProvider.blockersRoomsUri, null, "roomid = ?", new String[]{roomId}, null)) {
            // Returns null when the room has no row, otherwise the first row's blockstatus.
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("blockstatus")) : null;
        }
    }

    // J58 receivers, J64 from the other side: a kick from another room shows a toast and leaves the room open; a kick
    // from this room and a block close it; a blocked user who comes back is told so, and OK closes the room
    @Test
    public void kickedOrBlockedWhileInside() {
        Jobs.Peer carol = Jobs.Peer.signUp("Carol", "Female", "35");
        // The admin is not a room member, only its admin.
        stub.server.addRoomAdmin(MAIN, carol.email);
        MainActivity2 home = Jobs.home().get();
        String main = Jobs.text(R.string.roomname_main), clean = Jobs.text(R.string.roomname_clean);
        ActivityController<RoomActivity> room = openRoom(home, 0);

        // A kick for room "3" arrives while the main room is open: only a toast follows, and the
        // room stays open.
        moderate("kick_room_member", "3", clean);
        assertEquals(1, Jobs.deliverPushes(stub.server));
        Jobs.toastShown("Carol " + Jobs.text(R.string.kickedYou) + " " + clean + ". " + Jobs.text(R.string.pleaseKeepPolite));
        assertFalse(room.get().isFinishing());

        moderate("kick_room_member", MAIN, main);
        // The kick takes effect on the server before its push is delivered.
        assertFalse(members(MAIN).contains(Jobs.myEmail()));
        assertEquals(1, Jobs.deliverPushes(stub.server));
        Jobs.toastShown("Carol " + Jobs.text(R.string.kickedYou) + " " + main + ". " + Jobs.text(R.string.pleaseKeepPolite));
        assertTrue(room.get().isFinishing());
        // finish only marks the activity, so its lifecycle is ended by hand before the room is
        // opened again.
        room.pause().stop().destroy();

        room = openRoom(home, 0);
        moderate("block_room_member_dev_Mod", MAIN, main, "blockstatus", "1", "blockeremail", carol.email);
        assertEquals(1, Jobs.deliverPushes(stub.server));
        Jobs.toastShown("Carol " + Jobs.text(R.string.blockedYou) + " " + main + ".");
        assertTrue(room.get().isFinishing());
        // The block is stored locally with status "1" for the room.
        assertEquals("1", blockStatus(MAIN));
        room.pause().stop().destroy();

        room = openRoom(home, 0);
        // On a later entry the stored block shows this alert, and its OK button finishes the room.
        AlertDialog blocked = Jobs.shownAlert(Jobs.text(R.string.YouAreBlockedMessageRoom));
        assertNotNull(blocked);
        blocked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertTrue(room.get().isFinishing());
    }

    // J58/J65 notifications: room messages while inside are stored, not notified; after leaving (still joined, as
    // keep-me-logged-in is on) one is notified, and entering again clears it; with the room's notifications off
    // nothing is notified
    @Test
    public void roomNotificationsWhileInsideAndAway() {
        Jobs.Peer ann = peerIn(MAIN, "Ann");
        NotificationManager notifications = (NotificationManager) Jobs.app().getSystemService(Context.NOTIFICATION_SERVICE);
        MainActivity2 home = Jobs.home().get();
        ActivityController<RoomActivity> room = openRoom(home, 0);

        peerSays(ann, MAIN, "Welcome Sam");
        peerSays(ann, MAIN, "Where are you from?");
        assertEquals(2, Jobs.deliverPushes(stub.server));
        // Messages that arrive while the room is in front are stored but raise no notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        leave(room); // keep me logged in stays on: still a member on the server
        peerSays(ann, MAIN, "Are you still there?");
        assertEquals(1, Jobs.deliverPushes(stub.server));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(Jobs.text(R.string.roomname_main), String.valueOf(shadowOf(shown.get(0)).getContentTitle()));
        // The notification's title is the room name and its text is the sender's name, a colon and
        // the message.
        assertEquals("Ann: Are you still there?", String.valueOf(shadowOf(shown.get(0)).getContentText()));

        room = openRoom(home, 0);
        // Entering the room clears its notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        menu(room.get(), R.id.menu_roomactivity_Notification); // off
        leave(room);
        peerSays(ann, MAIN, "Good night");
        assertEquals(1, Jobs.deliverPushes(stub.server));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // All four messages are stored in order, whether or not a notification was shown.
        assertEquals(List.of("Welcome Sam", "Where are you from?", "Are you still there?", "Good night"),
                rows(MAIN, DataProvider.MessageType.INCOMING));
    }
}
