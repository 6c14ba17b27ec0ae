/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts, another app on a
 * phone). A small SQLite store that answers just the queries the app makes: phone rows of Data by
 * mimetype, Data rows looked up through phone_lookup's min_match, a raw contact's contact id and
 * lookup key, a contact by its lookup URI, a photo blob by data id and a photo stream by photo URI.
 * It takes inserts of one contact at a time into raw_contacts (display_name, number and an
 * optional photo blob) and deletes of one raw contact. The start and the tests register it with
 * Robolectric.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ContactsStubProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";
    public static final String NUMBER = "number";
    public static final String PHOTO = "photo";

    private static final int DATA = 1;
    private static final int RAW_CONTACTS = 2;
    private static final int RAW_CONTACT = 3;
    private static final int RAW_CONTACT_DATA = 4;
    private static final int CONTACT_LOOKUP = 5;
    private static final int CONTACT_PHOTO = 6;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(AUTHORITY, "data", DATA);
        sMatcher.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        sMatcher.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACT);
        sMatcher.addURI(AUTHORITY, "raw_contacts/#/data", RAW_CONTACT_DATA);
        sMatcher.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACT_LOOKUP);
        sMatcher.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        // The store is in memory, so contacts last only as long as this provider instance, unlike
        // the platform's provider, which keeps them in a database file.
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT,"
                + " display_name TEXT, sort_key TEXT, photo_id INTEGER, photo_uri TEXT)");
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data15 BLOB)");
        mDb.execSQL("CREATE TABLE phone_lookup (data_id INTEGER, raw_contact_id INTEGER,"
                + " normalized_number TEXT, min_match TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        switch (sMatcher.match(uri)) {
        case DATA:
            return mDb.query("data", projection, selection, selectionArgs, null, null, sortOrder);
        case RAW_CONTACT_DATA:
            // The platform answers raw_contacts/#/data with that raw contact's data rows and
            // honours selection and sort order. Here it gives the raw contact joined to its
            // contact row and ignores both.
            return mDb.query("raw_contacts JOIN contacts ON contacts._id = raw_contacts.contact_id",
                    projection, "raw_contacts._id=?", new String[] { uri.getPathSegments().get(1) },
                    null, null, null);
        case CONTACT_LOOKUP:
            // Both the lookup key and the id must match here, while the platform falls back to the
            // lookup key alone when the id no longer matches.
            return mDb.query("contacts", projection, "lookup=? AND _id=?", new String[] {
                    uri.getPathSegments().get(2), uri.getPathSegments().get(3) }, null, null, null);
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sMatcher.match(uri) != RAW_CONTACTS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String name = values.getAsString(RawContacts.DISPLAY_NAME_PRIMARY);
        String number = values.getAsString(NUMBER);
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("sort_key", name);
        long contactId = mDb.insert("contacts", null, contact);
        contact.clear();
        contact.put("lookup", "stub" + contactId);

        ContentValues rawContact = new ContentValues();
        rawContact.put("_id", contactId);
        rawContact.put("contact_id", contactId);
        mDb.insert("raw_contacts", null, rawContact);

        ContentValues phone = new ContentValues();
        phone.put("raw_contact_id", contactId);
        phone.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        phone.put("data1", number);
        long dataId = mDb.insert("data", null, phone);

        String normalized = PhoneNumberUtils.normalizeNumber(number);
        ContentValues lookup = new ContentValues();
        lookup.put("data_id", dataId);
        lookup.put("raw_contact_id", contactId);
        lookup.put("normalized_number", normalized);
        lookup.put("min_match", PhoneNumberUtils.toCallerIDMinMatch(normalized));
        mDb.insert("phone_lookup", null, lookup);

        byte[] photo = values.getAsByteArray(PHOTO);
        if (photo != null) {
            ContentValues photoRow = new ContentValues();
            photoRow.put("raw_contact_id", contactId);
            photoRow.put("mimetype", Photo.CONTENT_ITEM_TYPE);
            photoRow.put("data15", photo);
            contact.put("photo_id", mDb.insert("data", null, photoRow));
            contact.put("photo_uri", "content://" + AUTHORITY + "/contacts/" + contactId + "/photo");
        }
        mDb.update("contacts", contact, "_id=?", new String[] { String.valueOf(contactId) });
        return ContentUris.withAppendedId(RawContacts.CONTENT_URI, contactId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (sMatcher.match(uri) != RAW_CONTACT) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String[] id = new String[] { uri.getLastPathSegment() };
        mDb.delete("phone_lookup", "raw_contact_id=?", id);
        mDb.delete("data", "raw_contact_id=?", id);
        mDb.delete("contacts", "_id=?", id);
        return mDb.delete("raw_contacts", "_id=?", id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (sMatcher.match(uri) != CONTACT_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        Cursor c = mDb.rawQuery("SELECT data15 FROM data JOIN contacts ON data._id = contacts.photo_id"
                + " WHERE contacts._id=?", new String[] { uri.getPathSegments().get(1) });
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = File.createTempFile("photo", null, getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            out.write(c.getBlob(0));
            out.close();
            ParcelFileDescriptor pfd =
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return pfd;
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        } finally {
            c.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        // This stub returns null for every URI, unlike the platform, which returns a MIME type for
        // its URIs.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, while the platform's provider accepts updates.
        throw new UnsupportedOperationException("Contacts are not updated here");
    }
}
