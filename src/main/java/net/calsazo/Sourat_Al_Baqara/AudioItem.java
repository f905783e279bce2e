package net.calsazo.Sourat_Al_Baqara;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset (a name under the playlist's folder), a local file or a
 * remote address. A live stream is a remote item whose type is STREAM.
 */
public class AudioItem implements Parcelable {

    /** What kind of track the item is. */
    public enum Type {
        AUDIO,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * The empty uri makes isAsset, isRemote and isLocal all false for this item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String title;
    public String description;
    public String album;
    public String artist;
    /** The year or, for a podcast episode, the feed's publication date. */
    public String year;
    /** Asset name, file path or http(s) address; also the cache key. */
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes AUDIO. Album, artist and year stay null until they are assigned.
        this.type = type != null ? type : Type.AUDIO;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        uri = in.readString();
        // The reads follow the order of writeToParcel field by field. The type comes back from its
        // name through valueOf.
        type = Type.valueOf(in.readString());
    }

    /** The shared placeholder; it matches no track of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocal() {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file://"));
    }

    /** A name without a scheme and without a leading '/', opened from the assets under the playlist's folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.startsWith("/") && !uri.contains("://");
    }

    /** The same track: same address, title and type. */
    public boolean matches(AudioItem other) {
        // Album, artist, description and year are not compared. Two items whose uri and title are
        // both null match when their types match.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    public static boolean areEqual(AudioItem first, AudioItem second) {
        // Two nulls are equal. A null first item never equals a non-null second, and a non-null
        // first item against a null second gives false through matches.
        return first == second || (first != null && first.matches(second));
    }

    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the read order of the Parcel constructor, so a field added to one
        // must be added at the same place in the other.
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
