/*
 * Exposes one local SQLite database to the rest of the app through content URIs under a single
 * authority, with one URI per table for messages, contacts, rooms, blocking lists, posts and a
 * word list. Each public Uri constant names a table. The static UriMatcher maps both the bare
 * table path and that path followed by a numeric row id to integer codes. The query, insert,
 * update and delete methods switch on that code to choose the table and, for id paths, limit the
 * statement to one _id. Every successful write calls notifyChange, so cursors returned by query,
 * which register for their URI, can reload. The nested DatabaseHelper creates the schema, seeds
 * the badwords table and rebuilds the tables when the version changes.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Every table is reached through the one dbHelper field, which is set in onCreate. The platform
 * calls a provider's onCreate before it routes any query, insert, update or delete to it, so the
 * CRUD methods can rely on the helper being there. Apart from that helper and the static matcher,
 * the methods keep no state between calls.
 */
public class DataProvider extends ContentProvider {
    /**
     * Shared static lookup from a content URI to one of the int codes below, filled once by the
     * static initializer when the class loads. A path that was never registered returns
     * UriMatcher.NO_MATCH (-1). That value has no case in any switch, so it reaches the default
     * branch and raises IllegalArgumentException.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Collection URIs handed to callers. In each one, the path segment after the authority is also
     * the table name used by the switch cases; for example, messagesUri ends in 'messages' and
     * reaches the messages table. Appending '/<id>' to any of them selects one row by _id, which
     * is the form insert returns.
     */
    public static final Uri messagesUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/messages");
    public static final Uri myContactsUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/mycontacts");
    public static final Uri myHistoryUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/myhistory");
    public static final Uri myNewMessagesUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/mynewmessages");
    public static final Uri roomMessagesUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/roommessages");
    public static final Uri inRoomsLoginUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/introomslogin");
    public static final Uri profilePicUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/profilepic");
    public static final Uri userRoomInfoUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/userroominfo");
    public static final Uri blockersUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/blockers");
    public static final Uri blockersRoomsUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/blockersrooms");
    public static final Uri blockersUserRoomsUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/blockersuserrooms");
    public static final Uri blockedUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/blocked");
    public static final Uri mainRoomsOfflineUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/mainroomsoffline");
    public static final Uri userRoomsOfflineUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/userroomsoffline");
    public static final Uri contactsOfflineUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/contactsoffline");
    public static final Uri broadcastMsgsUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/broadcastmsgs");
    public static final Uri badWordsUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/badwords");

    /**
     * The post URIs follow the same pattern. userPostUri and offlineUserPostUri resolve to two
     * separate tables with almost the same columns, so a row written through one is not visible
     * through the other.
     */
    public static final Uri userPostUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/userpost");
    public static final Uri offlineUserPostUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/offlineuserpost");
    public static final Uri postMessagesUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/postmessages");
    public static final Uri postLoginUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/postlogin");
    public static final Uri posterInfoUri = Uri.parse("content://com.jalvalin.randomneighborchatEnglish.provider/posterinfo");

    /**
     * Match codes come in pairs. The odd value selects a whole table and the next even value
     * selects one row of it by numeric id: MESSAGES = 1 is returned for 'messages' and MESSAGE_ID
     * = 2 for 'messages/5'. The values must stay distinct, because they are switch labels and the
     * matcher hands back exactly the code registered for the matching pattern.
     */
    private static final int MESSAGES = 1;
    private static final int MESSAGE_ID = 2;
    private static final int MYCONTACTS = 3;
    private static final int MYCONTACT_ID = 4;
    private static final int MYHISTORYS = 5;
    private static final int MYHISTORY_ID = 6;
    private static final int MYNEWMESSAGES = 7;
    private static final int MYNEWMESSAGE_ID = 8;
    private static final int ROOMMESSAGES = 9;
    private static final int ROOMMESSAGE_ID = 10;
    private static final int INROOMSLOGIN = 11;
    private static final int INROOMSLOGIN_ID = 12;
    private static final int PROFILEPIC = 13;
    private static final int PROFILEPIC_ID = 14;
    private static final int USERROOMINFO = 15;
    private static final int USERROOMINFO_ID = 16;
    private static final int BLOCKERS = 17;
    private static final int BLOCKERS_ID = 18;
    private static final int BLOCKERSROOMS = 19;
    private static final int BLOCKERSROOMS_ID = 20;
    private static final int BLOCKERSUSERROOMS = 21;
    private static final int BLOCKERSUSERROOMS_ID = 22;
    private static final int BLOCKED = 23;
    private static final int BLOCKED_ID = 24;
    private static final int MAINROOMSOFFLINE = 25;
    private static final int MAINROOMSOFFLINE_ID = 26;
    private static final int USERROOMSOFFLINE = 27;
    private static final int USERROOMSOFFLINE_ID = 28;
    private static final int CONTACTSOFFLINE = 29;
    private static final int CONTACTSOFFLINE_ID = 30;
    private static final int BROADCASTMSGS = 31;
    private static final int BROADCASTMSGS_ID = 32;
    private static final int BADWORDS = 33;
    private static final int BADWORDS_ID = 34;

    /**
     * Codes for the post tables continue the same odd/even numbering from 35 to 44. Adding a table
     * needs a fresh pair of codes here, a pair of addURI calls, and a case in each of query,
     * insert, update and delete; any path without a case is rejected as unsupported.
     */
    private static final int USERPOST = 35;
    private static final int USERPOST_ID = 36;
    private static final int POSTMESSAGES = 37;
    private static final int POSTMESSAGES_ID = 38;
    private static final int OFFLINEUSERPOST = 39;
    private static final int OFFLINEUSERPOST_ID = 40;
    private static final int POSTLOGIN = 41;
    private static final int POSTLOGIN_ID = 42;
    private static final int POSTERINFO = 43;
    private static final int POSTERINFO_ID = 44;

