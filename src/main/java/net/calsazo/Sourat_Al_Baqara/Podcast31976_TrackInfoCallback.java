package net.calsazo.Sourat_Al_Baqara;

/**
 * Fills the track info fields for the captured item, then replaces dialog 3 with dialog 2.
 */
final class Podcast31976_TrackInfoCallback
    implements TrackInfoCallback
{

    final Podcast31976 this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoRequest();
        this$0.trackInfoTitle = val$a.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        // All fields and showingTrackInfo are assigned before the dialog is shown.
        this$0.showDialog(2);
    }

    Podcast31976_TrackInfoCallback(Podcast31976 podcast31976, AudioItem audioitem)
    {
        this$0 = podcast31976;
        val$a = audioitem;
    }
}
