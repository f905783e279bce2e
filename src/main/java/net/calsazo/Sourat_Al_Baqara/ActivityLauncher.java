package net.calsazo.Sourat_Al_Baqara;

import android.content.Intent;

/**
 * Starts the episode screen once the interstitial is done (AdHelper.showInterstitial).
 */
final class ActivityLauncher
implements Runnable {
    private final Podcast31974 activity;
    private final Intent intent;

    ActivityLauncher(Podcast31974 activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        this.activity.startActivity(this.intent);
    }
}
