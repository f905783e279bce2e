/*
 * Episode screen for the Podcast31977 list, which passes that list class and title to
 * PodcastEpisode and reads tracks from Podcast31977_PlaylistManager's current playlist.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * Episode screen of Podcast31977 (see PodcastEpisode).
 */
public class Podcast31977_Episode extends PodcastEpisode {
    public Podcast31977_Episode() {
        super(Podcast31977.class, R.string.Podcast31977_Episode_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast31977_PlaylistManager.getCurrentPlaylist();
    }
}
