/*
 * Listener for an HtmlFetchTask started for one AudioItem of Podcast31973. A successful fetch
 * hands the ShoutcastInfo and the item to the activity's showTrackInfo; a failure only records
 * state and does not close any dialog.
 */
package net.calsazo.Sourat_Al_Baqara;

final class Podcast31973_ShoutcastCallback implements HtmlFetchTask.DownloadCallback {

    final Podcast31973 podcast;
    final AudioItem item;

    Podcast31973_ShoutcastCallback(Podcast31973 podcast31973, AudioItem audioitem) {
        podcast = podcast31973;
        item = audioitem;
    }

    @Override
    public final void onError(String url, int errCode) {
        // Only error codes ERROR_PARSE and ERROR_FETCH keep the failing URI in lastBadHtml. Other
        // codes are ignored.
        if(errCode == HtmlFetchTask.ERROR_PARSE || errCode == HtmlFetchTask.ERROR_FETCH) {
            podcast.lastBadHtml = url;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo track) {
        podcast.showTrackInfo(item, track);
    }
}
