/*
 * Static entry point that returns the AppData list built by Data.getAppList for the given context.
 */
package com.seltevel.tools.utils;

import android.content.Context;

import com.seltevel.tools.utils.DataStructures.AppData;

import java.util.ArrayList;

public class InstalledAppsUtils
{
    public static ArrayList<AppData> getAppList(Context context)
    {
        return Data.getAppList(context);
    }
}
