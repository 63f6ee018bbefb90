/*
 * Robolectric tests that drive a post screen against the stub server and check each step three
 * ways: on the screen, on the server through Jobs.post, and in the local postlogin row. Both tests
 * sign up two peers so that Lena owns the posts and Kai votes or comments from outside. The app's
 * own user then opens the posts from the home screen. The helpers at the end read the thumb icons,
 * the single postlogin row of a post, the toolbar menu and the notifications posted so far.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.Menu;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** The rules the post jobs rest on: the like/dislike toggle (J76), the keep-login and notification rows of a post (J75, J79, J87). */
@RunWith(RobolectricTestRunner.class)
public class PostRulesTest {

    /**
     * Gives each test its own stub.server, which the post, comment, push and token helpers below
     * all use.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    // J76: thumb up turns no vote or a dislike into a like and a like into no vote; thumb down likewise
    // for dislikes (0 none, 1 like, 2 dislike). Another user's like stays counted throughout.
    @Test
    public void likeAndDislikeToggle() throws Exception {
        Jobs.Peer lena = Jobs.Peer.signUp("Lena", "Female", "27");
        Jobs.Peer kai = Jobs.Peer.signUp("Kai", "Male", "31");
        String sea = PostJobsTest.createPost(stub.server, lena, "Sea", "The sea at noon", "0");
        // Kai's like is stored before the screen opens, so the screen starts with the user's vote
        // 0 and one like, which is what the wait below expects.
        Jobs.post("updateSubStatusLikeDislike", "sub_email", kai.email, "postID", sea, "subLikeStatus", "1");
        MainActivity2 main = Jobs.home().get();
        ActivityController<PostActivity> post = PostJobsTest.openPost(main, "Sea");
        PostActivity screen = post.get();
        // The screen loads its counts asynchronously, so the test polls instead of reading the
        // fields at once.
        Jobs.waitUntil(() -> "0".equals(screen.currentLikeStatus) && "1".equals(screen.likesText.getText().toString()));

        // tap (u)p or (d)own -> my vote, likes, dislikes
        String[][] taps = {{"u", "1", "2", "0"}, {"u", "0", "1", "0"}, {"d", "2", "1", "1"}, {"d", "0", "1", "0"},
                {"d", "2", "1", "1"}, {"u", "1", "2", "0"}, {"d", "2", "1", "1"}};
        // Trace from vote 0, likes 1, dislikes 0: up gives 1/2/0, up again gives 0/1/0, down gives
        // 2/1/1, down gives 0/1/0. In the last three rows a single tap moves a dislike straight to
        // a like (1/2/0) and back (2/1/1), and Kai's like is never lost.
        for (String[] tap : taps) {
            (tap[0].equals("u") ? screen.thumbUpButton : screen.thumbDownButton).performClick();
            Jobs.waitUntil(() -> tap[1].equals(screen.currentLikeStatus) && tap[2].equals(screen.likesText.getText().toString())
                    && tap[3].equals(screen.dislikesText.getText().toString()));
            // After every tap the server must agree with the screen, so a change shown only on the
            // screen fails here.
            JSONObject votes = new JSONObject(Jobs.post("getPostLikesDisLikesAndSubStatus", "postid", sea, "sub_email", Jobs.myEmail()));
            assertEquals(tap[1], votes.getString("subLikeStatus"));
            assertEquals(tap[2], votes.getString("mylikes"));
            assertEquals(tap[3], votes.getString("myDislikes"));
            assertThumbs(screen, tap[1]);
        }
        // the vote is shown again when the post is opened again
        post.pause().stop().destroy();
        // The last tap left a dislike ("2"), so the reopened screen must load that vote from the
        // server.
        PostActivity again = PostJobsTest.openPost(main, "Sea").get();
        Jobs.waitUntil(() -> "2".equals(again.currentLikeStatus));
        assertThumbs(again, "2");
    }

    // J79, J87: the postlogin row of a post: created on entry, its two flags kept apart when either is
    // switched, logedin cleared on leaving; pushed comments notify only while away with notifications on;
    // leaving the app gives up posts without keep-login
    @Test
    public void keepLoginAndNotificationRowsOfAPost() throws Exception {
        Jobs.Peer lena = Jobs.Peer.signUp("Lena", "Female", "27");
        Jobs.Peer kai = Jobs.Peer.signUp("Kai", "Male", "31");
        String sea = PostJobsTest.createPost(stub.server, lena, "Sea", "The sea at noon", "0");
        String hill = PostJobsTest.createPost(stub.server, lena, "Hill", "A green hill", "0");
        ActivityController<MainActivity2> home = Jobs.home();
        MainActivity2 main = home.get();

        // Entering the post creates its row with all three flags at "1", and the menu's two
        // checkboxes must match.
        ActivityController<PostActivity> post = PostJobsTest.openPost(main, "Sea");
        assertRow(sea, "1", "1", "1");
        Menu menu = menu(post.get());
        assertTrue(menu.findItem(R.id.menu_userroomactivity_keepmelogin).isChecked());
        assertTrue(menu.findItem(R.id.menu_userroomactivity_Notification).isChecked());
        PostJobsTest.comment(kai, sea, "While you are here");
        Jobs.deliverPushes(stub.server);
        // Kai's comment arrives while the post is open, so no notification may be posted.
        assertEquals(0, notifications());

        // switch each flag off and on again: the other one stays
        String[][] switches = {{"n", "1", "0"}, {"k", "0", "0"}, {"k", "1", "0"}, {"n", "1", "1"}, {"k", "0", "1"}, {"k", "1", "1"}};
        // Each row is flag, expected keeplogin, expected notificationstatus. For example "n" first
        // turns notifications off (1,0), and the two "k" rows then toggle keeplogin twice while
        // notificationstatus stays 0.
        for (String[] s : switches) {
            post.get().onOptionsItemSelected(menu.findItem(s[0].equals("n") ? R.id.menu_userroomactivity_Notification
                    : R.id.menu_userroomactivity_keepmelogin));
            assertRow(sea, "1", s[1], s[2]);
        }
        post.pause().stop().destroy();
        // Leaving clears logedin only and keeps both restored flags.
        assertRow(sea, "0", "1", "1");
        PostJobsTest.comment(kai, sea, "Are you there?");
        Jobs.deliverPushes(stub.server);
        // The user is away with notifications on, so exactly one notification appears.
        assertEquals(1, notifications());

        // opened again: the menu shows the stored flags; notifications off, then away
        post = PostJobsTest.openPost(main, "Sea");
        assertRow(sea, "1", "1", "1");
        post.get().onOptionsItemSelected(menu(post.get()).findItem(R.id.menu_userroomactivity_Notification));
        post.pause().stop().destroy();
        post = PostJobsTest.openPost(main, "Sea");
        assertFalse(menu(post.get()).findItem(R.id.menu_userroomactivity_Notification).isChecked());
        assertTrue(menu(post.get()).findItem(R.id.menu_userroomactivity_keepmelogin).isChecked());
        post.pause().stop().destroy();
        ((NotificationManager) Jobs.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        PostJobsTest.comment(kai, sea, "Hello?");
        Jobs.deliverPushes(stub.server);
        assertEquals(0, notifications());
        // The pushed comment is still stored locally although no notification was shown.
        assertEquals(1, PostJobsTest.count(DataProvider.postMessagesUri, "roomid = ? AND message = 'Hello?'", sea));

        // the other post without keep-login: leaving the app gives it up on the server, the first stays
        post = PostJobsTest.openPost(main, "Hill");
        // The menu item toggles keeplogin off for Hill only, and Sea keeps its "1".
        post.get().onOptionsItemSelected(menu(post.get()).findItem(R.id.menu_userroomactivity_keepmelogin));
        assertRow(hill, "1", "0", "1");
        post.pause().stop().destroy();
        // Destroying the home screen as well stands for leaving the app.
        home.pause().stop().destroy();
        Jobs.settle();
        PostJobsTest.comment(kai, hill, "Nice hill");
        PostJobsTest.comment(kai, sea, "Nice sea");
        // Only Sea, which kept keep-login, still gets a push for the user's token; Hill's comment
        // sends none.
        assertEquals(java.util.List.of("USERForwardToPost.Nice sea"), PostJobsTest.messages(stub.server.takePushes(Jobs.myToken())));
    }

    /**
     * The chosen vote shows the filled icon and the other one is grey, so vote "0" leaves both
     * grey.
     */
    private static void assertThumbs(PostActivity screen, String vote) {
        assertEquals(vote.equals("1") ? R.drawable.ic_thumb_up_black_24dp : R.drawable.ic_thumb_up_black_24dp_grey, icon(screen.thumbUpButton));
        assertEquals(vote.equals("2") ? R.drawable.ic_thumb_down_black_24dp : R.drawable.ic_thumb_down_black_24dp_grey, icon(screen.thumbDownButton));
    }

    private static int icon(ImageButton button) {
        // Robolectric's shadow records the resource id that the button's drawable was created
        // from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void assertRow(String postId, String logedin, String keeplogin, String notificationstatus) {
        Map<String, String> row = PostJobsTest.row(DataProvider.postLoginUri, "roomid", postId);
        // Requires exactly one row per post, so entering twice must reuse the row rather than add
        // one.
        assertEquals(1, PostJobsTest.count(DataProvider.postLoginUri, "roomid = ?", postId));
        assertEquals(logedin, row.get("logedin"));
        assertEquals(keeplogin, row.get("keeplogin"));
        assertEquals(notificationstatus, row.get("notificationstatus"));
    }

    private static Menu menu(PostActivity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbarRoomActivityUser)).getMenu();
    }

    private static int notifications() {
        return shadowOf((NotificationManager) Jobs.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }
}
