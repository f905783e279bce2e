/*
 * Ties PodcastEpisode to Podcast31973 by passing that class and its title resource, and supplies
 * the playlist held by Podcast31973_PlaylistManager on each call.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * Episode screen of Podcast31973 (see PodcastEpisode).
 */
public class Podcast31973_Episode extends PodcastEpisode {
    public Podcast31973_Episode() {
        super(Podcast31973.class, R.string.Podcast31973_Episode_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast31973_PlaylistManager.getCurrentPlaylist();
    }
}
