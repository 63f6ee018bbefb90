/*
 * Checks, through the app's ContentResolver under Robolectric, that storing a message raises a
 * contact's count only when that contact is the sender, and that both sides of a conversation are
 * stored and read back in insertion order. The contactCount helper reads the count column for one
 * email, so the test can compare it after each insert.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Reads the count column for the contact with this email and closes the cursor when done.
     */
    private int contactCount(String email) {
        try (Cursor c = resolver.query(DataProvider.myContactsUri, new String[]{"count"}, "email = ?",
                new String[]{email}, null)) {
            // The result of moveToFirst is not checked, so this assumes the contact row exists; an
            // unknown email makes getInt fail rather than return zero.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void incomingMessageRaisesTheSendersUnreadCountAndOutgoingDoesNot() {
        ContentValues contact = new ContentValues();
        contact.put("name", "Sam");
        contact.put("email", "sam@example.com");
        resolver.insert(DataProvider.myContactsUri, contact);

        ContentValues incoming = new ContentValues();
        incoming.put("message", "hello");
        incoming.put("senderEmail", "sam@example.com");
        resolver.insert(DataProvider.messagesUri, incoming);
        // After one message with the contact as sender, the count reads 1.
        assertEquals(1, contactCount("sam@example.com"));

        ContentValues outgoing = new ContentValues();
        outgoing.put("message", "hi back");
        outgoing.put("senderEmail", "me@example.com");
        outgoing.put("receiverEmail", "sam@example.com");
        resolver.insert(DataProvider.messagesUri, outgoing);
        // Still 1: a message that has the contact only as receiver leaves the count unchanged.
        assertEquals(1, contactCount("sam@example.com"));

        // The selection matches the contact on either side, and ordering by _id puts the reply,
        // inserted second, in the last row.
        try (Cursor c = resolver.query(DataProvider.messagesUri, new String[]{"message"},
                "senderEmail = ? or receiverEmail = ?", new String[]{"sam@example.com", "sam@example.com"}, "_id")) {
            assertEquals(2, c.getCount());
            c.moveToLast();
            assertEquals("hi back", c.getString(0));
        }
    }
}
