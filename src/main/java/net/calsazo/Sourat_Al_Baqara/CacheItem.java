/*
 * Holds the index state of one cached track address: its status, its file name, the stored
 * playback position and whether the download is kept; EMPTY is returned for addresses the cache
 * does not know.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * One entry of the audio cache index: what is known about one track address.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * A new item starts as NONE, the same status the shared empty item reports.
     */
    CacheStatus status = CacheStatus.NONE;

    /**
     * The name of the downloaded file inside the cache directory, "" when there is none.
     */
    String fileName = "";

    /**
     * The playback position in milliseconds, -1 when none is stored.
     */
    int progress = -1;

    /**
     * The download finished and its file is kept.
     */
    boolean saved;

    /**
     * The item of an address the cache does not know. It is shared and must not be changed.
     */
    static CacheItem empty()
    {
        return EMPTY;
    }
}
