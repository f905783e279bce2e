/*
 * Loads, expands and saves one playlist on an IntentService worker thread, driven by action
 * intents whose names start with getActionPrefix(). Each step records a PlaylistStatus in a
 * volatile field and in a private SharedPreferences file, so static helpers such as isLoading can
 * read progress from other components without binding. Results go out as local broadcasts carrying
 * the filename, playlist id or status name. The current playlist lives in a static field: LOAD
 * sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes it out, so
 * EXPAND and SAVE need an earlier LOAD or setLoadedPlaylist. CANCEL is acted on in onStartCommand,
 * before it would queue behind running work.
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

import net.calsazo.Sourat_Al_Baqara.Playlist.PlaylistExpander;
import net.calsazo.Sourat_Al_Baqara.Playlist.PlaylistLoader;
import net.calsazo.Sourat_Al_Baqara.Playlist.PlaylistLoader.LoaderState;

public class Podcast31974_PlaylistManager extends IntentService {
  /**
   * Extra keys use a prefix that differs from getActionPrefix(), so receivers must build extra
   * names from this constant, not from the action prefix.
   */
  private static final String EXTRA_PREFIX = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.";
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile PlaylistLoader playlistLoader;
  private volatile PlaylistExpander playlistExpander;
  /**
   * Set on the main thread by onStartCommand and read by the worker in onHandleIntent.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static so the playlist outlives this service instance, which stops itself once its intent
   * queue is empty.
   */
  private static Playlist loadedPlaylist;

  public Podcast31974_PlaylistManager() {
    super("Podcast31974_PlaylistManager");
  }

  /**
   * A max age of 0 switches off the staleness check in loadPlaylist, so the file is read whatever
   * its timestamp; an intent lacking the extra gets a one-day limit instead.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
      Podcast31974_PlaylistManager.class);
    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return "net.calsazo.Sourat_Al_Baqara.Podcast31974.PlaylistManager.";
  }

  /**
   * Returns null when the loader is cancelled or failed, when the file is stale, or on an I/O
   * error. Each case except cancel also records its own status.
   */
  private Playlist loadPlaylist(String originalFilename, long maxAgeMillisecs) {
    playlistLoader = new PlaylistLoader();
    if (playlistLoader == null) {return null;}
    Playlist playlist = null;
    try {
      long startMillisecs = System.currentTimeMillis();
      playlistLoader.open(this, originalFilename);
      if (playlistLoader.hasFailed()) {setStatus(PlaylistStatus.ERROR_LOADING);}
      if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {return null;}
      long ageMillisecs = startMillisecs - playlistLoader.timestamp; // a file from the future gives a negative age, which counts as stale below
      // Example: with a one-day limit of 86,400,000 ms and a file stamped 90,000,000 ms before the
      // start, the age exceeds the limit and the result is STALE with no read.
      if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // The file is parsed only after the age check passes, and AudioService hears of the playlist
      // before onHandleIntent broadcasts it.
      playlist = playlistLoader.read(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reads the status persisted by setStatus, giving UNKNOWN when none was ever written; a stored
   * name matching no constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("net.calsazo.Sourat_Al_Baqara.Podcast31974." +
      "PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  private void broadcastPlaylistSaved(String filename) {
    final Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The STATUS extra is the current field value, so callers set the status first, as each one here
   * does; filename and id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
    if (filename != null) {intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);}
    if (playlistId != null) {intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);}
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit() writes synchronously, so the new status is stored before any broadcast that follows
   * it and getStatus in a receiver sees it.
   */
  private void writeStatusPref(String key, PlaylistStatus playlistStatus) {
    SharedPreferences prefs =
      getSharedPreferences("net.calsazo.Sourat_Al_Baqara.Podcast31974.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs == null) {return;}
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {return;}
    editor.putString(key, playlistStatus.name());
    editor.commit();
  }

  static void setLoadedPlaylist(Playlist playlist) {loadedPlaylist = playlist;}

  /**
   * A null playlist or a null or empty file name fails before SAVING is recorded, with
   * ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileToSaveAs) {
    if ((playlist == null) || (fileToSaveAs == null) || "".equals(fileToSaveAs)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileToSaveAs, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // This loader is built around the in-memory playlist rather than opened from a file.
    playlistLoader = new PlaylistLoader(playlist); // from this playlist
    if (playlistLoader == null) {return;}
    try {
      playlistLoader.save(this, fileToSaveAs); // to this file
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(fileToSaveAs);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileToSaveAs, null);
    }
  }

  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    writeStatusPref("STATUS", status);
  }

  static Playlist getLoadedPlaylist() {return loadedPlaylist;}

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    // Counts EXPANDING as loading too.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    // Also returns true while EXPANDING.
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // A loader running a save is left alone so the file write is not cut off; otherwise a pending
    // or running loader is marked cancelled by setting its state directly.
    if (status != PlaylistStatus.SAVING) {
      if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {playlistLoader.state = LoaderState.CANCELLED;}
    }
    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the single worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
   * overlap.
   */
  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        // With no max-age extra, the limit defaults to one day.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        // loadPlaylist returns null on cancel without setting a status, so this branch records
        // CANCELLED_LOADING; a cancel outranks even a returned playlist.
        if (cancelled ||
          ((playlistLoader != null) && playlistLoader.isCancelled()) ||
          ((playlistExpander != null) && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist != null) { // load succeeded:
          if (playlist != null) { // notify:
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so a receiver calling getLoadedPlaylist sees the new
            // playlist.
            loadedPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else { // load not needed or failed:
          // A null result covers stale, not found and read errors; the STATUS extra lets the
          // receiver tell which.
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
          broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = loadedPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
          // An empty filename or an absent flag disables the save; a null filename passes this
          // test and is then refused by savePlaylist with ERROR_SAVING.
          boolean saveAfter = !"".equals(filename) && (intent.getBooleanExtra(EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING", false));
          Playlist expandedPlaylist = null;
          // The flag is checked only once, before expansion; a cancel arriving during expand is
          // caught through playlistExpander.isCancelled below.
          if (cancelled) { // cancel was requested:
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expandedPlaylist = null;
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
              if (playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // Only id and title go through the constructor, so the remaining metadata is
                // copied across to keep it in the expanded playlist.
                playlistExpander.description = playlist.description;
                playlistExpander.author = playlist.author;
                playlistExpander.url = playlist.url;
                playlistExpander.imageUrl = playlist.imageUrl;
                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel is reported ahead of a null result, so a cancelled expansion never shows as
          // ERROR_EXPANDING.
          if ((playlistExpander != null) && playlistExpander.isCancelled()) { // expanding was cancelled:
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist == null) { // expansion failed:
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else { // expansion succeeded:
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the broadcast and before the optional save.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) { // notify:
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded copy replaces the loaded playlist, so a later SAVE writes the
              // expanded version.
              loadedPlaylist = expandedPlaylist;
              broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            if (saveAfter) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
        } else { // loaded playlist not found:
          // With no loaded playlist the error broadcast carries neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        // Saves whatever the static field holds when this intent is handled, which may be a loaded
        // or an expanded playlist.
        savePlaylist(loadedPlaylist, filename);
      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread as soon as the intent arrives, so CANCEL flags the loader and expander
   * at once instead of waiting behind the current job; the intent still goes to super and reaches
   * onHandleIntent, where CANCEL does nothing.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {playlistLoader.state = LoaderState.CANCELLED;}
        if (playlistExpander != null) {playlistExpander.cancel();}
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
