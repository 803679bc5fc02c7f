/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which the
 * Robolectric host does not have. It keeps contacts in an in-memory SQLite database and answers
 * the ContactsContract queries for contacts, e-mail addresses and phone numbers. A host registers
 * it with Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)
 * and fills it with addContact.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE data (contact_id INTEGER, kind TEXT, data1 TEXT)");
        return true;
    }

    /** Adds a contact; values holding "@" are e-mail addresses, the others phone numbers. */
    public void addContact(String name, String... values) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        long id = db.insert("contacts", null, contact);
        for (String value : values) {
            ContentValues row = new ContentValues();
            row.put("contact_id", id);
            row.put("kind", value.contains("@") ? "emails" : "phones");
            row.put("data1", value);
            db.insert("data", null, row);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // content://com.android.contacts/contacts or .../data/emails and .../data/phones
        if ("contacts".equals(uri.getLastPathSegment())) {
            return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        }
        String where = "kind = ?" + (selection == null ? "" : " AND (" + selection + ")");
        int argCount = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[argCount + 1];
        args[0] = uri.getLastPathSegment();
        for (int i = 0; i < argCount; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return db.query("data", projection, where, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
