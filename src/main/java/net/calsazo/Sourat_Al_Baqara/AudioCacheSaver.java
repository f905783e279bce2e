package net.calsazo.Sourat_Al_Baqara;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index that AudioCacheService published under a file name (getCache) to that
 * file. Started with startForegroundService, so it goes to the foreground at once. The outcome is
 * broadcast locally as SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String ACTION_SAVED = "net.calsazo.Sourat_Al_Baqara.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "net.calsazo.Sourat_Al_Baqara.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "net.calsazo.Sourat_Al_Baqara.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.calsazo.Sourat_Al_Baqara.extra.FILENAME";

    // the channel AudioCacheService creates
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private volatile Cancellable cancelToken;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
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
        startForeground(R.id.audio_cache_notification, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        if (cancelToken != null)
            cancelToken.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache == null)
        {
            broadcast(ACTION_ERROR, intent);
            return;
        }

        // A fresh token per request, so a cancel affects only the save now running.
        final Cancellable token = new CancelFlag();
        cancelToken = token;
        try
        {
            cache.save(this, fileName, token);
            broadcast(token.isCancelled() ? ACTION_CANCELLED : ACTION_SAVED, intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcast(ACTION_ERROR, intent);
        }
    }

    private void broadcast(String action, Intent request)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
