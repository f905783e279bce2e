/*
 * Runnable that shows track info for an AudioItem using only the item's own title and description,
 * filling Podcast31974's trackInfo fields, then removing dialog 3 and showing dialog 2.
 */
package net.calsazo.Sourat_Al_Baqara;

final class ShowTrackInfoRunnable
implements Runnable {
    private final AudioItem item;
    private final Podcast31974 owner;

    /**
     * Holds the activity whose fields and dialogs run changes, and the item supplying the text.
     */
    ShowTrackInfoRunnable(Podcast31974 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // The same sequence as a lookup with no result: every fetched field is blank.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoRequest();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.resetTrackInfoScroll();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
