package playstore;

import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

/**
 * Stand-in for the Play Store's install referrer service, a part of the device: the binder that
 * the installreferrer library calls, answering the referrer, the click and install-begin times in
 * seconds and the instant flag that it was given. A run binds it through Robolectric's shadows.
 */
public class InstallReferrerService extends IGetInstallReferrerService.Stub
{
    private final Bundle details = new Bundle();

    public InstallReferrerService(String referrer, long click_timestamp, long install_begin_timestamp, boolean instant)
    {
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", click_timestamp);
        details.putLong("install_begin_timestamp_seconds", install_begin_timestamp);
        details.putBoolean("google_play_instant", instant);
    }

    @Override
    public Bundle c(Bundle request)
    {
        return details;
    }
}
