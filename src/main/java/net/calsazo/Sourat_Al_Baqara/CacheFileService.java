/*
 * Base for IntentServices that write a cache file. Each start request first puts the service in
 * the foreground with a sync notification, and then IntentService queues the intent for its worker
 * thread. A subclass stores a token in cancelToken while it writes, so onDestroy can cancel the
 * running write. It reports the outcome through broadcast(), which needs onCreate to have run
 * first.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What AudioCacheSaver and AudioCacheUpdater share: both write a cache file on a worker thread,
 * are started with startForegroundService, so they go to the foreground at once, cancel the write
 * in progress when destroyed, and broadcast the outcome locally with the request's extras.
 */
public abstract class CacheFileService extends IntentService
{
    // the channel AudioCacheService creates
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * A fresh token per request, so a cancel affects only the write now running.
     */
    protected volatile Cancellable cancelToken;
    private LocalBroadcastManager broadcastManager;

    protected CacheFileService(String name)
    {
        super(name);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // Runs before super.onStartCommand queues the intent, so the service is in the foreground
        // before any work starts; every request uses the same notification id, so each start
        // replaces the notification instead of adding one.
        startForeground(R.id.audio_cache_notification, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // cancelToken is volatile because the worker thread sets it and onDestroy reads it on the
        // main thread.
        if (cancelToken != null)
            cancelToken.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    protected void broadcast(String action, Intent request)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all extras of the request, so a receiver can tell which request the result
        // belongs to.
        broadcastIntent.putExtras(request);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
