/*
 * Drives the home screen's favourites, history and new-messages tabs the way a user would, and
 * checks the result twice: in the fragments' in-memory lists and in the rows of the provider's
 * tables. Peers sign up on the stub server first. open() then starts MainActivity2 and waits until
 * the online list shows them all. It sets the controller and home fields that every helper uses,
 * so each test must call open() first. Fragments are fetched from the activity's connectionHelper
 * by tab index: 0 online, 1 favourites, 2 history, 3 new messages. Peer messages go to the server
 * through say() and reach the app only through Jobs.deliverPushes.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;


import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import unnamed.NewMessageItem;
import unnamed.UserInfo;

/** The favourites, history and new-messages tabs: jobs J26–J30. */
@RunWith(RobolectricTestRunner.class)
public class ContactListsJobsTest {

    /**
     * Gives each test a fresh stub server holding only the peers it signs up.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Set by open(). chatWith pauses, stops and later restarts it around a chat, as leaving the
     * home screen would.
     */
    private ActivityController<MainActivity2> controller;
    private MainActivity2 home;

    /** Lets the replies still on their way arrive in this test, not in the next one. */
    @After
    public void quiet() {
        Jobs.settle();
    }

    // J26: the favourites tab lists the saved contacts newest first; a message from one refreshes it
    @Test
    public void favouritesAreListedNewestFirst() {
        Jobs.Peer anna = Jobs.Peer.signUp("Anna", "Female", "31");
        Jobs.Peer.signUp("Bert", "Male", "44");
        // Two peers signed up, so open waits for two online rows.
        open(2);
        FavoriteChatListFragment favourites = fragment(1);
        addToFavourites(1); // Anna, from the online list
        // The refresh item reloads the list from the table. The favourite is assumed to be stored
        // by then.
        favourites.onOptionsItemSelected(new RoboMenuItem(R.id.action_Refresh_FavoriteList));
        assertEquals(List.of("Anna"), names(favourites.favorites));

        // The next favourite must be added in a later whole second than the first. Otherwise both
        // could get the same time, and the newest-first check below would not show the order.
        long second = System.currentTimeMillis() / 1000;
        Jobs.waitUntil(() -> System.currentTimeMillis() / 1000 > second); // the next one is added a second later
        addToFavourites(0); // Bert
        say(anna, "Hi");
        // Exactly one push is delivered: Anna's message, which makes the open favourites list
        // reload.
        assertEquals(1, Jobs.deliverPushes(stub.server)); // the message refreshes the list
        Jobs.waitUntil(() -> names(favourites.favorites).size() == 2);
        assertEquals(List.of("Bert", "Anna"), names(favourites.favorites));
        // Row 1 is the older favourite, Anna. It shows the unread-message label because her
        // message arrived.
        View annaRow = Jobs.row(home, R.id.RecycleView_FavouriteContactsFragment, 1);
        assertEquals("Anna", ((TextView) annaRow.findViewById(R.id.textNamefav)).getText().toString());
        assertEquals(Jobs.text(R.string.GCMINtentService_tabToRead), ((TextView) annaRow.findViewById(R.id.textNewMessagefav)).getText().toString());
    }

    // J27: a tap on a favourite fetches the contact's current profile and opens the chat with it
    @Test
    public void aFavouriteOpensTheChatWithTheCurrentProfile() {
        Jobs.Peer anna = Jobs.Peer.signUp("Anna", "Female", "31");
        open(1);
        addToFavourites(0);
        // After being saved as a favourite, the peer changes token, name and age on the server.
        // The tap must use these values, not the saved ones.
        Jobs.post("updateInfoWithDeviceIDModN", "regId", "token-new", "name", "Annie", "email", anna.email, "gender", "Female",
                "age", "32", "LocLong", "13.40", "LocLat", "52.52", "avatar", "3", "sub_status", "Away", "deviceID", anna.deviceId);
        FavoriteChatListFragment favourites = fragment(1);
        // Reloads the list and idles so the row exists before the tap.
        favourites.reloadFavorites();
        Jobs.idle();

        Jobs.row(home, R.id.RecycleView_FavouriteContactsFragment, 0).performClick();
        Intent chat = Jobs.started(home, ChatActivityFragment.class);
        // The chat's extras carry the profile fetched at tap time: new name, age and token, with
        // the same email.
        assertEquals("Annie", chat.getStringExtra("name"));
        assertEquals("32", chat.getStringExtra("age"));
        assertEquals("token-new", chat.getStringExtra("regid"));
        assertEquals(anna.email, chat.getStringExtra("email"));
    }

