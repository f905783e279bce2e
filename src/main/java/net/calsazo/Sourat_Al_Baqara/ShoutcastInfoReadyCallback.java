/*
 * Delivers an HtmlFetchTask result for one AudioItem to a Podcast31974 screen. Parsed status opens
 * that screen's track-info dialog for the item, and onError decides which failures are recorded.
 */
package net.calsazo.Sourat_Al_Baqara;

final class ShoutcastInfoReadyCallback
implements HtmlFetchTask.DownloadCallback {
    private final AudioItem item;
    private final Podcast31974 owner;

    ShoutcastInfoReadyCallback(Podcast31974 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // A failed fetch or parse keeps the stream URL on the owner; any other error is ignored.
        if (errorCode == HtmlFetchTask.ERROR_PARSE || errorCode == HtmlFetchTask.ERROR_FETCH) {
            this.owner.lastBadHtml = url;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfoDialog(this.item, shoutcastInfo);
    }
}
