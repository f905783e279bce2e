/*
 * Runnable that opens dialog 2 using only the item's own title and description, with artist,
 * album, year and Shoutcast blanked. Before that it removes dialog 3, clears the pending request
 * and resets the scroll.
 */
package net.calsazo.Sourat_Al_Baqara;

final class TrackInfoFallback implements Runnable {

	final Audio322559 owner;

	final AudioItem item;

	TrackInfoFallback(Audio322559 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
