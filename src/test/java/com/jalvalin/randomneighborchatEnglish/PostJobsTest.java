/*
 * Runs the app's post and room screens end to end under Robolectric against a stub server. Other
 * users are signed up, and their posts are created through direct server calls. The home screen's
 * media tab is then used to open, like, comment on and create posts, and a simulated subscription
 * leads into room creation. The static helpers at the bottom are shared with other tests: they
 * find post tiles by forcing a layout of the nested lists, read content-provider rows, catch
 * started activities and answer pickers with generated files. Most screen work finishes
 * asynchronously, so the tests wait on a condition before they assert.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** J75–J81: viewing posts, their likes and comments, creating a post and a room, as the home screen leads to them. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {

    /**
     * JUnit builds a new test-class instance for each test, so each test gets its own rule, and
     * stub.server is the server the helpers below write to.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    // J75: a picture post and a video post opened from their tiles in the media tab
    @Test
    public void viewPostsFromTheMediaTab() throws Exception {
        // A second user whose posts this device will view; peers act only through server calls,
        // never through screens.
        Jobs.Peer lena = Jobs.Peer.signUp("Lena", "Female", "27");
        // Type "0" makes a picture post and "1" a video post; only the video's id is kept, because
        // its stored file name and stream URL contain it.
        createPost(stub.server, lena, "Hill", "A green hill", "0");
        String waves = createPost(stub.server, lena, "Waves", "The waves at the pier", "1");
        MainActivity2 main = Jobs.home().get();
        // Each pass opens one post and destroys its screen before the next, so both posts are
        // entered from the same home screen.
        for (String name : new String[]{"Hill", "Waves"}) {
            ActivityController<PostActivity> post = openPost(main, name);
            PostActivity screen = post.get();
            // PostActivity stores the post row asynchronously, so the assertions that read it wait
            // for it to appear first.
            Jobs.waitUntil(() -> row(DataProvider.userPostUri, "postid", screen.postId) != null);
            assertEquals(name, screen.getSupportActionBar().getTitle().toString());
            // The poster name is expected with a trailing space, exactly as the screen sets it.
            assertEquals("Lena ", screen.posterNameText.getText().toString());
            Map<String, String> stored = row(DataProvider.userPostUri, "postid", screen.postId);
            // iconpath holds the local file the post's media was saved to; createPost uploaded
            // "media of <name>", so matching the file content shows that the bytes came through
            // intact.
            File media = new File(stored.get("iconpath"));
            assertEquals("media of " + name, new String(Files.readAllBytes(media.toPath()), StandardCharsets.UTF_8));
            // The postLoginUri row for this post reads "1" while its screen is open; after destroy
            // it must read "0".
            assertEquals("1", row(DataProvider.postLoginUri, "roomid", screen.postId).get("logedin"));
            if (name.equals("Hill")) {
                assertEquals("0", stored.get("posttype"));
                assertEquals(View.VISIBLE, screen.mediaImage.getVisibility());
                // the picture opens in a viewer
                screen.mediaImage.performClick();
                // getNextStartedActivity removes the intent from the shadow's queue, so each
                // picture tap is checked once.
                Intent viewer = shadowOf(screen).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, viewer.getAction());
                assertEquals("image/*", viewer.getType());
            } else {
                // the video is streamed from the server
                assertEquals("1", stored.get("posttype"));
                // The video is saved as post_<id>.mp4; for example, an id of 12 would give
                // post_12.mp4.
                assertEquals("post_" + waves + ".mp4", media.getName());
                assertEquals(View.VISIBLE, screen.playerView.getVisibility());
                assertEquals(View.GONE, screen.mediaImage.getVisibility());
                // The player's current item must point at the server's mp4 path for this post id,
                // so only the URL's end is compared.
                assertTrue(screen.player.getCurrentMediaItem().playbackProperties.uri.toString()
                        .endsWith("/gcm_server_php/PostsMedia/WW/mp4/" + waves + ".mp4"));
            }
            // Running the full lifecycle to destroy is what lets the screen mark the post as left,
            // which the next line checks.
            post.pause().stop().destroy();
            assertEquals("0", row(DataProvider.postLoginUri, "roomid", screen.postId).get("logedin"));
        }
    }

    // J75, J87: a comment pushed while the user is away; its notification opens the post, which is downloaded
    @Test
    public void viewAPostFromItsNotification() throws Exception {
        Jobs.Peer lena = Jobs.Peer.signUp("Lena", "Female", "27");
        Jobs.Peer kai = Jobs.Peer.signUp("Kai", "Male", "31");
        String sea = createPost(stub.server, lena, "Sea", "The sea at noon", "0");
        MainActivity2 main = Jobs.home().get();
        // The post is opened once and closed, so the user is away from it when the comment
        // arrives.
        openFromMediaTab(main, "Sea").pause().stop().destroy();
        // the post is not stored on this device any more
        Jobs.app().getContentResolver().delete(DataProvider.userPostUri, null, null);
        // comment() also enters Kai into the post before sending, so the server treats Kai as a
        // reader.
        comment(kai, sea, "Lovely colours");
        // Hands the server's queued pushes to the app, which posts the notification checked below.
        Jobs.deliverPushes(stub.server);

        NotificationManager notifications = (NotificationManager) Jobs.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // The notification's contentIntent is a PendingIntent; the shadow gives back the Intent it
        // would start.
        Intent opened = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(2, opened.getExtras().size()); // postid and postname only
        // The screen is built from the notification's own intent, so it has only the post id and
        // name and must download the rest.
        ActivityController<PostActivity> post = Robolectric.buildActivity(PostActivity.class, opened).setup();
        // openPost is not used here, so the Play Store alert is dismissed directly; nothing is
        // sent, so sendingAllowed stays untouched.
        Jobs.dismissPlayStoreAlert();
        PostActivity screen = post.get();
        // The row reappears only once the download has been stored.
        Jobs.waitUntil(() -> row(DataProvider.userPostUri, "postid", sea) != null);
        assertEquals("0", screen.postType);
        assertEquals("Lena ", screen.posterNameText.getText().toString());
        assertEquals("The sea at noon ", screen.postDescText.getText().toString());
        assertEquals(View.VISIBLE, screen.mediaImage.getVisibility());
        post.pause().stop().destroy();
    }

    // J76: like, then dislike instead; another user's like counts too
    @Test
    public void likeAndDislikeAPost() throws Exception {
        Jobs.Peer lena = Jobs.Peer.signUp("Lena", "Female", "27");
        Jobs.Peer kai = Jobs.Peer.signUp("Kai", "Male", "31");
        String sea = createPost(stub.server, lena, "Sea", "The sea at noon", "0");
        // Kai's like goes straight to the server, so the screen should show one like before the
        // user does anything.
        Jobs.post("updateSubStatusLikeDislike", "sub_email", kai.email, "postID", sea, "subLikeStatus", "1");
        PostActivity screen = openPost(Jobs.home().get(), "Sea").get();
        Jobs.waitUntil(() -> "1".equals(screen.likesText.getText().toString()));

        // The user's like raises the count from 1 to 2, and the server records this user's status
        // as "1".
        screen.thumbUpButton.performClick();
        Jobs.waitUntil(() -> "2".equals(screen.likesText.getText().toString()));
        assertEquals("1", votes(sea).getString("subLikeStatus"));
        // Disliking replaces the like rather than adding to it: likes fall back to Kai's 1,
        // dislikes become 1, and the status becomes "2".
        screen.thumbDownButton.performClick();
        Jobs.waitUntil(() -> "1".equals(screen.dislikesText.getText().toString()) && "1".equals(screen.likesText.getText().toString()));
        assertEquals("2", votes(sea).getString("subLikeStatus"));
    }

    // J77: two text comments and an emoji reach the other readers of the post; theirs arrive in the list
    @Test
    public void commentWithTextAndEmoji() throws Exception {
        Jobs.Peer lena = Jobs.Peer.signUp("Lena", "Female", "27");
        Jobs.Peer kai = Jobs.Peer.signUp("Kai", "Male", "31");
        String sea = createPost(stub.server, lena, "Sea", "The sea at noon", "0");
        // Kai must have entered the post for the user's comments to be pushed to Kai's token.
        enterPost(kai, sea);
        PostActivity screen = openPost(Jobs.home().get(), "Sea").get();

        // Each text is typed and then sent with the room send button, giving two comments.
        for (String text : new String[]{"Beautiful", "Where is this?"}) {
            screen.messageEdit.setText(text);
            screen.findViewById(R.id.send_btn_fr_room_user).performClick();
        }
        // The emoji button opens a dialog that holds a grid of emojis.
        screen.findViewById(R.id.send_emo_btn_fr_userroom).performClick();
        GridView emojis = Jobs.latestDialog().findViewById(R.id.myemojigridview);
        // Clicking grid item 3 sends an emoji comment that is stored with type 7 and message "3".
        emojis.performItemClick(emojis.getAdapter().getView(3, null, emojis), 3, 3);
        // All three comments count once their msgstatus reaches 1, which happens asynchronously:
        // two text comments of type 1 plus the emoji.
        Jobs.waitUntil(() -> count(DataProvider.postMessagesUri, "roomid = ? AND msgstatus = 1", sea) == 3);
        assertEquals(2, count(DataProvider.postMessagesUri, "roomid = ? AND type = 1", sea));
        assertEquals(1, count(DataProvider.postMessagesUri, "roomid = ? AND type = 7 AND message = '3'", sea));
        // Pushes queued for Kai's token arrive in no order the test relies on, so they are sorted
        // before comparing.
        List<String> received = messages(stub.server.takePushes(kai.token));
        // A null comparator means natural String order, which puts "EMO…" before "USER…".
        received.sort(null);
        assertEquals(List.of("EMOUSERForwardToPost.3", "USERForwardToPost.Beautiful", "USERForwardToPost.Where is this?"), received);

        // Kai's reply is delivered as a push and stored as a received comment of type 0.
        comment(kai, sea, "Thanks!");
        Jobs.deliverPushes(stub.server);
        assertEquals(1, count(DataProvider.postMessagesUri, "roomid = ? AND type = 0 AND message = 'Thanks!'", sea));
        ListView list = ((MessagesFragmentPost) screen.getSupportFragmentManager().findFragmentById(R.id.msg_list_fr_room_user)).getListView();
        // The list should show four rows: the three sent comments and Kai's reply.
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 4);
    }

    // J78: no audio credit yet: ten are bought (behind billing), a denied microphone, then two clips
    @Test
    public void audioCommentsWithBoughtCredits() throws Exception {
        Jobs.Peer lena = Jobs.Peer.signUp("Lena", "Female", "27");
        Jobs.Peer kai = Jobs.Peer.signUp("Kai", "Male", "31");
        String sea = createPost(stub.server, lena, "Sea", "The sea at noon", "0");
        enterPost(kai, sea);
        PostActivity screen = openPost(Jobs.home().get(), "Sea").get();
        View audioButton = screen.findViewById(R.id.send_Audio_btn_fr_RAU);

        // With no audio credit, the first tap shows a price dialog instead of recording.
        audioButton.performClick();
        Jobs.waitUntil(() -> Jobs.text(R.string.toViewPrice).equals(titleOfLatestAlert()));
        // Item 1 is the second choice, the ten-credit pack whose product id is checked next.
        Jobs.tapDialogItem(1); // ten credits
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("credit_ten_roomaudio_en", screen.selectedSku);
        // The token is marked paid on the stub before verifyPurchase, which the test calls itself
        // in place of the billing flow, so the server accepts it.
        stub.server.setPaid("audio-token");
        screen.verifyPurchase(Jobs.purchase("credit_ten_roomaudio_en", "audio-token"));
        Jobs.waitUntil(() -> Jobs.text(R.string.success_add_ten_RoomAudio_dialog).equals(Jobs.alertMessage()));
        // The server now holds 10 audio credits for this user.
        assertEquals("10", credit("no_of_audio_room"));

        // With credit, a tap shows the remaining count ":10" and asks for the microphone
        // permission.
        audioButton.performClick();
        Jobs.waitUntil(() -> Jobs.text(R.string.textView_RoomAudio_you_have).concat(":10").equals(screen.audioCreditText.getText().toString())
                && shadowOf(screen).getLastRequestedPermission() != null);
        // The denial is passed with request code 119, and the screen must answer with the
        // permission toast.
        screen.onRequestPermissionsResult(119, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        Jobs.toastShown(Jobs.text(R.string.PermissionErrorRecordAudio));
        // Once the permission is granted, each further tap starts recording straight away.
        shadowOf(Jobs.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        for (int clip = 1; clip <= 2; clip++) {
            audioButton.performClick();
            // mediaRecorder is set only when recording has started, which marks the point where
            // its output path exists.
            Jobs.waitUntil(() -> screen.mediaRecorder != null);
            String path = shadowOf(screen.mediaRecorder).getOutputPath();
            // Bytes are written at the recorder's output path, so a file with content exists when
            // recording stops and the clip is sent.
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(("#!AMR clip " + clip).getBytes(StandardCharsets.UTF_8));
            }
            // The stop button is found by its text anywhere in the recording dialog's view tree.
            button(Jobs.latestDialog().getWindow().getDecorView(), Jobs.text(R.string.StopRecording)).performClick();
            // Each clip spends one credit: after clip 1, 10 - 1 gives "9", and after clip 2, "8".
            String left = String.valueOf(10 - clip);
            Jobs.waitUntil(() -> screen.audioCreditText.getText().toString().endsWith(":" + left));
            assertEquals(left, credit("no_of_audio_room"));
        }
        // Both clips are stored as sent comments of type 5.
        assertEquals(2, count(DataProvider.postMessagesUri, "roomid = ? AND type = 5 AND msgstatus = 1", sea));
        List<String> received = messages(stub.server.takePushes(kai.token));
        assertEquals(2, received.size());
        // Only the first push's prefix is checked; the second push is only counted.
        assertTrue(received.get(0).startsWith("AudioToUserPost."));
    }

    // J79: notifications and keep-login of the post, background, settings; tapping commenters opens chats with them
    @Test
    public void postScreenSettingsAndCommenters() throws Exception {
        Jobs.Peer lena = Jobs.Peer.signUp("Lena", "Female", "27");
        Jobs.Peer kai = Jobs.Peer.signUp("Kai", "Male", "31");
        Jobs.Peer mia = Jobs.Peer.signUp("Mia", "Female", "24");
        String sea = createPost(stub.server, lena, "Sea", "The sea at noon", "0");
        PostActivity screen = openPost(Jobs.home().get(), "Sea").get();

        // The options menu belongs to the screen's toolbar, so items are looked up there and
        // passed to onOptionsItemSelected.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbarRoomActivityUser)).getMenu();
        // Post notifications start switched on.
        assertTrue(menu.findItem(R.id.menu_userroomactivity_Notification).isChecked());
        // Selecting notifications and keep-login once each leaves both columns of the post's login
        // row at "0".
        screen.onOptionsItemSelected(menu.findItem(R.id.menu_userroomactivity_Notification));
        screen.onOptionsItemSelected(menu.findItem(R.id.menu_userroomactivity_keepmelogin));
        Map<String, String> login = row(DataProvider.postLoginUri, "roomid", sea);
        assertEquals("0", login.get("notificationstatus"));
        assertEquals("0", login.get("keeplogin"));

        screen.onOptionsItemSelected(menu.findItem(R.id.menu_userroomactivity_changebackground));
        // Changing the background starts a picker for a result; its reply carries a 300-byte file.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file("bg.jpg", 300)));
        String background = Jobs.prefs("myBackgroundsSP").getString("RC_PA_BG_Image", "N/A");
        // The preference stores a path to the saved copy, whose size must equal the picked 300
        // bytes.
        assertEquals(300, new File(background).length());
        screen.onOptionsItemSelected(menu.findItem(R.id.menu_userroomactivity_Cancelbackground));
        // The default passed here is null, so reading "N/A" shows that cancelling wrote "N/A"
        // itself.
        assertEquals("N/A", Jobs.prefs("myBackgroundsSP").getString("RC_PA_BG_Image", null));
        screen.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        assertNotNull(Jobs.started(screen, SettingsActivity.class));

        // Two users comment, so the list should end up with two rows, one per commenter.
        comment(kai, sea, "Hi from Kai");
        comment(mia, sea, "Hi from Mia");
        Jobs.deliverPushes(stub.server);
        ListView list = ((MessagesFragmentPost) screen.getSupportFragmentManager().findFragmentById(R.id.msg_list_fr_room_user)).getListView();
        Jobs.waitUntil(() -> list.getAdapter().getCount() == 2);
        List<String> opened = new ArrayList<>();
        for (int position = 0; position < 2; position++) {
            // The row order of Kai and Mia is not assumed; the started chat's email decides which
            // peer each row belonged to.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            Intent chat = Jobs.started(screen, ChatActivityFragment.class);
            Jobs.Peer commenter = kai.email.equals(chat.getStringExtra("email")) ? kai : mia;
            // The chat is opened with the commenter's push token as regid.
            assertEquals(commenter.token, chat.getStringExtra("regid"));
            opened.add(chat.getStringExtra("name"));
        }
        opened.sort(null);
        assertEquals(List.of("Kai", "Mia"), opened);
    }

    // J80: posts bought from the media tab (behind billing), then two posts: an empty title and an
    // oversized picture are refused first
    @Test
    public void createPostsFromTheMediaTab() throws Exception {
        MainActivity2 main = Jobs.home().get();
        MediaShareFragment media = mediaTab(main);
        View addPost = main.findViewById(R.id.floatingActionButton_add_post);
        // With no posts credit yet, the add button shows the amount dialog instead of opening
        // CreatePost.
        addPost.performClick();
        Jobs.waitUntil(() -> Jobs.text(R.string.dialog_Select_media_Amount_Title).equals(titleOfLatestAlert()));
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        stub.server.setPaid("posts-token");
        // A verified five-posts purchase gives this user 5 posts, which the tab shows as ":5".
        main.verifyPurchase(Jobs.purchase("five_posts_ww_en", "posts-token"));
        Jobs.waitUntil(() -> Jobs.text(R.string.success_add_five_mediashare_dialog).equals(Jobs.alertMessage()));
        assertEquals(Jobs.text(R.string.textView_mediashare_you_have) + ":5", media.postCountView.getText().toString());

        // With credit, the same button now starts CreatePost for a result.
        ShadowActivity.IntentForResult started = openCreatePost(main, addPost);
        CreatePost create = Robolectric.buildActivity(CreatePost.class, started.intent).setup().get();
        // Request code 9657 is the picture pick; the oversized file is refused and mediaPath stays
        // empty.
        pick(create, 9657, file("big.jpg", 2097153));
        assertEquals(Jobs.text(R.string.MaxImageSizeWarningPost), Jobs.alertMessage());
        assertEquals("", create.mediaPath);
        Jobs.latestAlert().dismiss();
        // A 500-byte picture is accepted, but create is then refused because the title is still
        // empty.
        pick(create, 9657, file("harbour.jpg", 500));
        create.descInput.setText("Boats at dusk");
        create.findViewById(R.id.btnCreate).performClick();
        assertEquals(Jobs.text(R.string.missingValuesInCreateRoom), Jobs.alertMessage());
        Jobs.latestAlert().dismiss();
        create.titleInput.setText("Harbour");
        sharePost(main, started, create);

        started = openCreatePost(main, addPost);
        create = Robolectric.buildActivity(CreatePost.class, started.intent).setup().get();
        ((RadioButton) create.findViewById(R.id.RadioVideo)).setChecked(true);
        pick(create, 6995, file("waves.mp4", 900));
        create.titleInput.setText("Waves");
        create.descInput.setText("The waves at the pier");
        sharePost(main, started, create);
        // Two posts were created from 5 credits, so the server reports 5 - 2 = 3 left.
        assertEquals("3", Jobs.post("getPosts", "sub_email", Jobs.myEmail()));
        // The later post, Waves, is expected first in the server's list and the earlier Harbour
        // second.
        JSONArray posts = new JSONArray(Jobs.post("get_posts_list_devid_rat"));
        assertEquals(2, posts.length());
        assertEquals("Waves", posts.getJSONObject(0).getString("postname"));
        assertEquals("1", posts.getJSONObject(0).getString("posttype"));
        assertEquals("Harbour", posts.getJSONObject(1).getString("postname"));
        assertEquals("0", posts.getJSONObject(1).getString("posttype"));
        assertEquals(Jobs.myEmail(), posts.getJSONObject(1).getString("postowner"));
        // the media tab shows them after the result
        RecyclerView posters = main.findViewById(R.id.RecycleView_PostVertical);
        // The tiles appear only once both results have reached the home screen and the tab has
        // reloaded.
        Jobs.waitUntil(() -> tile(posters, "Harbour") != null && tile(posters, "Waves") != null);
    }

    // J81: the create-group subscription bought (behind billing) opens CreateRoom; a missing icon is refused first
    @Test
    public void createARoomFromTheHomeScreen() throws Exception {
        MainActivity2 main = Jobs.home().get();
        // The weekly create-group subscription makes the home screen start CreateRoom for a
        // result.
        subscribe(stub.server, main, "create_weekly_group_en");
        ShadowActivity.IntentForResult started = waitForResult(main, CreateRoom.class);
        assertEquals(MainActivity2.createRoomRequestCode, started.requestCode);
        CreateRoom create = Robolectric.buildActivity(CreateRoom.class, started.intent).setup().get();

        create.txtRoomName.setText("Night owls");
        create.txtRoomDesc.setText("For those who stay up late");
        // The name and description are filled in, but no icon is set, so create is refused.
        create.findViewById(R.id.btnCreate).performClick();
        assertEquals(Jobs.text(R.string.missingValuesInCreateRoom), Jobs.alertMessage());
        // Two icons are picked, of 300 and 700 bytes; the server's stored icon later decodes to
        // 700 bytes, which shows the second pick replaced the first.
        for (int size : new int[]{300, 700}) { // the second icon picked replaces the first
            create.imageViewRoomIcon.performClick();
            ShadowActivity.IntentForResult picker = shadowOf(create).getNextStartedActivityForResult();
            // The icon picker is started with request code 9610.
            assertEquals(9610, picker.requestCode);
            shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file("owl" + size + ".jpg", size)));
        }
        // a pick that cannot be read keeps the last icon
        create.imageViewRoomIcon.performClick();
        // An OK result without data gives a toast and keeps the 700-byte icon.
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        Jobs.toastShown(Jobs.text(R.string.CA_CannotFindTheFile));
        create.findViewById(R.id.btnCreate).performClick();
        Jobs.waitUntil(() -> Jobs.text(R.string.reviewRoom).equals(Jobs.alertMessage()));
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(create.isFinishing());
        // CreateRoom finishes with result code 6985 after the review notice is confirmed.
        assertEquals(6985, shadowOf(create).getResultCode());

        JSONArray rooms = new JSONArray(Jobs.post("user_get_rooms_list"));
        assertEquals(1, rooms.length());
        assertEquals("Night owls", rooms.getJSONObject(0).getString("roomname"));
        // The server counts one room for this user.
        assertEquals("1", Jobs.post("user_getUserRoomsCount", "sub_email", Jobs.myEmail()));
        // The room's owner and icon sit in roominitials.roomInfo[0] of the server's answer for
        // this room id.
        JSONObject info = new JSONObject(Jobs.post("get_userroom_initials_all", "myroomid", rooms.getJSONObject(0).getString("id")))
                .getJSONObject("roominitials").getJSONArray("roomInfo").getJSONObject(0);
        assertEquals(Jobs.myEmail(), info.getString("owner_email"));
        assertEquals(700, Base64.decode(info.getString("icon_base64"), Base64.DEFAULT).length);
        // Handing CreateRoom's result back to the home screen makes its rooms tab reload.
        shadowOf(main).receiveResult(started.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        // The rooms tab is the pager's page 5, found by the tag format
        // "android:switcher:<viewId>:<position>" that pager adapters give their fragments.
        RoomsListFragmentUser roomsTab = (RoomsListFragmentUser) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":5");
        Jobs.waitUntil(() -> roomsTab.rooms.size() == 1 && "Night owls".equals(roomsTab.rooms.get(0).getRoomName()));
    }

    // J81: a create request answered after its screen has closed shows no dialog on that closed screen
    @Test
    public void aRoomAnsweredAfterItsScreenClosedShowsNoDialog() throws Exception {
        // Called only for its setup; the returned home screen is not used.
        Jobs.home();
        // CreateRoom is built directly with the email extra, skipping the subscription path.
        ActivityController<CreateRoom> screen = Robolectric.buildActivity(CreateRoom.class,
                new Intent(Jobs.app(), CreateRoom.class).putExtra("email", Jobs.myEmail())).setup();
        CreateRoom create = screen.get();
        create.imageViewRoomIcon.performClick();
        ShadowActivity.IntentForResult picker = shadowOf(create).getNextStartedActivityForResult();
        shadowOf(create).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file("owl.jpg", 300)));
        create.txtRoomName.setText("Night owls");
        create.txtRoomDesc.setText("For those who stay up late");
        create.findViewById(R.id.btnCreate).performClick();
        // Waits until the server has the room, so the request has been handled before the screen
        // closes.
        Jobs.waitOnServer(() -> Jobs.post("user_get_rooms_list").contains("Night owls"));
        screen.pause().stop().destroy();
        // Lets the pending answer reach the app after the screen has been destroyed.
        Jobs.settle();
        assertNull(Jobs.shownAlert(Jobs.text(R.string.reviewRoom)));
    }

    /** Taps the media tab's add button; with a posts credit the home screen opens CreatePost for a result. */
    private static ShadowActivity.IntentForResult openCreatePost(MainActivity2 main, View addPost) {
        // Fails if the start's request code or email extra does not match what the home screen is
        // expected to send.
        addPost.performClick();
        ShadowActivity.IntentForResult started = waitForResult(main, CreatePost.class);
        assertEquals(MainActivity2.createPostRequestCode, started.requestCode);
        assertEquals(Jobs.myEmail(), started.intent.getStringExtra("email"));
        return started;
    }

    /** Taps "create", confirms the review notice and hands CreatePost's result back to the home screen. */
    private static void sharePost(MainActivity2 main, ShadowActivity.IntentForResult started, CreatePost create) {
        // The review notice appears asynchronously after the server accepts the post, and
        // confirming it finishes CreatePost.
        create.findViewById(R.id.btnCreate).performClick();
        Jobs.waitUntil(() -> Jobs.text(R.string.reviewPost).equals(Jobs.alertMessage()));
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(create.isFinishing());
        // The result code 6935 and the CREATEPOSTSTATUS "SUCCESS" extra are what the home screen
        // receives next.
        assertEquals(6935, shadowOf(create).getResultCode());
        assertEquals("SUCCESS", shadowOf(create).getResultIntent().getStringExtra("CREATEPOSTSTATUS"));
        // Delivering the result to the home screen lets the media tab update, as the caller's last
        // check relies on.
        shadowOf(main).receiveResult(started.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
    }

    /**
     * Taps the media area, checks that the picker was started with the expected request code and
     * answers it with the given file as data.
     */
    private static void pick(Activity activity, int requestCode, Uri media) {
        activity.findViewById(R.id.postImage).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(media));
    }

    /**
     * Returns the server's like and dislike data for the post, including this user's
     * subLikeStatus: "1" after a like and "2" after a dislike.
     */
    private JSONObject votes(String postId) throws Exception {
        return new JSONObject(Jobs.post("getPostLikesDisLikesAndSubStatus", "postid", postId, "sub_email", Jobs.myEmail()));
    }

    /**
     * Returns the server's remaining count of the given credit type as a string, for example "10"
     * for audio after the ten-pack.
     */
    private static String credit(String type) {
        return Jobs.post("getCredit", "sub_email", Jobs.myEmail(), "credit_type", type);
    }

    /**
     * Gives null when no alert exists or the latest one is closed, so a wait does not match a
     * dismissed dialog's title.
     */
    private static String titleOfLatestAlert() {
        AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return alert == null || !alert.isShowing() ? null : String.valueOf(shadowOf(alert).getTitle());
    }

    // ---- shared with the other post and settings tests

    /**
     * A subscription bought behind billing (testing.md): Google Play confirms it, the app verifies it with the
     * server (handlePurchase), then Play's acknowledgement reaches the app's callback.
     */
    static void subscribe(StubServer server, MainActivity2 main, String product) {
        // The token is the product id plus "-token"; marking it paid before handlePurchase lets
        // the server's verification succeed.
        Purchase purchase = Jobs.purchase(product, product + "-token");
        server.setPaid(product + "-token");
        main.handlePurchase(purchase);
        // Verification runs asynchronously, so it must settle before the server is asked for the
        // subscription.
        Jobs.settle();
        assertTrue(Jobs.post("get_user_subs_token", "email", Jobs.myEmail()).contains(product));
        // The acknowledgement callback chain is built by hand; response code 0 is the billing
        // library's OK.
        new PurchaseAcknowledgeCallback(new PurchaseVerificationCallback(main, purchase), purchase.getOriginalJson())
                .onAcknowledgePurchaseResponse(BillingResult.newBuilder().setResponseCode(0).build());
    }

    /** A post of another user: a posts credit bought through the server's purchase path, then user_create_post_vol. */
    static String createPost(StubServer server, Jobs.Peer peer, String name, String desc, String type) throws Exception {
        // The token joins the peer's account and the post name, so each created post gets its own
        // purchase.
        String token = "posts-" + peer.account + "-" + name;
        String json = Jobs.purchase("five_posts_ww_en", token).getOriginalJson();
        server.setPaid(token);
        // The purchase is first verified and then credited as five posts, so user_create_post_vol
        // below is allowed for this peer.
        Jobs.post("verifyNew", "myResponseData", json, "mySignature", "signature", "email", peer.email);
        Jobs.post("AddPostsMod", "sub_email", peer.email, "NoOfPosts", "5", "originalJson", json);
        // The media body is "media of <name>" in Base64 without line breaks;
        // viewPostsFromTheMediaTab reads this text back from the saved file.
        String media = Base64.encodeToString(("media of " + name).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        assertTrue(Jobs.post("user_create_post_vol", "postname", name, "postdesc", desc, "postowner", peer.email,
                "posttype", type, "postmedia64", media).contains("Success"));
        // The id is found by name in the full post list, and the first match wins; a name that is
        // never found fails with that name.
        JSONArray posts = new JSONArray(Jobs.post("get_posts_list_devid_rat"));
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getString("postname").equals(name)) return posts.getJSONObject(i).getString("id");
        }
        throw new AssertionError(name);
    }

    /** Another user opens the post on their device (user_enter_post), so its comments reach them. */
    static void enterPost(Jobs.Peer peer, String postId) {
        // Registers the peer's token as a reader of the post, so comments sent to it are pushed to
        // that token.
        Jobs.post("user_enter_post", "regId", peer.token, "email", peer.email, "postid", postId);
    }

    /** Another user comments on the post as the app sends a comment. */
    static void comment(Jobs.Peer peer, String postId, String text) {
        enterPost(peer, postId);
        // The caller's gender, age and other profile fields are sent as fixed values whatever the
        // peer; only the name, email, token and device id vary.
        assertEquals("success", Jobs.post("user_sendtopost", "postid", postId, "fromEmail", peer.email, "msg", text,
                "callerName", peer.name, "callerGender", "Female", "callerAge", "27", "callerRegID", peer.token,
                "callerAvatar", "0", "rank", "0", "activitylevel", "0", "deviceid", peer.deviceId));
    }

    /** Opens the post from the media tab and lets it through the Play Store check, as testing.md says. */
    static ActivityController<PostActivity> openPost(MainActivity2 main, String postName) {
        // The Play Store check is dismissed, then sendingAllowed is set directly on the screen so
        // sends go through.
        ActivityController<PostActivity> post = openFromMediaTab(main, postName);
        Jobs.dismissPlayStoreAlert();
        post.get().sendingAllowed = true;
        return post;
    }

    /**
     * Switches the home pager to page 6 and returns the media tab fragment.
     */
    static MediaShareFragment mediaTab(MainActivity2 main) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(6);
        // Runs pending work so the page's fragment is attached before it is looked up by tag.
        Jobs.idle();
        return (MediaShareFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":6");
    }

    /** Taps the post's tile in the home screen's media tab; gives PostActivity built from the intent it started. */
    static ActivityController<PostActivity> openFromMediaTab(MainActivity2 main, String postName) {
        mediaTab(main);
        RecyclerView posters = main.findViewById(R.id.RecycleView_PostVertical);
        // The post list loads asynchronously, so this waits until the named tile has been bound.
        Jobs.waitUntil(() -> tile(posters, postName) != null);
        tile(posters, postName).itemView.performClick();
        Jobs.idle();
        // The tile's tap starts PostActivity on the home screen, and that intent is used to build
        // the screen here.
        Intent intent = Jobs.started(main, PostActivity.class);
        ActivityController<PostActivity> post = Robolectric.buildActivity(PostActivity.class, intent).setup();
        // Lets the new screen's start-up work settle before the caller uses it.
        Jobs.settle();
        return post;
    }

    /**
     * Forces a measure and layout at 1080 by 1800, because the list binds children only during
     * layout; only the tiles laid out in that area are searched, and null means none matched.
     */
    static PostHorizontalAdapter.PostViewHolder tile(RecyclerView posters, String postName) {
        posters.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        posters.layout(0, 0, 1080, 1800);
        for (int i = 0; i < posters.getChildCount(); i++) {
            // Each outer row holds a horizontal strip of post tiles in its own RecyclerView.
            RecyclerView strip = ((PosterListAdapter.PosterViewHolder) posters.getChildViewHolder(posters.getChildAt(i))).postList;
            for (int j = 0; j < strip.getChildCount(); j++) {
                PostHorizontalAdapter.PostViewHolder h = (PostHorizontalAdapter.PostViewHolder) strip.getChildViewHolder(strip.getChildAt(j));
                if (postName.equals(h.post.getPostName())) return h;
            }
        }
        return null;
    }


    /** Waits until the activity has started the target for a result; gives that start. */
    static ShadowActivity.IntentForResult waitForResult(Activity from, Class<? extends Activity> target) {
        // A one-slot array holds the match, because the lambda cannot assign a local variable.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        Jobs.waitUntil(() -> {
            // Each pass drains every start queued for a result; starts of other activities are
            // dropped, and the last matching one is kept.
            for (ShadowActivity.IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
                if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(target.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A file of the given size that a picker hands back. */
    static Uri file(String name, int size) throws Exception {
        // Writes size zero bytes into the cache directory; a second file with the same name
        // overwrites the first.
        File f = new File(Jobs.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        return Uri.fromFile(f);
    }

    /** The first row of a provider table where the column has the value, as column -> value. */
    static Map<String, String> row(Uri table, String column, String value) {
        // The value is bound as a selection argument; the result is null for a null cursor or no
        // match, otherwise all columns of the first row read as strings.
        try (Cursor c = Jobs.app().getContentResolver().query(table, null, column + " = ?", new String[]{value}, null)) {
            if (c == null || !c.moveToFirst()) return null;
            Map<String, String> r = new java.util.HashMap<>();
            for (int i = 0; i < c.getColumnCount(); i++) r.put(c.getColumnName(i), c.getString(i));
            return r;
        }
    }

    /**
     * Counts the rows matching the where clause with its bound arguments.
     */
    static int count(Uri table, String where, String... args) {
        try (Cursor c = Jobs.app().getContentResolver().query(table, null, where, args, null)) {
            return c.getCount();
        }
    }

    /**
     * Collects each push's "message" value in the order the pushes are given.
     */
    static List<String> messages(List<Map<String, String>> pushes) {
        List<String> l = new ArrayList<>();
        for (Map<String, String> p : pushes) l.add(p.get("message"));
        return l;
    }

    /** The button with this text under the view. */
    static Button button(View view, String text) {
        // Searches depth first and returns the first view whose text matches exactly, or null if
        // none does.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button b = button(((ViewGroup) view).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }
}
