/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reports each outcome through local broadcasts, and writes a PlaylistStatus to shared preferences
 * so other components can poll it through readStatus and the is* helpers. A load reads a file with
 * Playlist.PlaylistLoader, rejects it when older than maxAge, stores it in the static
 * currentPlaylist and tells AudioService. An expand builds a new playlist from currentPlaylist
 * plus four string-array resources and may chain into a save. A save writes currentPlaylist, so
 * both expand and save need an earlier load, expand or setCurrentPlaylist. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the loader, the expander and the
 * cancelled field that the worker checks before or after its work.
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

public class Podcast31973_PlaylistManager extends IntentService {
	
	/**
	 * Each request action string starts with this prefix, as does BROADCAST_ACTION;
	 * getActionPrefix exposes it to other code.
	 */
	private static final String ACTION_PREFIX = 
		"net.calsazo.Sourat_Al_Baqara.Podcast31973.PlaylistManager.";
	
	/**
	 * Preferences file holding only STATUS_KEY; readStatus opens it from any ContextWrapper, so
	 * the status can be read without a running service instance.
	 */
	private static final String PREFERENCES_NAME =
		"net.calsazo.Sourat_Al_Baqara.Podcast31973.PlaylistManager";
	
	private static final String LOAD_ACTION =
		"net.calsazo.Sourat_Al_Baqara.Podcast31973.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION =
		"net.calsazo.Sourat_Al_Baqara.Podcast31973.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION =
		"net.calsazo.Sourat_Al_Baqara.Podcast31973.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION =
		"net.calsazo.Sourat_Al_Baqara.Podcast31973.PlaylistManager.action.CANCEL";
	
	/**
	 * Base of every broadcast sent here; a suffix selects the outcome: .PLAYLIST_LOADED,
	 * .PLAYLIST_NOT_LOADED, .PLAYLIST_EXPANDED, .PLAYLIST_SAVED or .ERROR.
	 */
	private static final String BROADCAST_ACTION =
		"net.calsazo.Sourat_Al_Baqara.Podcast31973.PlaylistManager.broadcast";
	
	/**
	 * FILENAME_EXTRA, STATUS_EXTRA and PLAYLIST_ID_EXTRA go out on broadcasts; FILENAME_EXTRA and
	 * the remaining extras are read from incoming requests.
	 */
	private static final String FILENAME_EXTRA =
		"net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA =
		"net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA =
		"net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_EXTRA =
		"net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA =
		"net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA =
		"net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA =
		"net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA =
		"net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA =
		"net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so it outlives each service instance; load and expand replace it on success,
	 * setCurrentPlaylist sets it directly, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker, and volatile makes each write visible to the other
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared here, so it affects every later request this
	 * instance handles.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Set in onCreate; every broadcast goes through it, so delivery stays within this app's
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Podcast31973_PlaylistManager() {
		super("Podcast31973_PlaylistManager");
	}

