/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: a small in-memory table of phone rows, with only what ContactQuery and the picker
 * result need.
 */
package kr.solviza.notebook.stubs;

import android.provider.ContactsContract;

public class ContactsProvider extends android.content.ContentProvider {

    /** Registers this provider under the contacts authority for the running app. */
    public static void install() {
        org.robolectric.Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a DISPLAY_NAME and NUMBER row; returns its record URI, as a picker hands back. */
    @Override
    public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
        rows.add(new String[]{values.getAsString(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME),
                values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER)});
        return android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, rows.size());
    }

    /** Every phone row, the rows the filter URI's term matches, or one record. */
    @Override
    public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                                         String[] selectionArgs, String sortOrder) {
        // This stub ignores the projection, selection and sort order and always returns these two
        // columns; the device's provider honours all three.
        android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER});
        java.util.List<String> path = uri.getPathSegments();
        if (path.size() == 2 && !"phones".equals(path.get(1))) {
            // A record URI: content://com.android.contacts/data/ID, IDs counting from 1.
            cursor.addRow(rows.get(Integer.parseInt(path.get(1)) - 1));
            return cursor;
        }
        // The device's filter matches loosely: the term anywhere in the name or number, any case.
        String term = path.size() == 4 ? path.get(3).toLowerCase(java.util.Locale.ROOT) : "";
        for (String[] row : rows) {
            if ((row[0] + "\n" + row[1]).toLowerCase(java.util.Locale.ROOT).contains(term)) cursor.addRow(row);
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(android.net.Uri uri) { return null; }
    /**
     * Nothing is deleted or updated here, unlike the device's provider.
     */
    @Override public int delete(android.net.Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection,
                                String[] selectionArgs) { return 0; }

    private final java.util.List<String[]> rows = new java.util.ArrayList<>();
}
