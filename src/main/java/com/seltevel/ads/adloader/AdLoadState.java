package com.seltevel.ads.adloader;

/**
 * The load state of each ad type: 0 while idle, loading while a load runs, failed after a failed
 * load until AdLoader.getLoadFailedTimeout() seconds have passed.
 */
public class AdLoadState
{
    static final int STATE_IDLE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_FAILED = 2;

    private static int[] states;
    private static long[] failed_times;

    public static synchronized void init()
    {
        states = new int[AdLoader.AD_TYPE_PLAYABLE + 1];
        failed_times = new long[AdLoader.AD_TYPE_PLAYABLE + 1];
    }

    public static synchronized int getAdLoadState(int ad_type)
    {
        if (states[ad_type] == STATE_FAILED
                && System.currentTimeMillis() - failed_times[ad_type] >= AdLoader.getLoadFailedTimeout() * 1000L)
            states[ad_type] = STATE_IDLE;
        return states[ad_type];
    }

    public static synchronized void setStateToLoading(int ad_type)
    {
        states[ad_type] = STATE_LOADING;
    }

    public static synchronized void setStateToFailed(int ad_type)
    {
        states[ad_type] = STATE_FAILED;
        failed_times[ad_type] = System.currentTimeMillis();
    }

    /**
     * Ends a load that did not fail. A failed state stays until its timeout has passed.
     */
    public static synchronized void resetState(int ad_type)
    {
        if (states[ad_type] == STATE_LOADING)
            states[ad_type] = STATE_IDLE;
    }
}
