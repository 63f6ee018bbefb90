/*
 * Drives the user-room screen under Robolectric against a stub server: peers made with
 * Jobs.Peer.signUp act through helper calls and direct Jobs.post requests, while the device user
 * acts through the RoomActivityUser options and context menus. The private helpers either post a
 * moderation request and hand back the raw reply, or open a list from the options menu and
 * long-press a row to read its context menu. Each test checks both what the screen offers and what
 * the server lists afterwards, so every UI action is followed by a wait on list or server state
 * before the next check.
 */
package com.jalvalin.randomneighborchatEnglish;

import static com.jalvalin.randomneighborchatEnglish.UserRoomJobsTest.createRoom;
import static com.jalvalin.randomneighborchatEnglish.UserRoomJobsTest.enters;
import static com.jalvalin.randomneighborchatEnglish.UserRoomJobsTest.indexOf;
import static com.jalvalin.randomneighborchatEnglish.UserRoomJobsTest.leave;
import static com.jalvalin.randomneighborchatEnglish.UserRoomJobsTest.listed;
import static com.jalvalin.randomneighborchatEnglish.UserRoomJobsTest.login;
import static com.jalvalin.randomneighborchatEnglish.UserRoomJobsTest.longPress;
import static com.jalvalin.randomneighborchatEnglish.UserRoomJobsTest.openRoom;
import static com.jalvalin.randomneighborchatEnglish.UserRoomJobsTest.says;
import static com.jalvalin.randomneighborchatEnglish.UserRoomJobsTest.tapButton;
import static com.jalvalin.randomneighborchatEnglish.UserRoomJobsTest.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The rules the user-room jobs rest on: who may moderate, and what leaving with and without keep-login leaves. */
@RunWith(RobolectricTestRunner.class)
public class UserRoomRulesTest {

    /**
     * Its server is the one whose queued pushes deliverPushes hands to the app; JUnit builds a
     * fresh rule for each test method.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Expected titles of a context menu that offers nothing.
     */
    private static final List<String> NONE = List.of();

    /**
     * Asks the server, acting as by, to change supervisor's standing in roomId; the tests pass "1"
     * to assign and "0" to withdraw, and only search the reply for "success" or "fail".
     */
    private static String assign(Jobs.Peer by, String roomId, String supervisor, String status) {
        return Jobs.post("assign_supervisor_userrooms", "email", by.email, "roomid", roomId, "supervisor", supervisor,
                "assignmentstatus", status);
    }

    /**
     * Asks the server, acting as by, to block member by email, token and device id; the room name
     * is fixed to "Books", matching the only room the tests block in.
     */
    private static String block(Jobs.Peer by, String roomId, Jobs.Peer member) {
        return Jobs.post("user_block_member_dev", "email", member.email, "roomid", roomId, "regid", member.token,
                "roomownername", by.name, "roomname", "Books", "blockstatus", "1", "blockeremail", by.email,
                "blockeddevice", member.deviceId);
    }

    /** Long-presses the user's row in the list that the menu item opens; gives the context menu's titles. */
    private static List<String> menuOf(RoomActivityUser room, int listMenu, String email) {
        // Opening a list starts a load, so each branch waits until the user's row is present
        // before taking its index; pressing sooner would look up a row that isn't there yet.
        tapMenu(room, listMenu);
        switch (listMenu) {
            case R.id.menu_userroomactivity_viewmembers:
                Jobs.waitUntil(() -> room.members.stream().anyMatch(u -> u.getEmail().equals(email)));
                return longPress(room.membersListView, indexOf(room.members, email));
            case R.id.menu_userroomactivity_admins:
                Jobs.waitUntil(() -> room.admins.stream().anyMatch(u -> u.getEmail().equals(email)));
                return longPress(room.listView, indexOf(room.admins, email));
            default:
                // Any list id other than the two above is taken as the blocked-users list, which
                // the screen shows in messageListView.
                Jobs.waitUntil(() -> room.blockedMemberList.stream().anyMatch(u -> u.getEmail().equals(email)));
                return longPress(room.messageListView, indexOf(room.blockedMemberList, email));
        }
    }

