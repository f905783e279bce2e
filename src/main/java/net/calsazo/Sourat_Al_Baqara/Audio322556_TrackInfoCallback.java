/*
 * Fills Audio322556's track info fields from one lookup and then opens dialog 2. Title and
 * description always come from the item fixed at construction. Artist, album and year come from
 * the TrackInfo, or become empty strings when it is null.
 */
package net.calsazo.Sourat_Al_Baqara;

final class Audio322556_TrackInfoCallback implements TrackInfoCallback {
  final Audio322556 audio;
  final AudioItem item;

  Audio322556_TrackInfoCallback(Audio322556 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed and the pending request cleared before every field is refilled, so no
    // values from an earlier track remain.
    audio.removeDialog(3);

    audio.clearTrackInfoRequest();

    audio.trackInfoTitle = item.title;

    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }

    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    // The scroll is reset and showingTrackInfo set only once every field holds its new value, so
    // dialog 2 opens on complete data.
    audio.resetTrackInfoScroll();

    audio.showingTrackInfo = true;

    audio.showDialog(2);
  }
}
