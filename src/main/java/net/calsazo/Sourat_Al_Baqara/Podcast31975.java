/*
 * Shows a podcast's tracks in a RecyclerView and drives an audio playback service and an audio
 * cache service through bindings and intents. The playlist comes either straight from array
 * resources or, when it is expandable, from a playlist manager service that answers by local
 * broadcast and hands the finished list over through that manager's static last-playlist slot.
 * onStart binds both services and registers four local receivers, and onStop undoes this. The
 * connection callbacks reconcile this activity's playlist with the service's and start a
 * CacheSyncTask. Context menu groups pick an action for a row index, and track info flows from
 * progress dialog 3 to info dialog 2.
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

/**
 * The activity is its own listener for the adapter's clicks, context menus and item actions, so
 * refreshList can pass this three times when it builds the PlaylistAdapter.
 */
public class Podcast31975 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, PlaylistAdapter.ItemActionListener, PlaylistAdapter.ExpandListener
{

    /**
     * Name given to the playlist expander both in onCreate and in expandPlaylist, so the
     * resource-built list and the expanded list carry the same name.
     */
    private static final String PLAYLIST_NAME = "Podcast31975/podcast_playlist_8";

    /**
     * File that the playlist manager loads from and saves to. buildPlayIntent also puts it in a
     * pending load intent, so the playback service can load the same list on its own.
     */
    private static final String PLAYLIST_FILENAME = "Podcast31975_playlist.json";

    /**
     * Cache file selected on the cache service when it connects and again on each onStart. A
     * LOADED broadcast naming this file or CLIENT_CACHE_FILENAME starts a new cache sync.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Passed to mergeAndDelete right after CACHE_FILENAME is selected, in both the connection
     * callback and onStart.
     */
    private static final String CLIENT_CACHE_FILENAME = "Podcast31975_cache.dat";

    /**
     * Managed dialog id of the track info dialog. onCreateDialog builds it and onPrepareDialog
     * fills it from the trackInfo fields each time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Managed dialog id of the indeterminate progress dialog. Showing it makes onPrepareDialog
     * start the background fetch for pendingTrack.
     */
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult checks for it. It
     * differs from the permission request codes 1 to 3, so the two kinds of result can't be
     * confused.
     */
    private static final int SC_REQUEST_WRITE_SETTINGS = 50;

    /**
     * The maximum age of a saved playlist in onCreate and onRestart.
     */
    private static final long ONE_DAY_MILLIS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static flag that decides whether populateContextMenu offers the download entries, groups 11
     * and 12.
     */
    private static boolean downloadEnabled;

    /**
     * Shared by all instances; isParentReachable asks it whether the activity runs under the
     * "material" theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset, so both skip their work while it is null.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog. It is saved in onSaveInstanceState, restored by a
     * posted scrollTo in onPrepareDialog, and set to 0 whenever new info arrives so a new dialog
     * starts at the top.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings hold what dialog 2 shows and are saved and restored across recreation.
     * A null or empty value hides that section's heading, rule line and text in onPrepareDialog.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    /**
     * Artist, album and year are set to empty by showTrackInfo, so their sections show only when a
     * restored state brings text for them.
     */
    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line station status built from ShoutcastInfo; set to empty when there is no usable
     * info, which hides the section.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is saved as a parcelable, so a recreated activity
     * still knows it, and showTrackInfo or a cancelled progress dialog clears it.
     */
    AudioItem pendingTrack;

    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared as soon as results are shown.
     */
    TrackInfoTask pendingLoadTask;

    /**
     * isNewHtml compares live stream uris against this value, and a match skips the fetch for that
     * uri; it is kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle, saved as StatusText so onCreate can put it back in the
     * title row.
     */
    private String trackTitle;

    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onCreate loads a saved list, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * When set, track 0 starts once both the playlist and the audio service are present; whichever
     * of onServiceConnected and refreshList acts first clears it.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    /**
     * Its first fully visible row is stored as listIndex by savePlaybackState and scrolled back to
     * by restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when the menu drops
     * it; the refresh helpers only touch the indicator when it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means an expansion is running but the indicator could not be shown yet; onCreateOptionsMenu
     * shows it once the menu item exists. It is saved as StartProgressWhenActionReady.
     */
    private boolean refreshing;
    /**
     * Whether the options menu keeps the refresh item at all; set in onCreate for expandable
     * playlists and saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;

    /**
     * True while dialog 2 should be on screen. onPrepareDialog draws nothing while it is false,
     * its buttons clear it, and onCreate uses it to pass a max age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * Set in onServiceConnected and set to null in onDestroy; most callers check for null because
     * the binding completes asynchronously after onStart.
     */
    private AudioService audioService;

    /**
     * The four receivers are registered in onStart only while null and unregistered and nulled in
     * onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts stay inside the app process, so the receivers hear only the app's own
     * services.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The most recently started sync task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The list the adapter shows. It may be swapped for the service's own instance when both
     * describe the same list, or for the manager's last playlist after a load or expansion.
     */
    private Playlist playlist;

    private CacheSource cacheSource;

    private AudioCacheService audioCacheService;

    /**
     * cacheBound means the connection completed, cacheBinding means bindService was called.
     * onStart checks both to avoid a second bind, and onStop unbinds if either is set and then
     * clears both.
     */
    private boolean cacheBound;

    private boolean cacheBinding;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Starts at -1 and is filled from AppInfo in onCreate; share falls back to the app name looked
     * up with it.
     */
    int themeId = -1;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and playlist index waiting for
     * permission. They are kept across the settings screen and the permission prompt, and every
     * finishing path resets both to -1, which means nothing pending.
     */
    private int pendingGroupPermission = -1;
    private int pendingPermissionItem = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Toolbar swatch color, kept only when onToolbarSwatchReady gets a value other than -1.
     */
    private int themeColor;

    /**
     * Created on first use and reused by setRepeatMode, so quick repeat changes replace the shown
     * text instead of queueing several toasts.
     */
    private Toast toast = null;

    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true between a completed connection and a disconnect or onStop.
     * serviceBindRequested marks a bindService call that is still open, so onStart and playTrackAt
     * don't bind twice and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private SeekBar seekBar;

    /**
     * Looked up lazily by setTrackTitle and set to null in onStop and playTrackAt, so the next
     * call finds the current view again.
     */
    private TextView titleView;

    /**
     * Looked up lazily by setCurrentTime; progressHider only blinks it once that lookup has
     * happened.
     */
    private TextView currentTimeView;

