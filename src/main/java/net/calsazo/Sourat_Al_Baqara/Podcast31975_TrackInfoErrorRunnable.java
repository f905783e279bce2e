/*
 * Closes the DIALOG_GET_TRACK_INFO dialog of a Podcast31975 and shows a long toast saying track
 * info could not be fetched; no fields are changed.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.widget.Toast;

final class Podcast31975_TrackInfoErrorRunnable implements Runnable {
    final Podcast31975 podcast;

    Podcast31975_TrackInfoErrorRunnable(Podcast31975 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(Podcast31975.DIALOG_GET_TRACK_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
