/*
 * Ends a failed Podcast31973 track-info lookup: it removes dialog 3 and shows a long toast with
 * the unable-to-get-track-info message.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.widget.Toast;

final class Podcast31973_TrackInfoErrorRunnable implements Runnable {

    final Podcast31973 podcast;

    Podcast31973_TrackInfoErrorRunnable(Podcast31973 podcast31973) {
        podcast = podcast31973;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
