/*
 * Runs an Android service that keeps a cache of downloaded audio files, keyed by source URI, and
 * hands the slow work to helper services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read a named cache file, and AudioCacheUpdater records a finished
 * download in a cache file that is no longer current. Requests arrive as start intents or as
 * direct calls on the bound instance. Results come back as local broadcasts caught by the four
 * inner receivers, which update the current AudioCacheMap and rebroadcast under this service's own
 * action names. The current map, its file name, the set of pending downloads and a download
 * counter are shared by all these paths, and the counter decides when the foreground notification
 * is dropped and the cache saved. A static map from cache file name to AudioCacheMap holds caches
 * between selections and is filled before a saver starts, whose intent carries only the name.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSource
{
    /**
     * Actions of the local broadcasts this service sends to its listeners; every one is sent with
     * CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_ACTION_PREFIX = "net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.";
    private static final String BROADCAST_STATUS = BROADCAST_ACTION_PREFIX + "STATUS_CHANGE";
    private static final String BROADCAST_SAVED = BROADCAST_ACTION_PREFIX + "SAVED";
    private static final String BROADCAST_LOADED = BROADCAST_ACTION_PREFIX + "LOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_ACTION_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    private static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_ACTION_PREFIX + "ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_ACTION_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_ACTION_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_DELETED = BROADCAST_ACTION_PREFIX + "DELETED";

    /**
     * Actions accepted by onStartCommand; START and SET_ITEM change nothing there.
     */
    private static final String ACTION_PREFIX = "net.calsazo.Sourat_Al_Baqara.AudioCache.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_SET_ITEM = ACTION_PREFIX + "SET_ITEM";
    private static final String ACTION_DOWNLOAD = ACTION_PREFIX + "DOWNLOAD";
    private static final String ACTION_DELETE = ACTION_PREFIX + "DELETE";

    /**
     * Extra keys used in the intents this service sends to its helpers and in the broadcasts it
     * sends and receives, so each must match the key the other side reads.
     */
    private static final String EXTRA_PREFIX = "net.calsazo.Sourat_Al_Baqara.extra.";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + "ONLY_IF_CHANGED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + "MERGE_AND_DELETE";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";

    /**
     * Broadcasts from FileDownloader, caught by FileDownloaderReceiver; the CANCEL action goes the
     * other way, as a start intent telling FileDownloader to stop a download.
     */
    private static final String DOWNLOADER_BROADCAST_PREFIX = "net.calsazo.Sourat_Al_Baqara.FileDownloader.broadcast.";
    private static final String DOWNLOADER_DOWNLOADED = DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = DOWNLOADER_BROADCAST_PREFIX + "DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = DOWNLOADER_BROADCAST_PREFIX + "PROGRESS";
    private static final String DOWNLOADER_CANCELLED = DOWNLOADER_BROADCAST_PREFIX + "CANCELLED";
    private static final String DOWNLOADER_ERROR = DOWNLOADER_BROADCAST_PREFIX + "ERROR";
    private static final String DOWNLOADER_ACTION_CANCEL = "net.calsazo.Sourat_Al_Baqara.FileDownloader.action.CANCEL";

    /**
     * Results of a cache save, caught by AudioCacheSaverReceiver and matched against
     * savingFileName.
     */
    private static final String SAVER_BROADCAST_PREFIX = "net.calsazo.Sourat_Al_Baqara.AudioCacheSaver.broadcast.";
    private static final String SAVER_SAVED = SAVER_BROADCAST_PREFIX + "SAVED";
    private static final String SAVER_CANCELLED = SAVER_BROADCAST_PREFIX + "CANCELLED";
    private static final String SAVER_ERROR = SAVER_BROADCAST_PREFIX + "ERROR";

    /**
     * Results of a cache load, caught by AudioCacheLoaderReceiver; FILE_NOT_FOUND is kept apart
     * from ERROR so that a merge of a missing file can be marked and not tried again.
     */
    private static final String LOADER_BROADCAST_PREFIX = "net.calsazo.Sourat_Al_Baqara.AudioCacheLoader.broadcast.";
    private static final String LOADER_LOADED = LOADER_BROADCAST_PREFIX + "LOADED";
    private static final String LOADER_FILE_NOT_FOUND = LOADER_BROADCAST_PREFIX + "FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = LOADER_BROADCAST_PREFIX + "CANCELLED";
    private static final String LOADER_ERROR = LOADER_BROADCAST_PREFIX + "ERROR";

    /**
     * Results of recording a download in another cache file; SET_DOWNLOADED is the action sent to
     * AudioCacheUpdater when a download ends for a file that is no longer current.
     */
    private static final String UPDATER_BROADCAST_PREFIX = "net.calsazo.Sourat_Al_Baqara.AudioCacheUpdater.broadcast.";
    private static final String UPDATER_SAVED = UPDATER_BROADCAST_PREFIX + "SAVED";
    private static final String UPDATER_CANCELLED = UPDATER_BROADCAST_PREFIX + "CANCELLED";
    private static final String UPDATER_ERROR = UPDATER_BROADCAST_PREFIX + "ERROR";
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "net.calsazo.Sourat_Al_Baqara.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Channel created in onCreate on Android 8 and later and passed to the notification builder.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * SharedPreferences file and key prefix for cache files that mergeAndDelete should no longer
     * try; a file named cache_a is stored under the key notfound_cache_a.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREFS_KEY_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Shared by every instance and created on the first putCache; a ConcurrentHashMap keeps reads
     * and writes from different threads consistent. It lives as long as the process, so a map put
     * here outlives the service instance that put it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    /**
     * The only public action; requestSave sends it with the only-if-changed flag when it has no
     * instance to call.
     */
    public static final String ACTION_SAVE_CACHE = "net.calsazo.Sourat_Al_Baqara.AudioCache.action.SAVE_CACHE";
    /**
     * Makes onStartCommand start a load of the named file, or of the current file when no name is
     * given.
     */
    private static final String ACTION_LOAD_CACHE = "net.calsazo.Sourat_Al_Baqara.AudioCache.action.LOAD_CACHE";

    /**
     * Called by AudioCacheMap when it removes a file itself; turns the outcome into a DELETED
     * broadcast, or into an error broadcast carrying the source URI with the path inside the
     * message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean deleted)
        {
            if (deleted)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Starts as an unnamed cache; currentFileName stays empty until selectFile picks a file, and
     * selecting the first name merges what this map gathered meanwhile.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Name of the cache file the current map belongs to; download intents carry it so their
     * results can be matched, and saves or loads without a name fall back to it.
     */
    private String currentFileName = "";
    /**
     * Name of a file to load once a running save ends; cleared when that load starts.
     */
    private String pendingFileName = "";

    /**
     * Name of the file the loader is reading now, used by loadFile to skip a second request for
     * the same file; never null once the setter has run, and reset to empty by the loader
     * receiver.
     */
    private String loadingFileName;
    private void setLoadingFileName(String value)
    {
        loadingFileName = (value == null ? "" : value);
    }

    /**
     * Same rule for the saver: startSaver skips a file already being saved, and the saver receiver
     * clears it on saved, cancelled or error.
     */
    private String savingFileName;
    private void setSavingFileName(String value)
    {
        savingFileName = (value == null ? "" : value);
    }

    /**
     * Source URIs whose download this service started or saw start; null whenever empty, so every
     * check also tests for null. Removing a URI before the counter goes down keeps one download
     * from being counted off twice.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads sharing the foreground notification; it rises in showNotification and
     * falls on a finished, cancelled or failed download, and at zero the cache is saved and the
     * notification removed. Example: two downloads give 2; the first end leaves 1 and the
     * notification stays; the second gives 0.
     */
    private int downloadCount;

    private NotificationManager notificationManager;
    /**
     * startForeground with the same id each time replaces the single notification instead of
     * adding one per download, while the counter records how many share it.
     */
    private void showNotification(Notification notification)
    {
        ++downloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Built once and reused, so title, icon and flags are shared by the start and progress
     * notifications; only text and progress change.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Times in milliseconds of the last status change and of the last finished save, compared by
     * isChanged. Example: a change at 5000 and a save at 4000 mean changed; a save finishing at
     * 6000 clears that until the next change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Kept so onDestroy can unregister each receiver and onCreate registers each only once.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * All traffic with the helpers goes through this in-process broadcaster, so other apps neither
     * send nor see these broadcasts.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * Sets up the shared state before any start intent is handled: the static cache directory
     * under the app files directory, the notification channel, the current map with its status
     * listener, and the four receivers.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(this);
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8; low importance with lights, vibration
        // and badge off keeps download progress quiet, and SECRET hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map is replaced when it is missing or is the shared EMPTY instance, so the status
        // listener below is never set on EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

        // Without this listener, status changes would neither broadcast nor count as changes for
        // saveIfChanged.
        cache.statusListener = statusListener;

        // Each filter lists every action its receiver handles; an action missing from a filter
        // never reaches that receiver.
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_PROGRESS);
            intentFilter.addAction(DOWNLOADER_CANCELLED);
            intentFilter.addAction(DOWNLOADER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null)
        {
            IntentFilter saverIntentFilter = new IntentFilter(SAVER_SAVED);
            saverIntentFilter.addAction(SAVER_CANCELLED);
            saverIntentFilter.addAction(SAVER_ERROR);
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcast.registerReceiver(saverReceiver, saverIntentFilter);
                // Registering the saver receiver also turns savingFileName from null into empty.
                setSavingFileName("");
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderIntentFilter = new IntentFilter(LOADER_LOADED);
            loaderIntentFilter.addAction(LOADER_FILE_NOT_FOUND);
            loaderIntentFilter.addAction(LOADER_CANCELLED);
            loaderIntentFilter.addAction(LOADER_ERROR);
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcast.registerReceiver(loaderReceiver, loaderIntentFilter);
                // Same reset for loadingFileName.
                setLoadingFileName("");
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterIntentFilter = new IntentFilter(UPDATER_SAVED);
            updaterIntentFilter.addAction(UPDATER_CANCELLED);
            updaterIntentFilter.addAction(UPDATER_ERROR);
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcast.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    /**
     * Dispatches on the intent action; a save or load without a file name falls back to
     * currentFileName, and nothing happens when both are empty.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();

        if (action.equals(ACTION_START))
        {
            // nothing to do, the service only has to be running
        }
        else
        if (action.equals(ACTION_SAVE_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            // With the only-if-changed flag and no status change since the last finished save, the
            // name is blanked and no saver starts.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (onlyIfChanged)
            {
                if (!isChanged())
                    fileName = "";
            }

            if (fileName != null && fileName.length() > 0)
                saveFile(fileName);
        }
        else
        if (action.equals(ACTION_LOAD_CACHE))
        {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            if (fileName != null && fileName.length() > 0)
                loadFile(fileName);
        }
        else
        if (action.equals(ACTION_SET_ITEM))
        {
            // not handled
        }
        else
        if (action.equals(ACTION_DOWNLOAD))
        {
            // Same flow as a direct downloadFile call, with the autoplay PendingIntent passed
            // through to the downloader.
            final String key = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            downloadFile(key, overwrite, autoplay, autoplayIntent);
        }
        else
        if (action.equals(ACTION_DELETE))
        {
            final String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFile(key);
        }

        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // another start intent arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Order matters: receivers go first so no helper result reaches a dying instance,
     * savingFileName is cleared so the final save is not skipped as a duplicate, the save runs
     * while cache is still set, and only then are listeners detached and the map dropped.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            setSavingFileName("");
        }

        if (loaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            setLoadingFileName("");
        }

        if (updaterReceiver != null)
        {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may still be held in the static cacheMaps, so its listeners are cleared to stop
        // it calling back into this destroyed service.
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    /**
     * Saves through the instance when the caller holds one; otherwise sends a start intent with
     * the only-if-changed flag. A service started fresh by that intent has both times at zero, so
     * isChanged is false and it saves nothing.
     */
    static void requestSave(Context context, AudioCacheService service)
    {
        if (service != null)
            service.saveIfChanged();
        else
        {
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    /**
     * Saves the current map under currentFileName only after a change since the last finished
     * save; startSaver ignores an empty name.
     */
    private void saveIfChanged()
    {
        if (isChanged())
        {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName)
    {
        return (fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get(fileName) : null);
    }

    /**
     * A null cache removes the entry, which is how a merged file is dropped; a null or empty name
     * does nothing.
     */
    public static void putCache(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

            if (cacheMaps != null)
            {
                if (cache != null)
                    cacheMaps.put(fileName, cache);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Makes fileName current. With nothing registered under it, a fresh map is registered and its
     * file is loaded; the result comes back through AudioCacheLoaderReceiver, which calls this
     * method again with merge set. With a map already registered, that map takes over both
     * listeners and, when merge is set and it is another object, absorbs the entries of the map it
     * replaces.
     */
    private void selectCache(String fileName, boolean merge)
    {
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null)
        {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;

            putCache(fileName, cache);
            loadFile(fileName);
        }
        else
        {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;

            if (merge && cache != null && newCache != cache)
                newCache.mergeFrom(cache);

            cache = newCache;
        }

        currentFileName = fileName;
    }

    /**
     * Registers the map under fileName before starting the saver, whose intent carries only the
     * name. A file already in savingFileName is skipped, so a second request during a save is
     * dropped, not queued. It starts as a foreground service, which lets it start from the
     * background on Android 8 and later.
     */
    private void startSaver(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(fileName, cache);
            saverIntent.putExtra(EXTRA_FILENAME, fileName);
            setSavingFileName(fileName);
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * These getters and setters delegate to the current map and fall back to empty or neutral
     * values when cache is null, which it is after onDestroy.
     */
    public final String getCacheKey(String fromUri)
    {
        return (cache != null ? cache.getCacheKey(fromUri) : "");
    }

    public final boolean isAvailable(String fromUri)
    {
        return (cache != null ? cache.contains(fromUri) : false);
    }

    public final boolean isDownloaded(String fromUri)
    {
        return (cache != null ? cache.isDownloaded(fromUri) : false);
    }

    /**
     * Plain download that keeps a file already present and carries no autoplay intent.
     */
    public final boolean download(String fromUri, boolean autoplay)
    {
        return downloadFile(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, when a stored file is found, or when a
     * download starts; false for a null cache, an empty URI or no network. Example: with overwrite
     * false, a downloaded entry whose file still exists is set READY and reported as already in
     * cache; if that file has gone from disk, a new download starts.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = false;

        // A pending URI gets no second downloader, no second notification and no second count.
        if (isPending(fromUri))
            result = true;
        else
        {
            // Built before the checks, but shown only if a download starts.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

            if (cache != null && fromUri != null && fromUri.length() > 0)
            {
                if (!overwrite && cache.isDownloaded(fromUri))
                {
                    String toPath = cache.getFilePath(fromUri);

                    // An entry can say downloaded while its file is gone, so the disk is checked
                    // before trusting it.
                    if ((new File(toPath)).exists())
                    {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        result = true;

                        broadcastAlreadyInCache(fromUri, toPath);
                    }
                }

                if (!result)
                {
                    // Without a connection nothing is queued, the status is left as it was, and
                    // the method returns false.
                    if (NetworkChecker.isConnected())
                    {
                        // QUEUED is set before the downloader starts, so cancelDownload can act on
                        // it at once; the cache directory is then made if missing, since the
                        // target path lies inside it.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                        (new File(cache.getDirectory())).mkdirs();

                        String tempPath = cache.getTempPath(fromUri);
                        cache.setTempPath(fromUri, tempPath);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, fromUri);
                        intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
                        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        // The current file name lets the receivers tell whether a result belongs
                        // to the cache that is current when it arrives.
                        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                        if (autoplayIntent != null)
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

                        intent.putExtra(EXTRA_OVERWRITE, false);

                        // Responses of type text/html are listed as unacceptable for an audio
                        // file.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

                        // Shown and counted only for a download that starts; its end takes it away.
                        showNotification(notification);
                        startService(intent);

                        // Added after the downloader starts; the DOWNLOADING broadcast adds it
                        // again, which the set ignores.
                        addPending(fromUri);

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Created lazily with the application context; ongoing and alert-once, so each progress update
     * replaces the notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Created on demand, because the end handlers set the set to null once it empties.
     */
    private void addPending(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();

        pendingDownloads.add(fromUri);
    }

    /**
     * Null-safe check used both to skip duplicate downloads and to decide whether an end event may
     * lower downloadCount.
     */
    final boolean isPending(String fromUri)
    {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled; the request goes to FileDownloader as a
     * CANCEL start intent, and the status changes later when DOWNLOADER_CANCELLED arrives.
     */
    public final void cancelDownload(String fromUri)
    {
        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
            {
                Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as a downloaded entry is found while connected, before the file is
     * removed; the outcome arrives later as a DELETED or error broadcast from the background task.
     * When the cache is null, the URI empty, the network down or the entry not downloaded, nothing
     * changes and false is returned.
     */
    public final boolean deleteFile(String fromUri)
    {
        boolean result = false;

        if (cache != null && fromUri != null && fromUri.length() > 0)
        {
            if (NetworkChecker.isConnected())
            {
                if (cache.isDownloaded(fromUri))
                {
                    result = true;

                    String toPath = cache.getFilePath(fromUri);
                    if (toPath != null && toPath.length() > 0)
                    {
                        File toFile = new File(toPath);
                        if (toFile.exists())
                        {
                            // Runs after the delete ends; only a removed file marks the entry not
                            // saved and READY again.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public final void onDeleted(boolean success)
                                {
                                    if (success)
                                    {
                                        cache.setSaved(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fromUri, toPath);
                                    }
                                    else
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            });
                            task.execute(toPath);
                        }
                        else
                        {
                            // The file is already gone, so the entry is reset at once, without a
                            // broadcast.
                            cache.setSaved(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * -1 stands for no map.
     */
    @Override
    public final int getProgress(String fromUri)
    {
        return (cache != null ? cache.getProgress(fromUri) : -1);
    }

    public final void setProgress(String fromUri, int progress)
    {
        if (cache != null)
            cache.setProgress(fromUri, progress);
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status)
    {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    public final void setProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status)
    {
        if (cache != null)
            cache.setProgress(fromUri, progress, status);
    }

    public final String getFilePath(String fromUri)
    {
        return (cache != null ? cache.getFilePath(fromUri) : "");
    }

    /**
     * NONE when there is no map.
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String fromUri)
    {
        return (cache != null ? cache.getStatus(fromUri) : CacheItem.CacheStatus.NONE);
    }

    public final String getCacheDirectory()
    {
        return (cache != null ? cache.getDirectory() : "");
    }

    /**
     * CacheItem.empty() in place of null when there is no map.
     */
    public final CacheItem getItem(String fromUri)
    {
        return (cache != null ? cache.getItem(fromUri) : CacheItem.empty());
    }

    public final void setSaved(String fromUri, boolean value)
    {
        if (cache != null)
            cache.setSaved(fromUri, value);
    }

    /**
     * Each status change of the current map stamps lastChangeTime, which keeps isChanged true
     * until the next finished save, then broadcasts STATUS_CHANGE with the status name and URI and
     * passes the change on to listener when one is set.
     */
    private final CacheSource.StatusListener statusListener = new CacheSource.StatusListener()
    {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();

            intent.setAction(BROADCAST_STATUS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fromUri);

            localBroadcast.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Optional second receiver of status changes; while null, only the broadcast is sent.
     */
    private CacheSource.StatusListener listener;

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    // the cache changed after it was last saved
    private boolean isChanged()
    {
        // Equal times count as unchanged; both are zero in a fresh instance.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Sent after a download ends in the current cache or is recorded by AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Carries the cache file name of a cancelled save or load, not a source URI.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error without a message; EXTRA_FILE is empty because saves and loads report here with no
     * URI.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Callers in this class pass a source URI as filename; it goes in EXTRA_FILE beside the
     * message.
     */
    final void broadcastErrorMessage(String filename, String errorMessage)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for the file unless that file is already loading; the result comes
     * back through AudioCacheLoaderReceiver. A matching pendingFileName is cleared because this
     * load covers it.
     */
    final void loadFile(String fileName)
    {
        boolean ok = (fileName != null && fileName.length() > 0);

        if (ok)
            ok = !fileName.equals(loadingFileName);

        if (ok)
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            setLoadingFileName(fileName);
            startService(intent);

            if (ok && fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Switches the current cache; the name must not be null, and an empty name does nothing. The
     * same name does nothing; with a current name, that cache is saved first and no merge happens;
     * with no current name, the unnamed cache's entries merge into the selected one. Example:
     * after downloads into the unnamed cache, selectFile("a") merges them into the map for a.
     */
    public final void selectFile(String fileName)
    {
        if (fileName.length() > 0)
        {
            boolean merge = false;
            boolean ok = true;

            if (cache != null)
            {
                if (fileName.equals(currentFileName))
                    ok = false;
                else
                if (currentFileName != null && currentFileName.length() > 0)
                    saveCurrent();
                else
                    merge = true;
            }

            if (ok)
                selectCache(fileName, merge);
        }
    }

    /**
     * Registers the map under its name before saving, so it stays findable after selectCache
     * replaces cache.
     */
    private void saveCurrent()
    {
        AudioCacheService.putCache(currentFileName, cache);

        saveFile(currentFileName);
    }

    /**
     * Writes the current map under the given name, which need not be currentFileName.
     */
    private void saveFile(String fileName)
    {
        startSaver(fileName, cache);
    }

    /**
     * Asks the loader to read another cache file with the merge flag; AudioCacheLoaderReceiver
     * then folds the current map into it and deletes that file. Skipped for the current file and
     * for names marked not found, so a file merged or found missing once is not tried again.
     */
    public final void mergeAndDelete(String fileName)
    {
        if (fileName.length() > 0)
        {
            boolean ok = !isMarkedNotFound(this, fileName);

            if (ok)
                ok = !fileName.equals(currentFileName);

            if (ok)
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * apply writes to disk in the background, while reads through the same SharedPreferences see
     * the value at once.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean(PREFS_KEY_NOT_FOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for a null or empty name or for a key never set.
     */
    private static boolean isMarkedNotFound(Context context, String fileName)
    {
        boolean result = false;

        if (fileName != null && fileName.length() > 0)
        {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
                result = prefs.getBoolean(PREFS_KEY_NOT_FOUND_PREFIX + fileName, false);
        }

        return result;
    }

    /**
     * Each branch first decides whether the event belongs here: isCurrent when the download was
     * started under the current file name, or the URI is in the current map anyway. Events that
     * fail both are ignored, except a finished download started under another file, which is
     * always forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String caller = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean isCurrent = (caller != null && caller.equals(currentFileName));

            if (DOWNLOADER_DOWNLOADING.equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Marks the entry DOWNLOADING, re-adds the URI as pending and tells listeners
                    // where it is being written.
                    final boolean contains = (isCurrent || cache.contains(fromUri));
                    if (contains)
                    {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPending(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcast.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if (DOWNLOADER_DOWNLOADED.equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    final boolean contains = (isCurrent || cache.contains(fromUri));
                    if (contains)
                    {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The entry is marked saved and DOWNLOADED, and autoplay, if asked for,
                        // fires before the DOWNLOADED broadcast.
                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay)
                        {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Read before removal, since removal makes isPending false. Example: with
                        // only A pending and a count of 1, A is removed, the count falls to 0, the
                        // cache is saved and the foreground notification removed.
                        boolean cancelNotification = (isCurrent || isPending(fromUri));

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (cancelNotification)
                        {
                            --downloadCount;
                            if (downloadCount <= 0)
                            {
                                downloadCount = 0;
                                // Saving at zero writes the statuses gathered during the
                                // downloads; stopForeground(true) also removes the notification.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // a download for another cache file is recorded in that file
                    if (!isCurrent)
                    {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Needs the caller's file name, the URI and the path; the updater gets
                        // every original extra plus these three under its own keys.
                        if (caller != null && caller.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
                        {
                            Intent updaterIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, caller);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if (DOWNLOADER_PROGRESS.equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    final boolean contains = (isCurrent || cache.contains(fromUri));
                    if (contains)
                    {
                        // Byte counts default to 0 when missing.
                        final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
                        final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);

                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // Shows only the last path part: /a/b/x.mp3 gives x.mp3, a\b.mp3 with no
                        // slash gives b.mp3, and a bare name is used as is.
                        String toName = "";
                        if (toPath != null)
                        {
                            int pos;

                            pos = toPath.lastIndexOf('/');
                            if (pos < 0)
                                pos = toPath.lastIndexOf('\\');

                            if (pos >= 0)
                                toName = toPath.substring(pos+1);
                            else
                                toName = toPath;
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(toName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Same id as startForeground, so this updates the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if (DOWNLOADER_CANCELLED.equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    final boolean contains = (isCurrent || cache.contains(fromUri));
                    if (contains)
                    {
                        // CANCELLED follows the counting rule of a finished download, but marks
                        // nothing saved and fires no autoplay.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        if (isCurrent || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            --downloadCount;
                            if (downloadCount <= 0)
                            {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if (DOWNLOADER_ERROR.equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0)
                {
                    final boolean contains = (isCurrent || cache.contains(fromUri));
                    if (contains)
                    {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        // With a message, the error broadcast names the URI; without one, the
                        // generic error goes out with an empty file.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage == null || errorMessage.length() == 0)
                        {
                            broadcastError();
                        }
                        else
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            errorIntent.putExtra(EXTRA_FILE, fromUri);
                            localBroadcast.sendBroadcast(errorIntent);
                        }

                        if (isCurrent || isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            --downloadCount;
                            if (downloadCount <= 0)
                            {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A result counts only when its file name equals savingFileName, so results for saves this
     * instance no longer tracks are ignored. Each counted result clears savingFileName so the next
     * save may start, and starts a queued load if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename;

            if (SAVER_SAVED.equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName))
                {
                    // Only a finished save moves lastSaveTime, so after a cancelled or failed save
                    // isChanged stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    setSavingFileName("");

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else
            if (SAVER_CANCELLED.equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);
                    setSavingFileName("");

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else
            if (SAVER_ERROR.equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName))
                {
                    broadcastError();
                    setSavingFileName("");

                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loads of the current file and loads started by mergeAndDelete, told apart by the
     * merge flag in the result.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean ok = false;

            String action = intent.getAction();
            String filename;

            if (LOADER_LOADED.equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0)
                {
                    final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete)
                    {
                        ok = false;

                        if (filename != null && filename.length() > 0)
                        {
                            // Merging needs a file other than the current one and a map already
                            // registered under its name.
                            ok = !filename.equals(currentFileName);
                            if (ok)
                            {
                                AudioCacheMap otherCache = getCache(filename);
                                ok = (otherCache != null);
                                if (ok)
                                {
                                    if (otherCache != null)
                                    {
                                        otherCache.deleteListener = deleteListener;
                                        otherCache.statusListener = statusListener;

                                        // The other map absorbs the current entries and becomes
                                        // current, registered under currentFileName; the current
                                        // file name itself does not change.
                                        if (otherCache != cache && cache != null)
                                            otherCache.mergeFrom(cache);

                                        cache = otherCache;

                                        AudioCacheService.putCache(currentFileName, cache);
                                    }

                                    // getFileStreamPath resolves the name inside the app's files
                                    // directory.
                                    File otherFile = getFileStreamPath(filename);
                                    String otherPath = otherFile.getAbsolutePath();
                                    if (otherFile.exists())
                                    {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                        {
                                            @Override
                                            public final void onDeleted(boolean success)
                                            {
                                                // the merged file is gone either way, nothing to report
                                            }
                                        });
                                        task.execute(otherPath);
                                    }

                                    // Marked so later mergeAndDelete calls skip it, and dropped
                                    // from the static map.
                                    markNotFound(AudioCacheService.this, filename);
                                    AudioCacheService.putCache(filename, null);
                                }
                            }
                        }

                        if (ok)
                        {
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A load for a file that is no longer current is ignored.
                        if (filename.equals(currentFileName))
                        {
                            // merge true folds entries the current map gathered during the load
                            // into the loaded one.
                            selectCache(filename, true);
                            if (filename.equals(pendingFileName))
                                pendingFileName = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            setLoadingFileName("");
                        }
                    }
                }
            }
            else
            if (LOADER_CANCELLED.equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    setLoadingFileName("");
                }
            }
            else
            if (LOADER_FILE_NOT_FOUND.equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing file during a merge is marked so it is not tried again; no error is
                // broadcast.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this, filename);
                else
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        setLoadingFileName("");
                    }
                }
            }
            else
            if (LOADER_ERROR.equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A failed merge load is dropped without marking, so a later mergeAndDelete tries
                // that file again.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        setLoadingFileName("");
                    }
                }
            }
        }
    }

    /**
     * Handles results of recording a download in a non-current cache file; the URI and path arrive
     * under KEY and PATH. Only pending URIs lower downloadCount, so a download already counted off
     * by FileDownloaderReceiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (UPDATER_SAVED.equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0)
                {
                    final String toPath = intent.getStringExtra(EXTRA_PATH);

                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay)
                    {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Example: B starts under file a, then c is selected. B finishes with caller a
                    // and is not in the map for c, so the downloader receiver skips it and
                    // forwards it; here B is still pending, so it is removed and the count falls
                    // by one.
                    boolean cancelNotification = isPending(fromUri);

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if (cancelNotification)
                    {
                        --downloadCount;
                        if (downloadCount <= 0)
                        {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else
            if (UPDATER_CANCELLED.equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0)
                {
                    // The pending check guards both the removal and the decrement; a URI that is
                    // not pending is ignored.
                    boolean cancelNotification = isPending(fromUri);

                    if (cancelNotification)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --downloadCount;
                        if (downloadCount <= 0)
                        {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else
            if (UPDATER_ERROR.equals(action))
            {
                final String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean cancelNotification = isPending(fromUri);

                    if (cancelNotification)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --downloadCount;
                        if (downloadCount <= 0)
                        {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
