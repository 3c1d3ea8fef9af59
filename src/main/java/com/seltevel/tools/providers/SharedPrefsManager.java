/*
 * Reads and writes key/value preferences across every app returned by
 * InstalledAppsUtils.getAppList, by reaching each app's SelteVelContentProvider sharedPrefs table
 * through a URI built from its bundle ID. getValue returns the first stored value it finds,
 * setValue writes to every reachable app, and removeValue deletes the key in each app that holds
 * it. Each app is handled in its own try block, so a missing provider or a failed query is logged
 * and the loop moves on. The Async variants run the same calls on a new thread under one shared
 * lock and report through EventDispatcher.
 */
package com.seltevel.tools.providers;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.seltevel.tools.utils.DataStructures.AppData;
import com.seltevel.tools.utils.DataStructures.AsyncData;
import com.seltevel.tools.utils.DataStructures.EventData;
import com.seltevel.tools.utils.EventDispatcher;
import com.seltevel.tools.utils.InstalledAppsUtils;
import com.seltevel.tools.utils.Logger;
import com.seltevel.tools.utils.crypto.DataObfuscator;

import java.util.concurrent.locks.ReentrantLock;

public class SharedPrefsManager {

    /**
     * Single event name used for get, set and remove results; the first AsyncData argument ("get",
     * "set" or "remove") tells them apart.
     */
    public final static String EVENT_ON_RECEIVED_VALUE_ASYNC = "receivedAsyncValue";
    /**
     * Shared by all async variants so that only one runs at a time; the synchronous methods do not
     * take it. It is a non-fair lock, so waiting threads may run in any order, not the order in
     * which they were started.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    public static String getValue(Context context, String key, String defaultValue)
    {
        // Apps are tried in list order and the first one holding the key wins; for example, if app
        // A has no row and app B holds v, A logs "not found" and v from B is returned.
        for(AppData appData : InstalledAppsUtils.getAppList(context)) {
            ContentProviderClient provider = null;
            Cursor cursor = null;
            try {
                Uri uri = Uri.parse("content://"+appData.getBundleID()+".SelteVelProvider/"+SelteVelContentProvider.TABLE_NAME_SHARED_PREFERENCES);
                // acquireContentProviderClient returns null when no provider matches the
                // authority; the NullPointerException this causes on query is caught below, so
                // that app is skipped.
                provider = context.getContentResolver().acquireContentProviderClient(uri);
                cursor = provider.query(uri, new String[]{SelteVelContentProvider.TABLE_SHARED_PREFERENCES_ROW_PREF_VALUE}, SelteVelContentProvider.TABLE_SHARED_PREFERENCES_ROW_PREF_KEY + "=?", new String[]{key}, null);
                if (cursor == null) {
                    Logger.d("TutoTools", "Error: SharedPrefsManager::getPrefValue: Query Failed at bundle ID: " + appData.getBundleID());
                } else if (cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    return DataObfuscator.unobfuscate(value, key);
                } else {
                    Logger.d("TutoTools", "Error: SharedPrefsManager::getPrefValue: key: "+key+" not found  at bundle ID: " + appData.getBundleID());
                }
            }
            catch(Exception ex)
            {
                Logger.d("TutoTools", "Exception: SharedPrefsManager::getPrefValue: at bundle ID: "+appData.getBundleID()+" with error: "+ex.getMessage());
            }
            finally
            {
                // The finally block also runs on the early return, so each cursor is closed and
                // each client released.
                if (cursor != null)
                    cursor.close();
                if (provider != null)
                    provider.release();
            }
        }
        // Reached when the app list is empty or no app returned a row.
        return defaultValue;
    }

    public  static void getValueAsync(final Context context, String key, final String defaultValue)
    {
        Runnable runnable = () -> {
            // The lock is held across both the lookup and the dispatch, so events from different
            // async calls do not interleave.
            lock.lock();
            try {
                String value = getValue(context, key, defaultValue);
                AsyncData data = new AsyncData("get", key, value);
                EventDispatcher.dispatch(new EventData(EVENT_ON_RECEIVED_VALUE_ASYNC, data.getJson()));
            } finally {
                lock.unlock();
            }
        };

        // Each call starts a fresh thread and returns at once; the caller learns the result only
        // through the dispatched event.
        new Thread(runnable).start();
    }

    public static void removeValue(Context context, String key)
    {
        // The delete goes through the context's resolver, not the acquired client; both target the
        // same URI.
        ContentResolver contentResolver = context.getContentResolver();
        for(AppData appData : InstalledAppsUtils.getAppList(context)) {
            ContentProviderClient provider = null;
            Cursor cursor = null;
            try {
                Uri uri = Uri.parse("content://"+appData.getBundleID()+".SelteVelProvider/"+SelteVelContentProvider.TABLE_NAME_SHARED_PREFERENCES);
                provider = context.getContentResolver().acquireContentProviderClient(uri);
                // Queried first so that a delete is only sent to apps that already hold the key.
                cursor = provider.query(uri, new String[]{SelteVelContentProvider.TABLE_SHARED_PREFERENCES_ROW_PREF_VALUE}, SelteVelContentProvider.TABLE_SHARED_PREFERENCES_ROW_PREF_KEY + "=?", new String[]{key}, null);
                if (cursor == null) {
                    Logger.d("TutoTools", "Error: SharedPrefsManager::removeValue: Query Failed at bundle ID: " + appData.getBundleID());
                } else if (cursor.moveToFirst()) {
                    // Removes every row with this key in that app, including any duplicates.
                    contentResolver.delete(uri, SelteVelContentProvider.TABLE_SHARED_PREFERENCES_ROW_PREF_KEY + "=?", new String[]{key});
                }
            }
            catch(Exception ex)
            {
                Logger.d("TutoTools", "Exception: SharedPrefsManager::removeValue: at bundle ID: "+ appData.getBundleID()+" with error: "+ex.getMessage());
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
                if (provider != null)
                    provider.release();
            }
        }
    }

    public static void removeValueAsync(final Context context, String key)
    {
        Runnable runnable = () -> {
            lock.lock();
            try {
                removeValue(context, key);
                AsyncData data = new AsyncData("remove", key);
                EventDispatcher.dispatch(new EventData(EVENT_ON_RECEIVED_VALUE_ASYNC, data.getJson()));
            } finally {
                lock.unlock();
            }
        };

        new Thread(runnable).start();
    }

    public static void setValue(Context context, String key, String value)
    {
        // Built once before the loop, so the same transformed value is written to every app.
        ContentValues newValues = new ContentValues();
        ContentResolver contentResolver = context.getContentResolver();
        newValues.put(SelteVelContentProvider.TABLE_SHARED_PREFERENCES_ROW_PREF_KEY, key);
        newValues.put(SelteVelContentProvider.TABLE_SHARED_PREFERENCES_ROW_PREF_VALUE, DataObfuscator.obfuscate(value, key));
        // Unlike getValue, this loop does not stop early: every listed app whose provider answers
        // receives the value.
        for(AppData appData : InstalledAppsUtils.getAppList(context)) {
            ContentProviderClient provider = null;
            Cursor cursor = null;
            try {
                Uri uri = Uri.parse("content://"+appData.getBundleID()+".SelteVelProvider/"+SelteVelContentProvider.TABLE_NAME_SHARED_PREFERENCES);
                provider = context.getContentResolver().acquireContentProviderClient(uri);
                cursor = provider.query(uri, new String[]{SelteVelContentProvider.TABLE_SHARED_PREFERENCES_ROW_PREF_VALUE}, SelteVelContentProvider.TABLE_SHARED_PREFERENCES_ROW_PREF_KEY + "=?", new String[]{key}, null);
                if (cursor == null) {
                    Logger.d("TutoTools", "Error: SharedPrefsManager::setPrefValue: Query Failed at bundle ID: " + appData.getBundleID());
                } else if (cursor.getCount() == 0) {
                    contentResolver.insert(uri, newValues);
                } else {
                    // Updates all rows with this key, so an app holding duplicates ends with every
                    // one of them set to the new value.
                    contentResolver.update(uri, newValues, SelteVelContentProvider.TABLE_SHARED_PREFERENCES_ROW_PREF_KEY + "=?", new String[]{key});
                }
            }
            catch(Exception ex)
            {
                Logger.d("TutoTools", "Exception: SharedPrefsManager::setPrefValue: at bundle ID: "+appData.getBundleID()+" with error: "+ex.getMessage());
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
                if (provider != null)
                    provider.release();
            }
        }
    }

    public  static void setValueAsync(final Context context, String key, final String value)
    {
        Runnable runnable = () -> {
            lock.lock();
            try {
                setValue(context, key, value);
                // The event carries only the operation and the key, not the value or whether any
                // app accepted the write.
                AsyncData data = new AsyncData("set", key);
                EventDispatcher.dispatch(new EventData(EVENT_ON_RECEIVED_VALUE_ASYNC, data.getJson()));
            } finally {
                lock.unlock();
            }
        };

        new Thread(runnable).start();
    }

}
