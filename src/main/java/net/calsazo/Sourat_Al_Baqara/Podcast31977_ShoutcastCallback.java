/*
 * Receives the outcome of an HtmlFetchTask made for one AudioItem on a Podcast31977 screen. A
 * parsed status line goes to the screen's showTrackInfo together with that item. A failed fetch or
 * parse leaves the stream URL in the screen's lastBadHtml, and nothing else is shown.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * Callback for an HTML fetch made for one audio item.
 */
final class Podcast31977_ShoutcastCallback implements HtmlFetchTask.DownloadCallback {
    Podcast31977_ShoutcastCallback(final Podcast31977 podcast31977, final AudioItem audioItem) {
        this.podcast = podcast31977;
        item = audioItem;

    }

    @Override
    public final void onError(final String url, final int failCode) {
        // The stream URI is stored on the podcast only for fail codes ERROR_PARSE and
        // ERROR_FETCH. Other codes are ignored.
        if ((failCode == HtmlFetchTask.ERROR_PARSE) || (failCode == HtmlFetchTask.ERROR_FETCH)) {
            // Only the latest failing URL is kept, because each failure overwrites the previous
            // one.
            podcast.lastBadHtml = url;
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
        podcast.showTrackInfo(item,
                shoutcastInfo);
    }

    final Podcast31977 podcast;
    private final AudioItem item;
}
