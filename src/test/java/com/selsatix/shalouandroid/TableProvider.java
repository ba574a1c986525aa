/*
 * register hands one provider instance to Robolectric's content resolver under each authority
 * given. Tests then seed rows by calling insert on that instance, and they read back what the code
 * under test wrote through rows(Uri). A query sees only rows inserted under exactly the same URI
 * string. The phone join is the one exception. query and insert both synchronize on the provider.
 */
package com.selsatix.shalouandroid;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory provider for tests: keeps inserted rows per URI and answers queries on that URI. The
 * contacts' phones URI also answers the phone rows of the data table, as the contacts provider does.
 */
public class TableProvider extends ContentProvider {
    /**
     * Public so tests can read it directly. The map is concurrent, but each table in it is a plain
     * ArrayList that insert appends to under the provider's lock.
     */
    public final Map<String, List<ContentValues>> rows = new ConcurrentHashMap<>();

    /**
     * With no authorities, the provider is registered nowhere but is still returned.
     */
    public static TableProvider register(String... authorities) {
        TableProvider provider = new TableProvider();
        for (String authority : authorities) ShadowContentResolver.registerProviderInternal(authority, provider);
        return provider;
    }

    public List<ContentValues> rows(Uri uri) {
        // Creates and stores an empty table on first use, so querying a URI that was never written
        // gives an empty cursor, not null.
        return rows.computeIfAbsent(uri.toString(), k -> new ArrayList<>());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Copies the table so the joined phone rows are added only to this result and never to the
        // stored table.
        List<ContentValues> table = new ArrayList<>(rows(uri));
        if (uri.equals(Phone.CONTENT_URI)) table.addAll(phones());
        Set<String> columns = new LinkedHashSet<>();
        // A projection sets the column order. Without one, the columns are every key seen across
        // the rows, in first-seen order; for example, rows {a,b} and {b,c} give columns a,b,c.
        if (projection != null) columns.addAll(List.of(projection));
        else for (ContentValues values : table) columns.addAll(values.keySet());
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues values : table) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            // A key the row lacks gives a null cell, so in that example the second row reads
            // null,b,c.
            for (String column : columns) row.add(values.get(column));
        }
        return cursor;
    }

    /** Each phone data row with its raw contact as contact_id and the name row of that raw contact. */
    private List<ContentValues> phones() {
        List<ContentValues> data = rows(Data.CONTENT_URI), phones = new ArrayList<>();
        for (ContentValues row : data) {
            if (!Phone.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) continue;
            ContentValues phone = new ContentValues(row);
            // Each raw contact is reported as its own contact: CONTACT_ID is filled from
            // RAW_CONTACT_ID.
            phone.put(Phone.CONTACT_ID, row.getAsLong(Data.RAW_CONTACT_ID));
            // Every data row is scanned for a name row with the same raw contact id, and the last
            // match wins. With no match, DISPLAY_NAME stays unset. A phone row without
            // RAW_CONTACT_ID makes the equals call throw a NullPointerException.
            for (ContentValues name : data)
                if (StructuredName.CONTENT_ITEM_TYPE.equals(name.getAsString(Data.MIMETYPE))
                        && row.get(Data.RAW_CONTACT_ID).equals(name.get(Data.RAW_CONTACT_ID)))
                    phone.put(Phone.DISPLAY_NAME, name.getAsString(StructuredName.DISPLAY_NAME));
            phones.add(phone);
        }
        return phones;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> table = rows(uri);
        // Stores a copy, so later changes to the caller's values do not reach the stored row.
        table.add(new ContentValues(values));
        // The new id is the table's size after the append. The first row under a URI gives uri/1
        // and the second gives uri/2, and UtilsTest relies on this when it expects raw contact id
        // 1.
        return ContentUris.withAppendedId(uri, table.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // delete and update change nothing and report 0 rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
