/*
 * Robolectric tests for TutoAdsInstallTracker, which reports an install to the test server's
 * /track/install endpoint. The Android path is driven by a simulated Play Store whose install
 * referrer service answers with a chosen referrer and chosen timestamps. The custom-platform path
 * reads ad clicks written into the app's clicks content provider. The tests check the printed
 * request line: a request is expected for a TutoADS referrer, only once per install, and deferred
 * until TutoAds.init when init has not run yet. For the custom path, only the newest recent click
 * in the first session of a non-Android platform is expected to be sent.
 */
package com.seltevel.events;

import static com.seltevel.TestSupport.assertNotPrinted;
import static com.seltevel.TestSupport.awaitPrinted;
import static com.seltevel.TestSupport.clearPrinted;
import static com.seltevel.TestSupport.startAds;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.seltevel.ads.TutoAds;
import com.seltevel.tools.utils.Data;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import adserver.AdServer;
import playstore.InstallReferrerService;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackerTest
{
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Shared request prefix; production_app_id is the 1001 given to TutoAds.init, not the 2002
     * that storeClick stores with each click.
     */
    private final String tracked = "GET /track/install?id=" + application.getPackageName() + "&production_app_id=1001";
    private AdServer server;

    @Before
    public void setUp() throws Exception
    {
        server = startAds(new File("stubs/adserver"));
        // Set after startAds so that install requests go to the test server, whose printed request
        // lines the tests match.
        TutoAdsInstallTracker.setTrackingUrl(server.getUrl() + "track/install?");
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /**
     * The Play Store as the device has it: its package and its referrer service, bound to the stand-in.
     */
    private void installPlayStore(String referrer)
    {
        PackageInfo play_store = new PackageInfo();
        play_store.packageName = "com.android.vending";
        play_store.setLongVersionCode(80837300);
        shadowOf(application.getPackageManager()).installPackage(play_store);
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(service);
        // The Play Store is found through an intent filter for this bind action on the vending
        // service component.
        shadowOf(application.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // The service answers with the given referrer, click time 1700000000, install start
        // 1700000100 and no instant launch, which appear in the request as ad_click_timestamp,
        // install_start_timestamp and instant_experience_launched=0.
        shadowOf(application).setComponentNameAndServiceForBindService(service,
                new InstallReferrerService(referrer, 1700000000L, 1700000100L, false));
    }

    private void trackAndroid()
    {
        TutoAdsInstallTracker.trackAndroid(application);
        // Service-binding callbacks are posted to the main looper; idling runs them before the
        // test checks the output.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void storeClick(String referrer, long age_seconds)
    {
        ContentValues click = new ContentValues();
        click.put("bundle_id", application.getPackageName());
        click.put("production_app_id", 2002);
        click.put("referrer", referrer);
        // The timestamp is in seconds, age_seconds before now; for example, 3600 makes a click one
        // hour old.
        click.put("timestamp", System.currentTimeMillis() / 1000 - age_seconds);
        application.getContentResolver().insert(Uri.parse("content://" + application.getPackageName() + ".SelteVelProvider/tutoAdsClicks"), click);
    }

    @Test
    public void playInstallFromTutoAdsIsTrackedOnce() throws Exception
    {
        installPlayStore("utm_source=TutoADS&utm_campaign=7");
        trackAndroid();
        // The referrer is URL-encoded in ref, with = sent as %3D and & as %26.
        awaitPrinted(tracked + "&platform=android&app_version=1.4.6&ad_click_timestamp=1700000000"
                + "&install_start_timestamp=1700000100&instant_experience_launched=0&ref=utm_source%3DTutoADS%26utm_campaign%3D7");

        clearPrinted();
        // A second run for the same install must send nothing.
        trackAndroid();
        assertNotPrinted("/track/install");
    }

    @Test
    public void playInstallFromAnotherSourceIsNotTracked() throws Exception
    {
        installPlayStore("utm_source=google-play&utm_medium=organic");
        trackAndroid();
        // A referrer whose source is not TutoADS produces no request.
        assertNotPrinted("/track/install");
    }

    @Test
    public void installFoundBeforeInitIsTrackedOnceInitHasRun() throws Exception
    {
        // Forces the uninitialized state so that the tracker finds the referrer before init has
        // run.
        TutoAds.initialized = false;
        installPlayStore("utm_source=TutoADS");
        trackAndroid();
        assertNotPrinted("/track/install");

        TutoAds.init(application, "1001", "android");
        // One second of looper time lets the deferred tracking run after init.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitPrinted(tracked + "&platform=android&app_version=1.4.6&ad_click_timestamp=1700000000");
    }

    @Test
    public void customPlatformTracksTheNewestRecentClickInTheFirstSession() throws Exception
    {
        TutoAds.init(application, "1001", "amazon");
        // Clicks two hours and one hour old; the request must carry the newer one, with the
        // platform that was given to init.
        storeClick("utm_source=TutoADS&click=older", 7200);
        storeClick("utm_source=TutoADS&click=newer", 3600);
        TutoAdsInstallTracker.trackCustom(application);
        awaitPrinted(tracked + "&platform=amazon&app_version=1.4.6&ref=utm_source%3DTutoADS%26click%3Dnewer");
    }

    @Test
    public void customTrackingSkipsOldClicksAndAndroid() throws Exception
    {
        TutoAds.init(application, "1001", "amazon");
        // A click four days old is expected to fall outside the window for custom tracking.
        storeClick("utm_source=TutoADS&click=old", 4 * 24 * 3600);
        TutoAdsInstallTracker.trackCustom(application);
        assertNotPrinted("/track/install");

        // With the platform set to android, trackCustom sends nothing, even for a click one hour
        // old.
        TutoAds.init(application, "1001", "android");
        storeClick("utm_source=TutoADS&click=new", 3600);
        TutoAdsInstallTracker.trackCustom(application);
        assertNotPrinted("/track/install");
    }

    @Test
    public void customTrackingSkipsLaterSessions() throws Exception
    {
        // Storing this flag beforehand makes the launch count as a later session, so trackCustom
        // must send nothing.
        Data.setKeyValue(application, "session_startedTutoADS", true);
        TutoAds.init(application, "1001", "amazon");
        storeClick("utm_source=TutoADS&click=new", 3600);
        TutoAdsInstallTracker.trackCustom(application);
        assertNotPrinted("/track/install");
    }
}
