/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time. It reports each outcome as a LocalBroadcastManager broadcast and stores a
 * PlaylistStatus in SharedPreferences, which other components read through readStatus and the
 * isLoading, isExpanding and isSaving helpers. The static lastPlaylist links the actions: a
 * successful load or expand stores its result there, and expand and save read their input from it.
 * An expand or save therefore needs a prior load, expand or setLastPlaylist call. Cancel intents
 * are handled in onStartCommand on the main thread, which flags the service, loader and expander
 * that the worker checks after each long step.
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

public class Podcast31975_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance and is shared by every intent this class
	 * handles while the process lives.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Only a cancel intent sets this, and within this class nothing sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Both the action names and the broadcast names are built from this prefix, which
	 * getActionPrefix exposes.
	 */
	private static final String ACTION_PREFIX = "net.calsazo.Sourat_Al_Baqara.Podcast31975.PlaylistManager.";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST_MGR = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extras are matched by exact key, so senders and receivers must use these constants rather
	 * than the action prefix.
	 */
	private static final String EXTRA_FILENAME = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.STATUS";

	/**
	 * For example, BROADCAST_MESSAGE_PLAYLIST_LOADED becomes ACTION_PREFIX followed by
	 * "broadcast.PLAYLIST_LOADED".
	 */
	private static final String BROADCAST_MESSAGE_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_MESSAGE_PLAYLIST_LOADED = BROADCAST_MESSAGE_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_MESSAGE_PLAYLIST_NOT_LOADED = BROADCAST_MESSAGE_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_MESSAGE_PLAYLIST_EXPANDED = BROADCAST_MESSAGE_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_MESSAGE_PLAYLIST_SAVED = BROADCAST_MESSAGE_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_MESSAGE_ERROR = BROADCAST_MESSAGE_PREFIX + "ERROR";
	
	/**
	 * Creates an Intent that will load the playlist with the specified filename.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		// Explicit intent addressed to this service.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Podcast31975_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which runs only when the
		// age is above 0. Without this extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The status is stored in this preferences file under the key PREFS_STATUS_NAME.
	 */
	private static final String PREFS_NAME = "net.calsazo.Sourat_Al_Baqara.Podcast31975.PlaylistManager";
	private static final String PREFS_STATUS_NAME = "STATUS";

	
	/**
	 * Returns the string that is the prefix of all Intent actions defined for PlaylistManager.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Retrieves the saved status of PlaylistManager from SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// Returned unchanged when the key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String statusName;
		
		if (settings != null && settings.contains(PREFS_STATUS_NAME))
		{
			statusName = settings.getString(PREFS_STATUS_NAME, status.name());
			// Enum.valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * Writes the status of the PlaylistManager to SharedPreferences.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a status set just before a broadcast is already
				// readable when receivers query it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sets and saves the status of PlaylistManager.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field feeds the EXTRA_STATUS of error broadcasts; the persisted copy feeds
		// readStatus.
		this.status = status;
		saveStatus(PREFS_STATUS_NAME, status);
	}
	
	/**
	 * Sets the references to the specified playlist.  This can be done in order to preload the expander.
	 */
	static void setLastPlaylist(Playlist playlist)
	{
		lastPlaylist = playlist;
	}
	
	/**
	 * Returns a reference to the last Playlist that the PlaylistManager loaded
	 * or expanded.
	 */
	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}
	
	/**
	 * Returns boolean (saved) indicating whether PlaylistManager is expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Reads the persisted status, not the field, so callers do not need a service instance.
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns boolean (saved) indicating whether PlaylistManager is loading or expanding.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns boolean (saved) indicating whether PlaylistManager is saving or expanding.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		// EXPANDING counts as saving because an expand may be followed by a save in the same call.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sends a broadcast with an intent indicating that the playlist has been saved.
	 */
	private void broadcastPlaylistSaved(String savedFilename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_MESSAGE_PLAYLIST_SAVED);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, savedFilename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends a broadcast with an intent indicating that an error has occurred.
	 */
	private void broadcastError(String savedFilename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_MESSAGE_ERROR);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// Carries the specific status that the caller set just before, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (savedFilename != null)
			intent.putExtra(EXTRA_FILENAME, savedFilename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Attempts to save the given playlist using the supplied filename.
	 */
	private void savePlaylist(Playlist playlist, String savedFilename)
	{
		// A missing playlist or an empty filename fails at once with ERROR_SAVING, without
		// creating a loader.
		if (playlist == null || savedFilename == null || "".equals(savedFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedFilename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the current loader. onDestroy leaves it uncancelled while the status is
			// SAVING, so the write can finish.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;

			try
			{
				// Success moves the status to SAVED and broadcasts; an IOException gives
				// ERROR_SAVING and an error broadcast.
				playlistLoader.save(this, savedFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(savedFilename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(savedFilename, null);
			}
		}
	}
	
	/**
	 * Attempts to load a playlist using the supplied filename.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
	{
		// Stays null on every path except a fresh, fully read playlist. The status tells which:
		// NOT_FOUND, ERROR_LOADING, STALE, or an unchanged LOADING if cancelled.
		Playlist loadedPlaylist = null;
		long elapsedMillis;
		
		playlistLoader = new PlaylistLoader();
		
		if (playlistLoader == null)
			return loadedPlaylist;
		
		try
		{
			// Taken before open, so time spent opening does not add to the file's age.
			long now = System.currentTimeMillis();
			playlistLoader.open(this, playlistFilename);
			// A cancelled open returns null without changing the status, which stays LOADING.
			if (playlistLoader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				return loadedPlaylist;

			// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms before now,
			// elapsed is above the limit, giving STALE. A timestamp in the future makes elapsed
			// negative and is also STALE.
			elapsedMillis = now - playlistLoader.timestamp;
			if (maxAgeMillisecs > 0 && (elapsedMillis < 0 || elapsedMillis > maxAgeMillisecs))
			{
				setStatus(PlaylistStatus.STALE);
				return loadedPlaylist;
			}

			// The contents are read only after the age check passes. AudioService is told before
			// onHandleIntent sends its broadcast.
			loadedPlaylist = playlistLoader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(loadedPlaylist);
		}
		catch (FileNotFoundException e)
		{
			// This handler must come before the IOException one because FileNotFoundException is a
			// subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return loadedPlaylist;
	}

	public Podcast31975_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Podcast31975_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Outside a save, a pending or running loader is marked cancelled so a load stops when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist expandedPlaylist;
		String action;
		String playlistFilename;
		String playlistId;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		Resources resources;
		Intent broadcastIntent;
		long maxAgeMillisecs;
		boolean saveAfterExpanding;
		
		if (intent == null)
			return;
		
		action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action))
		{
			// Persisted first so isLoading reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the intent has no max-age extra.
			maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			if (playlistFilename == null || "".equals(playlistFilename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
			}
			else
			{
				Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				// Cancellation from the service flag, the loader or the expander wins even if a
				// playlist was returned.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				}
				else if (loadedPlaylist != null)
				{
					if (loadedPlaylist != null)
					{
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_MESSAGE_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// lastPlaylist changes only on success, so a failed load leaves the
						// previous playlist available for expand and save.
						lastPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// The status extra tells receivers why the load failed: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_MESSAGE_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action))
		{
			// EXPANDING makes both isLoading and isSaving report true.
			setStatus(PlaylistStatus.EXPANDING);
			
			expandedPlaylist = null;
			
			// The shared field is read once, so every later step uses the same playlist.
			Playlist playlistToExpand = lastPlaylist;
			if (playlistToExpand == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlistToExpand.id;
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			saveAfterExpanding = false;
			// A null filename does not equal "", so the flag is still read. savePlaylist then
			// rejects the null name with ERROR_SAVING.
			if (!"".equals(playlistFilename))
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if ((playlistToExpand != null) && ((resources = getResources()) != null))
			{
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				
				// The expander starts with the id and title; the other metadata is copied next so
				// the expanded playlist keeps it.
				playlistExpander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
				if (playlistExpander != null)
				{
					files = resources.getStringArray(filesResId);
					titles = resources.getStringArray(titlesResId);
					descriptions = resources.getStringArray(descriptionsResId);
					trackTypes = resources.getStringArray(trackTypesResId);

					playlistExpander.description = playlistToExpand.description;
					playlistExpander.category = playlistToExpand.category;
					playlistExpander.author = playlistToExpand.author;
					playlistExpander.link = playlistToExpand.link;
					
					// The four resource arrays are passed as parallel lists; build produces the
					// new Playlist.
					expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
			
			// A cancelled expander overrides any result, as in the load branch.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null)
			{
				// AudioService is told before the broadcast and before lastPlaylist is replaced.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null)
				{
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_MESSAGE_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// The save runs in the same call, so the status moves from EXPANDED to SAVING and
				// then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(expandedPlaylist, playlistFilename);
			}
			else // error expanding
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action))
		{
			// savePlaylist sets SAVING again or, on invalid input, replaces it with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the last load, expand or setLastPlaylist call left in the shared
			// field.
			Playlist playlistToSave = lastPlaylist;
			savePlaylist(playlistToSave, playlistFilename);
		}
		else if (ACTION_CANCEL_PLAYLIST_MGR.equals(action))
		{
			// handle this in onStartCommand()
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// an earlier intent is still running instead of waiting its turn.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST_MGR.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which cancels the loader and expander
				// again if they are still pending or running.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
