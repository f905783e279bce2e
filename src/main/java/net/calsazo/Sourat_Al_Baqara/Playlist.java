/*
 * Holds an ordered track list with a current index that is always -1 or a valid position; next,
 * previous, shuffle and setCurrentIndex move it. PlaylistExpander builds a Playlist from resource
 * arrays and fetches podcast feeds over HTTP. PlaylistLoader saves a playlist as JSON with a
 * timestamp and reads it back in two steps, open() and then read(). toJson and fromJson define the
 * file format: null fields are left out and read back as null. Both nested classes accept a cancel
 * from another thread through volatile state.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The playlist model: metadata, the ordered tracks, the current index, the modes and the play
 * state. It is shared by reference between a screen, its playlist manager and AudioService.
 */
public class Playlist {

    /**
     * Saved by constant name and restored with valueOf, so renaming a constant makes read() fail
     * with IOException on files saved earlier.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Only ALL_TRACKS changes how next() and previous() behave at the ends of the list; it is
     * saved by name like ShuffleMode.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistSource {
        AUTOMATIC,
        MANUAL
    }

    public enum AdvanceMode {
        MANUAL
    }

    /**
     * Holds an alias of AdvanceMode.MANUAL so callers can pass it to next().
     */
    public static final class AdvanceReason {
        public static final AdvanceMode MANUAL = AdvanceMode.MANUAL;

        private AdvanceReason() {
        }
    }

    /** Track type of a single file (bundled asset, local file or remote address). */
    static final String TRACK_TYPE_AUDIO = "audio";
    /** Track type of a live stream. */
    static final String TRACK_TYPE_STREAM = "stream";
    /** Track type of a podcast feed, expanded into its episodes. */
    static final String TRACK_TYPE_PODCAST = "podcast";

    public String id;
    public String title;
    public AudioService.PlayState playState = AudioService.PlayState.Stopped;
    /** Asset sub-folder of the bundled tracks. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    public String author;
    public String description;
    public String link;
    public String imageUrl;
    public String image;
    public String creator;
    public String info;
    public String annotation;
    public String artwork;
    public String copyright;
    public String language;
    public String category;
    public String url;
    public String path;
    public String password;
    public String username;
    public String userAgent;
    public String prefix;
    public String suffix;
    public String trackType;

    /**
     * Changed only inside this class; the nested classes fill it directly when they build or load
     * a playlist.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * setCurrentIndex, next, previous and shuffle keep it at -1 or a valid index; fromJson
     * restores it only after the tracks are added.
     */
    private int currentIndex = -1;

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 among them, give null instead of an exception, so
        // getCurrentItem is null when no track is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int size() {
        return items.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any index outside 0..size-1 clears the current track: with 3 tracks, both 3 and -5 give
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isAvailable(int index) {
        return getItem(index) != null;
    }

