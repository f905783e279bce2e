package net.calsazo.Sourat_Al_Baqara;

/**
 * Shows the track-info dialog for item with only its title and description, after removing the
 * progress dialog.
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
		activity.removeDialog(Audio322553.SHOW_PROGRESS_DIALOG);
		activity.clearTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio322553.SHOW_TRACK_INFO_DIALOG);
	}
}
