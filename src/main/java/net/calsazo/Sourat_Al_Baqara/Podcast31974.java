/*
 * Activity that lists the episodes of one podcast playlist and drives playback through a bound
 * AudioService and a bound AudioCacheService. onStart binds both services and registers four local
 * broadcast receivers; onStop saves an expandable playlist, cancels the cache sync task, unbinds
 * the services and unregisters the receivers. The playlist is built from resource arrays in
 * onCreate, or it comes from Podcast31974_PlaylistManager, whose LOADED and EXPANDED broadcasts
 * replace the playlist field, sync it into the audio service and refresh the RecyclerView adapter.
 * Row context menus and the toolbar menu turn user actions into service intents, cache downloads,
 * shares, ringtone requests behind two permission prompts, and a track-info dialog fed by
 * background fetch tasks. CacheSyncTask reconciles each item's cache status with the files and the
 * player, and is started when the cache service connects, when the audio service connects with a
 * playlist present, and when a cache file loads.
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

public class Podcast31974 extends AndromoActivity implements android.view.View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, PlaylistAdapter.ItemActionListener, PlaylistAdapter.ExpandListener
{
    /**
     * Gates the Download and Download-and-play entries that populateContextMenu offers for remote
     * items not yet downloaded; the Cancel, Stream and playback entries do not depend on it.
     */
    private static boolean showDownloadActions;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached under the material theme.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * Last text passed to setStatusText. It is kept even when the title view is absent, so
     * onSaveInstanceState can store it under StatusText and onCreate can put it back.
     */
    private String statusText;
    /**
     * Bound audio service, set when the connection reports in and cleared in onDestroy; most
     * methods test it for null before use.
     */
    private AudioService audioService;
    /**
     * Each of the four receiver fields is created and registered in onStart only while it is null,
     * and is unregistered and nulled in onStop, so repeated starts never register a second copy.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheServiceBinding is set before bindService and cacheServiceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Cache service taken from cacheServiceConnection; onStop sets it to null after unbinding, so
     * readers such as playTrack and populateContextMenu test it first.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest CacheSyncTask, started by a service connection or by a cache LOADED broadcast; onStop
     * cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * View of the track-info dialog (id 2), inflated in onCreateDialog and read by onPrepareDialog
     * to fill its sections and by onSaveInstanceState for the scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState, restored in onCreate and reapplied by a posted scrollTo in
     * onPrepareDialog; showing new info resets it to 0 so the dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog, filled by fillTrackInfo and carried through saved state;
     * onPrepareDialog hides the heading, line and text of any section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is set before showDialog(3),
     * parcelled into saved state and, on restore, marks the dialog as in use; it is cleared when a
     * result is shown or the fetch is cancelled or fails.
     */
    AudioItem gettingTrackInfo;
    /**
     * Fetch task started by onPrepareDialog for dialog 3; the progress dialog's cancel listener
     * and onDestroy cancel it with interruption allowed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI compared against each live-stream fetch in isDifferentFromLastHtml; when the two are
     * equal the fetch is skipped and empty Shoutcast info is shown. It is saved and restored under
     * the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays have to be expanded by Podcast31974_PlaylistManager. It
     * picks the load path in onCreate and enables the save in onStop and the reload in onRestart;
     * it survives recreation through saved state.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to play index 0 once a playlist and the audio service are both present; whichever of
     * onServiceConnected and setupTrackList sees both first consumes it.
     */
    private boolean pendingStartFirstTrack;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;

    protected RecyclerView trackList;
    protected LinearLayoutManager trackListLayoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu when needRefreshAction holds, otherwise null;
     * expanding and collapsing its action view is what starts and stops the refresh spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when startRefreshSpinner ran before the menu existed, so that onCreateOptionsMenu
     * starts the spinner once the item is there. It is saved under StartProgressWhenActionReady.
     */
    private boolean refreshSpinnerActive;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and carried
     * in saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be up: it is set just before showDialog(2) and
     * cleared by the OK button or by cancel. onPrepareDialog fills the view only while it is true,
     * and onCreate passes a max age of 0 to refreshPlaylist when it was saved as true.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown by the list. It comes from resources in onCreate or from the manager's LOADED
     * and EXPANDED broadcasts, is handed to the audio service by playTrack, onClick and the
     * broadcasts, and is stored with the manager before the episode screen or a save is started.
     */
    private Playlist playlist;
    private CacheSource cacheSource;

    /**
     * Seek bar updated by progressUpdater and by POSITION_CHANGED broadcasts; both writers check
     * it for null first.
     */
    private SeekBar seekBar;
    /**
     * Time label, looked up lazily by setCurrentTimeText and shown or hidden by blinkTimer.
     */
    private TextView currentTimeView;
    /**
     * Track title view, looked up lazily by setStatusText; playTrack and onStop clear it so the
     * next status update looks the view up again.
     */
    private TextView titleView;
    /**
     * Last toolbar swatch color reported by the base class; reports of -1 are ignored.
     */
    private int toolbarColor;

    /**
     * -1 until onCreate reads the theme from AppInfo; it is passed to AppInfo.getAppName when
     * share text falls back to the app name.
     */
    int themeId = -1;

    /**
     * Ringtone request waiting for a permission: type 1, 2 or 3 (ringtone, notification or alarm
     * in setRingtoneWithPermission) and the track index, both -1 when nothing is pending. The type
     * doubles as the runtime permission request code, and each permission path clears both fields
     * on completion or refusal.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Play mode reread from PodcastPreferences on each onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Single Toast reused by setRepeatMode, so repeated presses update the text of one toast.
     */
    private Toast toast = null;

    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Audio service binding flags. onStart and playTrack set serviceBinding before bindService;
     * onServiceConnected sets serviceBound and onServiceDisconnected clears only that flag; onStop
     * unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Capability flags checked before the ringtone, notification, alarm and share context actions;
     * hasShareMenu decides whether the share action stays in the options menu. All of them start
     * false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean hasShareMenu = false;

    /**
     * Visibility that the next blinkTimer tick applies to the time label; it is flipped after each
     * tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed, so runnables posted to it from fetch callbacks run
     * on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation cached at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. The first of onServiceConnected and setupTrackList that can act on it plays that
     * track and resets the field to -1.
     */
    private int autoPlayTrack = -1;

    ///////////////////////////////////////////////////////////////////////
    //
    // SERVICE CONNECTION
    //
    ///////////////////////////////////////////////////////////////////////

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service from the binder and then reconciles playlists. A non-empty service
        // list that isSameAs the shown one replaces the shown one, so both sides share one
        // instance. A null or empty service list receives the shown playlist. A different
        // non-empty list is left as it is.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            Playlist svcPlaylist;

            // The binder is a WeakServiceBinder and the service is read from its serviceReference;
            // the null check below also guards that result.
            WeakServiceBinder receiver = (WeakServiceBinder) service;

            Podcast31974.this.audioService = (AudioService) receiver.serviceReference.get();
            Podcast31974.this.serviceBound = true;

            // Without a playlist yet, for example while the manager is still loading, only the
            // menu is refreshed; the later LOADED broadcast syncs the service.
            if (Podcast31974.this.playlist != null && Podcast31974.this.audioService != null)
            {
                svcPlaylist = Podcast31974.this.audioService.getPlaylist();

                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (Podcast31974.this.playlist.isSameAs(svcPlaylist))
                    {
                        // From here the screen and the service work on one Playlist object, so a
                        // current index or play state changed by either side is seen by both.
                        Podcast31974.this.playlist = svcPlaylist;
                        Podcast31974.this.audioService.playerType = 2;
                        Podcast31974.this.audioService.setResumePlayback(true);

                        // The adapter was built around the old instance, so it is pointed at the
                        // service's instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) Podcast31974.this.trackList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no tracks, so it takes this screen's playlist.
                    Podcast31974.this.audioService.setPlaylist(Podcast31974.this.playlist);
                    Podcast31974.this.audioService.playerType = 2;
                    Podcast31974.this.audioService.setResumePlayback(true);
                }

                // A fresh cache sync runs now that the play state can be compared with the cache
                // entries.
                Podcast31974.this.cacheTask = new CacheSyncTask();

                if (cacheTask != null)
                {
                    Podcast31974.this.cacheTask.execute();
                }

                // A track from the launch intent takes precedence over the first-track request.
                // Both flags are cleared so setupTrackList does not start playback a second time.
                // playTrack hands this playlist to the service even when the service was on
                // another list.
                if (Podcast31974.this.autoPlayTrack >= 0)
                {
                    Podcast31974.this.playTrack(Podcast31974.this.autoPlayTrack);
                    Podcast31974.this.autoPlayTrack = -1;

                    Podcast31974.this.pendingStartFirstTrack = false;
                }
                else if (Podcast31974.this.pendingStartFirstTrack)
                {
                    Podcast31974.this.playTrack(0);
                    Podcast31974.this.pendingStartFirstTrack = false;
                }
            }

            // Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
            // item now that a service exists.
            Podcast31974.this.supportInvalidateOptionsMenu();
        }

        // Only serviceBound is cleared; audioService and serviceBinding keep their values, so
        // onStop still unbinds.
        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            Podcast31974.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Stores the cache service, points it at its files, turns on resume when the audio service
        // is on this playlist, gives the adapter the cache as its status source and starts a sync.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service)
        {
            WeakServiceBinder receiver = (WeakServiceBinder) service;

            Podcast31974.this.cacheService = (AudioCacheService) receiver.serviceReference.get();
            Podcast31974.this.cacheServiceBound = true;

            // onStart repeats this selectFile and mergeAndDelete pair when it finds the cache
            // service already bound.
            Podcast31974.this.cacheService.selectFile("audio_cache.dat");
            Podcast31974.this.cacheService.mergeAndDelete("Podcast31974_cache.dat");

            // Resume is turned on only when the audio service already holds this playlist.
            if (Podcast31974.this.audioService != null && Podcast31974.this.playlist != null
                    && Podcast31974.this.playlist.isSameAs(Podcast31974.this.audioService.getPlaylist()))
            {
                Podcast31974.this.audioService.setResumePlayback(true);
            }

            // If the cache connects after setupTrackList, the existing adapter is given the cache
            // here; if it connects first, setupTrackList passes it when it builds the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) Podcast31974.this.trackList.getAdapter();

            if (adapter != null)
            {
                adapter.setCacheSource(Podcast31974.this.cacheService);
            }

            Podcast31974.this.cacheTask = new CacheSyncTask();

            if (cacheTask != null)
            {
                Podcast31974.this.cacheTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            // The adapter drops its cache source, the same state onStop leaves it in, and
            // cacheSource is cleared with it.
            Podcast31974.this.cacheServiceBound = false;
            Podcast31974.this.cacheSource = null;

            PlaylistAdapter adapter = (PlaylistAdapter) Podcast31974.this.trackList.getAdapter();

            if (adapter != null)
            {
                adapter.setCacheSource(null);
            }
        }
    };

    /**
     * Each tick shows or hides the time label according to blinkVisible and then flips the flag,
     * so starting from false the ticks go hidden, shown, hidden.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself one second
     * later only while the service reports playing, so the loop ends by itself on pause or stop
     * and also ends once seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            int seekPosition;

            if (audioService == null) return;

            if (seekBar != null)
            {
                seekPosition = audioService.getPosition();

                // -1 means the service has no position; the bar gets -1 and the label reads 0:00.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Call this code again while playing
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Intents that differ only in their extras
     * match the same PendingIntent, so callers pass a fresh requestCode from IdGenerator to keep
     * each track's extras; with flags 0 an existing match would be returned with its old extras.
     */
    static PendingIntent buildServicePendingIntent(final Context context, final Playlist playlist, final int trackIndex, final String title, final int requestCode)
    {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, title);

        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService: the track index, the player type, the playlist id
     * when a playlist is given, the manager action prefix, a title when it is non-empty, and a
     * nested PendingIntent that starts the manager's load of Podcast31974_playlist.json.
     */
    private static Intent buildPlayIntent(final Context context, final Playlist playlist, final int trackIndex, final String title)
    {
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 2);

        if (playlist != null)
        {
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_MANAGER_PREFIX", Podcast31974_PlaylistManager.getActionPrefix());

        if (title != null && (!"".equals(title)))
        {
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TITLE", title);
        }

        Intent loadIntent = Podcast31974_PlaylistManager.createLoadIntent(context, "Podcast31974_playlist.json");

        // The nested PendingIntent gets its own request code from IdGenerator, for the same reason
        // as in buildServicePendingIntent.
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, IdGenerator.nextId(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds share text for a track and wraps it in the listening_to string. With a title it gives
     * the title, a bracketed list of whichever of album, artist and formatted date are set, a
     * space and the URI; without a title it gives the URI alone, or an empty string when that is
     * absent too.
     */
    private String describeTrack(final AudioItem track)
    {
        String result = "";

        if (track != null)
        {
            String title = track.title;
            boolean hasTitle = false;

            hasTitle = title != null && title.length() > 0;

            if (hasTitle)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                // Worked example: title Intro, album A, artist B and no year give Intro (A, B)
                // followed by a space and the URI; title Intro with only a year gives Intro (date)
                // with the date formatted by DateUtils.
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    Date date;

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            // The year string goes through DateParser and is shown as an
                            // abbreviated date in the context's locale.
                            date = DateParser.parse(year);

                            title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            date = DateParser.parse(year);

                            title +=  ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            date = DateParser.parse(year);

                            title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title += ")";
                }

                if (title.length() > 0)
                {
                    result = title + " ";
                }

                result += track.uri;
            }
            else
            {
                String location = track.uri;
                boolean hasLocation = false;
                hasLocation = location != null && location.length() > 0;

                if (hasLocation)
                {
                    result = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Second step of the set-as flow, after write-settings access. It stores the request and
     * checks the storage write permission. When that permission is held, the type is mapped to a
     * ringtone type and applied at once; otherwise the system prompt, preceded by a rationale when
     * the platform asks for one, is raised and onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(int type, int itemIndex)
    {
        this.pendingPermissionType = type;
        this.pendingPermissionItem = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both dialog buttons reach this listener; only the positive
                                // button goes on to the system prompt, and any other button drops
                                // the pending request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // User didn't accept the rationale, so forget the request
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The result arrives later in onRequestPermissionsResult
                                        ActivityCompat.requestPermissions(Podcast31974.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        return;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
                // Returning here leaves the pending fields set for the positive button and for
                // onRequestPermissionsResult.
                return;
            }

            // No explanation needed, ask for the permission directly
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Type 3 maps to ringtone type 4, the value getRingtoneTypeName labels as alarm sound,
        // while types 1 and 2 pass through unchanged; any other type does nothing but still clears
        // the pending request.
        switch (type)
        {
            case 1:
                setAsRingtone(itemIndex, 1);
                break;

            case 2:
                setAsRingtone(itemIndex, 2);
                break;

            case 3:
                setAsRingtone(itemIndex, 4);
                break;

            default:
                break;
        }

        // The operation is complete, nothing stays pending
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Asks the manager to LOAD Podcast31974_playlist.json with the given maximum age in
     * milliseconds. Callers pass DateUtils.DAY_IN_MILLIS or 0.
     */
    private void refreshPlaylist(long expirationTimeMilliSecs)
    {
        // The manager replies with PLAYLIST_LOADED, which installs the playlist, or with
        // PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver fall back to expandPlaylist.
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Podcast31974.PlaylistManager.action.LOAD", null, this, Podcast31974_PlaylistManager.class);

        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", "Podcast31974_playlist.json");
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTimeMilliSecs);

        startService(intent);
    }

    /**
     * Both buttons share okHandler, which tells them apart by its which argument; dismissal by
     * back or by touching outside goes to cancelHandler.
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener okHandler, final DialogInterface.OnCancelListener cancelHandler)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okHandler)
            .setNegativeButton(android.R.string.cancel, okHandler)
            .setOnCancelListener(cancelHandler);

        AlertDialog dialog = dialogBuilder.create();

        dialog.show();
    }

    /**
     * Called with a fetch result, possibly off the main thread, so the dialog work is posted to
     * handler. Inside the post the progress dialog is removed, the texts are filled and the scroll
     * is reset before showingTrackInfo is set and dialog 2 is shown, because onPrepareDialog fills
     * the view only while that flag is true.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
    {
        // Clearing the request first keeps a state save during the post from parcelling the item
        // and restarting the fetch after recreation.
        pendingTask = null;
        gettingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the finished or failed fetch, so a later cancel or state save does not refer to it.
     */
    void clearTrackInfoRequest()
    {
        pendingTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Called once the track-info fields are filled: dialog 2 opens at the top of the new text.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the mode to the service and to the shown playlist, stores its name under REPEAT_MODE
     * in the preferences file named after SoundBoardActivity, and shows message in the reused
     * toast. Menu callers pass null, so only the indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences sp = getSharedPreferences("net.calsazo.Sourat_Al_Baqara.SoundBoardActivity", Context.MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes the preference synchronously on the calling thread.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog texts from the item and, for live streams, from the Shoutcast info. Artist,
     * album and year are cleared every time, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String eol;

        // info is compared by identity with the object ShoutcastInfo.empty() returns. Worked
        // example: item title Radio with song title Song gives Radio, a blank line, then Song; an
        // empty song title leaves just Radio.
        if (info != null && info != ShoutcastInfo.empty())
        {
            eol = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines joined with the platform line separator: online or offline status,
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when toHtml is non-null and differs from lastBadHtml; a null URI returns false,
     * and while lastBadHtml is null every non-null URI returns true.
     */
    private boolean isDifferentFromLastHtml(String toHtml)
    {
        return (toHtml != null && !toHtml.equals(lastBadHtml));
    }

    /**
     * First step of the set-as flow when write-settings access is not granted: it remembers the
     * request and explains it. The positive button opens the system write-settings screen for this
     * package with request code 50; onActivityResult then checks access again and resumes with
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsThenSet(int type, int itemIndex)
    {
        pendingPermissionType = type;
        pendingPermissionItem = itemIndex;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // User didn't accept the rationale, so forget the request
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                return;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The result arrives later in onActivityResult
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package URI opens the settings page for this app rather than
                                // a list of apps.
                                intent.setData(Uri.parse("package:net.calsazo.Sourat_Al_Baqara"));
                                Podcast31974.this.startActivityForResult(intent, 50);
                                return;
                            }

                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                return;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    /**
     * Stores the text before touching the view, so it is kept for saved state even when
     * R.id.track_title is not in the layout.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    // Moves the audio service over to the given playlist, keeping its current track if possible
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Called from the LOADED and EXPANDED broadcasts after the playlist field has been set to
        // loadedPlaylist, so the lists compared below are the service's list and the new one.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.verify();

                // When the service's list matches the shown one, no index lookup is done and only
                // the play state is copied over.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        // The active playlist is not the one we're editing, do not overwrite the service's active one
                        return;
                    }

                    // The service's index is trusted only if that slot of the loaded list holds
                    // the item the service is playing. Otherwise the playing item is looked up in
                    // the loaded list, first by item and then by URI. If every lookup gives -1,
                    // the loaded list keeps its own index because isValidIndex rejects -1.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // Worked example: the service plays index 3, but the reloaded list has a new
                    // episode at the top, so slot 3 holds a different item; indexOf finds the
                    // playing item at 4, and the loaded list's current index becomes 4.
                    if (trackIndex == -1 || !AudioItem.areEqual(loadedPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        // Can't find the same track by index, try the track object or its URI
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null)
                        {
                            trackIndex = loadedPlaylist.indexOf(currentTrack);

                            if (trackIndex == -1)
                            {
                                trackIndex = loadedPlaylist.indexOf(currentTrack.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(trackIndex))
                    {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The loaded list takes the service's play state so the rows show the same state
                // as before the reload.
                loadedPlaylist.playState = audioService.getPlayState();
            }

            // The service then works on the new instance; with an unrelated service list the
            // method returned earlier and the service was left untouched.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    private void playTrack(int trackIndex)
    {
        // Moves the shown list's current index first, then fetches the item through the adapter;
        // nothing is sent when the index gives no item or the service is not bound yet.
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = null;

        if (adapter != null)
        {
            track = adapter.getItem(trackIndex);
        }

        Intent startIntent;

        if (track != null && this.audioService != null)
        {
            // The service is given this playlist each time, replacing whatever list it held.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setResumePlayback(true);

            startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            startIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", trackIndex);

            // Saved progress for this URI becomes SEEK_TO so playback resumes there. Worked
            // example: getProgress returning 90000 adds SEEK_TO 90000 and 0 adds SEEK_TO 0, while
            // a negative value leaves the extra out.
            if (this.cacheService != null)
            {
                int seekMs = this.cacheService.getProgress(track.uri);

                if (seekMs >= 0)
                {
                    startIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.SEEK_TO", seekMs);
                }
            }

            // The service is started as well as bound, so it stays running after onStop unbinds
            // it.
            startService(startIntent);

            titleView = null;

            // Binds again when the connection was lost; serviceBinding keeps onStart from issuing
            // a second bind.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        // Refuses with a toast, in this order, when external storage is not mounted, when there is
        // no playlist or no item at the index, when the item is a live stream, and when a ringtone
        // (type 1) is asked for on a device without phone hardware; otherwise SetRingtoneService
        // receives the item, the playlist folder and the type.
        if (!Podcast31974.isExternalStorageMounted())
        {
            // ringtoneType must be 1, 2 or 4 here, since getRingtoneTypeName throws
            // IllegalArgumentException for any other value.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;

        if (this.playlist != null)
        {
            if (this.playlist.isValidIndex(trackIndex))
            {
                item = this.playlist.getItem(trackIndex);
            }
            else
            {
                item = null;
            }

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneHardware() && ringtoneType == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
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
    }

    /**
     * Maps ringtone type 1, 2 or 4 to its label string for toasts; for example, 4 gives the
     * alarm_sound text.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int labelId = 0;

        switch (ringtoneType)
        {
            case 1:
                labelId = R.string.ringtone;
                break;

            case 2:
                labelId = R.string.notification_sound;
                break;

            case 4:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    /**
     * Returns podcast_event.
     */
    private static String analyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager. A manual playlist
     * with this screen's name, playback order and repeat OFF is stored with the manager before the
     * EXPAND intent is sent. The result comes back as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING, and either one stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Podcast31974.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast31974_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Podcast31974/podcast_playlist_7";
        expander.source = Playlist.PlaylistSource.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "net.calsazo.Sourat_Al_Baqara.Podcast31974_Episode";

        Podcast31974_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast31974_track_files);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast31974_track_titles);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast31974_track_descriptions);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast31974_track_types);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", "Podcast31974_playlist.json");
        // The manager is asked to save the expanded list to the JSON file; the EXPANDED handler,
        // unlike the LOADED one, does not call savePlaylist.
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    private void setupTrackList()
    {
        // Installs or updates the adapter, restores the scroll position and then acts on a pending
        // autoplay; without a bound service the autoplay fields are left for onServiceConnected.
        if (trackList == null) return;

        if (trackList.getAdapter() == null)
        {
            // No adapter installed yet, install our adapter
            trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, this.cacheService, R.layout.podcast_list_row_podcast31974));
        }
        else
        {
            // There's an adapter, just update its data
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);

                // A null cache service is not passed on, so the adapter keeps its current cache
                // source.
                if (cacheService != null)
                {
                    adapter.setCacheSource(this.cacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            boolean isSamePlaylist;

            // Autoplay runs only when the service is stopped, or is paused on a different
            // playlist. Worked example: a service paused on this same playlist gives no playback,
            // yet autoPlayTrack is still reset, so the request is dropped; a service that is
            // playing any list also blocks it.
            if (autoPlayTrack >= 0)
            {
                // Only start the requested track if nothing else is playing from another playlist
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (pendingStartFirstTrack)
            {
                // Play the first track unless something else is playing from another playlist
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }

            // The first-track request is consumed whenever a playlist and the service both exist,
            // whether or not it played.
            pendingStartFirstTrack = false;
        }
    }

    private Playlist.ShuffleMode getPlaybackOrder()
    {
        // Order used when building or reloading a playlist and when the shuffle indicator is
        // pressed.
        Playlist.ShuffleMode sm;

        sm = Playlist.ShuffleMode.SEQUENTIAL;

        if (sm == null)
        {
            if (this.playlist != null)
            {
                sm = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                sm = this.audioService.getShuffleMode();
            }
            else
            {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return sm;
    }

    private void restoreListPosition()
    {
        // getPreferences uses a preferences file private to this activity class; listIndex
        // defaults to 0, the top of the list.
        SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);

        if (sp != null)
        {
            int listIndex = sp.getInt("listIndex", 0);

            if (trackListLayoutManager != null)
            {
                trackListLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void saveListPosition()
    {
        if (trackListLayoutManager != null)
        {
            // -1 means no row is fully visible; it is stored as 0 so restoreListPosition scrolls
            // to the top.
            int index = trackListLayoutManager.findFirstCompletelyVisibleItemPosition();
            SharedPreferences.Editor editor;

            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

            if (prefs == null) return;

            editor = prefs.edit();

            if (editor != null)
            {
                editor.putInt("listIndex", index);

                // The play state name and current index are stored alongside the position;
                // restoreListPosition reads only listIndex.
                if (this.playlist != null)
                {
                    editor.putString("playerState", this.playlist.playState.name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean isPlaylistActive()
    {
        // True only when the service is bound and holds the same playlist; prev, next and the
        // audio broadcasts use it to decide whether the service or the local list is meant.
        if (this.audioService == null) return false;
        if (this.playlist == null) return false;

        return this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Write-settings access needs a runtime check only from API 23; before that true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private boolean hasPhoneHardware()
    {
        // A null TelephonyManager counts as phone hardware; only PHONE_TYPE_NONE returns false.
        TelephonyManager phoneService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED passes; a read-only mount or absent storage fails.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void startRefreshSpinner()
    {
        // With the action item present, its view is expanded now and the deferred flag cleared;
        // otherwise onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerActive = false;
        }
        else
        {
            // Start it once the menu item is available
            refreshSpinnerActive = true;
        }
    }

    private void stopRefreshSpinner()
    {
        // Collapses the view when the item exists and drops the deferred request in every case.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinnerActive = false;
    }

    private void savePlaylist()
    {
        // this.playlist is stored with the manager before the SAVE intent for the JSON file is
        // started; the PLAYLIST_SAVED reply needs no action here.
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Podcast31974.PlaylistManager.action.SAVE", null, this, Podcast31974_PlaylistManager.class);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", "Podcast31974_playlist.json");
        Podcast31974_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(final int trackIndex)
    {
        // Negative indexes are ignored.
        if (trackIndex < 0) return;

        // Opens the episode screen for this index. CLEAR_TOP brings back an episode screen already
        // in the task instead of stacking another; the playlist is stored with the manager first,
        // and the start goes through AdHelper.showInterstitial with an IntentLauncher.
        Intent intent = new Intent(this, Podcast31974_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        Podcast31974_PlaylistManager.setLoadedPlaylist(this.playlist);

        AdHelper.showInterstitial(this, new IntentLauncher(this, intent));
    }

    // CONTEXT MENU

    @Override
    public final void populateContextMenu(final ContextMenu menu, final int trackIndex)
    {
        // An invalid index leaves the menu empty, without even the share entry.
        if (this.playlist == null || !this.playlist.isValidIndex(trackIndex))
        {
            // An invalid track was selected
            return;
        }

        AudioItem item = this.playlist.getItem(trackIndex);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Each entry's group id is the action handled in onContextItemSelected and its item id is
        // the track index. Without a bound cache service only the share entry can be added.
        if (this.cacheService != null)
        {
            boolean isCurrentTrack = true;

            // Remote items that are not downloaded get download and stream choices driven by the
            // cache status; other items get play, pause, stop, rewind and delete driven by the
            // playlist's own play state.
            if (item != null && item.isRemote() && !item.isLocal() && !this.cacheService.isDownloaded(item.uri))
            {
                if (Podcast31974.showDownloadActions)
                {
                    boolean canDownload = false;

                    if (this.cacheService != null)
                    {
                        CacheItem.CacheStatus cacheItemStatus = this.cacheService.getStatus(item.uri);

                        // Download is offered unless the item is QUEUED, DOWNLOADING, DOWNLOADED
                        // or PLAYING, and download-and-play is also hidden while STREAMING. Worked
                        // example: status NONE gives both entries; STREAMING gives only Download.
                        canDownload = cacheItemStatus != CacheItem.CacheStatus.QUEUED &&
                                cacheItemStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                cacheItemStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                cacheItemStatus != CacheItem.CacheStatus.PLAYING;
                    }

                    if (canDownload)
                    {
                        if (this.cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING)
                        {
                            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }

                boolean canCancel = this.cacheService != null && this.cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;

                if (canCancel)
                {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;

                if (this.cacheService != null)
                {
                    CacheItem.CacheStatus status = this.cacheService.getStatus(item.uri);

                    // Stream is offered unless the item is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING.
                    canStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                }

                if (canStream)
                {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                }

                // The item is current only when the service holds this playlist and the index is
                // its current one, so isCurrentTrack being true also means audioService is
                // non-null for the calls below.
                if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrent(trackIndex))
                {
                    isCurrentTrack = false;
                }

                if (isCurrentTrack && this.audioService.isPlaying())
                {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }

                // Stop appears while the current track plays or is paused, with Rewind when the
                // service position is past 0; a track that is not current gets Rewind when the
                // cache holds saved progress for it.
                if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused()))
                {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);

                    if (this.audioService != null && this.audioService.getPosition() > 0)
                    {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (this.cacheService.getProgress(item.uri) > 0)
                {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                if (!(this.audioService != null && this.playlist.isSameAs(this.audioService.getPlaylist())) || !this.playlist.isCurrent(trackIndex))
                {
                    isCurrentTrack = false;
                }

                // This branch reads the play state stored on the playlist rather than asking the
                // service.
                AudioService.PlayState playState = this.playlist.playState;

                // Play is offered unless this is the current track and it is Playing; Pause
                // appears while it plays or prepares, and Stop unless it is Stopped.
                if (!isCurrentTrack || playState != AudioService.PlayState.Playing)
                {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack)
                {
                    if (playState == AudioService.PlayState.Playing || playState == AudioService.PlayState.Preparing)
                    {
                        menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }

                    if (playState != AudioService.PlayState.Stopped)
                    {
                        menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    }

                    if (this.audioService != null && this.audioService.getPosition() > 0)
                    {
                        menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (this.cacheService.getProgress(item.uri) > 0)
                {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only for items the cache reports as downloaded.
                if (item != null && this.cacheService.isDownloaded(item.uri))
                {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (canShare)
        {
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // ACTIVITY LIFECYCLE
    //
    ///////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Screen title reported to analytics.
        return getString(R.string.Podcast31974_activity_title);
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
        // Parent screen class names come from the activity_000_classes array.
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
        // Uses the shared static checker with the material theme name.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. The
        // result code is not consulted; access is read back with canWriteSettings, and when it is
        // granted the pending request moves on to the storage permission step.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionItem != -1)
                {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            }
            else
            {
                pendingPermissionType = -1;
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
    public void onClick(final View view)
    {
    	if (view == null) return;

    	int id = view.getId();

        // Play hands the playlist to the service and starts it at the playlist's current index, or
        // at 0 without a playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                svcIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                svcIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 2);

                startService(svcIntent);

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
            // When the service plays this playlist it changes tracks itself; otherwise only the
            // local current index moves and the rows are redrawn, so a later Play starts from the
            // new index.
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode;

            // The indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
            // each new mode; without a playlist the cycle starts from OFF.
            mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode)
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

    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled = true;

        // The item id carries the track index set in populateContextMenu and the group id carries
        // the action; an item id of -1 goes straight to the base class.
        int audioIndex = item.getItemId();

        if (audioIndex != -1)
        {
            Intent intent = null;

            switch (item.getGroupId())
            {
                // Track info: the item is recorded and the progress dialog shown; onPrepareDialog
                // for dialog 3 starts the fetch itself.
                case 6:
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(audioIndex);

                        if (audioItem != null)
                        {
                            gettingTrackInfo = audioItem;

                            showDialog(3);
                        }
                    }

                    break;
                }

                // Set-as actions for ringtone (1), notification (2) and alarm (3): when
                // write-settings access is not held it is requested first, and
                // setRingtoneWithPermission then handles the storage permission.
                case 1:
                {
                    if (this.canSetRingtone)
                    {
                        if (this.canWriteSettings())
                        {
                            this.setRingtoneWithPermission(1, audioIndex);
                        }
                        else
                        {
                            // No permission to write settings, request it and then set the ringtone
                            this.requestWriteSettingsThenSet(1, audioIndex);
                        }
                    }

                    break;
                }

                case 2:
                {
                    if (this.canSetNotification)
                    {
                        if (this.canWriteSettings())
                        {
                            this.setRingtoneWithPermission(2, audioIndex);
                        }
                        else
                        {
                            this.requestWriteSettingsThenSet(2, audioIndex);
                        }
                    }

                    break;
                }

                case 3:
                {
                    if (this.canSetAlarm)
                    {
                        if (this.canWriteSettings())
                        {
                            this.setRingtoneWithPermission(3, audioIndex);
                        }
                        else
                        {
                            this.requestWriteSettingsThenSet(3, audioIndex);
                        }
                    }

                    break;
                }

                // Share sends describeTrack's text as plain text; the app-name text is used when
                // that text is empty.
                case 4:
                {
                    String message;

                    if (this.canShare)
                    {
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(audioIndex);

                            if (audioItem != null)
                            {
                                message = describeTrack(audioItem);

                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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

                // Download and play works only for remote, non-live items. The play PendingIntent
                // goes along with the download, either straight to the bound cache service or
                // inside a DOWNLOAD intent that also starts the service when it is not bound.
                case 11:
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(audioIndex);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            int requestCode = IdGenerator.nextId();

                            PendingIntent playIntent = buildServicePendingIntent(this, this.playlist, audioIndex, audioItem.title, requestCode);

                            if (playIntent != null)
                            {
                                if (this.cacheService != null)
                                {
                                    this.cacheService.downloadFile(audioItem.uri, false, true, playIntent);
                                }
                                else
                                {
                                    Intent dlIntent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    dlIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", audioItem.uri);
                                    dlIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY", true);
                                    dlIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY_INTENT", playIntent);

                                    startService(dlIntent);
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
                }

                // Download only: the same item checks, with autoplay off.
                case 12:
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(audioIndex);

                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            if (this.cacheService == null)
                            {
                                Intent dlIntent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                dlIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", audioItem.uri);
                                dlIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY", false);

                                startService(dlIntent);
                            }
                            else
                            {
                                this.cacheService.download(audioItem.uri, false);
                            }
                        }
                    }

                    break;
                }

                // Cancel acts only through the bound cache service.
                case 13:
                {
                    if (this.playlist != null && this.cacheService != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(audioIndex);
                        if (audioItem != null)
                        {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Stream and Play both go through playTrack, which resumes from saved cache
                // progress.
                case 14:
                case 15:
                {
                    playTrack(audioIndex);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and Stop act only when the item is the current track of the playlist the
                // service holds.
                case 16:
                {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(audioIndex))
                    {
                        this.audioService.playerType = 2;
                        this.audioService.setResumePlayback(true);

                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17:
                {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(audioIndex))
                    {
                        this.audioService.playerType = 2;
                        this.audioService.setResumePlayback(true);

                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Rewind: for the current track the service seeks to 0 and the saved progress is
                // zeroed; for any other track only the saved progress is zeroed, so its next
                // playTrack sends SEEK_TO 0. The rows are redrawn only when something was reset.
                case 18:
                {
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean rewound = false;

                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(audioIndex))
                        {
                            this.audioService.playerType = 2;
                            this.audioService.setResumePlayback(true);
                            this.audioService.seekTo(0);

                            if (this.cacheService != null)
                            {
                                this.cacheService.setProgress(this.playlist.getUri(audioIndex), 0);
                            }

                            rewound = true;
                        }
                        else if (this.cacheService != null)
                        {
                            this.cacheService.setProgress(this.playlist.getUri(audioIndex), 0);
                            rewound = true;
                        }

                        if (rewound)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Delete goes to the bound cache service, or as a DELETE intent when the service
                // is not bound.
                case 19:
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(audioIndex);
                        if (audioItem != null)
                        {
                            if (this.cacheService == null)
                            {
                                intent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                            else
                            {
                                this.cacheService.deleteFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the list, restores dialog and menu state from the bundle, reads the autoplay request
     * on a fresh start, then obtains the playlist: by asking the manager to load it when it is
     * expandable, by building it from resources otherwise, or by waiting when the manager is
     * already loading. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast31974_activity_title);

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Declares that changes to the adapter's contents do not change the RecyclerView's own
        // size.
        trackList.setHasFixedSize(true);

        trackListLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackListLayoutManager);

        if (themeId == -1)
        {
            themeId = AppInfo.getThemeId(this);
        }

        Intent intent;

        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a fetch was running, so the dialog counts as in use, and
            // onPrepareDialog for dialog 3 starts the fetch again when the restored dialog is
            // shown.
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved text to the title view.
            if (statusText != null) setStatusText(statusText);

            refreshSpinnerActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation does not play the track
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingStartFirstTrack = false;

        // When the manager reports that it is already loading, its broadcast delivers the playlist
        // and no second load is started.
        if (!Podcast31974_PlaylistManager.isLoading(this))
        {
            // Don't load the playlist if someone else is already loading it.
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast31974_track_types, R.array.Podcast31974_track_files);

            if (playlistIsExpandable)
            {
                needRefreshAction = true;

                // The maximum age is one day. While the track-info dialog is being restored, 0
                // is passed instead.
                refreshPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays;
                // setupTrackList runs before the service is bound, so any autoplay waits for
                // onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Podcast31974/podcast_playlist_7";

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Podcast31974_track_files, R.array.Podcast31974_track_titles, R.array.Podcast31974_track_descriptions, R.array.Podcast31974_track_types);

                resourceExpander.source = Playlist.PlaylistSource.MANUAL;
                resourceExpander.shuffleMode = getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.detailActivityClassName = "net.calsazo.Sourat_Al_Baqara.Podcast31974_Episode";

                playlist = resourceExpander.build();

                setupTrackList();
            }
        }
        else
        {
            // On a fresh start the expandable flags are recomputed; after recreation they came
            // from the bundle.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast31974_track_types, R.array.Podcast31974_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Podcast31974_PlaylistManager.isExpanding(this))
            {
                // Expanding, but someone else started it
                startRefreshSpinner();
            }
        }

        // The hardware volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Cache display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;

        switch (dialogId)
        {
            case 2:
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState;
                // the OK button and cancel both clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, clears the request and removes
                // the dialog, so a later showDialog(3) creates a fresh one; nothing happens when
                // no task is pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (Podcast31974.this.pendingTask != null)
                        {
                            Podcast31974.this.pendingTask.cancel(true);
                            Podcast31974.this.pendingTask = null;
                            Podcast31974.this.gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When hasShareMenu is set the share action is shown on the toolbar with its icon;
        // otherwise it is removed.
        if (hasShareMenu)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; a spinner requested before
        // this point starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinnerActive)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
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
        // Cancels any running fetch and drops the request and the service reference; unbinding is
        // done in onStop.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = true;

        Intent intent;

        switch (item.getItemId())
        {
            // Opens the episode screen for the current track only when the service holds this
            // playlist and it has a current index; otherwise a toast says there is none. The same
            // test sets the item's visibility in onPrepareOptionsMenu.
            case R.id.goto_current_track:
                boolean done = false;

                if (playlist != null && audioService != null)
                {
                    boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());

                    int trackIndex = playlist.getCurrentIndex();

                    if (sameAsService && trackIndex != -1)
                    {
                        intent = new Intent(this, Podcast31974_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast31974_PlaylistManager.setLoadedPlaylist(this.playlist);

                        startActivity(intent);

                        done = true;
                    }
                }

                if (!done)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);
                break;

            // Refresh saves the scroll position, then asks the manager to expand the resource
            // arrays again instead of loading the saved file.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // The menu's repeat items set the mode without a toast; with no playlist they fall
            // through to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.share:
            	String title = "";
                String nowPlaying;
                AudioItem audioItem;

            	// Share prefers the service's now-playing text, skipped when empty or equal to the
            	// no_track string, followed by the current item's URI. Without a service track it
            	// describes the playlist's current item, and if neither gives text the app name is
            	// used. Worked example: now-playing Song with URI x gives listening_to(Song), a
            	// space, then x.
            	if (audioService != null && audioService.hasTrack())
            	{
            		nowPlaying = audioService.getNowPlayingText();

            		if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
            		{
            			title = getString(R.string.listening_to, nowPlaying);
            		}

            		audioItem = audioService.getCurrentItem();

            		if (audioItem != null)
            		{
            			if (title.length() > 0)
            			{
            				title += " ";
            			}

            			title += audioItem.uri;
            		}
            	}
            	else if (playlist != null)
            	{
            		if (playlist.getCurrentIndex() != -1)
            		{
                		 audioItem = playlist.getCurrentItem();
                		 title = describeTrack(audioItem);
            		}
            	}

            	if (title.length() == 0)
            	{
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
            	}

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause, so it is kept however the screen is left.
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        // Dialog 2 fills each section from the trackInfo fields, hiding its heading, divider and
        // text when the string is empty. Dialog 3 starts the fetch for gettingTrackInfo.
        // onPrepareDialog runs on every showDialog, including a restored one, so each showing
        // begins a new fetch.
        if (dialogId == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Podcast31974.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == 3)
        {
            final AudioItem track = gettingTrackInfo;

            if (track != null)
            {
                // Live streams fetch Shoutcast info with HtmlFetchTask unless the URI equals
                // lastBadHtml, in which case the dialog opens at once with empty info.
                if (track.type.isLiveStream())
                {
                    if (isDifferentFromLastHtml(track.uri))
                    {
                        gettingTrackInfo = track;

                        HtmlFetchTask htmlTask = new HtmlFetchTask(new ShoutcastInfoReadyCallback(this, track));

                        pendingTask = htmlTask;
                        htmlTask.execute(new String[]{track.uri});
                        return;
                    }

                    showTrackInfoDialog(track, ShoutcastInfo.empty());
                    return;
                }

                // Other items: assets are read by AssetInfoTask from an asset file descriptor and
                // anything else by StreamInfoTask from the URI; both report to a
                // TrackInfoReadyCallback.
                gettingTrackInfo = track;

                TrackInfoCallback listener = new TrackInfoReadyCallback(this, track);

                if (track.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);

                    pendingTask = assetTask;

                    try
                    {
                        String uri = track.uri;
                        // A restored screen has no playlist until its load ends.
                        String folder = playlist != null ? playlist.folder : null;
                        // Worked example: folder audio and URI ep1.mp3 give audio/ep1.mp3; a null
                        // or empty folder leaves ep1.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the request is cleared and
                        // ShowTrackInfoRunnable is posted instead of a fetch.
                        e.printStackTrace();

                        pendingTask = null;
                        gettingTrackInfo = null;

                        if (handler != null)
                        {
                            handler.post(new ShowTrackInfoRunnable(this, track));
                        }
                        return;
                    }
                }

                StreamInfoTask streamTask = new StreamInfoTask(listener);

                pendingTask = streamTask;
                streamTask.execute(new String[]{track.uri});
                return;
            }

            // With no item to fetch, the progress dialog is removed right away and a toast says so.
            // The removal is posted so it happens after this callback returns.
            if (handler != null)
            {
                handler.post(new UnableToGetTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        // Shown only when the service holds this playlist and that playlist has a current index.
        MenuItem current = menu.findItem(R.id.goto_current_track);

        if (current != null)
        {
            boolean visible = false;

            if (playlist != null && audioService != null)
            {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());

                int trackIndex = playlist.getCurrentIndex();

                if (sameAsService && trackIndex != -1)
                {
                    visible = true;
                }
            }

            current.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the set-as types from setRingtoneWithPermission and map to
        // ringtone types 1, 2 and 4. A denial does nothing, and the pending request is cleared in
        // every case, including codes handled by the base class.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission granted - now retry the operation
                    setAsRingtone(pendingPermissionItem, 1);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, 2);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingPermissionItem, 4);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists reload, and the ad helper is reset first. An EXPANDED status
        // expands again, a SAVED status asks for a load with a one-day maximum age, and other
        // statuses do nothing.
        if (playlistIsExpandable)
        {
            AdHelper.reset();

            PlaylistStatus status = Podcast31974_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                refreshPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // This happens right before onDestroy() when rotating
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle state)
    {
        super.onSaveInstanceState(state);

        // These keys must match the ones read in onCreate. The item is stored only while a fetch
        // is running, and its presence is what makes onCreate treat the dialog as in use.
        if (gettingTrackInfo != null)
        {
            state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no value is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollViewObject = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewObject != null)
            {
                trackInfoScrollY = scrollViewObject.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);

        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);

        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshSpinnerActive);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The play mode is reread on every start, so a change made in PodcastPreferences applies
        // on return.
        playerType = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, with BIND_AUTO_CREATE; the startService calls in
        // playTrack and onClick are what start it.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.audio.action.START", null, this, AudioService.class);

            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 2);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;

            // The cache service is started as well as bound, so it stays running after onStop
            // unbinds it; BIND_IMPORTANT asks the system to treat it as important to this client
            // while bound.
            Intent svcIntent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(svcIntent);

            bindService(svcIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null)
        {
            // An already bound cache service is pointed at its files again.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Podcast31974_cache.dat");
        }

        if (cacheReceiver == null)
        {
            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // through it within this process arrive.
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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.Podcast31974.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.Podcast31974.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop()
    {
        // Order matters here: the playlist is saved while it is still set, the adapter drops the
        // cache source before the cache service goes away, and requestSave gets the cache service
        // before the field is cleared.
        super.onStop();

        // Save the playlist whenever the window goes away
        if (playlistIsExpandable && !Podcast31974_PlaylistManager.isSaving(this))
        {
            // Runs only for expandable playlists, and not while the manager is already saving.
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Only the binding is released; a service started through startService keeps running.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();

        if (adapter != null)
        {
            adapter.setCacheSource(null);    // Fall back to playlist
        }

        // Runs whether or not the cache service is bound, so cacheService may be null here.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // Reports of -1 are ignored and the previous color stays.
        if (color != -1)
        {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // BROADCAST RECEIVERS
    //
    ///////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if (!"net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's replies. LOADED and EXPANDED both install the new playlist and
         * sync it into the service; only LOADED saves it back, and only EXPANDED stops the
         * spinner. NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING
         * stops the spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            Playlist.RepeatMode savedRepeatMode;
            Playlist.ShuffleMode savedOrder;

            String action = intent.getAction();

            if ("net.calsazo.Sourat_Al_Baqara.Podcast31974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean scheduleAutoPlay = false;
                Playlist loadedPlaylist;

                // Only if we aren't playing something else right now
                if (audioService != null)
                {
                    // Decided before the playlist field is replaced, so the check compares the
                    // service's list with the list shown until now; true when the service has no
                    // list or holds that list.
                    scheduleAutoPlay = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                savedRepeatMode = Playlist.RepeatMode.OFF;

                savedOrder = getPlaybackOrder();

                loadedPlaylist = Podcast31974_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Every loaded list starts with repeat OFF and the current playback order.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedOrder;

                    // Switch over to the latest playlist, if necessary
                    syncServicePlaylist(playlist);

                    setupTrackList();

                    savePlaylist();

                    if (scheduleAutoPlay)
                    {
                        // scheduleAutoPlay can be true only with a non-null audioService, since it
                        // is set only inside that check.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.Podcast31974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be loaded, so the list is built from resources through the
                // manager.
                expandPlaylist();
            }
            else if ("net.calsazo.Sourat_Al_Baqara.Podcast31974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean scheduleAutoPlay = false;
                Playlist loadedPlaylist;

                // Only if we aren't playing something else right now
                if (audioService != null)
                {
                    scheduleAutoPlay = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                savedRepeatMode = Playlist.RepeatMode.OFF;

                savedOrder = getPlaybackOrder();

                loadedPlaylist = Podcast31974_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedOrder;

                    // Switch over to the latest playlist, if necessary
                    syncServicePlaylist(playlist);

                    setupTrackList();

                    if (scheduleAutoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshSpinner();
            }
            else if ("net.calsazo.Sourat_Al_Baqara.Podcast31974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("net.calsazo.Sourat_Al_Baqara.Podcast31974.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.STATUS");
                PlaylistStatus status;

                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Status changes redraw the rows, a deletion of a track in this playlist shows a toast, a
         * LOADED broadcast for either cache file starts a new sync and redraws, and an error with
         * a message is shown as a toast.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            String uri;

            if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.DOWNLOADED".equals(action) || "net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                uri = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOf(uri);
                    }
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.DELETED".equals(action))
            {
                uri = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (playlist != null && playlist.indexOf(uri) != -1)
                    {
                        Toast.makeText(Podcast31974.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.FILENAME");

                if (fileName != null)
                {
                    // Only the two file names this screen selects and merges trigger a sync.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast31974_cache.dat"))
                    {
                        // Cache loaded, force a sync
                        Podcast31974.this.cacheTask = new CacheSyncTask();
                        if (cacheTask != null)
                        {
                            Podcast31974.this.cacheTask.execute();
                        }

                        RecyclerView.Adapter adapter = trackList.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Nothing to do
            }
            else if ("net.calsazo.Sourat_Al_Baqara.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast31974.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * State changes redraw the rows, position updates move the seek bar and time label, and
         * errors become the status text; the other actions change nothing.
         */
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            // Only react to broadcasts about the playlist shown here
            if (isPlaylistActive() == false) return;

            if ("net.calsazo.Sourat_Al_Baqara.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.STATE");
                intent.getIntExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = Podcast31974.this.trackList.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekMs;

                if (Podcast31974.this.seekBar != null)
                {
                    // An absent extra reads as 0, so the bar and label go to the start of the
                    // track.
                    seekMs = intent.getIntExtra("net.calsazo.Sourat_Al_Baqara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekMs);
                    setCurrentTimeText(TimeFormatter.format(seekMs));
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("net.calsazo.Sourat_Al_Baqara.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("net.calsazo.Sourat_Al_Baqara.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setStatusText(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, String, Object>
    {
        public CacheSyncTask()
        {
        }

        /**
         * Runs off the main thread and returns whether any cache entry changed. With the audio
         * service it also aligns playing states and starts queued downloads; without it only the
         * file checks run.
         */
        @Override
        protected Object doInBackground(final Object... data)
        {
            // onStop and onDestroy clear the service fields on the main thread; this pass keeps
            // the services it started with.
            final AudioCacheService cacheService = Podcast31974.this.cacheService;
            final AudioService audioService = Podcast31974.this.audioService;
            int count = 0;
            boolean changed = false;
            boolean connected;
            boolean isAutoDownloadAllowed = false;
            boolean playingThisPlaylist = false;
            String uri;
            int i;
            AudioItem item;
            AudioItem playing;
            boolean current;
            CacheItem cacheItem;
            CacheItem.CacheStatus status;
            String path;
            File file;

            // With no playlist or cache service nothing is checked and false is returned, so
            // onPostExecute leaves the list alone.
            if (playlist != null && cacheService != null)
            {
                // Network state is read once for the whole pass.
                connected = NetworkChecker.isConnected();
                isAutoDownloadAllowed = NetworkChecker.isDownloadAllowed();

                if (audioService != null)
                {
                    playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (playingThisPlaylist)
                    {
                        playing = audioService.getCurrentItem();
                    }
                    else
                    {
                        // Which item stands in here does not change the outcome, since every use
                        // of current below is paired with playingThisPlaylist.
                        playing = AudioItem.empty();
                    }

                    count = playlist.size();
                    changed = false;

                    // The loop stops early once the task is cancelled; the result then covers only
                    // the items already checked.
                    for (i = 0; i < count && !isCancelled(); i++)
                    {
                        item = playlist.getItem(i);

                        if (item == null) continue;

                        uri = item.uri;

                        current = item.matches(playing);

                        if (cacheService.isAvailable(uri))
                        {
                            cacheItem = cacheService.getItem(uri);

                            // A saved entry whose file is not confirmed present is marked unsaved.
                            if (cacheItem.saved)
                            {
                                boolean exists = false;

                                if (connected)
                                {
                                    if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        path = cacheService.getFilePath(cacheItem.fileName);

                                        file = new File(path);

                                        if (file.exists())
                                        {
                                            exists = true;
                                        }
                                    }
                                }

                                if (!exists)
                                {
                                    cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // An unsaved DOWNLOADED entry is marked saved when its file is
                                // confirmed and reset to NONE otherwise; either way it counts as a
                                // change.
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean exists = false;

                                    if (connected)
                                    {
                                        if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            path = cacheService.getFilePath(cacheItem.fileName);

                                            file = new File(path);

                                            if (file.exists())
                                            {
                                                exists = true;
                                            }
                                        }
                                    }

                                    if (exists)
                                    {
                                        cacheService.setSaved(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            status = cacheItem.status;

                            // QUEUED remote items that are not live streams are downloaded when
                            // NetworkChecker allows it.
                            if (isAutoDownloadAllowed && (status == CacheItem.CacheStatus.QUEUED))
                            {
                                if (item.isRemote())
                                {
                                    if (!item.type.isLiveStream())
                                    {
                                        cacheService.download(uri, false);
                                    }
                                }
                            }
                            else
                            {
                                // A PLAYING or STREAMING mark on an item the service is not
                                // playing from this list becomes STOPPED.
                                if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                {
                                    if (!playingThisPlaylist || !current)
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }

                        // The current item takes its status from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state it is left as is
                        // and no change is counted. Worked example: item 2 is current and the
                        // service plays a downloaded file, so isStreaming is false and item 2
                        // becomes PLAYING.
                        if (playingThisPlaylist && current)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                }
                                else
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                            }
                            else if (audioService.isPaused())
                            {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                            }
                            else
                            {
                                continue;
                            }

                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without an audio service only the saved-file checks run; queued downloads
                    // and play states are not touched in this pass.
                    count = playlist.size();
                    changed = false;

                    for (i = 0; i < count && !isCancelled(); i++) {
                        item = playlist.getItem(i);

                        if (item == null) continue;

                        uri = item.uri;

                        if (cacheService.isAvailable(uri))
                        {
                            cacheItem = cacheService.getItem(uri);

                            if (cacheItem.saved)
                            {
                                boolean exists = false;

                                if (connected)
                                {
                                    if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        path = cacheService.getFilePath(cacheItem.fileName);

                                        file = new File(path);

                                        if (file.exists())
                                        {
                                            exists = true;
                                        }
                                    }
                                }

                                if (!exists)
                                {
                                    cacheService.setSaved(uri, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    boolean exists = false;

                                    if (connected)
                                    {
                                        if (cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        {
                                            path = cacheService.getFilePath(cacheItem.fileName);

                                            file = new File(path);

                                            if (file.exists())
                                            {
                                                exists = true;
                                            }
                                        }
                                    }

                                    if (exists)
                                    {
                                        cacheService.setSaved(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                // NO CACHE!
            }

            // The flag is boxed to a Boolean here and unboxed in onPostExecute.
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(final Object output)
        {
            boolean changed = (Boolean) output;

            // A cancelled task or an unchanged cache leaves the list as it is; otherwise every row
            // is redrawn.
            if (!isCancelled() && changed)
            {
                if (trackList != null)
                {
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
