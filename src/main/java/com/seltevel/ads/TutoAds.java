package com.seltevel.ads;

import android.content.Context;
import android.content.Intent;

import com.seltevel.ads.activityfactory.InterstitialVideoFactory;
import com.seltevel.ads.activityfactory.RewardedVideoFactory;
import com.seltevel.ads.activityfactory.StaticFactory;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.ads.models.AdModel;
import com.seltevel.events.EventDispatcher;
import com.seltevel.tools.utils.Data;

/**
 * The start of the ad side, called by the game.
 */
public class TutoAds
{
    public static boolean initialized = false;

    /**
     * Must be called on a thread with a looper, as AdLoader.init must.
     */
    public static void init(Context context, String production_id, String platform_name)
    {
        Data.init(production_id, platform_name);
        AdLoader.init(context);
        initialized = true;
    }

    /**
     * Opens the screen of a cached static, video or video interstitial ad, or sends that type's
     * error event when none is cached.
     */
    public static void showAd(Context context, int ad_type)
    {
        boolean shown_type = ad_type == AdLoader.AD_TYPE_STATIC || ad_type == AdLoader.AD_TYPE_VIDEO
                || ad_type == AdLoader.AD_TYPE_VIDEO_INTERSTITIAL;
        AdModel ad_model = shown_type ? AdLoader.getAdModel(ad_type) : null;
        if (ad_model == null)
        {
            EventDispatcher.sendErrorEvent(ad_type, "No ad to show");
            return;
        }

        Intent intent;
        if (ad_type == AdLoader.AD_TYPE_STATIC)
            intent = StaticFactory.getActivityIntent(context, ad_model);
        else if (ad_type == AdLoader.AD_TYPE_VIDEO)
            intent = RewardedVideoFactory.getActivityIntent(context, ad_model);
        else
            intent = InterstitialVideoFactory.getActivityIntent(context, ad_model);
        context.startActivity(intent);
    }
}
