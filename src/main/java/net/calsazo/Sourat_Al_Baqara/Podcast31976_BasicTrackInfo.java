package net.calsazo.Sourat_Al_Baqara;

/**
 * Shows the same dialog without fetched metadata. Only title and description come from the item,
 * and the rest is blank.
 */
final class Podcast31976_BasicTrackInfo
    implements Runnable
{

    final Podcast31976 podcast;
    final AudioItem item;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfoRequest();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    Podcast31976_BasicTrackInfo(Podcast31976 podcast31976, AudioItem audioitem)
    {
        podcast = podcast31976;
        item = audioitem;
    }
}
