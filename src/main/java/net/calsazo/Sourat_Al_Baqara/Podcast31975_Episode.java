/*
 * Connects PodcastEpisode to Podcast31975 and its title resource; getPlaylist returns
 * Podcast31975_PlaylistManager's last playlist.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * Episode screen of Podcast31975 (see PodcastEpisode).
 */
public class Podcast31975_Episode extends PodcastEpisode {
    public Podcast31975_Episode() {
        super(Podcast31975.class, R.string.Podcast31975_Episode_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast31975_PlaylistManager.getLastPlaylist();
    }
}
