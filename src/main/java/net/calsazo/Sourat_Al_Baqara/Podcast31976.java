/*
 * Shows a podcast playlist in a RecyclerView, plays it through a bound AudioService and tracks
 * downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves, unbinds and unregisters them, so service-driven
 * updates reach the screen only while it is started. The playlist is built straight from resource
 * arrays, or, when those arrays make it expandable, it is loaded or expanded by
 * Podcast31976_PlaylistManager and delivered back through PlaylistManagerReceiver. CacheSyncTask
 * runs after each connection or cache load and brings every item's cache record into line with the
 * files on disk and with the service's play state. Context-menu and options choices become service
 * intents, ringtone permission round-trips or a track-info dialog whose contents are kept in the
 * saved Bundle across recreation.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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

public class Podcast31976 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener, PlaylistAdapter.ItemActionListener, PlaylistAdapter.ExpandListener {
    /**
     * Starts at -1 meaning not yet resolved; onCreate fills it from AppInfo once, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int themeId = -1;
    private int toolbarColor;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is asked for before the refresh menu item exists;
     * onCreateOptionsMenu replays the request once the item is found, and the flag is saved in the
     * Bundle so a rotation keeps the spinner.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu; onCreate sets it for expandable playlists and
     * onCreateOptionsMenu removes the entry when it is false.
     */
    private boolean needRefreshAction;
    /**
     * Chooses between the manager-driven load/expand path and building the playlist directly from
     * resources; onStop and onRestart only save or refresh the playlist when it is true.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both the playlist and the service exist; onServiceConnected
     * and updateList act on it and clear it.
     */
    private boolean playFirstPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the following onPause resets it.
     */
    private boolean configChanging;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" case.
     */
    private static AndromoActivity.ThemeChecker activityHelper = new AndromoActivity.ThemeChecker();
    /**
     * Static gate for the download and download-and-play entries that populateContextMenu adds for
     * remote items.
     */
    private static boolean downloadOptionsEnabled;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 when absent;
     * whichever of onServiceConnected or updateList first sees both a playlist and a service
     * consumes it and resets it to -1, so playback is started at most once per launch.
     */
    private int autoPlayTrack = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index held while a permission
     * dialog or the system settings screen is open; -1 in both means nothing is pending, and every
     * exit path of those flows resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Last text passed to setTrackTitle; kept in the Bundle so a recreated screen shows the same
     * status line.
     */
    private String statusText;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private Toast toast = null;
    /**
     * These flags gate the matching context-menu groups in onContextItemSelected; shareEnabled
     * also decides whether populateContextMenu adds the share entry.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When true the toolbar keeps the share action and shows it with an icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean shareItemVisible = false;
    /**
     * Blink phase for the elapsed-time view: the view takes this visibility and the flag is then
     * flipped, so successive ticks alternate shown and hidden.
     */
    private boolean timeVisible = false;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * State of the track-info dialog. showTrackInfo fills these fields, onPrepareDialog copies
     * them into the view, and onSaveInstanceState/onCreate carry them across recreation so the
     * same content reappears.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is wanted or running. It is saved
     * as a Parcelable, and a restored non-null value makes onCreate treat the screen as
     * mid-request.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared when the result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live-stream URI equal to this value skips the HTML fetch and shows empty Shoutcast info;
     * volatile so a write from one thread is visible to the main thread that reads it in
     * isHtmlChanged.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads the
     * scroll offset from it.
     */
    private View trackInfoView;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBinding is set before bindService returns a connection, so onStart does not bind
     * twice while a connection is still pending; onStop unbinds when either flag is set, covering
     * a bind that never completed.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean cacheBinding;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Latest sync pass; each new connection or cache load replaces it, and onStop cancels
     * whichever one is current.
     */
    private CacheSyncTask syncTask;
    /**
     * Cleared when the cache service disconnects, since it came from that service.
     */
    private CacheSource cacheSource;
    /**
     * Rotation of the default display at creation time.
     */
    private int displayRotation = -1;
    /**
     * Created with the activity on the main thread; callbacks post UI work through it so dialogs
     * and views are touched on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * On connection the service either receives this screen's playlist, when it holds none, or
     * lends its own instance when it already holds the same playlist, so both sides then share one
     * object and one current index. A service playing a different, non-empty playlist is left
     * untouched. A cache sync and any pending auto-play follow.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // The service has no playlist yet: hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setResumePlayback(true);
                } else {
                    // The service already holds this playlist: use its copy
                    if (playlist.isSameAs(svcPlaylist)) {
                        // Switching to the service's instance means index and play-state changes
                        // the service makes are what the list renders.
                        playlist = svcPlaylist;
                        audioService.playerType = 2;
                        audioService.setResumePlayback(true);

                        // Update our adapter with the playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                // Play state can be compared only once the service is known, so each connection
                // starts a fresh sync pass.
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }

                // An explicit auto-play track takes precedence over the play-first request, and
                // both are cleared so the launch starts playback once.
                if (autoPlayTrack >= 0) {
                    startPlaybackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    startPlaybackAt(0);
                    playFirstPending = false;
                }
            }
            // The goto-current-track entry depends on the service's playlist, so the menu is
            // rebuilt now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at the shared cache file, the screen's own cache
     * file is merged into it, and the adapter and a new sync pass start using it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Same select-then-merge pair that onStart runs when the service is already bound, so
            // both paths end on "audio_cache.dat".
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast31976_cache.dat");

            // Resume playback is requested only when the service is playing this screen's
            // playlist.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setResumePlayback(true);
            }

            // The adapter needs to be updated with the new live instance
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(cacheService);
            }

            // Cache records are now readable, so a sync pass compares them with the disk and the
            // player.
            syncTask = new CacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheSource came from the cache service that is now gone.
            cacheSource = null;

            // Need to notify the adapter of this change
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each tick sets the time view to the current phase and then flips the phase, producing one
     * visible and one hidden tick in turn.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reads the service position and shows it on the seek bar and as text; a position of -1 means
     * no position, giving the bar -1 and the text "0:00". It reposts itself every 1000 ms only
     * while the service reports playing, so it stops on pause or stop and something must post it
     * again to resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        if (currentTimeView == null) {
                            // The view is looked up lazily and cached; onStop does not clear this
                            // one, unlike the title view and seek bar.
                            currentTimeView = (TextView) Podcast31976.this.findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.format(current));
                        }
                    } else {
                        seekBar.setProgress(current);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) Podcast31976.this.findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as "title (artist, album, date) uri", wrapped in the listening_to string.
     * Example: title "Ep 1", artist "Ann", no album, year parsed to a date gives "Ep 1 (Ann,
     * <short date>) <uri>"; with only an album it gives "Ep 1 (Album) <uri>". Without a title the
     * text is the URI alone, or empty when that is missing too.
     */
    private String describeItem(AudioItem item) {
        String options = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                options = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of artist, album or year is non-empty,
                // and the entries inside are joined by ", " in that fixed order.
                if (haveArtist || haveAlbum || haveYear) {
                    options += " (";
                    if (haveArtist) {
                        options += artist;
                        if (haveAlbum) {
                            options += ", " + album;
                        }
                        if (haveYear) {
                            // The year string is turned into a Date and formatted as an
                            // abbreviated date in the device locale.
                            Date date = DateParser.parse(year);
                            options += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (haveAlbum) {
                            options += album;
                            if (haveYear) {
                                Date date = DateParser.parse(year);
                                options += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else {
                            if (haveYear) {
                                Date date = DateParser.parse(year);
                                options += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    }
                    options += ')';
                }
                // The title is non-empty on this path, so a space always separates the description
                // from the URI.
                if (options.length() > 0) {
                    options += ' ';
                }
                options += item.uri;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    options = item.uri;
                }
            }
        }
        // Every result goes through listening_to, including an empty description when the item is
        // null.
        options = getString(R.string.listening_to, options);

        return options;
    }

    /**
     * Stores the request first so the permission callbacks can resume it, then either runs the
     * ringtone change at once or asks for storage permission. The request code doubles as the
     * permission request code, which lets onRequestPermissionsResult map 1, 2 and 3 back to
     * ringtone, notification and alarm.
     */
    private void saveRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            int type;
            switch (requestCode) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(trackIndex, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(trackIndex, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(trackIndex, type);
                    break;
                default:
                    break;
            }
            // Cleared after a granted run so a later permission callback cannot repeat it.
            pendingRequestCode = pendingTrackIndex = -1;
        } else {
            // When the system says a rationale should be shown, the user sees an explanation first
            // and OK makes the real request; Cancel or dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code rather than the parameter; both
                                        // hold the same value when the dialog was shown.
                                        ActivityCompat.requestPermissions(Podcast31976.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the request goes straight to the system dialog.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAge as the
     * accepted age in milliseconds. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter leads to an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Context context = this;
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager.action.LOAD", null,
                context, Podcast31976_PlaylistManager.class);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", "Podcast31976_playlist.json");
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside tap reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener canceler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(canceler)
                .create()
                .show();
    }

    /**
     * Callable from a background callback: the request fields are cleared at once, and the dialog
     * work is posted to the main-thread handler. The runnable removes the progress dialog, sets
     * the title (item title, a blank line, then the Shoutcast song title when there is one) and a
     * Shoutcast status block, clears artist, album and year so those rows hide, and opens the info
     * dialog at the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // The Shoutcast block is built only when info is present and is not the same
                    // object ShoutcastInfo.empty() returns.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        String shoutcastTitle = info.getSongTitle();
                        if (shoutcastTitle.length() > 0) {
                            trackInfoTitle = item.title + nl + nl + shoutcastTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online; the block then lists current and
                        // unique listeners, peak, maximum and bitrate on separate lines.
                        shoutcast += getString(
                                (info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Clears the finished track info request, so onSaveInstanceState no longer stores it.
     */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * The next onPrepareDialog then scrolls the description back to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to the service and the local playlist, then persists its enum name under
     * "REPEAT_MODE" in a shared preferences file. A null or empty message shows no toast;
     * otherwise one reused Toast shows it, so quick repeated taps replace the text instead of
     * queueing toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("net.calsazo.Sourat_Al_Baqara.SoundBoardActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread.
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; a null URI gives false.
     */
    private boolean isHtmlChanged(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * statusText is stored even when the view cannot be found, so a later save and restore still
     * carries it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Adopts the service's current track position into a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service holds no playlist
        // the new one is handed over as is; when it plays an unrelated playlist the method returns
        // and the service keeps it.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.verify();
                // When the service's playlist already matches the current one, the index search is
                // skipped and only the play state is copied.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only while the new playlist holds the item
                    // the service is playing there. Otherwise the item is looked up in the new
                    // playlist, first as an item and then by URI. This covers a reload that
                    // changed positions or item objects.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found stays out, leaving the new playlist's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the play state lets the list show the playing or paused indicator for
                // the adopted track.
                newPlaylist.playState = audioService.getPlayState();
            }
            // The service then works on the new instance, so both sides share it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Maps cache service broadcasts onto the screen: status changes redraw the list, a deleted
     * file that belongs to this playlist shows a toast, loading either cache file starts a sync
     * pass and redraws, and an error with a message shows it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uriString = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(uriString);
                    }
                }
            } else if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.DELETED".equals(action)) {
                String uriString = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOf(uriString);
                        if (index != -1) {
                            Toast.makeText(Podcast31976.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.FILENAME");
                // Both names are accepted because the cache service merges the screen's own file
                // into the shared one.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast31976_cache.dat"))) {
                    syncTask = new CacheSyncTask();
                    if (syncTask != null) {
                        syncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast31976.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The audio service may be playing another screen's playlist, so every broadcast is ignored
     * unless it is playing this one. State changes redraw the list, position changes move the seek
     * bar and time text, and an error replaces the title line with its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore any broadcasts that aren't from our playlist
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("net.calsazo.Sourat_Al_Baqara.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.STATE");
                int playerTypeExtra = intent.getIntExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 0);
                // Notify the adapter that something changed
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.calsazo.Sourat_Al_Baqara.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("net.calsazo.Sourat_Al_Baqara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.format(seekPosition));
                    }
                }
            } else if ("net.calsazo.Sourat_Al_Baqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.calsazo.Sourat_Al_Baqara.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.calsazo.Sourat_Al_Baqara.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that brings each item's cache record into line with the files on disk and
     * the player. Examples: a saved item whose file is missing becomes unsaved; a DOWNLOADED item
     * with its file becomes saved, without it becomes NONE. It returns whether anything was
     * written, and onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            super();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // onStop and onDestroy clear the service fields on the main thread; this pass keeps
            // the services it started with.
            final AudioCacheService cacheService = Podcast31976.this.cacheService;
            final AudioService audioService = Podcast31976.this.audioService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean connected;
                boolean isAutoDownloadAllowed;
                boolean isPlaying = false;
                AudioItem current = null;

                // connected decides whether file checks are made at all. When it is false,
                // every file counts as missing.
                if (NetworkChecker.isConnected()) {
                    connected = true;
                } else {
                    connected = false;
                }
                // isAutoDownloadAllowed gates only the start of queued downloads further down.
                if (NetworkChecker.isDownloadAllowed()) {
                    isAutoDownloadAllowed = true;
                } else {
                    isAutoDownloadAllowed = false;
                }

                if (audioService != null) {
                    // Only the playlist the service is playing can have a current track
                    isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaying) {
                        current = audioService.getCurrentItem();
                    } else {
                        // An empty item instead of null lets item.matches run for every row
                        // without a null case.
                        current = AudioItem.empty();
                    }
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(current);
                            // Compare the state of the cache for this item with its
                            // play status
                            if (cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A saved item is checked against its file; when offline no check
                                // is made and the file counts as missing, so the item is marked
                                // unsaved.
                                if (cacheItem.saved) {
                                    boolean assetValid = false;
                                    if (connected) {
                                        assetValid = isCacheFileAvailable(cacheService, cacheItem.fileName);
                                    }
                                    if (!assetValid) {
                                        cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileValid = false;
                                    if (connected) {
                                        fileValid = isCacheFileAvailable(cacheService, cacheItem.fileName);
                                    }
                                    if (fileValid) {
                                        cacheService.setSaved(uri, true);
                                    } else {
                                        // The downloaded file is gone
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus state = cacheItem.status;
                                // Queued downloads start only when the network allows downloads
                                // and the item is remote and not a live stream.
                                if (isAutoDownloadAllowed && state == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheStatus.PLAYING ||
                                        state == CacheItem.CacheStatus.STREAMING) {
                                    if (!isPlaying || !isCurrent) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track takes its status from the service: playing and
                            // streaming gives STREAMING, playing otherwise gives PLAYING, paused
                            // gives PAUSED.
                            if (isPlaying && isCurrent) {
                                CacheItem.CacheStatus newState = CacheItem.CacheStatus.NONE;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    newState = CacheItem.CacheStatus.PAUSED;
                                } else {
                                    // Any other service state leaves the row's status as it is and
                                    // moves on to the next item.
                                    continue;
                                }
                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play status is not touched.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Compare the state of the cache for this item with its
                            // play status
                            if (cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    boolean assetValid = false;
                                    if (connected) {
                                        assetValid = isCacheFileAvailable(cacheService, cacheItem.fileName);
                                    }
                                    if (!assetValid) {
                                        cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean fileValid = false;
                                        if (connected) {
                                            fileValid = isCacheFileAvailable(cacheService, cacheItem.fileName);
                                        }
                                        if (fileValid) {
                                            cacheService.setSaved(uri, true);
                                        } else {
                                            // The downloaded file is gone
                                            cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService cacheSvc = cacheService;
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object changed) {
            Boolean changedResult = (Boolean) changed;
            // A cancelled pass does not redraw, even when it changed records.
            if (!isCancelled() && changedResult) {
                if (recycler != null) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Sets up the list, restores the track-info and refresh state from the Bundle, reads the
     * auto-play request, and then either starts a playlist load through the manager or builds the
     * playlist directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast31976_activity_title);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        // justCreated marks a restored screen with a track-info fetch pending, wasShowing one
        // whose info dialog was open; both change the accepted playlist age below.
        boolean justCreated = false;
        boolean wasShowing = false;
        if (savedInstanceState != null) {
            wasShowing = showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay identical to the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                justCreated = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so a recreation does not start the auto-play track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is already loading or expanding, no new request is made; its result
        // arrives by broadcast once onStart registers the receiver.
        if (!Podcast31976_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast31976_track_types,
                            R.array.Podcast31976_track_files);
            // Expandable playlists come from the manager, so the refresh action is offered.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to one day old. A recreation with
                // track info pending or shown passes 0 instead.
                loadPlaylist((!justCreated && !wasShowing) ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with manual source, repeat off and the episode screen as its detail activity,
                // then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Podcast31976/podcast_playlist_9";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Podcast31976_track_files,
                        R.array.Podcast31976_track_titles,
                        R.array.Podcast31976_track_descriptions,
                        R.array.Podcast31976_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityClassName = "net.calsazo.Sourat_Al_Baqara.Podcast31976_Episode";
                playlist = expander.build();
                // Fill the recycler view with our new playlist
                updateList();
            }
        } else {
            // After a recreation the flags already came from the Bundle; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast31976_track_types,
                                R.array.Podcast31976_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress keeps the spinner up; hideRefreshSpinner runs when
            // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
            if (Podcast31976_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Attaches an adapter the first time and afterwards gives it the new playlist, then restores
     * the saved scroll position. With both playlist and service present it handles a pending
     * start: the track is started only when the service is stopped, or paused on a different
     * playlist, so a track of this playlist that is playing or paused is left alone.
     */
    private void updateList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, cacheService,
                    R.layout.podcast_list_row_podcast31976));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheSource(cacheService);
                }
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    startPlaybackAt(autoPlayTrack);
                }
                // The auto-play request is spent even when playback was not started.
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist) {
                    startPlaybackAt(0);
                }
            } else {
                // With nothing pending the method ends here and playFirstPending is not touched.
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Supplies the shuffle mode given to newly built and newly loaded playlists and read by the
     * shuffle button; the local starts at SEQUENTIAL, which is the value returned.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the "listIndex" that savePlaybackState wrote to the activity's own preferences,
     * defaulting to 0, and scrolls the list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences s = getPreferences(MODE_PRIVATE);
        if (s != null) {
            int listIndex = s.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on each pause keeps the scroll position for the next restoreScrollPosition.
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Stores the first fully visible row, plus the playlist's play-state name and current index
     * when a playlist exists. When no row is fully visible the position is -1 and 0 is stored
     * instead.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Save current list index
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor ed = state.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int action) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast31976_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True when a service reference exists and holds the same playlist as this screen, whether it
     * is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so only later
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            canWriteSettings = false;
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means the device
     * cannot use a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * External storage counts as available only in the MEDIA_MOUNTED state; read-only and other
     * states fail.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request and offers the system write-settings screen for this package.
     * onActivityResult, keyed by REQUEST_WRITE_SETTINGS, checks the grant and resumes through
     * saveRingtoneWithPermission; Cancel or dismissing drops the request.
     */
    private void requestWriteSettingsThen(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.calsazo.Sourat_Al_Baqara"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in turn that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and that the device has telephony when a ringtone is wanted. The first
     * failed check shows one toast and stops; otherwise the item, the playlist folder and the type
     * go to SetRingtoneService, which reports back by broadcast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws,
     * and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The user can return from settings without granting, so the grant is checked
                // again; on success the storage-permission step runs with the stored request.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        saveRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 are the ones saveRingtoneWithPermission passed; a grant runs the stored track
     * with the matching type and a denial does nothing. Pending fields are cleared afterwards in
     * every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = pendingTrackIndex = -1;
    }

    /**
     * A missing or empty file name yields false without touching the disk; otherwise the cache
     * service's path for the name must exist as a file.
     */
    private boolean isCacheFileAvailable(AudioCacheService cacheService, String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Sets the playlist's current index and takes the item from the adapter; with no item at that
     * position or no service, nothing else happens. Otherwise the service gets the playlist and a
     * play intent for the index, plus a SEEK_TO taken from the cache's saved progress when it is 0
     * or more, and is bound if it is not yet.
     */
    private void startPlaybackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem prevItem = null;
        if (adapter != null) {
            prevItem = adapter.getItem(index);
        }
        if (prevItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setResumePlayback(true);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", index);
                if (cacheService != null) {
                    int seekTo = cacheService.getProgress(prevItem.uri);
                    if (seekTo >= 0) {
                        playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.SEEK_TO", seekTo);
                    }
                }
                startService(playIntent);
                // Cleared so setTrackTitle looks the view up again.
                trackTitleView = null;
                // Binding here reaches onServiceConnected, which adopts the playlist and runs any
                // pending auto-play.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // A running metadata task would otherwise call back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the play mode, binds the audio service, starts and binds the cache service, and
     * registers the four local receivers. Each receiver is created only when its field is null,
     * and onStop nulls them, so each receiver is registered once per start.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayMode(this);
        // The bind intent carries the START action and the player-type extra used everywhere else
        // in this screen.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("net.calsazo.Sourat_Al_Baqara.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // Start the cache service and bind to it
            Intent cacheIntent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(cacheIntent);
            boolean success = bindService(cacheIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            // Select the cache file we now use and merge and delete the
            // intermediate cache file if it exists
            if (cacheService != null) {
                cacheService.selectFile("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast31976_cache.dat");
            }
        }

        // Listen for cache broadcasts
        if (cacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.calsazo.Sourat_Al_Baqara.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is busy with it, cancels the sync pass,
     * unbinds both services and unregisters every receiver, and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Podcast31976_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbind from our service, but don't ask it to quit
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter must stop using the cache service before the reference is dropped below.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            // Clear our cache source
            adapter.setCacheSource(null);
        }

        // Runs while cacheService is still set, before unbinding clears it.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheBinding) {
            // Now unbind from our service
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Stop listening for broadcasts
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

        trackTitleView = null;

        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * The intent carries only the file name; the playlist itself is handed to the manager through
     * setCurrentPlaylist, which must happen before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager.action.SAVE", null,
                this, Podcast31976_PlaylistManager.class);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", "Podcast31976_playlist.json");
        Podcast31976_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the menu item present it is expanded now; otherwise progressPending is set so
     * onCreateOptionsMenu expands it once the menu exists.
     */
    private void showRefreshSpinner() {
        boolean start = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }
        progressPending = start;
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Builds a playlist shell with the same name and settings as the direct path, passes it
     * through setCurrentPlaylist and sends the four resource ids to the manager, asking it to save
     * after expanding. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and either
     * one hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast31976_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Podcast31976/podcast_playlist_9";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "net.calsazo.Sourat_Al_Baqara.Podcast31976_Episode";

        Podcast31976_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast31976_track_files);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast31976_track_titles);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast31976_track_descriptions);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast31976_track_types);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", "Podcast31976_playlist.json");
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Keeps or removes the share and refresh items according to their flags. refreshItem is
     * captured here, which is why a spinner requested earlier through progressPending is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareItemVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Goto-current-track is visible only when the service holds this playlist and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean isMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (isMyPlaylist && currentIndex != -1) {
                    enabled = true;
                }
            }
            gotoItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the track-info state, reading the scroll offset from the live dialog view when it is
     * showing, together with the refresh flags and status text that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play sends the playlist's current index (0 without a playlist) to the service. Previous and
     * next go to the service when it holds this playlist, and otherwise only move the local
     * playlist's cursor and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with
     * a toast for each step.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 2);
                    startService(playIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions are ignored. The episode screen gets the index in "TRACK_INDEX" and the
     * playlist through the manager's static slot, and is launched after AdHelper's interstitial
     * via IntentLauncher.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast31976_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast31976_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Each context-menu entry carries the track position as its item id and the action as its
     * group id, as populateContextMenu added them. Ringtone, alarm and notification check
     * write-settings access first and then storage permission; the other groups act on the cache
     * or audio service directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsThen(1, position);
                    }
                }
                break;
            case 3: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsThen(3, position);
                    }
                }
                break;
            case 2: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsThen(2, position);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    Playlist playlist;

                    playlist = this.playlist;
                    int messageId;

                    if (playlist != null) {
                        AudioItem current = playlist.getItem(position);
                        if (current != null) {
                            String message = describeItem(current);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        if (current.isRemote() && !current.type.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent from
                            // being matched to, and replacing, an earlier one for another track.
                            int requestCode = IdGenerator.nextId();
                            PendingIntent pendingIntent =
                                    createPendingPlayIntent(this, playlist, position,
                                            current.title, requestCode);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise an intent starts the service with the URI and the
                                // auto-play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.downloadFile(current.uri, false, true,
                                            pendingIntent);
                                } else {
                                    intent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", current.uri);
                                    intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY", true);
                                    intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        if (current.isRemote() && !current.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(current.uri, false);
                            } else {
                                intent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", current.uri);
                                intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        cacheService.cancelDownload(current.uri);
                    }
                }
                break;
            case 16: // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track.
                    boolean isMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isMyPlaylist) {
                        isMyPlaylist = playlist.isCurrent(position);
                        if (isMyPlaylist) {
                            audioService.playerType = 2;
                            audioService.setResumePlayback(true);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean isMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isMyPlaylist) {
                        isMyPlaylist = playlist.isCurrent(position);
                        if (isMyPlaylist) {
                            audioService.playerType = 2;
                            audioService.setResumePlayback(true);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(current.uri);
                        } else {
                            intent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", current.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 14: // stream
            case 15: // play
                startPlaybackAt(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 18: // rewind
                // For the current track of the service's playlist the player seeks to 0; in every
                // case with a cache service the saved progress is set to 0 as well. The list is
                // redrawn only when one of these happened.
                boolean done;
                if (audioService != null && playlist != null) {
                    boolean isMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isMyPlaylist && playlist.isCurrent(position)) {

                        audioService.playerType = 2;
                        audioService.setResumePlayback(true);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        done = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            done = true;
                        } else {
                            done = false;
                        }
                    }
                    if (done) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem current = playlist.getItem(position);
                    if (current != null) {
                        // The fetch starts in onPrepareDialog for the progress dialog, which reads
                        // this field.
                        pendingTrack = current;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * An intent produced by a case is started at the end and marks the choice as handled;
     * unhandled choices go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (isMyPlaylist && currentIndex != -1) {
                        intent = new Intent(this, Podcast31976_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast31976_PlaylistManager.setCurrentPlaylist(playlist);
                        // This break skips the no-current-track toast, which otherwise follows
                        // when the service does not hold this playlist or it has no current index.
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text (unless it is the no_track
                // string) plus the current URI, then the playlist's current item through
                // describeItem, and finally the app name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    text = describeItem(current);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.refresh:
                // Saves the scroll position first so the rebuilt list can return to it.
                savePlaybackState();

                // Expand the current playlist again
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (intent != null) {
            startActivity(intent);
            handled = true;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Only expandable playlists are refreshed on return. EXPANDED expands again, SAVED reloads
     * with the one-day limit, and any other status is left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status =
                    Podcast31976_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * showDialog creates each dialog once per id and reuses it; onPrepareDialog fills it on every
     * show. Both closing paths of the info dialog clear showingTrackInfo so a later save does not
     * reopen it; cancelling the progress dialog stops a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no running task the cancel leaves the request fields in place.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog each of the title, artist, album, year, Shoutcast and description rows
     * is shown only when its text is non-empty, with a fallback title. For the progress dialog it
     * starts the fetch for pendingTrack: HTML for live streams, asset metadata for bundled files,
     * stream metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the restored offset
                        // can be reached.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrack;
            if (item != null) {
                AsyncTask task;
                if (item.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml skips the fetch and shows empty
                    // Shoutcast info straight away.
                    if (isHtmlChanged(item.uri)) {
                        pendingTrack = item;
                        HtmlFetchTask.DownloadCallback targetTask = new Podcast31976_ShoutcastCallback(this, item);

                        // Trigger the async task
                        task = trackInfoTask = new HtmlFetchTask(targetTask);
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrack = item;
                    TrackInfoCallback targetTask = new Podcast31976_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // Trigger asynctask to load the metadata
                        task = trackInfoTask = new AssetInfoTask(targetTask);
                        try {
                            String uriString = item.uri;
                            // A restored screen has no playlist until its load ends.
                            String filePath = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and URI "ep1.mp3" open the asset
                            // "audio/ep1.mp3"; with no folder the URI is opened as is.
                            if (filePath != null && !"".equals(filePath)) {
                                uriString = filePath + "/" + uriString;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uriString);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Podcast31976_EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Trigger asynctask to load the metadata
                        task = trackInfoTask = new StreamInfoTask(targetTask);
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending track an error runnable is posted.
                if (handler != null) {
                    handler.post(new Podcast31976_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Adds entries for one row, each with the action as group id and the row as item id. Remote
     * items not yet downloaded get download, cancel, stream, pause, stop and rewind entries by
     * cache status and player state; other items get play, pause, stop, rewind and delete.
     * Cache-based entries need a bound cache service, and share is added whenever enabled.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocal() && !cacheService.isDownloaded(item.uri)) {
                    if (downloadOptionsEnabled) {
                        String uri = item.uri;
                        boolean shouldDownload = false;
                        CacheItem.CacheStatus status;
                        if (cacheService != null) {
                            status = cacheService.getStatus(uri);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing; download-and-play is also withheld while it
                            // streams.
                            shouldDownload = status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                        }
                        if (shouldDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position,
                                        0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position,
                                    0, R.string.audio_context_menu_download);
                        }
                    }
                    String uri = item.uri;
                    if (cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position,
                                0, R.string.audio_context_menu_cancel_download);
                    }
                    uri = item.uri;
                    boolean explicit = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status;
                        status = cacheService.getStatus(uri);
                        // Stream is offered unless the item is streaming, downloading, downloaded
                        // or playing.
                        explicit = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (explicit) {
                        menu.add(14, position,
                                0, R.string.audio_context_menu_stream);
                    }

                    boolean isCurrentTrack = audioService != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                    if (isCurrentTrack && audioService.isPlaying()) {
                        menu.add(16, position,
                                0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the current track playing or paused, and rewind then needs a
                    // position above 0; for other rows rewind appears when the cache holds saved
                    // progress.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position,
                                0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position,
                                    0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.uri) > 0) {
                        menu.add(18, position,
                                0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentTrack = audioService != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                    AudioService.PlayState playState = playlist.playState;

                    // For local or downloaded items the playlist's own play state decides: play is
                    // offered unless this is the current track and it is playing.
                    if (!isCurrentTrack || playState != AudioService.PlayState.Playing) {
                        menu.add(15, position,
                                0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (playState == AudioService.PlayState.Playing ||
                                playState == AudioService.PlayState.Preparing) {
                            menu.add(16, position,
                                    0, R.string.audio_context_menu_pause);
                        }
                        if (playState != AudioService.PlayState.Stopped) {
                            menu.add(17, position,
                                    0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, position,
                                    0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        // Rows that are not current offer rewind only when saved progress is above
                        // 0.
                        int rewindTo = cacheService.getProgress(item.uri);
                        if (rewindTo > 0) {
                            menu.add(18, position,
                                    0, R.string.audio_context_menu_rewind);
                        }
                    }
                    if (item != null && cacheService.isDownloaded(item.uri)) {
                        menu.add(19, position,
                                0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Returns "podcast_event", the lowercased activity type with a suffix.
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Wraps the play intent in a PendingIntent for the audio service under the caller's request
     * code, with flags 0.
     */
    static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, int position, String name, int requestCode) {
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, position, name), 0);
    }

    /**
     * Builds a PLAY intent for the track index with the player type, the playlist id when there is
     * a playlist, the manager's action prefix and an optional title. It also carries a
     * PendingIntent for the manager's load of the same JSON file, under its own fresh request
     * code.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int position, String name) {
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", position);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast31976_PlaylistManager.getActionPrefix());
        if (name != null && !name.isEmpty()) {
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TITLE", name);
        }
        Intent loadIntent = Podcast31976_PlaylistManager.createLoadIntent(context,
                "Podcast31976_playlist.json");
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.nextId(),
                        loadIntent, 0));
        return intent;
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with repeat OFF and the current shuffle
     * mode, align it with the service and redraw; LOADED also saves it back. NOT_LOADED falls
     * through to an expansion, and ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist; a service with no playlist counts as holding this one.
                boolean isMyPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist svcPlaylist = Podcast31976_PlaylistManager.getCurrentPlaylist();
                if (svcPlaylist != null) {
                    playlist = svcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    updateList();

                    // The loaded playlist is saved again right after being adopted.
                    savePlaylist();

                    if (isMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or too-old load is followed by an expansion from resources, whose
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isMyPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist svcPlaylist = Podcast31976_PlaylistManager.getCurrentPlaylist();
                if (svcPlaylist != null) {
                    playlist = svcPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    updateList();

                    if (isMyPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
            } else if ("net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.calsazo.Sourat_Al_Baqara.Podcast31976.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Activity request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
}
