/*
 * Receives the results of an HtmlFetchTask for one AudioItem on behalf of an Audio322559 activity.
 * Parse or fetch errors store the URL in owner.lastBadHtml, and Shoutcast info goes to
 * owner.showTrackInfo together with the item.
 */
package net.calsazo.Sourat_Al_Baqara;

import net.calsazo.Sourat_Al_Baqara.HtmlFetchTask.DownloadCallback;

final class TrackDownloadCallback implements DownloadCallback {

	final Audio322559 owner;

	final AudioItem item;

	TrackDownloadCallback(Audio322559 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onError(String url, int code) {
		// only failed fetches are remembered
		if (code == HtmlFetchTask.ERROR_PARSE || code == HtmlFetchTask.ERROR_FETCH) {
			owner.lastBadHtml = url;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		owner.showTrackInfo(this.item, info);
	}

}
