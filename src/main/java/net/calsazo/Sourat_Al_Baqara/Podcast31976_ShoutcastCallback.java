package net.calsazo.Sourat_Al_Baqara;

/**
 * Listener bound to one AudioItem. It passes each fetched ShoutcastInfo to the owning Podcast31976
 * together with that item.
 */
final class Podcast31976_ShoutcastCallback
    implements HtmlFetchTask.DownloadCallback
{

    final Podcast31976 this$0;
    final AudioItem val$a;

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(val$a, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other codes leave it unchanged.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    Podcast31976_ShoutcastCallback(Podcast31976 podcast31976, AudioItem audioitem)
    {
        this$0 = podcast31976;
        val$a = audioitem;
    }
}
