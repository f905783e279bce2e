/*
 * Takes a cache file name, an address and a file path from the intent, marks that address as
 * downloaded to that path in the named cache, writes the cache back and broadcasts how it ended.
 * The map comes from AudioCacheService when that service holds one for the file; otherwise a new
 * map is read from the file. A fresh cancel token is stored in cancelToken before any reading or
 * writing, and it is checked again after the load and after the save.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has selected:
 * SET_DOWNLOADED marks the address KEY as downloaded to PATH in the file AUDIO_CACHE_FILENAME and
 * saves that file. The outcome is broadcast locally as SAVED, CANCELLED or ERROR with the
 * request's extras (CacheFileService).
 */
public class AudioCacheUpdater extends CacheFileService
{
    private static final String ACTION_SET_DOWNLOADED = "net.calsazo.Sourat_Al_Baqara.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String ACTION_SAVED = "net.calsazo.Sourat_Al_Baqara.AudioCacheUpdater.broadcast.SAVED";
    private static final String ACTION_CANCELLED = "net.calsazo.Sourat_Al_Baqara.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "net.calsazo.Sourat_Al_Baqara.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "net.calsazo.Sourat_Al_Baqara.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "net.calsazo.Sourat_Al_Baqara.extra.KEY";
    private static final String EXTRA_PATH = "net.calsazo.Sourat_Al_Baqara.extra.PATH";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is ignored, and no broadcast is sent for it.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;

        final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // All three extras must be present and non-empty. If one is missing, the request ends with
        // an ERROR broadcast and no cache is read or written.
        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0)
        {
            broadcast(ACTION_ERROR, intent);
            return;
        }

        // Each request gets its own token, which is stored in cancelToken before the load and the
        // save that are handed it.
        final Cancellable token = new CancelFlag();
        cancelToken = token;
        try
        {
            // The map in memory if the service holds one for that file, else the file itself; a
            // file not written yet starts empty.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null)
            {
                // A new map is used only when the service holds none for fileName. Its size comes
                // from AudioCacheService.defaultCacheSize().
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try
                {
                    cache.load(this, fileName, token);
                }
                catch (FileNotFoundException e)
                {
                }
            }

            // A cancel during the load skips the edit and the save, and the request is reported as
            // CANCELLED.
            if (!token.isCancelled())
            {
                // The path, the saved flag and the DOWNLOADED status are all set on the same key
                // before the whole map is written to fileName.
                cache.setTempPath(key, path);
                cache.setSaved(key, true);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                cache.save(this, fileName, token);
            }

            // The token is read again here, so a cancel that arrives during the save also reports
            // CANCELLED.
            broadcast(token.isCancelled() ? ACTION_CANCELLED : ACTION_SAVED, intent);
        }
        catch (IOException e)
        {
            // Reached by an IOException from the save, or from the load when the file exists; both
            // end with an ERROR broadcast carrying the request's extras.
            e.printStackTrace();
            broadcast(ACTION_ERROR, intent);
        }
    }
}
