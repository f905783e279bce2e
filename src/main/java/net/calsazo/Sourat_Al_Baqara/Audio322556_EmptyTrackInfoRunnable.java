/*
 * Shows Audio322556's track info from the AudioItem alone. It removes dialog 3 and clears the
 * pending request. It then blanks artist, album, year and Shoutcast, resets the scroll, sets
 * showingTrackInfo and opens dialog 2.
 */
package net.calsazo.Sourat_Al_Baqara;

final class Audio322556_EmptyTrackInfoRunnable implements Runnable {
  final Audio322556 audio;
  final AudioItem item;

  Audio322556_EmptyTrackInfoRunnable(Audio322556 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.clearTrackInfoRequest();
    // Only the title and description carry values.
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;

    audio.showDialog(2);
  }
}
