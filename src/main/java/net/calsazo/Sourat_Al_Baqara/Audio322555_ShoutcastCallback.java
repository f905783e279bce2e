/*
 * Receives the result of an HtmlFetchTask download for one AudioItem. A failure may record the
 * failing url on Audio322555.lastBadHtml. Parsed Shoutcast details go, together with the item, to
 * showTrackInfoDialog.
 */
package net.calsazo.Sourat_Al_Baqara;

final class Audio322555_ShoutcastCallback implements HtmlFetchTask.DownloadCallback {
    final Audio322555 outer;
    final AudioItem item;

    Audio322555_ShoutcastCallback(Audio322555 audio322555, AudioItem audioItem) {
        this.outer = audio322555;
        this.item = audioItem;
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only the two error codes store the url in lastBadHtml. Other codes leave it unchanged.
        if (statusCode == HtmlFetchTask.ERROR_PARSE || statusCode == HtmlFetchTask.ERROR_FETCH) {
            this.outer.lastBadHtml = url;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        // The item captured at construction ties this result to the track that asked for it, even
        // if another track is showing by then.
        this.outer.showTrackInfoDialog(this.item, info);
    }
}
