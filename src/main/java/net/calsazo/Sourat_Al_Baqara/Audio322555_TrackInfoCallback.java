/*
 * Copies one TrackInfo lookup result into Audio322555's track info fields and then opens the track
 * info dialog. The AudioItem fixed at construction supplies the title and description. The
 * TrackInfo, when present, supplies the artist, album and year. The steps run in a set order:
 * remove the progress dialog and clear the request, write the fields, reset the scroll and set
 * showingTrackInfo, and show the dialog last.
 */
package net.calsazo.Sourat_Al_Baqara;

final class Audio322555_TrackInfoCallback implements TrackInfoCallback {
    final Audio322555 outer;
    final AudioItem item;

    Audio322555_TrackInfoCallback(Audio322555 audio322555, AudioItem audioItem) {
        this.outer = audio322555;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // With no track info, artist, album and year become empty strings. The Shoutcast field is
        // always cleared. Title and description always come from the item.
        this.outer.removeDialog(Audio322555.SHOW_PROGRESS_DIALOG);
        // The request is cleared on every result, including a null one, so a new lookup can be
        // started after this one.
        this.outer.clearTrackInfoRequest();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        // All track info fields are set before dialog 2 is shown.
        this.outer.showDialog(Audio322555.SHOW_TRACK_INFO_DIALOG);
    }
}
