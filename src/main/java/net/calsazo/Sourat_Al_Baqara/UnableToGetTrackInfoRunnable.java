/*
 * Runnable that removes dialog 3 from Podcast31974 and shows a long toast saying track info could
 * not be fetched; the trackInfo fields are left untouched.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
implements Runnable {
    private final Podcast31974 owner;

    UnableToGetTrackInfoRunnable(Podcast31974 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
