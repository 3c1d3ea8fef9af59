package com.seltevel.ads.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.seltevel.ads.models.AdModel;
import com.seltevel.events.EventDispatcher;
import com.seltevel.tools.providers.SelteVelContentProvider;
import com.seltevel.tools.utils.Data;
import com.seltevel.tools.utils.Logger;

/**
 * What the ad screens share: the "ad_model" extra, the click on the ad and the close.
 */
public abstract class AdActivity extends Activity
{
    protected AdModel ad_model;

    /**
     * The ad type that the screen reports its click as.
     */
    protected abstract int getAdType();

    protected abstract void sendClosedEvent();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ad_model = (AdModel) getIntent().getSerializableExtra("ad_model");
    }

    @Override
    public void onBackPressed()
    {
        close();
    }

    protected void close()
    {
        sendClosedEvent();
        finish();
    }

    protected static String firstSet(String link, String other_link)
    {
        return link != null && !link.isEmpty() ? link : other_link;
    }

    /**
     * Opens the click link and stores the click in this app's tutoAdsClicks table, where the
     * advertised game finds it when it tracks its install.
     */
    protected void onAdClick(String link)
    {
        EventDispatcher.sendAdClickEvent(getAdType());

        ContentValues click = new ContentValues();
        click.put(SelteVelContentProvider.TABLE_TUTO_ADS_CLICKS_ROW_BUNDLE_ID, ad_model.getVastModel().getBundleId());
        click.put(SelteVelContentProvider.TABLE_TUTO_ADS_CLICKS_ROW_PRODUCTION_APP_ID, Data.getProductionID());
        click.put(SelteVelContentProvider.TABLE_TUTO_ADS_CLICKS_ROW_REFERRER, link);
        click.put(SelteVelContentProvider.TABLE_TUTO_ADS_CLICKS_ROW_TIMESTAMP, System.currentTimeMillis() / 1000);
        getContentResolver().insert(Uri.parse("content://" + getPackageName() + ".SelteVelProvider/"
                + SelteVelContentProvider.TABLE_NAME_TUTO_ADS_CLICKS), click);

        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e)
        {
            Logger.d("TutoAds", "AdActivity: No app opens " + link);
        }
    }
}