    /**
     * Visibility the next progressHider run applies, flipped after each run.
     */
    private boolean timeVisible = false;

    /**
     * These flags gate the context menu groups 1, 2 and 3 (ringtone, notification and alarm) and
     * group 4 (share); shareMenuEnabled decides whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int rotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is read only on a fresh
     * launch and reset to -1 once used, so the track is started at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles this activity's playlist with the playback service's list when the binding
     * completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service is reached through the reference held by its binder; the check below
            // covers that reference yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // bind any pending playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases. If the service has no tracks it gets this playlist. If it holds the
                // same list, this activity adopts the service's instance so current index and play
                // state are shared. If it holds another list, it keeps playing that one.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // set the service to the current playlist
                    audioService.setPlaylist(playlist);
                    // Player type 2 is the value this class sends as PLAYER_TYPE in every play and
                    // start intent.
                    audioService.playerType = 2;
                    audioService.setResumePlayback(true);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // take over the service's instance of this playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setResumePlayback(true);

                    // The adapter must show the adopted instance, or its rows would keep reading
                    // state from the replaced object.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A sync runs after each connection, so rows that the cache marks as playing or
                // streaming are checked against what the service plays now.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }
                // An explicit track index wins over the pending flag, and both are cleared so auto
                // play fires once. refreshList applies the same rule when the playlist arrives
                // after the service.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The goto_current_track item depends on audioService, so the menu is rebuilt now that
            // it exists.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache file is selected and the client file merged before any other call, so
            // later status queries read the merged data.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(CLIENT_CACHE_FILENAME);

            // Resume playback is set only when the service plays this activity's list.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSameAs(audioService.getPlaylist()))
                {
                    audioService.setResumePlayback(true);
                }
            }

            // Rows read download status and saved progress through the cache source, so the
            // adapter gets it as soon as the service is bound.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(audioCacheService);
            }

            // The sync needs both services; starting it here covers the case where the cache
            // service connects after the audio service.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The adapter's cache source is dropped together with cacheSource, so rows stop
            // reading from a service that is gone.
            cacheBound = false;
            cacheSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each run applies timeVisible to the time text and then flips it, so repeated runs through
     * the BlinkTimer make the text blink. Nothing happens before setCurrentTime has found the
     * view.
     */
    private BlinkTimer progressHider = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service's position to the seek bar and time text, then schedules itself again one
     * second later while the service is playing, so updates stop by themselves when playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null)
            {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 means the service has none; the bar is still set to it and the text
            // shows 0:00.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Callers pass a fresh IdGenerator id as
     * requestCode, because the system treats pending intents with the same request code and an
     * equal intent as one, whatever their extras.
     */
    static PendingIntent pendingPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode)
    {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    //-----------------------------------------------------------------------------------------------
    // Builds the intent that makes the AudioService play a track of this playlist
    //-----------------------------------------------------------------------------------------------
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title)
    {
        Intent intent;

        // Explicit intent for the playback service's PLAY action carrying the track index and
        // player type 2, plus the playlist id when there is a playlist.
        intent = new Intent("net.calsazo.Sourat_Al_Baqara.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", index);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_ID", playlist.id);
        }

        // The prefix tells the service which playlist manager's actions to use; the title is added
        // only when it is non-empty.
        String actionPrefix = Podcast31975_PlaylistManager.getActionPrefix();
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

        if (title != null && !title.isEmpty())
        {
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TITLE", title);
        }

        // Create the intent to get the playlist
        Intent loadIntent = Podcast31975_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);

        // add the pending playlist load intent to the extras
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds the share text wrapped by listening_to. With a title it is "title (details) uri",
     * where details are artist, album and formatted date joined by ", " and only the present ones.
     * For example, title Ep, artist A and a year give "Ep (A, date) uri". Without a title only the
     * uri is used.
     */
    private String describeTrack(AudioItem playlistItem)
    {
        String toSend = "";
        if (playlistItem != null)
        {
            if (playlistItem.title != null && playlistItem.title.length() > 0)
            {
                String description = playlistItem.title;
                String artist = playlistItem.artist;
                String album = playlistItem.album;
                String year = playlistItem.year;

                boolean artistHasData = artist != null && artist.length() > 0;
                boolean albumHasData = album != null && album.length() > 0;
                boolean yearHasData = year != null && year.length() > 0;

                if (artistHasData || albumHasData || yearHasData)
                {
                    description += " (";

                    // The three branches keep the separators right: the artist leads when present,
                    // otherwise the album, and a date alone goes in the parentheses with no comma.
                    if (artistHasData)
                    {
                        description += artist;
                        if (albumHasData)
                        {
                            description += ", " + album;
                        }
                        if (yearHasData)
                        {
                            // The year string is parsed by DateParser and formatted as an
                            // abbreviated date for the current locale.
                            Date date = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (!albumHasData)
                    {
                        if (yearHasData)
                        {
                            Date date = DateParser.parse(year);
                            description += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        description += album;
                        if (yearHasData)
                        {
                            Date date = DateParser.parse(year);
                            description += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    description += ")";
                }
                // The title is non-empty in this branch, so a space always separates the text from
                // the uri.
                if (description.length() > 0)
                {
                    description += " ";
                }
                toSend = description + playlistItem.uri;
            }
            else
            {
                // without a title only the uri is shared
                if (playlistItem.uri != null && playlistItem.uri.length() > 0)
                {
                    toSend = playlistItem.uri;
                }
            }
        }

        // Without a title or uri, toSend stays empty and is passed to listening_to as it is.
        return getString(R.string.listening_to, toSend);
    }

    //-----------------------------------------------------------------------------------------------
    // Request permission to write to the external storage.
    // Once it is granted the selected item is set as ringtone, notification or alarm sound.
    //-----------------------------------------------------------------------------------------------
    private void requestStoragePermission(int requestCode, int item)
    {
        // Stored first, so the rationale dialog's listener and onRequestPermissionsResult both
        // know which action and which item the request is for.
        pendingGroupPermission = requestCode;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, a confirm dialog explains the need. Only its
            // positive button makes the request, using pendingGroupPermission (1, 2 or 3) as the
            // request code; the negative button or a cancel clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast31975.this,
                                                new String[]
                                                        {
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                pendingGroupPermission);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingGroupPermission = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingGroupPermission = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
                return;
            }

            // The result arrives in onRequestPermissionsResult under the same request code, and
            // that handler performs the action and clears the pending fields.
            ActivityCompat.requestPermissions(this,
                    new String[]
                            {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                    requestCode);
            return;
        }

        // We already have permission
        switch (requestCode)
        {
            case 1:
                setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(item, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingGroupPermission = -1;
        pendingPermissionItem = -1;
    }

    //----------------------------------------------------------------------------------------------
    // Loads the saved playlist if it is not older than the given age
    //----------------------------------------------------------------------------------------------
    private void loadPlaylist(long maxSavedAgeMillis)
    {
        // Asks the playlist manager service to load PLAYLIST_FILENAME and rejects saved copies
        // older than maxSavedAgeMillis. The answer comes back as a broadcast: PLAYLIST_LOADED
        // makes the receiver adopt the manager's last playlist, PLAYLIST_NOT_LOADED makes it
        // expand the resources.
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Podcast31975.PlaylistManager.action.LOAD", null, this, Podcast31975_PlaylistManager.class);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSavedAgeMillis);

        startService(intent);
    }

    // The same listener handles both the positive and the negative button
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel)
    {
        // A cancel by the back key or an outside touch goes to the separate cancel listener, so
        // callers clear their pending state there as well.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positive).setNegativeButton(android.R.string.cancel, positive).setOnCancelListener(cancel).create().show();
    }

    //-----------------------------------------------------------------------------------------
    // Show a track's info
    //-----------------------------------------------------------------------------------------
    void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcast)
    {
        // Clearing the pending request first keeps onSaveInstanceState from saving the track, so a
        // recreated activity won't restart the fetch.
        pendingLoadTask = null;
        pendingTrack = null;
        if (handler == null)
        {
            return;
        }
        // Work is posted to the main-thread handler because this method may be called from a fetch
        // callback on another thread.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // removeDialog, unlike dismiss, also drops the managed progress dialog, so it
                // isn't recreated with the activity.
                removeDialog(DIALOG_GET_TRACK_INFO);

                String LINE_SEPARATOR = System.getProperty("line.separator");
                // Compared to ShoutcastInfo.empty() by reference; any other instance counts as
                // real station info.
                if (shoutcast != null && shoutcast != ShoutcastInfo.empty())
                {
                    if (shoutcast.getSongTitle().length() > 0)
                    {
                        // Two line separators put a blank line between the track title and the
                        // station's current song.
                        trackInfoTitle = track.title + LINE_SEPARATOR + LINE_SEPARATOR + shoutcast.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                    }

                    // Five lines: online or offline status, current and unique listeners, peak
                    // listeners, maximum listeners and bitrate.
                    StringBuilder sb = new StringBuilder();
                    sb.append(getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    sb.append(LINE_SEPARATOR);
                    sb.append(getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners));
                    sb.append(LINE_SEPARATOR);
                    sb.append(getString(R.string.metadata_peak_listeners, shoutcast.peakListeners));
                    sb.append(LINE_SEPARATOR);
                    sb.append(getString(R.string.metadata_max_listeners, shoutcast.maxListeners));
                    sb.append(LINE_SEPARATOR);
                    sb.append(getString(R.string.metadata_bitrate, shoutcast.bitrate));
                    trackInfoShoutcast = sb.toString();
                }
                else
                {
                    trackInfoTitle = track.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = track.description;
                // showingTrackInfo must be true before showDialog, because onPrepareDialog draws
                // nothing while it is false.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewHtml(track.uri);
            }
        });
    }

    /**
     * Ends the pending track info request before dialog 2 is shown, as showTrackInfo does.
     */
    void clearTrackInfoRequest()
    {
        pendingLoadTask = null;
        pendingTrack = null;
    }

    /**
     * Called once the track fields are set; the new dialog starts at the top of its text.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    //------------------------------------------------------------------------------------------------
    // Sets repeat mode into indicator and service
    //------------------------------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // The new mode goes to the service, the local playlist and the REPEAT_MODE preference,
        // stored by enum name; commit writes it synchronously before the toast is shown.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSharedPreferences("net.calsazo.Sourat_Al_Baqara.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toastMessage != null && toastMessage.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    private boolean isNewHtml(String url)
    {
        // Null yields false, and onPrepareDialog then shows empty info without fetching. A uri
        // equal to lastBadHtml also yields false.
        return url != null && !url.equals(lastBadHtml);
    }

    //-----------------------------------------------------------------------------------------------
    // Returns true if the cached file of the given path exists
    //-----------------------------------------------------------------------------------------------
    private boolean cachedFileExists(AudioCacheService audioCacheService, String path)
    {
        // The cache service maps the stored name to a file path. Without a service or with a null
        // or empty path the answer is false and the disk is not checked.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    //----------------------------------------------------------------------------------------------
    // Request permission to write the system settings (API 23+)
    //----------------------------------------------------------------------------------------------
    private void requestWriteSettings(int groupId, int item)
    {
        // Stored across the trip to the system settings screen; onActivityResult goes on to the
        // storage permission with these values.
        pendingGroupPermission = groupId;
        pendingPermissionItem = item;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                      case Dialog.BUTTON_POSITIVE:
                                          // Opens the settings page for this package and returns
                                          // to onActivityResult with SC_REQUEST_WRITE_SETTINGS.
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:net.calsazo.Sourat_Al_Baqara"));
                                          startActivityForResult(intent, SC_REQUEST_WRITE_SETTINGS);
                                          break;

                                      case Dialog.BUTTON_NEGATIVE:
                                      default:
                                          pendingGroupPermission = -1;
                                          pendingPermissionItem = -1;
                                          break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingGroupPermission = -1;
                                  pendingPermissionItem = -1;
                              }
                          }

        );
    }

    //-----------------------------------------------------------------------------------------------
    // Updates the status text
    //-----------------------------------------------------------------------------------------------
    private void setTrackTitle(String title)
    {
        // Stored before the view lookup so onSaveInstanceState can keep the text even while no
        // view is found.
        trackTitle = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Hands a newly built playlist to the service, keeping the service's current track and state
    //-----------------------------------------------------------------------------------------------
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list. If the service has no playlist, the new
        // list is handed over as it is.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.verify();
                // Index reconciliation is skipped when the service list matches the current
                // playlist; only the play state is copied then.
                if (!serviceList.matches(playlist))
                {
                    // The service plays an unrelated list, so it is left alone.
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept when the new list holds the item being played
                    // there. Otherwise the playing item is looked up in the new list, first as an
                    // item and then by its uri. The result is -1 when it is not found or nothing
                    // is playing.
                    int currentIndex = serviceList.getCurrentIndex();
                    // Example: the service plays item X at index 3 and X sits at index 5 in the
                    // new list. getItem(3) is not X, indexOf finds 5, and the new list's current
                    // index becomes 5.
                    if (currentIndex == -1 || !AudioItem.areEqual(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // look for the current track in the new list
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The play state is copied so the new list reports what the service is doing
                // before it replaces the service's list.
                newPlaylist.playState = audioService.getPlayState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private void playTrackAt(int position)
    {
        // The index is set even when nothing else can run, so the row shows as current.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // The item comes from the adapter, so a position without a row, or a missing adapter,
        // stops the play here.
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setResumePlayback(true);
            // The play intent carries the track index and, when the cache stores a position of 0
            // or more for the uri, SEEK_TO so playback resumes there.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", position);

            if (audioCacheService != null)
            {
                int savedPosition = audioCacheService.getProgress(item.uri);
                if (savedPosition >= 0)
                {
                    intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.SEEK_TO", savedPosition);
                }
            }

            startService(intent);

            // titleView is dropped so the next setTrackTitle looks the view up again.
            titleView = null;
            // audioService survives a disconnect, so this path can run while unbound; it binds
            // again with the same intent.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    //-----------------------------------------------------------------------------------------
    // Sets the selected item as a Ringtone, Notification, or Alarm
    //-----------------------------------------------------------------------------------------
    private void setAsRingtone(int position, int ringtone)
    {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and for ringtones a phone radio. The first failure shows a toast and returns.
        if (!isExternalStorageMounted())
        {
            String kind = ringtoneTypeName(ringtone);
            String message = getString(R.string.unable_to_set_no_external_storage, kind);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem playlistItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (playlistItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlistItem.type.isLiveStream())
        {
            String kind = ringtoneTypeName(ringtone);
            String message = getString(R.string.unable_to_set_live_stream, kind);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtone == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, the playlist folder and the ringtone type; its result
        // comes back as a local broadcast to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_ITEM", playlistItem);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_TYPE", ringtone);
        startService(intent);
    }

    //-------------------------------------------------------------------------------------
    // Returns the ringtone type name
    //--------------------------------------------------------------------------------------
    private String ringtoneTypeName(int type)
    {
        // Maps the three RingtoneManager types to labels. Any other value throws
        // IllegalArgumentException; callers here pass only those three.
        int label;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(label);
    }

    private static String analyticsEventName()
    {
        // Returns podcast_event.
        return "Podcast".toLowerCase() + "_event";
    }

    //----------------------------------------------------------------------------------------------
    // Expands the playlist from the track resources and saves it afterwards
    //-----------------------------------------------------------------------------------------------
    private void expandPlaylist()
    {
        // Builds a playlist with this screen's name, manual source, shuffle mode, repeat off and
        // detail activity, and puts it in the manager's shared slot before the service starts.
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Podcast31975.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31975_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "net.calsazo.Sourat_Al_Baqara.Podcast31975_Episode";

        Podcast31975_PlaylistManager.setLastPlaylist(expander.build());

        // The four resource array ids, the file name and SAVE_AFTER_EXPANDING tell the manager
        // what to expand and where to save it. The outcome arrives as PLAYLIST_EXPANDED or ERROR
        // in PlaylistManagerReceiver.
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31975_track_files);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31975_track_titles);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31975_track_descriptions);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31975_track_types);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh indicator shows now, or on the next menu build if the item doesn't exist
        // yet.
        updateRefreshAction();
    }

    //-----------------------------------------------------------------------------------------------
    // Shows the current playlist in the list and starts a pending auto play
    //-----------------------------------------------------------------------------------------------
    private void refreshList()
    {
        // Called before onCreate sets up the list it would return early, so the recycler view must
        // exist first.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with the current playlist and cache service;
            // later calls only swap those two into it.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast31975));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        // The scroll position comes back each time the list is refreshed, for example after a
        // reload.
        restoreScrollPosition();

        // Auto play needs both a playlist and the service. An explicit index starts if the service
        // is preparing, or paused on another list; the index is consumed either way.
        if (playlist != null && audioService != null)
        {
            boolean fromService;

            if (autoPlayTrack >= 0)
            {
                fromService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !fromService))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                // Without an index, track 0 starts under the same condition, and only if auto play
                // is pending.
                fromService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !fromService))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    //------------------------------------------------------------------------------
    // Scrolls to the saved position
    //------------------------------------------------------------------------------
    private void restoreScrollPosition()
    {
        // Reads listIndex from the activity's private preferences, default 0, as written by
        // savePlaybackState.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Updates the current time indicator to the current time value
    //-----------------------------------------------------------------------------------------------
    private void setCurrentTime(String currentTime)
    {
        // The view is looked up once and reused until onStop sets other views to null.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    //---------------------------------------------------------------------------------------
    // Save the list position, the playlist state and the current track in preferences
    //---------------------------------------------------------------------------------------
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 comes back when no row is fully visible, for example with an empty list, and row
            // 0 is stored then.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // Play state by enum name and the current index are stored only when there is
                    // a playlist; commit writes synchronously during onPause.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Returns true if the current playlist is the service's playlist
    //-----------------------------------------------------------------------------------------------
    private boolean isCurrentPlaylistPlaying()
    {
        // True when the service holds this list, whether it is playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    //-------------------------------------------------------------------------------------------------
    // Returns true if writing the system settings is allowed
    //-------------------------------------------------------------------------------------------------
    private boolean canWriteSettings()
    {
        // Below API 23 write-settings is granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    //------------------------------------------------------------------------------------------------
    // Returns true if there is an attached telephony device, false, if only wifi is available
    //------------------------------------------------------------------------------------------------
    private boolean hasTelephony()
    {
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE blocks
        // setting a ringtone.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephony == null || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    //-----------------------------------------------------------------------------------------
    // Returns true if the external storage is available
    //-----------------------------------------------------------------------------------------
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //-----------------------------------------------------------------------------------------------
    // Starts the refresh indicator, or remembers to start it once the menu item exists
    //-----------------------------------------------------------------------------------------------
    private void updateRefreshAction()
    {
        // With the menu item present, expanding its action view shows the indicator and nothing
        // stays pending. Otherwise refreshing stays true and onCreateOptionsMenu calls this again
        // once the item exists.
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }

        refreshing = pending;
    }

    //-----------------------------------------------------------------------------------------------
    // Restores the refresh action to its non-refreshing appearance
    //-----------------------------------------------------------------------------------------------
    private void clearRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshing = false;
    }

    private void savePlaylist()
    {
        // The playlist goes into the manager's shared slot before the SAVE service starts, and is
        // stored under PLAYLIST_FILENAME.
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Podcast31975.PlaylistManager.action.SAVE", null, this, Podcast31975_PlaylistManager.class);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast31975_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    //------------------------------------------------------------------------------
    // Adapter click listener
    // Clicking on an audio list item shows its episode page
    //------------------------------------------------------------------------------
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast31975_Episode.class);
        // CLEAR_TOP brings an existing episode activity to the top instead of stacking another
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        // set last intent playlist so the detail view can get it
        Podcast31975_PlaylistManager.setLastPlaylist(playlist);

        // The intent is handed to AdHelper.showInterstitial through an IntentLauncher rather than
        // started here.
        AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
    }

    //-----------------------------------------------------------------------------------------------
    // Context Menu.
    // Create context menu for selected playlist item.
    // Options are determined by cache and audio service status
    //-----------------------------------------------------------------------------------------------
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // Group ids are the actions that onContextItemSelected dispatches on, and every item id is
        // the row position.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem playlistItem = playlist.getItem(position);
        if (playlistItem != null)
        {
            menu.setHeaderTitle(playlistItem.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Without a bound cache service, only the share entry can be added.
        if (audioCacheService != null)
        {
            boolean isCurrentItem = isCurrentPlaylistPlaying() && playlist.isCurrent(position);
            CacheItem.CacheStatus status;

            // Remote tracks that are neither local nor downloaded get download and stream actions;
            // local or downloaded tracks get play and delete actions.
            if (playlistItem != null && playlistItem.isRemote() && !playlistItem.isLocal() && !(audioCacheService.isDownloaded(playlistItem.uri)))
            {
                if (downloadEnabled)
                {
                    boolean allowDownload;
                    String uri = playlistItem.uri;
                    AudioCacheService cacheService = audioCacheService;
                    if (cacheService != null)
                    {
                        status = cacheService.getStatus(uri);
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing.
                        allowDownload = !(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING);
                    }
                    else
                    {
                        allowDownload = false;
                    }

                    if (allowDownload)
                    {
                        // Download-and-play is held back while the item streams; plain download
                        // stays.
                        if (audioCacheService.getStatus(playlistItem.uri) != CacheItem.CacheStatus.STREAMING)
                        {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered only during an active download.
                boolean downloading = audioCacheService != null && audioCacheService.getStatus(playlistItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
                if (downloading)
                {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                boolean streaming;
                String uri = playlistItem.uri;
                AudioCacheService cacheService = audioCacheService;
                if (cacheService != null)
                {
                    status = cacheService.getStatus(uri);
                    // True when streaming should be offered: the item is not streaming,
                    // downloading, downloaded or playing.
                    streaming = !(status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING);
                }
                else
                {
                    streaming = false;
                }

                if (streaming)
                {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // isCurrentItem is true only while the service holds this list, so audioService is
                // non-null in these checks.
                if (isCurrentItem && audioService.isPlaying())
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop shows while the current item plays or is paused, and rewind only once its
                // position is past 0.
                if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(playlistItem.uri) > 0)
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                // This branch reads the playlist's own play state instead of asking the service.
                AudioService.PlayState playState = playlist.playState;
                // Play shows unless this is the current item and it plays; pause shows while it
                // plays or prepares; stop shows unless it is stopped.
                if (!isCurrentItem || playState != AudioService.PlayState.Playing)
                {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentItem)
                {
                    if (playState == AudioService.PlayState.Playing || playState == AudioService.PlayState.Preparing)
                    {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playState != AudioService.PlayState.Stopped)
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(playlistItem.uri) > 0)
                {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete shows only for downloaded files.
                if (playlistItem != null && audioCacheService.isDownloaded(playlistItem.uri))
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added whether or not the cache service is bound.
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast31975_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only when the theme checker reports the material theme.
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //---------------------------------------------------------------------------------------------------
    // Called when returning from the system settings screen
    //---------------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen's return is handled here; every result also goes to the
        // base class.
        if (requestCode == SC_REQUEST_WRITE_SETTINGS)
        {
            // If the permission is now granted and a request is pending, the flow moves on to the
            // storage permission. Otherwise the pending request is dropped.
            if (canWriteSettings())
            {
                if (pendingGroupPermission != -1 && pendingPermissionItem != -1)
                {
                    requestStoragePermission(pendingGroupPermission, pendingPermissionItem);
                }
            }
            else
            {
                pendingGroupPermission = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the current playlist to the service and starts its current index, or
            // index 0 when there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 2);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this list it moves to the previous track itself; otherwise
            // the local list moves and the rows are redrawn. A toast reports a missing playlist.
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            // Same rule as prev: the service steps forward when it plays this list, otherwise the
            // local list does, as a manual advance.
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each; without a
            // playlist the cycle starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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

    //-----------------------------------------------------------------------------------------
    // Context menu handler.
    // The group id selects the action, the item id is the playlist index
    //-----------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index set in populateContextMenu; -1 goes to the base class
        // unchanged.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        final boolean[] handled =
                new boolean[]
                        {
                                false
                        };

        Intent intent;
        boolean resetAdapter = false;

        // Group numbers are those added in populateContextMenu. Groups 1 to 3 also serve as the
        // permission request codes.
        switch (item.getGroupId())
        {
            // Download without auto play, directly if the cache service is bound, otherwise by
            // starting it with a DOWNLOAD intent. Live streams and local items are skipped.
            case 12:
                handled[0] = true;
                // get the item to download
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isRemote() && !(playlistItem.type.isLiveStream()))
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.download(playlistItem.uri, false);
                        }
                    }
                }
                break;

            // Download and play: a play pending intent with a fresh request code is passed along,
            // so the finished download can start playback of this row.
            case 11:
                handled[0] = true;
                // create the pending intent for loading and playing the current playlist
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null && playlistItem.isRemote() && !(playlistItem.type.isLiveStream()))
                    {
                        int requestCode = IdGenerator.nextId();
                        PendingIntent autoplayIntent = pendingPlayIntent(this, playlist, position, playlistItem.title, requestCode);
                        if (autoplayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // auto play after download
                                audioCacheService.downloadFile(playlistItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                // start the audio cache service to download the url and pass the autoplay intent
                                intent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY", true);
                                intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Cancels the running download; needs a bound cache service.
            case 13:
                handled[0] = true;
                // cancel the download in progress for the item
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null)
                    {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;

            // No break here, so stream falls into case 15 and uses the same playTrackAt call as
            // play.
            case 14:
                handled[0] = true;

            case 15:
                handled[0] = true;
                playTrackAt(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this list and the row is its current
            // item, which the menu already ensured.
            case 16:
                handled[0] = true;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.playerType = 2;
                        audioService.setResumePlayback(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                handled[0] = true;
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.playerType = 2;
                        audioService.setResumePlayback(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // With the service on this item, playback seeks to 0. In both cases the saved position
            // for the uri becomes 0, and the rows are redrawn so the reset shows.
            case 18:
                handled[0] = true;
                // go back to the start of the track and discard its saved position
                if (audioService != null && playlist != null)
                {
                    boolean serviceIsPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position));

                    if (serviceIsPlaying)
                    {
                        audioService.playerType = 2;
                        audioService.setResumePlayback(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        resetAdapter = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            resetAdapter = true;
                        }
                    }
                    if (resetAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the downloaded file, directly or through a DELETE intent when the cache
            // service is unbound; the DELETED broadcast later reports it.
            case 19:
                handled[0] = true;
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            intent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteFile(playlistItem.uri);
                        }
                    }
                }
                break;

            // Stores the track and shows the progress dialog; onPrepareDialog then starts the
            // fetch that ends in showTrackInfo.
            case 6:
                handled[0] = true;
                if (playlist != null)
                {
                    AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null)
                    {
                        pendingTrack = playlistItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Groups 1 to 3 check write-settings access first. Without it the settings screen
            // opens, and onActivityResult continues to the storage permission.
            case 1:
                handled[0] = true;
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                handled[0] = true;
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                handled[0] = true;
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            // Shares describeTrack text as plain text, falling back to the app name when the text
            // is empty; missing playlist or item shows a toast instead.
            case 4:
                handled[0] = true;

                if (shareEnabled)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null)
                        {
                            String toSend = describeTrack(playlistItem);

                            if (toSend.length() == 0)
                            {
                                // make sure we're sending something
                                String appName = AppInfo.getAppName(this, themeId);
                                toSend = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, toSend);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
        }

        // Unknown groups go to the base class; every known group reports handled even when its
        // action did nothing.
        if (!handled[0])
        {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31975_activity_title);

        // The recycler view and layout manager are set up before any path below can call
        // refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = AppInfo.getThemeId(this);
        }

        boolean getShoutcastInfo = false;
        // Restores the dialog and refresh state. The managed progress dialog is recreated by the
        // framework, and its onPrepareDialog restarts the fetch from the restored pendingTrack.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                getShoutcastInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null)
            {
                setTrackTitle(trackTitle);
            }

            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation doesn't start the
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            // Do we have a track to play?
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already busy: an expandable list is loaded from its saved file,
        // and otherwise the playlist is built from the resources at once and shown.
        if (!Podcast31975_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31975_track_types, R.array.Podcast31975_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Set max age but don't refresh if the track info is shown or requested
                long maxSavedAgeMillis = showingTrackInfo || getShoutcastInfo ? 0L : ONE_DAY_MILLIS;
                loadPlaylist(maxSavedAgeMillis);
            }
            else
            {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = PLAYLIST_NAME;
                Playlist.PlaylistExpander configured = expander.fromResources(this, R.array.Podcast31975_track_files, R.array.Podcast31975_track_titles, R.array.Podcast31975_track_descriptions, R.array.Podcast31975_track_types);
                configured.source = Playlist.PlaylistSource.MANUAL;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.detailActivityClassName = "net.calsazo.Sourat_Al_Baqara.Podcast31975_Episode";
                playlist = configured.build();

                refreshList();
            }
        }
        else
        {
            // The playlist is loading or expanding; the broadcast will call refreshList
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast31975_track_types, R.array.Podcast31975_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Podcast31975_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        // Volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Establish this device's initial rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The default display's rotation is recorded when one is available.
        Display d = windowManager.getDefaultDisplay();

        if (d != null)
        {
            rotation = d.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its rows and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later recreation won't show the
                // dialog again.
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
            }
            break;

            case DIALOG_GET_TRACK_INFO:
            {
                // Indeterminate progress dialog. Cancelling it stops a running fetch, clears the
                // request and removes the dialog so it isn't reused.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingLoadTask != null)
                        {
                            pendingLoadTask.cancel(true);
                            pendingLoadTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When enabled, share always sits on the toolbar with its icon; otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needed. If an expansion began before the menu existed,
        // its indicator starts here.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing)
            {
                updateRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The fetch is cancelled and the track dropped so no result arrives for a destroyed
        // activity; the service reference is cleared too.
        if (pendingLoadTask != null)
        {
            pendingLoadTask.cancel(true);
            pendingLoadTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    //-----------------------------------------------------------------------------------------------
    // Handle the selected options menu item
    //-----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;

            // Repeat options act only with a playlist; unhandled items go to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop reports handled even without a bound service.
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Opens the episode screen for the service's current track, but only when the service
            // holds this list and an index is set; otherwise a toast.
            case R.id.goto_current_track:
                boolean showedCurrentTrack = false;
                if (playlist != null && audioService != null)
                {
                    boolean serviceIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    int position = playlist.getCurrentIndex();
                    if (serviceIsPlaying && position != -1)
                    {
                        intent = new Intent(this, Podcast31975_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", position);

                        // set last intent playlist so the episode activity can get it
                        Podcast31975_PlaylistManager.setLastPlaylist(playlist);

                        startActivity(intent);
                        showedCurrentTrack = true;
                    }
                }
                if (!showedCurrentTrack)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // Saves the scroll and play state first, then expands the resources again; the
            // indicator stays until the expansion broadcast arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String toSend = "";
                // With a service track, the now-playing text is used unless it equals the no-track
                // string, then the playing item's uri is appended after a space.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0)
                    {
                        String noTrackString = getString(R.string.no_track);
                        if (!title.equals(noTrackString))
                        {
                            toSend = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null)
                    {
                        if (toSend.length() > 0)
                        {
                            toSend += " ";
                        }
                        toSend += playingItem.uri;
                    }
                }
                else
                {
                    // Without a service track, the local current item is described the same way as
                    // a row share.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        toSend = describeTrack(currentItem);
                    }
                }

                // The share always carries text; the app name stands in when nothing else was
                // found.
                if (toSend.length() == 0)
                {
                    // make sure we're sending something
                    String appName = AppInfo.getAppName(this, themeId);
                    toSend = getString(R.string.listening_to, appName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toSend);
                startActivity(intent);

                handled = true;
                break;

            default:
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // State is saved on every pause so restoreScrollPosition has the latest row when the list
        // is shown again.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is drawn unless the dialog is meant to be visible and its view exists.
                if (!showingTrackInfo)
                {
                    break;
                }

                if (trackInfoView == null)
                {
                    break;
                }

                // Title falls back to track_has_no_title when empty.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section below shows its heading, rule line and text when its string is
                // non-empty, and sets all three to GONE otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; before
                        // layout the scroll view has no height to scroll within.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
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
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

            }
            break;

            case DIALOG_GET_TRACK_INFO:
            {
                // Without a pending track there is nothing to fetch, and the error runnable is
                // posted instead.
                final AudioItem track = pendingTrack;
                if (track == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Podcast31975_TrackInfoErrorRunnable(this));
                    }
                    break;
                }

                // Handle live or static content
                if (track.type.isLiveStream())
                {
                    // A null uri, or one equal to lastBadHtml, skips the fetch and shows empty
                    // station info at once.
                    if (!isNewHtml(track.uri))
                    {
                        // We don't want to get info on the same bad html again
                        showTrackInfo(track, ShoutcastInfo.empty());
                    }
                    else
                    {
                        pendingTrack = track;
                        // Live streams are fetched as HTML, and the task is kept in
                        // pendingLoadTask so the dialog's cancel can stop it.
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new Podcast31975_ShoutcastCallback(this, track));
                        pendingLoadTask = htmlTask;
                        htmlTask.execute(new String[]{track.uri});
                    }
                }
                else
                {
                    pendingTrack = track;
                    TrackInfoCallback callback = new Podcast31975_TrackInfoCallback(this, track);

                    // Assets are read through a file descriptor. The path is the uri under
                    // playlist.folder when that folder is non-empty, e.g. folder audio and
                    // uri a.mp3 give audio/a.mp3. Every other non-live track goes to StreamInfoTask
                    // by uri.
                    if (track.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingLoadTask = assetTask;

                        try
                        {
                            String uri = track.uri;
                            // A restored screen has no playlist until its load ends.
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // When the asset can't be opened, the request is cleared and empty
                            // info is posted for the track, which closes the progress dialog.
                            e.printStackTrace();

                            pendingLoadTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new Podcast31975_EmptyTrackInfoRunnable(this, track));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask metadataTask = new StreamInfoTask(callback);
                        pendingLoadTask = metadataTask;
                        metadataTask.execute(new String[]{track.uri});
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // goto_current_track shows only when the service holds this list and an index is set;
        // supportInvalidateOptionsMenu reruns this after changes.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean serviceIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                int position = playlist.getCurrentIndex();
                if (serviceIsPlaying && position != -1)
                {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //---------------------------------------------------------------------------------------------
    // Permission request result handler
    //----------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 set the matching sound for the pending item when the first result is
        // granted. A denial does nothing, other codes go to the base class, and the pending fields
        // are cleared in every case.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroupPermission = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable list is refreshed. EXPANDED status expands again, SAVED reloads with
        // a one-day limit, and any other status leaves the list as it is.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Podcast31975_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        // The track is saved only while a fetch is pending, so a recreated activity restarts only
        // that fetch.
        if (pendingTrack != null)
        {
            savedState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog shows; otherwise it isn't saved and
        // onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Keys match those read in onCreate, so renaming one requires renaming both.
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", trackTitle);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Playback mode is read again on each start, so preference changes apply after returning.
        playerType = PodcastPreferences.getPlayMode(this);

        // bind to the audio service
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent startIntent = new Intent("net.calsazo.Sourat_Al_Baqara.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // start and bind the cache service
        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            Intent startIntent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && audioCacheService != null)
        {
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(CLIENT_CACHE_FILENAME);
        }

        // set up receivers for the cache service broadcasted updates
        if (cacheReceiver == null)
        {
            // Cache broadcasts: downloaded, status change, already cached, deleted, loaded,
            // cancelled and error.
            IntentFilter filter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.DELETED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.LOADED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // set up receivers for the service broadcasted updates
        if (audioServiceReceiver == null)
        {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Setup receiver for SetRingtoneService broadcast
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Setup receiver for PlaylistManager broadcast
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.Podcast31975.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31975.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31975.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31975.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
    // Unbinds the services and unregisters the receivers
    //---------------------------------------------------------------------------------------------------
    @Override
    public void onStop()
    {
        super.onStop();

        // save an expandable list unless it is being saved already
        if (playlistExpandable && !Podcast31975_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was only requested as well, since the connection may not have
        // completed yet.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops its cache source before the service reference is cleared, so rows stop
        // reading from it.
        PlaylistAdapter adapter = (PlaylistAdapter) (recyclerView.getAdapter());
        if (adapter != null)
        {
            adapter.setCacheSource(null);
        }

        // Save the audio cache
        AudioCacheService.requestSave(this, audioCacheService);

        // audioCacheService is cleared here, so later reads must handle null until the next
        // connection.
        if (cacheBound || cacheBinding)
        {
            this.unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so the next lookups find the current layout.
        titleView = null;

        seekBar = null;

        clearRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int defaultColor)
    {
        // -1 means no swatch color, and the previous value stays.
        if (themeColor != -1)
        {
            this.themeColor = themeColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Inflates audio_main, which holds the recycler view and ad container found in onCreate.
        setContentView(R.layout.audio_main);
    }

    //-----------------------------------------------------------------------------------------------
    // Receiver for broadcast from SetRingtoneService
    //-----------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Receiver for broadcast from PlaylistManager
    //-----------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("net.calsazo.Sourat_Al_Baqara.Podcast31975.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: the service is resynced if it has no
                // list or holds the old one.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // build the playlist maintaining repeat mode and shuffle mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in the shared slot. Repeat is reset to OFF and
                // shuffle set before the list reaches the service, the rows and the save.
                Playlist lastPlaylist = Podcast31975_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null)
                {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saved again so the file keeps the modes just applied.
                    savePlaylist();
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.Podcast31975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list exists, so the resources are expanded instead.
                expandPlaylist();
            }
            else if ("net.calsazo.Sourat_Al_Baqara.Podcast31975.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a load, without a save: the expand request already asked
                // for one. The indicator is cleared afterwards.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // build the playlist maintaining repeat mode and shuffle mode
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist lastPlaylist = Podcast31975_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null)
                {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                clearRefreshAction();
            }
            else if ("net.calsazo.Sourat_Al_Baqara.Podcast31975.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("net.calsazo.Sourat_Al_Baqara.Podcast31975.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The status name is parsed into PlaylistStatus; only ERROR_EXPANDING clears
                    // the refresh indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            clearRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Receiver for broadcast from AudioCacheService
    //-----------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A status change redraws every row so download and play marks stay current.
            if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // update the list to reflect the new status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String sourceUri = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI");
                if (sourceUri != null && sourceUri.length() > 0 && playlist != null)
                {
                    playlist.indexOf(sourceUri);
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI");
                // Shows a toast only when the deleted uri is in this list.
                if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1)
                {
                    Toast.makeText(Podcast31975.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.FILENAME");
                // A reload of either cache file triggers a sync and a redraw.
                if (fileName != null && (fileName.equals(CACHE_FILENAME) || fileName.equals(CLIENT_CACHE_FILENAME)))
                {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (!"net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.CANCELLED".equals(action) && "net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.ERROR".equals(action))
            {
                // Error text comes in the ERROR_MESSAGE extra and is shown only when non-empty.
                String message = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast31975.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    // Receiver for broadcast from AudioService
    //-----------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Playback broadcasts about another list are ignored.
            if (!isCurrentPlaylistPlaying())
            {
                // a different playlist is playing, so ignore the broadcast
                return;
            }

            // State changes redraw all rows.
            if ("net.calsazo.Sourat_Al_Baqara.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.STATE");
                int playerType = intent.getIntExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null)
                {
                    return;
                }

                // Position defaults to 0 when the extra is missing.
                int position = intent.getIntExtra("net.calsazo.Sourat_Al_Baqara.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            }
            else if ("net.calsazo.Sourat_Al_Baqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                return;
            }
            else if (!"net.calsazo.Sourat_Al_Baqara.broadcast.TRACK_CHANGED".equals(action) && "net.calsazo.Sourat_Al_Baqara.broadcast.ERROR".equals(action))
            {
                // A playback error message replaces the title text.
                String error = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------
    // Brings the cache status of each track in the playlist up to date
    //----------------------------------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Runs off the main thread and reads the activity's service fields once, since onStop
            // and onDestroy clear them on the main thread. It returns true when any cache entry
            // changed, and that makes onPostExecute redraw the list. Without a playlist or a bound
            // cache service it reports no change.
            final AudioCacheService audioCacheService = Podcast31975.this.audioCacheService;
            final AudioService audioService = Podcast31975.this.audioService;
            if (playlist == null || audioCacheService == null)
            {
                if (playlist != null)
                {
                    final AudioCacheService cacheService = audioCacheService;
                }
                return false;
            }

            boolean changes = false;
            boolean connected = NetworkChecker.isConnected();
            boolean isAutoDownloadAllowed = NetworkChecker.isDownloadAllowed();

            // Without the playback service only saved flags and downloaded files are checked.
            // Going offline also marks saved items unsaved, since a missing connection fails the
            // check like a missing file.
            if (audioService == null)
            {
                int count = playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++)
                {
                    AudioItem playlistItem = playlist.getItem(i);
                    if (playlistItem != null)
                    {
                        String uri = playlistItem.uri;
                        if (audioCacheService.isAvailable(uri))
                        {
                            CacheItem info = audioCacheService.getItem(uri);

                            if (info.saved)
                            {
                                if (connected && cachedFileExists(audioCacheService, info.fileName))
                                {
                                    continue;
                                }
                                audioCacheService.setSaved(uri, false);
                            }
                            else
                            {
                                // Items not saved and not downloaded are skipped; a downloaded one
                                // becomes saved if its file exists, or goes back to NONE.
                                if (info.status != CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (connected && cachedFileExists(audioCacheService, info.fileName))
                                {
                                    audioCacheService.setSaved(uri, true);
                                }
                                else
                                {
                                    // the file is gone, so it can be downloaded again
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changes = true;
                        }
                    }
                }
                return changes;
            }

            // With the service present, this list is compared to the service's. When the service
            // plays something else, AudioItem.empty() stands for the current item, so no row
            // counts as playing.
            boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

            AudioItem currentPlaylistItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();

            int count = playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++)
            {
                AudioItem playlistItem = playlist.getItem(i);
                if (playlistItem != null)
                {
                    String uri = playlistItem.uri;
                    boolean thisPlaylistItemIsPlaying = playlistItem.matches(currentPlaylistItem);

                    if (audioCacheService.isAvailable(uri))
                    {
                        CacheItem info = audioCacheService.getItem(uri);

                        if (info.saved)
                        {
                            if (!(connected && cachedFileExists(audioCacheService, info.fileName)))
                            {
                                audioCacheService.setSaved(uri, false);
                                changes = true;
                            }
                        }
                        else if (info.status == CacheItem.CacheStatus.DOWNLOADED)
                        {
                            if (connected && cachedFileExists(audioCacheService, info.fileName))
                            {
                                audioCacheService.setSaved(uri, true);
                            }
                            else
                            {
                                // the file is gone, so it can be downloaded again
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                            changes = true;
                        }

                        CacheItem.CacheStatus status = info.status;
                        // Queued items start downloading when the network allows it, except live
                        // streams and local items.
                        if (isAutoDownloadAllowed && status == CacheItem.CacheStatus.QUEUED)
                        {
                            if (playlistItem.isRemote() && !(playlistItem.type.isLiveStream()))
                            {
                                audioCacheService.download(playlistItem.uri, false);
                            }
                        }
                        else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playlistIsPlaying || !thisPlaylistItemIsPlaying))
                        {
                            // the track is marked as playing but no longer plays
                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                            changes = true;
                        }
                    }

                    // the service may not have updated the status of its current track yet
                    if (playlistIsPlaying && thisPlaylistItemIsPlaying)
                    {
                        AudioCacheService cacheService;
                        CacheItem.CacheStatus newStatus;
                        if (audioService.isPlaying())
                        {
                            if (audioService.isStreaming())
                            {
                                cacheService = audioCacheService;
                                newStatus = CacheItem.CacheStatus.STREAMING;
                            }
                            else
                            {
                                cacheService = audioCacheService;
                                newStatus = CacheItem.CacheStatus.PLAYING;
                            }
                        }
                        else
                        {
                            if (!audioService.isPaused())
                            {
                                continue;
                            }
                            cacheService = audioCacheService;
                            newStatus = CacheItem.CacheStatus.PAUSED;
                        }
                        cacheService.setStatus(uri, newStatus);
                        changes = true;
                    }
                }
            }
            return changes;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // The rows are redrawn only when the task finished uncancelled, something changed and
            // the list still exists.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
