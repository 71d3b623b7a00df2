/*
 * Serves a single cached file, update.apk in the app's cache directory, to other apps. query
 * reports its display name and current size, getType gives the package-archive MIME type, and
 * openFile hands out a read-only descriptor. Insert, delete and update change nothing.
 */
package com.norviro.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class Files extends ContentProvider {
    private static final String NAME = "update.apk";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = new File(getContext().getCacheDir(), NAME);
        MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
        // The size comes from File.length, so a missing file reports 0 instead of failing. The URI
        // is ignored, so every query returns this one row.
        cursor.addRow(new Object[]{NAME, file.length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any last path segment other than update.apk, or any mode other than exactly "r", is
        // refused. Together with MODE_READ_ONLY, this means write access is never granted.
        if (!NAME.equals(uri.getLastPathSegment()) || !"r".equals(mode)) {
            throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), NAME), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
