/*
 * Exposes three SQLite tables, one of preference key/value pairs and two click logs, through a
 * content provider whose authority is the host package name plus ".SelteVelProvider". onCreate
 * must run first: it fills the static authority, URI matcher and content URIs, and it opens the
 * database that the four CRUD methods share. Each CRUD method maps the incoming URI to a table
 * name through the matcher and passes the table, database and resolver to ContentProviderUtils.
 * Unmatched URIs yield 0 or null. DatabaseManager creates the tables and, when the version
 * changes, drops and recreates them.
 */
package com.seltevel.tools.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.seltevel.tools.utils.ContentProviderUtils;
import com.seltevel.tools.utils.Logger;

public class SelteVelContentProvider extends ContentProvider
{
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * every table, so all stored rows are lost.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Both stay null until onCreate runs, because they are built from the package name at runtime.
     */
    private static String AUTHORITY = null;
    private static String URL_BASE = null;

    /**
     * Codes returned by uri_matcher; each switch below maps one code to exactly one table.
     */
    private static final int INDEX_SHARED_PREFERENCES = 1;
    private static final int INDEX_TUTO_ADS_CLICKS = 2;
    private static final int INDEX_SUBSCRIPTION_CLICKS = 3;
    /**
     * Null until onCreate has run, so any reader that runs earlier gets null.
     */
    public static Uri CONTENT_URI_SHARED_PREFERENCES = null;
    public static Uri CONTENT_URI_TUTO_ADS_CLICKS = null;
    public static Uri CONTENT_URI_SUBSCRIPTION_CLICKS = null;

    /**
     * Static and rebuilt on every onCreate, so it holds the authority of the most recently created
     * instance.
     */
    private static UriMatcher uri_matcher;
    /**
     * Shared by all four CRUD methods; it stays null when opening failed in onCreate.
     */
    private SQLiteDatabase database;

    private static final String DATABASE_NAME = "seltevel";

    public static final String TABLE_NAME_SHARED_PREFERENCES = "sharedPrefs";
    public static final String TABLE_SHARED_PREFERENCES_ROW_PREF_KEY = "pref_key";
    public static final String TABLE_SHARED_PREFERENCES_ROW_PREF_VALUE = "pref_value";
    /**
     * pref_key has no UNIQUE or primary key constraint, so the table itself allows several rows
     * per key; SharedPrefsManager.setValue avoids adding a second row by querying first and
     * updating when a row already exists.
     */
    public static final String CREATE_DB_TABLE_SHARED_PREFERENCES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_SHARED_PREFERENCES + " " +
                    "(" +
                        TABLE_SHARED_PREFERENCES_ROW_PREF_KEY + " TEXT (1024) NOT NULL, " +
                        TABLE_SHARED_PREFERENCES_ROW_PREF_VALUE + " TEXT (1024) NOT NULL" +
                    ");";

    public static final String TABLE_NAME_TUTO_ADS_CLICKS = "tutoAdsClicks";
    public static final String TABLE_TUTO_ADS_CLICKS_ROW_BUNDLE_ID = "bundle_id";
    public static final String TABLE_TUTO_ADS_CLICKS_ROW_PRODUCTION_APP_ID = "production_app_id";
    public static final String TABLE_TUTO_ADS_CLICKS_ROW_REFERRER = "referrer";
    public static final String TABLE_TUTO_ADS_CLICKS_ROW_TIMESTAMP = "timestamp";
    /**
     * SQLite ignores size arguments such as TEXT (256) and applies type affinity, so these lengths
     * are not enforced.
     */
    public static final String CREATE_DB_TABLE_TUTO_ADS_CLICKS =
                    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_TUTO_ADS_CLICKS + " " +
                            "(" +
                                TABLE_TUTO_ADS_CLICKS_ROW_BUNDLE_ID + " TEXT (256)  NOT NULL, " +
                                TABLE_TUTO_ADS_CLICKS_ROW_PRODUCTION_APP_ID + " INT (10)  NOT NULL, " +
                                TABLE_TUTO_ADS_CLICKS_ROW_REFERRER + "  TEXT (512)  NOT NULL, " +
                                TABLE_TUTO_ADS_CLICKS_ROW_TIMESTAMP + " BIGINT (15) NOT NULL" +
                            ");";

