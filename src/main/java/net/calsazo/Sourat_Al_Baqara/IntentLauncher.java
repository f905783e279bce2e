package net.calsazo.Sourat_Al_Baqara;

import android.content.Intent;

/**
 * Starts the intent from the screen; Podcast31972 hands it to the interstitial as the action that
 * follows the ad.
 */
final class IntentLauncher implements Runnable {
    private final Podcast31972 activity;
    private final Intent intent;

    IntentLauncher(Podcast31972 activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
