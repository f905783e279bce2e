/*
 * Wraps an activity and an intent into a Runnable whose run() starts that intent, so the launch
 * can wait until another action finishes.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the intent from the screen; the podcast screens hand it to the interstitial as the action
 * that follows the ad.
 */
final class IntentLauncher implements Runnable {
    private final Activity activity;
    private final Intent intent;

    IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
