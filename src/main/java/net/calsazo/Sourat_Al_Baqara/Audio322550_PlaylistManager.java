/*
 * Runs playlist work on a background worker, one intent at a time, and reports each result as a
 * local broadcast. LOAD reads a file through Playlist.PlaylistLoader and rejects it if it is too
 * old. EXPAND builds a new playlist from four string-array resources, using the static
 * currentPlaylist as its base, and can then save the result. SAVE writes currentPlaylist to a
 * file. Each step writes a PlaylistStatus to shared preferences, which other components read
 * through the static helpers. A CANCEL intent is acted on in onStartCommand; the worker sees it
 * through the volatile flag and the loader and expander states.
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

public class Audio322550_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "net.calsazo.Sourat_Al_Baqara";
	/**
	 * Serves as the stem for every action and broadcast name, and also as the shared-preferences
	 * file name (PREFS_NAME).
	 */
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio322550.PlaylistManager";
	/** Action to load a playlist from a file on this device */
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	/**
	 * onHandleIntent does nothing for this action; onStartCommand acts on it as soon as it
	 * arrives.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	/** Action to expand a playlist from details built-in to the application */
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	/** Broadcast that a playlist was successfully saved on disk. */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

	/** Extra containing the name of a file to load or save. */
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	/** Extra containing resource ID of string array with track files */
	private static final String EXTRA_FILES_RES_ID =
		PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	/** Extra containing resource ID of string array with track titles */
	private static final String EXTRA_TITLES_RES_ID
		= PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	/** Extra containing resource ID of string array with track descriptions */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Resource ID of the string array with track types, passed to the expander with the other
	 * three arrays.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only honoured when the filename is not the empty string. A null filename still passes that
	 * test, and savePlaylist then reports ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist, so the file is read
	 * whatever its timestamp.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Set on loaded and expanded broadcasts, and on error broadcasts when an expand had a source
	 * playlist id.
	 */
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	/** Extra containing the status of the playlist manager */
	private static final String EXTRA_STATUS =
		PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

	/**
	 * Status is stored under this file name and key so readStatus can find it without a service
	 * instance.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX;
	private static final String PREF_KEY_STATUS = "STATUS";

	/**
	 * One day. This applies only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so it outlives each service instance. broadcastPlaylist and setCurrentPlaylist write
	 * it; EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These four fields are written on the worker thread and read in onStartCommand and onDestroy
	 * on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, so every broadcast helper relies on onCreate having run.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio322550_PlaylistManager() {
		super("Audio322550_PlaylistManager");
	}

	public static String getActionPrefix() {
		// Includes the trailing dot so receivers can match any broadcast action by prefix.
		return ACTION_PREFIX + ".";
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio322550_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the staleness check, so a load started from here never ends in STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, playlistLoader holds the save started by savePlaylist and is
		// left running. Otherwise a pending or running load is marked CANCELLED.
		if(status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// Written before the read, so isLoading reports true for the whole load.
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any one of three signals counts as a cancel: the service flag, the loader,
					// or an expander left from an earlier EXPAND in this instance.
					// CANCELLED_LOADING then overwrites whatever status loadPlaylist wrote.
					if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						if(playlist != null) {
							broadcastPlaylist(BROADCAST_PLAYLIST_LOADED, playlist, filename);
						}
						else {
							// The playlist is null here when loadPlaylist stopped with STALE,
							// NOT_FOUND or ERROR_LOADING. That status name travels in the
							// broadcast.
							broadcastPlaylistNotLoaded(filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// Covers both a null and an empty filename.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so that a setCurrentPlaylist call during the expand does not
				// change the base midway.
				final Playlist sourcePlaylist = currentPlaylist;
				if(sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding =
						!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Checked before any resource work; the early return skips every later step,
					// including any save.
					if(cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
					else if(sourcePlaylist != null) {
						Resources resources = getResources();
						if(resources != null) {
							// Stored in the field before expanding, so onStartCommand or onDestroy
							// can cancel it while expand runs.
							playlistExpander =
								new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.title);
							if(playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Playlist-level metadata is carried over from the base, so only
								// the tracks come from the resource arrays.
								playlistExpander.creator = sourcePlaylist.creator;
								playlistExpander.info = sourcePlaylist.info;
								playlistExpander.annotation = sourcePlaylist.annotation;
								playlistExpander.image = sourcePlaylist.image;

								expandedPlaylist =
									playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that lands during expand wins over a built result, and nothing is
					// broadcast as expanded.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if(expandedPlaylist != null) {
						// Order matters: status EXPANDED, then AudioService is told, then the
						// broadcast replaces currentPlaylist. The optional save runs last, so its
						// SAVING and SAVED statuses follow EXPANDED.
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylist(BROADCAST_PLAYLIST_EXPANDED, expandedPlaylist, null);

						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. A null playlist or a missing filename
				// leads to ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread when the intent arrives, whereas onHandleIntent
		// would only reach it after the current job. That is why the cancel takes effect here.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistLoader != null) {
				playlistLoader.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stops the service; this leads on to onDestroy, which cancels any pending loader and
			// expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		PlaylistStatus readStatus = defaultStatus;
		SharedPreferences statusPrefs =
			contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Without a stored key the result is UNKNOWN. The stored value is an enum name written by
		// writeStatus.
		if(statusPrefs != null && statusPrefs.contains(PREF_KEY_STATUS)) {
			readStatus =
				PlaylistStatus.valueOf(statusPrefs.getString(PREF_KEY_STATUS, defaultStatus.name()));
		}
		return readStatus;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both report true during
	 * an expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns a playlist only when the file opens, is neither cancelled nor failed, and is young
	 * enough. Every other path returns null after writing the status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;

		// Stored in the field before open, so a cancel arriving during the read can mark it.
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// The time is taken before open, so time spent reading does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();

				playlistLoader.open(this, filename);

				// A cancelled read returns null and leaves the status at LOADING; a failed one gives
				// ERROR_LOADING.
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example with the default one-day limit of 86,400,000 ms: a timestamp
					// 90,000,000 ms before now gives an age above the limit, so STALE. A timestamp
					// in the future gives a negative age, which is also STALE.
					long age = now - playlistLoader.timestamp;
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.read(this);
						// Written before AudioService is notified, so anything it triggers sees
						// FRESH.
						updateStatus(PlaylistStatus.FRESH);

						// Notify AudioService.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(playlistLoader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Succeeds only when the playlist is non-null, the filename is non-empty and save throws no
	 * IOException. Every other case writes ERROR_SAVING and sends an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean successful = false;
		if(playlist != null && filename != null && !"".equals(filename)) {
			// Set again here because the expand-then-save path arrives with status EXPANDED.
			updateStatus(PlaylistStatus.SAVING);

			// Replaces the field, so onDestroy's SAVING check applies to this saving loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					successful = true;
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if(!successful) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory field and the stored preference the same. Broadcasts read the field, and
	 * other components read the preference.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREF_KEY_STATUS, status);
	}

	private void writeStatus(final String key, final PlaylistStatus status) {
		SharedPreferences statusPrefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes to disk before returning, on the worker thread.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(final Playlist newPlaylist) { currentPlaylist = newPlaylist; }

	private void broadcastPlaylist(final String action, final Playlist playlist,
			final String filename) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Every loaded or expanded playlist becomes the base for the next EXPAND or SAVE. The
		// playlist must be non-null, since its id is read below.
		currentPlaylist = playlist;
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell a stale file from a missing or unreadable
		// one.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Load and save errors pass the filename; expand errors pass the source playlist id. Either
	 * may be absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}
}
