/*
 * Robolectric tests that drive the home screen's public-room, user-room and media tabs against a
 * stub server. Each test first puts data on the server by posting the same requests other users'
 * apps would send, through the helpers enter, createRoom, buyPosts and createPost. It then builds
 * MainActivity2 with open(), takes a tab's fragment by its index and polls until the asynchronous
 * replies have filled it. Finally it checks the lists, the offline content-provider tables, the
 * rendered rows and the intents that taps start. The shared home field must be set before
 * fragment() or Jobs.row is called.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.Poster;
import unnamed.RoomItem;

/** The rooms, private rooms and media tabs: jobs J31–J38. */
@RunWith(RobolectricTestRunner.class)
public class RoomAndPostListsJobsTest {

    /**
     * Its server is used to mark purchase tokens as paid with setPaid, so later verification
     * requests for those tokens are accepted.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Set by open(), or directly in the warning test, and read by fragment() and the row lookups;
     * those fail with a NullPointerException if no activity has been built yet.
     */
    private MainActivity2 home;

    /** Lets the replies still on their way arrive in this test, not in the next one. */
    @After
    public void quiet() {
        // Runs after every test, so a slow reply cannot change the lists or alerts that the next
        // test checks.
        Jobs.settle();
    }

    // J31: the public rooms, named from their server names, with their member counts; kept for offline mode
    @Test
    public void publicRoomsAreListedWithTheirMembers() {
        Jobs.Peer anna = Jobs.Peer.signUp("Anna", "Female", "31");
        Jobs.Peer bert = Jobs.Peer.signUp("Bert", "Male", "44");
        // Rooms 1, 3 and 4 are the main, clean and adult rooms, in that order. Anna and Bert in
        // room 1, nobody in 3 and Bert in 4 give the expected counts of 2, 0 and 1.
        enter(anna, "1");
        enter(bert, "1");
        enter(bert, "4");
        open();
        RoomsListFragment rooms = fragment(4);
        // The list fills asynchronously; publicRooms keeps only the RoomItem entries of it.
        Jobs.waitUntil(() -> rooms.rooms.size() == 3);
        assertEquals(List.of(Jobs.text(R.string.roomname_main) + " 2", Jobs.text(R.string.roomname_clean) + " 0",
                Jobs.text(R.string.roomname_adult) + " 1"), publicRooms(rooms));
        // After a load the offline table holds one row per public room.
        assertEquals(3, count(DataProvider.mainRoomsOfflineUri));
        // The row shows the bare room name, without the member count that publicRooms appends.
        View row = Jobs.row(home, R.id.RecycleView_RoomList, 0);
        assertEquals(Jobs.text(R.string.roomname_main), ((TextView) row.findViewById(R.id.textRoomName)).getText().toString());

        enter(anna, "3");
        // The list stays at three rooms after the refresh, so the wait is on the clean room's
        // count going from 0 to 1.
        rooms.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh_Room_List));
        Jobs.waitUntil(() -> publicRooms(rooms).contains(Jobs.text(R.string.roomname_clean) + " 1"));
    }

    // J32: a tap on a public room opens it with the extras the room screen reads
    @Test
    public void tappingAPublicRoomOpensIt() {
        enter(Jobs.Peer.signUp("Anna", "Female", "31"), "3");
        open();
        RoomsListFragment rooms = fragment(4);
        Jobs.waitUntil(() -> rooms.rooms.size() == 3);

        // Position 1 is the clean room, which is why the expected id is "3".
        Jobs.row(home, R.id.RecycleView_RoomList, 1).performClick();
        Intent intent = Jobs.started(home, RoomActivity.class);
        assertEquals("3", intent.getStringExtra("roomid"));
        assertEquals(Jobs.text(R.string.roomname_clean), intent.getStringExtra("roomname"));
        assertEquals("A", intent.getStringExtra("intitysouce"));
        RoomActivity room = Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
        Jobs.dismissPlayStoreAlert();
        assertEquals("3", room.roomId);
        assertEquals(Jobs.text(R.string.roomname_clean), room.roomName);
        // The icon extra is the room id itself, and the member count of "1" is Anna alone.
        assertEquals("3", room.roomIcon);
        assertEquals("1", room.roomMembers);
        assertEquals("A", room.countryCode);
    }

    // J33: the rooms that users created, with name and description; kept for offline mode; the menu refreshes
    @Test
    public void userRoomsAreListed() {
        Jobs.Peer anna = Jobs.Peer.signUp("Anna", "Female", "31");
        createRoom(anna, "Books", "About books");
        createRoom(anna, "Films", "About films");
        open();
        RoomsListFragmentUser rooms = fragment(5);
        // Rooms come back in creation order, which the list and row assertions rely on.
        Jobs.waitUntil(() -> rooms.rooms.size() == 2);
        assertEquals(List.of("Books:About books", "Films:About films"), userRooms(rooms));
        assertEquals(2, count(DataProvider.userRoomsOfflineUri));
        ListView lv = rooms.getListView();
        // getView with a null convertView inflates a fresh row straight from the adapter, so no
        // layout pass is needed to read it.
        assertEquals("Films", ((TextView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.textRoomNameUser)).getText().toString());

        createRoom(Jobs.Peer.signUp("Bert", "Male", "44"), "Games", "About games");
        rooms.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh_USER_Room_List));
        // A room from another user is appended at the end, at index 2.
        Jobs.waitUntil(() -> rooms.rooms.size() == 3);
        assertEquals("Games:About games", userRooms(rooms).get(2));
    }

    // J34: a tap on a user room opens it with the extras the user-room screen reads
    @Test
    public void tappingAUserRoomOpensIt() {
        Jobs.Peer anna = Jobs.Peer.signUp("Anna", "Female", "31");
        createRoom(anna, "Books", "About books");
        createRoom(anna, "Films", "About films");
        open();
        RoomsListFragmentUser rooms = fragment(5);
        Jobs.waitUntil(() -> rooms.rooms.size() == 2);

        ListView lv = rooms.getListView();
        // Position and id are both 1, the Films row.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        Intent intent = Jobs.started(home, RoomActivityUser.class);
        // The server assigns room ids, so the expected id is read from the loaded list.
        String id = rooms.rooms.get(1).getRoomId();
        assertEquals(id, intent.getStringExtra("roomid"));
        assertEquals("Films", intent.getStringExtra("roomname"));
        // Nobody has entered Films, so its member count is "0".
        assertEquals("0", intent.getStringExtra("roommembers"));
        RoomActivityUser room = Robolectric.buildActivity(RoomActivityUser.class, intent).setup().get();
        Jobs.dismissPlayStoreAlert();
        assertEquals(id, room.roomId);
        assertEquals("Films", room.roomName);
    }

    // J35: a user who still has rooms is warned; "cancel" deletes them, "create" asks for the subscription (refused by billing here)
    @Test
    public void aUserWithRoomsIsWarned() {
        // Jobs.myEmail() only has a value after Jobs.signUp(), so the user's own rooms are made
        // after sign-up but before the activity is built. With open() the tab would load before
        // they exist.
        createRoom(Jobs.Peer.signUp("Anna", "Female", "31"), "Books", "About books");
        Intent start = Jobs.signUp();
        createRoom(null, "Mine", "My own room");
        createRoom(null, "Mine too", "My second room");
        home = Robolectric.buildActivity(MainActivity2.class, start).setup().get();
        RoomsListFragmentUser rooms = fragment(5);
        // Three rooms: Anna's one plus the user's two.
        Jobs.waitUntil(() -> rooms.rooms.size() == 3);

        home.findViewById(R.id.floatingActionButton_add).performClick(); // creating a room needs the subscription
        // Play Billing is unavailable under Robolectric, so the tap ends in this alert.
        assertEquals("Error: Subscriptions not supported on your device yet. Sorry!", Jobs.alertMessage());

        // Called directly as billing's reply; a reply with no subscription makes the activity show
        // the delete warning.
        home.verifySubscription(null, null, 0, "RoomRent", ""); // billing's answer: no room subscription
        Jobs.waitUntil(() -> Jobs.text(R.string.DeleteRoomWarning).equals(Jobs.alertMessage()));
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE); // create: the subscription is asked for again
        assertEquals("Error: Subscriptions not supported on your device yet. Sorry!", Jobs.alertMessage());
        // Still 2: the positive button asks again for the subscription and keeps the rooms.
        assertEquals("2", Jobs.post("user_getUserRoomsCount", "sub_email", Jobs.myEmail()));

        home.verifySubscription(null, null, 0, "RoomRent", "");
        Jobs.waitUntil(() -> Jobs.text(R.string.DeleteRoomWarning).equals(Jobs.alertMessage()));
        Jobs.tapAlertButton(AlertDialog.BUTTON_NEGATIVE); // cancel: the rooms go
        // Polls the server until the delete has gone through.
        Jobs.waitUntil(() -> "0".equals(Jobs.post("user_getUserRoomsCount", "sub_email", Jobs.myEmail())));
        // the app's own refresh does not wait for the delete's reply (its comment says so): the user's refresh shows it
        Jobs.settle();
        rooms.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh_USER_Room_List));
        // Only Anna's room is left.
        Jobs.waitUntil(() -> userRooms(rooms).equals(List.of("Books:About books")));
    }

    // J36: posts grouped by poster: one row a poster with a strip of their posts; kept for offline mode
    @Test
    public void postsAreGroupedByPoster() {
        Jobs.Peer anna = Jobs.Peer.signUp("Anna", "Female", "31");
        Jobs.Peer bert = Jobs.Peer.signUp("Bert", "Male", "44");
        // Each poster gets five posts before creating any.
        buyPosts(anna, 5);
        buyPosts(bert, 5);
        createPost(anna, "Sea", "At the sea");
        createPost(anna, "Hills", "In the hills");
        createPost(bert, "Town", "In town");
        open();
        MediaShareFragment media = fragment(6);
        // The loading flag must be clear as well, so the offline-table and row checks run after
        // the load has finished.
        Jobs.waitUntil(() -> media.posterList.size() == 2 && !media.loadInProgress);
        assertEquals(List.of("Anna", "Bert"), posters(media));
        assertEquals(3, count(DataProvider.offlineUserPostUri));
        // Three posts in the post table, but one poster row each for Anna and Bert.
        assertEquals(2, count(DataProvider.posterInfoUri));
        View annaRow = Jobs.row(home, R.id.RecycleView_PostVertical, 0);
        // Anna has two posts, so her row shows "(2)" and her strip holds two tiles.
        assertEquals("(2)", ((TextView) annaRow.findViewById(R.id.textView_PosterPostsCount)).getText().toString());
        assertEquals(2, ((RecyclerView) annaRow.findViewById(R.id.RecycleView_PostHorizontal)).getAdapter().getItemCount());

        createPost(bert, "Park", "In the park");
        media.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // Bert's new post makes four stored posts, while the poster count stays at two.
        Jobs.waitUntil(() -> count(DataProvider.offlineUserPostUri) == 4 && media.posterList.size() == 2 && !media.loadInProgress);
        media.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        // The help menu item opens the help screen.
        Jobs.started(home, HelpActivity.class);
    }

    // J37: a tap on a post's tile opens the post with the extras the post screen reads
    @Test
    public void tappingAPostOpensIt() {
        Jobs.Peer anna = Jobs.Peer.signUp("Anna", "Female", "31");
        buyPosts(anna, 5);
        createPost(anna, "Sea", "At the sea");
        createPost(anna, "Hills", "In the hills");
        open();
        MediaShareFragment media = fragment(6);
        Jobs.waitUntil(() -> media.posterList.size() == 1 && !media.loadInProgress);

        RecyclerView strip = Jobs.row(home, R.id.RecycleView_PostVertical, 0).findViewById(R.id.RecycleView_PostHorizontal);
        // Under Robolectric the inner list has no size until it is measured and laid out. Without
        // a layout pass it has no view holders, and findViewHolderForAdapterPosition would return
        // null.
        strip.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 480, 300);
        strip.findViewHolderForAdapterPosition(0).itemView.performClick(); // the newest
        Intent intent = Jobs.started(home, PostActivity.class);
        // Pairs of extra key and expected value; the rank, activity level and rate are all "0" for
        // a new poster.
        String[][] extras = {{"postowner", anna.email}, {"postdesc", "In the hills"}, {"posttype", "0"}, {"postname", "Hills"},
                {"postername", "Anna"}, {"posterrank", "0"}, {"posteractivitylevel", "0"}, {"posterdeviceid", anna.deviceId}, {"postRate", "0"}};
        // The key is the failure message, so a failing assertion names the extra that differs.
        for (String[] e : extras) assertEquals(e[0], e[1], intent.getStringExtra(e[0]));
        PostActivity post = Robolectric.buildActivity(PostActivity.class, intent).setup().get();
        Jobs.dismissPlayStoreAlert();
        // The post id is assigned by the server, so it is checked against the intent rather than a
        // fixed value.
        assertEquals(intent.getStringExtra("postid"), post.postId);
        assertEquals("Hills", post.postName);
        assertEquals(anna.deviceId, post.posterDeviceId);
        assertEquals("0", post.postRate);
    }

    // J38: with no posts left the add button offers posts; once bought behind billing it opens the post editor
    @Test
    public void postsAreBoughtThenCreated() {
        // A freshly signed-up user has no posts, so the add button shows the pack dialog.
        open();
        MediaShareFragment media = fragment(6);
        home.findViewById(R.id.floatingActionButton_add_post).performClick();
        Jobs.waitUntil(() -> Jobs.text(R.string.dialog_Select_media_Amount_Title).equals(String.valueOf(shadowOf(Jobs.latestAlert()).getTitle())));
        // Item 1 is the ten-post pack, as the product id checked below shows.
        Jobs.tapDialogItem(1);
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE); // asks Play Billing, which is unavailable here
        assertEquals("ten_posts_ww_en", home.lastSearchText);

        // Marks the token as paid before the purchase is verified with the server.
        stub.server.setPaid("posts-token");
        // Called directly in place of billing's purchase callback.
        home.verifyPurchase(Jobs.purchase("ten_posts_ww_en", "posts-token"));
        // The counter reads ":10" once the server has credited the ten posts.
        Jobs.waitUntil(() -> media.postCountView.getText().toString().equals(Jobs.text(R.string.textView_mediashare_you_have) + ":10"));
        assertEquals(Jobs.text(R.string.success_add_ten_mediashare_dialog), Jobs.alertMessage());

        home.findViewById(R.id.floatingActionButton_add_post).performClick();
        ShadowActivity.IntentForResult[] editor = new ShadowActivity.IntentForResult[1];
        // Drains the queue of activities started for a result until a CreatePost start is found,
        // skipping any others. The loop stops when one is found or the queue is empty, and polling
        // repeats it until it succeeds.
        Jobs.waitUntil(() -> {
            for (ShadowActivity.IntentForResult i; editor[0] == null && (i = shadowOf(home).getNextStartedActivityForResult()) != null; )
                if (i.intent.getComponent().getClassName().equals(CreatePost.class.getName())) editor[0] = i;
            return editor[0] != null;
        });
        assertEquals(Jobs.myEmail(), editor[0].intent.getStringExtra("email"));
        // The request code the editor is started with.
        assertEquals(6935, editor[0].requestCode);
    }

    // ---- helpers

    private void open() {
        // Signs up a new user, builds the home activity and lets the first loads' replies arrive.
        home = Robolectric.buildActivity(MainActivity2.class, Jobs.signUp()).setup().get();
        Jobs.settle();
    }

    @SuppressWarnings("unchecked")
    private <T> T fragment(int tab) {
        // Tabs 4, 5 and 6 are the public rooms, the user rooms and the media fragment. The cast is
        // unchecked, so asking for the wrong type fails with a ClassCastException at the caller's
        // assignment.
        return (T) home.connectionHelper.fragments.get(tab);
    }


    /** Another user enters a public room, as the room screen does. */
    private static void enter(Jobs.Peer peer, String room) {
        // Uses the peer's token, email and device id, as the room screen would.
        Jobs.post("enter_room_dev", "regId", peer.token, "email", peer.email, "roomid", room, "deviceid", peer.deviceId);
    }

    /** A room made as the room editor (CreateRoom) sends it; null: by the app's user. */
    private static void createRoom(Jobs.Peer owner, String name, String desc) {
        // A null owner uses the app user's email; the icon is sent empty.
        Jobs.post("user_create_room_vol", "icon_base64", "", "owner_email", owner == null ? Jobs.myEmail() : owner.email,
                "roomname", name, "room_desc", desc, "versionCode", "1", "packageName", "com.jalvalin.randomneighborchatEnglish");
    }

    /** Another user buys posts: Play confirms the purchase, then the server checks and credits it as the app asks. */
    private void buyPosts(Jobs.Peer peer, int n) {
        // The token is "posts-" plus the peer's account, so each peer's purchase has its own
        // token.
        String json = Jobs.purchase("five_posts_ww_en", "posts-" + peer.account).getOriginalJson();
        stub.server.setPaid("posts-" + peer.account);
        // The purchase is verified first and then the posts are credited, the same order the app
        // uses.
        Jobs.post("verifyNew", "myResponseData", json, "mySignature", "signature");
        Jobs.post("AddPostsMod", "sub_email", peer.email, "NoOfPosts", String.valueOf(n), "originalJson", json);
    }

    /** A post made as the post editor (CreatePost) sends it: a small image. */
    private static void createPost(Jobs.Peer owner, String name, String desc) {
        // Type "0" with a short base64 image, enough for the server to store a post.
        Jobs.post("user_create_post_vol", "postname", name, "postmedia64", "/9j/4AAQSkZJRgABAQ==", "postdesc", desc,
                "postowner", owner.email, "posttype", "0", "versionCode", "1", "packageName", "com.jalvalin.randomneighborchatEnglish");
    }

    private static List<String> publicRooms(RoomsListFragment f) {
        List<String> l = new ArrayList<>();
        // Other entries in the list are skipped. Each entry becomes "name count", for example
        // "Main 2".
        for (Object o : f.rooms) if (o instanceof RoomItem) l.add(((RoomItem) o).getRoomName() + " " + ((RoomItem) o).getMembers());
        return l;
    }

    private static List<String> userRooms(RoomsListFragmentUser f) {
        List<String> l = new ArrayList<>();
        // Each room becomes "name:description", for example "Books:About books".
        for (RoomItem r : f.rooms) l.add(r.getRoomName() + ":" + r.getDesc());
        return l;
    }

    private static List<String> posters(MediaShareFragment f) {
        List<String> l = new ArrayList<>();
        // Poster names come back in list order.
        for (Poster p : f.posterList) l.add(p.getPosterName());
        return l;
    }


    private static int count(Uri table) {
        // The cursor is closed by try-with-resources, and the count is the table's row total.
        try (Cursor c = Jobs.app().getContentResolver().query(table, null, null, null, null)) {
            return c.getCount();
        }
    }
}
