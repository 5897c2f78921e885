/*
 * Takes MediaStore's place under Robolectric so that download code can write real bytes. install
 * registers the provider under MediaStore's authority. insert hands out ids counting from 1,
 * openFile serves each id's bytes from media_<id> in the cache folder, and update merges later
 * values into the row. Tests read rows and file(id) directly, and set refuseInserts to make
 * inserts fail.
 */
package com.lorvivan.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** Plays the host's MediaStore: rows kept in memory, each item's bytes in a file of its own. */
public final class MediaStoreHost extends ContentProvider {
    final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    boolean refuseInserts;
    private long nextId = 1;

    static MediaStoreHost install() {
        return Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (refuseInserts) return null;
        long id = nextId++;
        // Storing a copy keeps the caller's later changes to its ContentValues out of the kept
        // row.
        rows.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string decides whether the file is created; "w", for example, parses to
        // write-only with create and truncate.
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = rows.get(ContentUris.parseId(uri));
        // An update for an unknown id changes nothing and reports 0 rows.
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
    }

    File file(long id) {
        return new File(getContext().getCacheDir(), "media_" + id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
