/*
 * Tests the screens' generated playlist managers by sending them LOAD, EXPAND, SAVE and CANCEL
 * intents and reading back the results in two ways: local broadcasts gathered by the receiver from
 * setUp, and static methods found by reflection from their signature, since the names differ per
 * manager. run builds a fresh manager for each intent, handles it on the test thread and idles the
 * main looper so the broadcasts arrive. handle instead calls onHandleIntent on an existing
 * instance, so a cancel sent to that instance affects its later jobs. Expansion tests need a stub
 * HTTP server on port 8089, which startServer opens and tearDown stops.
 */
package net.calsazo.Sourat_Al_Baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The eleven playlist managers, driven by their intents, and the Playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "net.calsazo.Sourat_Al_Baqara";
    /**
     * Extra names are shared by all managers, while action and broadcast names carry the screen
     * name.
     */
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";
    /**
     * Each name must match both a class named PKG.name_PlaylistManager and resource arrays named
     * name_track_files, _titles, _descriptions and _types.
     */
    private static final String[] SCREENS = {"Audio322550", "Audio322553", "Audio322555", "Audio322556",
            "Audio322559", "Podcast31972", "Podcast31973", "Podcast31974", "Podcast31975", "Podcast31976",
            "Podcast31977"};
    /** Episodes in stubs/www/feed.xml. */
    private static final int FEED_ITEMS = 2;

    private Application app;
    /**
     * Cleared by run; broadcast() returns the last match from it.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Stays null unless a test starts the stub server.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Five broadcast names for each of the eleven screens, 55 actions in one filter.
        for (String screen : SCREENS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(PKG + "." + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        // Broadcasts with the default category still match; ones with no category match anyway.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Stopped at once so the port is free for the next test.
            server.stop(0);
        }
    }

    // ---- jobs ----

    @Test
    public void loadReadsAFreshPlaylistBackAndReportsStaleOrMissingOnes() throws Exception {
        for (String screen : SCREENS) {
            Playlist saved = expandedFromArrays(screen);
            // A freshly saved file, so the load below with a 24-hour limit finds it young enough.
            new Playlist.PlaylistLoader(saved).save(app, file(screen));

            run(screen, load(screen, 24L * 3600 * 1000));
            assertEquals(screen, PlaylistStatus.FRESH, status(screen));
            assertEquals(saved.id, broadcast(screen, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = current(screen);
            assertEquals(saved.title, loaded.title);
            assertTrue(screen, loaded.hasSameOrder(saved));

            // Makes sure the file is older than the 1 ms limit of the next load, so it is reported
            // stale.
            Thread.sleep(5);
            run(screen, load(screen, 1));
            assertEquals(screen, "STALE", broadcast(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            app.deleteFile(file(screen));
            // A max age of 0 sets no limit, since the load after expanding reads a file saved
            // moments earlier; the file is gone, so the status is NOT_FOUND.
            run(screen, load(screen, 0));
            assertEquals(screen, "NOT_FOUND", broadcast(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(PlaylistStatus.NOT_FOUND, status(screen));

            // An unreadable file ends the load: the screens load again on their next start.
            OutputStream out = app.openFileOutput(file(screen), Context.MODE_PRIVATE);
            // Truncated JSON that the loader cannot parse.
            out.write("{\"timestamp\":".getBytes("UTF-8"));
            out.close();
            run(screen, load(screen, 0));
            assertEquals(screen, "ERROR_LOADING", broadcast(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // After the failed load, every static busy flag of the manager must read false again.
            assertTrue(screen, readers(screen, false));
        }
    }

    @Test
    public void expandFetchesTheFeedsBroadcastsAndSavesTheResult() throws Exception {
        server = startServer(new File("stubs/www"), null, null);
        // Every source lasts 1000 ms; the player is only needed to take the playlist a pending
        // PLAY is waiting for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // Reload intent aimed at AudioService itself; it only has to exist so the PLAY can wait
        // for a playlist.
        PendingIntent reload = PendingIntent.getService(app, 0, new Intent(app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        for (String screen : SCREENS) {
            received.clear();
            // expand also makes a seed playlist current, so current(screen).id on the next line is
            // that seed's id, screen + "/playlist".
            Intent expand = expand(screen, true);
            // A play waiting for this playlist (as from the notification) takes the expanded one.
            player.get().onStartCommand(new Intent(PKG + ".audio.action.PLAY").putExtra(PKG + ".extra.PLAYLIST_ID",
                    current(screen).id).putExtra(PKG + ".extra.PLAYLIST_LOAD_INTENT", reload), 0, 1);
            run(screen, expand);
            // assertSame: the player holds the very object the manager expanded, not a copy.
            assertSame(screen, current(screen), player.get().getPlaylist());
            assertEquals(screen, PlaylistStatus.SAVED, status(screen));
            assertNotNull(screen, broadcast(screen, "PLAYLIST_EXPANDED"));
            assertNotNull(screen, broadcast(screen, "PLAYLIST_SAVED"));
            Playlist expanded = current(screen);
            assertEquals(screen, expectedSize(screen), expanded.size());
            // Only screens whose feeds include the second episode check it; its publication date
            // is stored in the year field.
            if (expanded.indexOf("http://localhost:8089/episode2.mp3") >= 0) {
                AudioItem episode = expanded.getItem(expanded.indexOf("http://localhost:8089/episode2.mp3"));
                assertEquals("Episode Two", episode.title);
                assertEquals("Mon, 13 Jan 2020 10:00:00 GMT", episode.year);
            }

            // Reading the saved file back must give the same order as the expanded playlist.
            run(screen, load(screen, 0));
            assertNotNull(screen, broadcast(screen, "PLAYLIST_LOADED"));
            assertTrue(screen, current(screen).hasSameOrder(expanded));
        }
        player.destroy();
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndReportsAnUnwritableFile() throws Exception {
        for (String screen : SCREENS) {
            // SAVE writes whatever playlist is current, so one is set first.
            setCurrent(screen, expandedFromArrays(screen));
            run(screen, action(screen, "SAVE").putExtra(EXTRA + "FILENAME", file(screen)));
            assertEquals(screen, PlaylistStatus.SAVED, status(screen));
            assertEquals(file(screen), broadcast(screen, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
            assertTrue(app.getFileStreamPath(file(screen)).isFile());

            app.deleteFile(file(screen));
            // A directory under the file's name makes the write fail.
            assertTrue(app.getFileStreamPath(file(screen)).mkdirs());
            run(screen, action(screen, "SAVE").putExtra(EXTRA + "FILENAME", file(screen)));
            assertEquals(screen, PlaylistStatus.ERROR_SAVING, status(screen));
            assertEquals("ERROR_SAVING", broadcast(screen, "ERROR").getStringExtra(EXTRA + "STATUS"));
            // Removing the directory frees the path again.
            assertTrue(app.getFileStreamPath(file(screen)).delete());
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // requested opens when the server receives a request, which means the manager is
        // mid-expansion; release lets the server answer.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // No root here: the blocking server serves stubs/www itself.
        server = startServer(null, requested, release);
        String screen = "Podcast31972";
        // A single instance, because the CANCEL must reach the same object that is expanding.
        final IntentService manager = Robolectric.buildIntentService(managerClass(screen)).create().get();
        final Intent expand = expand(screen, false);
        // onHandleIntent runs on the worker thread while onStartCommand takes the CANCEL on this one.
        Thread worker = new Thread(() -> {
            try {
                handle(manager, expand);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // While it is expanding, the manager reports EXPANDING and every static boolean reader
        // answers true.
        assertEquals(PlaylistStatus.EXPANDING, status(screen));
        assertTrue(readers(screen, true));

        // Cancel comes first and the feed answer after it, so the fetch finishes only once the
        // cancel is recorded.
        manager.onStartCommand(action(screen, "CANCEL"), 0, 2);
        release.countDown();
        worker.join(10000);
        // Delivers the broadcasts the worker posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(screen));
        assertEquals("CANCELLED_EXPANDING", broadcast(screen, "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcast(screen, "PLAYLIST_EXPANDED"));
        assertTrue(readers(screen, false));
    }

    @Test
    public void cancelTurnsALaterLoadOrExpansionOfTheSameManagerIntoACancel() throws Exception {
        for (String screen : SCREENS) {
            // A saved file exists, so the load would succeed if it were not cancelled.
            new Playlist.PlaylistLoader(expandedFromArrays(screen)).save(app, file(screen));
            IntentService manager = Robolectric.buildIntentService(managerClass(screen)).create().get();
            // A CANCEL with no job running still turns this instance's next load into a cancel.
            manager.onStartCommand(action(screen, "CANCEL"), 0, 1);
            handle(manager, load(screen, 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, PlaylistStatus.CANCELLED_LOADING, status(screen));
            assertNull(screen, broadcast(screen, "PLAYLIST_LOADED"));

            received.clear();
            // A later expansion on the same instance is cancelled too and sends exactly one
            // broadcast.
            handle(manager, expand(screen, false));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, PlaylistStatus.CANCELLED_EXPANDING, status(screen));
            assertEquals(screen, 1, received.size());
        }
    }

    // ---- rules ----

    @Test
    public void aFeedThatCannotBeReadFailsTheExpansion() throws Exception {
        // Serves from target/no-www rather than stubs/www, so the feed request does not get the
        // stub feed.
        server = startServer(new File("target/no-www"), null, null);
        String screen = "Podcast31975";
        run(screen, expand(screen, true));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status(screen));
        // SAVE_AFTER_EXPANDING was set, but a failed expansion must not save.
        assertNull(broadcast(screen, "PLAYLIST_SAVED"));
    }

    @Test
    public void aCancelledOrBrokenReadGivesNoPlaylist() throws Exception {
        OutputStream out = app.openFileOutput("broken_playlist.json", Context.MODE_PRIVATE);
        out.write("{\"timestamp\":".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "broken_playlist.json");
        // open records the parse failure, and read then gives no playlist.
        assertTrue(loader.hasFailed());
        assertNull(loader.read(app));

        new Playlist.PlaylistLoader(expandedFromArrays("Audio322550")).save(app, "good_playlist.json");
        loader = new Playlist.PlaylistLoader();
        // The state is set to cancelled before open, so even a good file reads as null.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.open(app, "good_playlist.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.read(app));
    }

    @Test
    public void onlyListsWithAFeedAreExpandableAndItemsKnowWhereTheyLive() throws Exception {
        assertTrue(Playlist.isExpandable(app, array("Podcast31972", "types"), array("Podcast31972", "files")));
        assertFalse(Playlist.isExpandable(app, array("Audio322550", "types"), array("Audio322550", "files")));

        Playlist playlist = expandedFromArrays("Audio322550");
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isLocal());
        // Index 1 is remote but not a live stream, and index 2 is a live stream, going by these
        // assertions.
        assertTrue(playlist.getItem(1).isRemote() && !playlist.getItem(1).type.isLiveStream());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        assertTrue(new AudioItem("/sdcard/a.mp3", "a", "", AudioItem.Type.AUDIO).isLocal());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(playlist.getItem(2), 0);
        // Rewinds to 0 so the read starts at the written parcelable.
        parcel.setDataPosition(0);
        assertTrue(AudioItem.areEqual(playlist.getItem(2),
                parcel.<AudioItem>readParcelable(AudioItem.class.getClassLoader())));
    }

    // ---- helpers ----

    private static String file(String screen) {
        return screen + "_playlist.json";
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> managerClass(String screen) throws ClassNotFoundException {
        // Throws ClassNotFoundException for a screen without a manager of that name.
        return (Class<? extends IntentService>) Class.forName(PKG + "." + screen + "_PlaylistManager");
    }

    private Intent action(String screen, String action) throws ClassNotFoundException {
        // Carries an explicit component, so it reaches that manager class directly.
        return new Intent(PKG + "." + screen + ".PlaylistManager.action." + action, null, app, managerClass(screen));
    }

    private Intent load(String screen, long maxAge) throws ClassNotFoundException {
        return action(screen, "LOAD").putExtra(EXTRA + "FILENAME", file(screen))
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND of a seed playlist, as the screens send it. */
    private Intent expand(String screen, boolean save) throws Exception {
        // A seed carrying only a name, made current as a screen would before asking for an
        // expansion.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.name = screen + "/playlist";
        setCurrent(screen, seed.build());
        // The manager receives resource ids for the four arrays, not their contents.
        return action(screen, "EXPAND").putExtra(EXTRA + "FILENAME", file(screen))
                .putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private int array(String screen, String kind) {
        // getIdentifier returns 0 when the array does not exist.
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", PKG);
    }

    /** A playlist of the non-feed tracks of the screen's arrays (file names as titles). */
    private Playlist expandedFromArrays(String screen) {
        String[] types = app.getResources().getStringArray(array(screen, "types"));
        String[] files = app.getResources().getStringArray(array(screen, "files"));
        List<String> keptFiles = new ArrayList<String>();
        List<String> keptTypes = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            // Feed rows are left out, so no network is needed for these playlists.
            if (!"podcast".equals(types[i])) {
                keptFiles.add(files[i]);
                keptTypes.add(types[i]);
            }
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen + "/playlist", screen + " list");
        // File names double as titles, and an empty descriptions array is passed.
        return expander.expand(keptFiles.toArray(new String[0]), keptFiles.toArray(new String[0]),
                new String[0], keptTypes.toArray(new String[0])).build();
    }

    private int expectedSize(String screen) {
        int size = 0;
        for (String type : app.getResources().getStringArray(array(screen, "types"))) {
            // Each feed row stands for FEED_ITEMS episodes; types audio, podcast, audio give 1 + 2
            // + 1 = 4.
            size += "podcast".equals(type) ? FEED_ITEMS : 1;
        }
        return size;
    }

    private void run(String screen, Intent intent) throws ClassNotFoundException {
        received.clear();
        // A new manager for each intent, so no cancel or state of the instance carries over from
        // one job to the next.
        Robolectric.buildIntentService(managerClass(screen), intent).create().handleIntent().destroy();
        // Idling delivers the broadcasts to the receiver before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void handle(IntentService manager, Intent intent) throws Exception {
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected, so it is made accessible before it is invoked.
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
    }

    private Intent broadcast(String screen, String name) {
        Intent found = null;
        // The last broadcast with that action wins; null when none came.
        for (Intent intent : received) {
            if (intent.getAction().equals(PKG + "." + screen + ".PlaylistManager.broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    /** Calls the manager's static method of that shape, whatever the manager names it. */
    private static Object callStatic(String screen, Class<?> returns, Class<?>[] params, Object... args)
            throws Exception {
        for (Method method : managerClass(screen).getDeclaredMethods()) {
            // The first static method with this return type and exact parameter list is used;
            // getDeclaredMethods returns methods in no set order, so each shape must occur only
            // once per manager.
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && java.util.Arrays.equals(method.getParameterTypes(), params)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        // Reached when no method fits, such as after a signature change in a manager.
        throw new AssertionError(screen + " has no static " + returns.getSimpleName());
    }

    private PlaylistStatus status(String screen) throws Exception {
        // The status reader takes a ContextWrapper, which the Application is.
        return (PlaylistStatus) callStatic(screen, PlaylistStatus.class, new Class<?>[] {ContextWrapper.class}, app);
    }

    private Playlist current(String screen) throws Exception {
        // The only static method that takes no arguments and returns a Playlist.
        return (Playlist) callStatic(screen, Playlist.class, new Class<?>[0]);
    }

    private void setCurrent(String screen, Playlist playlist) throws Exception {
        // The only static void method taking a Playlist.
        callStatic(screen, void.class, new Class<?>[] {Playlist.class}, playlist);
    }

    /** Whether every static boolean reader (isLoading, isExpanding, isSaving and kin) answers expected. */
    private boolean readers(String screen, boolean expected) throws Exception {
        int count = 0;
        for (Method method : managerClass(screen).getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == boolean.class) {
                method.setAccessible(true);
                // Each static boolean method is invoked with the app as its single argument, so
                // all must take a context.
                if ((Boolean) method.invoke(null, app) != expected) {
                    return false;
                }
                count++;
            }
        }
        // Exactly three such readers must exist; a fourth or a missing one makes the check fail
        // even when every answer matched.
        return count == 3;
    }

    /**
     * Serves root on port 8089 (the arrays' addresses). With latches, each request waits for
     * release after signalling requested. Another worktree's test may hold the port for a while.
     */
    private static HttpServer startServer(final File root, final CountDownLatch requested,
            final CountDownLatch release) throws Exception {
        // Retries a busy port up to 61 times, 500 ms apart, about 30 seconds in all.
        for (int attempt = 0; ; attempt++) {
            try {
                if (requested == null) {
                    return StubServer.start(root, StubServer.PORT);
                }
                final HttpServer blocking = StubServer.start(new File("stubs/www"), StubServer.PORT);
                // The stub's root handler is swapped for one that blocks on the latches.
                blocking.removeContext("/");
                blocking.createContext("/", exchange -> {
                    // Counted down on every request; with a count of 1 only the first one matters.
                    requested.countDown();
                    try {
                        // Waits at most 10 seconds, then answers anyway.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                        // Keeps the interrupt flag for the server thread.
                        Thread.currentThread().interrupt();
                    }
                    // Answers from stubs/www at the request's path, like the plain stub server.
                    byte[] feed = Files.readAllBytes(new File("stubs/www" + exchange.getRequestURI().getPath()).toPath());
                    exchange.sendResponseHeaders(200, feed.length);
                    exchange.getResponseBody().write(feed);
                    exchange.close();
                });
                return blocking;
            }
            catch (BindException e) {
                // After the last attempt the bind failure is rethrown.
                if (attempt == 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }
}
