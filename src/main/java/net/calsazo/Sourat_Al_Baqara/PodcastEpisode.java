/*
 * Base class for a podcast list's episode screen. A subclass passes its list class and title
 * resource and supplies the playlist. onCreate reads the track index from the launching intent and
 * fills in the title, date and description, or finishes at once when the index finds no item. The
 * list class becomes the only parent for up navigation, and the title string is reported for
 * analytics.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Episode screen of a podcast list: shows the track at the TRACK_INDEX extra of the playlist held by
 * the list's playlist manager, which the list screen sets before starting this one. Up leads back
 * to the list.
 */
public abstract class PodcastEpisode extends AndromoActivity {
    private final Class<?> listClass;
    private final int titleRes;

    protected PodcastEpisode(Class<?> listClass, int titleRes) {
        this.listClass = listClass;
        this.titleRes = titleRes;
    }

    /** The playlist that the list screen handed to its manager. */
    protected abstract Playlist getPlaylist();

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_episode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Playlist playlist = getPlaylist();
        // When the intent has no TRACK_INDEX extra, -1 is passed to getItem. Any index that yields
        // no item, and a null playlist, both end in the finish below.
        final AudioItem item = playlist != null ? playlist.getItem(getIntent().getIntExtra("TRACK_INDEX", -1)) : null;
        // Nothing to show without the playlist or the track.
        if (item == null) {
            // The return matters: finish alone would still let the view lookups below run against
            // a null item.
            finish();
            return;
        }
        ((TextView) findViewById(R.id.episode_title)).setText(
                item.title != null && item.title.length() > 0 ? item.title : getString(R.string.track_has_no_title));
        // The date as the list rows show it.
        ((TextView) findViewById(R.id.episode_date)).setText(PlaylistAdapter.formatDate(this, item.year));
        ((TextView) findViewById(R.id.episode_description)).setText(item.description);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title is resolved from the resource on each call, so it follows the current locale.
        return getString(titleRes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The list class this screen was built with is the single parent, so up always returns to
        // that list.
        return new String[] {listClass.getName()};
    }
}
