/*
 * Fills the podcast's track-info fields from one audio item's title and description, blanking
 * artist, album, year and shoutcast, then closes dialog 3 and opens dialog 2.
 */
package net.calsazo.Sourat_Al_Baqara;

final class Podcast31977_EmptyTrackInfoRunnable implements Runnable {
    Podcast31977_EmptyTrackInfoRunnable(final Podcast31977 podcast31977, final AudioItem audioItem) {
        this.podcast = podcast31977;
        item = audioItem;

    }

    @Override
    public final void run() {
        // Fallback that shows only the item's own title and description.
        podcast.removeDialog(3);
        // Show what we have from the playlist
        podcast.clearTrackInfoRequest();
        podcast.trackInfoTitle = item.title;
        // Blank strings overwrite any earlier values, so details from a previously shown track
        // never carry over.
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        // The flag is set before showDialog(2) is called.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast31977 podcast;
    private final AudioItem item;
}
