/*
 * Receives the metadata result for one Podcast31973 AudioItem and moves the activity from dialog 3
 * to dialog 2. Title and description always come from the captured item, artist, album and year
 * from the TrackInfo, and the stream field is cleared.
 */
package net.calsazo.Sourat_Al_Baqara;

final class Podcast31973_TrackInfoCallback implements TrackInfoCallback {

    final Podcast31973 podcast;
    final AudioItem item;

    Podcast31973_TrackInfoCallback(Podcast31973 podcast31973, AudioItem audioitem) {
        podcast = podcast31973;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        podcast.removeDialog(3);
        podcast.clearTrackInfoRequest();
        podcast.trackInfoTitle = item.title;
        // A null trackinfo still opens dialog 2, with artist, album and year blanked so values
        // from the previous item are not shown.
        if(trackinfo != null) {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // This path carries no stream data, so the stream-details field is always blanked.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
