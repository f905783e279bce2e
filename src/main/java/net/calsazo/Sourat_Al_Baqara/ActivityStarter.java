package net.calsazo.Sourat_Al_Baqara;

import android.content.Intent;

/**
 * Starts the intent from the screen; Podcast31976 hands it to the interstitial as the action that
 * follows the ad.
 */
final class ActivityStarter implements Runnable {
    private final Podcast31976 activity;
    private final Intent intent;

    ActivityStarter(Podcast31976 activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
