package net.calsazo.Sourat_Al_Baqara;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast in its place.
 */
final class Podcast31976_UnableToGetTrackInfo
    implements Runnable
{

    final Podcast31976 podcast;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast31976_UnableToGetTrackInfo(Podcast31976 podcast31976)
    {
        podcast = podcast31976;
    }
}
