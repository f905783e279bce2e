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
    public final void onError(String html, int groupPosition)
    {
        // Only these two group positions keep the fetched html on the podcast.
        if((groupPosition == 0xfffffffd) || (groupPosition == 0xffffffff))
            podcast.lastBadHtml = html;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        podcast.showTrackInfo(item, info);
    }
}
