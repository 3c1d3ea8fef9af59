/*
 * Keeps configuration as text key/value rows in one SQLite table keyed by property name, so each
 * key holds at most one value. Whole property sets arrive as a PropertiesObj wrapping a JSONObject
 * and are written row by row with replace-on-conflict, while single entries are stored as the
 * string form of a JSONObject. Loading reverses this: it rebuilds one JSONObject from all rows, or
 * parses a single row's value back into a JSONObject. Every database access is bracketed by
 * handleDatabase(true) and handleDatabase(false) on the shared manager, and most instance methods
 * lock this object first and then mSyncObject. Failures are logged and become zero counts or null
 * results rather than exceptions.
 */
package com.dorlebex.sdk.api.general.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlebex.sdk.api.anr_handler.ANRBuster;
import com.dorlebex.sdk.api.general.utils.PropertiesObj;
import com.dorlebex.sdk.api.general.utils.SDKLogger;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Table that stores configuration properties as key / value pairs.
 */
public class ConfigurationTable extends BaseTable {

    /**
     * Tag passed to SDKLogger for the error messages below.
     */
    private final String TAG = ConfigurationTable.class.getName();

    //Table Name
    public static final String TABLE_NAME = "PropertiesTable";

    //Columns names
    private static final String COLUMN_PROPERTY_KEY = "COLUMN_PROPERTY_KEY";
    private static final String COLUMN_PROPERTY_VALUE = "COLUMN_PROPERTY_VALUE";


    /**
     * Create table sql command
     *
     * @param database - database reference
     */
    public static void onCreate(SQLiteDatabase database) {
        // The static table callbacks have no instance, so they lock on the class object.
        synchronized (ConfigurationTable.class) {
            if (database != null) {
                StringBuilder sql = new StringBuilder();
                sql.append("CREATE TABLE " + TABLE_NAME + "(");
                // TEXT PRIMARY KEY makes each key unique, so the CONFLICT_REPLACE inserts below
                // overwrite an existing value instead of adding a second row.
                sql.append(COLUMN_PROPERTY_KEY + " TEXT PRIMARY KEY ,");
                sql.append(COLUMN_PROPERTY_VALUE + " TEXT)");
                database.execSQL(sql.toString());
            }
        }
    }

    /**
     * Updating DB version
     *
     * @param database   - database reference
     * @param oldVersion - old database version number
     * @param newVersion - new database version number
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        synchronized (ConfigurationTable.class) {

        }
    }

    /**
     * Constructor
     *
     * @param dbManager
     * @param syncObject
     */
    public ConfigurationTable(DatabaseManager dbManager, Object syncObject) {
        // Passes both to BaseTable; the methods below use the inherited mDBmanager and
        // mSyncObject.
        super(dbManager, syncObject);
    }

    /**
     * Delete properties
     */
    public void deleteProperties() {
        synchronized (ConfigurationTable.this) {
            // Only the instance lock is taken here; the other methods also lock mSyncObject.
            if (mDBmanager != null) {
                clearTable(TABLE_NAME);
            }
        }
    }

    /**
     * Delete property value by key
     *
     * @param key - key of the property we wish to delete
     */
    public void deleteProperty(String key) {
        synchronized (ConfigurationTable.this) {
            // Locks are taken in the same order as in the other methods: this object, then the
            // shared sync object.
            synchronized (mSyncObject) {
                // A null key does nothing and logs nothing.
                if (key != null) {
                    int numOfDeletedRows = 0;
                    try {
                        SQLiteDatabase database = mDBmanager.handleDatabase(true);
                        String where = COLUMN_PROPERTY_KEY + "=?";
                        String[] whereArgs = new String[]{key};
                        // Because the key is the primary key, at most one row matches: deleting a
                        // stored key gives 1, and an absent key gives 0.
                        numOfDeletedRows = database.delete(TABLE_NAME, where, whereArgs);
                        // Clamps a -1 result to zero so the logged count is never negative.
                        if (numOfDeletedRows == -1) {
                            numOfDeletedRows = 0;
                        }
                    } catch (Exception e) {
                        // a failed delete is reported as zero deleted rows
                        SDKLogger.printErrorLog(TAG, "Error when trying to delete property: " + e.getMessage());
                    } finally {
                        // Runs even when the delete throws, so every handleDatabase(true) is
                        // matched by a release call.
                        mDBmanager.handleDatabase(false);
                    }
                    // Also logged after a caught failure, in which case the count is 0.
                    printDBLog(DBactionType.DELETE, "deleteProperty", TABLE_NAME, numOfDeletedRows);
                }
            }
        }
    }

