/*
 * Tests the content provider directly through the application's ContentResolver. Queries return
 * null until setupUser opens a user's database, and close shuts it again after each test. The
 * second test inserts one conversation and two messages, then checks three things. The provider
 * must keep the conversation's latest content and counts in step with its messages, clearing the
 * unread count must mark those messages read, and deleting the conversation must remove its
 * messages.
 */
package com.evrerel.ercs.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evrerel.ercs.RCSApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RcsProviderTest {

    /**
     * Taken once per test instance from the application singleton.
     */
    private final ContentResolver resolver = RCSApp.getInstance().getContentResolver();

    @After
    public void tearDown() {
        RcsProvider.close();
    }

    @Test
    public void noUserDatabaseBeforeSetup() {
        // Closing first means no user database is open, so the query must return null rather than
        // a cursor.
        RcsProvider.close();
        assertNull(resolver.query(RcsContract.Conversation.CONTENT_URI, null, null, null, null));
    }

    @Test
    public void messageInsertUpdatesItsConversationAndDeleteCascades() {
        // getType makes the resolver create the provider, so it exists before setupUser is called.
        resolver.getType(RcsContract.Conversation.CONTENT_URI); // creates the provider
        // Opens the database for this user key; the rows inserted below go into it.
        RcsProvider.setupUser("13800000001-100");
        ContentValues conv = new ContentValues();
        conv.put(RcsContract.Conversation._RECIPIENT_ID, "13800000002");
        conv.put(RcsContract.Conversation._TYPE, RcsContract.Conversation.TYPE_RCS);
        Uri convUri = resolver.insert(RcsContract.Conversation.CONTENT_URI, conv);
        long convId = ContentUris.parseId(convUri);

        for (int i = 0; i < 2; i++) {
            ContentValues msg = new ContentValues();
            msg.put(RcsContract.Message._CONVERSATION_ID, convId);
            msg.put(RcsContract.Message._CONTENT, "hello " + i);
            msg.put(RcsContract.Message._CONTENT_TYPE, RcsContract.Message.TYPE_TEXT);
            msg.put(RcsContract.Message._SEND_RECV, RcsContract.Message.MSG_RECV);
            msg.put(RcsContract.Message._STATUS, RcsContract.Message.STATUS_RECVED);
            msg.put(RcsContract.Message._READ, RcsContract.Message.UNREAD);
            msg.put(RcsContract.Message._HIDE, RcsContract.Message.NOT_HIDE);
            // Times 1000 and 1001 make "hello 1" the newest message, so the conversation must show
            // it, with both the unread and total counts at 2.
            msg.put(RcsContract.Message._TIME, 1000L + i);
            resolver.insert(RcsContract.Message.CONTENT_URI, msg);
        }
        Cursor c = resolver.query(ContentUris.withAppendedId(RcsContract.Conversation.CONTENT_URI, convId),
                new String[] {RcsContract.Conversation._MSG_CONTENT, RcsContract.Conversation._UNREAD_COUNT,
                        RcsContract.Conversation._TOTAL_COUNT}, null, null, null);
        c.moveToFirst();
        assertEquals("hello 1", c.getString(0));
        assertEquals(2, c.getInt(1));
        assertEquals(2, c.getInt(2));
        c.close();

        ContentValues read = new ContentValues();
        read.put(RcsContract.Conversation._UNREAD_COUNT, 0);
        // Zeroing the conversation's unread count updates exactly one row and must also leave none
        // of its messages marked UNREAD.
        assertEquals(1, resolver.update(RcsContract.Conversation.CONTENT_URI, read,
                RcsContract.Conversation._ID + "=?", new String[] {String.valueOf(convId)}));
        Cursor unread = resolver.query(RcsContract.Message.CONTENT_URI, null,
                RcsContract.Message._READ + "=?", new String[] {String.valueOf(RcsContract.Message.UNREAD)}, null);
        assertEquals(0, unread.getCount());
        unread.close();

        // Deleting the conversation removes one row and must leave the message table empty.
        assertEquals(1, resolver.delete(RcsContract.Conversation.CONTENT_URI,
                RcsContract.Conversation._ID + "=?", new String[] {String.valueOf(convId)}));
        Cursor left = resolver.query(RcsContract.Message.CONTENT_URI, null, null, null, null);
        assertEquals(0, left.getCount());
        left.close();
    }
}