    // J28: a favourite's long-press menu removes it
    @Test
    public void aFavouriteIsRemoved() {
        Jobs.Peer anna = Jobs.Peer.signUp("Anna", "Female", "31");
        Jobs.Peer.signUp("Bert", "Male", "44");
        open(2);
        addToFavourites(0);
        addToFavourites(1);
        FavoriteChatListFragment favourites = fragment(1);
        favourites.reloadFavorites();
        Jobs.idle();
        // The list order is not assumed, so Bert's row index is looked up by name.
        int bertAt = names(favourites.favorites).indexOf("Bert");

        assertTrue(Jobs.row(home, R.id.RecycleView_FavouriteContactsFragment, bertAt).performLongClick());
        // Item 0 of a favourite's long-press menu deletes it; the toast confirms.
        Jobs.tapDialogItem(0);
        Jobs.toastShown(Jobs.text(R.string.deletePrompt));
        assertEquals(List.of("Anna"), names(favourites.favorites));
        // Only Anna's email is left in the favourites table.
        assertEquals(Set.of(anna.email), emails(rows(DataProvider.myContactsUri)));
    }

    // J29: opened chats are kept in the history: tap reopens, long-press deletes or adds to favourites, the menu clears it
    @Test
    public void theHistoryKeepsOpenedChats() {
        Jobs.Peer anna = Jobs.Peer.signUp("Anna", "Female", "31");
        Jobs.Peer bert = Jobs.Peer.signUp("Bert", "Male", "44");
        open(2);
        // Opening a chat with each online row adds both peers to the history.
        chatWith(0);
        chatWith(1);
        HistoryContactsFragment history = fragment(2);
        // History rows are added asynchronously, hence the wait before reading the list.
        Jobs.waitUntil(() -> names(history.contacts).size() == 2);
        assertEquals(Set.of(anna.email, bert.email), emails(rows(DataProvider.myHistoryUri)));

        // Anna's row index is looked up, since the history order is not assumed.
        int annaAt = names(history.contacts).indexOf("Anna");
        Jobs.row(home, R.id.RecycleView_HistoryContactsFragment, annaAt).performClick();
        assertEquals(anna.email, Jobs.started(home, ChatActivityFragment.class).getStringExtra("email"));

        // The tap above changed no list, so Anna is still at annaAt for the long-press.
        assertTrue(Jobs.row(home, R.id.RecycleView_HistoryContactsFragment, annaAt).performLongClick());
        Jobs.tapDialogItem(1); // add to favourites
        assertEquals(Set.of(anna.email), emails(rows(DataProvider.myContactsUri)));
        assertTrue(Jobs.row(home, R.id.RecycleView_HistoryContactsFragment, annaAt).performLongClick());
        Jobs.tapDialogItem(0); // delete from the history
        // Deleting from the history removes Anna's table row, and the in-memory list follows.
        assertEquals(Set.of(bert.email), emails(rows(DataProvider.myHistoryUri)));
        assertEquals(List.of("Bert"), names(history.contacts));

        history.onOptionsItemSelected(new RoboMenuItem(R.id.hist_clear_option));
        // Clearing asks first; the positive button empties the table and the list.
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(rows(DataProvider.myHistoryUri).isEmpty());
        assertTrue(history.contacts.isEmpty());
    }

