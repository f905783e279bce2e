/*
 * Turns the tags read for one AudioItem into the Podcast31977 screen's track-info fields and opens
 * dialog 2 with them. onTrackInfo clears the pending request and takes the title and description
 * from the item. It takes artist, album and year from the update, or blanks them when there is no
 * update.
 */
package net.calsazo.Sourat_Al_Baqara;

final class Podcast31977_TrackInfoCallback implements TrackInfoCallback {
    Podcast31977_TrackInfoCallback(final Podcast31977 podcast31977, final AudioItem audioItem) {
        podcast = podcast31977;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfoUpdate) {
        // Dialog 3 is removed before the values are rebuilt and dialog 2 is shown.
        podcast.removeDialog(3);
        // The request is cleared before any field is written, so the screen no longer counts this
        // track as pending while the dialog is built.
        podcast.clearTrackInfoRequest();
        // Use update, if available
        podcast.trackInfoTitle = item.title;
        // Without an update, artist, album and year are blanked rather than kept. Title and
        // description always come from the item.
        if (trackInfoUpdate != null) {
            podcast.trackInfoArtist = trackInfoUpdate.artist;
            podcast.trackInfoAlbum = trackInfoUpdate.album;
            podcast.trackInfoYear = trackInfoUpdate.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Tags read from a file carry no stream status, so the Shoutcast line is always blank on
        // this path.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        // The flag is set before showDialog is called, so it is already true while dialog 2 is
        // being created.
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast31977 podcast;
    private final AudioItem item;
}
