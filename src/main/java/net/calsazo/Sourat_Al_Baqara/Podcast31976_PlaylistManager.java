/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and keeps the
 * active playlist in a static field shared across the process. Each request first records a
 * status, which is persisted to shared preferences so other components can query it through the
 * static helpers. The request then does its work and reports the outcome as a local broadcast
 * carrying the file name, playlist id or status. A load makes the read playlist current, an expand
 * builds a new playlist from string-array resources based on the current one and may then save it,
 * and a save writes the current playlist to a named file. A cancel request is handled in
 * onStartCommand as it arrives, not in queue order, so it can flag and stop the loader or expander
 * in use.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * Manages loading, saving and expansion of playlists on a
 * background thread.
 * 
 */
public class Podcast31976_PlaylistManager extends IntentService {

    /**
     * Shared by every caller in the process and read by expand and save requests. It is replaced
     * by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate and used for every outcome, so receivers must register with the same local
     * manager and only get broadcasts from inside this process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by a cancel request and read on the worker thread between steps,
     * hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status set. Error and not-loaded broadcasts send its name, and
     * onDestroy reads it so it does not cancel a save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the latest load or save, so a cancel arriving on the main thread can
     * mark it cancelled while the worker is still using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Holds the expander of the latest expansion so that onDestroy and a cancel request can stop
     * it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Shared preferences file in which setStatus stores the status under STATUS_KEY and getStatus
     * reads it back.
     */
    static final String PREFS_NAME = "net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager";
    static final String STATUS_KEY = "STATUS";
    private static final String INTENT_EXTRA_PREFIX = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.";

    // Broadcast intent actions
    private static final String BROADCAST_INTENT_ACTION_PREFIX = "net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager.broadcast.";
    /**
     * Sent for cancellations as well as failures, with the current status name and, when known,
     * the file name or playlist id.
     */
    public static final String BROADCAST_ERROR = BROADCAST_INTENT_ACTION_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_INTENT_ACTION_PREFIX + "PLAYLIST_SAVED";

    // Intent actions
    protected static final String INTENT_ACTION_PREFIX = "net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager.";
    public static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

    // Intent extras
    static final String FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
    static final String MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
    static final String FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    static final String TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String STATUS = INTENT_EXTRA_PREFIX + STATUS_KEY;

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so an existing file is read
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast31976_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * <p>
     * Prefix of intent actions and broadcast intent actions.
     * 
     * @return The prefix.
     */
    public static String getActionPrefix() {

        return (INTENT_ACTION_PREFIX);

    }