    public boolean isCurrent(int index) {
        // The -1 test makes isCurrent(-1) false even when no track is current and currentIndex is
        // -1 too.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 if no track matches. */
    public int indexOf(AudioItem item) {
        // Linear scan with AudioItem.matches that returns the first matching position.
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).matches(item)) {
                return index;
            }
        }
        return -1;
    }

    /** -1 if no track has the address. */
    public int indexOf(String uri) {
        for (int index = 0; index < items.size(); index++) {
            // A null address matches nothing, so the result is -1 even when a track's uri is null.
            if (uri != null && uri.equals(items.get(index).uri)) {
                return index;
            }
        }
        return -1;
    }

    /** Playlists are matched by id, not by object, so a reloaded copy still counts. */
    public boolean isSameAs(Playlist other) {
        // Two distinct objects count as the same only when both ids are non-null and equal; a null
        // id matches only this very object.
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Lists of different lengths can never match, so the element loop runs only when the sizes
        // are equal.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int index = 0; index < items.size(); index++) {
            if (!items.get(index).matches(other.items.get(index))) {
                return false;
            }
        }
        return true;
    }

    /** True only for this very playlist object. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** Called before the identity test in the screens; there is nothing to prepare. */
    public static void verify() {
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        // The current item is taken before shuffling and found again afterwards with List.indexOf,
        // so currentIndex follows the item rather than its old slot; with no current item the
        // index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves to the next track; past the last one only when all tracks repeat. */
    public void next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return;
        }
        // From -1 this moves to 0. With 3 tracks at index 2, ALL_TRACKS gives 0, while OFF or
        // ONE_TRACK leave the index at 2.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        }
        else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        }
    }

    /** Moves to the previous track; before the first one only when all tracks repeat. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With 3 tracks: index 2 goes to 1; index 0 stays at 0 unless ALL_TRACKS wraps it to 2; -1
        // always goes to 2.
        if (currentIndex > 0) {
            currentIndex--;
        }
        else if (currentIndex == -1 || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        }
    }

    /** Whether the track arrays hold a podcast feed, which needs the manager to expand it. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Only positions present in both arrays are checked: with 4 types and 3 files, the fourth
        // type is ignored.
        for (int index = 0; index < types.length && index < files.length; index++) {
            if (TRACK_TYPE_PODCAST.equals(types[index])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the format that fromJson reads. org.json's put drops a key whose value is null, so
     * unset fields are simply absent. Each track keeps only its address, texts, year and type, and
     * its type must be set because its name() is called.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        // Saved as it is; fromJson checks it again against the restored tracks.
        json.put("currentIndex", currentIndex);
        json.put("author", author);
        json.put("description", description);
        json.put("link", link);
        json.put("imageUrl", imageUrl);
        json.put("image", image);
        json.put("creator", creator);
        json.put("info", info);
        json.put("annotation", annotation);
        json.put("artwork", artwork);
        json.put("copyright", copyright);
        json.put("language", language);
        json.put("category", category);
        json.put("url", url);
        json.put("path", path);
        json.put("password", password);
        json.put("username", username);
        json.put("userAgent", userAgent);
        json.put("prefix", prefix);
        json.put("suffix", suffix);
        json.put("trackType", trackType);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("description", item.description);
            track.put("album", item.album);
            track.put("artist", item.artist);
            track.put("year", item.year);
            track.put("type", item.type.name());
            tracks.put(track);
        }
        json.put("items", tracks);
        return json;
    }

    /**
     * Rebuilds a playlist from toJson output. A missing items array or track type throws
     * JSONException, and an unknown mode or type name throws IllegalArgumentException from
     * valueOf; read() turns both into IOException. Absent modes fall back to SEQUENTIAL and OFF.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = string(json, "id");
        playlist.title = string(json, "title");
        playlist.folder = string(json, "folder");
        String mode = string(json, "shuffleMode");
        playlist.shuffleMode = mode != null ? ShuffleMode.valueOf(mode) : ShuffleMode.SEQUENTIAL;
        mode = string(json, "repeatMode");
        playlist.repeatMode = mode != null ? RepeatMode.valueOf(mode) : RepeatMode.OFF;
        playlist.author = string(json, "author");
        playlist.description = string(json, "description");
        playlist.link = string(json, "link");
        playlist.imageUrl = string(json, "imageUrl");
        playlist.image = string(json, "image");
        playlist.creator = string(json, "creator");
        playlist.info = string(json, "info");
        playlist.annotation = string(json, "annotation");
        playlist.artwork = string(json, "artwork");
        playlist.copyright = string(json, "copyright");
        playlist.language = string(json, "language");
        playlist.category = string(json, "category");
        playlist.url = string(json, "url");
        playlist.path = string(json, "path");
        playlist.password = string(json, "password");
        playlist.username = string(json, "username");
        playlist.userAgent = string(json, "userAgent");
        playlist.prefix = string(json, "prefix");
        playlist.suffix = string(json, "suffix");
        playlist.trackType = string(json, "trackType");
        JSONArray tracks = json.getJSONArray("items");
        for (int index = 0; index < tracks.length(); index++) {
            JSONObject track = tracks.getJSONObject(index);
            // Only the address, title, description and type go through the constructor; album,
            // artist and year are set afterwards.
            AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                    string(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
            item.album = string(track, "album");
            item.artist = string(track, "artist");
            item.year = string(track, "year");
            playlist.items.add(item);
        }
        // Must come after the tracks are added, because setCurrentIndex checks against size(): on
        // an empty list any saved index becomes -1. A missing value also gives -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /** A missing or null member reads as null. */
    private static String string(JSONObject json, String key) {
        // isNull is true both for an absent key and for JSON null, so both give null rather than
        // the text "null"; any other value comes back as text through optString.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Reads and writes a playlist as JSON in the app's storage, with the time it was saved. Reading
     * is two steps: open() reads the file and its timestamp, read() builds the playlist. The state
     * may be set to CANCELLED from another thread; a cancel is never overwritten.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * The two top-level keys of the saved file: the save time and the object from toJson.
         */
        private static final String KEY_TIMESTAMP = "timestamp";
        private static final String KEY_PLAYLIST = "playlist";

        /**
         * Volatile, so a CANCELLED set from another thread is seen by the loading thread between
         * buffer reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Epoch milliseconds when the file was saved. */
        public long timestamp;

        /**
         * Only save() uses it; a loader made for reading passes null.
         */
        private final Playlist playlist;
        /**
         * open() sets it only when the file parsed, and read() builds from it.
         */
        private JSONObject playlistJson;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp. A missing file throws FileNotFoundException. */
        public void open(Context context, String fileName) throws IOException {
            // A loader that is already cancelled returns at once without opening the file.
            if (!moveTo(LoaderState.READING)) {
                return;
            }
            String text;
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Stops at end of stream or as soon as a cancel is seen; the check below then
                // drops the partial text.
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            }
            finally {
                in.close();
            }
            // A cancelled read returns without parsing and leaves the state CANCELLED and
            // playlistJson null, so read() gives null.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // Both keys are required. A file that lacks either one, or is not JSON at all,
                // ends in FAILED without an exception, so callers check hasFailed().
                timestamp = json.getLong(KEY_TIMESTAMP);
                playlistJson = json.getJSONObject(KEY_PLAYLIST);
                moveTo(LoaderState.DONE);
            }
            catch (JSONException e) {
                moveTo(LoaderState.FAILED);
            }
        }

        /** Builds the playlist that open() read; null when nothing was read. */
        public Playlist read(Context context) throws IOException {
            // A cancel that comes after a successful open() also gives null, even though
            // playlistJson is set.
            if (playlistJson == null || isCancelled()) {
                return null;
            }
            try {
                // Runs on every call, so each read() gives a new Playlist object from the same
                // JSON.
                return fromJson(playlistJson);
            }
            catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from valueOf on an unknown mode or track type
                // name.
                throw new IOException("Invalid playlist file", e);
            }
        }

        /** Writes the playlist with the current time; IOException when it cannot be written. */
        public void save(Context context, String fileName) throws IOException {
            moveTo(LoaderState.WRITING);
            try {
                JSONObject json = new JSONObject();
                // Set before writing, so timestamp holds this save's time even if the write then
                // fails.
                timestamp = System.currentTimeMillis();
                json.put(KEY_TIMESTAMP, timestamp);
                json.put(KEY_PLAYLIST, playlist.toJson());
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }
                moveTo(LoaderState.DONE);
            }
            catch (JSONException e) {
                // Both catches set FAILED, unless the loader was cancelled, and hand the failure
                // to the caller as an IOException.
                moveTo(LoaderState.FAILED);
                throw new IOException("Playlist cannot be written", e);
            }
            catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            // The state is read once, so both comparisons test the same value while another thread
            // may change it.
            LoaderState current = state;
            return current == LoaderState.READING || current == LoaderState.WRITING;
        }

        /** Ended without a result: failed or cancelled. */
        public boolean isStopped() {
            LoaderState current = state;
            return current == LoaderState.FAILED || current == LoaderState.CANCELLED;
        }

        /** False, and no change, once the state is CANCELLED. */
        private boolean moveTo(LoaderState next) {
            // CANCELLED is final: no later step can leave it, which is how a cancel from another
            // thread survives the steps after it.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). A
     * "podcast" track is expanded into the episodes of its feed, fetched over HTTP; it therefore
     * runs on a worker thread. cancel() may come from another thread and wins over any result.
     */
    public static class PlaylistExpander {

        /**
         * Values of phase: PENDING until expand starts, RUNNING while it runs, and DONE after it
         * ends, whether it finished, failed or was cancelled.
         */
        private static final int PENDING = 0;
        private static final int RUNNING = 1;
        private static final int DONE = 2;
        /**
         * Applied separately to connecting and to reading the feed.
         */
        private static final int TIMEOUT_MILLISECS = 15000;

        /** The playlist id. */
        public String name;
        public String title;
        public String ownerName;
        public String detailActivityClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Asset sub-folder of the bundled tracks. */
        public String folder = "audio";

        public String author;
        public String description;
        public String link;
        public String imageUrl;
        public String image;
        public String creator;
        public String info;
        public String annotation;
        public String artwork;
        public String copyright;
        public String language;
        public String category;
        public String url;
        public String path;
        public String password;
        public String username;
        public String userAgent;
        public String prefix;
        public String suffix;
        public String trackType;

        /**
         * Collects the tracks while expand runs; build copies them into the new playlist.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile int phase = PENDING;
        /**
         * cancelled is set from another thread and failed is set by expand; both are checked
         * between tracks, and either one makes build return null.
         */
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * Leaves name and title null, so a playlist built from it has a null id and, in isSameAs,
         * matches only its own object.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /** Adds the tracks of the four arrays; returns this expander. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // The four arrays are read separately; titles and descriptions shorter than files give
            // empty text.
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one item a track, or the episodes of a podcast feed. A feed that cannot be read
         * fails the expansion. Cancelling stops between tracks and between episodes.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            phase = RUNNING;
            // Example: with 3 files and 2 types, the third track is read as audio; a failed feed
            // at index 1 ends the loop before index 2.
            for (int index = 0; index < files.length && !cancelled && !failed; index++) {
                String type = index < trackTypes.length ? trackTypes[index] : TRACK_TYPE_AUDIO;
                if (TRACK_TYPE_PODCAST.equals(type)) {
                    try {
                        readFeed(files[index]);
                    }
                    catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // Items added before this stay in the list, but build returns null once
                        // failed is set.
                        failed = true;
                    }
                }
                else {
                    // Any type other than podcast or stream, a missing one included, gives an
                    // audio item.
                    items.add(new AudioItem(files[index], entry(titles, index), entry(descriptions, index),
                            TRACK_TYPE_STREAM.equals(type) ? AudioItem.Type.STREAM : AudioItem.Type.AUDIO));
                }
            }
            // Set even after a failure or a cancel, so phase alone does not mean success; build
            // checks the flags.
            phase = DONE;
            return this;
        }

        /** The playlist; null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            // The new playlist has no current track; currentIndex stays -1 until it is set.
            Playlist playlist = new Playlist();
            playlist.id = name;
            playlist.title = title;
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.description = description;
            playlist.link = link;
            playlist.imageUrl = imageUrl;
            playlist.image = image;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.artwork = artwork;
            playlist.copyright = copyright;
            playlist.language = language;
            playlist.category = category;
            playlist.url = url;
            playlist.path = path;
            playlist.password = password;
            playlist.username = username;
            playlist.userAgent = userAgent;
            playlist.prefix = prefix;
            playlist.suffix = suffix;
            playlist.trackType = trackType;
            // Copies the references into the playlist's own list, so later adds to this expander
            // do not show up in it; the item objects themselves are shared.
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Created and not started yet. */
        public boolean isPending() {
            // Both this and isRunning return false after cancel(), whatever the phase.
            return phase == PENDING && !cancelled;
        }

        public boolean isRunning() {
            return phase == RUNNING && !cancelled;
        }

        private static String entry(String[] values, int index) {
            // A null or short array gives empty text instead of an exception: index 3 of a
            // 2-element array gives "".
            return values != null && index < values.length ? values[index] : "";
        }

        /** Adds an item for every <item> of the feed that has an enclosure. */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // getInputStream below throws IOException for a failed connection or an HTTP error
            // status, and expand turns that into a failed expansion.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // Without userAgent the connection keeps its default User-Agent header.
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            try {
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect the encoding from the document.
                    parser.setInput(in, null);
                    AudioItem episode = null;
                    String text = null;
                    // The cancel test runs at every parser event, not only between items, and
                    // episodes added before a cancel stay in the list.
                    for (int event = parser.getEventType();
                            event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            // Text is cleared at each start tag and after each end tag inside an
                            // item, so it holds only the text just before the closing tag being
                            // handled.
                            text = null;
                            // A channel's own title and description come before any item and are
                            // ignored, because no episode is open when they close.
                            if ("item".equals(tag)) {
                                episode = new AudioItem(null, "", "", AudioItem.Type.AUDIO);
                            }
                            else if (episode != null && "enclosure".equals(tag)) {
                                // The enclosure's url attribute becomes the address; it is null
                                // when the attribute is absent.
                                episode.uri = parser.getAttributeValue(null, "url");
                            }
                        }
                        else if (event == XmlPullParser.TEXT) {
                            text = parser.getText();
                        }
                        else if (event == XmlPullParser.END_TAG && episode != null) {
                            if ("item".equals(tag)) {
                                // An item without an enclosure url is dropped.
                                if (episode.uri != null) {
                                    items.add(episode);
                                }
                                episode = null;
                            }
                            else if (text != null && "title".equals(tag)) {
                                episode.title = text.trim();
                            }
                            else if (text != null && "description".equals(tag)) {
                                episode.description = text.trim();
                            }
                            else if (text != null && "pubDate".equals(tag)) {
                                // The raw pubDate text goes into year unchanged.
                                episode.year = text.trim();
                            }
                            text = null;
                        }
                    }
                }
                finally {
                    in.close();
                }
            }
            finally {
                connection.disconnect();
            }
        }
    }
}
