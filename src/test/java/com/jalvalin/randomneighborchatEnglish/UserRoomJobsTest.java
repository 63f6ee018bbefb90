/*
 * Exercises the user-room screen end to end. Peers act only through posts to the server, as their
 * devices would, and what the server pushes to them is read back with takePushes. The app's own
 * user acts through real activities built with Robolectric. Helpers fall into a peer side
 * (createRoom, enters, says, pushed, listed) and an app side (createOwnRoom, openRoom, menu and
 * list taps, and readers of DataProvider and notifications). Each action is checked from three
 * sides: the screen, the rows DataProvider stored, and the server's lists or pushes.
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
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import unnamed.ChatUser;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * J67–J73: a user-created room (RoomActivityUser), opened from the home screen's private rooms tab. Other members
 * are other users of the stand-in server; what they send reaches the app as pushes.
 */
@RunWith(RobolectricTestRunner.class)
public class UserRoomJobsTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Icon content posted with every peer-created room; the server only has to accept it.
     */
    static final String ICON = Base64.getEncoder().encodeToString(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9});

    // ---- the room's owner and other members, acting through the server as their devices do

    /** Another user creates a room as CreateRoom does; gives its id. */
    static String createRoom(Jobs.Peer owner, String name) {
        // The reply must contain "success". The id is then looked up by name, so room names must
        // be unique within a test.
        assertTrue(Jobs.post("user_create_room_vol", "owner_email", owner.email, "roomname", name, "room_desc", name + " talk",
                "icon_base64", ICON).contains("success"));
        return roomId(name);
    }

    /**
     * Scans the server's whole room list and gives the id of the first room with exactly this
     * name. A malformed reply or a missing name fails the test with an AssertionError instead of
     * returning null.
     */
    static String roomId(String name) {
        try {
            JSONArray rooms = new JSONArray(Jobs.post("user_get_rooms_list"));
            for (int i = 0; i < rooms.length(); i++) {
                if (rooms.getJSONObject(i).getString("roomname").equals(name)) return rooms.getJSONObject(i).getString("id");
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no room " + name);
    }

    static void enters(Jobs.Peer p, String roomId) {
        // Uses the peer's push token and device id, so later room messages are pushed to that
        // token. The reply is not checked.
        Jobs.post("user_enter_room_dev", "regId", p.token, "email", p.email, "roomid", roomId, "deviceid", p.deviceId);
    }

    static void says(Jobs.Peer p, String roomId, String roomName, String msg) {
        // The gender, age, avatar and colour fields are fixed and do not depend on how the peer
        // signed up. The reply must be exactly "success".
        assertEquals("success", Jobs.post("user_sendtoroom", "roomid", roomId, "fromEmail", p.email, "msg", msg, "callerName", p.name,
                "callerGender", "Female", "callerAge", "30", "callerRegID", p.token, "callerAvatar", "0", "roomName", roomName,
                "rank", "0", "activitylevel", "0", "deviceid", p.deviceId, "textColor", "#000000",
                "packageName", "com.jalvalin.randomneighborchatEnglish"));
    }

    /** The message fields of the pushes the server sent to the user since the last call. */
    static List<String> pushed(StubServerRule stub, Jobs.Peer p) {
        List<String> l = new ArrayList<>();
        // takePushes removes what it returns, so tests call this once to discard older pushes
        // before the ones they count. Only the message field is kept, such as
        // "USERForwardToRoom.Good morning"; other fields need takePushes directly.
        for (Map<String, String> push : stub.server.takePushes(p.token)) l.add(push.get("message"));
        return l;
    }

    static boolean listed(String endpoint, String roomId, String email) {
        // The email is matched with its surrounding double quotes, so an email that is only part
        // of a longer listed one does not count.
        return Jobs.post(endpoint, "roomid", roomId).contains("\"" + email + "\"");
    }

    // ---- the app's user

    /** The app's user creates a room in CreateRoom, started as the home screen starts it; gives its id. */
    static String createOwnRoom(String name) {
        // Passes the user's email the way the home screen does. The icon chooser is answered with
        // an 8x8 JPEG from the cache folder.
        CreateRoom create = Robolectric.buildActivity(CreateRoom.class,
                new Intent(Jobs.app(), CreateRoom.class).putExtra("email", Jobs.myEmail())).setup().get();
        create.findViewById(R.id.imageViewRoomIcon).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
        shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("icon"))));
        ((EditText) create.findViewById(R.id.txtRoomName)).setText(name);
        ((EditText) create.findViewById(R.id.txtRoomDesc)).setText(name + " talk");
        // Create is answered with the review alert, and its positive button closes CreateRoom. The
        // room's id can then be found on the server.
        create.findViewById(R.id.btnCreate).performClick();
        String review = Jobs.text(R.string.reviewRoom);
        Jobs.waitUntil(() -> Jobs.shownAlert(review) != null);
        tapButton(Jobs.shownAlert(review), AlertDialog.BUTTON_POSITIVE);
        assertTrue(create.isFinishing());
        return roomId(name);
    }

    static File image(String name) {
        // Each call writes a real 8x8 JPEG into the app's cache folder, replacing any earlier file
        // of the same name. Any I/O failure fails the test.
        File f = new File(Jobs.app().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return f;
    }

    /** Taps the room's row in the private rooms tab (refreshed first) and opens the screen from the intent it starts. */
    static ActivityController<RoomActivityUser> openRoom(ActivityController<MainActivity2> home, String name) {
        // Item 5 of connectionHelper is the private-rooms tab, whose list holds the rooms.
        RoomsListFragmentUser tab = (RoomsListFragmentUser) home.get().connectionHelper.getItem(5);
        ListView list = tab.getListView();
        // The refresh is asked for only when the row is missing, so a list that already shows the
        // room is not reloaded under the tap.
        if (rowOf(list, name) < 0) tab.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_refresh_USER_Room_List));
        Jobs.waitUntil(() -> rowOf(list, name) >= 0);
        int row = rowOf(list, name);
        // performItemClick needs a row view, so one is made from the adapter; the row may not be
        // laid out on screen.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The tap only starts an intent, and Robolectric does not launch it. The room screen is
        // built by hand from that intent.
        Intent intent = Jobs.nextStarted(home.get(), RoomActivityUser.class);
        ActivityController<RoomActivityUser> room = Robolectric.buildActivity(RoomActivityUser.class, intent).setup();
        // Opening the room raises the Play Store refusal, which is dismissed. isPlayStoreBuild is
        // then set true, so the room acts as a store build for the rest of the test.
        Jobs.dismissPlayStoreAlert();
        room.get().isPlayStoreBuild = true;
        Jobs.waitUntil(() -> room.get().chatHidden); // the room's lists of admins and image senders are in
        Jobs.settle();
        return room;
    }

    static int rowOf(ListView list, String roomName) {
        // Compares RoomItem names in adapter order. A null adapter, meaning the list is not loaded
        // yet, gives -1, which openRoom reads as not there yet.
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (((unnamed.RoomItem) a.getItem(i)).getRoomName().equals(roomName)) return i;
        }
        return -1;
    }

    /** Back: the screen closes. */
    static void leave(ActivityController<RoomActivityUser> room) {
        // finish comes before the lifecycle calls, so the screen sees a real close rather than a
        // move to the background. leaveUserRooms relies on that difference: stopping keeps the
        // user a member, closing removes them.
        room.get().finish();
        room.pause().stop().destroy();
        Jobs.settle();
    }

    static MenuItem menuItem(RoomActivityUser room, int id) {
        return ((Toolbar) room.findViewById(R.id.toolbarRoomActivityUser)).getMenu().findItem(id);
    }

    static void tapMenu(RoomActivityUser room, int id) {
        // performIdentifierAction returns false for an id the toolbar menu lacks, so a missing
        // item fails here.
        assertTrue(((Toolbar) room.findViewById(R.id.toolbarRoomActivityUser)).getMenu().performIdentifierAction(id, 0));
        Jobs.idle();
    }

    /** Long-presses a row of a shown list; gives the titles of the context menu that opens, none if it opens none. */
    static List<String> longPress(ListView list, int position) {
        // Waits until the row is laid out, because getChildAt only reaches visible rows. The first
        // visible position is subtracted to turn the list position into a child index.
        Jobs.waitUntil(() -> list.isShown() && list.getChildCount() > position);
        // The latest dialog before the press is kept, so a press that opens nothing can be told
        // apart from an older dialog that is still the latest.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        Jobs.idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        // When no new dialog appeared, or it is not showing, the loop never runs and the list
        // stays empty.
        for (int i = 0; menu != before && menu.isShowing() && i < menu.getListView().getCount(); i++) {
            titles.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        return titles;
    }

    /** Long-presses the row and taps the context menu item with this title. */
    static void moderate(ListView list, int position, String title) {
        List<String> menu = longPress(list, position);
        // The offered titles are part of the failure message, so a wrong title shows what was
        // there instead.
        assertTrue(menu + " has no " + title, menu.contains(title));
        Jobs.tapDialogItem(menu.indexOf(title));
    }

    /** Position of the user with this email in a list the screen loaded. */
    static int indexOf(List<? extends ChatUser> users, String email) {
        // Matches the email exactly. An absent user fails the test instead of giving -1.
        for (int i = 0; i < users.size(); i++) if (users.get(i).getEmail().equals(email)) return i;
        throw new AssertionError(email + " not listed");
    }

    static Cursor query(Uri uri, String roomId) {
        // Selects the rows of any DataProvider table by its roomid column.
        return Jobs.app().getContentResolver().query(uri, null, "roomid = ?", new String[]{roomId}, null);
    }

    /** The room's stored messages as "type:message:msgstatus". */
    static List<String> rows(String roomId) {
        List<String> l = new ArrayList<>();
        // Rows are read in the provider's order, and tests index them in sending order; for
        // example, row 3 is the reply.
        try (Cursor c = query(DataProvider.roomMessagesUri, roomId)) {
            while (c.moveToNext()) {
                // type is the MessageType ordinal. msgstatus is 0 while the server has not
                // answered, as sent checks, and tests expect 1 afterwards.
                l.add(c.getInt(c.getColumnIndexOrThrow("type")) + ":" + c.getString(c.getColumnIndexOrThrow("message")) + ":"
                        + c.getInt(c.getColumnIndexOrThrow("msgstatus")));
            }
        }
        return l;
    }

    /** The server has answered every message the user sent to the room. */
    static boolean sent(String roomId) {
        // A message of the user's still at status 0 is unanswered, so zero such rows means every
        // send has finished. This also holds when nothing was stored, as with the empty text.
        try (Cursor c = Jobs.app().getContentResolver().query(DataProvider.roomMessagesUri, null,
                "roomid = ? AND senderEmail = ? AND msgstatus = 0", new String[]{roomId, Jobs.myEmail()}, null)) {
            return c.getCount() == 0;
        }
    }

    static String row(DataProvider.MessageType type, String message, int status) {
        // Builds the same form rows gives: row(OUTGOING, "Hi", 1) gives OUTGOING's ordinal
        // followed by ":Hi:1".
        return type.ordinal() + ":" + message + ":" + status;
    }

    /** The room's introomslogin row as "logedin/keeplogin/notificationstatus", or null. */
    static String login(String roomId) {
        try (Cursor c = query(DataProvider.inRoomsLoginUri, roomId)) {
            // Only the first row counts. The three flags read, for example, "0/1/1" after the
            // screen stops with keep-login on.
            return !c.moveToFirst() ? null : c.getString(c.getColumnIndexOrThrow("logedin")) + "/"
                    + c.getString(c.getColumnIndexOrThrow("keeplogin")) + "/" + c.getString(c.getColumnIndexOrThrow("notificationstatus"));
        }
    }

    /** Texts of the notifications showing, as "title|text". */
    static List<String> notifications() {
        List<String> l = new ArrayList<>();
        NotificationManager nm = (NotificationManager) Jobs.app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Title and text come from the notification's extras, and a missing one appears as
            // "null" in the result.
            l.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return l;
    }

    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // Takes the text of every TextView, buttons and hidden views included, each followed by a
        // newline. roomInfoRefreshAndKeepLogin relies on this to match "Books\n".
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static void buy(StubServerRule stub, RoomActivityUser room, String product, String token) {
        // The token is marked paid on the server before verifyPurchase, so the purchase passes the
        // server's check.
        stub.server.setPaid(token);
        room.verifyPurchase(Jobs.purchase(product, token));
    }

    // J67: a room another user created, entered from the second row of the private rooms tab
    @Test
    public void enterUserRoom() {
        // Two rooms are created so that "Garden" is the second row, and the tap must open the
        // right one.
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        createRoom(ann, "Books");
        String garden = createRoom(ann, "Garden");
        ActivityController<MainActivity2> home = Jobs.home();
        RoomActivityUser room = openRoom(home, "Garden").get();

        assertEquals(garden, room.roomId);
        // A room just entered reads "1/1/1": logged in, with keep-login and notifications on.
        assertEquals("1/1/1", login(garden));
        assertTrue(listed("user_getmembersinroompost", garden, Jobs.myEmail()));
        // Entering one room must not make the user a member of the other.
        assertFalse(listed("user_getmembersinroompost", roomId("Books"), Jobs.myEmail()));
        toastShown(Jobs.text(R.string.WelcomeToIntRoom) + " Garden");
        try (Cursor c = query(DataProvider.userRoomInfoUri, garden)) {
            assertTrue(c.moveToFirst());
            assertEquals("Garden talk", c.getString(c.getColumnIndexOrThrow("roomdesc")));
            assertEquals(ann.email, c.getString(c.getColumnIndexOrThrow("owneremail")));
            assertEquals("Ann", c.getString(c.getColumnIndexOrThrow("urownername")));
            // The icon from the server is saved as a file, and the room-info row keeps its path.
            assertTrue(new File(c.getString(c.getColumnIndexOrThrow("iconpath"))).exists());
        }
        assertEquals("Garden", room.getSupportActionBar().getTitle());
        // The owner is among the room's admins. The user, a plain member of someone else's room,
        // is not among the authorized senders.
        assertTrue(room.adminEmails.contains(ann.email));
        assertFalse(room.authorizedEmails.contains(Jobs.myEmail()));
    }

    // J68: two texts, an empty one (nothing is sent), a reply to another member's message, two emoji
    @Test
    public void sendTextReplyAndEmoji() {
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        String books = createRoom(ann, "Books");
        enters(ann, books);
        ActivityController<MainActivity2> home = Jobs.home();
        RoomActivityUser room = openRoom(home, "Books").get();
        // Discards ann's pushes from the room entry, so the assert below counts only the texts.
        pushed(stub, ann);
        View send = room.findViewById(R.id.send_btn_fr_room_user);
        // The empty text goes through the same click. sent is true at once because nothing was
        // stored, and the rows show only the two real texts.
        for (String text : new String[]{"Good morning", "", "Anyone reading?"}) {
            room.messageInput.setText(text);
            send.performClick();
            Jobs.waitUntil(() -> sent(books));
        }
        assertEquals(List.of(row(DataProvider.MessageType.OUTGOING, "Good morning", 1),
                row(DataProvider.MessageType.OUTGOING, "Anyone reading?", 1)), rows(books));
        // Each text reaches the other member as a push whose message is a type prefix, a dot, and
        // the text.
        assertEquals(List.of("USERForwardToRoom.Good morning", "USERForwardToRoom.Anyone reading?"), pushed(stub, ann));

        says(ann, books, "Books", "Chapter two?");
        // Hands the server's pushes for this install to the app, where the room screen stores and
        // lists ann's message.
        Jobs.deliverPushes(stub.server);
        MessagesFragmentRoomUser messages = (MessagesFragmentRoomUser) room.getSupportFragmentManager().findFragmentById(R.id.msg_list_fr_room_user);
        Jobs.waitUntil(() -> positionOf(messages, "Chapter two?") >= 0);
        // Another member's message offers exactly these two items, and "Reply" is item 0.
        assertEquals(List.of("Reply", "Copy name"), longPress(messages.getListView(), positionOf(messages, "Chapter two?")));
        Jobs.tapDialogItem(0);
        // adContainer's visibility follows the pending reply: visible after Reply is chosen, gone
        // once the reply is sent.
        assertEquals(View.VISIBLE, room.adContainer.getVisibility());
        room.messageInput.setText("Yes, page 12");
        send.performClick();
        // Four rows: the two texts, ann's incoming message, and the reply.
        Jobs.waitUntil(() -> rows(books).size() == 4 && sent(books));
        assertEquals(row(DataProvider.MessageType.OUTGOINGREPLY, "Yes, page 12", 1), rows(books).get(3));
        try (Cursor c = query(DataProvider.roomMessagesUri, books)) {
            // The reply is the last row, and it keeps the quoted sender and text next to its own
            // message.
            c.moveToLast();
            assertEquals("Ann", c.getString(c.getColumnIndexOrThrow("replySenderName")));
            assertEquals("Chapter two?", c.getString(c.getColumnIndexOrThrow("replySenderText")));
        }
        assertEquals(View.GONE, room.adContainer.getVisibility());
        // takePushes is used directly here because the quoted sender's name is in a field other
        // than message.
        Map<String, String> reply = stub.server.takePushes(ann.token).get(0);
        assertEquals("USERForwardToRoomReply.Yes, page 12", reply.get("message"));
        assertEquals("Ann", reply.get("sendernamereply"));

        // Emoji are chosen by grid position, and positions 3 and 5 are sent as the texts "3" and
        // "5".
        for (int emoji : new int[]{3, 5}) {
            room.findViewById(R.id.send_emo_btn_fr_userroom).performClick();
            Jobs.idle();
            GridView grid = Jobs.latestAlert().findViewById(R.id.myemojigridview);
            grid.performItemClick(grid.getAdapter().getView(emoji, null, grid), emoji, emoji);
            Jobs.waitUntil(() -> sent(books));
        }
        assertEquals(List.of(row(DataProvider.MessageType.OUTGOINGEMO, "3", 1), row(DataProvider.MessageType.OUTGOINGEMO, "5", 1)),
                rows(books).subList(4, 6));
        assertEquals(List.of("EMOUSERForwardToRoom.3", "EMOUSERForwardToRoom.5"), pushed(stub, ann));
    }

    // J69: images need the room's authorization (a member of another's room is refused); the owner buys room-image
    // credits 5, 10 and 15 behind billing and sends an image, which takes one
    @Test
    public void sendImagesAndBuyImageCredits() {
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        createRoom(ann, "Books");
        ActivityController<MainActivity2> home = Jobs.home();
        ActivityController<RoomActivityUser> books = openRoom(home, "Books");
        // In ann's room the user is not authorized, so the button shows a refusal and no image
        // picker starts.
        books.get().findViewById(R.id.send_image_btn_fr_room_user).performClick();
        assertNotNull(Jobs.shownAlert(Jobs.text(R.string.youarenotauthorized)));
        assertNull(startedForResult(books.get(), RoomActivityUser.ALT_REQUEST_CODE));
        leave(books);

        // In the user's own room the owner may send images. With no credits, the button first
        // shows the credit packs and a count of 0.
        String photos = createOwnRoom("Photos");
        enters(ann, photos);
        RoomActivityUser room = openRoom(home, "Photos").get();
        View sendImage = room.findViewById(R.id.send_image_btn_fr_room_user);
        sendImage.performClick();
        String imagesToSend = Jobs.text(R.string.textView_ImagesToSend);
        Jobs.waitUntil(() -> (imagesToSend + ":0").equals(room.creditActivityText.getText().toString()));
        Jobs.tapDialogItem(1); // the credit packs: ten
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("credit_ten_roomimages_en", room.lastMessage); // billing is asked for this pack here

        // Credits add up across packs: 5, then 5 + 10 = 15, then 15 + 15 = 30. The second column
        // is the running total shown after each pack.
        Object[][] packs = {{"credit_five_roomimages_en", 5, R.string.success_add_Five_RoomImage_dialog},
                {"credit_ten_roomimages_en", 15, R.string.success_add_ten_RoomImage_dialog},
                {"credit_fifteen_roomimages_en", 30, R.string.success_add_fifteen_RoomImage_dialog}};
        for (Object[] pack : packs) { // product, credits after it, its message
            // Each pack gets its own token, so each purchase is verified separately.
            buy(stub, room, (String) pack[0], "token-" + pack[0]);
            String message = Jobs.text((Integer) pack[2]);
            Jobs.waitUntil(() -> Jobs.shownAlert(message) != null);
            assertEquals(imagesToSend + ":" + pack[1], room.creditActivityText.getText().toString());
            Jobs.dismiss(Jobs.shownAlert(message));
        }
        // The server's count must match the screen's final total of 30.
        assertEquals("30", Jobs.post("getCredit", "sub_email", Jobs.myEmail(), "credit_type", "no_of_images_room"));

        // Discards ann's earlier pushes, so exactly one push is expected for the image.
        pushed(stub, ann);
        sendImage.performClick();
        ShadowActivity.IntentForResult[] started = {null};
        // The picker starts only after the credit check, so the test waits for it with the same
        // captured-array pattern as sign-in.
        Jobs.waitUntil(() -> (started[0] = startedForResult(room, RoomActivityUser.ALT_REQUEST_CODE)) != null);
        ShadowActivity.IntentForResult pick = started[0];
        // Sending the picked JPEG takes one credit, from 30 to 29, on screen and on the server.
        shadowOf(room).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image("shelf"))));
        Jobs.waitUntil(() -> (imagesToSend + ":29").equals(room.creditActivityText.getText().toString()));
        assertEquals(1, rows(photos).size());
        assertTrue(rows(photos).get(0), rows(photos).get(0).startsWith(DataProvider.MessageType.OUTGOINGImage.ordinal() + ":")
                && rows(photos).get(0).endsWith(":1"));
        toastShown(Jobs.text(R.string.CA_ImageSent));
        List<String> toAnn = pushed(stub, ann);
        assertEquals(1, toAnn.size());
        assertTrue(toAnn.get(0), toAnn.get(0).startsWith("USERImageToRoom."));
        assertEquals("29", Jobs.post("getCredit", "sub_email", Jobs.myEmail(), "credit_type", "no_of_images_room"));
    }

    // J70: room-audio credits bought behind billing; the microphone once denied, then two clips recorded and sent
    @Test
    public void recordAndSendAudio() {
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        String books = createRoom(ann, "Books");
        enters(ann, books);
        ActivityController<MainActivity2> home = Jobs.home();
        RoomActivityUser room = openRoom(home, "Books").get();
        View record = room.findViewById(R.id.send_Audio_btn_fr_RAU);
        String youHave = Jobs.text(R.string.textView_RoomAudio_you_have);
        record.performClick();
        // With zero credits, recording first shows the audio packs; the positive button picks the
        // five-credit pack.
        Jobs.waitUntil(() -> (youHave + ":0").equals(room.creditInfoText.getText().toString()));
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE); // the credit packs: five
        buy(stub, room, "credit_five_roomaudio_en", "token-audio");
        String added = Jobs.text(R.string.success_add_Five_RoomAudio_dialog);
        Jobs.waitUntil(() -> Jobs.shownAlert(added) != null);
        Jobs.dismiss(Jobs.shownAlert(added));
        assertEquals(youHave + ":5", room.creditInfoText.getText().toString());

        record.performClick();
        // With credits, recording asks for the microphone with request code 119 before anything
        // else.
        Jobs.waitUntil(() -> shadowOf(room).getLastRequestedPermission() != null);
        assertEquals(119, shadowOf(room).getLastRequestedPermission().requestCode);
        // The result is delivered by hand, because Robolectric only records permission requests. A
        // denial gives the toast and leaves no recorder.
        room.onRequestPermissionsResult(119, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        toastShown(Jobs.text(R.string.PermissionErrorRecordAudio));
        assertNull(room.mediaRecorder);

        // Granted in the shadow application, so the next clicks record without asking again.
        shadowOf(Jobs.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        pushed(stub, ann);
        for (int clip = 1; clip <= 2; clip++) {
            record.performClick();
            Jobs.waitUntil(() -> room.mediaRecorder != null);
            // The shadow recorder writes nothing, so the test writes bytes to the recorder's
            // output path before stopping.
            File audio = new File(shadowOf(room.mediaRecorder).getOutputPath());
            writeAudio(audio);
            Dialog recording = ShadowDialog.getLatestDialog();
            button(recording.getWindow().getDecorView(), Jobs.text(R.string.StopRecording)).performClick();
            // Each clip takes one credit; after the second clip, 5 - 2 = 3 remain, which the
            // server's count confirms at the end.
            String left = youHave + ":" + (5 - clip);
            Jobs.waitUntil(() -> left.equals(room.creditInfoText.getText().toString()));
            // Each audio row stores the file path as its message.
            assertEquals(row(DataProvider.MessageType.OUTGOINGAudio, audio.getPath(), 1), rows(books).get(clip - 1));
        }
        toastShown(Jobs.text(R.string.CA_AudioSent));
        List<String> toAnn = pushed(stub, ann);
        assertEquals(2, toAnn.size());
        assertTrue(toAnn.get(1), toAnn.get(1).startsWith("AudioToUserRoom."));
        assertEquals("3", Jobs.post("getCredit", "sub_email", Jobs.myEmail(), "credit_type", "no_of_audio_room"));
    }

    static void writeAudio(File f) {
        try {
            // Fixed bytes, so the clip that is sent is not an empty file.
            Files.write(f.toPath(), "#!AMR\n0123456789".getBytes());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void toastShown(String text) {
        // Waits instead of checking once, because the toast may follow a server reply.
        Jobs.waitUntil(() -> org.robolectric.shadows.ShadowToast.showedToast(text));
    }

    static void tapButton(AlertDialog alert, int which) {
        // A missing alert fails with this message rather than a NullPointerException on the next
        // line.
        assertNotNull("no such alert", alert);
        alert.getButton(which).performClick();
        Jobs.idle();
    }

    /** The activity the screen started for a result with this request code, or null. */
    static ShadowActivity.IntentForResult startedForResult(Activity from, int requestCode) {
        // getNextStartedActivityForResult removes each intent it returns. Activities with other
        // request codes that come first are dropped for good, and a later call will not see them.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (i.requestCode == requestCode) return i;
        }
        return null;
    }

    /** The row of the room's message list that shows this message, or -1. */
    static int positionOf(MessagesFragmentRoomUser messages, String message) {
        ListAdapter a = messages.getListAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // The adapter's items are cursors positioned on their row, so the message column gives
            // the row's text; the first match wins.
            Cursor c = (Cursor) a.getItem(i);
            if (message.equals(c.getString(c.getColumnIndexOrThrow("message")))) return i;
        }
        return -1;
    }

    static Button button(View v, String text) {
        // contentEquals compares with the button's CharSequence text directly. The search is depth
        // first and returns the first match.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    // J71: the owner's lists: a member's row opens a chat; assign and remove a supervisor, kick one member, block
    // and unblock another
    @Test
    public void listsAndModeration() {
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        Jobs.Peer bob = Jobs.Peer.signUp("Bob", "Male", "35");
        ActivityController<MainActivity2> home = Jobs.home();
        // The user owns Club, so the owner's moderation items appear on long-press.
        String club = createOwnRoom("Club");
        enters(ann, club);
        enters(bob, club);
        RoomActivityUser room = openRoom(home, "Club").get();

        tapMenu(room, R.id.menu_userroomactivity_viewmembers);
        // Three members: the owner and both peers.
        Jobs.waitUntil(() -> room.members.size() == 3);
        ListView members = room.membersListView;
        int at = indexOf(room.members, ann.email);
        // A plain tap on a member row starts a private chat with that member's email.
        members.performItemClick(members.getAdapter().getView(at, null, members), at, at);
        assertEquals(ann.email, Jobs.nextStarted(room, ChatActivityFragment.class).getStringExtra("email"));
        moderate(members, at, "Assign supervisor");
        Jobs.waitUntil(() -> listed("get_user_room_admins_post", club, ann.email));
        // The owner stays ahead of ann in the admin list.
        assertTrue(Jobs.post("get_user_room_admins_post", "roomid", club).indexOf(Jobs.myEmail())
                < Jobs.post("get_user_room_admins_post", "roomid", club).indexOf(ann.email));
        // The other members learn of the new supervisor through a room message push naming ann in
        // parentheses.
        Jobs.waitUntil(() -> pushed(stub, bob).contains("USERForwardToRoom.(Ann) " + Jobs.text(R.string.isassignedSuperVisor)));

        tapMenu(room, R.id.menu_userroomactivity_admins);
        // Two admins: the owner and ann.
        Jobs.waitUntil(() -> room.admins.size() == 2);
        moderate(room.listView, indexOf(room.admins, ann.email), "Remove supervisor");
        Jobs.waitUntil(() -> !listed("get_user_room_admins_post", club, ann.email));
        assertTrue(listed("get_user_room_admins_post", club, Jobs.myEmail()));

        // Discards earlier pushes, so the checks below see only the kick and block notices.
        pushed(stub, ann);
        pushed(stub, bob);
        tapMenu(room, R.id.menu_userroomactivity_viewmembers);
        // Waiting for a new membersListView makes sure the list was reloaded rather than the old
        // one read again.
        Jobs.waitUntil(() -> room.members.size() == 3 && room.membersListView != members);
        moderate(room.membersListView, indexOf(room.members, bob.email), "Remove from room");
        Jobs.waitUntil(() -> !listed("user_getmembersinroompost", club, bob.email));
        toastShown(Jobs.text(R.string.kickDoneUserRoom) + " Bob");
        // The kicked member is pushed a KICKED notice carrying the room id.
        assertTrue(pushed(stub, bob).contains("KICKEDFromUserRoom." + club));

        tapMenu(room, R.id.menu_userroomactivity_viewmembers);
        // After the kick, the owner and ann remain.
        Jobs.waitUntil(() -> room.members.size() == 2);
        moderate(room.membersListView, indexOf(room.members, ann.email), Jobs.text(R.string.blockTitle));
        Jobs.waitUntil(() -> listed("user_getblockedmembersinroom", club, ann.email));
        toastShown(Jobs.text(R.string.blockDoneUserRoom) + " Ann");
        // Blocking also removes the member from the room's member list.
        assertFalse(listed("user_getmembersinroompost", club, ann.email));
        assertTrue(pushed(stub, ann).contains("BLOCKEDFromUserRoom." + club));

        tapMenu(room, R.id.menu_userroomactivity_blockedUsers);
        Jobs.waitUntil(() -> room.blockedMemberList.size() == 1);
        // The blocked list shows in messageListView, and ann is its only row.
        moderate(room.messageListView, 0, "Unblock");
        Jobs.waitUntil(() -> !listed("user_getblockedmembersinroom", club, ann.email));
        toastShown(Jobs.text(R.string.UnblockDoneUserRoom) + " Ann");
        assertTrue(pushed(stub, ann).contains("UNBLOCKEDFromUserRoom." + club));
    }

    // J72: room information, its refresh, keep-login turned off and on again: the notifications setting stays on, a
    // push while away notifies, and the reopened room shows notifications checked
    @Test
    public void roomInfoRefreshAndKeepLogin() {
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        Jobs.Peer bob = Jobs.Peer.signUp("Bob", "Male", "35");
        String books = createRoom(ann, "Books");
        enters(ann, books);
        ActivityController<MainActivity2> home = Jobs.home();
        ActivityController<RoomActivityUser> controller = openRoom(home, "Books");
        RoomActivityUser room = controller.get();

        tapMenu(room, R.id.menu_userroomactivity_RoomInfo);
        // The room-info dialog's texts include the name on its own line, the owner's name in
        // parentheses, and the description.
        String info = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(info, info.contains("Books\n") && info.contains("(Ann)") && info.contains("Books talk"));
        Jobs.dismiss(ShadowDialog.getLatestDialog());

        // bob joins without the screen being told, so only the refresh shows the new count of 3 in
        // the subtitle and the stored row.
        enters(bob, books);
        tapMenu(room, R.id.menu_userroomactivity_RefreshRoomInfo);
        Jobs.waitUntil(() -> String.valueOf(room.getSupportActionBar().getSubtitle()).contains("(3)"));
        try (Cursor c = query(DataProvider.userRoomInfoUri, books)) {
            assertTrue(c.moveToFirst());
            assertEquals("3", c.getString(c.getColumnIndexOrThrow("urnofmem")));
        }

        MenuItem keepLogin = menuItem(room, R.id.menu_userroomactivity_keepmelogin);
        assertTrue(keepLogin.isChecked());
        // Turning keep-login off asks for confirmation, after which the row reads "1/0/1". Turning
        // it back on needs no confirmation.
        tapMenu(room, R.id.menu_userroomactivity_keepmelogin);
        tapButton(Jobs.shownAlert(Jobs.text(R.string.youNoLongerWillReceive)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("1/0/1", login(books));
        tapMenu(room, R.id.menu_userroomactivity_keepmelogin);
        assertTrue(keepLogin.isChecked());
        assertEquals("1/1/1", login(books));

        // Stopping with keep-login on clears only the logged-in flag, giving "0/1/1".
        controller.pause().stop();
        assertEquals("0/1/1", login(books));
        says(ann, books, "Books", "New shelf!");
        Jobs.deliverPushes(stub.server);
        // Away from the screen, a room message becomes a notification titled with the room name,
        // with the sender and text as its content.
        assertEquals(List.of("Books|Ann: New shelf!"), notifications());

        // The screen is resumed first, so leave's pause and stop run from a resumed state.
        controller.restart().start().resume();
        leave(controller);
        // Reopened from the tab, the screen shows both menu items checked from the stored
        // settings.
        RoomActivityUser again = openRoom(home, "Books").get();
        assertTrue(menuItem(again, R.id.menu_userroomactivity_Notification).isChecked());
        assertTrue(menuItem(again, R.id.menu_userroomactivity_keepmelogin).isChecked());
    }

    // J73: leaving two rooms with keep-login off: going away marks the room logged out, closing it leaves it
    @Test
    public void leaveUserRooms() {
        Jobs.Peer ann = Jobs.Peer.signUp("Ann", "Female", "30");
        String books = createRoom(ann, "Books");
        String garden = createRoom(ann, "Garden");
        ActivityController<MainActivity2> home = Jobs.home();
        // Both rooms go through the same steps, and the results differ only by room id.
        for (String[] r : new String[][]{{books, "Books"}, {garden, "Garden"}}) {
            ActivityController<RoomActivityUser> room = openRoom(home, r[1]);
            tapMenu(room.get(), R.id.menu_userroomactivity_keepmelogin);
            tapButton(Jobs.shownAlert(Jobs.text(R.string.youNoLongerWillReceive)), AlertDialog.BUTTON_POSITIVE);
            // With keep-login off, stopping logs the user out ("0/0/1") but keeps them a member on
            // the server.
            room.pause().stop();
            Jobs.settle();
            assertEquals("0/0/1", login(r[0]));
            assertTrue(listed("user_getmembersinroompost", r[0], Jobs.myEmail()));
            // Coming back logs the user in again without entering the room anew.
            room.restart().start().resume();
            Jobs.settle();
            assertEquals("1/0/1", login(r[0]));
            // Closing with keep-login off leaves the room: logged out locally and removed from the
            // server's member list.
            leave(room);
            assertEquals("0/0/1", login(r[0]));
            assertFalse(listed("user_getmembersinroompost", r[0], Jobs.myEmail()));
        }
    }
}
