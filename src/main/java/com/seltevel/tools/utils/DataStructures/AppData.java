/*
 * Immutable pair of a bundle ID and an app version, set once in the constructor and read back
 * through two getters.
 */
package com.seltevel.tools.utils.DataStructures;

public class AppData
{
    private final String bundle_id;
    private final String app_version;

    public AppData(String bundle_id, String app_version)
    {
        this.bundle_id = bundle_id;
        this.app_version = app_version;
    }

    public String getBundleID()
    {
        return bundle_id;
    }

    public String getAppVersion()
    {
        return app_version;
    }
}
