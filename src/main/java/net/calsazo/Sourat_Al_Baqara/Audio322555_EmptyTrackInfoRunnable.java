/*
 * Shows Audio322555's track info using only what the AudioItem itself carries, with no lookup
 * result. The runnable holds the activity and the item passed to its constructor. When run, it
 * clears the progress dialog and the pending request, writes every track info field, resets
 * scrolling and opens the track info dialog. Because it writes every field, nothing from an
 * earlier track is left behind.
 */
package net.calsazo.Sourat_Al_Baqara;

final class Audio322555_EmptyTrackInfoRunnable implements Runnable {
    final Audio322555 outer;
    final AudioItem item;

    Audio322555_EmptyTrackInfoRunnable(Audio322555 audio322555, AudioItem audioItem) {
        this.outer = audio322555;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same fields as the no-info path of Audio322555_TrackInfoCallback. Only title and
        // description come from the item, and the rest are blanked before dialog 2.
        this.outer.removeDialog(Audio322555.SHOW_PROGRESS_DIALOG);
        this.outer.clearTrackInfoRequest();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.resetTrackInfoScroll();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(Audio322555.SHOW_TRACK_INFO_DIALOG);
    }
}
