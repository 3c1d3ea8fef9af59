/*
 * Keeps a cache of ready ads for each ad type and fetches more from a VAST server in the
 * background. init records the installed app list, starts a one-off download speed test and
 * schedules a once-a-second tick. While the app is in the foreground, that tick periodically calls
 * loadAd for the auto-cached types. loadAd checks the per-type load state and cache limit, then on
 * a new thread POSTs device, filter and capping parameters, parses the VAST reply into an AdModel,
 * validates its local files and click links, and appends it to the shared list. getAdModel hands
 * out and removes the first valid cached model of a type, dropping stale ones along the way.
 * Results are reported through EventDispatcher events, and all static state assumes init ran
 * first.
 */
package com.seltevel.ads.adloader;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.seltevel.ads.TrackEvent;
import com.seltevel.ads.capping.Capping;
import com.seltevel.ads.models.AdModel;
import com.seltevel.ads.models.vast.VASTModel;
import com.seltevel.ads.models.vast.VASTParser;
import com.seltevel.events.EventDispatcher;
import com.seltevel.tools.utils.Data;
import com.seltevel.tools.utils.DataStructures.AppData;
import com.seltevel.tools.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

/**
 * All state is static, so the class acts as one process-wide loader. ad_models is touched from the
 * handler thread and from load threads, and is guarded by the class lock in the synchronized
 * methods and in loadAd.
 */
public class AdLoader
{
    /**
     * Type codes passed to loadAd, canLoadAd, getCachedAdsCount and getAdModel. VIDEO and
     * VIDEO_INTERSTITIAL share one cache count and limit. DEFAULT matches no case in those switch
     * statements, so its count is zero and it is never loaded.
     */
    public static final int AD_TYPE_DEFAULT = 0;
    public static final int AD_TYPE_STATIC = 1;
    public static final int AD_TYPE_VIDEO = 2;
    public static final int AD_TYPE_VIDEO_INTERSTITIAL = 3;
    public static final int AD_TYPE_PANEL = 4;
    public static final int AD_TYPE_PLAYABLE = 5;

    /**
     * Size labels handed to each new AdModel as its connection speed; setConnectionSpeed picks
     * between CONNECTION_SLOW and CONNECTION_MEDIUM from the measured rate.
     */
    public static final String CONNECTION_SLOW = "small";
    public static final String CONNECTION_MEDIUM = "large";
    public static final String CONNECTION_HIGH = "original";

    /**
     * Cached, already validated ads in load order; getAdModel scans from index 0, so the oldest
     * matching ad is served first.
     */
    private static ArrayList<AdModel> ad_models;
    private static Context context;
    private static Handler handler;
    private static Set<String> ad_filters;

    /**
     * Semicolon-joined, URL-encoded bundle IDs and versions of the apps returned by
     * Data.getAppList, built in init and sent with every load request.
     */
    private static String game_version_list = "";
    private static String game_list = "";
    /**
     * Base endpoint; getAdLoadURL appends a type path such as interstitial or video to it.
     */
    private static String vast_load_url = "https://get.ads.example/v3/load/";
    private static String speed_test_url = "https://cdn.ads.example/speed_test/100KB.css";
    private static String target_campaign = "";

    /**
     * Set by handleCache to whether the app is in the foreground, but only once cache_handle_timer
     * has reached cache_handle_timeout; until then it stays false from init.
     */
    private static boolean is_caching_allowed;
    private static boolean auto_cache_static;
    private static boolean auto_cache_video;
    private static boolean auto_cache_panel;

    private static String connection_speed = CONNECTION_SLOW;

    /**
     * Tick counters and limits counted in seconds, since update runs once per second.
     * cache_idle_timer advances only on ticks where caching is allowed, while cache_handle_timer
     * counts every tick and is never reset here.
     */
    private static int cache_idle_timer;
    private static int cache_idle_timeout = 20;
    private static int cache_handle_timer;
    private static int cache_handle_timeout = 5;
    private static int cache_failed_timeout = 60;

    /**
     * setConnectionSpeed compares the measured rate in kilobytes per second against
     * connection_speed_limit, and computes that rate from speed_test_package_size rather than from
     * the bytes actually read.
     */
    private static int connection_speed_limit = 200;   //kb/s
    private static int speed_test_package_size = 100 * 1024; // 100kb
    /**
     * Maximum number of cached ads per type before canLoadAd refuses another load; the video limit
     * covers video and video-interstitial together.
     */
    private static int cache_static_limit = 1;
    private static int cache_video_limit = 1;
    private static int cache_panel_limit = 1;
    private static int cache_playable_limit = 1;
    /**
     * Connect timeout in milliseconds for the VAST request; setConnectionTimeout takes seconds and
     * multiplies by 1000.
     */
    private static int connection_timeout = 30000;


