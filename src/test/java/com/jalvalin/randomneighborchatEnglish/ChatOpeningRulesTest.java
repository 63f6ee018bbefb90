/*
 * Checks what the private chat does when it opens: a block by the partner, a device ban, and a
 * block of the partner by the user. Each test first sets the state through requests to the stub
 * server and lets the pushes reach the app. It then opens the chat from the list and finds the
 * alert that shows by its message or title. After a dialog button is clicked, Jobs.idle() runs the
 * click's work before isFinishing is asserted. The list, closing and counting helpers are shared
 * from ChatMenuJobsTest.
 */
package com.jalvalin.randomneighborchatEnglish;

import static com.jalvalin.randomneighborchatEnglish.ChatMenuJobsTest.closeChat;
import static com.jalvalin.randomneighborchatEnglish.ChatMenuJobsTest.count;
import static com.jalvalin.randomneighborchatEnglish.ChatMenuJobsTest.messages;
import static com.jalvalin.randomneighborchatEnglish.ChatMenuJobsTest.openFromList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import unnamed.AppUtils;

/** What the private chat checks when it opens (J39, resting on J48, J49, J87): blocks by and of the partner, the ban. */
@RunWith(RobolectricTestRunner.class)
public class ChatOpeningRulesTest {

    /**
     * Each test gets its own stub server, so blocks and bans from one test never reach the next.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    // The partner blocked the user (their push reached the app): the chat says so and closes on OK; after the
    // partner's unblock it opens as usual
    @Test
    public void aPartnerWhoBlockedTheUserClosesTheChat() {
        Jobs.Peer peer = Jobs.Peer.signUp("Dana", "Female", "30");
        ActivityController<MainActivity2> home = Jobs.home();
        blockByPeer(peer, "1");
        // The push stores the blocker under the normalised email, so the count looks it up through
        // AppUtils.normalizeEmail rather than the raw address.
        assertEquals(1, count(DataProvider.blockersUri, "blockeremail = ?", AppUtils.normalizeEmail(peer.email)));

        ActivityController<ChatActivityFragment> chat = openFromList(home, peer);
        // The alert is matched by its message: the partner's name, a space, then the hasblockedYou
        // string.
        AlertDialog blocked = Jobs.shownAlert(peer.name + " " + Jobs.text(R.string.hasblockedYou));
        assertNotNull(blocked);
        assertEquals(Jobs.text(R.string.YouAreBlocked), String.valueOf(shadowOf(blocked).getTitle()));
        blocked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertTrue(chat.get().isFinishing());
        // The finished chat is closed before the list opens a new one.
        closeChat(chat);

        blockByPeer(peer, "0");
        // The unblock push empties the blockers table, so the next opening shows no block alert
        // and stays open.
        assertEquals(0, count(DataProvider.blockersUri, null));
        chat = openFromList(home, peer);
        assertNull(Jobs.shownAlert(peer.name + " " + Jobs.text(R.string.hasblockedYou)));
        assertFalse(chat.get().isFinishing());
    }

    // A device banned before its user signs up: the sign-up stores the ban (globalblk), the chat shows the ban and
    // closes on OK
    @Test
    public void aBannedUserSeesTheBanAndTheChatCloses() {
        Jobs.Peer admin = Jobs.Peer.signUp("Ada", "Female", "35");
        // Registers this peer as an admin on the stub server before it posts the device ban.
        stub.server.addAdmin(admin.email);
        AppHost.start(Jobs.app()); // the device, with its id, before the app's first start
        // The ban targets the device by its ANDROID_ID and leaves email and regid empty, since the
        // user has not signed up yet.
        Jobs.post("block_in_rc_deviceid", "blockeremail", admin.email, "email", "", "regid", "", "blockstatus", "1",
                "deviceid", Settings.Secure.getString(Jobs.app().getContentResolver(), Settings.Secure.ANDROID_ID));
        ActivityController<MainActivity2> home = Jobs.home();
        // Signing up on the banned device must store the ban as the globalblk flag in the
        // globalblkf preferences.
        assertTrue(Jobs.prefs("globalblkf").getBoolean("globalblk", false));

        ActivityController<ChatActivityFragment> chat = openFromList(home, admin);
        AlertDialog ban = null;
        // The ban alert is picked by its title, not through shownAlert. The loop scans every shown
        // dialog for a showing AlertDialog with the youBanned title; if several match, the last
        // one is kept.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && Jobs.text(R.string.youBanned).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                ban = (AlertDialog) d;
        assertNotNull(ban);
        // The ban text is in the dialog's custom view, a TextView, not in its message.
        assertEquals(Jobs.text(R.string.youBannedMessage), String.valueOf(((TextView) shadowOf(ban).getView()).getText()));
        // While the ban alert is up the chat stays open; only the OK click finishes it.
        assertFalse(chat.get().isFinishing());
        ban.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertTrue(chat.get().isFinishing());
    }

    // The user blocked the partner: each opening offers to unblock; Ignore keeps the chat and the block, unblocking
    // lifts it on the server and tells the partner
    @Test
    public void aUserWhoBlockedThePartnerIsOfferedToUnblock() {
        Jobs.Peer peer = Jobs.Peer.signUp("Dana", "Female", "30");
        ActivityController<MainActivity2> home = Jobs.home();
        ActivityController<ChatActivityFragment> chat = openFromList(home, peer);
        // Blocks the partner from the chat's menu. The wait then sees the blocked table get its
        // row, which is done asynchronously.
        shadowOf(chat.get()).clickMenuItem(R.id.action_block_fr);
        Jobs.waitUntil(() -> count(DataProvider.blockedUri, null) == 1);
        closeChat(chat);
        // Drains the partner's pushes so far, so the final check sees only those that unblocking
        // sends.
        messages(stub.server, peer);

        // The offer is matched by its text: the YouBlockedThisPerson string, then the partner's
        // name in brackets.
        String offer = Jobs.text(R.string.YouBlockedThisPerson) + " (" + peer.name + ")";
        chat = openFromList(home, peer);
        // The negative button ignores the offer: the chat stays open and the blocked row remains.
        Jobs.shownAlert(offer).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Jobs.idle();
        assertFalse(chat.get().isFinishing());
        assertEquals(1, count(DataProvider.blockedUri, null));
        closeChat(chat);

        chat = openFromList(home, peer);
        // The positive button unblocks. The blocked table empties, a notice is saved as a sent
        // message (msgstatus 1), and the partner gets the UNBLOCKEDFromUser. push followed by that
        // notice.
        Jobs.shownAlert(offer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        Jobs.waitUntil(() -> count(DataProvider.blockedUri, null) == 0);
        String notice = Jobs.NICKNAME + " " + Jobs.text(R.string.unblockMemberFrom) + " " + peer.name;
        Jobs.waitUntil(() -> count(DataProvider.messagesUri, "message = ? AND msgstatus = 1", notice) == 1);
        assertEquals(List.of("UNBLOCKEDFromUser.", notice), messages(stub.server, peer));
        assertFalse(chat.get().isFinishing());
    }

    /** The partner's device blocks ("1") or unblocks ("0") the app's user, whose app gets the server's push. */
    private void blockByPeer(Jobs.Peer peer, String status) {
        // Passes the status through unchanged as blockstatus, with the partner as blocker and the
        // app's own token as regid.
        Jobs.post("block_user_dev_Mod", "blocker_email", peer.email, "blocked_email", Jobs.myEmail(), "regid", Jobs.myToken(),
                "blockername", peer.name, "blockstatus", status, "deviceid", peer.deviceId);
        // Each block or unblock must reach the app as exactly one push; any other count fails
        // here.
        assertEquals(1, Jobs.deliverPushes(stub.server));
    }
}
