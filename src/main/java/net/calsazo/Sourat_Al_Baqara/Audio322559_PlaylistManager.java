/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one at
 * a time on the IntentService worker thread, and reports each outcome as a local broadcast. Every
 * step records a PlaylistStatus in both the status field and private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding helpers can read progress without a service instance.
 * The latest loaded or expanded playlist is kept in the static sharedPlaylist. Expand and save
 * both act on that playlist, so a load or setSharedPlaylist must come first. Cancel requests are
 * caught in onStartCommand on the main thread and flag the loader or expander that the worker is
 * using.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Audio322559_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_SAVED = "net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR = "net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_PLAYLIST_EXPANDED = "net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = "net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String EXTRA_FILENAME = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	/**
	 * Preferences key under which setStatus stores the status name and getStatus reads it back.
	 */
	private static final String STATUS = "STATUS";
	/**
	 * Static, so it outlives one service instance; expand and save read it instead of receiving a
	 * playlist in the intent.
	 */
	private static Playlist sharedPlaylist;

	public static String getActionPrefix() {
		return "net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.";
	}

	/**
	 * Helper method to create the load intent.
	 * 
	 * @param context
	 * 
	 * @param playlistFilename
	 *            the playlist file to load.
	 * @return An intent that starts this service loading the playlist.
	 */
	static Intent buildLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio322559_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A maximum age of 0 turns off the staleness test in loadPlaylist, so a load started here
		// accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null and leaves an explanatory status when the playlist is not read, so the caller
	 * can put that status in its NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader == null) {
			return playlist;
		}
		try {
			long now = System.currentTimeMillis();
			loader.open(this, playlistFilename);
			// After open, a cancelled loader yields null with no status change here;
			// onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				playlist = null;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				// Example: maxAgeMillis 86400000 and a file stamped two days ago gives age
				// 172800000, which exceeds the limit, so the result is STALE and null. A timestamp
				// in the future gives a negative age and is also treated as stale.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// Hands the playlist on before onHandleIntent makes its own cancel check, so
					// this runs even for a load that ends as cancelled.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status saved by setStatus; it returns UNKNOWN if the key is not present yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// note we are broadcasting the filename
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status name so receivers can tell which kind of failure happened.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a static getStatus call sees the new value as soon as this
	 * returns.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager",
				ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static void setSharedPlaylist(Playlist playlist) {
		Audio322559_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING before touching storage;
	 * on success the status goes from SAVING to SAVED and a SAVED broadcast follows.
	 */
	private void savePlaylist(Playlist playlist,
			String playlistFilename) {
		if (playlist == null || playlistFilename == null
				|| "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}

	/**
	 * Every status change goes through here so the field and the stored value stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	public Audio322559_PlaylistManager() {
		super("Audio322559_PlaylistManager");
		// Gives broadcastError and the NOT_LOADED broadcast a status name even before any job has
		// set one.
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean value = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			value = true;
		}
		return value;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		boolean value = false;
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading, because an expand replaces the shared playlist.
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			value = true;
		}
		return value;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		boolean value = false;
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expand may end with a save.
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			value = true;
		}
		return value;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The manager is needed by every broadcast, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so that the file is not cut off when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * In Audio322559_PlaylistManager started (handles intents). Intents are
	 * requests for this service to perform a background task (Another thread).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					playlist = loadPlaylist(playlistFilename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				// note: a cancellation may arrive while the playlist is
				// loading, so check this after loading
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so a receiver can fetch the playlist with
						// getSharedPlaylist.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME,
								playlistFilename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status left by loadPlaylist (for example STALE or NOT_FOUND) tells
					// receivers why nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist playlist = sharedPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Resource ids default to 0 when the extra is missing; they are used as they
					// are for getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null name passes this test and still reads the flag; savePlaylist then
					// reports ERROR_SAVING for it.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// expand the playlist using the string arrays
							// given by the resource ids
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources
										.getStringArray(trackTypesResId);
								// The expander copies the folder, prefix, suffix and default track
								// type from the source playlist so that the expanded tracks
								// resolve the same way.
								expander.folder = playlist.folder;
								expander.suffix = playlist.suffix;
								expander.prefix = playlist.prefix;
								expander.trackType = playlist.trackType;
								expandedPlaylist = expander.expand(
										files, titles, descriptions,
										trackTypeStrings).build();
							}
						}
					}
					// Checked after expand because a cancel can arrive while expansion runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the shared one before the
								// broadcast and before any save, so the save writes the expanded
								// version.
								sharedPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets this status again or replaces it with ERROR_SAVING when the
				// playlist or name is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
