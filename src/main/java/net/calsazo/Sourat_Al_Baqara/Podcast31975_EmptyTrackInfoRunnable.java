/*
 * Fills Podcast31975's track-info fields for a captured AudioItem when no metadata is available,
 * removing DIALOG_GET_TRACK_INFO and then showing DIALOG_TRACK_INFO. Artist, album, year and
 * stream fields are set to empty strings rather than null.
 */
package net.calsazo.Sourat_Al_Baqara;

final class Podcast31975_EmptyTrackInfoRunnable implements Runnable {
    /**
     * Owner whose fields and dialogs run updates; fixed at construction.
     */
    final Podcast31975 podcast;
    final AudioItem item;

    Podcast31975_EmptyTrackInfoRunnable(Podcast31975 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same display as the callback path, but with no track metadata. Only the item's title and
        // description are shown.
        podcast.removeDialog(Podcast31975.DIALOG_GET_TRACK_INFO);
        podcast.clearTrackInfoRequest();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast31975.DIALOG_TRACK_INFO);
    }
}
