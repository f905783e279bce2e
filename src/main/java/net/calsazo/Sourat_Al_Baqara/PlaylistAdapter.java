/*
 * Adds two optional parts to each row of the shared audio list: the episode date in a short locale
 * form, and a short label for the track's download state. onBindViewHolder lets the superclass
 * bind first, then fills whichever of the date and status views the row layout provides, using
 * formatDate and describeStatus for the texts. The cache source can be swapped at any time with
 * setCacheSource, which redraws every row; while it is null no status line appears.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * The podcast screens' list: the rows of AudioListAdapter plus each episode's date (row_date)
 * and its download state from the cache (row_status).
 */
public class PlaylistAdapter extends AudioListAdapter {

    /** Implemented by the screens; no methods (taps and menus go through AudioListAdapter's listeners). */
    public interface ItemActionListener {
    }

    /** Implemented by the screens; no methods. */
    public interface ExpandListener {
    }

    /**
     * Read on every bind. It may be null from the constructor or from setCacheSource, and
     * describeStatus is only called while it is set.
     */
    private CacheSource cacheSource;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, CacheSource cacheSource,
            int rowLayoutRes) {
        super(context, itemClickListener, contextMenuListener, playlist, rowLayoutRes);
        this.cacheSource = cacheSource;
    }

    /** The cache to read download states from; null (the cache service is unbound) shows none. */
    public void setCacheSource(CacheSource cacheSource) {
        this.cacheSource = cacheSource;
        // Every row is rebound, so status lines appear or vanish at once for the new source.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The superclass fills the common row fields first, and this method only adds the date and
        // the status on top.
        super.onBindViewHolder(holder, position);
        final AudioItem item = getItem(position);
        // Row layouts without a date or status view leave these holder fields null, and that part
        // is simply skipped.
        if (holder.date != null) {
            setTextOrHide(holder.date, item != null ? formatDate(context, item.year) : null);
        }
        if (holder.status != null) {
            String status = null;
            if (item != null && cacheSource != null) {
                status = describeStatus(item.uri);
            }
            setTextOrHide(holder.status, status);
        }
    }

    /**
     * The date text in short locale form, as the list rows and the episode screens show it; text
     * DateParser cannot read is shown as given.
     */
    static String formatDate(Context context, String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        final Date date = DateParser.parse(text);
        // DateParser answers the epoch for text it cannot read.
        if (date.getTime() == 0) {
            return text;
        }
        // A readable date is shown with the date part only and abbreviated names, never with a
        // time of day.
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }

    /** The row's status line for a track's cache state; null when there is nothing to show. */
    private String describeStatus(String uri) {
        final CacheItem.CacheStatus status = cacheSource.getStatus(uri);
        if (status == null) {
            return null;
        }
        // A null status was already turned away above, so the switch never sees null; statuses
        // without a case, such as NONE, fall to default and show nothing.
        switch (status) {
            case QUEUED:
                return context.getString(R.string.cache_status_queued);
            case DOWNLOADING:
                return context.getString(R.string.status_downloading);
            case DOWNLOADED:
            case READY:
                // A deleted download stays READY.
                return cacheSource.isDownloaded(uri) ? context.getString(R.string.cache_status_downloaded) : null;
            case PLAYING:
                return context.getString(R.string.cache_status_playing);
            case STREAMING:
                return context.getString(R.string.cache_status_streaming);
            case PAUSED:
                return context.getString(R.string.cache_status_paused);
            case CANCELLED:
                return context.getString(R.string.cache_status_cancelled);
            case ERROR:
                return context.getString(R.string.cache_status_error);
            default:
                return null;
        }
    }
}
