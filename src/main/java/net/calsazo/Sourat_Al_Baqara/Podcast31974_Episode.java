/*
 * Binds PodcastEpisode to Podcast31974 with its title resource; the playlist comes from
 * Podcast31974_PlaylistManager's getLoadedPlaylist each time it is asked for.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * Episode screen of Podcast31974 (see PodcastEpisode).
 */
public class Podcast31974_Episode extends PodcastEpisode {
    public Podcast31974_Episode() {
        super(Podcast31974.class, R.string.Podcast31974_Episode_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast31974_PlaylistManager.getLoadedPlaylist();
    }
}
