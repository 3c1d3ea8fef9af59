/*
 * Robolectric tests for the ad screens. Each test loads an ad from the test server, calls
 * TutoAds.showAd, checks which Activity the started intent targets, then builds that Activity and
 * drives it. The tests check the Unity events printed for open, click, completion and close, that
 * a click opens the advertised store link, and that the click is recorded in the app's clicks
 * content provider. The server runs directly on stubs/adserver rather than on a copy; unlike
 * AdLoaderTest, no test here writes into the folder.
 */
package com.seltevel.ads;

import static com.seltevel.TestSupport.awaitPrinted;
import static com.seltevel.TestSupport.startAds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import com.seltevel.R;
import com.seltevel.ads.activity.interstitial.StaticDefault;
import com.seltevel.ads.activity.video.VideoDefault;
import com.seltevel.ads.activity.videointerstitial.VideoInterstitialDefault;
import com.seltevel.ads.adloader.AdLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdScreensTest
{
    /**
     * Click-through link of the stub ads; a click must open it and store it as the referrer.
     */
    private static final String CLICK_LINK = "market://details?id=com.seltevel.app.advertised";

    private final Application application = RuntimeEnvironment.getApplication();
    private AdServer server;

    @Before
    public void setUp() throws Exception
    {
        server = startAds(new File("stubs/adserver"));
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /**
     * The load must finish before showAd, or showAd sends the "No ad to show" error, as the last
     * test shows; setup() runs the Activity through create, start and resume, so its open event
     * fires.
     */
    private Activity show(int ad_type, String loaded_event, Class<? extends Activity> screen) throws Exception
    {
        AdLoader.loadAd(application, ad_type);
        awaitPrinted("TutoAds " + loaded_event);
        TutoAds.showAd(application, ad_type);
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private void assertClickOpened(String clicked_event) throws Exception
    {
        awaitPrinted("TutoAds " + clicked_event);
        Intent click = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals(CLICK_LINK, click.getDataString());
        // Reads the clicks table through the app's provider, filtered by the advertised bundle,
        // and checks its last row: production app id 1001 from init and the click link as
        // referrer.
        Cursor row = application.getContentResolver().query(Uri.parse("content://" + application.getPackageName() + ".SelteVelProvider/tutoAdsClicks"),
                new String[]{"production_app_id", "referrer"}, "bundle_id=?", new String[]{"com.seltevel.app.advertised"}, null);
        assertTrue(row.moveToLast());
        assertEquals("1001", row.getString(0));
        assertEquals(CLICK_LINK, row.getString(1));
        row.close();
    }

    private static float closeTextSize(Activity screen)
    {
        // getTextSize is in pixels; at mdpi density one sp is one pixel, so the 16 and 24 checked
        // below read as sp sizes.
        return ((Button) screen.findViewById(R.id.AdClose)).getTextSize();
    }

    @Test
    public void staticScreenShowsTheImageAndReportsClickAndClose() throws Exception
    {
        Activity screen = show(AdLoader.AD_TYPE_STATIC, "onStaticLoaded", StaticDefault.class);
        awaitPrinted("TutoAds onStaticOpened");
        // The phone layout has a 16 px close button, against 24 on tablets.
        assertEquals(16f, closeTextSize(screen), 0);
        ImageView image = screen.findViewById(R.id.AdImage);
        assertNotNull(image.getDrawable());

        image.performClick();
        assertClickOpened("onStaticClicked");

        // A back press counts as a close and finishes the screen.
        screen.onBackPressed();
        awaitPrinted("TutoAds onStaticClosed");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void videoScreensPlayTheVideoAndReportCompletedClickAndClose() throws Exception
    {
        // Both video screens share the same checks; each row holds the ad type, the expected
        // Activity and an event prefix, for example "onVideoInterstitial" + "Closed".
        Object[][] screens = {
                {AdLoader.AD_TYPE_VIDEO, VideoDefault.class, "onVideo"},
                {AdLoader.AD_TYPE_VIDEO_INTERSTITIAL, VideoInterstitialDefault.class, "onVideoInterstitial"}};
        for (Object[] screen_case : screens)
        {
            String events = (String) screen_case[2];
            Activity screen = show((Integer) screen_case[0], events + "Loaded", (Class<? extends Activity>) screen_case[1]);
            awaitPrinted("TutoAds " + events + "Opened");
            VideoView video = screen.findViewById(R.id.AdVideo);
            assertTrue(new File(shadowOf(video).getVideoPath()).isFile());

            // Calls the completion listener directly, since the shadow VideoView does not play the
            // file.
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            awaitPrinted("TutoAds " + events + "Completed");
            video.performClick();
            assertClickOpened(events + "Clicked");

            // The video screens are closed through the AdClose button, not through a back press.
            screen.findViewById(R.id.AdClose).performClick();
            awaitPrinted("TutoAds " + events + "Closed");
            assertTrue(screen.isFinishing());
        }
    }

    /**
     * A 1280x800 dp landscape screen at mdpi selects the tablet layouts, where all three screens
     * are expected to show a 24 px close text.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void tabletsGetTheTabletLayouts() throws Exception
    {
        assertEquals(24f, closeTextSize(show(AdLoader.AD_TYPE_STATIC, "onStaticLoaded", StaticDefault.class)), 0);
        assertEquals(24f, closeTextSize(show(AdLoader.AD_TYPE_VIDEO, "onVideoLoaded", VideoDefault.class)), 0);
        assertEquals(24f, closeTextSize(show(AdLoader.AD_TYPE_VIDEO_INTERSTITIAL, "onVideoInterstitialLoaded",
                VideoInterstitialDefault.class)), 0);
    }

    @Test
    public void showingWithNothingCachedSendsTheError() throws Exception
    {
        // With no load before showAd, the video error is sent and no Activity is started.
        TutoAds.showAd(application, AdLoader.AD_TYPE_VIDEO);
        awaitPrinted("TutoAds onVideoError No ad to show");
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