    // J71 rights: a plain member moderates nothing; a supervisor that the owner assigned kicks, blocks and unblocks
    // but cannot assign or remove supervisors; the server takes assignments from the owner alone and blocks from
    // moderators alone. (The owner's own menus and actions: UserRoomJobsTest.listsAndModeration.)
    @Test
    public void moderationRights() {
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        Jobs.Peer bob = Jobs.Peer.signUp("Bob", "Male", "35");
        Jobs.Peer carl = Jobs.Peer.signUp("Carl", "Male", "40");
        String books = createRoom(ann, "Books");
        enters(ann, books);
        enters(bob, books);
        // Bob's block and self-assignment are refused while he is a plain member, and Ann's block
        // as owner succeeds, giving the blocked list a row for Carl.
        assertTrue(block(bob, books, carl).contains("fail"));
        assertTrue(assign(bob, books, bob.email, "1").contains("fail"));
        assertTrue(block(ann, books, carl).contains("success"));
        ActivityController<MainActivity2> home = Jobs.home();
        RoomActivityUser room = openRoom(home, "Books").get();
        String me = Jobs.myEmail();

        // The device user has only entered the room, so all three lists give empty context menus.
        assertEquals(NONE, menuOf(room, R.id.menu_userroomactivity_viewmembers, bob.email));
        assertEquals(NONE, menuOf(room, R.id.menu_userroomactivity_admins, ann.email));
        assertEquals(NONE, menuOf(room, R.id.menu_userroomactivity_blockedUsers, carl.email));

        // The screen learns of the assignment only after a refresh, and the user lands in
        // adminEmails, not supervisorEmails.
        assertTrue(assign(ann, books, me, "1").contains("success"));
        tapMenu(room, R.id.menu_userroomactivity_RefreshRoomInfo);
        Jobs.waitUntil(() -> room.adminEmails.contains(me));
        assertFalse(room.supervisorEmails.contains(me));
        assertEquals(List.of("Remove from room", Jobs.text(R.string.blockTitle)),
                menuOf(room, R.id.menu_userroomactivity_viewmembers, bob.email));
        // Item 0 is "Remove from room"; the server's member list must then drop Bob.
        Jobs.tapDialogItem(0);
        Jobs.waitUntil(() -> !listed("user_getmembersinroompost", books, bob.email));
        // A supervisor gets no menu on the admins list, so it cannot remove supervisors, itself
        // included.
        assertEquals(NONE, menuOf(room, R.id.menu_userroomactivity_admins, me));
        assertEquals(List.of("Unblock"), menuOf(room, R.id.menu_userroomactivity_blockedUsers, carl.email));
        Jobs.tapDialogItem(0);
        Jobs.waitUntil(() -> !listed("user_getblockedmembersinroom", books, carl.email));
        // Assigning stays with the owner even after the device user became a supervisor.
        assertTrue(assign(bob, books, bob.email, "1").contains("fail"));

        // Withdrawing with "0" takes the user out of adminEmails after a refresh, the room reports
        // its chat hidden, and the members menu is empty again.
        assertTrue(assign(ann, books, me, "0").contains("success"));
        tapMenu(room, R.id.menu_userroomactivity_RefreshRoomInfo);
        Jobs.waitUntil(() -> !room.adminEmails.contains(me) && room.chatHidden);
        assertEquals(NONE, menuOf(room, R.id.menu_userroomactivity_viewmembers, ann.email));
    }

    // J73 rules: a room left with keep-login off is left on the server, its messages no longer reach the user, and
    // reopening it offers to keep the login; a room left with keep-login on keeps the user in, and its messages
    // notify while away
    @Test
    public void leavingWithAndWithoutKeepLogin() {
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        String books = createRoom(ann, "Books");
        String garden = createRoom(ann, "Garden");
        enters(ann, books);
        enters(ann, garden);
        ActivityController<MainActivity2> home = Jobs.home();
        ActivityController<RoomActivityUser> room = openRoom(home, "Books");
        // The menu item switches keep-login off for Books once the warning's positive button is
        // confirmed; Garden is left with its setting untouched.
        tapMenu(room.get(), R.id.menu_userroomactivity_keepmelogin);
        tapButton(Jobs.shownAlert(Jobs.text(R.string.youNoLongerWillReceive)), AlertDialog.BUTTON_POSITIVE);
        leave(room);
        leave(openRoom(home, "Garden"));

        String me = Jobs.myEmail();
        assertFalse(listed("user_getmembersinroompost", books, me));
        assertTrue(listed("user_getmembersinroompost", garden, me));
        // The login records are compared as whole strings; after the two leaves they differ only
        // in the middle field.
        assertEquals("0/0/1", login(books));
        assertEquals("0/1/1", login(garden));
        says(ann, books, "Books", "Anyone?");
        says(ann, garden, "Garden", "Roses are out");
        // Of the two messages only Garden's push reaches the device, giving one notification and
        // one stored row, while Books stores nothing.
        assertEquals(1, Jobs.deliverPushes(stub.server));
        assertEquals(List.of("Garden|Ann: Roses are out"), UserRoomJobsTest.notifications());
        assertEquals(1, UserRoomJobsTest.rows(garden).size());
        assertEquals(NONE, UserRoomJobsTest.rows(books));

        // Reopening Books puts the user back on its member list before the prompt; confirming
        // turns its record into "1/1/1" and shows keep-login checked again.
        RoomActivityUser again = openRoom(home, "Books").get();
        assertTrue(listed("user_getmembersinroompost", books, me));
        tapButton(Jobs.shownAlert(Jobs.text(R.string.youLoggedOutFromThisRoom)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("1/1/1", login(books));
        assertTrue(UserRoomJobsTest.menuItem(again, R.id.menu_userroomactivity_keepmelogin).isChecked());
    }
}
