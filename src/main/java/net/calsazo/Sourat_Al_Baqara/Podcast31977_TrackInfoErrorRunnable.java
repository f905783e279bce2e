/*
 * Failure path of a Podcast31977 track-info request, run on that screen. It holds only the screen
 * and needs no other input.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.widget.Toast;

final class Podcast31977_TrackInfoErrorRunnable implements Runnable {
    Podcast31977_TrackInfoErrorRunnable(final Podcast31977 podcast31977) {
        this.podcast = podcast31977;

    }

    @Override
    public final void run() {
        // Dialog 3 is removed and only a toast is shown. No track info dialog opens.
        podcast.removeDialog(3);
        // Got nothing
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Podcast31977 podcast;
}
