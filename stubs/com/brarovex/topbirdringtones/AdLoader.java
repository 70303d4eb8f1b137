package com.brarovex.topbirdringtones;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stands in for the ad service's banner loader. Ads are not rebuilt: load leaves the banner area
 * empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void load(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
