/*
 * Handles the metadata lookup result for one Podcast31975 AudioItem. It closes the progress
 * dialog, fills the owner's track-info fields from the captured item and the TrackInfo, then opens
 * DIALOG_TRACK_INFO.
 */
package net.calsazo.Sourat_Al_Baqara;

final class Podcast31975_TrackInfoCallback implements TrackInfoCallback {
    final Podcast31975 podcast;
    final AudioItem item;

    Podcast31975_TrackInfoCallback(Podcast31975 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Removes dialog 3 and clears its request before dialog 2 is filled and shown.
        podcast.removeDialog(Podcast31975.DIALOG_GET_TRACK_INFO);
        podcast.clearTrackInfoRequest();
        podcast.trackInfoTitle = item.title;
        // A null result blanks the fields, so values from an earlier track are not shown.
        if(trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // This path has no stream data, so that field is always empty.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.resetTrackInfoScroll();
        // The flag is set before showDialog, so it already holds while the dialog is prepared.
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast31975.DIALOG_TRACK_INFO);
    }
}
