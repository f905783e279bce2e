/*
 * Robolectric tests of AudioCacheService and the IntentServices it starts, each driven by hand:
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. setUp starts a stub
 * HTTP server on a free port, empties the static cache maps and records every local broadcast of
 * interest. A test calls the cache service's API, then takes each started intent from the shadow
 * application with nextStarted and runs the matching IntentService on it. It idles the main looper
 * so broadcasts arrive. tearDown stops the server, unregisters the receiver and destroys every
 * service still held.
 */
package net.calsazo.Sourat_Al_Baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The receiver strips this prefix, so recorded actions read like
     * "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String PREFIX = "net.calsazo.Sourat_Al_Baqara.";
    private static final String CACHE_BROADCAST = PREFIX + "AudioCache.broadcast.";
    private static final String DOWNLOADER_BROADCAST = PREFIX + "FileDownloader.broadcast.";
    /**
     * Every cache file that a test touches, and setUp empties the in-memory map of each one.
     */
    private static final String[] CACHE_FILES = {"audio_cache.dat", "Podcast31972_cache.dat", "Audio322555_cache.dat"};

    private HttpServer server;
    private String base;
    private Application app;
    /**
     * broadcasts keeps every received action in arrival order, while errors keeps the whole ERROR
     * intents so their extras can be checked.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Intent> errors = new ArrayList<>();
    /**
     * Each started service maps to its controller so that tearDown can destroy it.
     */
    private final Map<AudioCacheService, ServiceController<AudioCacheService>> services = new HashMap<>();
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = StubServer.start(new File("stubs/www"), 0);
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        // The maps in memory are static: each test starts as a new process would.
        for (String name : CACHE_FILES)
            AudioCacheService.putCache(name, null);

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction(CACHE_BROADCAST + action);
        filter.addAction(DOWNLOADER_BROADCAST + "PROGRESS");
        filter.addAction(DOWNLOADER_BROADCAST + "CANCELLED");
        filter.addAction(PREFIX + "AudioCacheLoader.broadcast.ERROR");
        // An intent matches a filter only if every one of its categories is listed, so this admits
        // broadcasts sent with DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                broadcasts.add(action.substring(PREFIX.length()));
                if (action.equals(CACHE_BROADCAST + "ERROR"))
                    errors.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // LocalBroadcastManager outlives the test: its receivers must go.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Iterates over a copy of the keys, because stopCacheService removes entries from the map.
        for (AudioCacheService service : new ArrayList<>(services.keySet()))
            stopCacheService(service);
    }

    /** Started and bound as the podcast screens do it. */
    private AudioCacheService startCacheService() {
        Intent intent = new Intent(PREFIX + "AudioCache.action.START", null, app, AudioCacheService.class);
        // Creates the service and delivers the START intent with startId 1 before binding, so the
        // service is both started and bound.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(intent);
        // The weak reference still resolves here because the test holds the service strongly
        // through the map.
        AudioCacheService service = (AudioCacheService) binder.serviceReference.get();
        services.put(service, controller);
        return service;
    }

    private void stopCacheService(AudioCacheService service) {
        // remove returns the controller, and destroy runs the service's onDestroy.
        services.remove(service).destroy();
    }

    private Intent nextStarted(Class<?> serviceClass) {
        return nextStarted(serviceClass.getName());
    }

    private Intent nextStarted(String className) {
        // getNextStartedService consumes the queue, so intents for other classes skipped on the
        // way are lost and the order of calls matters.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(className))
                return intent;
        }
        // fail always throws, and the return below exists only for the compiler.
        fail("not started: " + className);
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Generous: the background work is slow when the machine is busy.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(10);
        }
    }

    /** Downloads through the downloader the service started. */
    private void runDownloader(AudioCacheService service, String uri, boolean autoplay, PendingIntent autoplayIntent) {
        assertTrue(service.downloadFile(uri, false, autoplay, autoplayIntent));
        // handleIntent runs the download synchronously on the test thread.
        Robolectric.buildIntentService(FileDownloader.class, nextStarted(FileDownloader.class)).create().handleIntent();
        idle();
    }

    private void runLoader() {
        Robolectric.buildIntentService(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class)).create().handleIntent();
        idle();
    }

    @Test
    public void downloadsTrackIntoCacheAndAutoplays() {
        AudioCacheService service = startCacheService();
        String uri = base + "track.mp3";
        Intent play = new Intent(PREFIX + "audio.action.PLAY").setClassName(app, PREFIX + "AudioService");
        // A fresh request code from IdGenerator gives each test its own PendingIntent.
        PendingIntent autoplayIntent = PendingIntent.getService(app, IdGenerator.nextId(), play, 0);

        runDownloader(service, uri, true, autoplayIntent);

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.getItem(uri).saved);
        File file = new File(service.getFilePath(uri));
        // Downloaded files land in the audio_cache folder under the app's files directory, with
        // the served file's full length.
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertEquals(new File("stubs/www/track.mp3").length(), file.length());
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADING"));
        assertTrue(broadcasts.contains("FileDownloader.broadcast.PROGRESS"));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
        // The autoplay PendingIntent has been fired, starting AudioService with the PLAY action.
        assertEquals(PREFIX + "audio.action.PLAY", nextStarted(PREFIX + "AudioService").getAction());

        // Asked again, the cached file is reused and the download notification stays gone.
        assertTrue(service.downloadFile(uri, false, false, null));
        // isForegroundStopped means the service has called stopForeground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefusedWithError() {
        AudioCacheService service = startCacheService();
        String uri = base + "page.html";

        runDownloader(service, uri, false, null);

        // The page is served as text/html, so the downloader refuses it and the item ends in
        // ERROR.
        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(uri));
        assertTrue(errors.get(0).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(uri, errors.get(0).getStringExtra(PREFIX + "extra.FILE"));
        // An empty cache folder shows that no partial file was left behind.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void cancelledDownloadEndsCancelledWithoutFile() throws Exception {
        // A track whose transfer stalls half-way until the test lets it go on.
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Declares 65536 bytes, sends 8192, signals started, waits up to 10 s for release, then
        // sends the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 65536);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[8192]);
            out.flush();
            started.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[65536 - 8192]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        });
        AudioCacheService service = startCacheService();
        String uri = base + "slow.mp3";
        assertTrue(service.downloadFile(uri, false, false, null));
        // started as startService starts it: the download runs on the service's worker thread
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
        // onStartCommand queues the intent on the service's worker thread, so the test goes on
        // while the transfer is blocked.
        downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 1);
        assertTrue(started.await(10, TimeUnit.SECONDS));
        idle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getStatus(uri));

        service.cancelDownload(uri);
        // Delivers the cancel intent that cancelDownload started, with startId 2, to the same
        // downloader instance.
        downloader.get().onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // the cancel calls stopSelf, and the system destroys the service
        downloader.destroy();
        // Sending the rest of the body lets the blocked read return, so the loop can observe the
        // cancel.
        release.countDown();

        // one CANCELLED from the cancel request, one when the transfer stops
        waitFor(() -> broadcasts.stream().filter(b -> b.equals("FileDownloader.broadcast.CANCELLED")).count() == 2);
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(uri));
        // The cancelled transfer leaves no file in the cache folder.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
    }

    @Test
    public void aCancelWithoutExtrasIsNoRequest() {
        // Both cancel intents carry no extras at all.
        Intent cancelLoad = new Intent(PREFIX + "AudioCacheLoader.action.CANCEL", null, app, AudioCacheLoader.class);
        IntentServiceController<AudioCacheLoader> loader = Robolectric.buildIntentService(AudioCacheLoader.class, cancelLoad).create();
        loader.get().onStartCommand(cancelLoad, 0, 1);
        loader.handleIntent();
        Intent cancelDownload = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, cancelDownload).create();
        downloader.get().onStartCommand(cancelDownload, 0, 1);
        downloader.handleIntent();
        idle();
        // Exactly one CANCELLED from FileDownloader is expected, and the loader's cancel
        // broadcasts nothing.
        assertEquals(java.util.Arrays.asList("FileDownloader.broadcast.CANCELLED"), broadcasts);
    }

    @Test
    public void aFolderTargetTakesTheFileNameOfTheAddress() throws Exception {
        File folder = new File(app.getFilesDir(), "downloads");
        assertTrue(folder.mkdirs());
        // TO_PATH names a folder, so the file takes the last segment of the address.
        Intent download = new Intent(app, FileDownloader.class)
                .putExtra(PREFIX + "extra.FROM_URI", base + "track.mp3")
                .putExtra(PREFIX + "extra.TO_PATH", folder.getPath());
        // Runs without any cache service, which shows that FileDownloader works on its own.
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        assertEquals(new File("stubs/www/track.mp3").length(), new File(folder, "track.mp3").length());
    }

    @Test
    public void deletesDownloadedTrack() throws Exception {
        AudioCacheService service = startCacheService();
        String uri = base + "track.mp3";
        runDownloader(service, uri, false, null);
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        Intent delete = new Intent(PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(PREFIX + "extra.FROM_URI", uri);
        // The delete is delivered with startId 2, and the deletion finishes asynchronously, hence
        // the wait below.
        service.onStartCommand(delete, 0, 2);

        waitFor(() -> broadcasts.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void deleteDoesNothingOffline() {
        AudioCacheService service = startCacheService();
        String uri = base + "track.mp3";
        runDownloader(service, uri, false, null);
        // Robolectric starts with an active network, so the offline case must be set up
        // explicitly.
        assertTrue(NetworkChecker.isConnected());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkChecker report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Offline, deleteFile refuses the request and the file stays on disk.
        assertFalse(service.deleteFile(uri));
        assertTrue(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void indexIsSavedLoadedAndMergedWithOldScreenFile() throws Exception {
        String uri = base + "track.mp3";
        String oldUri = base + "episode2.mp3";
        AudioCacheService first = startCacheService();
        first.selectFile("audio_cache.dat");
        runLoader();
        // Marks the track STOPPED at 1234 so the saved index has a value to check after reloading.
        first.setProgressStatus(uri, 1234, CacheItem.CacheStatus.STOPPED);
        // requestSave starts AudioCacheSaver, which the next line runs.
        AudioCacheService.requestSave(app, first);
        Robolectric.buildIntentService(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class)).create().handleIntent();
        idle();
        assertTrue(broadcasts.contains("AudioCache.broadcast.SAVED"));

        // an old per-screen index from an earlier version
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setStatus(oldUri, CacheItem.CacheStatus.DOWNLOADED);
        old.save(app, "Podcast31972_cache.dat", new CancelFlag());

        // a new process: nothing in memory
        stopCacheService(first);
        // Dropping the in-memory map forces the next loader run to read the index from disk.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService second = startCacheService();
        second.selectFile("audio_cache.dat");
        runLoader();
        assertEquals(1234, second.getProgress(uri));
        assertEquals(CacheItem.CacheStatus.STOPPED, second.getStatus(uri));

        // Starts a loader that folds the old file into the current map and then deletes the old
        // file asynchronously.
        second.mergeAndDelete("Podcast31972_cache.dat");
        runLoader();
        File oldFile = app.getFileStreamPath("Podcast31972_cache.dat");
        waitFor(() -> !oldFile.exists());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, second.getStatus(oldUri));
        // The merge keeps the entries that were already loaded.
        assertEquals(1234, second.getProgress(uri));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService service = startCacheService();
        String uri = base + "track.mp3";
        service.selectFile("Audio322555_cache.dat");
        assertTrue(service.downloadFile(uri, false, false, null));
        Intent download = nextStarted(FileDownloader.class);
        // the screen switches to another cache file while the download runs
        service.selectFile("audio_cache.dat");
        Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
        idle();

        // The result for the unselected file reaches it through AudioCacheUpdater.
        Robolectric.buildIntentService(AudioCacheUpdater.class, nextStarted(AudioCacheUpdater.class)).create().handleIntent();
        idle();

        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
        // Reads the file straight from disk, without the service's memory, to prove the entry was
        // written there.
        AudioCacheMap recorded = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        recorded.load(app, "Audio322555_cache.dat", new CancelFlag());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, recorded.getStatus(uri));
        assertTrue(recorded.getItem(uri).saved);
        assertTrue(new File(recorded.getFilePath(uri)).exists());
    }
}
