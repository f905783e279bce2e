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
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML on the owner; any other error is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfoDialog(this.item, shoutcastInfo);
    }
}
