/*
 * Robolectric tests that drive the in-app browser through UnityBridge and check what reaches the
 * listener and the WebView. Each bridge request is an activity intent started on the shadow
 * application. The test takes that intent with getNextStartedActivity and hands it to
 * TutoWebViewActivity: openPage uses it to launch the activity, and deliverNextRequest passes it
 * to the open activity as a new intent. The listener installed in setUp turns each callback into a
 * short string in events, so assertions compare both the text and the order. openPage must run
 * before deliverNextRequest, because it sets the browser and web_view fields.
 */
package com.seltevel.inappbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seltevel.inappbrowser.data.DisplayOptions;
import com.seltevel.inappbrowser.unity.ITutoBrowserEventListener;
import com.seltevel.inappbrowser.unity.UnityBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest
{
    private static final String PAGE = "https://www.example.com/page.html";

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private ActivityController<TutoWebViewActivity> browser;
    private WebView web_view;

    @Before
    public void setUp()
    {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityBridge.setDelegate(new ITutoBrowserEventListener()
        {
            public void onBrowserClosed() { events.add("closed"); }
            public void onBrowserStartedLoading(String url) { events.add("started " + url); }
            public void onBrowserFinishedLoading(String url) { events.add("finished " + url); }
            public void onBrowserFinishedLoadingWithError(String url, String description) { events.add("error " + url + " " + description); }
            public void onBrowserHttpResponse(String url, String status) { events.add("http " + url + " " + status); }
            public void onBrowserJSCallback(String result) { events.add("js " + result); }
        });
    }

    /**
     * Registers an activity with a VIEW/DEFAULT/https filter, so an https VIEW intent resolves to
     * an installed app; without it the browser activity hands the URL on and finishes, as the
     * first test shows.
     */
    private void installBrowserApp()
    {
        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(chrome);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(chrome, filter);
    }

    private void openPage()
    {
        installBrowserApp();
        UnityBridge.openURL(PAGE, DisplayOptions.default_options);
        // Takes the intent that openURL started and sets the activity up with it, so the WebView
        // looked up on the next line already exists.
        browser = Robolectric.buildActivity(TutoWebViewActivity.class, shadowOf(application).getNextStartedActivity()).setup();
        web_view = browser.get().findViewById(R.id.BrowserWebView);
    }

    /**
     * The browser is open, so UnityBridge's later requests reach it as new intents.
     */
    private void deliverNextRequest()
    {
        browser.newIntent(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void openURLShowsThePageInTheBrowserOrHandsItToAnApp()
    {
        // An empty URL starts no activity at all.
        UnityBridge.openURL("", DisplayOptions.default_options);
        assertNull(shadowOf(application).getNextStartedActivity());

        UnityBridge.openURL(PAGE, DisplayOptions.default_options);
        // No browser app is installed yet, so the activity starts another intent carrying PAGE as
        // its data and finishes itself.
        TutoWebViewActivity no_browser = Robolectric.buildActivity(TutoWebViewActivity.class,
                shadowOf(application).getNextStartedActivity()).setup().get();
        assertEquals(PAGE, shadowOf(application).getNextStartedActivity().getDataString());
        assertTrue(no_browser.isFinishing());

        openPage();
        // After openPage installs an app, the same URL is loaded in the WebView instead and the
        // bridge reports the browser as open.
        assertEquals(PAGE, shadowOf(web_view).getLastLoadedUrl());
        assertTrue(UnityBridge.isInAppBrowserOpened());
        // Scripts of file pages reach neither other files nor other origins.
        assertFalse(web_view.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(web_view.getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void requestsReachTheOpenBrowser()
    {
        openPage();
        // '%' and '#' reach the page as they are.
        UnityBridge.loadHTML("<p>100% off #1</p>", DisplayOptions.default_options);
        deliverNextRequest();
        // The HTML arrives base64-encoded, and decoding it as UTF-8 gives back the exact source
        // text.
        ShadowWebView.LoadData page = shadowOf(web_view).getLastLoadData();
        assertEquals("base64", page.encoding);
        assertEquals("<p>100% off #1</p>", new String(Base64.decode(page.data, Base64.DEFAULT), StandardCharsets.UTF_8));

        UnityBridge.executeJS("document.title");
        deliverNextRequest();
        assertEquals("document.title", shadowOf(web_view).getLastEvaluatedJavascript());
        // Simulates the WebView returning the JSON string "\"Offer\"", which must reach the
        // listener unchanged as the last event.
        shadowOf(web_view).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Offer\"");
        assertEquals("js \"Offer\"", events.get(events.size() - 1));

        UnityBridge.clearCache();
        deliverNextRequest();
        assertTrue(shadowOf(web_view).wasClearCacheCalled());

        UnityBridge.closeBrowser();
        deliverNextRequest();
        assertEquals("closed", events.get(events.size() - 1));
        // closeBrowser reports "closed" and finishes the activity; the open flag is checked only
        // after destroy runs.
        assertTrue(browser.get().isFinishing());
        browser.destroy();
        assertFalse(UnityBridge.isInAppBrowserOpened());
    }

    @Test
    public void backHeaderClosesTheBrowser()
    {
        openPage();
        browser.get().findViewById(R.id.BrowserHeaderBack).performClick();
        // Runs main-looper work due within one second, so a close that is posted or delayed is
        // counted; the exact single-element list also shows that the back click sends no other
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.singletonList("closed"), events);
        assertTrue(browser.get().isFinishing());
    }

    @Test
    public void webViewClientCallbacksReachTheListener()
    {
        openPage();
        WebViewClient client = shadowOf(web_view).getWebViewClient();
        client.onPageStarted(web_view, PAGE, null);
        client.onReceivedError(web_view, WebViewClient.ERROR_HOST_LOOKUP, "host not found", PAGE);
        client.onPageFinished(web_view, PAGE);
        // onPageFinished is called twice, yet the expected list holds one "finished" entry, so the
        // repeated finish for the same page is reported only once.
        client.onPageFinished(web_view, PAGE);
        // A minimal main-frame GET request for PAGE, paired with a 404 response, which the
        // listener receives as status text "404".
        client.onReceivedHttpError(web_view, new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(PAGE); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(List.of("started " + PAGE, "error " + PAGE + " host not found", "finished " + PAGE, "http " + PAGE + " 404"), events);

        // Navigation stays on the page unless the display options allow it.
        assertTrue(client.shouldOverrideUrlLoading(web_view, "https://www.example.com/other"));
        DisplayOptions navigation = new DisplayOptions();
        navigation.navigation_enabled = true;
        UnityBridge.setDisplayOptions(navigation);
        assertFalse(client.shouldOverrideUrlLoading(web_view, "https://www.example.com/other"));
        // An intent link that no installed app handles is left to the browser.
        shadowOf(application).checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(web_view, "intent://offer#Intent;scheme=offer;end"));
        // Puts the bridge's default options back, so later tests don't inherit navigation_enabled.
        UnityBridge.setDisplayOptions(DisplayOptions.default_options);
    }
}
