package net.calsazo.Sourat_Al_Baqara;

import android.widget.Toast;

/**
 * Removes the progress dialog and reports the failure in a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio322553 activity;

	TrackInfoErrorRunnable(final Audio322553 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio322553.SHOW_PROGRESS_DIALOG);
		Toast.makeText(activity,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
