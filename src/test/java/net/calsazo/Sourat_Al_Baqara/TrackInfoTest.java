/*
 * Checks the background tasks that read live stream status and audio tags, each of which reports
 * through a callback. Every callback appends its arguments to one list, so a test reads the
 * sequence of calls by index. An error adds the URL and then the code, while a status or tag
 * result adds one object. finish() waits for a task and drains the main looper, so callbacks
 * posted there have run before the asserts. Status pages and audio files come from a local HTTP
 * server over stubs/www, and tags are supplied through Robolectric's metadata retriever shadow.
 */
package net.calsazo.Sourat_Al_Baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String base;
    /**
     * Both callbacks share this list. JUnit creates a fresh test instance for each test method, so
     * the list starts empty every time.
     */
    private final List<Object> results = new ArrayList<>();

    private final HtmlFetchTask.DownloadCallback downloadCallback = new HtmlFetchTask.DownloadCallback() {
        @Override
        public void onError(String url, int code) {
            results.add(url);
            results.add(code);
        }

        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            results.add(info);
        }
    };

    private final TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(new File("stubs/www"), 0);
        base = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until doInBackground has returned. Work the task posts to the main looper,
        // such as onPostExecute, runs only when idle() drains it.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusIsReadFromTheStatusPage() throws Exception {
        finish(new HtmlFetchTask(downloadCallback).execute(base + "stream"));

        // A single entry shows that no error callback came before the status.
        assertEquals(1, results.size());
        final ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Test Artist - Live Song", info.getSongTitle());
    }

    @Test
    public void missingStatusPageReportsMinusOneThenEmpty() throws Exception {
        finish(new HtmlFetchTask(downloadCallback).execute(base + "missing"));

        // The order of URL, then -1, then the empty status shows that a failed fetch reports the
        // error first and still delivers a status afterwards. assertSame checks that this status
        // is the shared empty() instance, not a new object.
        assertEquals(base + "missing", results.get(0));
        assertEquals(-1, results.get(1));
        assertSame(ShoutcastInfo.empty(), results.get(2));
    }

    @Test
    public void pageWithoutStatusLineReportsMinusThree() throws Exception {
        finish(new HtmlFetchTask(downloadCallback).execute(base + "nostatus/"));

        // The URL sits at index 0, so the code is read from index 1.
        assertEquals(-3, results.get(1));
        assertSame(ShoutcastInfo.empty(), results.get(2));
    }

    @Test
    public void tagsOfBundledAssetAndRemoteFile() throws Exception {
        final AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/track1.mp3");
        // The shadow looks up metadata by data source, so this key is built from the same
        // descriptor, start offset and length as the asset the task is given.
        final DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset Title");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        final String remote = base + "track.mp3";
        // The remote file is keyed by its URL string and given only an artist.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");

        // The asset task runs first, so its result lands at index 0 and the remote one at index 1.
        finish(new AssetInfoTask(trackInfoCallback).execute(afd));
        finish(new StreamInfoTask(trackInfoCallback).execute(remote));

        final TrackInfo assetInfo = (TrackInfo) results.get(0);
        assertEquals("Asset Title", assetInfo.title);
        assertEquals("Asset Artist", assetInfo.artist);
        assertEquals("Asset Album", assetInfo.album);
        assertEquals("2001", assetInfo.year);
        final TrackInfo remoteInfo = (TrackInfo) results.get(1);
        assertEquals("Remote Artist", remoteInfo.artist);
        // When a file has some tags, a missing tag comes back as an empty string rather than null.
        // Compare fileWithoutTagsGivesNull, where a file with no tags at all gives a null result.
        assertEquals("", remoteInfo.album);
    }

    @Test
    public void fileWithoutTagsGivesNull() throws Exception {
        // No metadata is registered for episode2.mp3, so the callback must fire exactly once, with
        // null.
        finish(new StreamInfoTask(trackInfoCallback).execute(base + "episode2.mp3"));

        assertEquals(1, results.size());
        assertNull(results.get(0));
    }
}