    /**
     * Works from any component without a reference to the service, because it reads the value
     * persisted by setStatus. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(STATUS_KEY))) {
            // The stored string always comes from name(), so valueOf maps it back to the same
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return (status);

    }

    public Podcast31976_PlaylistManager() {

        super("Podcast31976_PlaylistManager");

    }

    /**
     * The status extra lets receivers tell a cancellation from a failure, e.g. CANCELLED_LOADING
     * versus ERROR_LOADING.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }

        // Broadcast
        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(FILENAME, filename);

        // Broadcast
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * <p>
     * Returns the current playlist.
     * 
     * <p>
     * If you access a playlist through this getter, do so with care to avoid
     * data corruption if the playlist is being modified by this service at the
     * same time.
     * 
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {

        return (currentPlaylist);

    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Based only on the persisted status, so it reflects the last value the worker wrote, not
     * whether a thread is actually running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns null if the load is cancelled or stopped, if the playlist is stale, if the file is
     * not found, or on an I/O error. A cancel leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

        Playlist result = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {

            try {

                // Load the playlist
                long nowMillisecs = System.currentTimeMillis();
                // The clock is sampled before open, so the age below is measured from the start of
                // the load.
                playlistStore.open(this, fileName);

                // Check to see if loading was cancelled
                if ((playlistStore.isCancelled())
                        || (playlistStore.isStopped())) {
                    // Don't return anything
                    result = null;
                    // A stopped or cancelled loader that also reports failure is marked
                    // ERROR_LOADING; otherwise the status stays at whatever was set before.
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {

                    // With the default one-day limit of 86,400,000 ms and a timestamp 90,000,000
                    // ms old, the age exceeds the limit and the status becomes STALE. A negative
                    // age, meaning a timestamp in the future, is also stale, and a limit of 0 or
                    // less skips both tests.
                    long ageMillisecs = nowMillisecs - playlistStore.timestamp;
                    if ((maxAgeMillisecs > 0)
                            && ((ageMillisecs < 0)
                            || (ageMillisecs > maxAgeMillisecs))) {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Create a playlist
                        result = playlistStore.read(this);
                        // Successful
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is given the playlist before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }

                }

            } catch (FileNotFoundException e) {
                // A missing file gives NOT_FOUND and a null result, which onHandleIntent turns
                // into a not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return (result);

    }

    /**
     * Fetches the app-wide local broadcast manager once, before any request reaches
     * onHandleIntent.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        // Singleton broadcast manager for whole app
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // Tell playlist load to stop
        if ((status != PlaylistStatus.SAVING)
                && (playlistStore != null)
                && ((playlistStore.isRunning()) || (playlistStore
                        .isPending()))) {
            // During a save the loader field holds the saving loader, so the SAVING test lets a
            // save run to its end while a load in progress is marked cancelled.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Tell expansion to stop
        if ((playlistExpander != null)
                && ((playlistExpander.isRunning()) || (playlistExpander
                        .isPending()))) {
            playlistExpander.cancel();
        }

        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Persisted before the file name is checked, so other components see LOADING for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(FILENAME);
                // A missing extra means a one-day limit; createLoadIntent passes 0 instead to
                // disable the check.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((fileName != null) && (!"".equals(fileName))) {

                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Was the loading operation cancelled?
                    if ((cancelled)
                            || ((playlistStore != null) && (playlistStore
                                    .isCancelled()))
                            || ((playlistExpander != null) &&
                                    (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancelled
                        broadcastError(fileName, null);
                    } else if (playlist != null) {

                        if (playlist != null) {

                            // Receivers get the file name and the id of the playlist, which is now
                            // the shared current one.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(FILENAME, fileName);
                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

                            // Broadcast
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }

                    } else {

                        // Reached when the result is null without a cancellation.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, fileName);

                        // Broadcast
                        broadcastManager.sendBroadcast(broadcastIntent);

                    }

                } else {
                    // A null or empty file name fails at once without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist
                Playlist playlist = currentPlaylist;

                if (playlist != null) {

                    // Kept so error broadcasts can still name the source playlist after expansion.
                    final String currentPlaylistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    Playlist newPlaylist = null;

                    // Missing resource ids default to 0.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int audioTrackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // A null file name passes this test, so saving is still requested, and
                    // savePlaylist then reports ERROR_SAVING.
                    if ((!"".equals(filename))
                            && (intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }

                    // Was the expansion operation cancelled?
                    if (cancelled) {
                        // A cancel that arrived before expansion ends the request here, before an
                        // expander is created, so no new playlist is built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Cancelled
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // Expand the playlist
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlist.id,
                                            playlist.title);
                            if (playlistExpander != null) {

                                // The four arrays are read with the ids from the intent and passed
                                // to the expander together.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] audioTrackTypes = resources.getStringArray(audioTrackTypesResId);
                                // Path, password, username and user agent are copied from the
                                // current playlist so the expanded one keeps them.
                                playlistExpander.path = playlist.path;
                                playlistExpander.password = playlist.password;
                                playlistExpander.username = playlist.username;
                                playlistExpander.userAgent = playlist.userAgent;
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, audioTrackTypes).build();

                            }

                        }

                    }

                    // Was the expand operation cancelled?
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        // A cancel during expansion takes priority over any playlist that was
                        // built.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Cancelled
                        broadcastError(null, currentPlaylistId);
                    } else if (newPlaylist != null) {

                        // Status and audio service are updated before the shared playlist is
                        // replaced and the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            playlist = newPlaylist;
                            // Later save requests write this expanded playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

                            // Broadcast
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                        // Saving also required?
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status to SAVING and then SAVED or
                            // ERROR_SAVING, so the final persisted status of this request is the
                            // save outcome, and a second broadcast follows.
                            savePlaylist(newPlaylist, filename);
                        }

                    } else {
                        // No playlist was built and nothing was cancelled, for example when
                        // resources were unavailable.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }

                } else {
                    // Nothing has been loaded yet, so there is no playlist to expand and no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Saves whichever playlist is current when this request reaches the worker, not
                // when it was sent.
                setStatus(PlaylistStatus.SAVING);

                // Get the playlist
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME);

                // Save to the given file
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here
            }
        }

    }

    /**
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as each request arrives, so a cancel takes effect while the
        // worker is still busy. The cancel intent is still passed to the base class and later
        // reaches onHandleIntent, which ignores it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // Set a flag to cancel any processing
            cancelled = true;
            // Cancel any loading operation
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            // Cancel any expansion operation
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service runs onDestroy, which repeats the cancellation for any loader
            // or expander still running.
            stopSelf();
        }

        return (super.onStartCommand(intent, flags, startId));

    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty file name gives ERROR_SAVING; the error broadcast
        // carries the file name only when it is non-null.
        if ((playlist == null)
                || (filename == null)
                || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            setStatus(PlaylistStatus.SAVING);

            // The saver is stored in the same field as a loader, which is why onDestroy checks for
            // SAVING before cancelling it.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {

                    // Save the playlist
                    playlistStore.save(this, filename);

                    // SAVED is set only after save returns without an exception.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

        }

    }

    /**
     * Replaces the shared playlist directly, without changing the persisted status or sending a
     * broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

    }

    /**
     * Every status change goes through here so that the field and the preferences stay in step,
     * with the field written first.
     */
    private void setStatus(final PlaylistStatus newStatus) {

        status = newStatus;

        saveStatus(STATUS_KEY, newStatus);

    }

    private void saveStatus(String statusKey, PlaylistStatus newStatus) {

        // commit blocks on the calling thread, normally the worker, so getStatus sees the new
        // value once this returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Update the existing value
                editor.putString(statusKey, newStatus.name());
                // Persist the changed value(s) immediately
                editor.commit();
            }
        }

    }

}
