/*
 * Exposes the weibo info table through a content provider, and every URI maps to that same table.
 * onCreate opens one writable database from the shared helper, and all later calls reuse it.
 * insert, delete and update each run in their own transaction and then notify observers of
 * WEIBOINFO_URI, whatever URI the caller passed.
 */
package com.obtatec.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.obtatec.database.WeiboDatabaseHelper.Tables;

/**
 * Content provider for the weibo info table.
 */
public class WeiboDbProvider extends ContentProvider {
    private static final String TAG = "WeiboDbProvider";
    private static final boolean VERBOSE_LOGGING = true;

    private WeiboDatabaseHelper weiboDbHelper;
    /**
     * Opened once in onCreate; every query and write goes through this connection.
     */
    private SQLiteDatabase db;

    public static final String AUTHORITY = "com.obtatec.weibowidget";
    /**
     * Built from AUTHORITY and the table name; notifyChange always signals this URI.
     */
    public static final Uri WEIBOINFO_URI = Uri.parse("content://"
            + AUTHORITY + "/" + Tables.GN_WEIBO_INFO);

    @Override
    public boolean onCreate() {
        Log.d(TAG, "WeiboDbProvider.onCreate start");
        weiboDbHelper = getDatabaseHelper(getContext());
        db = weiboDbHelper.getWritableDatabase();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Selection and arguments go to SQLite unchanged, with no grouping or having.
        return db.query(Tables.GN_WEIBO_INFO, projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId;
        db.beginTransaction();
        try {
            // insertOrThrow raises on a constraint failure. The finally block then ends the
            // transaction without marking it successful, so it rolls back and notifyChange is not
            // reached.
            rowId = db.insertOrThrow(Tables.GN_WEIBO_INFO, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs after the transaction ends, so observers that re-query see the committed rows.
        notifyChange();
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        db.beginTransaction();
        try {
            count = db.delete(Tables.GN_WEIBO_INFO, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int count;
        db.beginTransaction();
        try {
            count = db.update(Tables.GN_WEIBO_INFO, values, selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange();
        return count;
    }

    /* package visible */
    protected void notifyChange() {
        getContext().getContentResolver().notifyChange(WEIBOINFO_URI, null);
    }

    /* package visible */
    protected WeiboDatabaseHelper getDatabaseHelper(Context context) {
        // Overridable hook that lets a subclass supply a different helper; by default it returns
        // the process-wide singleton.
        return WeiboDatabaseHelper.getInstance(context);
    }
}
