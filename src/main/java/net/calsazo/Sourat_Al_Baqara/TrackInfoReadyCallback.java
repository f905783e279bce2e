/*
 * TrackInfoCallback that fills Podcast31974's trackInfo fields from fetched TrackInfo and from the
 * AudioItem, then removes dialog 3 and shows dialog 2, in the same order ShowTrackInfoRunnable
 * uses.
 */
package net.calsazo.Sourat_Al_Baqara;

final class TrackInfoReadyCallback
implements TrackInfoCallback {
    private final AudioItem item;
    private final Podcast31974 owner;

    TrackInfoReadyCallback(Podcast31974 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Title and description always come from the item. A null result blanks artist, album and
        // year.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoRequest();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            // Artist, album and year are copied from the result as they are.
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is blank on both paths.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
