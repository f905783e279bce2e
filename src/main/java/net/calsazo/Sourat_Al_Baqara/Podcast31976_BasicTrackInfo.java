package net.calsazo.Sourat_Al_Baqara;

/**
 * Shows the same dialog without fetched metadata. Only title and description come from the item,
 * and the rest is blank.
 */
final class Podcast31976_BasicTrackInfo
    implements Runnable
{

    final Podcast31976 this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoRequest();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Podcast31976_BasicTrackInfo(Podcast31976 podcast31976, AudioItem audioitem)
    {
        this$0 = podcast31976;
        val$a = audioitem;
    }
}
