/*
 * Receives the outcome of an HtmlFetchTask for one AudioItem. Shoutcast info goes to the activity
 * together with the item, while a parse or fetch failure records the URL in the activity's
 * lastBadHtml.
 */
package net.calsazo.Sourat_Al_Baqara;

final class TrackInfoDownloadCallback implements HtmlFetchTask.DownloadCallback {
	final Audio322553 activity;
	final AudioItem item;

	TrackInfoDownloadCallback(final Audio322553 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		activity.onTrackInfoLoaded(item, shoutcastInfo);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Remember the URL only for these two error codes.
		if(code == HtmlFetchTask.ERROR_PARSE || code == HtmlFetchTask.ERROR_FETCH) {
			activity.lastBadHtml = url;
		}
	}
}
