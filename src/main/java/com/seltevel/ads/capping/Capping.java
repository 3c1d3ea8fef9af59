/*
 * Keeps three sets for each ad type: creative ids, campaign ids and bundle ids, each kept in the
 * order it was added. It turns each set into a query parameter. add and getParameter are static
 * synchronized, so they share the class lock and a set is never read while it is being written. A
 * duplicate value is dropped by its set, and nothing here removes values, so the sets only grow
 * for the life of the process.
 */
package com.seltevel.ads.capping;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Remembers, per ad type, the creatives, campaigns and games of the ads loaded so far, so that the
 * next request for that type can name them.
 */
public class Capping
{
    private static final Map<Integer, Set<String>> creatives = new HashMap<Integer, Set<String>>();
    private static final Map<Integer, Set<String>> campaigns = new HashMap<Integer, Set<String>>();
    private static final Map<Integer, Set<String>> games = new HashMap<Integer, Set<String>>();

    /**
     * The ids are stored as strings, so all three kinds share the same add and join code.
     */
    public static void addCreative(int creative_id, int ad_type)
    {
        add(creatives, ad_type, String.valueOf(creative_id));
    }

    public static void addCampaign(int campaign_id, int ad_type)
    {
        add(campaigns, ad_type, String.valueOf(campaign_id));
    }

    public static void addGame(String bundle_id, int ad_type)
    {
        add(games, ad_type, bundle_id);
    }

    public static String getCreativeList(int ad_type)
    {
        return getParameter(creatives, ad_type, "capped_creative_ids");
    }

    public static String getCampaignList(int ad_type)
    {
        return getParameter(campaigns, ad_type, "capped_campaign_ids");
    }

    public static String getGameList(int ad_type)
    {
        return getParameter(games, ad_type, "capped_bundle_ids");
    }

    private static synchronized void add(Map<Integer, Set<String>> lists, int ad_type, String value)
    {
        // The first value for a type creates its set.
        if (!lists.containsKey(ad_type))
            lists.put(ad_type, new LinkedHashSet<String>());
        lists.get(ad_type).add(value);
    }

    /**
     * "" for an empty list, else "&name=a;b".
     */
    private static synchronized String getParameter(Map<Integer, Set<String>> lists, int ad_type, String name)
    {
        Set<String> values = lists.get(ad_type);
        if (values == null || values.isEmpty())
            return "";
        // For example, creatives 12 and then 7 for a type give "&capped_creative_ids=12;7", in the
        // order they were added.
        return "&" + name + "=" + String.join(";", values);
    }
}