    /**
     * Runs on the handler's thread once per second. Example with defaults: init sets
     * cache_idle_timer to 20, and caching first becomes allowed in the foreground at tick 5. The
     * timer then goes to 21 > 20, so the auto-cached types load at once. After the reset to 0, the
     * next batch comes after 21 more allowed ticks.
     */
    static final Runnable update = new Runnable()
    {
        public void run()
        {
            handleCache(context);
            if (is_caching_allowed)
            {
                cache_idle_timer++;
                if (cache_idle_timer > cache_idle_timeout)
                {
                    if (auto_cache_static)
                        loadAd(context, AD_TYPE_STATIC);
                    if (auto_cache_video)
                        loadAd(context, AD_TYPE_VIDEO);
                    if (auto_cache_panel)
                        loadAd(context, AD_TYPE_PANEL);
                    cache_idle_timer = 0;
                }

            }
            // Rescheduling at the end keeps the loop running; nothing in this class removes the
            // callback.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Must run before the other methods here, because it creates ad_filters and ad_models. The
     * no-argument Handler binds to the calling thread's Looper, so init has to be called on a
     * thread that has one, normally the main thread.
     */
    public static void init(Context _context)
    {
        AdLoadState.init();
        ad_filters = new HashSet<String>();
        ad_models = new ArrayList<AdModel>();
        // The speed test starts with the values in place at this moment, so setSpeedTestPacketUrl,
        // setSpeedTestPacketSize and setConnectionSpeedLimit only take effect if called before
        // init. Until the test thread finishes, connection_speed keeps its default of
        // CONNECTION_SLOW.
        setConnectionSpeed(speed_test_url, speed_test_package_size, connection_speed_limit);

        ArrayList<AppData> apps_list = Data.getAppList(_context);
        context = _context;
        cache_handle_timer = 0;
        // Starting the idle timer at its timeout makes the first allowed tick trigger the
        // auto-cache loads without waiting a full idle period.
        cache_idle_timer = cache_idle_timeout;
        is_caching_allowed = false;

        for (int i = 0; i < apps_list.size(); i++)
        {
            try
            {
                game_list += URLEncoder.encode(apps_list.get(i).getBundleID(), "UTF-8");
                game_version_list += URLEncoder.encode(apps_list.get(i).getAppVersion(), "UTF-8");
                // Separators go only between entries, so three apps give a;b;c with no trailing
                // semicolon. The lists are appended to the existing strings, which start empty.
                if (i + 1 < apps_list.size())
                {
                    game_list += ";";
                    game_version_list += ";";
                }
            } catch (Exception e)
            {
                Logger.d("TutoAds", "AdLoader: Failed to get game list.");
            }
        }
        handler = new Handler();
        handler.post(update);
    }

    /**
     * Called once per tick from update. Before cache_handle_timer reaches cache_handle_timeout
     * nothing changes. From then on every call re-checks the foreground state, because the counter
     * keeps growing and is not reset.
     */
    public static void handleCache(Context _context)
    {
        cache_handle_timer++;
        if (cache_handle_timer >= cache_handle_timeout)
        {
            if (Data.inForeground(_context))
                is_caching_allowed = true;
            else
                is_caching_allowed = false;
        }
    }

    /**
     * Returned as configured; this class does not read it itself.
     */
    public static int getLoadFailedTimeout()
    {
        return cache_failed_timeout;
    }

    public static String getTargetAdCampaign()
    {
        return target_campaign;
    }

    /**
     * Size in bytes, matching the default of 100 * 1024; setConnectionSpeed divides it by 1024 to
     * get kilobytes.
     */
    public static void setSpeedTestPacketSize(int _speed_test_package_size)
    {
        speed_test_package_size = _speed_test_package_size;
    }

    public static void setConnectionSpeedLimit(int _connection_speed_limit)
    {
        connection_speed_limit = _connection_speed_limit;
    }

    public static void setCacheStaticLimit(int _cache_static_limit)
    {
        cache_static_limit = _cache_static_limit;
    }

    public static void setCacheVideoLimit(int _cache_video_limit)
    {
        cache_video_limit = _cache_video_limit;
    }

    public static void setCachePanelLimit(int _cache_panel_limit)
    {
        cache_panel_limit = _cache_panel_limit;
    }

    /**
     * The auto-cache flags are read by update only when the idle timer expires, so turning one on
     * does not start a load immediately.
     */
    public static void setAutoCacheVideoState(boolean _auto_cache_video)
    {
        auto_cache_video = _auto_cache_video;
    }

    public static void setAutoCacheStaticState(boolean _auto_cache_static)
    {
        auto_cache_static = _auto_cache_static;
    }

    public static void setAutoCachePanelState(boolean _auto_cache_panel)
    {
        auto_cache_panel = _auto_cache_panel;
    }

    public static void setSpeedTestPacketUrl(String _speed_test_url)
    {
        speed_test_url = _speed_test_url;
    }

    public static void setTargetAdCampaign(String _target_campaign)
    {
        target_campaign = _target_campaign;
    }

    public static void setVastUrl(String _url)
    {
        vast_load_url = _url;
    }

    public static void setCacheFailedTimeout(int _cache_failed_timeout)
    {
        cache_failed_timeout = _cache_failed_timeout;
    }

    public static void setCacheHandleTimeout(int _cache_handle_timeout)
    {
        cache_handle_timeout = _cache_handle_timeout;
    }

    public static void setCacheIdleTimeout(int _cache_idle_timeout)
    {
        cache_idle_timeout = _cache_idle_timeout;
    }

    /**
     * ad_filters is created in init, so adding or removing a filter before init throws a
     * NullPointerException.
     */
    public static void addFilter(String filter)
    {
        ad_filters.add(filter);
    }

    public static void removeFilter(String filter)
    {
        ad_filters.remove(filter);
    }

    /**
     * Returns the live set, so changes made by the caller affect the ad_filters parameter of the
     * next request.
     */
    public static Set<String> getFilters()
    {
        return ad_filters;
    }

    /**
     * Takes seconds; for example 15 becomes 15000 ms for setConnectTimeout.
     */
    public static void setConnectionTimeout(int _connection_timeout)
    {
        connection_timeout = _connection_timeout * 1000;
    }

    /**
     * Joins filters with semicolons and cuts the trailing one: filters a and b give a;b or b;a,
     * since HashSet order is not defined. The empty check matters because on an empty builder
     * substring would be asked to end at -1.
     */
    private static String getAdFilterParameters()
    {
        if (ad_filters.isEmpty())
            return "";

        StringBuilder sb = new StringBuilder();
        for (String s : ad_filters)
        {
            sb.append(s);
            sb.append(";");
        }

        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Builds the POST body as name=value pairs joined by ampersands. Only the bundle and version
     * lists are URL-encoded here; the other values are inserted as returned. The Capping strings
     * are appended as returned, with no separator added here.
     */
    private static String getURLParameters(Context _context, int ad_type)
    {
        String parameters = "";

        parameters += "bundle_id=" + Data.getBundleID(_context);
        parameters += "&platform=" + Data.getPlatformName();
        parameters += "&app_id=" + Data.getProductionID();
        parameters += "&app_version=" + Data.getAppVersion(_context);
        parameters += "&sdk_major_v=3";
        parameters += "&sdk_minor_v=1";
        parameters += "&android_version=" + Build.VERSION.RELEASE;
        parameters += "&android_api_level=" + Build.VERSION.SDK_INT;
        parameters += "&memory=" + Data.getTotalRAM();
        parameters += "&opengl_v=" + Data.getOpenGLVersion(_context);
        parameters += "&screen_h=" + Data.getScreenHeight(_context);
        parameters += "&screen_w=" + Data.getScreenWidth(_context);
        parameters += "&screen_dpi=" + Data.getScreenDPI(_context);


        if (!ad_filters.isEmpty())
        {
            parameters += "&ad_filters=" + getAdFilterParameters();
        }

        // The campaign parameter is sent only when setTargetAdCampaign stored a non-empty value.
        if (target_campaign != null && !target_campaign.isEmpty())
        {
            parameters += "&get_campaign_by_id=" + target_campaign;
        }

        parameters += "&bundle_ids=" + game_list;
        parameters += Capping.getGameList(ad_type);

        parameters += "&bundle_ids_versions=" + game_version_list;
        parameters += Capping.getCreativeList(ad_type);
        parameters += Capping.getCampaignList(ad_type);

        return parameters;
    }

    /**
     * Called after each successful load with the creative, campaign and bundle IDs taken from the
     * parsed VAST model.
     */
    private static void addCappingParams(int ad_type, int creativeID, int campaignID, String bundleID)
    {
        Capping.addCreative(creativeID, ad_type);
        Capping.addCampaign(campaignID, ad_type);
        Capping.addGame(bundleID, ad_type);
    }

    /**
     * Appends the type path to vast_load_url; AD_TYPE_DEFAULT or an unknown code gets the bare
     * base URL. The cut to 2000 characters applies to the URL alone, since the parameters travel
     * in the POST body.
     */
    private static String getAdLoadURL(Context _context, int ad_type)
    {
        String url = vast_load_url;
        switch (ad_type)
        {
            case AD_TYPE_STATIC:
                url += "interstitial";
                break;

            case AD_TYPE_PLAYABLE:
                url += "playable";
                break;

            case AD_TYPE_PANEL:
                url += "panel";
                break;

            case AD_TYPE_VIDEO_INTERSTITIAL:
            case AD_TYPE_VIDEO:
                url += "video";
                break;
        }

        if (url.length() > 2000)
        {
            url = url.substring(0, 2000);
        }

        return url;
    }

    private static boolean canLoadAd(int ad_type)
    {
        int cachedAdsCount = getCachedAdsCount(ad_type);

        // A negative count means getCachedAdsCount hit an exception, which is treated as a refused
        // load.
        if(cachedAdsCount < 0)
            return false;
        switch (ad_type)
        {
            case AD_TYPE_STATIC:
                // A load starts only when the type's load state is idle and fewer ads than the limit
                // are cached. The video and video-interstitial types share cache_video_limit and
                // one count.
                if (AdLoadState.getAdLoadState(ad_type) == AdLoadState.STATE_IDLE && cachedAdsCount < cache_static_limit)
                    return true;
                break;

            case AD_TYPE_PLAYABLE:
                if (AdLoadState.getAdLoadState(ad_type) == AdLoadState.STATE_IDLE && cachedAdsCount < cache_playable_limit)
                    return true;
                break;

            case AD_TYPE_PANEL:
                if (AdLoadState.getAdLoadState(ad_type) == AdLoadState.STATE_IDLE && cachedAdsCount < cache_panel_limit)
                    return true;
                break;

            case AD_TYPE_VIDEO:
            case AD_TYPE_VIDEO_INTERSTITIAL:
                if (AdLoadState.getAdLoadState(ad_type) == AdLoadState.STATE_IDLE && cachedAdsCount < cache_video_limit)
                    return true;
                break;
        }

        return false;
    }

    /**
     * Counts cached ads of the requested type, with video and video-interstitial counted together.
     * It returns -1 on any exception while scanning, and 0 for a type that matches no case.
     */
    public static synchronized int getCachedAdsCount(int ad_type)
    {
        int count = 0;

        try
        {
            for (int i = 0; i < ad_models.size(); i++)
                switch (ad_type)
                {
                    case AD_TYPE_STATIC:
                    {
                        if (ad_models.get(i).adType() != AD_TYPE_STATIC)
                            break;
                        count++;
                        break;
                    }
                    case AD_TYPE_PLAYABLE:
                    {
                        if (ad_models.get(i).adType() != AD_TYPE_PLAYABLE)
                            break;
                        count++;
                        break;
                    }
                    case AD_TYPE_PANEL:
                    {
                        if (ad_models.get(i).adType() != AD_TYPE_PANEL)
                            break;
                        count++;
                        break;
                    }
                    case AD_TYPE_VIDEO:
                    case AD_TYPE_VIDEO_INTERSTITIAL:
                    {
                        if (ad_models.get(i).adType() != AD_TYPE_VIDEO && ad_models.get(i).adType() != AD_TYPE_VIDEO_INTERSTITIAL)
                            break;
                        count++;
                        break;
                    }
                }
        } catch (Exception e)
        {
            return -1;
        }

        return count;
    }

    /**
     * Scans from the oldest entry. A matching model that fails isAdModelValid is removed, which
     * also sends its error event, and i-- re-checks the element that shifted into that index. The
     * first valid one is removed and returned, so each ad is handed out once. Example: asking for
     * video from [invalid video, static, valid video] removes the first, skips the static one,
     * returns the last, and leaves only the static ad. A null result means no valid ad was left or
     * an exception was logged.
     */
    public static synchronized AdModel getAdModel(int ad_type)
    {
        try
        {
            for (int i = 0; i < ad_models.size(); i++)
            {
                switch (ad_type)
                {
                    case AD_TYPE_STATIC:
                        if (ad_models.get(i).adType() != AD_TYPE_STATIC)
                            break;

                        if (isAdModelValid(ad_models.get(i)))
                        {
                            AdModel ad_model = ad_models.get(i);
                            ad_models.remove(i);
                            return ad_model;
                        }

                        ad_models.remove(i);
                        i--;
                        break;

                    case AD_TYPE_VIDEO:
                    case AD_TYPE_VIDEO_INTERSTITIAL:
                        if (ad_models.get(i).adType() != AD_TYPE_VIDEO && ad_models.get(i).adType() != AD_TYPE_VIDEO_INTERSTITIAL)
                            break;

                        if (isAdModelValid(ad_models.get(i)))
                        {
                            AdModel ad_model = ad_models.get(i);
                            ad_models.remove(i);
                            return ad_model;
                        }

                        ad_models.remove(i);
                        i--;
                        break;

                    case AD_TYPE_PANEL:
                        if (ad_models.get(i).adType() != AD_TYPE_PANEL)
                            break;

                        if (isAdModelValid(ad_models.get(i)))
                        {
                            AdModel ad_model = ad_models.get(i);
                            ad_models.remove(i);
                            return ad_model;
                        }

                        ad_models.remove(i);
                        i--;
                        break;

                    case AD_TYPE_PLAYABLE:
                        if (ad_models.get(i).adType() != AD_TYPE_PLAYABLE)
                            break;

                        if (isAdModelValid(ad_models.get(i)))
                        {
                            AdModel ad_model = ad_models.get(i);
                            ad_models.remove(i);
                            return ad_model;
                        }

                        ad_models.remove(i);
                        i--;
                        break;
                }
            }
        } catch (Exception e)
        {
            Logger.d("TutoAds", "Error while getting ad model: " + e.getMessage());
        }

        return null;
    }

    /**
     * Checks that a model's local files exist and that it has a click link, sending an error event
     * with the reason when it fails. Video needs its video file plus either video click link.
     * Panel needs a general click link and an image or video file. Playable needs a click link and
     * its playable file. Static and any other type need a click link and an image file.
     */
    private static boolean isAdModelValid(AdModel ad_model)
    {
        String reason;
        switch (ad_model.adType())
        {
            case AD_TYPE_VIDEO_INTERSTITIAL:
            case AD_TYPE_VIDEO:
                if (!fileExists(ad_model.getVideoLink()))
                {
                    reason = "AdLoader: AdType: " + ad_model.adType() + " Ad Video files doesn't exist";
                    break;
                }

                if (ad_model.getClickThroughVideoLink() != null && !ad_model.getClickThroughVideoLink().equals(""))
                    return true;

                if (ad_model.getClickThroughVideoInterstitialLink() != null && !ad_model.getClickThroughVideoInterstitialLink().equals(""))
                    return true;

                reason = "AdLoader: AdType: " + ad_model.adType() + " Ad click links is null or empty";
                break;

            case AD_TYPE_PANEL:
                // isValidClickThrough already sent its own error event, so returning here avoids a
                // second one.
                if (!isValidClickThrough(ad_model))
                    return false;

                if (fileExists(ad_model.getImageLink()) || fileExists(ad_model.getVideoLink()))
                    return true;

                reason = "AdLoader: AdType: " + ad_model.adType() + " Ad Panel files don't exist";
                break;

            case AD_TYPE_PLAYABLE:
                if (!isValidClickThrough(ad_model))
                    return false;

                if (fileExists(ad_model.getPlayableLink()))
                    return true;

                reason = "AdLoader: AdType: " + ad_model.adType() + " Ad Playable files doesn't exist";
                break;

            default:
                // A failed click-link check reaches this branch after isValidClickThrough has
                // already sent an event, so a static ad without links produces two error events.
                if (!isValidClickThrough(ad_model) || !fileExists(ad_model.getImageLink()))
                {
                    reason = "AdLoader: AdType: " + ad_model.adType() + " Ad static resources are missing.";
                    break;
                }

                return true;
        }


        EventDispatcher.sendErrorEvent(ad_model.adType(), reason);

        return false;
    }

    /**
     * Accepts the primary click link or, failing that, the alternative one; an empty string counts
     * as missing.
     */
    private static boolean isValidClickThrough(AdModel ad_model)
    {
        String reason;
        String clickLink = ad_model.getClickThroughLink();
        String clickLinkAlternative = ad_model.getClickThroughAlternativeLink();

        if (clickLink != null && !clickLink.equals(""))
            return true;

        if (clickLinkAlternative != null && !clickLinkAlternative.equals(""))
            return true;

        reason = "AdLoader: AdType: " + ad_model.adType() + " Ad click links is null or empty";

        EventDispatcher.sendErrorEvent(ad_model.adType(), reason);

        return false;
    }

    /**
     * Treats the link as a local file path; null and directories both count as missing.
     */
    private static boolean fileExists(String uri)
    {
        if (uri == null)
            return false;

        File file = new File(uri);
        if (file.exists() && !file.isDirectory())
            return true;

        return false;
    }

    /**
     * Sends the parameters as a UTF-8 POST body and parses the reply as a DOM document for
     * VASTParser. Any failure, from connecting to parsing, is logged and yields null, which loadAd
     * reports as an error event.
     */
    private static VASTModel getVastModel(String url, String urlParameters)
    {
        VASTModel vm = null;
        HttpURLConnection con = null;

        try
        {
            Logger.d("TutoAds", "VAST url:" + url + " with params: " + urlParameters);
            URL vastURL = new URL(url);
            con = (HttpURLConnection) vastURL.openConnection();

            con.setConnectTimeout(connection_timeout);
            // setDoOutput must come before connect and getOutputStream, otherwise the connection
            // cannot send a request body.
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.connect();

            OutputStream os = con.getOutputStream();
            byte[] input = urlParameters.getBytes("utf-8");
            os.write(input, 0, input.length);
            os.flush();
            os.close();

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Keep external entities out of the server response where the parser supports it
            try
            {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored)
            {
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            Document xmlDocument = db.parse(con.getInputStream());
            // normalize merges adjacent text nodes, so the parser sees each text value as a single
            // node.
            xmlDocument.getDocumentElement().normalize();

            vm = VASTParser.Parse(xmlDocument);

            con.disconnect();
        } catch (Exception error)
        {
            String stackTrace = Log.getStackTraceString(error);
            Logger.d("TutoAds", "Stacktrace: \n" + stackTrace);
            Logger.d("TutoAds", "AdLoader: Failed to load VAST url: " + url);
            if (con != null)
                con.disconnect();
        }

        return vm;
    }

    /**
     * Entry point for both auto-caching and callers. When no load may start, a loaded event is
     * still sent if ads of this type are already cached, so a caller waiting for a ready ad is
     * notified. With nothing cached and the load refused, no event is sent.
     */
    public static void loadAd(Context _context, int _ad_type)
    {
        if (!canLoadAd(_ad_type))
        {
            if(getCachedAdsCount(_ad_type) > 0)
                EventDispatcher.sendAdLoadedEvent(_ad_type);

            return;
        }

        // Setting the loading state on the calling thread, before the worker starts, makes
        // canLoadAd refuse another load of this type until this one ends, because canLoadAd
        // requires the idle state.
        AdLoadState.setStateToLoading(_ad_type);

        Thread loadThread = new Thread(new Runnable()
        {
            public void run()
            {

                String url = getAdLoadURL(_context, _ad_type);
                String urlParameters = getURLParameters(_context, _ad_type);
                try
                {
                    VASTModel vastModel = getVastModel(url, urlParameters);

                    // A null model means the request or parse failed, reported as an error. A
                    // model that is not filled means the server answered without an ad, reported
                    // as no-fill.
                    if (vastModel == null || !vastModel.adFilled())
                    {
                        if (vastModel == null)
                        {
                            Logger.d("TutoAds", "AdType: " + _ad_type + " VAST url:" + url
                                    + " with params: " + urlParameters
                                    + " VAST is null, reason: error occurred in VAST structure");
                            EventDispatcher.sendErrorEvent(_ad_type,
                                    "VAST is null, reason: error occurred in VAST structure");
                        } else if (!vastModel.adFilled())
                        {
                            Logger.d("TutoAds", "AdType: " + _ad_type + " VAST url:" + url
                                    + " with params: " + urlParameters
                                    + " Server didn't returned an ad");
                            EventDispatcher.sendNoFillEvent(_ad_type);
                        } else
                        {
                            Logger.d("TutoAds", "AdType: " + _ad_type + " VAST url:" + url
                                    + " with params: " + urlParameters
                                    + " Unknown VAST error");
                            EventDispatcher.sendErrorEvent(_ad_type, "Unknown VAST error");
                        }

                        AdLoadState.setStateToFailed(_ad_type);
                    } else
                    {
                        // connection_speed is read at this point, so a load that runs before the
                        // speed test finishes gets CONNECTION_SLOW.
                        AdModel ad_model = new AdModel(_context, _ad_type, vastModel, connection_speed);
                        if (isAdModelValid(ad_model))
                        {
                            // Added under the class lock so it does not race with the synchronized
                            // getCachedAdsCount and getAdModel scans on other threads.
                            synchronized (AdLoader.class) { ad_models.add(ad_model); }

                            addCappingParams(ad_model.adType(), ad_model.getVastModel().getCreativeId(),
                                    ad_model.getVastModel().getCampaignId(), ad_model.getVastModel().getBundleId());

                            // The ad_loaded tracking link fires only after the model passed
                            // validation and was cached.
                            TrackEvent.dispatchEvent(
                                    ad_model.getTracker().getEventLink("ad_loaded"));
                            EventDispatcher.sendAdLoadedEvent(_ad_type);
                            Logger.d("TutoAds", "AdType: " + ad_model.adType() + " CreativeID: " + ad_model.getVastModel().getCreativeId()
                                    + " CampaignID: " + ad_model.getVastModel().getCampaignId());
                        } else
                        {
                            Logger.d("TutoAds", "AdType: " + _ad_type + " VAST url:" + url
                                    + " with params: " + urlParameters
                                    + " VAST model is not valid");

                            AdLoadState.setStateToFailed(_ad_type);
                        }
                    }
                    // Runs after every outcome of the try that completes, including the failures
                    // set just above. An exception skips it and leaves the state set by
                    // setStateToFailed in the catch.
                    AdLoadState.resetState(_ad_type);
                } catch (Exception error)
                {
                    String stacktrace = Log.getStackTraceString(error);
                    Logger.d("TutoAds", "AdType: " + _ad_type + " VAST url:" + url
                            + " with params: " + urlParameters
                            + " Error while loading an ad");
                    Logger.d("TutoAds", "Stacktrace: \n" + stacktrace);
                    EventDispatcher.sendErrorEvent(_ad_type, "Error while loading an ad");

                    AdLoadState.setStateToFailed(_ad_type);
                }
            }
        });
        loadThread.setPriority(Thread.NORM_PRIORITY);
        loadThread.start();
    }

    /**
     * Downloads the test file once on its own thread and times only the read, after the stream has
     * opened. Example: 100 KB read in 250 ms gives 100 / 0.25 = 400 KB/s, above the default limit
     * of 200, so CONNECTION_MEDIUM is chosen. On any error or OutOfMemoryError the speed stays 1,
     * which is below the default limit and selects CONNECTION_SLOW.
     */
    private static void setConnectionSpeed(final String speed_link, final long _package_size, final int _speed_limit)
    {
        Thread speed_thread = new Thread(new Runnable()
        {
            public void run()
            {
                double speed = 1;

                try
                {
                    URL speed_test = new URL(speed_link);
                    long startTime;
                    long endTime;
                    try (InputStream stream = speed_test.openStream())
                    {
                        startTime = System.currentTimeMillis();
                        IOUtils.toByteArray(stream);
                        endTime = System.currentTimeMillis();
                    }
                    // A read that takes 0 ms divides by zero in double arithmetic, giving
                    // Infinity, which counts as fast.
                    speed = ((double) _package_size / 1024) / ((double) (endTime - startTime) / 1000);
                } catch (OutOfMemoryError | Exception e)
                {
                    Logger.d("TutoAds", "AdLoader: Speed test was unsuccessful. \n" + Log.getStackTraceString(e));
                }

                Logger.d("TutoAds", "AdLoader: Connection speed: " + String.format("%.2f", speed) + " Kb/s");
                connection_speed = speed > _speed_limit ? CONNECTION_MEDIUM : CONNECTION_SLOW;
            }
        });
        speed_thread.setPriority(Thread.NORM_PRIORITY);
        speed_thread.start();
    }
}
