/*
 * Robolectric tests of the content provider at "<package>.SelteVelProvider" and of
 * SharedPrefsManager, which stores values through it. The first test runs a full insert, query,
 * update and delete cycle on each of the three tables, then checks how the provider rejects bad
 * input. The second checks that a stored value isn't kept as plain text, that writing an existing
 * key replaces its row, and, through ShadowCloseGuard, that no cursor or client is left open. The
 * third calls each async form in turn and waits for its printed JSON result.
 */
package com.seltevel.tools;

import static com.seltevel.TestSupport.awaitPrinted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.seltevel.tools.providers.SharedPrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class SharedValuesTest
{
    private final Application application = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = application.getContentResolver();

    private Uri table(String name)
    {
        return Uri.parse("content://" + application.getPackageName() + ".SelteVelProvider/" + name);
    }

    /**
     * Counts the rows that match a one-argument selection; try-with-resources closes the cursor,
     * which keeps the close-guard count in the second test stable.
     */
    private int count(Uri uri, String selection, String value)
    {
        try (Cursor cursor = resolver.query(uri, null, selection, new String[]{value}, null))
        {
            return cursor.getCount();
        }
    }

    @Test
    public void providerInsertsQueriesUpdatesAndDeletesInEachTable()
    {
        ContentValues values = new ContentValues();
        values.put("bundle_id", "com.seltevel.app.other");
        values.put("referrer", "utm_source=TutoADS");
        values.put("timestamp", 1700000000L);
        // The copy adds production_app_id, which tutoAdsClicks needs; the plain values are later
        // shown to fail there.
        ContentValues clicks = new ContentValues(values);
        clicks.put("production_app_id", 1001);
        ContentValues prefs = new ContentValues();
        prefs.put("pref_key", "com.seltevel.app.other");
        prefs.put("pref_value", "1");
        // Each case gives the table, the row to insert, and the key column that the selection,
        // update and delete use.
        Object[][] tables = {{"subscriptionClicks", values, "bundle_id"}, {"tutoAdsClicks", clicks, "bundle_id"},
                {"sharedPrefs", prefs, "pref_key"}};
        for (Object[] table_case : tables)
        {
            Uri uri = table((String) table_case[0]);
            String selection = table_case[2] + "=?";
            assertNotNull(resolver.insert(uri, (ContentValues) table_case[1]));
            assertEquals(1, count(uri, selection, "com.seltevel.app.other"));
            ContentValues renamed = new ContentValues();
            renamed.put((String) table_case[2], "com.seltevel.app.renamed");
            // Renames the key, deletes the row under its new name, and then checks that none is
            // left, so each case leaves its table as it found it.
            assertEquals(1, resolver.update(uri, renamed, selection, new String[]{"com.seltevel.app.other"}));
            assertEquals(1, resolver.delete(uri, selection, new String[]{"com.seltevel.app.renamed"}));
            assertEquals(0, count(uri, selection, "com.seltevel.app.renamed"));
        }

        // A row without its NOT NULL columns, and a table that the provider doesn't hold.
        assertNull(resolver.insert(table("tutoAdsClicks"), values));
        // An unknown table gives null for insert and query and 0 for update and delete, with no
        // exception.
        assertNull(resolver.insert(table("unknown"), values));
        assertNull(resolver.query(table("unknown"), null, null, null, null));
        assertEquals(0, resolver.update(table("unknown"), values, null, null));
        assertEquals(0, resolver.delete(table("unknown"), null, null));
    }

    @Test
    public void valuesAreStoredEncodedUpdatedInPlaceAndRemoved()
    {
        SharedPrefsManager.setValue(application, "coins", "250");
        // The provider's database is open from here on.
        int open_resources = ShadowCloseGuard.getErrors().size();
        assertEquals("250", SharedPrefsManager.getValue(application, "coins", "none"));
        try (Cursor cursor = resolver.query(table("sharedPrefs"), new String[]{"pref_value"}, "pref_key=?", new String[]{"coins"}, null))
        {
            cursor.moveToFirst();
            // The raw pref_value column differs from "250", although getValue returns "250", so
            // the value is stored encoded.
            assertNotEquals("250", cursor.getString(0));
        }

        SharedPrefsManager.setValue(application, "coins", "300");
        // Writing "300" to the existing key updates its row rather than adding a second one.
        assertEquals(1, count(table("sharedPrefs"), "pref_key=?", "coins"));
        assertEquals("300", SharedPrefsManager.getValue(application, "coins", "none"));

        SharedPrefsManager.removeValue(application, "coins");
        assertEquals("none", SharedPrefsManager.getValue(application, "coins", "none"));
        // Each cursor and provider client is closed again.
        assertEquals(open_resources, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void asyncFormsSendTheirResultToUnity() throws Exception
    {
        SharedPrefsManager.setValueAsync(application, "gems", "5");
        // Each call is awaited before the next, so the get is sure to see the "5" that was set
        // before it.
        awaitPrinted("TutoTools receivedAsyncValue {\"action\":\"set\",\"key\":\"gems\"}");
        SharedPrefsManager.getValueAsync(application, "gems", "0");
        awaitPrinted("TutoTools receivedAsyncValue {\"action\":\"get\",\"key\":\"gems\",\"value\":\"5\"}");
        SharedPrefsManager.removeValueAsync(application, "gems");
        awaitPrinted("TutoTools receivedAsyncValue {\"action\":\"remove\",\"key\":\"gems\"}");
    }
}
