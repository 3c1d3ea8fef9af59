/*
 * Shows a cached static ad: the image that AdModel downloaded into the cache folder fills the ad
 * view, a tap opens the click link through AdActivity.onAdClick, and the close button or the back
 * key ends the screen with the static closed event. The opened event is sent only after the views
 * are set up.
 */
package com.seltevel.ads.activity.interstitial;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.seltevel.R;
import com.seltevel.ads.activity.AdActivity;
import com.seltevel.ads.activityfactory.StaticFactory;
import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.events.EventDispatcher;

public class StaticDefault extends AdActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(StaticFactory.getLayoutID(this, ad_model));

        ImageView image = (ImageView) findViewById(R.id.AdImage);
        image.setImageBitmap(BitmapFactory.decodeFile(ad_model.getImageLink()));
        // The VAST ClickThrough, or the alternative_click extension when the ClickThrough is null
        // or empty.
        final String link = firstSet(ad_model.getClickThroughLink(), ad_model.getClickThroughAlternativeLink());
        image.setOnClickListener(v -> onAdClick(link));
        findViewById(R.id.AdClose).setOnClickListener(v -> close());

        EventDispatcher.staticOpened();
    }

    @Override
    protected int getAdType()
    {
        return AdLoader.AD_TYPE_STATIC;
    }

    @Override
    protected void sendClosedEvent()
    {
        EventDispatcher.staticClosed();
    }
}
