package net.calsazo.Sourat_Al_Baqara;

final class Audio322556_ShoutcastCallback implements HtmlFetchTask.DownloadCallback {
  final Audio322556 audio;
  final AudioItem item;

  Audio322556_ShoutcastCallback(Audio322556 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int responseCode) {
    // Only response codes -3 and -1 record the url. Any other code leaves lastFetchedUrl
    // unchanged.
    if (responseCode == -3 || responseCode == -1) {
      audio.lastFetchedUrl = url;
    }
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo response) {
    audio.showTrackInfo(item, response);
  }
}
