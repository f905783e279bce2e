/*
 * Runnable bound to one Podcast31976 and one AudioItem that finishes a lookup with no metadata:
 * the DIALOG_GETTING_TRACK_INFO dialog goes away, the request is cleared, and DIALOG_TRACK_INFO
 * opens.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * Shows the same dialog without fetched metadata. Only title and description come from the item,
 * and the rest is blank.
 */
final class Podcast31976_EmptyTrackInfoRunnable
    implements Runnable
{

    final Podcast31976 podcast;
    final AudioItem item;

    @Override
    public final void run()
    {
        podcast.removeDialog(Podcast31976.DIALOG_GETTING_TRACK_INFO);
        podcast.clearTrackInfoRequest();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        // Raised before showDialog so the flag already holds while the dialog is prepared.
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast31976.DIALOG_TRACK_INFO);
    }

    /**
     * Both references are final and set only here.
     */
    Podcast31976_EmptyTrackInfoRunnable(Podcast31976 podcast31976, AudioItem audioitem)
    {
        podcast = podcast31976;
        item = audioitem;
    }
}
