/*
 * Receives the HtmlFetchTask result for one AudioItem on Audio322556. Parse and fetch errors store
 * the url in lastBadHtml, and Shoutcast details go with the item to showTrackInfo.
 */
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
    // Only the two error codes record the url. Any other code leaves lastBadHtml
    // unchanged.
    if (responseCode == HtmlFetchTask.ERROR_PARSE || responseCode == HtmlFetchTask.ERROR_FETCH) {
      audio.lastBadHtml = url;
    }
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo response) {
    // This success path never touches lastBadHtml, so a url recorded by an earlier failure stays
    // in place.
    audio.showTrackInfo(item, response);
  }
}
