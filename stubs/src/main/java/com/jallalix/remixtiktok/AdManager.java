package com.jallalix.remixtiktok;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad, so the screens' ad layout stays empty and hidden.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * No ad is loaded, so there is no state to reset.
     */
    public static void resetAdState() {
    }
}
