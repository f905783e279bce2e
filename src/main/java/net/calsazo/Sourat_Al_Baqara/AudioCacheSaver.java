/*
 * Saves the cache index that AudioCacheService holds under the requested file name, as one intent
 * at a time of a CacheFileService. The service first looks the map up by file name. It then hands
 * a fresh cancel token to AudioCacheMap.save and reports the outcome with broadcast.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache index that AudioCacheService published under a file name (getCache) to that
 * file. The outcome is broadcast locally as SAVED, CANCELLED or ERROR with the request's extras
 * (CacheFileService).
 */
public class AudioCacheSaver extends CacheFileService
{
    private static final String ACTION_SAVED = "net.calsazo.Sourat_Al_Baqara.AudioCacheSaver.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "net.calsazo.Sourat_Al_Baqara.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "net.calsazo.Sourat_Al_Baqara.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.calsazo.Sourat_Al_Baqara.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // If no map is held under that name, the result is ERROR and no file is written.
        if (cache == null)
        {
            broadcast(ACTION_ERROR, intent);
            return;
        }

        final Cancellable token = new CancelFlag();
        // The token is stored in the inherited cancelToken field before save starts, for the whole
        // save.
        cancelToken = token;
        try
        {
            cache.save(this, fileName, token);
            // save returns normally when cancelled, so the token is checked afterwards to choose
            // between CANCELLED and SAVED.
            broadcast(token.isCancelled() ? ACTION_CANCELLED : ACTION_SAVED, intent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcast(ACTION_ERROR, intent);
        }
    }
}