	/**
	 * The zero maxAge turns off the staleness test, so any saved playlist under that filename is
	 * accepted.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null,
				context, Podcast31973_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		
		return intent;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the playlist is stale, missing or unreadable, or when the loader cancels
	 * or fails. A cancel leaves status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Held in the field rather than a local so a cancel in onStartCommand or onDestroy can
		// reach the running loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the age.
				long now = System.currentTimeMillis();
				
				loader.open(this, filename);

				if ( (!loader.isCancelled()) && (!loader.hasFailed()) ) {
					
					// Example: a timestamp 1,000 ms before now with maxAge 86,400,000 gives age
					// 1,000, which is accepted; maxAge 500 gives STALE, and a timestamp after now
					// gives a negative age, also STALE unless maxAge is zero or less.
					long age = now - loader.timestamp;
					
					// Note:
					// specifying a maxAge of zero disables the test for 
					// stale playlists
					if ( (maxAge <= 0L) || ( (age >= 0L) && (age <= maxAge) ) ) {
						
						playlist = loader.read(this);
							
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {   		
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}  catch (IOException ioe) {
    			ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
			contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		// A missing key yields UNKNOWN. valueOf throws IllegalArgumentException if the stored
		// string names no PlaylistStatus constant; writeStatus stores only name() values, so its
		// own writes round-trip.
		if ( (sharedPreferences != null) && (sharedPreferences.contains(STATUS_KEY)) ) {
			String statusString = 
				sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		// Note: 
		// BROADCAST_ACTION is not defined by Android, it's an action string defined by this application.
		broadcastIntent.setAction(BROADCAST_ACTION + ".PLAYLIST_SAVED");
		
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The STATUS extra carries the current status, so set the status before calling this. A null
	 * filename or id is simply omitted.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION + ".ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
    
	/**
	 * commit writes synchronously, so the status is stored before the next step; every setStatus
	 * call here comes from onHandleIntent, so the blocking write stays on the worker thread.
	 */
	private void writeStatus(String key, PlaylistStatus status) {

		SharedPreferences sharedPreferences = 
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Lets other code supply the playlist that expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast31973_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails with ERROR_SAVING and an error broadcast, and
	 * nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ( (playlist == null) || (filename == null) || ("".equals(filename)) ) {
	       	this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
        this.setStatus(PlaylistStatus.SAVING);
        
		// Saving reuses the loader field; onDestroy checks for SAVING status so that it does not
		// flag this loader mid-save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
    		try {
				loader.save(this, filename);
	        	this.setStatus(PlaylistStatus.SAVED);
		  		broadcastPlaylistSaved(filename);
	       	} catch (IOException ioe) {
    			ioe.printStackTrace();
	        	this.setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
	       	}  
		}
	}

