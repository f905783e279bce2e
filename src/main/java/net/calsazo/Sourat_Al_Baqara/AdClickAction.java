package net.calsazo.Sourat_Al_Baqara;

import android.content.Intent;

/**
 * Starts the intent from the screen; it is handed to the interstitial as the action that
 * follows the ad.
 */
final class AdClickAction implements Runnable {
    private final Podcast31975 activity;
    private final Intent intent;

    AdClickAction(Podcast31975 activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
