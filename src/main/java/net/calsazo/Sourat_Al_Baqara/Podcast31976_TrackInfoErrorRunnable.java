/*
 * Runnable that ends a failed Podcast31976 track-info lookup; it only removes
 * DIALOG_GETTING_TRACK_INFO and shows a long toast, leaving the pending request and the fields as
 * they are.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast in its place.
 */
final class Podcast31976_TrackInfoErrorRunnable
    implements Runnable
{

    final Podcast31976 podcast;

    @Override
    public final void run()
    {
        podcast.removeDialog(Podcast31976.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast31976_TrackInfoErrorRunnable(Podcast31976 podcast31976)
    {
        podcast = podcast31976;
    }
}