    // J29: a history row tapped just before its tab leaves the screen: the late reply opens nothing and breaks nothing
    @Test
    public void aHistoryTapAnsweredAfterTheTabLeftOpensNothing() {
        Jobs.Peer.signUp("Anna", "Female", "31");
        open(1);
        chatWith(0);
        HistoryContactsFragment history = fragment(2);
        Jobs.waitUntil(() -> history.contacts.size() == 1);
        while (shadowOf(home).getNextStartedActivity() != null) ; // the screens that the return to home opened
        // The tap starts a request whose reply comes later. The fragment is removed before that
        // reply arrives.
        Jobs.row(home, R.id.RecycleView_HistoryContactsFragment, 0).performClick();
        // commitNow removes the fragment at once, not on a later pass of the main looper.
        history.getParentFragmentManager().beginTransaction().remove(history).commitNow();
        Jobs.settle();
        // The late reply must start no activity.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // J30: who sent new messages: one row a sender, the tab counts them; a tap opens the chat, the menu clears them
    @Test
    public void newMessagesAreListedBySender() {
        Jobs.Peer anna = Jobs.Peer.signUp("Anna", "Female", "31");
        Jobs.Peer bert = Jobs.Peer.signUp("Bert", "Male", "44");
        open(2);
        IncomingMessagesFragment inbox = fragment(3);
        say(anna, "Hi");
        say(bert, "Hello");
        say(anna, "Are you there?");
        // Three messages from two senders, each delivered as one push.
        assertEquals(3, Jobs.deliverPushes(stub.server));
        // One row per sender, so Anna's two messages make a single row.
        Jobs.waitUntil(() -> inbox.messages.size() == 2);
        assertEquals(Set.of(anna.email, bert.email), emails(rows(DataProvider.myNewMessagesUri)));
        // The tab's count shows senders, not messages: 2.
        assertEquals("2", tab3());
        NewMessageItem first = (NewMessageItem) inbox.messages.get(0);
        // The created-at text must hold a digit and no dash. The value is also the assertion
        // message, so a failure prints it.
        assertTrue(first.getCreatedAt(), first.getCreatedAt().matches(".*\\d.*") && !first.getCreatedAt().contains("-"));

        Jobs.row(home, R.id.RecycleView_NewMsgs, 0).performClick();
        Intent chat = Jobs.started(home, ChatActivityFragment.class);
        // The tapped row's sender, name and gender must reach the chat's extras.
        assertEquals(first.getEmail(), chat.getStringExtra("email"));
        assertEquals(first.getName(), chat.getStringExtra("name"));
        assertEquals(first.getGender(), chat.getStringExtra("gender"));

        inbox.onOptionsItemSelected(new RoboMenuItem(R.id.clear_messages_incomingmessage_fr));
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        Jobs.toastShown(Jobs.text(R.string.deletedPrmpt));
        assertTrue(rows(DataProvider.myNewMessagesUri).isEmpty());
        // The list and the tab count refresh asynchronously after clearing, hence the wait.
        Jobs.waitUntil(() -> inbox.messages.isEmpty() && "0".equals(tab3()));
    }

    // J91: leaving a chat clears its sender's new messages; the broadcast refreshMsgCount reloads the tab and its count
    @Test
    public void leavingAChatRefreshesTheNewMessages() {
        Jobs.Peer anna = Jobs.Peer.signUp("Anna", "Female", "31");
        Jobs.Peer bert = Jobs.Peer.signUp("Bert", "Male", "44");
        open(2);
        IncomingMessagesFragment inbox = fragment(3);
        say(anna, "Hi");
        say(bert, "Hello");
        assertEquals(2, Jobs.deliverPushes(stub.server));
        Jobs.waitUntil(() -> inbox.messages.size() == 2 && "2".equals(tab3()));

        // Opens Anna's chat directly from her chat intent rather than by a tap.
        ActivityController<ChatActivityFragment> chat = Robolectric.buildActivity(ChatActivityFragment.class, anna.chatIntent(home)).setup();
        Jobs.dismissPlayStoreAlert();
        // Pausing is the leaving that matters: Anna's new messages are cleared, and the broadcast
        // drops the tab to Bert's row with a count of 1.
        chat.pause();
        Jobs.waitUntil(() -> inbox.messages.size() == 1 && "1".equals(tab3()));
        assertEquals(bert.email, ((NewMessageItem) inbox.messages.get(0)).getEmail());
        chat.stop().destroy();
    }

    // ---- helpers

    private void open(int users) {
        // Starts home with the sign-up intent from Jobs, so the app registers its user with the
        // stub server.
        controller = Robolectric.buildActivity(MainActivity2.class, Jobs.signUp()).setup();
        home = controller.get();
        MainChatListFragment online = fragment(0);
        // Waits until the list exists, holds every peer and its adapter agrees, so rows can be
        // found by position.
        Jobs.waitUntil(() -> online.listItems != null && online.listItems.size() == users && online.listAdapter.getItemCount() == users);
        // Lets pending replies settle so the help screens are started before they are drained
        // below.
        Jobs.settle();
        while (shadowOf(home).getNextStartedActivity() != null) ; // the first visit's help screens
    }

    /**
     * The cast is unchecked. The caller's variable type must match the fragment at that tab, or
     * the assignment throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private <T> T fragment(int tab) {
        return (T) home.connectionHelper.fragments.get(tab);
    }


    /** Adds the user at this row of the online list to the favourites, from the row's long-press menu. */
    private void addToFavourites(int position) {
        // The long-press must be handled, returning true. Item 0 of its menu adds the row to the
        // favourites.
        assertTrue(Jobs.row(home, R.id.RecycleView_mainchatist, position).performLongClick());
        Jobs.tapDialogItem(0);
    }

    /** Opens the chat with the user at this row of the online list, as a tap does, then comes back home. */
    private void chatWith(int position) {
        // Under Robolectric a tap only records the chat intent, so the chat is built from it
        // below.
        Jobs.row(home, R.id.RecycleView_mainchatist, position).performClick();
        Intent intent = Jobs.started(home, ChatActivityFragment.class);
        // Home is paused and stopped first, as it would be when the chat covers it.
        controller.pause().stop();
        ActivityController<ChatActivityFragment> chat = Robolectric.buildActivity(ChatActivityFragment.class, intent).setup();
        Jobs.dismissPlayStoreAlert();
        String partner = intent.getStringExtra("email");
        // The history row appears asynchronously after the chat opens; waiting keeps the next call
        // from racing it.
        Jobs.waitUntil(() -> emails(rows(DataProvider.myHistoryUri)).contains(partner));
        chat.pause().stop().destroy();
        // Brings home back to the front, as returning from the chat does.
        controller.restart().resume();
        Jobs.idle();
    }

    /** Another user writes to the app's user, as their chat screen sends it. */
    private void say(Jobs.Peer from, String text) {
        // Only Bert is sent as Male; every other sender is Female, with age 30 and the grey text
        // colour.
        Jobs.post("send_chat_message", "fromEmail", from.email, "toEmail", Jobs.myEmail(), "destRegID", Jobs.myToken(), "msg", text,
                "callerName", from.name, "callerGender", from.name.equals("Bert") ? "Male" : "Female", "callerAge", "30",
                "callerRegID", from.token, "callerAvatar", "0", "outgoingID", "7", "rank", "0", "activitylevel", "0",
                "deviceid", from.deviceId, "textColor", "#808080");
    }

    private String tab3() {
        // The tab's count is the text of tab 3's custom TextView.
        return ((TextView) ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).getCustomView()).getText().toString();
    }


    /**
     * Collects the names of the UserInfo items in order, skipping any item of another type.
     */
    private static List<String> names(List<Object> items) {
        List<String> l = new ArrayList<>();
        for (Object o : items) if (o instanceof UserInfo) l.add(((UserInfo) o).getName());
        return l;
    }

    /** Rows of a contacts table: email, created_at. */
    private static List<String[]> rows(Uri table) {
        // Sorting by _id returns rows in insertion order.
        List<String[]> l = new ArrayList<>();
        // Try-with-resources closes the cursor even when a read fails.
        try (Cursor c = Jobs.app().getContentResolver().query(table, new String[]{"email", "created_at"}, null, null, "_id")) {
            while (c.moveToNext()) l.add(new String[]{c.getString(0), c.getString(1)});
        }
        return l;
    }

    /**
     * A TreeSet drops duplicates and ignores row order, so it compares equal to Set.of with the
     * same emails.
     */
    private static Set<String> emails(List<String[]> rows) {
        Set<String> s = new TreeSet<>();
        for (String[] r : rows) s.add(r[0]);
        return s;
    }
}