    public static final String TABLE_NAME_SUBSCRIPTION_CLICKS = "subscriptionClicks";
    public static final String TABLE_SUBSCRIPTION_CLICKS_ROW_BUNDLE_ID = "bundle_id";
    public static final String TABLE_SUBSCRIPTION_CLICKS_ROW_REFERRER = "referrer";
    public static final String TABLE_SUBSCRIPTION_CLICKS_ROW_TIMESTAMP = "timestamp";
    public static final String CREATE_DB_TABLE_SUBSCRIPTION_CLICKS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_SUBSCRIPTION_CLICKS + " " +
                    "(" +
                        TABLE_SUBSCRIPTION_CLICKS_ROW_BUNDLE_ID + " TEXT (256)  NOT NULL, " +
                        TABLE_SUBSCRIPTION_CLICKS_ROW_REFERRER + "  TEXT (512)  NOT NULL, " +
                        TABLE_SUBSCRIPTION_CLICKS_ROW_TIMESTAMP + " BIGINT (15) NOT NULL" +
                    ");";

    /**
     * Opens or creates the database file named by DATABASE_NAME at DATABASE_VERSION;
     * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is
     * lower.
     */
    private static class DatabaseManager extends SQLiteOpenHelper {
        DatabaseManager(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            // IF NOT EXISTS lets onUpgrade reuse this method after its drops without failing on
            // any table that is still present.
            database.execSQL(CREATE_DB_TABLE_SHARED_PREFERENCES);
            database.execSQL(CREATE_DB_TABLE_TUTO_ADS_CLICKS);
            database.execSQL(CREATE_DB_TABLE_SUBSCRIPTION_CLICKS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Any failure here is only logged, so opening still completes with whatever tables
            // remain.
            try {
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SHARED_PREFERENCES);
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_TUTO_ADS_CLICKS);
                database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_SUBSCRIPTION_CLICKS);
                onCreate(database);
            } catch (Exception e) {
                Logger.d("TutoTools", "Exception: SelteVelContentProvider::onUpgrade: " + e.getMessage());
            }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        ContentResolver contentResolver = getContext().getContentResolver();
        String tableName = "";
        // Only the bare table paths registered in onCreate match; a URI with an extra segment,
        // such as a row id, gets NO_MATCH and returns 0.
        switch(uri_matcher.match(uri)){
            case INDEX_SHARED_PREFERENCES:
                tableName = SelteVelContentProvider.TABLE_NAME_SHARED_PREFERENCES;
                return ContentProviderUtils.tryDelete(tableName, database, contentResolver, uri, selection, selectionArgs);
            case INDEX_TUTO_ADS_CLICKS:
                tableName = SelteVelContentProvider.TABLE_NAME_TUTO_ADS_CLICKS;
                return ContentProviderUtils.tryDelete(tableName, database, contentResolver, uri, selection, selectionArgs);
            case INDEX_SUBSCRIPTION_CLICKS:
                tableName = SelteVelContentProvider.TABLE_NAME_SUBSCRIPTION_CLICKS;
                return ContentProviderUtils.tryDelete(tableName, database, contentResolver, uri, selection, selectionArgs);
        }
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        // Returns null for every URI, so no MIME type is reported for any table.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        ContentResolver contentResolver = getContext().getContentResolver();
        String tableName = "";
        Uri contentUri = null;
        switch(uri_matcher.match(uri)){
            case INDEX_SHARED_PREFERENCES:
                // The table's stored content URI is handed on instead of the caller's uri.
                contentUri = CONTENT_URI_SHARED_PREFERENCES;
                tableName = SelteVelContentProvider.TABLE_NAME_SHARED_PREFERENCES;
                return ContentProviderUtils.tryInsert(tableName, database, contentResolver, contentUri, values);
            case INDEX_TUTO_ADS_CLICKS:
                contentUri = CONTENT_URI_TUTO_ADS_CLICKS;
                tableName = SelteVelContentProvider.TABLE_NAME_TUTO_ADS_CLICKS;
                return ContentProviderUtils.tryInsert(tableName, database, contentResolver, contentUri, values);
            case INDEX_SUBSCRIPTION_CLICKS:
                contentUri = CONTENT_URI_SUBSCRIPTION_CLICKS;
                tableName = SelteVelContentProvider.TABLE_NAME_SUBSCRIPTION_CLICKS;
                return ContentProviderUtils.tryInsert(tableName, database, contentResolver, contentUri, values);
        }
        // Reached for any URI the matcher does not recognise.
        return null;
    }

    @Override
    public boolean onCreate()
    {
        // Built from the host package name, so each app that includes this provider gets its own
        // authority; SharedPrefsManager builds the same pattern from each bundle ID to reach them.
        AUTHORITY = getContext().getPackageName() + ".SelteVelProvider";
        URL_BASE = "content://" + AUTHORITY + "/";

        uri_matcher = new UriMatcher(UriMatcher.NO_MATCH);
        uri_matcher.addURI(AUTHORITY, SelteVelContentProvider.TABLE_NAME_SHARED_PREFERENCES, INDEX_SHARED_PREFERENCES);
        uri_matcher.addURI(AUTHORITY, SelteVelContentProvider.TABLE_NAME_TUTO_ADS_CLICKS, INDEX_TUTO_ADS_CLICKS);
        uri_matcher.addURI(AUTHORITY, SelteVelContentProvider.TABLE_NAME_SUBSCRIPTION_CLICKS, INDEX_SUBSCRIPTION_CLICKS);
        CONTENT_URI_SHARED_PREFERENCES = Uri.parse(URL_BASE + TABLE_NAME_SHARED_PREFERENCES);
        CONTENT_URI_TUTO_ADS_CLICKS = Uri.parse(URL_BASE + TABLE_NAME_TUTO_ADS_CLICKS);
        CONTENT_URI_SUBSCRIPTION_CLICKS = Uri.parse(URL_BASE + TABLE_NAME_SUBSCRIPTION_CLICKS);
        // getWritableDatabase may create or upgrade the file here; an SQLiteException is logged
        // and leaves database null.
        try {
            Context context = getContext();
            DatabaseManager dbManager = new DatabaseManager(context);
            database = dbManager.getWritableDatabase();
        } catch (SQLiteException e) {
            Logger.d("TutoTools", "Exception: SelteVelContentProvider::onCreate: " + e.getMessage());
        }
        // Returning false tells the system that the provider failed to start because no database
        // could be opened.
        return (database != null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentResolver contentResolver = getContext().getContentResolver();
        String tableName = "";
        switch(uri_matcher.match(uri)){
            case INDEX_SHARED_PREFERENCES:
                tableName = SelteVelContentProvider.TABLE_NAME_SHARED_PREFERENCES;
                return ContentProviderUtils.tryQuery(tableName, database, contentResolver, uri, projection, selection, selectionArgs, sortOrder);
            case INDEX_TUTO_ADS_CLICKS:
                tableName = SelteVelContentProvider.TABLE_NAME_TUTO_ADS_CLICKS;
                return ContentProviderUtils.tryQuery(tableName, database, contentResolver, uri, projection, selection, selectionArgs, sortOrder);
            case INDEX_SUBSCRIPTION_CLICKS:
                tableName = SelteVelContentProvider.TABLE_NAME_SUBSCRIPTION_CLICKS;
                return ContentProviderUtils.tryQuery(tableName, database, contentResolver, uri, projection, selection, selectionArgs, sortOrder);
        }
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        ContentResolver contentResolver = getContext().getContentResolver();
        String tableName = "";
        // Same dispatch as delete and query; an unmatched URI reports 0 rows changed.
        switch(uri_matcher.match(uri)){
            case INDEX_SHARED_PREFERENCES:
                tableName = SelteVelContentProvider.TABLE_NAME_SHARED_PREFERENCES;
                return ContentProviderUtils.tryUpdate(tableName, database, contentResolver, uri, values, selection, selectionArgs);
            case INDEX_TUTO_ADS_CLICKS:
                tableName = SelteVelContentProvider.TABLE_NAME_TUTO_ADS_CLICKS;
                return ContentProviderUtils.tryUpdate(tableName, database, contentResolver, uri, values, selection, selectionArgs);
            case INDEX_SUBSCRIPTION_CLICKS:
                tableName = SelteVelContentProvider.TABLE_NAME_SUBSCRIPTION_CLICKS;
                return ContentProviderUtils.tryUpdate(tableName, database, contentResolver, uri, values, selection, selectionArgs);
        }
        return 0;
    }

}
