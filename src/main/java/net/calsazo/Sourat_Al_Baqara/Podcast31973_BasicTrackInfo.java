package net.calsazo.Sourat_Al_Baqara;

final class Podcast31973_BasicTrackInfo implements Runnable {

    final Podcast31973 outer;
    final AudioItem item;

    Podcast31973_BasicTrackInfo(Podcast31973 podcast31973, AudioItem audioitem) {
        outer = podcast31973;
        item = audioitem;
    }

    @Override
    public final void run() {
        // The same steps as a callback with no track info: only the title and description are
        // kept, and the other fields are cleared so earlier values do not show.
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