    static {
        // The '#' wildcard only matches a segment made of digits. So 'messages/12' yields
        // MESSAGE_ID, while 'messages/abc' or 'messages/12/x' yields NO_MATCH and is rejected by
        // every CRUD method. The authority string here must equal the one inside the Uri constants
        // above, or none of these routes will ever match them.
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "messages", MESSAGES);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "messages/#", MESSAGE_ID);

        // The contacts, history and new-messages tables share one column layout but are registered
        // under separate paths. Each keeps its own rows and its own autoincrement _id sequence.
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "mycontacts", MYCONTACTS);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "mycontacts/#", MYCONTACT_ID);

        // Each table is registered twice, bare and with '/#'. Leaving out the second line of a
        // pair would send that table's id URIs to NO_MATCH even though the switches still have an
        // _ID case for it.
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "myhistory", MYHISTORYS);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "myhistory/#", MYHISTORY_ID);

        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "mynewmessages", MYNEWMESSAGES);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "mynewmessages/#", MYNEWMESSAGE_ID);

        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "roommessages", ROOMMESSAGES);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "roommessages/#", ROOMMESSAGE_ID);

        // introomslogin here and postlogin further down have identical columns but distinct paths
        // and codes, so their rows are stored and queried apart.
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "introomslogin", INROOMSLOGIN);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "introomslogin/#", INROOMSLOGIN_ID);

        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "profilepic", PROFILEPIC);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "profilepic/#", PROFILEPIC_ID);

        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "userroominfo", USERROOMINFO);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "userroominfo/#", USERROOMINFO_ID);

        // The four blocking tables are routed independently. When one of them changes, the
        // provider applies no rule to the others.
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "blockers", BLOCKERS);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "blockers/#", BLOCKERS_ID);

        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "blockersrooms", BLOCKERSROOMS);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "blockersrooms/#", BLOCKERSROOMS_ID);

        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "blockersuserrooms", BLOCKERSUSERROOMS);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "blockersuserrooms/#", BLOCKERSUSERROOMS_ID);

        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "blocked", BLOCKED);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "blocked/#", BLOCKED_ID);

        // mainroomsoffline and userroomsoffline differ only by the roomdesc column in
        // userroomsoffline; each still has its own path, code pair and table.
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "mainroomsoffline", MAINROOMSOFFLINE);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "mainroomsoffline/#", MAINROOMSOFFLINE_ID);

        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "userroomsoffline", USERROOMSOFFLINE);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "userroomsoffline/#", USERROOMSOFFLINE_ID);

        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "contactsoffline", CONTACTSOFFLINE);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "contactsoffline/#", CONTACTSOFFLINE_ID);

        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "broadcastmsgs", BROADCASTMSGS);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "broadcastmsgs/#", BROADCASTMSGS_ID);
        // The badwords path is read and written like any other table. Its initial rows come from
        // DatabaseHelper.insertBadWords rather than from an insert call, so loading them sends no
        // change notification.
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "badwords", BADWORDS);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "badwords/#", BADWORDS_ID);

        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "userpost", USERPOST);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "userpost/#", USERPOST_ID);

        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "postmessages", POSTMESSAGES);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "postmessages/#", POSTMESSAGES_ID);

        // offlineuserpost is registered after postmessages, and its codes, 39 and 40, follow
        // POSTMESSAGES. The numbers, not the order of these calls, decide which case runs.
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "offlineuserpost", OFFLINEUSERPOST);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "offlineuserpost/#", OFFLINEUSERPOST_ID);

        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "postlogin", POSTLOGIN);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "postlogin/#", POSTLOGIN_ID);

        // No two patterns registered here overlap, so reordering these calls would not change
        // which code a URI receives.
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "posterinfo", POSTERINFO);
        uriMatcher.addURI("com.jalvalin.randomneighborchatEnglish.provider", "posterinfo/#", POSTERINFO_ID);
    }

    /**
     * An enumeration of different message types
     */
    public enum MessageType {INCOMING, OUTGOING, INCOMINGImage, OUTGOINGImage
    , INCOMINGAudio, OUTGOINGAudio, INCOMINGEMO, OUTGOINGEMO, INCOMINGVIDEO, OUTGOINGVIDEO
    , INCOMINGREPLY, OUTGOINGREPLY, NATIVEAD}


    /**
     * Building DatabaseHelper touches no file. The database is created or upgraded on the first
     * getReadableDatabase or getWritableDatabase call made by the CRUD methods below. The field
     * stays null until onCreate has run.
     */
    public DatabaseHelper dbHelper;
    /**
     * Removes rows and returns how many were deleted. A collection URI passes the caller's
     * selection and selectionArgs straight to SQLiteDatabase.delete, so a null selection empties
     * the whole table. An id URI ignores both and deletes by _id alone: delete(messages/7, "type =
     * 1", null) removes row 7 whatever its type. An unknown URI throws before any row changes or
     * any notification is sent.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The first writable handle after an install or a version change runs
        // DatabaseHelper.onCreate or onUpgrade, so that first delete may also build or rebuild the
        // schema.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            // Example: delete(messagesUri, "senderEmail = ?", new String[]{s}) removes every
            // message whose senderEmail equals s and returns the number removed, or 0 when none
            // match.
            case MESSAGES:
                count = db.delete("messages", selection, selectionArgs);
                break;
            case MESSAGE_ID:
                // The id comes from the last path segment and is bound through '?' rather than
                // written into the SQL text. The matcher has already required it to be all digits.
                // An id with no matching row gives a count of 0.
                String idStr = uri.getLastPathSegment();
                String where = "_id = ?";

                count = db.delete("messages", where, new String[]{idStr});
                break;

            // mycontacts rows carry the count column that insert increments for incoming messages.
            // Once a contact row is deleted, a later incoming message from that email finds no row
            // and increments nothing.
            case MYCONTACTS:
                count = db.delete("mycontacts", selection, selectionArgs);
                break;
            case MYCONTACT_ID:
                String ContactidStr = uri.getLastPathSegment();
                String Contactwhere = "_id = ?";

                count = db.delete("mycontacts", Contactwhere,
                        new String[]{ContactidStr});
                break;

            // The history, new-messages and contacts tables are cleared independently. Removing a
            // row for an email from one of them leaves rows for the same email in the other two.
            case MYHISTORYS:
                count = db.delete("myhistory", selection, selectionArgs);
                break;
            case MYHISTORY_ID:
                String HistoryidStr = uri.getLastPathSegment();
                String Historywhere = "_id = ?";

                count = db.delete("myhistory", Historywhere,
                        new String[]{HistoryidStr});
                break;

            case MYNEWMESSAGES:
                count = db.delete("mynewmessages", selection, selectionArgs);
                break;
            case MYNEWMESSAGE_ID:
                String NewMessageidStr = uri.getLastPathSegment();
                String NewMessagewhere = "_id = ?";

                count = db.delete("mynewmessages", NewMessagewhere,
                        new String[]{NewMessageidStr});
                break;

            // roommessages, like postmessages further down, is a separate table from messages.
            // Deleting from one of the three never touches the other two, even for rows from the
            // same sender.
            case ROOMMESSAGES:
                count = db.delete("roommessages", selection, selectionArgs);
                break;
            case ROOMMESSAGE_ID:
                String RoomMessageidStr = uri.getLastPathSegment();
                String RoomMessagewhere = "_id = ?";

                count = db.delete("roommessages", RoomMessagewhere, new String[]{RoomMessageidStr});
                break;

            // Deleting introomslogin rows changes only this local table. This method makes no
            // other call besides the delete and the notification.
            case INROOMSLOGIN:
                count = db.delete("introomslogin", selection, selectionArgs);
                break;
            case INROOMSLOGIN_ID:
                String InRoomsLoginidStr = uri.getLastPathSegment();
                String InRoomsLoginwhere = "_id = ?";

                count = db.delete("introomslogin", InRoomsLoginwhere, new String[]{InRoomsLoginidStr});
                break;

            case PROFILEPIC:
                count = db.delete("profilepic", selection, selectionArgs);
                break;
            case PROFILEPIC_ID:
                String ProfilePicidStr = uri.getLastPathSegment();
                String ProfilePicwhere = "_id = ?";

                count = db.delete("profilepic", ProfilePicwhere, new String[]{ProfilePicidStr});
                break;

            case USERROOMINFO:
                count = db.delete("userroominfo", selection, selectionArgs);
                break;
            case USERROOMINFO_ID:
                String userroominfoidStr = uri.getLastPathSegment();
                String userroominfowhere = "_id = ?";

                count = db.delete("userroominfo", userroominfowhere, new String[]{userroominfoidStr});
                break;

            // Each blocking table is deleted from on its own. Removing a blockers row leaves any
            // related blocked, blockersrooms or blockersuserrooms rows in place.
            case BLOCKERS:
                count = db.delete("blockers", selection, selectionArgs);
                break;
            case BLOCKERS_ID:
                String BlockersidStr = uri.getLastPathSegment();
                String Blockerswhere = "_id = ?";

                count = db.delete("blockers", Blockerswhere, new String[]{BlockersidStr});
                break;

            case BLOCKERSROOMS:
                count = db.delete("blockersrooms", selection, selectionArgs);
                break;
            case BLOCKERSROOMS_ID:
                String BlockersroomsidStr = uri.getLastPathSegment();
                String Blockersroomswhere = "_id = ?";

                count = db.delete("blockersrooms", Blockersroomswhere, new String[]{BlockersroomsidStr});
                break;

            case BLOCKERSUSERROOMS:
                count = db.delete("blockersuserrooms", selection, selectionArgs);
                break;
            case BLOCKERSUSERROOMS_ID:
                String BlockersuserroomsidStr = uri.getLastPathSegment();
                String Blockersuserroomswhere = "_id = ?";

                count = db.delete("blockersuserrooms", Blockersuserroomswhere, new String[]{BlockersuserroomsidStr});
                break;

            case BLOCKED:
                count = db.delete("blocked", selection, selectionArgs);
                break;
            case BLOCKED_ID:
                String BlockedidStr = uri.getLastPathSegment();
                String Blockedwhere = "_id = ?";

                count = db.delete("blocked", Blockedwhere, new String[]{BlockedidStr});
                break;

            case MAINROOMSOFFLINE:
                count = db.delete("mainroomsoffline", selection, selectionArgs);
                break;
            case MAINROOMSOFFLINE_ID:
                String mainroomsofflineidStr = uri.getLastPathSegment();
                String mainroomsofflinewhere = "_id = ?";

                count = db.delete("mainroomsoffline", mainroomsofflinewhere, new String[]{mainroomsofflineidStr});
                break;

            case USERROOMSOFFLINE:
                count = db.delete("userroomsoffline", selection, selectionArgs);
                break;
            case USERROOMSOFFLINE_ID:
                String userroomsofflineidStr = uri.getLastPathSegment();
                String userroomsofflinewhere = "_id = ?";

                count = db.delete("userroomsoffline", userroomsofflinewhere, new String[]{userroomsofflineidStr});
                break;

            case CONTACTSOFFLINE:
                count = db.delete("contactsoffline", selection, selectionArgs);
                break;
            case CONTACTSOFFLINE_ID:
                String contactsofflineidStr = uri.getLastPathSegment();
                String contactsofflinewhere = "_id = ?";

                count = db.delete("contactsoffline", contactsofflinewhere, new String[]{contactsofflineidStr});
                break;

            case BROADCASTMSGS:
                count = db.delete("broadcastmsgs", selection, selectionArgs);
                break;
            case BROADCASTMSGS_ID:
                String broadcastmsgsidStr = uri.getLastPathSegment();
                String broadcastmsgswhere = "_id = ?";

                count = db.delete("broadcastmsgs", broadcastmsgswhere, new String[]{broadcastmsgsidStr});
                break;

            // Rows in badwords can be removed here like any other. A full rebuild through
            // DatabaseHelper.onUpgrade seeds the built-in list again.
            case BADWORDS:
                count = db.delete("badwords", selection, selectionArgs);
                break;
            case BADWORDS_ID:
                String badwordsidStr = uri.getLastPathSegment();
                String badwordswhere = "_id = ?";

                count = db.delete("badwords", badwordswhere, new String[]{badwordsidStr});
                break;

            // The post tables reuse the same two-way pattern. Only the table name changes between
            // cases, and it must match the name in DatabaseHelper's schema strings exactly, or
            // SQLite reports a missing table.
            case USERPOST:
                count = db.delete("userpost", selection, selectionArgs);
                break;
            case USERPOST_ID:
                String idStuser = uri.getLastPathSegment();
                String whereuser = "_id = ?";

                count = db.delete("userpost", whereuser, new String[]{idStuser});
                break;

            case POSTMESSAGES:
                count = db.delete("postmessages", selection, selectionArgs);
                break;
            case POSTMESSAGES_ID:
                String idStpostmsg = uri.getLastPathSegment();
                String wherepostmsg = "_id = ?";

                count = db.delete("postmessages", wherepostmsg, new String[]{idStpostmsg});
                break;

            case OFFLINEUSERPOST:
                count = db.delete("offlineuserpost", selection, selectionArgs);
                break;
            case OFFLINEUSERPOST_ID:
                String idStUsroff = uri.getLastPathSegment();
                String whereUsroff = "_id = ?";

                count = db.delete("offlineuserpost", whereUsroff, new String[]{idStUsroff});
                break;

            case POSTLOGIN:
                count = db.delete("postlogin", selection, selectionArgs);
                break;
            case POSTLOGIN_ID:
                String idStlgn = uri.getLastPathSegment();
                String wherelgn = "_id = ?";

                count = db.delete("postlogin", wherelgn, new String[]{idStlgn});
                break;

            case POSTERINFO:
                count = db.delete("posterinfo", selection, selectionArgs);
                break;
            case POSTERINFO_ID:
                String idStpstrinf = uri.getLastPathSegment();
                String wherepstrinf = "_id = ?";

                count = db.delete("posterinfo", wherepstrinf, new String[]{idStpstrinf});
                break;

            // Reached for NO_MATCH and for any code without a case. The exception goes to the
            // caller, and nothing has been deleted or notified.
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Observers are told about the exact URI passed in, even when count is 0. Cursors from
        // query register for descendants, so a delete on 'messages/7' also wakes cursors opened on
        // 'messages'.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Reports no MIME type for any URI, including unknown ones, so a caller asking the resolver
     * for a type gets null rather than an exception.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Adds one row and returns its URI, built from the passed URI plus the new _id. Only
     * collection URIs have cases: an id URI such as 'messages/5' matches MESSAGE_ID, finds no case
     * and throws IllegalArgumentException. Columns left out of values take the schema defaults,
     * such as time or created_at set to current_timestamp and count set to 0.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri uri_;

        // The writable handle is fetched before the URI is matched, so even a rejected URI may
        // open, create or upgrade the database first.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id;
        switch (uriMatcher.match(uri)) {
            case MESSAGES:
                // insertOrThrow raises SQLException on a failed insert instead of returning -1.
                // That means id is a real row id whenever the code reaches the URI building below.
                // A failure skips the contact counter and every notification.
                id = db.insertOrThrow("messages", null, values);
                // A message without a receiver is incoming: bump the sender's contact counter
                if (values.get("receiverEmail") == null){
                    // The sender's email is bound as a parameter and matched by value. When no
                    // mycontacts row has that email, nothing changes, and when senderEmail is
                    // absent the comparison with NULL matches no row. Values that hold
                    // receiverEmail as an explicit null also count as incoming, since get returns
                    // null for a missing key and for a stored null alike. Example: a contact whose
                    // count is 3 reaches 4. This statement runs after the message row is written,
                    // with no shared transaction, so an error here leaves the message stored.
                    db.execSQL("update mycontacts set count = count+1 where email = ?"
                            , new Object[]{values.get("senderEmail")});
                    // Contact observers are notified separately because the general notification
                    // below names only the new message URI. Without this call, a cursor on
                    // myContactsUri would keep the old count.
                    getContext().getContentResolver().notifyChange(myContactsUri, null);
                }
                break;

            // A new contact starts with count 0 from the column default unless values sets it;
            // incoming messages from its email raise it afterwards.
            case MYCONTACTS:
                id = db.insertOrThrow("mycontacts", null, values);
                break;

            case MYHISTORYS:
                id = db.insertOrThrow("myhistory", null, values);
                break;

            case MYNEWMESSAGES:
                id = db.insertOrThrow("mynewmessages", null, values);
                break;

            case ROOMMESSAGES:
                id = db.insertOrThrow("roommessages", null, values);
                break;

            case INROOMSLOGIN:
                id = db.insertOrThrow("introomslogin", null, values);
                break;

            case PROFILEPIC:
                id = db.insertOrThrow("profilepic", null, values);
                break;

            case USERROOMINFO:
                id = db.insertOrThrow("userroominfo", null, values);
                break;

            case BLOCKERS:
                id = db.insertOrThrow("blockers", null, values);
                break;

            case BLOCKERSROOMS:
                id = db.insertOrThrow("blockersrooms", null, values);
                break;

            case BLOCKERSUSERROOMS:
                id = db.insertOrThrow("blockersuserrooms", null, values);
                break;

            case BLOCKED:
                id = db.insertOrThrow("blocked", null, values);
                break;

            case MAINROOMSOFFLINE:
                id = db.insertOrThrow("mainroomsoffline", null, values);
                break;

            case USERROOMSOFFLINE:
                id = db.insertOrThrow("userroomsoffline", null, values);
                break;

            case CONTACTSOFFLINE:
                id = db.insertOrThrow("contactsoffline", null, values);
                break;

            case BROADCASTMSGS:
                id = db.insertOrThrow("broadcastmsgs", null, values);
                break;

            case BADWORDS:
                id = db.insertOrThrow("badwords", null, values);
                break;

            case USERPOST:
                id = db.insertOrThrow("userpost", null, values);
                break;

            case POSTMESSAGES:
                id = db.insertOrThrow("postmessages", null, values);
                break;

            case OFFLINEUSERPOST:
                id = db.insertOrThrow("offlineuserpost", null, values);
                break;

            case POSTLOGIN:
                id = db.insertOrThrow("postlogin", null, values);
                break;

            case POSTERINFO:
                id = db.insertOrThrow("posterinfo", null, values);
                break;

            // Reached by unknown paths and by every id path, since insert has no _ID cases.
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Example: inserting into messagesUri with a new _id of 42 returns and notifies
        // 'messages/42' under the provider's authority. Cursors registered on messagesUri hear the
        // change through descendant notification.
        uri_ = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(uri_, null);
        return uri_;
    }

    /**
     * Only builds the helper and reports success. No schema work happens here; it waits for the
     * first database call from the CRUD methods.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Returns a cursor over one table chosen by the URI code. For id URIs the row filter is added
     * with appendWhere, and the builder ANDs the caller's selection onto it. So query(messages/7,
     * "type = 1", ...) returns row 7 only if its type is 1, unlike delete and update, which drop
     * the selection on id URIs. A null projection means all columns, and a null order leaves
     * SQLite's default order.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String order) {
        // getReadableDatabase normally returns the same connection as the writable call and only
        // falls back to read-only when the database cannot be opened for writing.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // A new builder is made for every call, so tables and where fragments from one query never
        // carry into the next.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            // Collection cases only name the table. All filtering comes from the caller's
            // selection and selectionArgs, which the builder passes on as bound arguments.
            case MESSAGES:
                builder.setTables("messages");
                break;
            case MESSAGE_ID:
                builder.setTables("messages");
                // The segment is appended to the where text as written. Only digit strings reach
                // this case because of the '#' pattern, so 'messages/7' gives the clause _id = 7.
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case MYCONTACTS:
                builder.setTables("mycontacts");
                break;
            case MYCONTACT_ID:
                builder.setTables("mycontacts");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case MYHISTORYS:
                builder.setTables("myhistory");
                break;
            case MYHISTORY_ID:
                builder.setTables("myhistory");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case MYNEWMESSAGES:
                builder.setTables("mynewmessages");
                break;
            case MYNEWMESSAGE_ID:
                builder.setTables("mynewmessages");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case ROOMMESSAGES:
                builder.setTables("roommessages");
                break;
            case ROOMMESSAGE_ID:
                builder.setTables("roommessages");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case INROOMSLOGIN:
                builder.setTables("introomslogin");
                break;
            case INROOMSLOGIN_ID:
                builder.setTables("introomslogin");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case PROFILEPIC:
                builder.setTables("profilepic");
                break;
            case PROFILEPIC_ID:
                builder.setTables("profilepic");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case USERROOMINFO:
                builder.setTables("userroominfo");
                break;
            case USERROOMINFO_ID:
                builder.setTables("userroominfo");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case BLOCKERS:
                builder.setTables("blockers");
                break;
            case BLOCKERS_ID:
                builder.setTables("blockers");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case BLOCKERSROOMS:
                builder.setTables("blockersrooms");
                break;
            case BLOCKERSROOMS_ID:
                builder.setTables("blockersrooms");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case BLOCKERSUSERROOMS:
                builder.setTables("blockersuserrooms");
                break;
            case BLOCKERSUSERROOMS_ID:
                builder.setTables("blockersuserrooms");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case BLOCKED:
                builder.setTables("blocked");
                break;
            case BLOCKED_ID:
                builder.setTables("blocked");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case MAINROOMSOFFLINE:
                builder.setTables("mainroomsoffline");
                break;
            case MAINROOMSOFFLINE_ID:
                builder.setTables("mainroomsoffline");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case USERROOMSOFFLINE:
                builder.setTables("userroomsoffline");
                break;
            case USERROOMSOFFLINE_ID:
                builder.setTables("userroomsoffline");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case CONTACTSOFFLINE:
                builder.setTables("contactsoffline");
                break;
            case CONTACTSOFFLINE_ID:
                builder.setTables("contactsoffline");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case BROADCASTMSGS:
                builder.setTables("broadcastmsgs");
                break;
            case BROADCASTMSGS_ID:
                builder.setTables("broadcastmsgs");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case BADWORDS:
                builder.setTables("badwords");
                break;
            case BADWORDS_ID:
                builder.setTables("badwords");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case USERPOST:
                builder.setTables("userpost");
                break;
            case USERPOST_ID:
                builder.setTables("userpost");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case POSTMESSAGES:
                builder.setTables("postmessages");
                break;
            case POSTMESSAGES_ID:
                builder.setTables("postmessages");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case OFFLINEUSERPOST:
                builder.setTables("offlineuserpost");
                break;
            case OFFLINEUSERPOST_ID:
                builder.setTables("offlineuserpost");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case POSTLOGIN:
                builder.setTables("postlogin");
                break;
            case POSTLOGIN_ID:
                builder.setTables("postlogin");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;

            case POSTERINFO:
                builder.setTables("posterinfo");
                break;
            case POSTERINFO_ID:
                builder.setTables("posterinfo");
                builder.appendWhere("_id = " + uri.getLastPathSegment());
                break;


            // A rejected URI throws here, so no cursor is built and nothing is registered for
            // notifications.
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // groupBy and having are always null in this call, so callers can filter and sort through
        // this provider but cannot group results.
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, order);
        // The cursor watches the URI it was queried with, including descendants. The notifyChange
        // calls in insert, update and delete therefore make its observers re-query. A cursor on
        // 'messages/7' is not woken by a notification for 'messages/8'.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Changes the columns given in values and returns how many rows changed. Routing mirrors
     * delete: collection URIs use the caller's selection, where null updates every row, and id
     * URIs update only that _id and ignore selection and selectionArgs. Null or empty values make
     * SQLiteDatabase.update throw IllegalArgumentException before any row changes.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            // Example: update(messagesUri, {msgstatus: 1}, "receiverEmail = ?", args) sets
            // msgstatus on every matching message and returns the number changed. A selection that
            // matches nothing returns 0 but still sends the notification below.
            case MESSAGES:
                count = db.update("messages", values, selection, selectionArgs);
                break;
            // For 'messages/9' only row 9 changes, and any selection passed with it has no effect.
            // To combine an id with other conditions, use the collection URI with "_id = ? AND
            // ...".
            case MESSAGE_ID:
                String idStr = uri.getLastPathSegment();
                String where = "_id = ?";

                count = db.update("messages", values, where, new String[]{idStr});
                break;

            // The count column that insert raises for incoming messages is an ordinary column on
            // this path. For example, update(myContactsUri, {count: 0}, "email = ?", args) clears
            // one contact's counter.
            case MYCONTACTS:
                count = db.update("mycontacts", values, selection, selectionArgs);
                break;
            case MYCONTACT_ID:
                String ContactidStr = uri.getLastPathSegment();
                String Contactwhere = "_id = ?";

                count = db.update("mycontacts", values, Contactwhere, new String[]{ContactidStr});
                break;

            case MYHISTORYS:
                count = db.update("myhistory", values, selection, selectionArgs);
                break;
            case MYHISTORY_ID:
                String HistoryidStr = uri.getLastPathSegment();
                String Historywhere = "_id = ?";

                count = db.update("myhistory", values, Historywhere, new String[]{HistoryidStr});
                break;

            case MYNEWMESSAGES:
                count = db.update("mynewmessages", values, selection, selectionArgs);
                break;
            case MYNEWMESSAGE_ID:
                String NewMessageidStr = uri.getLastPathSegment();
                String NewMessagewhere = "_id = ?";

                count = db.update("mynewmessages", values, NewMessagewhere, new String[]{NewMessageidStr});
                break;

            case ROOMMESSAGES:
                count = db.update("roommessages", values, selection, selectionArgs);
                break;
            case ROOMMESSAGE_ID:
                String RoomMessageidStr = uri.getLastPathSegment();
                String RoomMessagewhere = "_id = ?";

                count = db.update("roommessages", values, RoomMessagewhere, new String[]{RoomMessageidStr});
                break;

            case INROOMSLOGIN:
                count = db.update("introomslogin", values, selection, selectionArgs);
                break;
            case INROOMSLOGIN_ID:
                String InRoomsLoginidStr = uri.getLastPathSegment();
                String InRoomsLoginwhere = "_id = ?";

                count = db.update("introomslogin", values, InRoomsLoginwhere, new String[]{InRoomsLoginidStr});
                break;

            case PROFILEPIC:
                count = db.update("profilepic", values, selection, selectionArgs);
                break;
            case PROFILEPIC_ID:
                String ProfilePicidStr = uri.getLastPathSegment();
                String ProfilePicwhere = "_id = ?";

                count = db.update("profilepic", values, ProfilePicwhere, new String[]{ProfilePicidStr});
                break;

            // Updates here can also set the urownername and urnofmem columns of userroominfo, the
            // two that the 26-to-27 branch of onUpgrade adds.
            case USERROOMINFO:
                count = db.update("userroominfo", values, selection, selectionArgs);
                break;
            case USERROOMINFO_ID:
                String userroominfoidStr = uri.getLastPathSegment();
                String userroominfowhere = "_id = ?";

                count = db.update("userroominfo", values, userroominfowhere, new String[]{userroominfoidStr});
                break;

            case BLOCKERS:
                count = db.update("blockers", values, selection, selectionArgs);
                break;
            case BLOCKERS_ID:
                String BlockersidStr = uri.getLastPathSegment();
                String Blockerswhere = "_id = ?";

                count = db.update("blockers", values, Blockerswhere, new String[]{BlockersidStr});
                break;

            case BLOCKERSROOMS:
                count = db.update("blockersrooms", values, selection, selectionArgs);
                break;
            case BLOCKERSROOMS_ID:
                String BlockersroomsidStr = uri.getLastPathSegment();
                String Blockersroomswhere = "_id = ?";

                count = db.update("blockersrooms", values, Blockersroomswhere, new String[]{BlockersroomsidStr});
                break;

            case BLOCKERSUSERROOMS:
                count = db.update("blockersuserrooms", values, selection, selectionArgs);
                break;
            case BLOCKERSUSERROOMS_ID:
                String BlockersuserroomsidStr = uri.getLastPathSegment();
                String Blockersuserroomswhere = "_id = ?";

                count = db.update("blockersuserrooms", values, Blockersuserroomswhere, new String[]{BlockersuserroomsidStr});
                break;

            case BLOCKED:
                count = db.update("blocked", values, selection, selectionArgs);
                break;
            case BLOCKED_ID:
                String BlockedidStr = uri.getLastPathSegment();
                String Blockedwhere = "_id = ?";

                count = db.update("blocked", values, Blockedwhere, new String[]{BlockedidStr});
                break;

            case MAINROOMSOFFLINE:
                count = db.update("mainroomsoffline", values, selection, selectionArgs);
                break;
            case MAINROOMSOFFLINE_ID:
                String mainroomsofflineidStr = uri.getLastPathSegment();
                String mainroomsofflinewhere = "_id = ?";

                count = db.update("mainroomsoffline", values, mainroomsofflinewhere, new String[]{mainroomsofflineidStr});
                break;

            case USERROOMSOFFLINE:
                count = db.update("userroomsoffline", values, selection, selectionArgs);
                break;
            case USERROOMSOFFLINE_ID:
                String userroomsofflineidStr = uri.getLastPathSegment();
                String userroomsofflinewhere = "_id = ?";

                count = db.update("userroomsoffline", values, userroomsofflinewhere, new String[]{userroomsofflineidStr});
                break;

            case CONTACTSOFFLINE:
                count = db.update("contactsoffline", values, selection, selectionArgs);
                break;
            case CONTACTSOFFLINE_ID:
                String contactsofflineidStr = uri.getLastPathSegment();
                String contactsofflinewhere = "_id = ?";

                count = db.update("contactsoffline", values, contactsofflinewhere, new String[]{contactsofflineidStr});
                break;

            case BROADCASTMSGS:
                count = db.update("broadcastmsgs", values, selection, selectionArgs);
                break;
            case BROADCASTMSGS_ID:
                String broadcastmsgsidStr = uri.getLastPathSegment();
                String broadcastmsgswhere = "_id = ?";

                count = db.update("broadcastmsgs", values, broadcastmsgswhere, new String[]{broadcastmsgsidStr});
                break;

            case BADWORDS:
                count = db.update("badwords", values, selection, selectionArgs);
                break;
            case BADWORDS_ID:
                String badwordsidStr = uri.getLastPathSegment();
                String badwordswhere = "_id = ?";

                count = db.update("badwords", values, badwordswhere, new String[]{badwordsidStr});
                break;

            case USERPOST:
                count = db.update("userpost", values, selection, selectionArgs);
                break;
            case USERPOST_ID:
                String idStuser = uri.getLastPathSegment();
                String whereuser = "_id = ?";

                count = db.update("userpost", values, whereuser, new String[]{idStuser});
                break;

            case POSTMESSAGES:
                count = db.update("postmessages", values, selection, selectionArgs);
                break;
            case POSTMESSAGES_ID:
                String idStpostmsg = uri.getLastPathSegment();
                String wherepostmsg = "_id = ?";

                count = db.update("postmessages", values, wherepostmsg, new String[]{idStpostmsg});
                break;

            case OFFLINEUSERPOST:
                count = db.update("offlineuserpost", values, selection, selectionArgs);
                break;
            case OFFLINEUSERPOST_ID:
                String idStUsroff = uri.getLastPathSegment();
                String whereUsroff = "_id = ?";

                count = db.update("offlineuserpost", values, whereUsroff, new String[]{idStUsroff});
                break;

            case POSTLOGIN:
                count = db.update("postlogin", values, selection, selectionArgs);
                break;
            case POSTLOGIN_ID:
                String idStlgn = uri.getLastPathSegment();
                String wherelgn = "_id = ?";

                count = db.update("postlogin", values, wherelgn, new String[]{idStlgn});
                break;

            case POSTERINFO:
                count = db.update("posterinfo", values, selection, selectionArgs);
                break;
            case POSTERINFO_ID:
                String idStpstrinf = uri.getLastPathSegment();
                String wherepstrinf = "_id = ?";

                count = db.update("posterinfo", values, wherepstrinf, new String[]{idStpstrinf});
                break;

            // Unknown paths throw before any row is changed, though the writable handle has
            // already been opened.
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // Only the given URI is notified. Updating 'mycontacts/3' still reaches cursors on
        // myContactsUri through descendant notification, but cursors on other tables are not told.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Database helper Class
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Creates an instance of the database helper with the given context
         *
         * @param context The working environment
         */
        public DatabaseHelper(Context context) {
            // Opens the file judachat.db with the default cursor factory and schema version 26.
            // With no file present, onCreate runs. A stored version below 26 runs onUpgrade with
            // newVersion 26. A stored version above 26 is a downgrade, which SQLiteOpenHelper
            // rejects with an exception by default.
            super(context, "judachat.db", null, 26);
        }

        /**
         * Seeds the badwords table with a fixed list, one INSERT per entry, and each row gets an
         * autoincremented _id and the current created_at. The badwords table must already exist,
         * and running this on a table that already holds the list adds duplicates. Within this
         * class, onCreate is its only caller; onUpgrade reaches it through onCreate after dropping
         * the table.
         */
        public final void insertBadWords(SQLiteDatabase db){

            // The first group is written as escaped Unicode literals. Every entry is stored
            // exactly as written, with no trimming or change of case.
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0627\u0631\u0643\u0628\u0643')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0627\u0644\u0643\u0633')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0627\u0644\u0646\u064a\u0643')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0627\u0646\u064a\u0643')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0627\u064a\u0631\u064a')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u062a\u0628\u0627\u062f\u0644')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u062a\u0639\u0628\u0627\u0646')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u062a\u0639\u0628\u0627\u0646\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u062a\u0639\u0628\u0627\u0646\u0647')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u062c\u0646\u0633')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u062c\u0646\u0633\u064a')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u062d\u0645\u064a\u0627\u0646')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u062d\u0645\u064a\u0627\u0646\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u062d\u0645\u064a\u0627\u0646\u0647')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u062f\u064a\u0648\u062b')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0632\u0628')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0632\u0628\u064a')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0633\u0627\u062f\u064a')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0633\u0627\u062f\u064a\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0633\u0627\u062f\u064a\u0647')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0633\u0627\u0644\u0628')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0633\u062d\u0627\u0642')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0633\u062d\u0627\u0642\u064a\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0633\u062d\u0627\u0642\u064a\u0647')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0633\u0643\u0633')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0633\u0643\u0633\u0627\u0648\u064a')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0633\u0643\u0633\u0627\u0648\u064a\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0633\u0643\u0633\u0627\u0648\u064a\u0647')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0633\u0643\u0633\u064a')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0633\u0643\u0633\u064a\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0633\u0643\u0633\u064a\u0647')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0634\u0631\u0645\u0648\u0637\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0634\u0631\u0645\u0648\u0637\u0647')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0634\u0647\u0648\u0627\u0646\u064a')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0634\u0647\u0648\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0634\u0647\u0648\u0647')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0639\u0645\u0647 ')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0639\u0645\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0639\u0646\u064a\u0641')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0641\u062d\u0644')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0641\u062d\u0644\u0643')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0642\u062d\u0628\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0642\u062d\u0628\u0647')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0643\u0633')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0643\u0633\u0643')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0643\u0633\u064a')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0643\u0644\u0628')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0643\u0644\u0628\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0643\u0644\u0628\u0647')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0644\u062d\u0627\u0633')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0644\u062d\u0633')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u062a\u062d\u0631\u0631')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u062a\u062d\u0631\u0631\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u062a\u062d\u0631\u0631\u0647')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u062d\u0631\u0648\u0645')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u062d\u0631\u0648\u0645\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u062d\u0631\u0648\u0645\u0647')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u0634\u062a\u0647\u064a')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u0634\u062a\u0647\u064a\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u0634\u062a\u0647\u064a\u0647')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u0634\u0641\u062a\u0631')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u0635')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u0637\u0644\u0642\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u0637\u0644\u0642\u0647')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u0642\u0648\u0648\u0645')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u0646\u062d\u0631\u0641')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u0648\u062c\u0628')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u0648\u0644\u0639')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u0648\u0644\u0639\u0629')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0645\u0648\u0644\u0639\u0647')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0646\u0627\u0631')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0646\u0641\u0633\u064a')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0646\u064a\u0643')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('\u0647\u0627\u064a\u062c')");
            // The entries from here on are plain Latin-script strings stored verbatim, including
            // capitals where written and inner spaces, as in 'blow job'.
            db.execSQL("INSERT INTO badwords (badword) VALUES ('anal')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('anus')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('arse')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('ass')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('ballsack')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('balls')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('bastard')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('bitch')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('biatch')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('bloody')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('blowjob')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('blow job')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('bollock')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('bollok')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('boner')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('boob')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('bugger')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('bum')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('butt')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('buttplug')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('clitoris')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('cock')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('coon')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('crap')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('cunt')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('damn')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('dick')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('dildo')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('dyke')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('fag')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('feck')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('fellate')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('fellatio')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('felching')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('fuck')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('f u c k')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('fudgepacker')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('fudge packer')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('flange')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('Goddamn')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('God damn')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('hell')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('homo')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('jerk')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('jizz')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('knobend')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('knob end')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('labia')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('lmao')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('lmfao')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('muff')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('nigger')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('nigga')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('omg')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('penis')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('piss')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('poop')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('prick')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('pube')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('pussy')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('queer')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('scrotum')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('sex')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('shit')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('s hit')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('sh1t')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('slut')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('smegma')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('spunk')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('tit')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('tosser')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('turd')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('twat')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('vagina')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('wank')");
            db.execSQL("INSERT INTO badwords (badword) VALUES ('whore')");
            // No transaction is opened here. Called from onCreate, these inserts run inside the
            // helper's transaction, so a failure part-way through rolls back the whole list.
            db.execSQL("INSERT INTO badwords (badword) VALUES ('wtf')");

        }

        /**
         * An SQL statement for creating the messages table
         */
        private static final String CREATE_MESSAGES_TABLE =
                "create table messages (_id integer primary key autoincrement, type integer, message text, senderEmail text, receiverEmail text, msgstatus integer default 0, incomingmsgid text, incomingmsgreadflag integer default 0, approved integer default 0, replySenderName  text, replySenderText  text, textColor  text, time datetime default current_timestamp);";

        /**
         * An SQL statement for creating the contacts table
         */
        private static final String CREATE_MYCONTACTS_TABLE =
                "create table mycontacts (_id integer primary key autoincrement, name text, email text, gender text, age integer, gcm_regid text, created_at datetime default current_timestamp, loclong text, loclat text, flag text, avatar text, rank integer, activitylevel integer, device_id text, count integer default 0);";

        /**
         * An SQL statement for creating the history table
         */
        private static final String CREATE_MYHISTORY_TABLE =
                "create table myhistory (_id integer primary key autoincrement, name text, email text, gender text, age integer, gcm_regid text, created_at datetime default current_timestamp, loclong text, loclat text, flag text, avatar text, rank integer, activitylevel integer, device_id text, count integer default 0);";

        /**
         * An SQL statement for creating the new messages table
         */
        private static final String CREATE_MYNEWMESSAGES_TABLE =
                "create table mynewmessages (_id integer primary key autoincrement, name text, email text, gender text, age integer, gcm_regid text, created_at datetime default current_timestamp, loclong text, loclat text, flag text, avatar text, rank integer, activitylevel integer, device_id text, count integer default 0);";

        /**
         * An SQL statement for creating the room messages table
         */
        private static final String CREATE_ROOMMESSAGES_TABLE =
                "create table roommessages (_id integer primary key autoincrement, roomid text, type integer, senderEmail text, message text, time datetime default current_timestamp, email text, name text, gender text, age integer, gcm_regid text, loclong text, loclat text, avatar text, rank integer, activitylevel integer, device_id text, replySenderName  text, replySenderText  text, textColor  text, msgstatus integer default 0 ); ";

        /**
         * An SQL statement for creating the table
         */
        private static final String CREATE_INROOMSLOGIN_TABLE =
                "create table introomslogin (_id integer primary key autoincrement, roomid text, logedin text, notificationstatus text, keeplogin text, created_at datetime default current_timestamp );";

        /**
         * An SQL statement for creating the table
         */
        private static final String CREATE_PROFILEPIC_TABLE =
                "create table profilepic (_id integer primary key autoincrement, useremail text, picpath text, picwidth text, picheight text, created_at datetime default current_timestamp );";

        /**
         * An SQL statement for creating the table
         */
        private static final String CREATE_USERROOMINFO_TABLE =
                "create table userroominfo (_id integer primary key autoincrement, roomid text, roomname text, iconpath text, roomdesc text, owneremail text, urownername text, urnofmem text, created_at datetime default current_timestamp );";

        /**
         * An SQL statement for creating the table
         */
        private static final String CREATE_BLOCKERS_TABLE =
                "create table blockers (_id integer primary key autoincrement, blockeremail text); ";

        /**
         * An SQL statement for creating the table
         */
        private static final String CREATE_BLOCKERSROOMS_TABLE =
                "create table blockersrooms (_id integer primary key autoincrement, roomid text, blockstatus text); ";

        /**
         * An SQL statement for creating the table
         */
        private static final String CREATE_BLOCKERSUSERROOMS_TABLE =
                "create table blockersuserrooms (_id integer primary key autoincrement, roomid text, blockstatus text); ";

        /**
         * An SQL statement for creating the table
         */
        private static final String CREATE_BLOCKED_TABLE =
                "create table blocked (_id integer primary key autoincrement, blockedemail text); ";

        /**
         * An SQL statement for creating the table
         */
        private static final String CREATE_MAINROOMSOFFLINE_TABLE =
                "create table mainroomsoffline (_id integer primary key autoincrement, roomid text, roomname text, roomicon text, members text, created_at datetime default current_timestamp );";

        /**
         * An SQL statement for creating the table
         */
        private static final String CREATE_USERROOMSOFFLINE_TABLE =
                "create table userroomsoffline (_id integer primary key autoincrement, roomid text, roomname text, roomicon text, members text, roomdesc text, created_at datetime default current_timestamp );";

        /**
         * An SQL statement for creating the offline contacts table
         */
        private static final String CREATE_CONTACTSOFFLINE_TABLE =
                "create table contactsoffline (_id integer primary key autoincrement, name text, email text, gender text, age integer, gcm_regid text, created_at datetime default current_timestamp,loclong text, loclat text, flag text, avatar text,sub_status text,rank integer, activitylevel integer, device_id text, count integer default 0 );";

        /**
         * An SQL statement for creating the table
         */
        private static final String CREATE_BROADCASTMSGS_TABLE =
                "create table broadcastmsgs (_id integer primary key autoincrement, broadcastcontent text, created_at datetime default current_timestamp );";

        /**
         * An SQL statement for creating the table
         */
        private static final String CREATE_BADWORDS_TABLE =
                "create table badwords (_id integer primary key autoincrement, badword text, created_at datetime default current_timestamp );";

        /**
         * An SQL statement for creating the table
         */
        private static final String CREATE_USERPOSTS_TABLE =
                "create table userpost (_id integer primary key autoincrement, postid text, postname text, iconpath text, postdesc text, owneremail text, posttype text, postername text, posterrank integer, posteractivity integer, device_id text, postrating text, created_at datetime default current_timestamp );";

        /**
         * An SQL statement for creating the table
         */
        private static final String CREATE_POSTMESSAGES_TABLE =
                "create table postmessages (_id integer primary key autoincrement, roomid text, type integer, senderEmail text, message text, time datetime default current_timestamp, email text, name text, gender text, age integer, gcm_regid text, loclong text, loclat text, avatar text, rank integer, activitylevel integer, device_id text, replySenderName  text, replySenderText  text, textColor  text, msgstatus integer default 0 ); ";

        /**
         * An SQL statement for creating the table
         */
        private static final String CREATE_OFFLINEUSERPOSTS_TABLE =
                "create table offlineuserpost (_id integer primary key autoincrement, postid text, postname text, iconpath text, postdesc text, owneremail text, posttype text, postername text, posterrank text, posteractivity integer, device_id text, postrating text, created_at datetime default current_timestamp );";

        /**
         * An SQL statement for creating the table
         */
        private static final String CREATE_POSTLOGIN_TABLE =
                "create table postlogin (_id integer primary key autoincrement, roomid text, logedin text, notificationstatus text, keeplogin text, created_at datetime default current_timestamp );";

        /**
         * An SQL statement for creating the poster info table
         */
        private static final String CREATE_POSTERINFO_TABLE =
                "create table posterinfo (_id integer primary key autoincrement, owneremail text, postername text, posterrank text, posteractivity text, postergender text, posterage text, posterregid text, posterloclat text, posterloclong text, device_id text, created_at datetime default current_timestamp );";

        /**
         * Runs once, when the database file is first created, inside the transaction
         * SQLiteOpenHelper opens for it, so any failed statement rolls back the whole schema.
         * Every table gets an _id integer primary key autoincrement column, which is the column
         * the provider's id URIs select on.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_MESSAGES_TABLE);
            db.execSQL(CREATE_MYCONTACTS_TABLE);
            db.execSQL(CREATE_MYHISTORY_TABLE);
            db.execSQL(CREATE_MYNEWMESSAGES_TABLE);
            db.execSQL(CREATE_ROOMMESSAGES_TABLE);
            db.execSQL(CREATE_INROOMSLOGIN_TABLE);
            db.execSQL(CREATE_PROFILEPIC_TABLE);
            db.execSQL(CREATE_USERROOMINFO_TABLE);
            db.execSQL(CREATE_BLOCKERS_TABLE);
            db.execSQL(CREATE_BLOCKERSROOMS_TABLE);
            db.execSQL(CREATE_BLOCKERSUSERROOMS_TABLE);
            db.execSQL(CREATE_BLOCKED_TABLE);
            db.execSQL(CREATE_MAINROOMSOFFLINE_TABLE);
            db.execSQL(CREATE_USERROOMSOFFLINE_TABLE);
            db.execSQL(CREATE_CONTACTSOFFLINE_TABLE);
            db.execSQL(CREATE_BROADCASTMSGS_TABLE);
            // badwords must exist before insertBadWords fills it below.
            db.execSQL(CREATE_BADWORDS_TABLE);
            db.execSQL(CREATE_USERPOSTS_TABLE);
            db.execSQL(CREATE_POSTMESSAGES_TABLE);
            db.execSQL(CREATE_OFFLINEUSERPOSTS_TABLE);
            db.execSQL(CREATE_POSTLOGIN_TABLE);
            db.execSQL(CREATE_POSTERINFO_TABLE);


            // Seeding comes last so that every table exists first. It is the only data this method
            // writes.
            insertBadWords(db);
        }


        /**
         * Runs when the stored version is older than the one given to the constructor. Only the
         * exact step from 26 to 27 keeps existing data. Any other pair, for example 25 to 26,
         * drops all 22 tables and recreates them, which discards every stored message, contact,
         * room and post and seeds badwords again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion == 26 && newVersion == 27){
                // Adds two columns to userroominfo in place. ALTER TABLE ADD COLUMN leaves
                // existing rows with null in the new columns.
                db.execSQL("ALTER TABLE userroominfo ADD COLUMN urownername text ");
                db.execSQL("ALTER TABLE userroominfo ADD COLUMN urnofmem text ");
            }
            else {
                // IF EXISTS keeps a drop from failing when an older schema lacks a table. This
                // list must name every table onCreate creates, because the CREATE TABLE statements
                // have no IF NOT EXISTS and would fail on a table left behind.
                db.execSQL("DROP TABLE IF EXISTS messages");
                db.execSQL("DROP TABLE IF EXISTS mycontacts");
                db.execSQL("DROP TABLE IF EXISTS myhistory");
                db.execSQL("DROP TABLE IF EXISTS mynewmessages");
                db.execSQL("DROP TABLE IF EXISTS roommessages");
                db.execSQL("DROP TABLE IF EXISTS introomslogin");
                db.execSQL("DROP TABLE IF EXISTS profilepic");
                db.execSQL("DROP TABLE IF EXISTS userroominfo");
                db.execSQL("DROP TABLE IF EXISTS blockers");
                db.execSQL("DROP TABLE IF EXISTS blockersrooms");
                db.execSQL("DROP TABLE IF EXISTS blockersuserrooms");
                db.execSQL("DROP TABLE IF EXISTS blocked");
                db.execSQL("DROP TABLE IF EXISTS mainroomsoffline");
                db.execSQL("DROP TABLE IF EXISTS userroomsoffline");
                db.execSQL("DROP TABLE IF EXISTS contactsoffline");
                db.execSQL("DROP TABLE IF EXISTS broadcastmsgs");
                db.execSQL("DROP TABLE IF EXISTS badwords");
                db.execSQL("DROP TABLE IF EXISTS userpost");
                db.execSQL("DROP TABLE IF EXISTS postmessages");
                db.execSQL("DROP TABLE IF EXISTS offlineuserpost");
                db.execSQL("DROP TABLE IF EXISTS postlogin");
                db.execSQL("DROP TABLE IF EXISTS posterinfo");

                // Rebuilds the current schema and seeds badwords on the now empty database, inside
                // the same upgrade transaction.
                onCreate(db);
            }
        }
    }

}
