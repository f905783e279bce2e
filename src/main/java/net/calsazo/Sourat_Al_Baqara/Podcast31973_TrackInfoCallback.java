package net.calsazo.Sourat_Al_Baqara;

final class Podcast31973_TrackInfoCallback implements TrackInfoCallback {

    final Podcast31973 outer;
    final AudioItem item;

    Podcast31973_TrackInfoCallback(Podcast31973 podcast31973, AudioItem audioitem) {
        outer = podcast31973;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.clearTrackInfoRequest();
        outer.trackInfoTitle = item.title;
        // A null trackinfo still opens dialog 2, with artist, album and year blanked so values
        // from the previous item are not shown.
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
