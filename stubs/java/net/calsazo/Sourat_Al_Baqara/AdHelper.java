/*
 * Every call returns without showing an ad, and a null follow-up action is skipped.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network helper: ads are not rebuilt here. It shows no ad, leaves the
 * banner slot empty and runs an interstitial's follow-up action at once.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Leaves the banner slot empty. */
    public static void loadAd(final Activity activity, final LinearLayout adLayout) {
    }

    /** Nothing to reload: no ad is shown. */
    public static void reset() {
    }

    /** Runs the action that would follow the interstitial, with no ad in between. */
    public static void showInterstitial(final Activity activity, final Runnable afterAd) {
        if (afterAd != null) {
            afterAd.run();
        }
    }

    public static void onActivityStop(final Activity activity) {
    }
}
