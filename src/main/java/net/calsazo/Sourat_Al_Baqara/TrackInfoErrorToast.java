/*
 * Runnable that removes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

	final Audio322559 owner;

	TrackInfoErrorToast(Audio322559 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
