package net.calsazo.Sourat_Al_Baqara;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode screen of Podcast31974: shows the track at the TRACK_INDEX extra of the playlist
 * that Podcast31974_PlaylistManager holds (handed over by the list screen before the launch).
 */
public class Podcast31974_Episode extends AndromoActivity
{
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast31974_Episode_activity_title);

        Playlist playlist = Podcast31974_PlaylistManager.getLoadedPlaylist();
        int trackIndex = getIntent().getIntExtra("TRACK_INDEX", -1);

        AudioItem item = null;

        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            item = playlist.getItem(trackIndex);
        }

        if (item == null)
        {
            // Nothing to show: the playlist is gone or the index is out of range.
            finish();
            return;
        }

        ((TextView) findViewById(R.id.episode_title)).setText(item.title);
        ((TextView) findViewById(R.id.episode_description)).setText(item.description);

        TextView dateView = (TextView) findViewById(R.id.episode_date);

        if (item.year != null && item.year.length() > 0)
        {
            Date date = DateParser.parse(item.year);

            // DateParser answers the epoch for text it cannot read; such text is shown as given.
            dateView.setText(date.getTime() == 0 ? item.year : DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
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
        return getString(R.string.Podcast31974_Episode_activity_title);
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

    /**
     * Up leads back to the episode list.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return new String[]{Podcast31974.class.getName()};
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }
}
