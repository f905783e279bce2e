/*
 * Handles a TrackInfo result for one AudioItem. It follows the same steps as TrackInfoFallback,
 * except that artist, album and year come from the result.
 */
package net.calsazo.Sourat_Al_Baqara;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	final Audio322559 owner;

	final AudioItem item;

	TrackInfoLoadCallback(Audio322559 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = this.item.title;
		// A null result blanks those three fields, so dialog 2 still opens with the item's title
		// and description.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
