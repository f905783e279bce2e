/*
 * Value holder for four tags. from reads them from a MediaMetadataRetriever that the caller has
 * pointed at a source, and the caller still owns and releases the retriever.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.media.MediaMetadataRetriever;

/** The title, artist, album and year tags of an audio file. A tag the file lacks is "". */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever that has its data source set; null when none of them is there. */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Returning null when all four tags are missing lets callers treat an untagged file the
        // same as one that could not be read.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        final TrackInfo info = new TrackInfo();
        // Each missing tag becomes "", so none of the fields of a returned instance is ever null.
        info.title = title != null ? title : "";
        info.artist = artist != null ? artist : "";
        info.album = album != null ? album : "";
        info.year = year != null ? year : "";
        return info;
    }
}
