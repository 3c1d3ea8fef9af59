/*
 * Maps an ad model to the rewarded video screen: getActivityIntent builds the Intent that starts
 * VideoDefault with the model attached under "ad_model", and getLayoutID chooses which layout that
 * screen inflates. Both read the model's creative layout keyword, but only the layout choice
 * depends on it, together with whether Data.isTablet reports a tablet.
 */
package com.seltevel.ads.activityfactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.seltevel.R;
import com.seltevel.ads.activity.video.VideoDefault;
import com.seltevel.ads.models.AdModel;
import com.seltevel.tools.utils.Data;

public class RewardedVideoFactory {

    private static final String LAYOUT_KEYWORD_DEFAULT = "default";
    private static final String LAYOUT_KEYWORD_PINKV1 = "pinkv1";
    private static final String LAYOUT_KEYWORD_RAINBOWV1 = "rainbowv1";
    private static final String LAYOUT_KEYWORD_PURPLEV1 = "purplev1";
    private static final String LAYOUT_KEYWORD_GREENV1 = "greenv1";

    public static Intent getActivityIntent(Context context, AdModel adModel) {
        String keyword = adModel.getCreativeLayoutKeyword();
        Intent intent = null;
        switch (keyword) {
            default:
                intent = new Intent(context, VideoDefault.class);
                break;
        }
        // Only NEW_TASK is set, which allows the activity to be started from a Context that is not
        // an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent.putExtra("ad_model", adModel);
    }

    public static int getLayoutID(Activity activity, AdModel adModel) {
        String keyword = adModel.getCreativeLayoutKeyword();
        boolean isTablet = Data.isTablet(activity);
        // Keywords match exactly and case-sensitively, so "pinkv1" on a phone gives the phone
        // pinkv1 layout, while "PinkV1" or any unknown string falls to the default pair. A null
        // keyword throws NullPointerException.
        switch (keyword) {
            case LAYOUT_KEYWORD_PINKV1:
                if (isTablet) return R.layout.activity_rewarded_video_tablet_pinkv1;
                else return R.layout.activity_rewarded_video_phone_pinkv1;

            case LAYOUT_KEYWORD_RAINBOWV1:
                if (isTablet) return R.layout.activity_rewarded_video_tablet_rainbowv1;
                else return R.layout.activity_rewarded_video_phone_rainbowv1;

            case LAYOUT_KEYWORD_PURPLEV1:
                if (isTablet) return R.layout.activity_rewarded_video_tablet_purplev1;
                else return R.layout.activity_rewarded_video_phone_purplev1;

            case LAYOUT_KEYWORD_GREENV1:
                if (isTablet) return R.layout.activity_rewarded_video_tablet_greenv1;
                else return R.layout.activity_rewarded_video_phone_greenv1;

            default:
                if (isTablet) return R.layout.activity_rewarded_video_tablet_default;
                else return R.layout.activity_rewarded_video_phone_default;
        }
    }
}
