/*
 * Runs a podcast list screen that drives an AudioService and an AudioCacheService, bound in
 * onStart and released in onStop. The playlist is built from resource arrays, or loaded and
 * expanded by Podcast31977_PlaylistManager, whose broadcasts replace the field and pass it to the
 * player through syncWithAudioService. CacheSyncTask reconciles cache records with files and play
 * state whenever a service connects or a cache file loads. Context-menu group ids select row
 * actions, track info runs from dialog 3 through a fetch task and callback to dialog 2, and
 * setting a sound chains two permission steps.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Podcast list screen. It binds the player and cache services, listens to their local broadcasts,
 * and keeps the playlist, the player and the cache records in step.
 */
public class Podcast31977 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
		PlaylistAdapter.ItemActionListener, PlaylistAdapter.ExpandListener {
	/**
	 * Gates the download and download-and-play entries in populateContextMenu. Being static, one
	 * value is shared by every instance of this screen.
	 */
	private static boolean downloadEnabled;
	/**
	 * Shared by all instances; isParentReachable asks it whether this activity runs under the
	 * material theme.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	/**
	 * Fetched in onCreate; onStart registers and onStop unregisters all four receivers through it,
	 * so it is always set before any receiver work, as the activity lifecycle runs onCreate before
	 * onStart.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Theme id read once in onCreate from AppInfo. It is also passed to AppInfo.getAppName when
	 * share text falls back to the app name.
	 */
	int themeColor = -1;

	/**
	 * -1 means no request is pending. Both are set together and cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	/**
	 * Refreshed from PodcastPreferences.getPlayMode at every onStart, so a change made on the
	 * preferences screen is picked up on return.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * The list on screen. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and by the
	 * service's own instance on connect when both hold the same list. It stays null after onCreate
	 * when the manager was already busy, until that manager's broadcast arrives, so every use
	 * checks it first.
	 */
	private Playlist playlist;
	
	private Toast toast = null;

	private int activeColor = 0xDFFFFFFF;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready. onCreate
	 * resets it to false, and each auto-play check clears it after use, so it fires at most once.
	 */
	private boolean autoPlayPending;

	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound is set only in onServiceConnected and cleared on disconnect or in onStop.
	 * serviceBinding stays true after the connection is made, until onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder when the player connects and cleared only in onDestroy; onStop unbinds
	 * without clearing it, and a disconnect leaves it set as well.
	 */
	private AudioService audioService;

	private boolean cacheBound;
	private boolean cacheBinding;
	/**
	 * Set when the cache service connects and nulled in onStop as the binding is released. Menu
	 * building, downloads, deletes, rewind and playTrack's resume position all check it first and
	 * take a fallback, usually an intent to the service, when it is null.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Each gates one entry or action: the three sound purposes in onContextItemSelected, and share
	 * in both the context menu and its handler. showShareAction decides whether the share toolbar
	 * item stays in the options menu.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;

	private boolean titleVisible = false;

	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * A Handler built with no Looper argument binds to the thread that constructs the activity,
	 * the main thread, so track-info results and error toasts posted to it run there, where
	 * dialogs may be changed.
	 */
	private final Handler mainHandler = new Handler();

	private PlaylistManagerReceiver playlistReceiver;
	
	protected RecyclerView recyclerView;
	/**
	 * Also used to save and restore the list position through the listIndex preference.
	 */
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	/**
	 * Both are looked up lazily by id when first needed and may be null before that; onStop drops
	 * trackTitleView so its next use finds the view again.
	 */
	private TextView currentTimeView;

	/**
	 * progressUpdater and the POSITION_CHANGED handler do nothing while it is null, and onStop
	 * sets it to null.
	 */
	private SeekBar seekBar;

	/**
	 * The most recently started sync task; onStop cancels and drops it. A new task is created on
	 * each service connect and on each LOADED broadcast for one of this screen's cache files.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * The refresh action while it is in the menu, and null before onCreateOptionsMenu has run. The
	 * spinner is shown by expanding its action view and hidden by collapsing it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Saved as StartProgressWhenActionReady, so a spinner requested before the menu existed still
	 * starts after recreation.
	 */
	private boolean progressAnimating;
	private boolean needRefreshAction;
	/**
	 * playlistExpandable comes from Playlist.isExpandable's test on the track type and file arrays
	 * and means the list goes through the manager; needRefreshAction keeps the refresh item. Both
	 * are saved in the bundle and read back in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * Last colour reported by onToolbarSwatchReady; reports of -1 leave it unchanged.
	 */
	private int toolbarColor;
	/**
	 * Set when a configuration instance is retained, and cleared again in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Last player error shown in the title line, saved as StatusText and shown again in onCreate
	 * after recreation.
	 */
	private String statusText;
	/**
	 * -1 means no explicit track to auto-play.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Rotation of the default display captured in onCreate; -1 when no display was returned.
	 */
	private int displayRotation = -1;
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The playlist is settled on the service before any auto-play, because playTrack hands the
	 * playlist to the service and starts by index.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Takes the service, settles which playlist it holds, resyncs cache states and runs any
		// pending auto-play, all only when both the service and this screen's playlist exist. The
		// menu is rebuilt in every case.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast throws ClassCastException for any other binder type; the service reference
			// it carries is checked for null below before any playlist work.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				final Playlist currentPlaylist = audioService.getPlaylist();
				// The service holds nothing yet, so this screen's playlist becomes the active one.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// Player type 2 and the resume flag are set with every handover from this
					// screen, as in playTrack and the pause, stop and rewind handlers.
					audioService.playerType = 2;
					audioService.setResumePlayback(true);
				} else {
					// Update playlist with current player info.
					boolean playlistUpdated = playlist.isSameAs(currentPlaylist);
					// The service already plays this same list. Its instance replaces ours so the
					// current index and play state shown match the player.
					if (playlistUpdated) {
						playlist = currentPlaylist;
						audioService.playerType = 2;
						audioService.setResumePlayback(true);
						// The adapter gets the service's instance too, so rows and the playlist
						// field refer to one object and show the live current index.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				
				// Cache statuses are resynced now that play state is known, so the playing row
				// shows PLAYING or STREAMING.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					// execute runs doInBackground on a background thread and onPostExecute back on
					// the main thread, so the redraw it may trigger happens on the UI thread.
					cacheSyncTask.execute();
				}

				// An explicit track from the launching intent wins over a generic pending
				// auto-play of track 0. Both are cleared so a rebind does not start playback
				// again.
				if (autoPlayTrack >= 0) {
					// audioService is known to be bound here, so playTrack hands over the list and
					// sends the PLAY intent at once.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// The menu is rebuilt because "goto current track" visibility depends on audioService.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only serviceBound is cleared; audioService and serviceBinding keep their values
			// until onStop or onDestroy.
			serviceBound = false;
		}
	};

	private CacheSource cacheSource;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Selects and merges the cache files, restores resume playback when the player already
		// holds this list, gives the adapter its cache source and starts a sync, in that order.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			// The LOADED broadcast handler accepts only these two file names; keep both places in
			// step.
			final String cacheDataFilename = "audio_cache.dat";
			// The shared file is selected before the per-screen file is passed to mergeAndDelete;
			// onStart repeats the same two calls, in the same order, when it finds the cache
			// binding already in place.
			audioCacheService.selectFile(cacheDataFilename);

			final String podcastCacheDataFilename = "Podcast31977_cache.dat";
			audioCacheService.mergeAndDelete(podcastCacheDataFilename);

			// Runs when the cache service connects after the player has already adopted this list.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setResumePlayback(true);
			}

			// The adapter reads download status per row from the cache service, so it is handed
			// over as soon as it binds.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(audioCacheService);
			}

			// A sync starts on every cache connect, whether or not the player is bound; without
			// the player only the saved-flag and downloaded-file checks run.
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioCacheService is not cleared here; onStop clears it when it unbinds.
			cacheBound = false;
			cacheSource = null;

			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheSource(null);
			}
		}
	};

	/**
	 * Each tick applies the current titleVisible value and then flips it, so the time label
	 * alternates between shown and hidden.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Ticks do nothing until currentTimeView has been looked up by progressUpdater or the
			// position handler.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE); 
				titleVisible = titleVisible ? false : true;
			}
		}
	});
	
	/**
	 * Reschedules itself every 1000 ms only while the service is playing, so pausing or stopping
	 * ends the loop. Restart it after playback resumes.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Returning here without reposting ends the loop, so it must be posted again once both
			// the service and the seek bar exist.
			if (audioService == null || seekBar == null) {
				return;
			}
			
			// The value goes to the seek bar unchanged in both branches, -1 included; only the
			// label text differs.
			final int currentPosition = audioService.getPosition();
			// -1 means the player has no position; the label then reads 0:00.
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				if (currentTimeView == null) {
					currentTimeView = (TextView)findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText(TimeFormatter.format(currentPosition));
				}
			} else {
				seekBar.setProgress(currentPosition);
				if (currentTimeView == null) {
					currentTimeView = (TextView)findViewById(R.id.time_current);
				}
				if (currentTimeView != null) {
					currentTimeView.setText("0:00");
				}
			}
			
			if (audioService.isPlaying()) {
				// Posting on the seek bar runs the next tick on the UI thread 1000 ms later; once
				// the player stops or pauses, no further tick is posted.
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Track-info text for dialog 2, written by showTrackInfo and the callback classes and read by
	 * onPrepareDialog. Each is saved under its TrackInfo key and restored in onCreate, so an open
	 * dialog keeps its text across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum; 
	String trackInfoArtist; 
	String trackInfoYear; 
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of dialog 2's scroll view, saved only while the dialog shows and reapplied by
	 * a posted scroll once the description is laid out.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose info is being fetched. The group 6 menu action sets it before showing dialog 3,
	 * onPrepareDialog reads it, and results, cancel and onDestroy clear it. It is parcelled so an
	 * in-flight request survives recreation and forces a zero max age on reload.
	 */
	AudioItem pendingTrack;	
	/**
	 * The running info task, if any; cancelling dialog 3 and onDestroy cancel it, and every result
	 * path clears it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last URL whose stream-info fetch or parse failed; dialog 3 preparation skips a new fetch for
	 * that same URL and shows the item's own text instead. It is volatile, so a write is seen by
	 * whichever thread reads it next.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated when dialog 2 is created; onPrepareDialog and onSaveInstanceState reach its child
	 * views through it.
	 */
	private View trackInfoView;

	/**
	 * True from the moment track info is filled until OK or cancel closes dialog 2.
	 * onPrepareDialog fills the view only while it is true, and onSaveInstanceState reads the
	 * scroll offset only then.
	 */
	boolean showingTrackInfo;

	/**
	 * Player broadcasts are ignored unless the service is playing this screen's playlist, so
	 * another list's events never change these rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("net.calsazo.Sourat_Al_Baqara.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.STATE");
				final int playerType = intent.getIntExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 0);

				// A state change can alter any row's icon, so the whole list is redrawn.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else
			if ("net.calsazo.Sourat_Al_Baqara.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0; the bar and label are then set from
					// that value.
					final int position = intent.getIntExtra("net.calsazo.Sourat_Al_Baqara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(position));
					}
				}
			} else
			if ("net.calsazo.Sourat_Al_Baqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else
			if ("net.calsazo.Sourat_Al_Baqara.broadcast.TRACK_CHANGED".equals(action)) {
			} else
			if ("net.calsazo.Sourat_Al_Baqara.broadcast.ERROR".equals(action)) {
				// Player errors replace the track title line and survive recreation through the
				// StatusText key.
				final String errorMessage = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}
	
	/**
	 * The text is kept in statusText so it can be saved and shown again after recreation. The view
	 * is looked up lazily because onStop and playTrack drop the reference.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Cache service broadcasts arrive here; status changes redraw the list so download indicators
	 * stay current.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else
			if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOf(fromUri);
					}
				}
			} else
			if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						// The toast shows only when the deleted file belongs to a track of this
						// playlist.
						final int index = playlist.indexOf(fromUri);
						if (index != -1) {
							Toast.makeText(Podcast31977.this,
									 R.string.downloaded_file_deleted,
									 Toast.LENGTH_LONG).show();
						}
					}
				}
			} else
			if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files this screen loads trigger a resync. Other screens'
					// cache loads are ignored.
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast31977_cache.dat")) {
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else
			if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else
			if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					// Errors that carry no text show nothing.
					Toast.makeText(Podcast31977.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction(); 
			if ("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Handles Podcast31977_PlaylistManager results: a loaded or expanded list replaces the field
	 * and is synced to the player, a missing saved list is rebuilt by expanding, and an expand
	 * error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction(); 
			if ("net.calsazo.Sourat_Al_Baqara.Podcast31977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Example: if the service plays list A and this screen shows A, wasPlaying is true
				// and the loaded copy replaces A in the service; if the service plays B, the
				// service keeps B and only this screen's rows change.
				boolean wasPlaying = false;
				if (audioService != null) {
					// wasPlaying must be worked out before the field is replaced, because it
					// compares the service's list with the old playlist. A service holding no
					// playlist counts as playing, so it is handed the loaded one.
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null) {
						wasPlaying = currentPlaylist.isSameAs(playlist);
					} else {
						wasPlaying = true;
					}
				}
				
				// Every load forces repeat OFF and takes shuffle from getShuffleMode, whatever the
				// stored list held; the expanded case below does the same.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The list arrives through the manager's static holder, not the intent; a null
				// holder leaves this screen unchanged.
				Playlist loadedPlaylist = Podcast31977_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncWithAudioService copies the player's current index and play state onto
					// the new list before the adapter shows it, so the playing row is marked at
					// once.
					syncWithAudioService(playlist);

					refreshAdapter();
					// The adjusted list is handed straight back to the manager to be saved under
					// the JSON file name.
					savePlaylist();

					// This runs only when wasPlaying is true, and wasPlaying can only become true
					// inside the audioService != null test, so audioService is non-null here.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
			} else if ("net.calsazo.Sourat_Al_Baqara.Podcast31977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy came back, so the list is rebuilt from resources;
				// expandPlaylist also starts the spinner.
				expandPlaylist();
			} else if ("net.calsazo.Sourat_Al_Baqara.Podcast31977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same order as the loaded case: decide wasPlaying against the old playlist before
				// swapping in the expanded one.
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist != null) {
						wasPlaying = currentPlaylist.isSameAs(playlist);
					} else {
						wasPlaying = true;
					}
				}

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Podcast31977_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithAudioService(playlist);

					// No explicit save here, unlike the loaded case; the expand request already
					// asked the manager to save after expanding.
					refreshAdapter();

					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
				// Stopped even when no playlist came back, so the refresh spinner never keeps
				// running after the expand ends.
				stopRefreshAnimation();
			} else
			if ("net.calsazo.Sourat_Al_Baqara.Podcast31977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else
			if ("net.calsazo.Sourat_Al_Baqara.Podcast31977.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String sStatus = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					// The status extra holds an enum constant's name. valueOf throws
					// IllegalArgumentException for any other string, so the sender and
					// PlaylistStatus must stay in step.
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus); 
					switch (status) {
						case ERROR_EXPANDING: {
							// Only ERROR_EXPANDING changes anything; every other status passes
							// through.
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	// Carries the service's current track and play state over to a newly loaded playlist.
	private void syncWithAudioService(Playlist newPlaylist) {
		// Does nothing until the player is bound and a list is given.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			// If the service holds no playlist, index and play state are left alone and the new
			// playlist is simply handed to it below.
			if (currentPlaylist != null) {
				Playlist.verify();
				// Both callers pass the playlist field itself, so this compares the service's list
				// with the one being synced. When they match, the index work is skipped and only
				// the play state is copied.
				if (!currentPlaylist.matches(playlist)) {
					// Leaves without touching the service when it is playing a different list. A
					// foreign playlist is never pushed over what is playing.
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Example: the service plays index 3, but the reloaded list holds a different
					// item there; if indexOf finds the playing item at 5, the new list's current
					// index becomes 5.
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The service's own index is trusted only while the new playlist holds the item
					// actually playing there. Otherwise the playing item is looked up in the new
					// list, first as an item and then by URI.
					if (currentIndex == -1 ||
						!AudioItem.areEqual(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem nowPlayingTrack = audioService.getCurrentItem();
						if (nowPlayingTrack != null) {
							currentIndex = newPlaylist.indexOf(nowPlayingTrack);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(nowPlayingTrack.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// A lookup that failed leaves -1, which isValidIndex rejects, so the new
					// playlist keeps its own current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The play state is copied whenever the service holds a playlist, even when the
				// index could not be matched.
				newPlaylist.playState = audioService.getPlayState();
			}
			// Reached when the service held no list, or one that matches or is the same as the new
			// one; the remaining case returned above without a handover.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty. No path is built in
	 * those cases.
	 */
	private boolean cacheFileExists(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles cache records with the files on disk and with the player's state, off the UI
	 * thread. The result says whether any row's status changed and the list must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Walks every track once, fixing saved flags and statuses through the cache service, and
		 * returns true when any record changed.
		 */
		@Override
		protected Boolean doInBackground(Object... args) {
			// onStop and onDestroy clear the service fields on the main thread; this pass keeps
			// the services it started with.
			final AudioCacheService audioCacheService = Podcast31977.this.audioCacheService;
			final AudioService audioService = Podcast31977.this.audioService;
			boolean needsUpdate = false;
			// Nothing is checked until both the playlist and the cache service exist; needsUpdate
			// then stays false, so no redraw follows.
			if (playlist != null && audioCacheService != null) {
				// connected also gates the file checks below: with it false, every saved flag is
				// cleared and every DOWNLOADED entry falls back to NONE, even when its file is
				// still there.
				final boolean connected = NetworkChecker.isConnected();
				final boolean isAutoDownloadAllowed = NetworkChecker.isDownloadAllowed();
				
				if (audioService != null) {
					// When the service plays another list, nowPlayingTrack is a placeholder, so no
					// row of this list is treated as the one playing.
					final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					final AudioItem nowPlayingTrack = playingThisPlaylist ?  
							audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					for (int trackIndex = 0; trackIndex < count;  ++trackIndex) { 
						// isCancelled is checked per track, so a cancel from onStop ends the pass
						// at the next row.
						if (isCancelled()) {
							break;
						}
						
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							final String trackUri = audioItem.uri;
							final boolean isPendingTrack = audioItem.matches(nowPlayingTrack);    
							// Tracks with no cache record skip the file and status checks, but the
							// playing row is still updated from the player below.
							if (audioCacheService.isAvailable(trackUri)) {
								final CacheItem cacheItem = audioCacheService.getItem(trackUri);
								// A saved entry loses its saved flag when storage is unavailable
								// or its file is gone.
								if (cacheItem.saved) {
									if (!(connected && cacheFileExists(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setSaved(trackUri, false);
										needsUpdate = true;
									}
								} else
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (connected && cacheFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setSaved(trackUri, true);
									} else {
										audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
									}
									needsUpdate = true;
								}

								final CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads start only once auto-download is allowed. Live
								// streams and non-remote items are never downloaded.
								if (isAutoDownloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
									// Start the queued download now that it is allowed.
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										// The same call the group 12 download action makes.
										audioCacheService.download(audioItem.uri, false);
									}
								} else
								if ((status == CacheItem.CacheStatus.PLAYING ||
									 status == CacheItem.CacheStatus.STREAMING) &&
									 !(playingThisPlaylist && isPendingTrack)) {
									// A row still marked PLAYING or STREAMING that is not this
									// list's playing row becomes STOPPED, so stale play icons
									// clear after playback moves on.
									audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STOPPED);
									needsUpdate = true;
								}
							}

							// The row now playing gets its status from the live player. The cache
							// is not consulted for it.
							if (playingThisPlaylist && isPendingTrack) {
								// A stopped player leaves the row's status as the checks above set
								// it.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PLAYING);
									}
									needsUpdate = true;
								} else
								if (audioService.isPaused()) {
									// Example: a player paused on this list's current row marks
									// that row PAUSED and asks for a redraw.
									audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.PAUSED);
									needsUpdate = true;
								}
							}
						}
					}
				} else {
					// With no player service bound, only the file checks run; play states are left
					// untouched.
					final int count = playlist.size();
					for (int trackIndex = 0; trackIndex < count;  ++trackIndex) { 
						if (isCancelled()) {
							break;
						}

						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							final String trackUri = audioItem.uri;
							if (audioCacheService.isAvailable(trackUri)) {
								final CacheItem cacheItem = audioCacheService.getItem(trackUri);
								if (cacheItem.saved) {
									if (!(connected && cacheFileExists(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setSaved(trackUri, false);
										needsUpdate = true;
									}
								} else
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (connected && cacheFileExists(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setSaved(trackUri, true);
									} else {
										audioCacheService.setStatus(trackUri, CacheItem.CacheStatus.NONE);
									}
									needsUpdate = true;
								}
							}
						}
					}
				}
			} else
			if (playlist != null) {
				final AudioCacheService service = audioCacheService;
			}
			return needsUpdate;
		} 

		@Override
		protected void onPostExecute(Boolean needsUpdate) {
			// onStop cancels the task, so a late result must not touch the list of a stopped
			// screen.
			if (!isCancelled()) {
				if (needsUpdate.booleanValue()) {
					if (recyclerView != null) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		} 

		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * Builds the list view, restores track-info and menu state from the bundle, reads the
	 * auto-play track from a fresh launch intent, and starts getting the playlist from resources
	 * or the manager. Services are not bound yet; that happens in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast31977_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip measuring itself again when only row contents
		// change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// The theme colour is read only once; -1 marks it as not yet known.
		if (themeColor == -1) {
			themeColor = AppInfo.getThemeId(this);
		}

		boolean trackInfoRequested;
		if (savedInstanceState != null) {
			// trackInfoRequested starts from the saved dialog 2 flag and is widened below when a
			// fetch was in flight.
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			// These keys must match the ones written in onSaveInstanceState, including the odd
			// "LastBad7Html" spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// getParcelable returns null when the key was not written, which onSaveInstanceState
			// does when no fetch was pending.
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track-info fetch was in flight when the activity was destroyed, so the track info
			// counts as requested.
			if (pendingTrack != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0 because the offset is saved only while dialog 2 was showing.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// setStatusText stores the same value again and pushes it to the title view.
				setStatusText(statusText);
			}

			progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRequested = false;
		}

		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a track already auto-played is not played
		// again after recreation.
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was asked for. A non-negative value is played once the service and
			// playlist are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Reset on every create, so only an explicit AutoPlayTrack can start playback from this
		// screen's own setup.
		autoPlayPending = false;

		// Loading is skipped when the manager is already loading; its broadcast will deliver the
		// playlist.
		if (!Podcast31977_PlaylistManager.isLoadingOrExpanding(this)) {
			// Decided from the track types and files arrays; the busy branch below runs the same
			// test on a fresh start.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast31977_track_types,
					R.array.Podcast31977_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of one day, or 0 when track info was showing or pending.
				final long maxAgeDefault = DateUtils.DAY_IN_MILLIS;
				final long maxAgeWithTrackInfo = 0;
				final long maxAge = (!showingTrackInfo && !trackInfoRequested) ?
										maxAgeDefault :
										maxAgeWithTrackInfo;
				// The PLAYLIST_LOADED or PLAYLIST_NOT_LOADED answer is handled only while
				// playlistReceiver is registered, from onStart to onStop.
				loadPlaylist(maxAge);
			} else {
				// A fixed playlist is built straight from resources, with no round trip through
				// the playlist manager. Its name must match the one used in expandPlaylist.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Podcast31977/podcast_playlist_10";
				builder = builder.fromResources(this,
								R.array.Podcast31977_track_files,
								R.array.Podcast31977_track_titles,
								R.array.Podcast31977_track_descriptions,
								R.array.Podcast31977_track_types
							);
				builder.source = Playlist.PlaylistSource.MANUAL;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.detailActivityClassName = "net.calsazo.Sourat_Al_Baqara.Podcast31977_Episode";
				playlist = builder.build();
				// No service is bound this early in a fresh start, so refreshAdapter only sets the
				// adapter and scroll position and skips auto-play.
				refreshAdapter();
			}
		} else {
			// On a fresh start the expandable flags are not restored from a bundle, so they are
			// worked out again here.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast31977_track_types,
						R.array.Podcast31977_track_files);
			}
			// The manager is still expanding from an earlier instance, so the refresh spinner
			// resumes.
			final boolean expanding = Podcast31977_PlaylistManager.isExpanding(this);
			if (expanding) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC); 

		// Fills contentAdLayout; onDelayedAdLoad repeats the same call.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// Remember the current display rotation.
		final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		// With no display returned, displayRotation stays -1.
		if (display != null) {
			displayRotation = display.getRotation(); 
		}
	}

	/**
	 * If the refresh item does not exist yet, progressAnimating records the request, and
	 * onCreateOptionsMenu starts the animation once the menu is built.
	 */
	private void startRefreshAnimation() {
		MenuItem menuItem = refreshMenuItem;
		if (menuItem != null) {
			MenuItemCompat.expandActionView(menuItem);
		}
		// Example: called from onCreate before the menu exists, it leaves progressAnimating true;
		// onCreateOptionsMenu then calls it with the item set, which expands the item and clears
		// the flag.
		progressAnimating = menuItem != null ? false : true;
	}

	/**
	 * Clears any pending start as well, so a later menu rebuild does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		MenuItem menuItem = refreshMenuItem;
		if (menuItem != null) {
			MenuItemCompat.collapseActionView(menuItem);
		}
		progressAnimating = false;
	}

	/**
	 * Every list built, expanded or loaded here takes its shuffle mode from this call, and the
	 * shuffle indicator reads it too.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else
			if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * The adapter is created on the first call with this activity as all three listeners. Later
	 * calls only swap in the new playlist and cache source.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			// audioCacheService may still be null on first creation; cacheConnection hands the
			// service to the adapter when it binds.
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					audioCacheService,
					R.layout.podcast_list_row_podcast31972
			));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheSource(audioCacheService);
				}
			}
		}
		// The saved listIndex is reapplied on every refresh, so a reload returns to the stored row
		// rather than to the top.
		restoreScrollPosition();

		// Auto-play starts only when the player is stopped, or paused on a different list.
		// Something playing, or this list's own paused track, is never interrupted.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Example: with autoPlayTrack 2, a player paused on another list starts track 2,
				// while a player paused on this list stays paused and the request is dropped.
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed whether or not it was played, so it fires at
				// most once.
				autoPlayTrack = -1;
			} else {
				// With no explicit track and nothing pending, the method returns before
				// autoPlayPending is touched.
				if (!autoPlayPending) {
					return;
				}
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(0);
				}
			}
			// Cleared after any auto-play check while both list and service exist, whichever
			// branch ran.
			autoPlayPending = false;
		}
	}

	/**
	 * The manager is seeded with an empty, named playlist, then asked to fill it from the resource
	 * arrays and save the result to the JSON file.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"net.calsazo.Sourat_Al_Baqara.Podcast31977.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast31977_PlaylistManager.class);
		// Same settings as the fixed-list branch in onCreate, so an expanded list gets the same
		// name, modes and detail screen.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Podcast31977/podcast_playlist_10";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "net.calsazo.Sourat_Al_Baqara.Podcast31977_Episode";
		// The playlist goes through the manager's static holder, not through the intent, so it
		// must be set before the service is started.
		Podcast31977_PlaylistManager.setCurrentPlaylist(builder.build());
		// The four array ids travel as extras, so the manager reads the same resources as the
		// fixed-list branch in onCreate.
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILES_RES_ID",
						R.array.Podcast31977_track_files);
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Podcast31977_track_titles);
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Podcast31977_track_descriptions);
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Podcast31977_track_types);
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", "Podcast31977_playlist.json");
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
		startRefreshAnimation();
	}

	/**
	 * Hands the current playlist over through the static holder before asking the manager to write
	 * it to the JSON file.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"net.calsazo.Sourat_Al_Baqara.Podcast31977.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast31977_PlaylistManager.class);
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", "Podcast31977_playlist.json");
		Podcast31977_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager loads the JSON file; maxAgeMilliseconds sets how old the stored copy may be for
	 * this load.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		final Intent intent = new Intent(
				"net.calsazo.Sourat_Al_Baqara.Podcast31977.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast31977_PlaylistManager.class);
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", "Podcast31977_playlist.json");
		// Example: onCreate passes 0 when track info was showing or pending and one day otherwise;
		// onRestart always passes one day.
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Loads the ad again into the same layout when the base class reports a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Binds both services unless bound or binding, reselects the cache files on a reused cache
	 * binding, and registers the four local receivers; onStop undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// Get player mode.
		playerType = PodcastPreferences.getPlayMode(this);

		// serviceBinding stops a second bindService call while a connection is still pending. Both
		// flags are cleared in onStop after unbinding.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
									"net.calsazo.Sourat_Al_Baqara.audio.action.START",
									null,
									this,
									AudioService.class);
			// PLAYER_TYPE 2 is the same value this screen sets as the service's playerType.
			intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent(
									"net.calsazo.Sourat_Al_Baqara.AudioCache.action.START",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
			// The cache service is started as well as bound, with the application context, so it
			// keeps running after this activity unbinds.
			startService(intent);

			// BIND_IMPORTANT asks the system to treat the cache service as important to this
			// client while it is bound.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// Reusing an existing binding.
			if (cacheBound && audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast31977_cache.dat");
			}
		}
		
		// Each receiver is registered only once per start. All four are unregistered and nulled in
		// onStop, which allows registering them again on the next start.
		if (cacheReceiver == null) {
			// Each filter lists every action its receiver tests, so a new action must be added to
			// both the filter and the receiver.
			IntentFilter filter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.DELETED");
			filter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.LOADED");
			filter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.CANCELLED");
			filter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.broadcast.STATE_CHANGED");
			filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.POSITION_CHANGED");
			filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.TRACK_CHANGED");
			filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.Podcast31977.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31977.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31977.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * A lastColorSet of -1 leaves toolbarColor as it was.
	 */
	@Override
	protected void onToolbarSwatchReady(int lastColorSet, int setLength) {
		if (lastColorSet != -1) {
			toolbarColor = lastColorSet;
		}
	}

	/**
	 * Runs only when a stopped activity comes back, never on a fresh create, so only a returning
	 * screen reloads here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.reset();
			// When the activity comes back, an expanded list is fetched again; a saved one is
			// reloaded with a one-day max age.
			final PlaylistStatus status = Podcast31977_PlaylistManager.readStatus(this);
			// Any status other than EXPANDED or SAVED causes no reload.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Saves an expandable list, cancels the sync task, unbinds both services, unregisters every
	 * receiver and drops view references, in that order.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			// The playlist is saved unless a save is already running.
			boolean saving = Podcast31977_PlaylistManager.isSavingOrExpanding(this);
			if (!saving) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			// cancel(true) may interrupt the background pass, and its isCancelled checks end the
			// loop early.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			// A bind still pending is released too, since serviceBinding is true from the moment
			// bindService is called.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// The cache source is detached from the adapter before the service is unbound, so rows
		// never read a released service.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource(null);
		}
		
		// Requested while audioCacheService is still set; the reference is cleared just below.
		AudioCacheService.requestSave(this, audioCacheService);
		
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			// Cleared here so later code sees the cache as gone; the adapter already lost it
			// above.
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped; setStatusText and the progress code look them up again when
		// needed.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reads listIndex from this activity's private preferences, 0 when missing, and jumps the list
	 * there without animation.
	 */
	private void restoreScrollPosition() {
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int initialPosition = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(initialPosition);
			}
		}
	}

	/**
	 * Stores the first fully visible row as listIndex, plus the play state name and current index
	 * when a playlist exists.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int visibleChild = RecyclerView.NO_POSITION;
			// Falls back to row 0 when no row is fully visible, for example in an empty list.
			visibleChild = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleChild == RecyclerView.NO_POSITION) {
				visibleChild = 0;
			}

			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", visibleChild);
					if (playlist != null) {
						editor.putString("playerState", playlist.playState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be killed.
					editor.commit();
				}
			}
		}
	}

	/**
	 * The scroll position is saved on every pause, so refreshAdapter can restore it after a reload
	 * or a return.
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		saveScrollPosition();
		retainingConfig = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True only when the service is bound, a playlist exists and both hold the same list; it
	 * filters player broadcasts and routes prev and next.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Opens the episode screen for the row. The playlist goes through the manager's static holder,
	 * and the launch waits for any interstitial ad.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, open nothing.
		if (position < 0) {
			return;
		}

		Intent intent = new Intent(this, Podcast31977_Episode.class); 
		// CLEAR_TOP reuses an episode screen already in the task instead of stacking another.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The menu item id is the list position; onContextItemSelected reads it back from
		// getItemId.
		intent.putExtra("TRACK_INDEX", position);

		Podcast31977_PlaylistManager.setCurrentPlaylist(playlist);
		AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
	}

	// Context menu group ids: 4 share, 11 download and play, 12 download, 13 cancel download,
	// 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		AudioItem audioItem;
		
		if (playlist == null) {
			return;
		}

		// An out-of-range position leaves the menu empty, without a header.
		if (!playlist.isValidIndex(position)) {
			return;
		}
		
		audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Without a bound cache service only the share entry can appear.
		if (audioCacheService != null) {
			// True only for this list's current row while the service is playing this list.
			final boolean isCurrentTrack =
					(audioService != null && playlist.isSameAs(audioService.getPlaylist())) ?
						playlist.isCurrent(position) : false;
			final int order = 0;
			// Remote tracks not yet downloaded get download and stream entries. Local or already
			// downloaded tracks get the play and delete set below.
			if (audioItem != null &&
				audioItem.isRemote() &&
				!audioItem.isLocal() &&
				!audioCacheService.isDownloaded(audioItem.uri)) {

				if (downloadEnabled) {
					boolean isDownloadable = false;
					final String trackUri = audioItem.uri;
					if (audioCacheService != null) {
						final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(trackUri); 
						// Downloading is offered only when the track is not already queued,
						// downloading, downloaded or playing.
						isDownloadable = cacheStatus != CacheItem.CacheStatus.QUEUED &&
								   cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
								   cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
								   cacheStatus != CacheItem.CacheStatus.PLAYING;
					}
					if (isDownloadable) {
						// Download-and-play is left out while the track is streaming; a plain
						// download is still offered.
						if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
							// Example: with downloadEnabled set, a remote track not yet downloaded
							// in NONE status gets download-and-play, download and stream; in
							// STREAMING it gets only download, and stream is left out.
							menu.add(11, position, order,
										 R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, order,
								 R.string.audio_context_menu_download);
					}
				}
					
				boolean isCancellable = false;
				if (audioCacheService != null) {
					final String addr = audioItem.uri;
					// Cancel appears only while the track is DOWNLOADING.
					if (audioCacheService.getStatus(addr) == CacheItem.CacheStatus.DOWNLOADING) {
						isCancellable = true;
					}
				}
				if (isCancellable) {
					menu.add(13, position, order,
								   R.string.audio_context_menu_cancel_download);
				}
				
				boolean isStreamable = false;
				final String trackUri = audioItem.uri;
				if (audioCacheService != null) {
					final CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(trackUri); 
					// Streaming is offered only when the track is not already streaming,
					// downloading, downloaded or playing.
					isStreamable = cacheStatus != CacheItem.CacheStatus.STREAMING &&
								cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
								cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
								cacheStatus != CacheItem.CacheStatus.PLAYING;
				}
				if (isStreamable) {
					menu.add(14, position, order, R.string.audio_context_menu_stream);
				}
				
				// audioService is used directly: isCurrentTrack can only be true when it is bound.
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(16, position, order, R.string.audio_context_menu_pause);
				}
				
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(17, position, order, R.string.audio_context_menu_stop);
					if (audioService != null) {
						int currentPosition = audioService.getPosition(); 
						if (currentPosition > 0) {
							menu.add(18, position, order, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					// For tracks other than the current one, rewind is offered when the cache
					// holds a saved position past 0.
					final int currentPosition = audioCacheService.getProgress(audioItem.uri);
					if (currentPosition > 0) {
						menu.add(18, position, order, R.string.audio_context_menu_rewind);
					}
				}
			} else {
				// For local or downloaded tracks the playlist's own playState is used rather than
				// asking the service.
				final AudioService.PlayState state = playlist.playState;
				// Play is hidden only for the current row while the list's state is Playing.
				if (!isCurrentTrack || state != AudioService.PlayState.Playing) {
					menu.add(15, position, order, R.string.audio_context_menu_play);
				}
				
				if (isCurrentTrack) {
					if (state == AudioService.PlayState.Playing ||
						state == AudioService.PlayState.Preparing) {
						menu.add(16, position, order, R.string.audio_context_menu_pause);
					}
					
					// Stop is offered whenever the current row's state is not Stopped, paused
					// included.
					if (state != AudioService.PlayState.Stopped) {
						menu.add(17, position, order, R.string.audio_context_menu_stop);
					}
					
					if (audioService != null) {
						int currentPosition = audioService.getPosition(); 
						if (currentPosition > 0) {
							menu.add(18, position, order, R.string.audio_context_menu_rewind);
						}
					}
				} else {
					int currentPosition = audioCacheService.getProgress(audioItem.uri);
					if (currentPosition > 0) {
						menu.add(18, position, order, R.string.audio_context_menu_rewind);
					}
				}
				// Delete appears only for a track the cache reports as downloaded.
				if (audioItem != null && audioCacheService.isDownloaded(audioItem.uri)) {
					menu.add(19, position, order, R.string.audio_context_menu_delete);
				}
			}
		}
		// Share is added last whether or not the cache service is bound.
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id given in populateContextMenu and returns true for every group it
	 * knows, even when a guard skips the action; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the list position; -1 means the item did not come from this list's
		// context menu.
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		// The progress dialog's preparation in onPrepareDialog starts the track-info fetch for
		// pendingTrack.
		if (groupId == 6) {
			if (playlist != null) {
				// The item is captured now, so later list changes do not alter which track is
				// looked up.
				final AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					pendingTrack = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1: {
				if (canSetRingtone) {
					// Setting a sound needs the write-settings grant first and then storage
					// access. The purpose code 1, 2 or 3 travels with the position through both
					// requests.
					final boolean settingsAllowed = canWriteSettings();
					if (!settingsAllowed) {
						requestWriteSettingsPermission(1, position);
					} else {
						ensureStoragePermission(1, position);
					}
				}
				break;
			}
			
			case 2: {
				if (canSetNotification) {
					final boolean settingsAllowed = canWriteSettings();
					if (!settingsAllowed) {
						requestWriteSettingsPermission(2, position);
					} else {
						ensureStoragePermission(2, position);
					}
				}
				break;
			}
			
			case 3: {
				if (canSetAlarm) {
					final boolean settingsAllowed = canWriteSettings();
					if (!settingsAllowed) {
						requestWriteSettingsPermission(3, position); 
					} else {
						ensureStoragePermission(3, position);
					}
				}
				break;
			}

			case 4: {
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String format = describeTrack(audioItem);
							if (format.length() == 0) {
								format = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}
							// The description goes to any app that accepts ACTION_SEND with
							// text/plain.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, format);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			case 11: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					// Live streams and local items get no download, and the entry does nothing for
					// them.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						// A fresh request code keeps this PendingIntent distinct from ones made
						// for other tracks; PendingIntents with equal request codes and matching
						// intents would be merged.
						final int intentId = IdGenerator.nextId(); 
						// The PendingIntent wraps a PLAY intent for this position. It reaches the
						// cache service by a direct call when bound, or as the AUTOPLAY_INTENT
						// extra of a DOWNLOAD intent when not.
						final PendingIntent pendingIntent = buildPendingPlayIntent(
								this, playlist, position, audioItem.title, intentId);
						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri,
											false,
											true,
											pendingIntent);
							} else {
								// Without a binding the request goes as a DOWNLOAD intent to the
								// cache service, built with the application context.
								final Intent intent = new Intent(
												"net.calsazo.Sourat_Al_Baqara.AudioCache.action.DOWNLOAD",
												null,
												this.getApplicationContext(),
												AudioCacheService.class);
								intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY", true);
								intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							// A null PendingIntent means nothing is downloaded, and the
							// unable-to-start toast is shown.
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					// Same filter as group 11: only remote items that are not live streams are
					// downloaded.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false);
						} else {
							final Intent intent = new Intent(
									"net.calsazo.Sourat_Al_Baqara.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case 13: {
				// Cancel needs the bound cache service; without it the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15: {
				// Stream and play both go through playTrack; no difference between them is passed
				// on.
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: {
				if (audioService != null && playlist != null) {
					// Pause, stop and rewind act only on the current track of the list the service
					// is playing.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrent(position);
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setResumePlayback(true);
						// The pause reaches the service as a start intent carrying its pause
						// action, not as a direct call.
						startService(
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}

			case 17: {
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrent(position);
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setResumePlayback(true);
						startService(
							new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			}

			case 18: {
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrent(position);
					if (isCurrentTrack) {
						audioService.playerType = 2;
						audioService.setResumePlayback(true);
						// seekTo(0) moves the live player; the cache's saved position is cleared
						// separately below.
						audioService.seekTo(0);
						if (audioCacheService != null) {
							// The saved position is cleared as well, so a later play does not seek
							// back to the old spot.
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						// For other tracks only the saved position is cleared; the player is not
						// touched.
						audioCacheService.setProgress(playlist.getUri(position), 0);
						rewound = true;
					}
					// Rows are redrawn only when a saved position was actually cleared.
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Without a binding the delete is sent as a DELETE intent, so it still
						// happens.
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							final Intent intent = new Intent(
										"net.calsazo.Sourat_Al_Baqara.AudioCache.action.DELETE",
										null,
										this.getApplicationContext(),
										AudioCacheService.class);
							intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			
			default: {
				return super.onContextItemSelected(item);
			}
		}
		
		return true;
	}
	
	/**
	 * pendingRequestCode holds the purpose (1 ringtone, 2 notification, 3 alarm) and
	 * pendingRequestType the list position. The purpose is also the permission request code, so
	 * onRequestPermissionsResult can tell which sound to set.
	 */
	private void ensureStoragePermission(int purpose, int position) {
		pendingRequestCode = purpose;
		pendingRequestType = position;
		// Example: with the permission missing and no rationale needed, the system dialog opens
		// with purpose as request code, and onRequestPermissionsResult finishes the job.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then request the permission if the user agrees.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(
												Podcast31977.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										// A declined rationale clears the pending request, so no
										// later result acts on it.
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRequestType = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						purpose);
			}
		} else {
			// Permission already held: the sound is set at once and the pending request is
			// cleared.
			switch (purpose) {
				// Example: purpose 2 with storage already granted sets a notification sound for
				// the position at once.
				case 1: setRingtone(position, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setRingtone(position, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setRingtone(position, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when opening the write-settings screen. On return the flow
		// moves on to the storage permission step.
		if (requestCode == 50) {
			boolean settingsAllowed = canWriteSettings();
			if (settingsAllowed) {
				// The purpose and position saved before leaving for the settings screen carry the
				// flow on to the storage step.
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					ensureStoragePermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				// Settings still not writable: the request is dropped without a message.
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		// super still receives every result, including request code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private boolean canWriteSettings() {
		// Before API 23 there is no separate write-settings grant, so writing is always allowed.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
	}
	
	/**
	 * Stores the purpose and position, then asks the user to open the system write-settings screen
	 * for this app; the answer returns through onActivityResult.
	 */
	private void requestWriteSettingsPermission(int purpose, int position) {
		pendingRequestCode = purpose;
		pendingRequestType = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings entry for this app only.
								request.setData(Uri.parse("package:net.calsazo.Sourat_Al_Baqara"));
								// The result comes back to onActivityResult under request code 50.
								startActivityForResult(request, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				}
		);
	}
	
	/**
	 * Codes 1 to 3 are the purposes passed to requestPermissions. A grant sets the matching sound
	 * for the stored position; a denial or empty result only clears the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, including ones passed to super, so a stale request never
		// runs twice.
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}
	
	/**
	 * Returns the lowercased "Podcast" with an "_event" suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast31977_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Parent navigation is offered only when themeChecker accepts the material theme for this
	 * activity.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeChecker.check(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Share and refresh are removed from the inflated menu when not wanted; refreshMenuItem
		// stays null whenever refresh is absent.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			// refreshMenuItem is taken afresh on each menu creation, so an item from an earlier
			// menu is never reused.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts an animation requested before the menu existed.
			if (progressAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's three-argument overload is called with the inflater and the prepared
		// menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Hide "Goto Current" if not playing this list.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean current = false;
			if (playlist != null && audioService != null) {
				boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isPlayingThisPlaylist && currentTrack != -1) {
					current = true;
				}
			}
			// The item shows only while the service plays this list and the list has a current
			// row.
			item.setVisible(current);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	private String buildShareText() {
		String text = "";
		// While the player is active, the share text is "listening to" plus the now-playing title,
		// followed by the track URI. A title equal to the no-track string is left out.
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText(); 
			if (title != null && title.length() > 0) {
				String noTrackTitle = getString(R.string.no_track);
				boolean hasTitle = !title.equals(noTrackTitle);
				text = hasTitle ? getString(R.string.listening_to, title) : "";
			}
			
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (text.length() > 0) {
					text += " ";
				}
				// Example: now-playing text "Song" and item URI u give listening_to for Song, a
				// space, then u.
				text += audioItem.uri;
			}
		} else
		if (playlist != null && playlist.getCurrentIndex() != -1) {
			final AudioItem audioItem = playlist.getCurrentItem();
			text = describeTrack(audioItem);
		}
		return text;
	}

	/**
	 * Builds "title (album, artist, date) uri", keeping only the parts that are present, and wraps
	 * it in the listening_to string. With album "A", artist "B" and no year the inner text is "T
	 * (A, B) uri".
	 */
	private String describeTrack(final AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album; 
				String artist = audioItem.artist; 
				String year = audioItem.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasAnyMetadata = hasAlbum || hasArtist || hasYear;
				if (hasAnyMetadata) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							// The year text is parsed into a date and shown in short locale form
							// rather than as given.
							Date date = DateParser.parse(year);
							details += ", " + DateUtils.formatDateTime(this, date.getTime(), 
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else
					if (hasArtist) {
						details += artist;
						if (hasYear) {
							Date date = DateParser.parse(year);
							details += ", " + DateUtils.formatDateTime(this, date.getTime(), 
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else
					if (hasYear) {
						Date date = DateParser.parse(year);
						details += DateUtils.formatDateTime(this, date.getTime(), 
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = details + ")";
				}
				// With no metadata, only a space separates the title from the URI.
				text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			} else {
				// With no title, only the URI is used.
				String source = audioItem.uri;
				if (source != null && source.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		// The text is wrapped even when it is empty.
		text = getString(R.string.listening_to, text);
		return text;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		
		// Handlers that leave processed false hand the item on to the superclass.
		Intent intent = null;
		
		switch (item.getItemId()) {
			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					final boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					final int currentTrack = playlist.getCurrentIndex();
					if (isPlayingThisPlaylist && currentTrack != -1) {
						intent = new Intent(this, Podcast31977_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						Podcast31977_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						// Leaving here skips the "no current track" toast below.
						break;
					}
				}
				// Reached when there is no list, no service, another list playing or no current
				// row.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				processed = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				processed = false;
				break;
			}
			
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					// A null message means these menu items update the mode and preference without
					// a toast.
					setRepeatMode(repeatMode, null);
				} else {
					processed = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					processed = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					processed = false;
				}
				break;
			}
			
			case R.id.stop: {
				if (audioService != null) {
					// Stop acts on the service whatever list it is playing.
					startService(new Intent(
						audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case R.id.share: {
				final String message = buildShareText();
				// Falls back to "listening to" with the app name when no share text could be
				// built.
				String sharedText = message.length() == 0 ?
					getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) :
					message;
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(intent);
				break;
			}
			
			case R.id.refresh: {
				// The scroll position is stored first so the refreshed list reopens at the same
				// row.
				saveScrollPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			default:
				processed = false;
				break;
		}
		return processed || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) { 
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Keys written here are read back in onCreate; keep the two lists in step.
		if (pendingTrack != null) {
			// pendingTrack is parcelled only when set, so onCreate's getParcelable reads null
			// otherwise.
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's view only while it is showing; otherwise the
		// earlier value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dialog 2 shows track info, dialog 3 the progress spinner while that info is fetched.
			case 2: {
				trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title) 
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo; the track-info fields
							// keep their values.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the fetch and forgets the pending track, so no
				// result shows later.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel acts only while a task is running; once a result has cleared
						// trackInfoTask, a cancel leaves state alone.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							// removeDialog drops the managed dialog, so the next showDialog(3)
							// builds a fresh one.
							removeDialog(3);
						}
					}
				});
				break;
			}
			
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Dialog 2 is filled from the track-info fields each time it is shown; dialog 3 starts the
	 * fetch that suits pendingTrack, or posts an error when there is none.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each optional field shows its heading, divider line and text together, or hides all
			// three.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView =
					(TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A null or empty title shows track_has_no_title instead.
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							trackInfoTitle :
							getString(R.string.track_has_no_title)
					);
				}
	
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream details and description follow the same show-or-hide
				// rule; only the description also restores the scroll.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scroll =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the description has been laid
							// out; scrolling earlier could be clamped to a shorter height.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else
		if (id == 3) {
			// Read once into a local so the checks and the task all use the same item.
			final AudioItem pendingInfo = pendingTrack;
			if (pendingInfo != null) {
				// Live streams are queried for stream info unless this URI was the last one to
				// fail. A failed URI goes straight to the basic title and description.
				if (pendingInfo.type.isLiveStream()) {
					if (isNewBadHtml(pendingInfo.uri)) {
						pendingTrack = pendingInfo;
						// The callback forwards success to showTrackInfo and stores a failing URL
						// in lastBadHtml.
						final HtmlFetchTask.DownloadCallback shoutcastListener = new Podcast31977_ShoutcastCallback(this, pendingInfo);
						final HtmlFetchTask shoutcastTask = new HtmlFetchTask(shoutcastListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(pendingInfo.uri);
						return;
					}
					showTrackInfo(pendingInfo, ShoutcastInfo.empty());
					return;
				}

				pendingTrack = pendingInfo;
				// The result closes the spinner and shows dialog 2; without tags only the title and
				// description are filled.
				final TrackInfoCallback listener = new Podcast31977_TrackInfoCallback(this, pendingInfo);
				// Assets are read through a file descriptor from openFd; every other item is
				// probed by URI with StreamInfoTask.
				if (pendingInfo.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String mediaFileName = pendingInfo.uri;
						// Assets sit under the playlist folder when one is set: folder "audio" and
						// file "a.mp3" open "audio/a.mp3".
						// A restored screen has no playlist until its load ends.
						String assetSubPath = playlist != null ? playlist.folder : null;
						String mediaPath = 
								(assetSubPath != null && !"".equals(assetSubPath)) ?
										 assetSubPath + "/" + mediaFileName :
										 mediaFileName;
						// openFd throws an IOException when the asset is missing or stored
						// compressed, handled below.
						assetTask.execute(getAssets().openFd(mediaPath));
					} catch (IOException ioException) {
						ioException.printStackTrace();
						trackInfoTask = null;
						pendingTrack = null;
						if (mainHandler != null) {
							// Posting runs the empty-info path after this prepare call returns, so
							// dialog 3 is removed only once it is in place.
							mainHandler.post(new Podcast31977_EmptyTrackInfoRunnable(this, pendingInfo));
						}
					}
					return;
				}
				// StreamInfoTask takes the item's URI; its result comes back through the same
				// callback as the asset path.
				final StreamInfoTask streamTask = new StreamInfoTask(listener);
				trackInfoTask = streamTask;
				streamTask.execute(pendingInfo.uri);
				return;
			}
			// No pending track: the spinner is closed with an "unable to get track info" message.
			if (mainHandler != null) {
				mainHandler.post(new Podcast31977_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Returns true if the given URI is not the last one whose track info
	 * could not be retrieved.
	 */
	private boolean isNewBadHtml(String uri) {
		// A null URI never counts as new.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Closes the spinner and fills the track-info fields, then shows dialog 2. Artist, album and
	 * year are cleared, so only the title, description and stream details appear.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcast) {
		// The request is cleared at once on the calling thread; the dialog work is posted to the
		// main handler.
		trackInfoTask = null;
		pendingTrack = null;	
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog runs first in the posted work, so the spinner closes before
					// dialog 2 opens.
					removeDialog(3);
					// Compares by identity with the shared empty instance, which the error paths
					// pass in.
					if (shoutcast == null || shoutcast == ShoutcastInfo.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						// Each stream detail takes one line. A non-zero server status reads as
						// online.
						String separator = System.getProperty("line.separator");
						// Example: item "Radio" and song "News" give "Radio", a blank line, then
						// "News".
						trackInfoTitle = shoutcast.getSongTitle().length() > 0 ?
							audioItem.title + separator + separator + shoutcast.getSongTitle() :
							audioItem.title;
						
						// The stream block has five lines: status, current with unique listeners,
						// peak, maximum and bitrate.
						trackInfoShoutcast =
							getString(
								shoutcast.status != 0 ?
									R.string.metadata_status_online :
									R.string.metadata_status_offline
							) + separator +
							getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + separator +
							getString(R.string.metadata_bitrate, shoutcast.bitrate);
					}
					trackInfoArtist = ""; 
					trackInfoAlbum = ""; 
					trackInfoYear = ""; 
					trackInfoDescription = audioItem.description;
					// The scroll resets so the new text opens at its top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * Clears the pending track-info request once its answer has arrived.
	 */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrack = null;
	}

	/**
	 * Shows newly filled track info from its top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Cancels any running info task and forgets the pending track; audioService is dropped here
	 * rather than in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;	
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Makes position the current index, hands the whole list to the service and sends a PLAY
	 * intent for that index, with the saved position when the cache has one.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			// The current index is set before the service receives the playlist, so both agree on
			// the track to play.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		// Nothing is sent unless the adapter returns an item for the position and the service is
		// bound.
		if (item != null && audioService != null) {
			// setPlaylist happens before the PLAY intent is sent, so the service holds the list
			// the index refers to.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setResumePlayback(true);

			final Intent intent = new Intent(audioService.getPlayAction(), null,
											this, audioService.getClass()); 
			intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				// Playback resumes at the cached position when one is stored; a negative value
				// means none.
				final int seekPosition = audioCacheService.getProgress(item.uri);
				if (seekPosition >= 0) {
					intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.SEEK_TO", seekPosition);
				}
			}
			
			startService(intent);
			// Dropped so setStatusText looks the title view up again on its next use.
			trackTitleView = null;
 
			// Binds again when the connection was lost, so the UI picks up the service's state.
			if (!serviceBound) {
				serviceBinding = true;
				// The PLAY intent itself is reused for the bind.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * True only for the mounted state; read-only media counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Checks run in order: external storage, playlist, valid item, not a live stream, telephony
	 * for ringtones. Each failure shows a toast and stops.
	 */
	private void setRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		// An invalid position yields no item and the could-not-get-item toast.
		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (audioItem == null) {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		
		// Only the ringtone type needs telephony; notification and alarm sounds are allowed on
		// devices without it.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
	
		// SetRingtoneService receives the item, the playlist folder and the type as extras.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}
	
	/**
	 * intentId is the request code: two calls with the same id and an equal intent get one
	 * PendingIntent, keeping the extras of the first.
	 */
	static PendingIntent buildPendingPlayIntent(
								Context context,
								Playlist playlist,
								int position,
								String title,
								int intentId) {
		// Flags 0: the PendingIntent is made with request code intentId and no extra flags.
		Intent intent = buildPlayIntent(context, playlist, position, title);
		return PendingIntent.getService(context, intentId, intent, 0);
	}
	
	private static Intent buildPlayIntent(Context context, Playlist playlist, int position, String title) {
		Intent intent = new Intent(
				   "net.calsazo.Sourat_Al_Baqara.audio.action.PLAY",
				   null,
				   context,
				   AudioService.class);
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", position);
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 2);  
		if (playlist != null) {
			intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_ID", playlist.id);
		}
		// The play intent also carries the playlist id, the manager's action prefix and a pending
		// load intent for the JSON file, so the service can reload the playlist itself.
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast31977_PlaylistManager.getActionPrefix());
		
		// A null or empty title is left out rather than sent.
		if (title != null && !title.isEmpty()) {
			intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TITLE", title);
		}
		final Intent loadIntent = Podcast31977_PlaylistManager.createLoadIntent(context, "Podcast31977_playlist.json");
		intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));  
		return intent;
	}
	
	/**
	 * Only the ringtone, notification and alarm types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Handles the player bar: play, pause and stop go to the service, prev and next depend on
	 * whether it plays this list, and the repeat indicator cycles the mode.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play hands this screen's list to the service first, even when it was playing
					// another list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					// The current index is sent as given; with no playlist, track 0 is requested.
					intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 2);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else
			if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
												this, audioService.getClass()));
				}
			} else
			if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
												this, audioService.getClass()));
				}
			} else
			if (viewId == R.id.prev) {
				// Previous and next go to the service only when it plays this list. Otherwise only
				// the list's own cursor moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else
			if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else
			if (viewId == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				} else {
					Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			} else
			if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step; with no playlist it starts from OFF.
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
	
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
	
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service, the playlist and a shared preference, then shows the
	 * message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// The repeat mode is stored under this preferences file name. Readers of REPEAT_MODE must
		// use the same name.
		SharedPreferences preferences = getSharedPreferences("net.calsazo.Sourat_Al_Baqara.SoundBoardActivity",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is stored before the method returns.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			// One toast is reused, so quick taps replace its text instead of stacking messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Shows a request message; cancelling the dialog runs cancelListener, which resets the pending
	 * request.
	 */
	private void showPermissionDialog(String requestMessage,
			DialogInterface.OnClickListener allowListener,
			DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.
				Builder(this).
				setMessage(requestMessage).
				setPositiveButton(android.R.string.ok, allowListener).
				setNegativeButton(android.R.string.cancel, allowListener).
				setOnCancelListener(cancelListener);
		final AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

}
