/*
 * Collects the ad clicks that led to this app. For each app that Data.getAppList finds, it queries
 * that app's SelteVelProvider clicks table for rows whose bundle id equals this package's name,
 * and turns each row's referrer and timestamp into a Referrer. These are the rows that
 * AdActivity.onAdClick inserts in the app that showed the ad. A failure at one app is logged, and
 * the loop goes on to the next.
 */
package com.seltevel.tools.providers;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.seltevel.tools.utils.Data;
import com.seltevel.tools.utils.DataStructures.AppData;
import com.seltevel.tools.utils.DataStructures.tracking.Referrer;
import com.seltevel.tools.utils.Logger;

import java.util.ArrayList;

public class TutoAdsPrefsManager {

    /**
     * The ad clicks for this app that the publisher's apps have stored in their tutoAdsClicks
     * tables.
     */
    public static ArrayList<Referrer> getReferrers(Context context)
    {
        ArrayList<Referrer> referrers = new ArrayList<Referrer>();
        String bundleID = Data.getBundleID(context);
        for(AppData appData : Data.getAppList(context)) {
            try {
                Uri uri = Uri.parse("content://"+appData.getBundleID()+".SelteVelProvider/"+SelteVelContentProvider.TABLE_NAME_TUTO_ADS_CLICKS);
                // When no provider answers the URI the client is null; the exception from the
                // query below is then logged by the catch.
                ContentProviderClient provider = context.getContentResolver().acquireContentProviderClient(uri);
                // The order of the projection fixes the column indexes 0 and 1 read below, and the
                // bundle id is bound through the "?" argument.
                Cursor cursor = provider.query(uri, new String[]{SelteVelContentProvider.TABLE_TUTO_ADS_CLICKS_ROW_REFERRER, SelteVelContentProvider.TABLE_TUTO_ADS_CLICKS_ROW_TIMESTAMP}, SelteVelContentProvider.TABLE_TUTO_ADS_CLICKS_ROW_BUNDLE_ID + "=?", new String[]{bundleID}, null);
                if (cursor == null) {
                    Logger.d("TutoTools", "Error: TutoAdsPrefsManager::getReferrers: Query Failed at bundle ID: " + appData.getBundleID());
                } else {
                    while (cursor.moveToNext())
                        referrers.add(new Referrer(cursor.getString(0), cursor.getLong(1)));
                    cursor.close();
                }
                provider.close();
            }
            catch(Exception ex)
            {
                Logger.d("TutoTools", "Exception: TutoAdsPrefsManager::getReferrers: at bundle ID: "+appData.getBundleID()+" with error: "+ex.getMessage());
            }
        }
        return referrers;
    }
}
