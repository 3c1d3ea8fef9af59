/*
 * Plays the downloaded video of an ad and reports its opened, completed and closed events.
 * onCreate takes the layout, the event calls and the click's ad type from overridable methods, so
 * VideoInterstitialDefault replaces only those and keeps the same play, click and close path.
 * Completing the video sends an event but leaves the screen open until it is closed.
 */
package com.seltevel.ads.activity.video;

import android.os.Bundle;
import android.widget.VideoView;

import com.seltevel.R;
import com.seltevel.ads.activity.AdActivity;
import com.seltevel.ads.activityfactory.RewardedVideoFactory;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.events.EventDispatcher;

/**
 * The rewarded video screen. VideoInterstitialDefault is the same screen with its own layouts and
 * events.
 */
public class VideoDefault extends AdActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutID());

        VideoView video = (VideoView) findViewById(R.id.AdVideo);
        video.setVideoPath(ad_model.getVideoLink());
        video.setOnCompletionListener(player -> sendCompletedEvent());
        // AdModel returns the video link only for a video ad and the interstitial link only for a
        // video interstitial ad, so either type gets its VAST ClickThrough here; any other type
        // leaves the link null.
        final String link = firstSet(ad_model.getClickThroughVideoLink(), ad_model.getClickThroughVideoInterstitialLink());
        video.setOnClickListener(v -> onAdClick(link));
        findViewById(R.id.AdClose).setOnClickListener(v -> close());
        // Playback starts only after the completion and click listeners are in place.
        video.start();

        sendOpenedEvent();
    }

    protected int getLayoutID()
    {
        return RewardedVideoFactory.getLayoutID(this, ad_model);
    }

    @Override
    protected int getAdType()
    {
        return AdLoader.AD_TYPE_VIDEO;
    }

    protected void sendOpenedEvent()
    {
        EventDispatcher.videoOpened();
    }

    protected void sendCompletedEvent()
    {
        EventDispatcher.videoCompleted();
    }

    @Override
    protected void sendClosedEvent()
    {
        EventDispatcher.videoClosed();
    }
}
