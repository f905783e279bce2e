package net.calsazo.Sourat_Al_Baqara;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Provisional episode screen (to be aligned with Podcast31972_Episode).
 */
public class Podcast31975_Episode extends AndromoActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Playlist playlist = Podcast31975_PlaylistManager.getLastPlaylist();
        int index = getIntent().getIntExtra("TRACK_INDEX", -1);
        AudioItem item = playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null)
        {
            ((TextView) findViewById(R.id.episode_title)).setText(item.title);
            ((TextView) findViewById(R.id.episode_description)).setText(item.description);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.podcast_episode);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast31975_Episode_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return new String[] {Podcast31975.class.getName()};
    }

    @Override
    protected boolean isParentReachable()
    {
        return true;
    }
}
