/*
 * Read-only view of the cache keyed by track address, with a listener for status changes per
 * address.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * What a list needs to know about the cached tracks.
 */
public interface CacheSource
{
    int getProgress(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    boolean isDownloaded(String uri);

    interface StatusListener
    {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
