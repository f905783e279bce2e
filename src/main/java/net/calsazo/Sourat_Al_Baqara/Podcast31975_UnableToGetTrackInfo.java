package net.calsazo.Sourat_Al_Baqara;

import android.widget.Toast;

final class Podcast31975_UnableToGetTrackInfo implements Runnable {
    final Podcast31975 podcast;

    Podcast31975_UnableToGetTrackInfo(Podcast31975 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
