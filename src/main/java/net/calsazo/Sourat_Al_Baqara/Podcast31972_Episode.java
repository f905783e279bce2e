/*
 * Points the shared episode screen at its list screen and title, and takes its playlist from
 * Podcast31972_PlaylistManager's static holder.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * Episode screen of Podcast31972 (see PodcastEpisode).
 */
public class Podcast31972_Episode extends PodcastEpisode {
    public Podcast31972_Episode() {
        super(Podcast31972.class, R.string.Podcast31972_Episode_activity_title);
    }

    @Override
    protected Playlist getPlaylist() {
        return Podcast31972_PlaylistManager.getCurrentPlaylist();
    }
}
