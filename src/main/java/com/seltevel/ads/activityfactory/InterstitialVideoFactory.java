/*
 * Builds the launch Intent for an interstitial video ad and picks the layout resource that screen
 * inflates, both keyed by the ad model's creative layout keyword. getActivityIntent always targets
 * VideoInterstitialDefault and packs the model under the "ad_model" extra, so the started activity
 * can read the same model back and hand it to getLayoutID. getLayoutID combines the keyword with a
 * tablet-or-phone check and returns one of ten layout IDs.
 */
package com.seltevel.ads.activityfactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.seltevel.R;
import com.seltevel.ads.activity.videointerstitial.VideoInterstitialDefault;
import com.seltevel.ads.models.AdModel;
import com.seltevel.tools.utils.Data;

public class InterstitialVideoFactory {

    private static final String LAYOUT_KEYWORD_DEFAULT = "default";
    private static final String LAYOUT_KEYWORD_PINKV1 = "pinkv1";
    private static final String LAYOUT_KEYWORD_RAINBOWV1 = "rainbowv1";
    private static final String LAYOUT_KEYWORD_PURPLEV1 = "purplev1";
    private static final String LAYOUT_KEYWORD_GREENV1 = "greenv1";

    public static Intent getActivityIntent(Context context, AdModel adModel) {
        String keyword = adModel.getCreativeLayoutKeyword();
        Intent intent = null;
        // Switching on a String calls hashCode on it, so a null keyword throws
        // NullPointerException here. Because there is only a default branch, every keyword yields
        // the same activity.
        switch (keyword) {
            default:
                intent = new Intent(context, VideoInterstitialDefault.class);
                break;
        }
        // NEW_TASK lets a non-Activity Context start the screen, and CLEAR_TOP drops any
        // activities above an existing instance of it in the task.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        return intent.putExtra("ad_model", adModel);
    }

    public static int getLayoutID(Activity activity, AdModel adModel) {
        String keyword = adModel.getCreativeLayoutKeyword();
        boolean isTablet = Data.isTablet(activity);
        switch (keyword) {
            case LAYOUT_KEYWORD_PINKV1:
                if (isTablet) return R.layout.activity_interstitial_video_tablet_pinkv1;
                else return R.layout.activity_interstitial_video_phone_pinkv1;

            case LAYOUT_KEYWORD_RAINBOWV1:
                if (isTablet) return R.layout.activity_interstitial_video_tablet_rainbowv1;
                else return R.layout.activity_interstitial_video_phone_rainbowv1;

            case LAYOUT_KEYWORD_PURPLEV1:
                if (isTablet) return R.layout.activity_interstitial_video_tablet_purplev1;
                else return R.layout.activity_interstitial_video_phone_purplev1;

            case LAYOUT_KEYWORD_GREENV1:
                if (isTablet) return R.layout.activity_interstitial_video_tablet_greenv1;
                else return R.layout.activity_interstitial_video_phone_greenv1;

            default:
                if (isTablet) return R.layout.activity_interstitial_video_tablet_default;
                else return R.layout.activity_interstitial_video_phone_default;
        }
    }
}
