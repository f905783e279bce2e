package net.calsazo.Sourat_Al_Baqara;

/**
 * Fills the activity's track-info fields for item, then removes the progress dialog and shows
 * the track-info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio322553 activity;
	final AudioItem item;

	TrackInfoLoadedCallback(final Audio322553 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Show the track info.
		activity.removeDialog(Audio322553.SHOW_PROGRESS_DIALOG);
		activity.clearTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with the item's title and description and the
		// other fields empty.
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio322553.SHOW_TRACK_INFO_DIALOG);
	}
}
