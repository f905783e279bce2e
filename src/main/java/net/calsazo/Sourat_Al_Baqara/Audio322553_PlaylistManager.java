/*
 * Runs playlist work on the single worker thread of an IntentService: it loads a playlist from a
 * file, expands the current playlist from string-array resources, and saves it. Results are shared
 * through a static current playlist and local broadcasts. Each step records a PlaylistStatus both
 * in a volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the is* helpers. Expand and save both read currentPlaylist, so a load or
 * setCurrentPlaylist must come first. Cancel requests are handled in onStartCommand on the main
 * thread, which flags the active loader or expander; onHandleIntent checks those flags after each
 * step.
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
 * An {@link IntentService} that loads, expands and saves playlists on a worker
 * thread and reports the results through local broadcasts.
 */
public class Audio322553_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_LOAD = "net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.action.CANCEL";

	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = "net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.broadcast.ERROR";
	
	// Parameters
	private static final String EXTRA_FILENAME = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Carries status.name() on error and not-loaded broadcasts, so receivers can tell why an
	 * operation failed.
	 */
	private static final String EXTRA_STATUS = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.STATUS";

	/**
	 * Name of the private preferences file that holds the persisted status, stored under the
	 * PLAYLIST_MANAGER_STATUS key.
	 */
	private static final String PLAYLIST_MANAGER_SHARED_PREFS = "net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

	/**
	 * Builds an explicit load request. A max age of 0 turns off the staleness check in
	 * loadPlaylist, so any readable file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio322553_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Every ACTION_ and BROADCAST_ constant begins with this prefix; the EXTRA_ keys and the
	 * preferences name do not.
	 */
	public static String getActionPrefix() {
		return "net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.";
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread change its state while the
	 * worker thread may be using it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand; the load and expand branches check it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance. A successful load or expand replaces it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Audio322553_PlaylistManager() {
		super("Audio322553_PlaylistManager");
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored. Enum valueOf throws
	 * IllegalArgumentException for a stored string that names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_MANAGER_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Uses commit, which writes synchronously, so a readStatus call sees the new value as soon as
	 * setStatus returns.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Returns null unless the file is read. Example: with maxAge 86,400,000 (one day) and a
	 * timestamp two days old, age is 172,800,000, which exceeds maxAge, so the status becomes
	 * STALE and nothing is read. A future timestamp gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before open, so time spent opening the file is not counted in
				// the age.
				long now = System.currentTimeMillis();
				storage.open(this, filename);
				// If open was cancelled, the status stays LOADING and null is returned;
				// onHandleIntent then reports the cancellation.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					long age = now - storage.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = storage.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends its
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (storage.hasFailed()) {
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

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast. An IOException during save falls through to the same path.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PLAYLIST_MANAGER_STATUS, status);
	}

	/**
	 * The status extra is read from the field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * EXPANDING counts as loading here as well as in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader whose status is SAVING is left running; other pending or running loaders and
	 * expanders are flagged cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) &&
			(storage != null) &&
			(storage.isPending() || storage.isRunning()))
		{
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles load, expand and save requests on the worker thread.
	 * Cancellation requests are handled in {@link #onStartCommand}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The default of one day applies only when the extra is absent. createLoadIntent
			// always sets 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// An empty or absent filename fails before any file access, and the error broadcast
			// carries ERROR_LOADING.
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAge);
			// A cancel flag on the service, the loader or a leftover expander turns the result
			// into CANCELLED_LOADING, even when a playlist was read.
			if (cancelled ||
				(storage != null && storage.isCancelled()) ||
				(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expanded = null;
			String playlistId = playlist.id;
			// An absent resource extra yields id 0, which is not a valid resource id for
			// getStringArray.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this check; savePlaylist then rejects it and reports
			// ERROR_SAVING after the expand succeeds.
			if (!"".equals(fileName)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						expander.description = playlist.description;
						expander.copyright = playlist.copyright;
						expander.author = playlist.author;
						expander.artwork = playlist.artwork;
						
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Cancellation during expand wins over a built result, and the playlist is neither
			// published nor saved.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before the broadcast and before any save.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// The save runs in the same worker call, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expanded, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again only when its inputs are valid. With a null
			// currentPlaylist or filename, the status goes straight from here to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread when the request arrives, so a cancel takes effect at once instead
	 * of waiting behind queued work on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which also cancels any pending or
				// running loader or expander.
				stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
