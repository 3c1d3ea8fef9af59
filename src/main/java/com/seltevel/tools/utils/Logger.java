/*
 * Writes Android debug-level log lines, either under the fixed tag "TutoAds" or under a tag the
 * caller gives.
 */
package com.seltevel.tools.utils;

import android.util.Log;

public class Logger
{
    private static final String TAG = "TutoAds";

    public static void d(String message)
    {
        Log.d(TAG, message);
    }

    public static void d(String tag, String message)
    {
        Log.d(tag, message);
    }
}
