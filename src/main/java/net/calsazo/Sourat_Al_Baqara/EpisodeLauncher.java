package net.calsazo.Sourat_Al_Baqara;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the intent from the screen; Podcast31973 and Podcast31977 hand it to the interstitial as
 * the action that follows the ad.
 */
final class EpisodeLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    EpisodeLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
