/*
 * Handles a failed track info lookup for Audio322555. It removes the progress dialog and shows a
 * long toast, and it leaves the track info fields and showingTrackInfo unchanged.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.widget.Toast;

final class Audio322555_TrackInfoErrorRunnable implements Runnable {
    final Audio322555 outer;

    Audio322555_TrackInfoErrorRunnable(Audio322555 audio322555) {
        this.outer = audio322555;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio322555.SHOW_PROGRESS_DIALOG);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
