/*
 * Built once per loaded ad. The constructor downloads the remote files that the ad's type needs
 * into the app's cache folder and keeps their local paths. Video and video interstitial ads get a
 * video, a panel gets an image and a video, a playable gets its playable file, and every other
 * type gets an image. The downloads run on the caller's thread, so the constructor blocks until
 * they finish or time out. The object is Serializable so it can travel as the "ad_model" extra
 * that AdActivity reads, and its getters hand the ad screens their paths, the VAST and its click
 * links.
 */
package com.seltevel.ads.models;

import android.content.Context;

import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.ads.models.vast.VASTModel;
import com.seltevel.tools.utils.Logger;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.net.URL;

/**
 * One loaded ad: its VAST and the creative files that its type needs, downloaded into the app's
 * cache folder. A file that could not be downloaded leaves its link null.
 */
public class AdModel implements Serializable
{
    /**
     * In milliseconds; used as both the connect and the read timeout of each download.
     */
    private static final int DOWNLOAD_TIMEOUT = 30000;

    private final int ad_type;
    private final VASTModel vast_model;
    private String image_link;
    private String video_link;
    private String playable_link;

    public AdModel(Context context, int ad_type, VASTModel vast_model, String size_label)
    {
        this.ad_type = ad_type;
        this.vast_model = vast_model;
        File folder = context.getCacheDir();
        switch (ad_type)
        {
            case AdLoader.AD_TYPE_VIDEO:
            case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL:
                // The size label picks the rendition; VASTModel falls back to the first file
                // listed when that label is missing.
                video_link = download(folder, vast_model.getVideoLink(size_label));
                break;

            case AdLoader.AD_TYPE_PANEL:
                image_link = download(folder, vast_model.getImageLink(size_label));
                video_link = download(folder, vast_model.getVideoLink(size_label));
                break;

            case AdLoader.AD_TYPE_PLAYABLE:
                playable_link = download(folder, vast_model.getPlayableLink());
                break;

            // Covers static ads and any type not named above.
            default:
                image_link = download(folder, vast_model.getImageLink(size_label));
                break;
        }
    }

    private static String download(File folder, String link)
    {
        if (link == null)
            return null;

        File file = null;
        try
        {
            URL url = new URL(link);
            // The name keeps the last path segment after a random part, e.g. a link ending in
            // /img/banner.png becomes ad_<random>_banner.png, so two ads with the same file name
            // never overwrite each other.
            file = File.createTempFile("ad_", "_" + new File(url.getPath()).getName(), folder);
            FileUtils.copyURLToFile(url, file, DOWNLOAD_TIMEOUT, DOWNLOAD_TIMEOUT);
            return file.getPath();
        } catch (Exception e)
        {
            Logger.d("TutoAds", "AdModel: Failed to download " + link);
            // Removes a partly written file, so a failed download leaves nothing in the cache and
            // only a null link.
            if (file != null)
                file.delete();
            return null;
        }
    }

    public int adType()
    {
        return ad_type;
    }

    public VASTModel getVastModel()
    {
        return vast_model;
    }

    /**
     * The VAST's Tracking links, by event.
     */
    public VASTModel getTracker()
    {
        return vast_model;
    }

    public String getCreativeLayoutKeyword()
    {
        String keyword = vast_model.getLayoutKeyword();
        // A null or empty keyword becomes "default", so callers always get a non-empty keyword.
        return keyword == null || keyword.isEmpty() ? "default" : keyword;
    }

    public String getImageLink()
    {
        return image_link;
    }

    public String getVideoLink()
    {
        return video_link;
    }

    public String getPlayableLink()
    {
        return playable_link;
    }

    public String getClickThroughLink()
    {
        return vast_model.getClickThrough();
    }

    public String getClickThroughAlternativeLink()
    {
        return vast_model.getAlternativeClickThrough();
    }

    public String getClickThroughVideoLink()
    {
        // Null for every type but the video type, which lets VideoDefault's firstSet fall through
        // to the interstitial link.
        return ad_type == AdLoader.AD_TYPE_VIDEO ? vast_model.getClickThrough() : null;
    }

    public String getClickThroughVideoInterstitialLink()
    {
        return ad_type == AdLoader.AD_TYPE_VIDEO_INTERSTITIAL ? vast_model.getClickThrough() : null;
    }
}
