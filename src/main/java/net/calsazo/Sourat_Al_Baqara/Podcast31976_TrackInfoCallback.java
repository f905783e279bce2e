/*
 * Receives the metadata lookup result for one Podcast31976 AudioItem. Title and description always
 * come from the item, artist, album and year from the TrackInfo when there is one, and the stream
 * field is emptied.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * Fills the track info fields for the captured item, then replaces dialog 3 with dialog 2.
 */
final class Podcast31976_TrackInfoCallback
    implements TrackInfoCallback
{

    final Podcast31976 podcast;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(Podcast31976.DIALOG_GETTING_TRACK_INFO);
        podcast.clearTrackInfoRequest();
        podcast.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier item are not
        // shown.
        if (trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // This path carries no stream data, so the stream field is always empty.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;
        // All fields and showingTrackInfo are assigned before the dialog is shown.
        podcast.showDialog(Podcast31976.DIALOG_TRACK_INFO);
    }

    /**
     * Owner and item are fixed at construction and never reassigned, since both fields are final.
     */
    Podcast31976_TrackInfoCallback(Podcast31976 podcast31976, AudioItem audioitem)
    {
        podcast = podcast31976;
        item = audioitem;
    }
}
