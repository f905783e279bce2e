/*
 * Runs playlist work one request at a time on the IntentService worker thread: LOAD reads a saved
 * playlist, EXPAND builds a fuller playlist from four string-array resources around the current
 * one, and SAVE writes the current playlist to a file. Every step records a PlaylistStatus in the
 * status field and in a private preferences file, so the static helpers can report progress
 * without a service instance. Results go out as local broadcasts carrying the filename, the
 * playlist id or the status name. The loaded or expanded playlist is kept in a static field that
 * EXPAND and SAVE read, so a successful LOAD or a call to setCurrentPlaylist must come first.
 * CANCEL is acted on in onStartCommand as soon as it arrives, by raising volatile flags that the
 * running work checks.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast31977_PlaylistManager extends IntentService {
    /**
     * Common prefix for the broadcast and request actions; getActionPrefix exposes it so receivers
     * can match these actions.
     */
    private static final String ACTION_PREFIX = "net.calsazo.Sourat_Al_Baqara.Podcast31977.PlaylistManager.";

    /**
     * Name of the private preferences file where setStatus stores the status under the key
     * "STATUS" and readStatus reads it back.
     */
    private static final String SHARED_PREFERENCES = "net.calsazo.Sourat_Al_Baqara.Podcast31977.PlaylistManager";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these on the worker thread; loader and expander hold the job in progress so a cancel
     * can reach it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Broadcast Actions
     */

    private static final String ACTION_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when LOAD ends without a playlist; its STATUS extra gives the reason, for example
     * NOT_FOUND, STALE or ERROR_LOADING.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent on any failure or cancellation, with the status name and, when known, the filename or
     * playlist id.
     */
    private static final String ACTION_ERROR              = ACTION_PREFIX + "broadcast.ERROR";

    /**
    * Intent actions, extras, etc.
     */

    private static final String ACTION_CANCEL             = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD               = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE               = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND             = ACTION_PREFIX + "action.EXPAND";

    private static final String EXTRA_DESCRIPTIONS_RES_ID  = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME            = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID        = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILES_RES_ID";
    /**
     * A long; a value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS   = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID         = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only when the EXPAND intent also carries a filename other than the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS              = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID       = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID         = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    public Podcast31977_PlaylistManager() {
        super(Podcast31977_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds a LOAD request for the given file with a maximum age of 0, so loadPlaylist skips the
     * staleness check and accepts the saved playlist however old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Podcast31977_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Opens the file, checks its age, reads it and sets the status; returns null when the file is
     * missing, stale or unreadable or the loader was cancelled, leaving the reason in status. A
     * cancelled loader leaves status at LOADING for onHandleIntent to settle.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        Playlist playlist = null;

        // Stored in the field before opening, so a cancel arriving in onStartCommand can mark this
        // loader cancelled while it works.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                final long timeLoadingStarted = System.currentTimeMillis();

                loader.open(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Age runs from the timestamp stored with the playlist to the moment this load
                    // started.
                    final long age = timeLoadingStarted - loader.timestamp;

                    // Example: loading starts at 10,000 ms and the file's timestamp is 4,000, so
                    // age is 6,000; with a limit of 5,000 the playlist is STALE and null is
                    // returned. A timestamp later than the start gives a negative age, which is
                    // also treated as stale.
                    if (maxAgeInMillisecs > 0) {
                        if ((age < 0)
                                || (age > maxAgeInMillisecs)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent publishes the playlist and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last stored by setStatus, so any component with a context can check
     * progress; returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // Initialize status to the default
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper
                .getSharedPreferences
                        (SHARED_PREFERENCES,
                                Context.MODE_PRIVATE);

        if ((preferences != null) && (preferences.contains("STATUS"))) {
            // We have a saved preference, so get that one instead
            status = PlaylistStatus.valueOf(preferences
                    .getString("STATUS",
                            PlaylistStatus.UNKNOWN
                                    .name()));
        }

        return status;
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell a failed load, save, expansion or
     * cancel apart; a null filename or id is simply left out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is in place before the worker's next step
     * runs.
     */
    private void saveStatus(final String tag, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences
                (SHARED_PREFERENCES,
                        Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(tag, status.name());
                editor.commit();
            }

        }
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Succeeds only with a non-null playlist and a filename that is neither null nor empty; on
     * success it sets SAVED and broadcasts PLAYLIST_SAVED. Every other path, including an
     * IOException from the loader, ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null)
            && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist does the writing; keeping it in the field lets
            // onDestroy see it, though onDestroy does not cancel it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                // Returning here keeps the success path from reaching the error handling below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, keeping the field and the stored copy in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks use the stored status, not the instance field, so they work from outside the
     * service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An active or pending loader is cancelled unless a save is under way, which lets a save
        // finish as the service is destroyed; a running or pending expander is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles one queued request on the worker thread; requests run one at a time in arrival
     * order, so an EXPAND or SAVE queued after a LOAD sees the playlist that LOAD published if it
     * succeeded.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Stored before any work so isLoadingOrExpanding reports true while the load runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the age limit is one day.
                final long maxAge = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once with ERROR_LOADING and no file access.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel request, a cancelled loader or a cancelled expander ends the load here.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The playlist becomes current before the broadcast is sent, so a receiver calling
                // getCurrentPlaylist gets the new one.
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent localIntent = new Intent();
                        localIntent
                                .setAction(ACTION_PLAYLIST_LOADED);
                        localIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra(EXTRA_FILENAME,
                                filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // status holds the reason set by loadPlaylist, such as NOT_FOUND or STALE.
                    final Intent localIntent = new Intent();

                    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent
                            .putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist published by an earlier LOAD, EXPAND or
                // setCurrentPlaylist; with none it fails with ERROR_EXPANDING and a broadcast
                // carrying no filename or id.
                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;
                // Taken before expansion so the error broadcasts below still name the source
                // playlist.
                final String playlistId = currentPlaylist.id;

                // A missing resource-id extra yields 0, which is not a valid resource id, so all
                // four arrays must be supplied for getStringArray to succeed.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" gives false whatever the extra says; a null filename
                // passes this test, so with the extra set savePlaylist is reached and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion began stops here, before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field before expanding so onStartCommand or onDestroy
                            // can cancel it midway; the new playlist takes the id and title, and
                            // the metadata set below, from the current one.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (expander != null) {
                                final String files[] = resources.getStringArray(filesResId);
                                final String titles[] = resources.getStringArray(titlesResId);
                                final String descriptions[] = resources.getStringArray(descriptionsResId);
                                final String types[] = resources.getStringArray(trackTypesResId);

                                expander.description = currentPlaylist.description;
                                expander.language = currentPlaylist.language;
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;

                                // The arrays are passed in files, titles, descriptions, types
                                // order.
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }

                    }
                }

                // Cancellation during expansion is checked first, so a cancelled expansion is
                // never published or saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the playlist becomes current and is broadcast; a
                    // save, if asked for, comes last and only after a successful expansion.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent localIntent = new Intent();

                        localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(localIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever getCurrentPlaylist returns; with no current playlist,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier request is still running in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf without an id stops the service even if other requests are queued;
                // onDestroy then cancels whatever is still active.
                stopSelf();
            }
        }

        // The superclass still queues the CANCEL intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