    /**
     * Insert properties obj into db
     *
     * @param properties
     */
    public void insertAppProperties(final PropertiesObj properties) {
        synchronized (ConfigurationTable.this) {
            // A null or empty property set skips the whole write, including the log line.
            if (mDBmanager != null && properties != null && properties.getProperties() != null && properties.getProperties().length() > 0) {
                synchronized (mSyncObject) {
                    // The insert runs in this ANRBuster's onStart; its onSuccess and onANRDetected
                    // hooks do nothing here.
                    new ANRBuster<Void, Void>() {

                        @Override
                        public Void onStart(Void params) {
                            int numOfInsertedRows = 0;
                            SQLiteDatabase database = null;
                            try {
                                database = mDBmanager.handleDatabase(true);
                                database.beginTransaction();
                                // One ContentValues is reused for every key; both columns are
                                // overwritten on each pass, so no value carries over from the
                                // previous key.
                                ContentValues contentValues = new ContentValues();
                                JSONObject jsonProperties = properties.getProperties();
                                Iterator<String> keys = jsonProperties.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    contentValues.put(COLUMN_PROPERTY_KEY, key);
                                    // If getString throws for a key, the loop stops and
                                    // setTransactionSuccessful is skipped, so endTransaction
                                    // discards every row inserted in this batch.
                                    contentValues.put(COLUMN_PROPERTY_VALUE, jsonProperties.getString(key));
                                    // Example: properties {"a":"1","b":"2"} with "a" already
                                    // stored replace the old "a" row and add "b", giving a count
                                    // of 2.
                                    long newRowId = database.insertWithOnConflict(TABLE_NAME, null, contentValues,
                                            SQLiteDatabase.CONFLICT_REPLACE);
                                    // insertWithOnConflict returns -1 on failure, and such rows
                                    // are not counted.
                                    if (newRowId != -1) {
                                        ++numOfInsertedRows;
                                    }
                                }
                                // May briefly let other threads use the database before the final
                                // commit.
                                database.yieldIfContendedSafely();
                                // Reached only if every key was written without throwing.
                                database.setTransactionSuccessful();
                            } catch (Throwable throwable) {
                                SDKLogger.printErrorLog(TAG, "Error when trying to insert app properties : " + throwable.getMessage());
                            } finally {
                                if (database != null) {
                                    // Guards against a beginTransaction call that threw before a
                                    // transaction was open.
                                    if (database.inTransaction())
                                        database.endTransaction();
                                }
                                mDBmanager.handleDatabase(false);
                            }
                            // Reports the number of inserts that returned a row id, and is logged
                            // whether or not the transaction committed.
                            printDBLog(DBactionType.INSERT, "insertAppProperties", TABLE_NAME, numOfInsertedRows);
                            return null;
                        }

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onANRDetected() {

                        }
                    }.start();


                }
            }
        }
    }

    /**
     * Insert properties obj into db on a new thread
     *
     * @param properties
     */
    public void insertAppPropertiesAsync(final PropertiesObj properties) {
        synchronized (ConfigurationTable.this) {
            // Each call starts a new thread and returns at once, so the caller gets no result or
            // error. The lock covers only starting the thread; insertAppProperties takes the locks
            // again on the new thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    insertAppProperties(properties);
                }
            }).start();
        }
    }

    /**
     * Insert single records
     *
     * @param key
     * @param value
     */
    public void insertProperties(String key, JSONObject value) {
        synchronized (ConfigurationTable.this) {
            // A null key or value skips the write entirely.
            if (mDBmanager != null && value != null && key != null) {
                synchronized (mSyncObject) {
                    int numOfInsertedRows = 0;
                    SQLiteDatabase database = null;
                    try {
                        database = mDBmanager.handleDatabase(true);
                        database.beginTransaction();

                        ContentValues contentValues = new ContentValues();
                        contentValues.put(COLUMN_PROPERTY_KEY, key);
                        // Stores the JSON text; for example {"x":1} is saved as the string
                        // {"x":1}, which loadProperties parses back into a JSONObject.
                        contentValues.put(COLUMN_PROPERTY_VALUE, value.toString());
                        database.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                        database.yieldIfContendedSafely();
                        database.setTransactionSuccessful();
                    } catch (Throwable throwable) {
                        SDKLogger.printErrorLog(TAG, "Error when trying to insert properties : " + throwable.getMessage());
                    } finally {
                        if (database != null) {
                            if (database.inTransaction())
                                database.endTransaction();
                        }
                        mDBmanager.handleDatabase(false);
                    }
                    printDBLog(DBactionType.INSERT, "insertProperties", TABLE_NAME, numOfInsertedRows);
                }
            }
        }
    }

    /**
     * Load all app properties from table
     *
     * @return - PropertiesObj obj (with the properties JSONObject)
     */
    public PropertiesObj loadAppProperties() {
        PropertiesObj result = null;
        synchronized (ConfigurationTable.this) {
            if (mDBmanager != null) {
                synchronized (mSyncObject) {

                  // The load runs in this ANRBuster's onStart, and the PropertiesObj returned by
                  // start() becomes this method's result.
                  result =   new ANRBuster<Void,PropertiesObj> (){

                        @Override
                        public PropertiesObj onStart(Void params) {
                            // This local shadows the outer result; only start()'s return value
                            // reaches the outer variable.
                            PropertiesObj result = null;
                            Cursor cursor = null;
                            try {
                                SQLiteDatabase database = mDBmanager.handleDatabase(true);
                                cursor = database.query(TABLE_NAME, null, null, null, null, null, null);
                                // An empty table gives null rather than an empty PropertiesObj.
                                if (cursor != null && cursor.getCount() > 0) {
                                    JSONObject properties = new JSONObject();
                                    cursor.moveToFirst();
                                    do {
                                        // Every value is put as a string, so an entry written by
                                        // insertProperties comes back as JSON text: the row ("k",
                                        // "{\"x\":1}") becomes "k":"{\"x\":1}".
                                        properties.put(cursor.getString(cursor.getColumnIndex(COLUMN_PROPERTY_KEY)),
                                                cursor.getString(cursor.getColumnIndex(COLUMN_PROPERTY_VALUE)));
                                    } while (cursor.moveToNext());
                                    result = new PropertiesObj(properties);
                                }
                            } catch (Exception e) {
                                SDKLogger.printErrorLog(TAG, "Error when trying to load app properties: " + e.getMessage());
                            } finally {
                                if (cursor != null)
                                    cursor.close();
                                mDBmanager.handleDatabase(false);
                            }
                            // Loads always log a count of 0.
                            printDBLog(DBactionType.LOAD, "loadAppProperties", TABLE_NAME, 0);
                            return result;
                        }

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onANRDetected() {

                        }
                    }.start();


                }
            }
        }
        // Null when there is no manager, when the table is empty or when the load failed.
        return result;
    }

        /**
         * Load single property by key
         *
         * @param key - the key for the property to load
         * @return - JSONObject (null for no props)
         */
        public JSONObject loadProperties (String key){
            JSONObject result = null;
            synchronized (ConfigurationTable.this) {
                if (mDBmanager != null && key != null) {
                    synchronized (mSyncObject) {
                        Cursor cursor = null;
                        try {
                            SQLiteDatabase database = mDBmanager.handleDatabase(true);
                            String[] columns = null;
                            // The key is bound as a parameter, so it never becomes part of the SQL
                            // text.
                            String selection = COLUMN_PROPERTY_KEY + "=?";
                            String[] selectionArgs = new String[]{key};
                            cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
                            // A missing key leaves result null.
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                // The stored value must be JSON object text. A plain value written
                                // by insertAppProperties, such as "5", makes the constructor
                                // throw, and the error is caught and logged.
                                result = new JSONObject(cursor.getString(cursor.getColumnIndex(COLUMN_PROPERTY_VALUE)));
                            }
                        } catch (Exception e) {
                            SDKLogger.printErrorLog(TAG, "Error when trying to load properties: " + e.getMessage());
                        } finally {
                            if (cursor != null)
                                cursor.close();
                            mDBmanager.handleDatabase(false);
                        }
                        printDBLog(DBactionType.LOAD, "loadProperties", TABLE_NAME, 0);
                    }
                }
            }
            // Null for a null key, a missing row or a value that cannot be parsed as a JSONObject.
            return result;
        }
    }
