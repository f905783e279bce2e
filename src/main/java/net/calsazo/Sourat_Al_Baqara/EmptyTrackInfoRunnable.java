package net.calsazo.Sourat_Al_Baqara;

/**
 * Shows dialog 2 for item with only its title and description, after removing dialog 3.
 */
final class EmptyTrackInfoRunnable implements Runnable {
	final Audio322553 activity;
	final AudioItem item;

	EmptyTrackInfoRunnable(final Audio322553 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.bindTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
