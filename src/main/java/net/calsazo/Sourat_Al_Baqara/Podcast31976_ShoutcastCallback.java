/*
 * Carries the outcome of an HtmlFetchTask back to Podcast31976. On success showTrackInfo gets the
 * captured item and the fetched info; on a parse or fetch failure the URL is stored on the owner,
 * and no dialog is touched.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * Listener bound to one AudioItem. It passes each fetched ShoutcastInfo to the owning Podcast31976
 * together with that item.
 */
final class Podcast31976_ShoutcastCallback
    implements HtmlFetchTask.DownloadCallback
{

    final Podcast31976 podcast;
    final AudioItem item;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        podcast.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only ERROR_PARSE and ERROR_FETCH keep the URI in lastBadHtml. Other codes leave it
        // unchanged.
        if (code == HtmlFetchTask.ERROR_PARSE || code == HtmlFetchTask.ERROR_FETCH)
        {
            podcast.lastBadHtml = url;
        }
    }

    /**
     * The item is captured so the result is tied to the track that started the fetch.
     */
    Podcast31976_ShoutcastCallback(Podcast31976 podcast31976, AudioItem audioitem)
    {
        podcast = podcast31976;
        item = audioitem;
    }
}