    //----------------------------------------------------------------------------
    // The setStatus method saves the status in class variable and in the
    // shared preferences.
    //
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		writeStatus(STATUS_KEY, status);
	}
	static Playlist getCurrentPlaylist() {

		return Podcast31973_PlaylistManager.currentPlaylist;
	}
	/**
	 * These helpers read the stored status, not the field, so they report the last status written
	 * even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {

		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        
        return (playlistStatus == PlaylistStatus.LOADING) || 
               (playlistStatus == PlaylistStatus.EXPANDING);
	}
    
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        
        return (playlistStatus == PlaylistStatus.SAVING) || 
               (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
    //----------------------------------------------------------------------------
	//  Gets the instance of the local broadcast manager
	//  for this service's context
	@Override
	public void onCreate() {
		super.onCreate();
		
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    //----------------------------------------------------------------------------
    // Called by the system to notify a Service that it is no longer used and 
    // is being removed. The service should clean up any resources it holds 
    // (threads, registered receivers, etc) at this point.
     @Override
     public void onDestroy() {
    	 
    	 // Only a pending or running loader is flagged, and not while status is SAVING.
    	 if ( (status != PlaylistStatus.SAVING) &&
    	      (loader != null) && (loader.isPending() || loader.isRunning()) ) {
    		 
    			// terminate playlist load
    		 loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	 }
    	 if ( (expander != null) && (expander.isPending() || expander.isRunning()) ) {
    		 
    			// terminate playlist expand
    		 expander.cancel();
    	 }
 		
		super.onDestroy();
     }

     /**
      * IntentService calls this on its single worker thread, one intent at a time in arrival
      * order; a null intent is ignored.
      */
     @Override
     protected void onHandleIntent(Intent intent) {
    	 
 		if (intent != null) {
 			final String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {
		        // LOADING is written before the filename is checked, so pollers see it from the
		        // start of the request.
		        setStatus(PlaylistStatus.LOADING);
		        
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Without the extra, maxAge defaults to one day; buildLoadIntent always sends 0.
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);

				if ( (filename == null) || ("".equals(filename)) ) {
			       	this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Any of the three cancel flags wins even when the load succeeded: if a cancel
				// lands after read returns, the playlist is discarded and the result is
				// CANCELLED_LOADING on the .ERROR broadcast.
				if ( (!cancelled) &&
					 ( (loader == null) || !loader.isCancelled()) &&
					 ( (expander == null) || !expander.isCancelled()) ) {
					
					if (playlist != null) {
				        if (playlist != null) {
							Intent broadcastIntent = new Intent();
						
							broadcastIntent.setAction(BROADCAST_ACTION + ".PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
						
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
				        }
					} else {
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_ACTION + ".PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
						// Here status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(STATUS_EXTRA, this.status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
				   	this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
		    }
			else if (EXPAND_ACTION.equals(action)) {
				
		        setStatus(PlaylistStatus.EXPANDING);
		        
		        Playlist playlist = null;
		        // Expanding starts from whatever currentPlaylist holds; its id tags the later
		        // error broadcasts.
		        Playlist basePlaylist = Podcast31973_PlaylistManager.currentPlaylist;
		        boolean saveAfterExpanding = false;
		        String filename = null;
		        String playlistID = null;

		        if (basePlaylist == null) {
			       	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
		        }
		        playlistID = basePlaylist.id;
		        
				// Each id must name a string array resource; a missing extra leaves 0, which
				// getStringArray cannot resolve.
				final int filesResID = 
					intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				
				final int titlesResID =
					intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				
				final int descriptionsResID =
					intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				
				final int trackTypesResID =
					intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				
				filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saving needs the flag set and a non-empty filename. A null one with the flag set still
				// reaches savePlaylist, which rejects it with ERROR_SAVING.
				if ( ("".equals(filename)) ||
				     (!intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)) ) {
					saveAfterExpanding = false;
				} else {
					saveAfterExpanding = true;
				}

				// A cancel that arrived before this point stops the expand before any resource is
				// read.
				if (cancelled) {
					playlist = null;
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				} else {
					if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a cancel can call expander.cancel while
							// expand runs.
							expander = 
								new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								
								// The expanded playlist keeps the base playlist's title, author,
								// description and image.
								expander.title = basePlaylist.title;
								expander.author = basePlaylist.author;
								expander.description = basePlaylist.description;
								expander.image = basePlaylist.image;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel during expand discards its result, as in the load branch.
				if ( (expander != null) && (expander.isCancelled()) ) {
				   	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				} else {
					if (playlist != null) {
				        // Status reaches EXPANDED and AudioService is told before currentPlaylist
				        // is replaced and the broadcast goes out.
				        setStatus(PlaylistStatus.EXPANDED);
				        AudioService.onPlaylistExpanded(playlist);
				        
				        if (playlist != null) {
							Intent broadcastIntent = new Intent();
						
							broadcastIntent.setAction(BROADCAST_ACTION + ".PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
						
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
				        }
				        // The chained save runs in this same pass, so status moves on from
				        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				        if (saveAfterExpanding) {
				        	savePlaylist(playlist, filename);
				        }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
		    }
			else if (SAVE_ACTION.equals(action)) {
		        setStatus(PlaylistStatus.SAVING);

		        // Saves whatever currentPlaylist holds; with none, savePlaylist reports
		        // ERROR_SAVING.
		        Playlist playlist = Podcast31973_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(FILENAME_EXTRA);

				savePlaylist(playlist, filename);
			}
			else if (CANCEL_ACTION.equals(action)) {
				// cancel requests are handled in onStartCommand
			}
		}
     }

    //----------------------------------------------------------------------------
    // Called whenever the IntentService receives a startService request.
    //
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// expander while the worker is still busy with an earlier request. The cancel intent is
		// still passed to super and later reaches onHandleIntent, which ignores it.
		if ( (intent != null) && 
			 (CANCEL_ACTION.equals(intent.getAction())) ) {
				
			cancelled = true;
			
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
	   	 
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
