/*
 * Makes the rewarded video screen into the video interstitial screen by overriding its layout
 * lookup, ad type and events. VideoDefault.onCreate calls these overrides, so play, click and
 * close behave as they do there.
 */
package com.seltevel.ads.activity.videointerstitial;

import com.seltevel.ads.activity.video.VideoDefault;
import com.seltevel.ads.activityfactory.InterstitialVideoFactory;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.events.EventDispatcher;

public class VideoInterstitialDefault extends VideoDefault
{
    @Override
    protected int getLayoutID()
    {
        return InterstitialVideoFactory.getLayoutID(this, ad_model);
    }

    @Override
    protected int getAdType()
    {
        // AdActivity.onAdClick reports the click under this type.
        return AdLoader.AD_TYPE_VIDEO_INTERSTITIAL;
    }

    @Override
    protected void sendOpenedEvent()
    {
        EventDispatcher.videoInterstitialOpened();
    }

    @Override
    protected void sendCompletedEvent()
    {
        EventDispatcher.videoInterstitialCompleted();
    }

    @Override
    protected void sendClosedEvent()
    {
        EventDispatcher.videoInterstitialClosed();
    }
}
