/*
 * Static holder of app and device facts. TutoAds.init stores the production id and the platform
 * name, which the three getters below read back; until then both are null. The other methods read
 * the package manager, the display, /proc/meminfo or the private TutoAdsData preferences on each
 * call. isFirstSession is the only one that keeps state between calls: it remembers the
 * application context it last saw, so the session flag is read and set once per process.
 */
package com.seltevel.tools.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.seltevel.tools.utils.DataStructures.AppData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * What the plug-in knows of the app and the device: the values that TutoAds.init hands in, the
 * publisher's installed apps, the screen and the app's own preferences.
 */
public class Data
{
    private static final String PREFERENCES_NAME = "TutoAdsData";
    /**
     * Marks that a session has started; it is set to true by the first isFirstSession call in any
     * process.
     */
    private static final String KEY_SESSION_STARTED = "session_startedTutoADS";

    private static String production_id;
    private static String platform_name;

    // The application object lives as long as the process, so it marks the session that
    // first_session describes.
    private static Context session_application;
    private static boolean first_session;

    public static void init(String _production_id, String _platform_name)
    {
        production_id = _production_id;
        platform_name = _platform_name;
    }

    public static String getProductionID()
    {
        return production_id;
    }

    public static String getPlatformName()
    {
        return platform_name;
    }

    public static boolean isCustomPlatform()
    {
        // Any name but exactly "android" counts as custom, null before init included: "unity"
        // gives true, "android" gives false.
        return !"android".equals(platform_name);
    }

    /**
     * The publisher's installed apps: each package that holds a provider under the authority
     * "<package>.SelteVelProvider", this app included.
     */
    public static ArrayList<AppData> getAppList(Context context)
    {
        ArrayList<AppData> apps = new ArrayList<AppData>();
        PackageManager pm = context.getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(0))
        {
            // A package counts only when a provider is registered under its
            // "<package>.SelteVelProvider" authority; this app's own provider makes it part of the
            // list.
            if (pm.resolveContentProvider(info.packageName + ".SelteVelProvider", 0) != null)
                apps.add(new AppData(info.packageName, info.versionName));
        }
        return apps;
    }

    public static boolean inForeground(Context context)
    {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Only IMPORTANCE_FOREGROUND counts; a process that is merely visible gives false.
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static String getBundleID(Context context)
    {
        return context.getPackageName();
    }

    public static String getAppVersion(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            // Falls back to "" when the package manager doesn't know this app's own package.
            return "";
        }
    }

    /**
     * MemTotal of /proc/meminfo in kB, or 0 where it can't be read.
     */
    public static long getTotalRAM()
    {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo")))
        {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                if (line.startsWith("MemTotal:"))
                    return Long.parseLong(line.replaceAll("\\D", ""));
            }
        } catch (Exception e)
        {
            Logger.d("TutoAds", "Data: Failed to read the total RAM.");
        }
        return 0;
    }

    public static String getOpenGLVersion(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().getGlEsVersion();
    }

    public static int getScreenHeight(Context context)
    {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenDPI(Context context)
    {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * A screen whose diagonal is 6.5 inches or more is a tablet.
     */
    public static boolean isTablet(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Pixels divided by dots per inch give inches. For example, 1080x1920 at 440 dpi is about
        // 2.45 by 4.36 inches, a 5.0 inch diagonal, so not a tablet; 1600x2560 at 320 dpi is 5 by
        // 8 inches, 9.4 inches, so a tablet.
        float height = metrics.heightPixels / metrics.ydpi;
        float width = metrics.widthPixels / metrics.xdpi;

        return Math.sqrt(width * width + height * height) >= 6.5;
    }

    public static boolean getBooleanValue(Context context, String key, boolean default_value)
    {
        return getPreferences(context).getBoolean(key, default_value);
    }

    public static void setKeyValue(Context context, String key, boolean value)
    {
        // apply writes to disk in the background, but a later read through the same preferences
        // sees the new value at once.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * True in the process in which the app runs for the first time after its install.
     */
    public static boolean isFirstSession(Context context)
    {
        Context application = context.getApplicationContext();
        // A new process has a new application object and fresh static fields, so the first call in
        // each process takes this branch and later calls reuse the result.
        if (application != session_application)
        {
            session_application = application;
            // True only while the flag has never been set, and setting it right away makes every
            // later process see false: on the first launch true, on the second launch false.
            first_session = !getBooleanValue(context, KEY_SESSION_STARTED, false);
            setKeyValue(context, KEY_SESSION_STARTED, true);
        }
        return first_session;
    }

    private static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
