package com.ixlerel.dev354025.app687698;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not part of this build: loading leaves the ad layout
 * empty and refreshing does nothing, so the screens run without ads.
 */
public class AdLoader {
    public static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.AdPlacement placement) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    public static void refresh() {
    }
}
