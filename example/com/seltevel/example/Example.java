/*
 * Drives the plug-in under Robolectric the way Unity would: it sets UnityPlayer.currentActivity,
 * points AdLoader at a local AdServer, initializes TutoAds, and polls the static-ad cache before
 * showing the ad. Robolectric records each startActivity without running it, so each started
 * intent is taken from the shadow application and built by hand: first the StaticDefault ad
 * screen, then the TutoWebViewActivity that UnityBridge.openURL starts. The browser's WebView
 * client is then called by hand for the page start and finish. Browser events reach the game
 * through UnityBrowserListener, which hands each one to UnityPlayer.UnitySendMessage.
 */
package com.seltevel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.seltevel.ads.TutoAds;
import com.seltevel.ads.activity.interstitial.StaticDefault;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.inappbrowser.R;
import com.seltevel.inappbrowser.TutoWebViewActivity;
import com.seltevel.inappbrowser.data.DisplayOptions;
import com.seltevel.inappbrowser.unity.ITutoBrowserEventListener;
import com.seltevel.inappbrowser.unity.UnityBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import adserver.AdServer;

/**
 * Does Unity's part, with Robolectric as the device: the game's activity, the plug-in's start, a
 * static ad loaded from the ad-server stand-in and shown, then the in-app browser on a page.
 * Run it with: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run() throws Exception
    {
        Application application = RuntimeEnvironment.getApplication();
        // The plug-in reaches the game's activity through this static field, so it must be set
        // before TutoAds.init and every call below that uses it.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The VAST requests and the speed-test download below are both aimed at this server's URL,
        // so the run needs no outside network.
        AdServer server = new AdServer(new File("stubs/adserver"));
        AdLoader.setVastUrl(server.getUrl() + "v3/load/");
        AdLoader.setSpeedTestPacketUrl(server.getUrl() + "speed_test/100KB.css");

        // The production id and platform name go to Data.init; "android" makes
        // Data.isCustomPlatform false.
        TutoAds.init(UnityPlayer.currentActivity, "1001", "android");
        AdLoader.loadAd(UnityPlayer.currentActivity, AdLoader.AD_TYPE_STATIC);
        // The load runs in the background, so this polls every 100 ms, at most 100 times, and
        // waits about 10 seconds at most; if nothing is cached by then, showAd sends its "No ad to
        // show" error event instead of starting the screen.
        for (int i = 0; i < 100 && AdLoader.getCachedAdsCount(AdLoader.AD_TYPE_STATIC) == 0; i++)
            Thread.sleep(100);

        TutoAds.showAd(UnityPlayer.currentActivity, AdLoader.AD_TYPE_STATIC);
        // Takes the intent that showAd passed to startActivity and runs StaticDefault through
        // create, start and resume, which reports the static opened event.
        Robolectric.buildActivity(StaticDefault.class, shadowOf(application).getNextStartedActivity()).setup();

        // A browser app on the device, so that the page opens in the in-app browser.
        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        // Matches VIEW intents for http links in the default category, which is how a link to the
        // page resolves.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(chrome);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(chrome, filter);

        // Set before openURL so that the load events fired below reach the listener.
        UnityBridge.setDelegate(new UnityBrowserListener());
        UnityBridge.openURL(server.getUrl() + "files/page.html", DisplayOptions.default_options);
        // Builds the browser activity from the intent that openURL started, the same way as the ad
        // screen above.
        TutoWebViewActivity browser = Robolectric.buildActivity(TutoWebViewActivity.class,
                shadowOf(application).getNextStartedActivity()).setup().get();
        WebView web_view = browser.findViewById(R.id.BrowserWebView);
        // Robolectric's WebView records the URL given to loadUrl instead of fetching it, so this
        // is the page openURL asked for.
        String url = shadowOf(web_view).getLastLoadedUrl();
        // The WebView's engine reports the page load to the activity's client.
        shadowOf(web_view).getWebViewClient().onPageStarted(web_view, url, null);
        shadowOf(web_view).getWebViewClient().onPageFinished(web_view, url);
        System.out.println("In-app browser opened: " + UnityBridge.isInAppBrowserOpened() + ", showing " + url);
        // Stopped last, after every request to the server has been made.
        server.stop();
    }

    /**
     * What Unity hands in through setDelegate: each browser event goes to the game.
     */
    static class UnityBrowserListener implements ITutoBrowserEventListener
    {
        private static void send(String method, String message)
        {
            // Each event is sent to the "InAppBrowser" game object, to a method named after the
            // event, with one string as its message.
            UnityPlayer.UnitySendMessage("InAppBrowser", method, message);
        }

        /**
         * A close carries no data, so its message is empty.
         */
        public void onBrowserClosed() { send("onBrowserClosed", ""); }
        public void onBrowserStartedLoading(String url) { send("onBrowserStartedLoading", url); }
        public void onBrowserFinishedLoading(String url) { send("onBrowserFinishedLoading", url); }
        /**
         * UnitySendMessage carries one string, so the URL and the description are joined with a
         * space.
         */
        public void onBrowserFinishedLoadingWithError(String url, String description) { send("onBrowserFinishedLoadingWithError", url + " " + description); }
        public void onBrowserHttpResponse(String url, String status) { send("onBrowserHttpResponse", url + " " + status); }
        public void onBrowserJSCallback(String result) { send("onBrowserJSCallback", result); }
    }
}
