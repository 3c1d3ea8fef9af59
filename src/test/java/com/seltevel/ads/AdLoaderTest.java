/*
 * Robolectric tests that drive AdLoader against a local test ad server, started on a fresh
 * temporary copy of stubs/adserver for each test. They check results through lines printed by the
 * Unity side and by the server. Each test loads an ad type, waits for the matching "TutoAds
 * on...Loaded" line, then inspects the AdModel or the logged HTTP requests. Tests that need
 * unusual server answers write files into the copied folder or point the VAST URL elsewhere, so
 * the shared stubs stay unchanged. tearDown turns auto-caching off and stops the server, because
 * these settings are static calls that the tests do not otherwise reset.
 */
package com.seltevel.ads;

import static com.seltevel.TestSupport.assertNotPrinted;
import static com.seltevel.TestSupport.awaitPrinted;
import static com.seltevel.TestSupport.clearPrinted;
import static com.seltevel.TestSupport.copyServerFolder;
import static com.seltevel.TestSupport.startAds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.ads.models.AdModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest
{
    /**
     * The same Application that startAds passes to TutoAds.init.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Writable per-test copy; noFillErrorAndTheFailedTimeout adds a "broken" folder to it.
     */
    private File folder;
    private AdServer server;

    @Before
    public void setUp() throws Exception
    {
        // The copy must exist before startAds, which serves from it and points AdLoader's VAST and
        // speed-test URLs at the server.
        folder = copyServerFolder();
        server = startAds(folder);
    }

    @After
    public void tearDown()
    {
        // Turned back off so that a later test does not start with auto-caching on.
        AdLoader.setAutoCacheStaticState(false);
        server.stop();
    }

    /**
     * Loads one ad type, blocks until the Unity load event is printed (up to 10 s), then takes the
     * model out; the first test shows that taking it empties that cache slot.
     */
    private AdModel load(int ad_type, String loaded_event) throws Exception
    {
        AdLoader.loadAd(context, ad_type);
        awaitPrinted("TutoAds " + loaded_event);
        return AdLoader.getAdModel(ad_type);
    }

    @Test
    public void loadsEachTypeWithItsFilesAndHandsItOutOnce() throws Exception
    {
        AdModel ad = load(AdLoader.AD_TYPE_STATIC, "onStaticLoaded");
        assertTrue(new File(ad.getImageLink()).isFile());
        assertEquals("pinkv1", ad.getCreativeLayoutKeyword());
        // A second getAdModel returns null, because a cached ad is handed out only once.
        assertNull(AdLoader.getAdModel(AdLoader.AD_TYPE_STATIC));
        // Loading also reports an ad_loaded event to the server, with the creative id 101.
        awaitPrinted("GET /track/event?name=ad_loaded&ad=101");

        ad = load(AdLoader.AD_TYPE_VIDEO, "onVideoLoaded");
        assertTrue(new File(ad.getVideoLink()).isFile());
        assertEquals("default", ad.getCreativeLayoutKeyword());
        assertEquals("market://details?id=com.seltevel.app.advertised", ad.getClickThroughVideoLink());

        ad = load(AdLoader.AD_TYPE_VIDEO_INTERSTITIAL, "onVideoInterstitialLoaded");
        assertEquals(AdLoader.AD_TYPE_VIDEO_INTERSTITIAL, ad.adType());
        assertTrue(new File(ad.getVideoLink()).isFile());

        ad = load(AdLoader.AD_TYPE_PANEL, "onPanelLoaded");
        assertTrue(new File(ad.getImageLink()).isFile());
        assertNull(ad.getVideoLink());

        ad = load(AdLoader.AD_TYPE_PLAYABLE, "onPlayableLoaded");
        assertTrue(new File(ad.getPlayableLink()).isFile());
        // The playable ad was taken by load, so its cache count is back to 0.
        assertEquals(0, AdLoader.getCachedAdsCount(AdLoader.AD_TYPE_PLAYABLE));
    }

    @Test
    public void videoTypesShareOneCachedAd() throws Exception
    {
        AdLoader.loadAd(context, AdLoader.AD_TYPE_VIDEO);
        awaitPrinted("TutoAds onVideoLoaded");
        // Clears the earlier "POST /v3/load/video" line so that the final no-POST check sees only
        // what the interstitial load does.
        clearPrinted();
        AdLoader.loadAd(context, AdLoader.AD_TYPE_VIDEO_INTERSTITIAL);
        awaitPrinted("TutoAds onVideoInterstitialLoaded");
        // The interstitial load reuses the cached video ad: the model keeps AD_TYPE_VIDEO and no
        // second video request is made.
        assertEquals(1, AdLoader.getCachedAdsCount(AdLoader.AD_TYPE_VIDEO_INTERSTITIAL));
        assertEquals(AdLoader.AD_TYPE_VIDEO, AdLoader.getAdModel(AdLoader.AD_TYPE_VIDEO_INTERSTITIAL).adType());
        assertNotPrinted("POST /v3/load/video");
    }

    @Test
    public void noFillErrorAndTheFailedTimeout() throws Exception
    {
        // A URL with no VAST behind it must end in the panel no-fill event, not in an error.
        AdLoader.setVastUrl(server.getUrl() + "nothing/");
        AdLoader.loadAd(context, AdLoader.AD_TYPE_PANEL);
        awaitPrinted("TutoAds onPanelNoFill");

        String vast = new String(Files.readAllBytes(new File(folder, "v3/load/interstitial.xml").toPath()));
        new File(folder, "broken").mkdir();
        // Copies the working static VAST but repoints its image files to names that do not exist,
        // so the VAST parses but the resources cannot be fetched.
        Files.write(new File(folder, "broken/interstitial.xml").toPath(), vast.replace("files/image_", "files/missing_").getBytes());
        AdLoader.setVastUrl(server.getUrl() + "broken/");
        AdLoader.loadAd(context, AdLoader.AD_TYPE_STATIC);
        awaitPrinted("TutoAds onStaticError AdLoader: AdType: 1 Ad static resources are missing.");
        // A load that ends in an error leaves nothing in the cache.
        assertEquals(0, AdLoader.getCachedAdsCount(AdLoader.AD_TYPE_STATIC));

        // A VAST whose Ad has an empty InLine is expected to produce the "VAST is null" error.
        Files.write(new File(folder, "broken/interstitial.xml").toPath(), "<VAST><Ad id=\"x\"><InLine/></Ad></VAST>".getBytes());
        AdLoader.loadAd(context, AdLoader.AD_TYPE_STATIC);
        awaitPrinted("TutoAds onStaticError VAST is null");
        // setUp had set the failed timeout to 0 so that the loads above could retry at once; with
        // 60 s, a load right after a failure must not reach the server.
        AdLoader.setCacheFailedTimeout(60);
        clearPrinted();
        AdLoader.loadAd(context, AdLoader.AD_TYPE_STATIC);
        assertNotPrinted("POST");
    }

    @Test
    public void requestCarriesFiltersTargetCampaignAndCapping() throws Exception
    {
        // The filter and target campaign should appear as ad_filters=casual and
        // get_campaign_by_id=11, followed by bundle_ids with this app's package name.
        AdLoader.addFilter("casual");
        AdLoader.setTargetAdCampaign("11");
        load(AdLoader.AD_TYPE_STATIC, "onStaticLoaded");
        String request = awaitPrinted("POST /v3/load/interstitial");
        assertTrue(request, request.contains("&ad_filters=casual&get_campaign_by_id=11&bundle_ids=" + context.getPackageName()));

        // An empty campaign id and a removed filter drop both parameters, and the ad loaded just
        // before (creative 101, campaign 11, advertised bundle) should now be listed as capped.
        AdLoader.setTargetAdCampaign("");
        AdLoader.removeFilter("casual");
        clearPrinted();
        load(AdLoader.AD_TYPE_STATIC, "onStaticLoaded");
        request = awaitPrinted("POST /v3/load/interstitial");
        assertTrue(request, request.contains("&capped_bundle_ids=com.seltevel.app.advertised&bundle_ids_versions="));
        assertTrue(request, request.contains("&capped_creative_ids=101&capped_campaign_ids=11"));
        assertTrue(request, !request.contains("ad_filters") && !request.contains("get_campaign_by_id"));
    }

    @Test
    public void autoCachingLoadsOnTheFifthTickOnlyInTheForeground() throws Exception
    {
        // Auto-caching ticks on the main looper: nothing is requested after 3.5 s of looper time,
        // and the static load comes by 4.5 s, which the test name counts as the fifth tick.
        AdLoader.setAutoCacheStaticState(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertNotPrinted("POST /v3/load/interstitial");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitPrinted("TutoAds onStaticLoaded");

        // Takes the cached ad out so that the cache is empty and auto-caching would load again.
        AdLoader.getAdModel(AdLoader.AD_TYPE_STATIC);
        // Marks this process as IMPORTANCE_CACHED, that is in the background, through the
        // ActivityManager shadow.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        clearPrinted();
        // 30 s of looper time with the app in the background must bring no request at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNotPrinted("POST");
    }

    @Test
    public void fastSpeedTestPicksTheLargeFiles() throws Exception
    {
        // The speed test is started by init in setUp; waiting for its request, plus a short sleep,
        // gives the measured speed time to take effect before the load chooses an image size.
        awaitPrinted("GET /speed_test/100KB.css");
        Thread.sleep(300);
        AdModel ad = load(AdLoader.AD_TYPE_STATIC, "onStaticLoaded");
        assertTrue(ad.getImageLink(), ad.getImageLink().endsWith("_image_large.png"));
    }
}
