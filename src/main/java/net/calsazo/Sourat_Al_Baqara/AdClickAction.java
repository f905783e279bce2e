package net.calsazo.Sourat_Al_Baqara;

import android.content.Intent;

/**
 * Opens the episode screen once the interstitial before it is done.
 */
final class AdClickAction implements Runnable {
    final Podcast31975 activity;
    final Intent intent;

    AdClickAction(Podcast31975 activity, Intent intent)
    {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run()
    {
        activity.startActivity(intent);
    }
}
