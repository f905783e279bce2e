/*
 * Drives each of the six Podcast list screens from its launcher intent, with a StubServer serving
 * a temporary copy of stubs/www on StubServer.PORT and the real AudioService and AudioCacheService
 * bound. runStartedServices is the one place started work runs: player and cache intents go to the
 * live services, playlist manager intents run synchronously and their actions are recorded in
 * managerActions, and any other intent is handed back to the caller. Rows are found by title after
 * a forced 480 by 4000 layout, and context entries are chosen by group id, with the row's adapter
 * position as item id. AsyncTasks are counted through an overridden executor so returnToScreen can
 * wait for background cache syncs.
 */
package net.calsazo.Sourat_Al_Baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The Podcast list screens, each started from its launcher intent with the stand-in server running
 * and the real AudioService and AudioCacheService bound. Only the UI is driven: rows, options menu
 * items and context menu items by group id (14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
 * 13 cancel download, 19 delete).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {
    private static final String PKG = "net.calsazo.Sourat_Al_Baqara";
    /**
     * These addresses assume the server listens on 8089, as the feed item added in the first test
     * does, and the cache and player key their records by these exact strings.
     */
    private static final String EPISODE_ONE = "http://localhost:8089/track.mp3";
    private static final String EPISODE_TWO = "http://localhost:8089/episode2.mp3";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Podcast31972.class},
            {Podcast31973.class},
            {Podcast31974.class},
            {Podcast31975.class},
            {Podcast31976.class},
            {Podcast31977.class},
        });
    }

    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private final Class<? extends Activity> screenClass;
    private Application app;
    private File www;
    private HttpServer server;
    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * Actions of every playlist manager intent that was run, in order; a test clears it to check
     * what a second launch does.
     */
    private final List<String> managerActions = new ArrayList<String>();
    /**
     * Shared by both services so every startCommand gets a new, increasing start id.
     */
    private int startId;
    /** AsyncTasks executed and not yet finished in the background. */
    private final AtomicInteger backgroundTasks = new AtomicInteger();

    public PodcastScreensTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AsyncTasks still run one after another in the background, as execute() does, but are
        // counted so a test can wait until all of them have finished.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            backgroundTasks.incrementAndGet();
            // Queuing on SERIAL_EXECUTOR keeps the tasks one at a time while the count tracks
            // them.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    command.run();
                }
                finally {
                    // Counting off in finally keeps the count right even when a task throws;
                    // otherwise returnToScreen would wait out its full deadline and fail.
                    backgroundTasks.decrementAndGet();
                }
            });
        });
        // Cache maps are kept by file name in a static table; each test starts with none.
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
        // Every data source reports 60000 ms of media and no preparation delay, so playback starts
        // at once and a track is long enough to pause and rewind.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        // The stand-in server serves a copy of stubs/www, so a test can change the feed.
        www = temp.newFolder("www");
        for (File file : new File("stubs/www").listFiles()) {
            // Only plain files are copied, so subfolders of stubs/www are not served.
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(www, file.getName()).toPath());
            }
        }
        startServer();

        // The screens and the player bind with the services' START intents.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bind(PKG + ".AudioCache.action.START", AudioCacheService.class, cache.get());
        player = Robolectric.buildService(AudioService.class).create();
        bind(PKG + ".audio.action.START", AudioService.class, player.get());
    }

    @After
    public void tearDown() {
        // Null when a test destroyed the screen and did not launch again, or when setUp failed
        // before a launch.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (player != null) {
            player.destroy();
            cache.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- jobs ----

    @Test
    public void theListIsExpandedFromTheFeedThenLoadedFromItsFileAndRefreshed() throws Exception {
        launch();
        assertTrue(managerActions.toString(), managerActions.get(0).endsWith("action.LOAD"));
        assertTrue(managerActions.toString(), managerActions.contains(action("EXPAND")));
        assertTrue(titles().containsAll(Arrays.asList("Episode One", "Episode Two")));
        assertTrue(app.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").isFile());
        List<String> expanded = titles();
        // Streaming Episode Two makes it the current track before the screen is closed, which the
        // second launch then checks.
        select(row("Episode Two"), 14);

        // Next time the saved file is read: no expansion, even with the server gone. Its tracks
        // come back in another order, and the playing one stays current.
        controller.pause().stop().destroy();
        controller = null;
        // Runs what the screen started while being destroyed, before the server goes away.
        runStartedServices();
        server.stop(0);
        File saved = app.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        JSONArray items = json.getJSONObject("playlist").getJSONArray("items");
        // Moves the first saved item to the end; expanded gets the same rotation two lines below,
        // so [A, B, C] becomes [B, C, A] in both.
        items.put(items.remove(0));
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        expanded.add(expanded.remove(0));
        managerActions.clear();
        launch();
        // LOAD must be the first action of the second launch, and no EXPAND may follow because the
        // saved file is used.
        assertEquals(Arrays.asList(action("LOAD")), managerActions.subList(0, 1));
        assertFalse(managerActions.toString(), managerActions.contains(action("EXPAND")));
        assertEquals(expanded, titles());
        // The playing track stays current even though its place in the list changed.
        assertEquals("Episode Two", player.get().getPlaylist().getCurrentItem().title);

        // Refresh expands the feed again and shows what it now holds.
        String feed = new String(Files.readAllBytes(new File(www, "feed.xml").toPath()), StandardCharsets.UTF_8);
        // Appends a third item before the channel closes; its enclosure reuses the Episode Two
        // file on the server.
        Files.write(new File(www, "feed.xml").toPath(), feed.replace("</channel>",
                "<item><title>Episode Three</title><enclosure url=\"http://localhost:8089/episode2.mp3\"/></item>"
                + "</channel>").getBytes(StandardCharsets.UTF_8));
        startServer();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runStartedServices();
        assertTrue(managerActions.contains(action("EXPAND")));
        assertTrue(titles().toString(), titles().contains("Episode Three"));
    }

    @Test
    public void aTappedRowOpensItsEpisodeAndGotoCurrentTrackOpensThePlayingOne() throws Exception {
        launch();
        row("Episode Two").performClick();
        // The tapped row's index in the shown list is the TRACK_INDEX the episode intent must
        // carry.
        Activity episode = openedEpisode(titles().indexOf("Episode Two"));
        assertEquals("Episode Two", text(episode, R.id.episode_title));
        assertEquals("The second episode.", text(episode, R.id.episode_description));
        assertTrue(text(episode, R.id.episode_date).contains("2020"));

        select(row("Episode One"), 14);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        episode = openedEpisode(titles().indexOf("Episode One"));
        assertEquals("Episode One", text(episode, R.id.episode_title));
    }

    @Test
    public void theContextMenuStreamsPausesRewindsStopsAndPlays() throws Exception {
        launch();
        // An idle remote episode offers only Stream.
        assertEquals(groups(14), contextGroups(row("Episode Two")));
        select(row("Episode Two"), 14);
        AudioService service = player.get();
        assertTrue(service.isPlaying());
        assertEquals("Episode Two", service.getCurrentItem().title);

        // Advances the looper clock by two seconds so the player's position moves past 0 and
        // pause, stop and rewind are offered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(contextGroups(row("Episode Two")).containsAll(groups(16, 17, 18)));
        select(row("Episode Two"), 16);
        assertTrue(service.isPaused());
        // A paused track offers Stream again alongside Stop and Rewind, but no longer Pause.
        assertEquals(groups(14, 17, 18), contextGroups(row("Episode Two")));

        // Where the paused track was left is kept once another plays, and it starts there again.
        final int left = service.getPosition();
        View asset = assetRow();
        // The bundled track offers only Play.
        assertEquals(groups(15), contextGroups(asset));
        select(asset, 15);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentItem().isAsset());
        assertTrue(contextGroups(row("Episode Two")).contains(18));
        select(row("Episode Two"), 14);
        // At least the kept position, since playback resumes where it was left and may already
        // have moved on.
        assertTrue(service.getPosition() >= left);

        select(row("Episode Two"), 18);
        // Rewind resets both the player's position and the cache's recorded progress to 0.
        assertEquals(0, service.getPosition());
        assertEquals(0, cache.get().getProgress(EPISODE_TWO));
        select(row("Episode Two"), 17);
        assertTrue(service.isStopped());
    }

    @Test
    public void theContextMenuCancelsADownloadAndDeletesADownloadedFile() throws Exception {
        launch();
        AudioCacheService cacheService = cache.get();
        // Setting the status directly makes the row show a download in progress without running
        // one.
        cacheService.setStatus(EPISODE_ONE, CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(groups(13), contextGroups(row("Episode One")));
        List<Intent> started = select(row("Episode One"), 13);
        // The first intent handed back is the downloader's cancel, with the episode's URI as
        // extra.
        assertEquals(PKG + ".FileDownloader.action.CANCEL", started.get(0).getAction());
        assertEquals(EPISODE_ONE, started.get(0).getStringExtra(PKG + ".extra.FROM_URI"));

        File file = download(EPISODE_TWO);
        // Once downloaded, Episode Two offers Play and Delete.
        assertEquals(groups(15, 19), contextGroups(row("Episode Two")));
        select(row("Episode Two"), 19);
        // Deleting runs in the background, so the test waits until the file is gone and a toast
        // has been shown.
        waitFor(() -> !file.exists() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(cacheService.isDownloaded(EPISODE_TWO));
        assertFalse(status(row("Episode Two")).equals(screen.getString(R.string.cache_status_downloaded)));
    }

    @Test
    public void theOptionsMenuOpensPreferencesSetsRepeatModesAndStops() throws Exception {
        launch();
        shadowOf(screen).clickMenuItem(R.id.preferences);
        // The preferences screen is started by class name, which is checked from the started
        // intent.
        assertEquals(PKG + ".PodcastPreferences", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        AudioService service = player.get();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        select(row("Episode One"), 14);
        assertTrue(service.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        // Runs the stop intent the menu item started, so the player has stopped before the check.
        runStartedServices();
        assertTrue(service.isStopped());
    }

    @Test
    public void theCacheRecordsFollowTheFilesAndThePlayer() throws Exception {
        launch();
        AudioCacheService cacheService = cache.get();
        File file = download(EPISODE_TWO);

        // Coming back to the screen online with the file there: a finished download whose record
        // is not saved is saved.
        cacheService.setSaved(EPISODE_TWO, false);
        returnToScreen();
        assertTrue(cacheService.getItem(EPISODE_TWO).saved);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cacheService.getStatus(EPISODE_TWO));
        assertTrue(file.exists());

        // With the server gone, Play on the downloaded episode plays its file.
        server.stop(0);
        select(row("Episode Two"), 15);
        // The player's private MediaPlayer is read by reflection to get its shadow's data source.
        Field mediaPlayer = AudioService.class.getDeclaredField("mediaPlayer");
        mediaPlayer.setAccessible(true);
        assertEquals(DataSource.toDataSource(file.getPath()),
                shadowOf((MediaPlayer) mediaPlayer.get(player.get())).getDataSource());
        returnToScreen();
        assertEquals(screen.getString(R.string.cache_status_playing), status(row("Episode Two")));

        View assetRow = assetRow();
        // The bundled track's URI is read from the adapter so its cache status can be checked
        // later.
        String asset = ((AudioListAdapter) list().getAdapter()).getItem(list().getChildAdapterPosition(assetRow)).uri;
        select(assetRow, 15);
        // Left over from an earlier play.
        cacheService.setStatus(EPISODE_ONE, CacheItem.CacheStatus.PLAYING);

        // Coming back to the screen while offline: the saved flag of the download is dropped, the
        // playing track shows PLAYING and the one no longer playing STOPPED.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        returnToScreen();
        assertEquals(CacheItem.CacheStatus.STOPPED, cacheService.getStatus(EPISODE_ONE));
        assertEquals(CacheItem.CacheStatus.PLAYING, cacheService.getStatus(asset));
        assertFalse(cacheService.getItem(EPISODE_TWO).saved);
    }

    // ---- rules ----

    @Test
    public void aRefreshThatCannotReadTheFeedKeepsTheList() throws Exception {
        launch();
        List<String> shown = titles();
        // Deleting the feed means the server cannot serve it when refresh asks for it.
        assertTrue(new File(www, "feed.xml").delete());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runStartedServices();
        assertTrue(managerActions.contains(action("EXPAND")));
        // Expansion was tried, yet the rows shown are unchanged.
        assertEquals(shown, titles());
    }

    @Test
    public void anEpisodeScreenWithoutItsTrackCloses() throws Exception {
        launch();
        row("Episode One").performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // One past the last row, so the episode screen gets an index with no track behind it.
        intent.putExtra("TRACK_INDEX", titles().size());
        Activity episode = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        assertTrue(episode.isFinishing());
    }

    // ---- helpers ----

    private void startServer() throws Exception {
        // Up to 121 attempts 500 ms apart, about a minute, before the BindException is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                server = StubServer.start(www, StubServer.PORT);
                return;
            }
            catch (BindException e) {
                // Another worktree's test may hold the port for a while.
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private void bind(String action, Class<?> serviceClass, android.app.Service service) {
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** Downloads the track into the cache, as the cache service's downloader does; returns its file. */
    private File download(String uri) throws Exception {
        // The false argument is passed as it stands; the queued downloader intent is then run
        // below.
        cache.get().download(uri, false);
        for (Intent intent : runStartedServices()) {
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                // Runs the download synchronously on the test thread and destroys the service
                // afterwards.
                Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent().destroy();
            }
        }
        // Idles so what the finished download posted to the main looper reaches the cache service
        // before it is checked.
        idle();
        assertTrue(cache.get().isDownloaded(uri));
        File file = new File(cache.get().getFilePath(uri));
        assertTrue(file.exists());
        return file;
    }

    /** Starts the screen from its launcher intent and runs what it starts until its list is shown. */
    private void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, screenClass);
        controller = Robolectric.buildActivity(screenClass, launcher).setup();
        screen = controller.get();
        runStartedServices();
    }

    private String action(String name) {
        // For Podcast31972 and "LOAD" this gives PKG +
        // ".Podcast31972.PlaylistManager.action.LOAD".
        return PKG + "." + screenClass.getSimpleName() + ".PlaylistManager.action." + name;
    }

    /**
     * Runs the services the app started: the playlist manager, the player and the cache service;
     * returns the other intents (loaders, savers, downloader) without running them.
     */
    @SuppressWarnings("unchecked")
    private List<Intent> runStartedServices() throws Exception {
        List<Intent> others = new ArrayList<Intent>();
        idle();
        // Idling after each intent lets a handled intent start further services, which the same
        // loop then picks up until the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // The intent is delivered to the already bound instance, so the screen and the
                // test see the same service state.
                player.withIntent(intent).startCommand(0, ++startId);
            }
            else if (name.equals(AudioCacheService.class.getName())) {
                cache.withIntent(intent).startCommand(0, ++startId);
            }
            else if (name.endsWith("_PlaylistManager")) {
                managerActions.add(intent.getAction());
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent)
                        .create().handleIntent().destroy();
            }
            else {
                others.add(intent);
            }
        }
        return others;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background tasks post their results to it). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Generous: the background work is slow when the machine is busy.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Leaves the screen and comes back, then waits until every cache sync the return started
     * (one per service connection) has finished and posted its result.
     */
    private void returnToScreen() throws InterruptedException {
        // Pause and stop first so restart and resume run the screen's return path, which
        // reconnects to the services and starts their syncs.
        controller.pause().stop().restart().resume();
        // A finished task has posted its result before it is counted off, so once none is left
        // and the main looper is idle, nothing more is to come.
        waitFor(() -> backgroundTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Laid out tall enough to hold every row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private List<String> titles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<String>();
        // Child i is taken to be row i, so an index in titles() is also a child index, which row()
        // relies on.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private View row(String title) {
        int index = titles().indexOf(title);
        // Fails with the title as message when no row shows it.
        assertTrue(title, index >= 0);
        return list().getChildAt(index);
    }

    /** The row of the bundled track. */
    private View assetRow() {
        RecyclerView list = list();
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The child's adapter position maps the view back to its playlist item.
            if (adapter.getItem(list.getChildAdapterPosition(list.getChildAt(i))).isAsset()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no bundled track");
    }

    private ContextMenuBuilder contextMenu(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu through the row's context menu listener, as a long press would.
        row.createContextMenu(menu);
        return menu;
    }

    private TreeSet<Integer> contextGroups(View row) {
        ContextMenuBuilder menu = contextMenu(row);
        // A sorted set drops duplicate groups and compares equal to a set built by groups() with
        // the same ids.
        TreeSet<Integer> groups = new TreeSet<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private static TreeSet<Integer> groups(Integer... groups) {
        return new TreeSet<Integer>(Arrays.asList(groups));
    }

    /** Selects the row's context menu entry of that group and runs what it starts. */
    private List<Intent> select(View row, int group) throws Exception {
        ContextMenuBuilder menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The entry's item id must be the row's adapter position, which is how the screen
                // knows which track was chosen.
                assertEquals(list().getChildAdapterPosition(row), item.getItemId());
                assertTrue(screen.onContextItemSelected(item));
                return runStartedServices();
            }
        }
        // Fails listing the groups the row does offer.
        throw new AssertionError("no entry " + group + " in " + contextGroups(row));
    }

    /** The episode screen the screen started last, built from that intent. */
    private Activity openedEpisode(int trackIndex) throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        // The episode screen's class is the list screen's class name plus "_Episode".
        assertEquals(screenClass.getName() + "_Episode", intent.getComponent().getClassName());
        assertEquals(trackIndex, intent.getIntExtra("TRACK_INDEX", -1));
        // The intent must carry FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> episodeClass =
                (Class<? extends Activity>) Class.forName(screenClass.getName() + "_Episode");
        // Built from the very intent the list screen started, so its extras reach the episode
        // screen unchanged.
        return Robolectric.buildActivity(episodeClass, intent).setup().get();
    }

    private static String status(View row) {
        return ((TextView) row.findViewById(R.id.row_status)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
