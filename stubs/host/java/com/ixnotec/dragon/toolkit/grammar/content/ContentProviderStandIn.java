package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the device's Contacts and MediaStore content providers, which Robolectric does not
 * have. {@link #install()} registers one instance for both authorities; it serves, for each URI, the
 * rows a test gives with {@link #setRows}, in that order, with the columns asked for. A selection of
 * the form column='value' (the only form the content managers send) keeps the matching rows. Setting
 * rows notifies the URI's observers, as the device does when its data changes.
 */
public final class ContentProviderStandIn extends ContentProvider {
    private static final Pattern EQUALS = Pattern.compile("\\s*(\\w+)\\s*=\\s*'([^']*)'\\s*");

    private final Map<Uri, List<ContentValues>> rows = new HashMap<Uri, List<ContentValues>>();

    /** Registers a new stand-in for the Contacts and MediaStore authorities. */
    public static ContentProviderStandIn install() {
        ContentProviderStandIn provider = Robolectric.setupContentProvider(ContentProviderStandIn.class,
                ContactsContract.AUTHORITY);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
        return provider;
    }

    /** Replaces the rows served for the URI and notifies its observers. */
    public void setRows(Uri uri, ContentValues... values) {
        synchronized (rows) {
            rows.put(uri, new ArrayList<ContentValues>(Arrays.asList(values)));
        }
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /** One row from column/value pairs. */
    public static ContentValues row(Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            if (value instanceof Integer) {
                values.put((String) columnsAndValues[i], (Integer) value);
            } else {
                values.put((String) columnsAndValues[i], (String) value);
            }
        }
        return values;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> served;
        synchronized (rows) {
            served = rows.containsKey(uri) ? new ArrayList<ContentValues>(rows.get(uri)) : new ArrayList<ContentValues>();
        }
        String column = null;
        String wanted = null;
        if (selection != null) {
            Matcher m = EQUALS.matcher(selection);
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported selection: " + selection);
            }
            column = m.group(1);
            wanted = m.group(2);
        }
        if (projection == null) {
            Set<String> all = new LinkedHashSet<String>();
            for (ContentValues values : served) {
                all.addAll(values.keySet());
            }
            projection = all.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues values : served) {
            if (column != null && !wanted.equals(values.getAsString(column))) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = values.get(projection[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Rows are given with setRows");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Rows are given with setRows");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Rows are given with setRows");
    }
}
