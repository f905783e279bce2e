/*
 * Hooks PodcastEpisode to Podcast31976 with its title resource, and reads the playlist from
 * Podcast31976_PlaylistManager's current-playlist holder on each call.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * Episode screen of Podcast31976 (see PodcastEpisode).
 */
public class Podcast31976_Episode extends PodcastEpisode {
    public Podcast31976_Episode() {
        super(Podcast31976.class, R.string.Podcast31976_Episode_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast31976_PlaylistManager.getCurrentPlaylist();
    }
}
