/*
 * Carries one Podcast31973 and one AudioItem into a posted step that ends a track-info lookup. It
 * removes dialog 3, clears the pending request, writes the owner's package-visible track-info
 * fields and then shows dialog 2.
 */
package net.calsazo.Sourat_Al_Baqara;

final class Podcast31973_EmptyTrackInfoRunnable implements Runnable {

    /**
     * The activity whose dialogs and fields run changes; it is fixed at construction.
     */
    final Podcast31973 podcast;
    final AudioItem item;

    Podcast31973_EmptyTrackInfoRunnable(Podcast31973 podcast31973, AudioItem audioitem) {
        podcast = podcast31973;
        item = audioitem;
    }

    @Override
    public final void run() {
        // The same steps as a callback with no track info: only the title and description are
        // kept, and the other fields are cleared so earlier values do not show.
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
}
