/*
 * Answers ContactsContract queries inside a Robolectric test from memory: raw contacts exist only
 * as a counter, and name and phone rows sit in the data list, joined by RAW_CONTACT_ID. install
 * registers the provider and, for each name-number pair, takes a raw contact id from insert and
 * adds one StructuredName row and one Phone row. name and numbers follow that join for test
 * assertions, and query serves either a raw-contact lookup by given name or every phone row shaped
 * to the caller's projection.
 */
package com.evrerel.ercs.contact;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The device's address book for a test (Robolectric has none): raw contacts, their data rows, and the phones query. */
public class PhoneBook extends ContentProvider {
    /**
     * Rows in insertion order: install adds its own, insert appends copies of the app's; name and
     * numbers read any of them, so each row needs RAW_CONTACT_ID.
     */
    public final List<ContentValues> data = new ArrayList<>();
    /**
     * Raw contacts handed out so far; their ids run from 1 to this value.
     */
    private int rawContacts;

    /** Registers a phone book holding these {name, number} entries. */
    public static PhoneBook install(String... nameNumber) {
        PhoneBook book = Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        // Arguments come in pairs; an odd count makes nameNumber[i + 1] out of range.
        for (int i = 0; i < nameNumber.length; i += 2) {
            // The raw-contact insert only bumps the counter, so the second pair gets id 2.
            long id = ContentUris.parseId(book.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
            ContentValues name = new ContentValues();
            name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            name.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            name.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, nameNumber[i]);
            book.data.add(name);
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, nameNumber[i + 1]);
            book.data.add(phone);
        }
        return book;
    }

    /**
     * Given name of the first name row for that raw contact, or null; the Long is unboxed for the
     * comparison.
     */
    String name(long rawContact) {
        for (ContentValues v : data) {
            if (v.getAsLong(ContactsContract.Data.RAW_CONTACT_ID) == rawContact
                    && ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString(ContactsContract.Data.MIMETYPE))) {
                return v.getAsString(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
            }
        }
        return null;
    }

    /** The numbers saved under a name. */
    public List<String> numbers(String name) {
        List<String> list = new ArrayList<>();
        for (ContentValues v : data) {
            // Example: install("A", "1", "A", "2") makes two raw contacts named A, and
            // numbers("A") returns [1, 2] in data order.
            if (name.equals(name(v.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)))
                    && ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(v.getAsString(ContactsContract.Data.MIMETYPE))) {
                list.add(v.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
        }
        return list;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) { // by display name
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.DELETED});
            for (long id = 1; id <= rawContacts; id++) {
                // The selection text is ignored: args[0] is taken as the given name, null args
                // give an empty cursor, and DELETED is always 0.
                if (args != null && args[0].equals(name(id))) c.addRow(new Object[] {id, 0});
            }
            return c;
        }
        MatrixCursor c = new MatrixCursor(projection); // the phones: display name and number
        for (ContentValues v : data) {
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(v.getAsString(ContactsContract.Data.MIMETYPE))) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // DISPLAY_NAME gets the given name, NUMBER the number, any other column the
                    // raw contact id; projection {_ID, DISPLAY_NAME, NUMBER} after install("A",
                    // "1") yields {1, A, 1}.
                    row[i] = ContactsContract.Contacts.DISPLAY_NAME.equals(projection[i]) ? name(v.getAsLong(ContactsContract.Data.RAW_CONTACT_ID))
                            : ContactsContract.CommonDataKinds.Phone.NUMBER.equals(projection[i]) ? v.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER)
                            : v.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
                }
                c.addRow(row);
            }
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
            // Pre-increment makes the first id 1, matching the loop in query.
            return ContentUris.withAppendedId(uri, ++rawContacts);
        }
        data.add(new ContentValues(values));
        // The id is the row's 1-based position in data, install's rows included.
        return ContentUris.withAppendedId(uri, data.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Nothing is removed; zero rows are reported.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
