/*
 * Bridges an HtmlFetchTask back to Podcast31975 for one AudioItem: fetched ShoutcastInfo goes to
 * showTrackInfo together with that item, and a parse or fetch error stores the URL on the owner.
 * No dialog is touched here.
 */
package net.calsazo.Sourat_Al_Baqara;

final class Podcast31975_ShoutcastCallback implements HtmlFetchTask.DownloadCallback {
    final Podcast31975 podcast;
    final AudioItem item;

    Podcast31975_ShoutcastCallback(Podcast31975 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only these two error codes keep the stream URI on the podcast.
        if((code == HtmlFetchTask.ERROR_PARSE) || (code == HtmlFetchTask.ERROR_FETCH))
            podcast.lastBadHtml = url;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        podcast.showTrackInfo(item, info);
    }
}
