/*
 * Runs one SQLite operation on a named table and then notifies the given URI, so observers of that
 * URI learn of the change. A failure returns a neutral result instead: null from insert and query,
 * and 0 rows from update and delete. For update and delete a caller therefore can't tell a failure
 * from a selection that matched nothing.
 */
package com.seltevel.tools.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * SelteVelContentProvider's work on one table: each call notifies the URI of what it changed and
 * logs a failure instead of throwing it.
 */
public class ContentProviderUtils
{
    private static final String TAG = "TutoTools";

    public static Uri tryInsert(String tableName, SQLiteDatabase database, ContentResolver contentResolver, Uri contentUri, ContentValues values)
    {
        try
        {
            // insertOrThrow throws on a failed insert instead of returning -1, so a failure lands
            // in the catch rather than producing a URI that ends in /-1.
            long row_id = database.insertOrThrow(tableName, null, values);
            // Reached only after a successful insert, because an exception skips it.
            contentResolver.notifyChange(contentUri, null);
            // Appends the new row id to the table's URI, e.g. row 5 gives the table URI followed
            // by /5.
            return ContentUris.withAppendedId(contentUri, row_id);
        } catch (Exception e)
        {
            Logger.d(TAG, "Exception: ContentProviderUtils::tryInsert: " + e.getMessage());
        }
        return null;
    }

    public static Cursor tryQuery(String tableName, SQLiteDatabase database, ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        try
        {
            Cursor cursor = database.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
            // Registers the cursor on the URI, so the notifyChange that the other three methods
            // send reaches its observers.
            cursor.setNotificationUri(contentResolver, uri);
            return cursor;
        } catch (Exception e)
        {
            Logger.d(TAG, "Exception: ContentProviderUtils::tryQuery: " + e.getMessage());
        }
        return null;
    }

    public static int tryUpdate(String tableName, SQLiteDatabase database, ContentResolver contentResolver, Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        try
        {
            int count = database.update(tableName, values, selection, selectionArgs);
            // Sent even when no row matched.
            contentResolver.notifyChange(uri, null);
            return count;
        } catch (Exception e)
        {
            Logger.d(TAG, "Exception: ContentProviderUtils::tryUpdate: " + e.getMessage());
        }
        return 0;
    }

    public static int tryDelete(String tableName, SQLiteDatabase database, ContentResolver contentResolver, Uri uri, String selection, String[] selectionArgs)
    {
        try
        {
            int count = database.delete(tableName, selection, selectionArgs);
            contentResolver.notifyChange(uri, null);
            return count;
        } catch (Exception e)
        {
            Logger.d(TAG, "Exception: ContentProviderUtils::tryDelete: " + e.getMessage());
        }
        return 0;
    }
}
