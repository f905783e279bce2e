/*
 * Runs playlist work on the worker thread of an IntentService: loading a playlist file, expanding
 * the current playlist from string-array resources, and saving it to a file. Each step records its
 * progress in a status that lives both in a field and in SharedPreferences, so other components
 * can query it through the static readers without holding the service. Results go out as local
 * broadcasts. The static currentPlaylist connects the actions: LOAD sets it, EXPAND reads and
 * replaces it, and SAVE writes it, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist
 * call. CANCEL is intercepted in onStartCommand, which sets flags that the worker checks between
 * steps.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast31972_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts are named with this prefix, for example actionPrefix + "action.LOAD",
     * while the extras use the shorter prefix below.
     */
    private static final String actionPrefix = "net.calsazo.Sourat_Al_Baqara.Podcast31972.PlaylistManager.";
    private static final String prefix = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.";

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent; every broadcast goes
     * through this app-local manager.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread; it mirrors the persisted "STATUS" preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives a single service instance and carries the playlist from one action to
     * the next.
     */
    private static Playlist currentPlaylist;

    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy on the main thread can
     * cancel the object the worker is currently using.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    /**
     * Only onStartCommand sets this, and nothing clears it, so any LOAD or EXPAND this instance
     * handles after a CANCEL ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Podcast31972_PlaylistManager() {
        super("Podcast31972_PlaylistManager");
    }
    
    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, while a LOAD intent without
     * this extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String inputFilename) {
        Intent intent = new Intent(actionPrefix + "action.LOAD", null, context, Podcast31972_PlaylistManager.class);
        intent.putExtra(prefix + "extra.FILENAME", inputFilename);
        intent.putExtra(prefix + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Receivers use this to build the broadcast action names, for example getActionPrefix() +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the data is
     * within maxAge. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled loader that throws nothing leaves the status unchanged.
     */
    private Playlist loadPlaylist(String inputFile, long maxAge) {

        // Storing the loader in the field before open() lets a CANCEL that arrives during open
        // mark it cancelled.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader == null) return null;
        Playlist playlist = null;
        try {
            // The clock is read before open, so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, inputFile);

            if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                // Example: with maxAge 86,400,000 (one day) and a timestamp two days old, age is
                // 172,800,000, which exceeds maxAge, so the result is STALE; a timestamp in the
                // future gives a negative age and is also STALE.
                long age = now - playlistLoader.timestamp;
                if(maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sets currentPlaylist and sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if(playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    /**
     * An expansion counts as loading here and as saving in isSaving, so both checks return true
     * while EXPAND runs.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; values come from saveStatus as enum names,
     * so valueOf turns them back into constants.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("net.calsazo.Sourat_Al_Baqara.Podcast31972.PlaylistManager", MODE_PRIVATE);
        if(sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void broadcastSaved(String outputFilename) {
        Intent intent = new Intent();
        intent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(prefix + "extra.FILENAME", outputFilename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra is taken from the field, so callers must call setStatus before this method
     * or receivers get the previous status.
     */
    private void broadcastError(String outputFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(actionPrefix + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(prefix + "extra.STATUS", status.name());
        if(outputFilename != null) {
            intent.putExtra(prefix + "extra.FILENAME", outputFilename);
        }
        if(playlistId != null) {
            intent.putExtra(prefix + "extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns already sees the
     * new value.
     */
    private void saveStatus(String prefName, PlaylistStatus value) {

        SharedPreferences sp = getSharedPreferences("net.calsazo.Sourat_Al_Baqara.Podcast31972.PlaylistManager", MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString(prefName, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets another component supply the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String outputFilename) {

        // A null or empty filename fails at once with ERROR_SAVING and an error broadcast, before
        // any loader is created.
        if(playlist == null || outputFilename == null || "".equals(outputFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The saving loader replaces the field, and onDestroy leaves it alone while the status is
        // SAVING, so a save in progress can finish.
        playlistLoader = new Playlist.PlaylistLoader(playlist); 
        if(playlistLoader == null) return;
        try {
            playlistLoader.save(this, outputFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(outputFilename);
            return;
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        // Only reached when save() threw an IOException; the success path returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFilename, null);
    }

    /**
     * All status changes pass through here, which keeps the field and the stored preference equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load and any running expansion.
     * <p/>
     * A playlist that is being saved is allowed to finish.
     */
    @Override
    public void onDestroy() {

        // This check reads the in-memory status, so only a save started by this instance protects
        // the loader from being cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND, SAVE and CANCEL actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if((actionPrefix + "action.LOAD").equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole time this action runs.
                setStatus(PlaylistStatus.LOADING);
                final String inputFilename = intent.getStringExtra(prefix + "extra.FILENAME");
                long maxAge = intent.getLongExtra(prefix + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if(inputFilename == null || "".equals(inputFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(inputFilename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(inputFilename, maxAge);
                // The check comes after loadPlaylist, so a cancel that lands after the read still
                // gives CANCELLED_LOADING and no PLAYLIST_LOADED broadcast, even though
                // AudioService has already been told.
                if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(inputFilename, null);
                    return;
                }

                if(playlist != null) {
                    if(playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(prefix + "extra.FILENAME", inputFilename);
                        broadcastIntent.putExtra(prefix + "extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                }

                // Reached for STALE, NOT_FOUND or ERROR_LOADING. The status extra tells receivers
                // which one.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers read this extra to tell STALE, NOT_FOUND and ERROR_LOADING apart,
                // since all three arrive under PLAYLIST_NOT_LOADED.
                broadcastIntent.putExtra(prefix + "extra.STATUS", status.name());
                broadcastIntent.putExtra(prefix + "extra.FILENAME", inputFilename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
            else if((actionPrefix + "action.EXPAND").equals(action)) {

                // EXPAND works on the playlist already in currentPlaylist and fails with
                // ERROR_EXPANDING if there is none.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistToExpandId = null;
                String saveFilename = null;
                boolean saveExpanded = false;

                if(playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistToExpandId = playlistToExpand.id;
                // The caller must supply all four string-array ids; the default 0 names no
                // resource, so getStringArray would throw for it.
                int filesResId = intent.getIntExtra(prefix + "extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(prefix + "extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(prefix + "extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(prefix + "extra.TRACK_TYPES_RES_ID", 0);
                saveFilename = intent.getStringExtra(prefix + "extra.FILENAME");
                // Only an empty filename turns saving off. A missing (null) filename still reads
                // the flag, and if the flag is set, savePlaylist ends with ERROR_SAVING.
                if(!"".equals(saveFilename)) {
                    saveExpanded = intent.getBooleanExtra(prefix + "extra.SAVE_AFTER_EXPANDING", false);
                }

                // A CANCEL received before this point skips building entirely.
                if(cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                    return;
                }
                else if(playlistToExpand != null) {
                    Resources res = getResources();
                    if(res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                                playlistToExpand.id, playlistToExpand.title);
                        if(playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The id and title go to the constructor, and the remaining header
                            // fields are copied over so the expanded playlist keeps them.
                            playlistExpander.creator = playlistToExpand.creator;
                            playlistExpander.image = playlistToExpand.image;
                            playlistExpander.info = playlistToExpand.info;
                            playlistExpander.link = playlistToExpand.link;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during expand() discards any playlist that was built, so
                // currentPlaylist stays unchanged.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                    return;
                }
                if(expandedPlaylist != null) {
                    // When saveExpanded is set, savePlaylist soon moves the status on to SAVING
                    // and then SAVED or ERROR_SAVING, so EXPANDED may be stored only briefly.
                    setStatus(PlaylistStatus.EXPANDED);
                    // currentPlaylist is switched to the expanded one below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(prefix + "extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if(saveExpanded) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                }
            }
            else if((actionPrefix + "action.SAVE").equals(action)) {
                // SAVE saves whatever currentPlaylist holds when the worker reaches this intent,
                // which may be a playlist expanded after the SAVE was sent.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String saveFilename = intent.getStringExtra(prefix + "extra.FILENAME");
                savePlaylist(playlistToSave, saveFilename);
            }
            else if((actionPrefix + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread while the worker may be busy; a CANCEL handled only in
     * onHandleIntent would wait in the queue behind the job it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if(intent != null) {
            final String action = intent.getAction();
            if((actionPrefix + "action.CANCEL").equals(action)) {
                cancelled = true;
                if(playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, and loadPlaylist and
                    // onHandleIntent check that state through isCancelled.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to the superclass and queued, and when onHandleIntent
        // reaches it, it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
