package com.seltevel.ads.models.vast;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What VASTParser read from one VAST response. The file links are remote; AdModel downloads them.
 */
public class VASTModel implements Serializable
{
    boolean filled;
    int creative_id;
    int campaign_id;
    String bundle_id;
    String layout_keyword;
    String click_through;
    String alternative_click_through;
    String playable_link;
    // By size label ("small", "large", "original"), in the order of the VAST.
    final Map<String, String> image_links = new LinkedHashMap<String, String>();
    final Map<String, String> video_links = new LinkedHashMap<String, String>();
    // By the Tracking element's event.
    final Map<String, String> event_links = new LinkedHashMap<String, String>();

    /**
     * False for a VAST with no ad in it: the server had none to give.
     */
    public boolean adFilled()
    {
        return filled;
    }

    public int getCreativeId()
    {
        return creative_id;
    }

    public int getCampaignId()
    {
        return campaign_id;
    }

    public String getBundleId()
    {
        return bundle_id;
    }

    public String getLayoutKeyword()
    {
        return layout_keyword;
    }

    public String getClickThrough()
    {
        return click_through;
    }

    public String getAlternativeClickThrough()
    {
        return alternative_click_through;
    }

    public String getPlayableLink()
    {
        return playable_link;
    }

    public String getImageLink(String size_label)
    {
        return getLink(image_links, size_label);
    }

    public String getVideoLink(String size_label)
    {
        return getLink(video_links, size_label);
    }

    public String getEventLink(String event)
    {
        return event_links.get(event);
    }

    /**
     * The file of that size label, else the first one there is.
     */
    private static String getLink(Map<String, String> links, String size_label)
    {
        if (links.containsKey(size_label))
            return links.get(size_label);
        return links.isEmpty() ? null : links.values().iterator().next();
    }
}
