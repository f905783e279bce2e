/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time. It reports each outcome by local broadcast and writes a status enum to shared preferences,
 * which the static helpers read back. A load reads a file through PlaylistLoader, checks how old
 * it is, and stores the result in the static currentPlaylist. An expand builds a new playlist from
 * four string-array resources with PlaylistExpander and replaces currentPlaylist, so it needs a
 * load or setCurrentPlaylist first. A save writes currentPlaylist to a file. A cancel is caught in
 * onStartCommand, which flags the running loader or expander and stops the service.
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

public class Audio322555_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name is built from this prefix, so receivers can filter on it.
   */
  public static final String ACTION_PREFIX =
      "net.calsazo.Sourat_Al_Baqara.Audio322555.PlaylistManager.";

  private static final String ACTION_LOAD =
      ACTION_PREFIX + "action.LOAD";

  private static final String ACTION_EXPAND =
      ACTION_PREFIX + "action.EXPAND";

  private static final String ACTION_SAVE =
      ACTION_PREFIX + "action.SAVE";

  private static final String ACTION_CANCEL =
      ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_PLAYLIST_SAVED =
      ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  private static final String BROADCAST_PLAYLIST_EXPANDED =
      ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

  private static final String BROADCAST_ERROR =
      ACTION_PREFIX + "broadcast.ERROR";

  private static final String PREFS_NAME =
      "net.calsazo.Sourat_Al_Baqara.Audio322555.PlaylistManager";

  /**
   * The only preference key written; it holds the name of a PlaylistStatus constant.
   */
  private static final String PREF_KEY_STATUS = "STATUS";

  private static final String EXTRA_PLAYLIST_ID =
      "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.PLAYLIST_ID";

  private static final String EXTRA_FILENAME =
      "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME";

  private static final String EXTRA_STATUS =
      "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.STATUS";

  private static final String EXTRA_FILES_RES_ID =
      "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID =
      "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_MAX_AGE_MILLISECS =
      "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  /**
   * This in-memory copy of the persisted status is what broadcasts report; other components read
   * the preference through readStatus instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so the playlist is handed from a load to a later expand or save even across service
   * instances in the same process.
   */
  private static Playlist currentPlaylist;

  /**
   * Replaced by each load and save and kept in a field so the main thread can cancel it while the
   * worker thread uses it.
   */
  private volatile Playlist.PlaylistLoader loader;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * Only ever set to true, by a cancel intent; it is not cleared for the rest of this instance's
   * life.
   */
  private volatile boolean cancelled;

  public Audio322555_PlaylistManager() {
    super(Audio322555_PlaylistManager.class.getSimpleName());
  }

  /**
   * Gives UNKNOWN when no status was ever stored; Enum.valueOf throws if the stored string names
   * no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(PREF_KEY_STATUS)) {
        status = PlaylistStatus.valueOf(
            prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end in
   * a save.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING);
  }

  /**
   * The field and the preference are updated together; commit writes synchronously, so a static
   * reader sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(PREF_KEY_STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString(key, status.name());
        edit.commit();
      }
    }
  }

  /**
   * A max age of 0 makes loadPlaylist accept the file however old it is. The one-day default
   * applies only to intents built without this extra.
   */
  static Intent createLoadIntent(Context context,
                                         String filename) {
    Intent intent = new Intent(
        ACTION_LOAD, null,
        context, Audio322555_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While a save runs, the loader is the one writing the file, so it is not marked cancelled;
    // otherwise a pending or running load is.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state =
              Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }

    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(
            EXTRA_FILENAME);
        // The default of one day applies only when the extra is absent.
        final long maxAge = intent.getLongExtra(
            EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS);

        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAge);

          // Cancellation is checked before the result, so a cancelled load is reported as
          // CANCELLED_LOADING even if a playlist came back.
          if (cancelled || (loader != null && loader.isCancelled()) ||
                                (this.expander != null && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              // Broadcast that the playlist was loaded
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // Store as current, ready for when the expand intent is recd.
              Audio322555_PlaylistManager.currentPlaylist = playlist;

              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            // Playlist could not be loaded
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status here is whatever loadPlaylist left, such as NOT_FOUND, STALE or
            // ERROR_LOADING, so receivers can tell why the load failed.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);

          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist playlist = currentPlaylist;

        if (playlist != null) {
          final String playlistId = playlist.id;

          // A missing id defaults to 0, and getStringArray throws Resources.NotFoundException for
          // it, so callers must supply all four ids.
          final int filesResId =
                                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId =
                                 intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId =
                                       intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                  0);
          final int trackTypesResId =
                                     intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String saveFilename =
                                     intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // Only an empty filename turns saving off here; a null one passes, and savePlaylist then
          // reports ERROR_SAVING.
          if (!"".equals(saveFilename)) {
            saveAfterExpanding =
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }

          Playlist expanded = null;

          // A cancel that arrived before this intent was handled ends the expand before any
          // resources are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources res = getResources();

            if (res != null) {
              // The expander is built from the id and title only, so the lines below copy the rest
              // of the metadata from the loaded playlist.
              this.expander = new Playlist.PlaylistExpander(
                  playlist.id,
                  playlist.title);

              if (this.expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypeStrings = res.getStringArray(trackTypesResId);

                this.expander.author = playlist.author;
                this.expander.link = playlist.link;
                this.expander.description = playlist.description;
                this.expander.imageUrl = playlist.imageUrl;

                expanded = this.expander
                           .expand(files, titles, descriptions, trackTypeStrings)
                           .build();
              }
            }
          }

          // A cancel during expand takes priority over any result it produced.
          if (this.expander != null && this.expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);

            if (playlist != null) {
              // AudioService is told about the expanded playlist before the broadcast goes out.
              AudioService.onPlaylistExpanded(expanded);
            }

            if (expanded != null) {
          // Broadcast that the playlist was expanded
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);

          // Store the expanded playlist as current
          Audio322555_PlaylistManager.currentPlaylist = expanded;

          broadcast.putExtra(
              EXTRA_PLAYLIST_ID,
              expanded.id);

          broadcastManager.sendBroadcast(broadcast);
            }

            // The save reuses the expanded playlist and the filename from the expand intent; it
            // reports its own success or error broadcast.
            if (saveAfterExpanding) {
              savePlaylist(expanded, saveFilename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

        // A save writes whatever is current, either the loaded playlist or the expanded one.
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
      // the work already running instead of waiting behind it; this is why the flags are volatile.
      if (ACTION_CANCEL.equals(action)) {
        this.cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
          expander.cancel();
        }

        // stopSelf leads to onDestroy, which cancels again. The cancel intent still goes to super
        // and is queued, and onHandleIntent ignores it.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;

    // Each load makes a new loader, so cancel and onDestroy always act on the latest one.
    this.loader = new Playlist.PlaylistLoader();

    if (this.loader != null) {
      try {
        long started = System.currentTimeMillis();
        this.loader.open(this, filename);
        // A cancelled read leaves the status as LOADING and returns null; a failed one gives
        // ERROR_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // For example, a start of 10,000 ms and a file timestamp of 4,000 ms give an age of
          // 6,000 ms, which is fresh under the one-day default. A negative age, meaning the
          // timestamp is later than the start, counts as stale unless maxAge is 0 or less.
          long age = started - this.loader.timestamp;

          if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
            playlist = this.loader.read(this);

            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          } else {
            // A stale file is not read, so the caller gets null and broadcasts PLAYLIST_NOT_LOADED
            // with STALE.
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // This catch must come before the IOException one, because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // With no playlist or an empty filename, nothing is written and the error broadcast carries
    // ERROR_SAVING.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // The saving loader also replaces the loader field, so onDestroy, which sees status SAVING,
      // leaves it alone.
      this.loader = new Playlist.PlaylistLoader(playlist);

      if (this.loader != null) {
        try {
          this.loader.save(this, filename);

          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    } else {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The status is read when the broadcast is sent, so each caller sets the failure status first.
   */
  private void broadcastError(String filename, String playlistId) {
    // Broadcast an error together with the current status
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }

    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(broadcast);
  }
}
