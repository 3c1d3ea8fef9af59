/*
 * Resolves the static interstitial ad screen: getActivityIntent builds an Intent for StaticDefault
 * that carries the model as the "ad_model" extra. getLayoutID turns a creative layout keyword plus
 * the device's tablet status into one of ten layout resource IDs. The layout lookup also accepts a
 * bare keyword, so callers without an AdModel can still pick a layout.
 */
package com.seltevel.ads.activityfactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.seltevel.R;
import com.seltevel.ads.activity.interstitial.StaticDefault;
import com.seltevel.ads.models.AdModel;
import com.seltevel.tools.utils.Data;

public class StaticFactory {

    private static final String LAYOUT_KEYWORD_DEFAULT = "default";
    private static final String LAYOUT_KEYWORD_PINKV1 = "pinkv1";
    private static final String LAYOUT_KEYWORD_RAINBOWV1 = "rainbowv1";
    private static final String LAYOUT_KEYWORD_PURPLEV1 = "purplev1";
    private static final String LAYOUT_KEYWORD_GREENV1 = "greenv1";

    public static Intent getActivityIntent(Context context, AdModel adModel) {
        String keyword = adModel.getCreativeLayoutKeyword();
        Intent intent = null;
        // There is only a default branch, so every keyword, including unlisted ones, launches
        // StaticDefault. A null keyword still throws NullPointerException from the String switch.
        switch (keyword) {
            default:
                intent = new Intent(context, StaticDefault.class);
                break;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent.putExtra("ad_model", adModel);
    }

    public static int getLayoutID(Activity activity, AdModel adModel) {
        // Delegates so that both overloads share one keyword-to-layout table.
        return getLayoutID(activity, adModel.getCreativeLayoutKeyword());
    }
    public static int getLayoutID(Activity activity, String keyword) {
        boolean isTablet = Data.isTablet(activity);
        switch (keyword) {
            case LAYOUT_KEYWORD_PINKV1:
                if (isTablet) return R.layout.activity_interstitial_tablet_pinkv1;
                else return R.layout.activity_interstitial_phone_pinkv1;

            case LAYOUT_KEYWORD_RAINBOWV1:
                if (isTablet) return R.layout.activity_interstitial_tablet_rainbowv1;
                else return R.layout.activity_interstitial_phone_rainbowv1;

            case LAYOUT_KEYWORD_PURPLEV1:
                if (isTablet) return R.layout.activity_interstitial_tablet_purplev1;
                else return R.layout.activity_interstitial_phone_purplev1;

            case LAYOUT_KEYWORD_GREENV1:
                if (isTablet) return R.layout.activity_interstitial_tablet_greenv1;
                else return R.layout.activity_interstitial_phone_greenv1;

            // Reached for "default" and for any keyword not matched exactly above; for example,
            // "greenV1" on a tablet returns the tablet default layout.
            default:
                if (isTablet) return R.layout.activity_interstitial_tablet_default;
                else return R.layout.activity_interstitial_phone_default;
        }
    }
}
