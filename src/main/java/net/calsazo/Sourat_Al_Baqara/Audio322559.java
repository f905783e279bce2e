/*
 * Runs an audio player screen. It builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and hands playback to a bound AudioService by sending start-service intents that
 * carry action strings and a track index. Service state comes back through local broadcasts and
 * the ServiceConnection callbacks, which refresh the seek bar, time labels, title and play/pause
 * buttons. A per-track context menu can set ringtone, notification or alarm sounds after storage
 * and write-settings permission steps, share text, open a track info dialog filled by background
 * metadata tasks, and drive downloads through AudioCacheService. Shuffle and repeat modes live in
 * shared preferences and are copied into both this screen's playlist and the service's playlist,
 * while expandable playlists are loaded, expanded and saved by a separate playlist manager service
 * whose results arrive through a receiver registered in onStart and removed in onStop.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The list adapter is given this activity three times in updateListAdapter, once for each listener
 * role it fills: item clicks, context menu building, and playlist actions.
 */
public class Audio322559 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
        PlaylistAdapter.ItemActionListener, PlaylistAdapter.ExpandListener {
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the "material"
     * theme is in use to decide if parent navigation is offered.
     */
    private static ThemeChecker themeChecker = new ThemeChecker() ;
    private static boolean firstLaunch = true ;
    protected RecyclerView recyclerView ;
    protected LinearLayoutManager layoutManager ;
    /**
     * True while the track info dialog (id 2) is on screen. Its OK button and its cancel listener
     * clear it, it is saved and restored across recreation, and onPrepareDialog fills the dialog
     * only while it is set.
     */
    boolean showingTrackInfo ;
    /**
     * The trackInfo strings hold the text of the track info dialog. showTrackInfo fills title,
     * shoutcast and description and blanks artist, album and year; any field left null or empty
     * hides its heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle ;
    String trackInfoAlbum ;
    String trackInfoArtist ;
    String trackInfoYear ;
    String trackInfoShoutcast ;
    String trackInfoDescription ;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). The context menu sets it
     * before showDialog(3), onSaveInstanceState stores it as a parcelable so a recreated screen
     * can restart the fetch, and it is nulled when results arrive or the fetch is cancelled.
     */
    AudioItem pendingTrackItem ;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * stop it with cancel(true).
     */
    TrackInfoTask metadataTask ;
    /**
     * Compared by isNewHtml: a live stream whose URL equals this value skips the HTML fetch and
     * shows empty stream info. volatile makes a write from any thread visible to the main-thread
     * reads in isNewHtml.
     */
    volatile String lastBadHtml ;
    /**
     * pendingTrackIndex holds the list position of the track.
     * checkPermissionAndSetSound and requestWriteSettingsAndSet store the position there, and the
     * permission callbacks pass it to startSetRingtone as the position. -1 means nothing is
     * pending.
     */
    private int pendingRequestCode = -1 ;
    /**
     * The two pending fields are set together and reset to -1 together on a decline, a cancel, a
     * permission result or a direct set, so onActivityResult can tell from them whether a request
     * is still open.
     */
    private int pendingTrackIndex = -1 ;
    private TextView currentTimeView, totalTimeView, trackTitleView ;
    private ImageButton playButton, pauseButton ;
    private SeekBar progressBar ;
    private Playlist playlist ;
    /**
     * Starts as STREAM and is replaced on each onStart by the mode read from PodcastPreferences.
     */
    private PlayerMode playerMode = PlayerMode.STREAM ;
    /**
     * Reused by showToast, which changes the text of this one toast and shows it again rather than
     * making a new toast for each message.
     */
    private Toast toast = null ;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted onto the music controls
     * background.
     */
    private int toolbarColor ;
    /**
     * Default until applyThemeColors runs. Play, pause, prev, next, the title and both time labels
     * take this color, and it also marks an active shuffle or repeat indicator.
     */
    private int accentColor = 0xDFFFFFFF ;
    /**
     * Tint for inactive shuffle and repeat indicators. applyThemeColors sets it equal to
     * accentColor and then, if a toolbar theme attribute resolves, replaces it with that theme's
     * inactive color for the accent.
     */
    private int iconColor = 0xDFFFFFFF ;
    private AudioService audioService ;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, which avoids a second bind while one is
     * pending, and onStop unbinds if either is set and clears both.
     */
    private boolean serviceBound = false ;
    private boolean serviceBinding = false ;
    /**
     * Feature switches for the track context menu: populateContextMenu adds an entry and
     * onContextItemSelected acts on it only while its flag is true. showShareAction decides
     * whether the toolbar share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true,
            shareEnabled = true, showShareAction = true ;
    /**
     * Flipped on every blink tick; it holds the visibility the next tick will apply to the
     * current-time label.
     */
    private boolean timeVisible = false ;
    /**
     * A no-argument Handler attaches to the looper of the thread that constructs it, which for an
     * activity is the main thread, so runnables posted from showTrackInfo and onPrepareDialog
     * touch views on that thread.
     */
    private final Handler handler = new Handler() ;
    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1 ;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of the
     * service connection or updateListAdapter reaches it first with both playlist and service
     * present handles it and resets it to -1, so the track is started at most once.
     */
    private int autoPlayTrack = -1 ;
    /**
     * When set, track 0 is started once the service and playlist are both ready; onCreate sets it
     * false, and the code that handles it clears it again.
     */
    private boolean startPlaybackOnLoad ;
    /**
     * True when the track list must be expanded by the playlist manager rather than built directly
     * from resources. Saved in state, and it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable ;
    /**
     * Refresh action from the options menu; null before the menu is built or when the menu has no
     * refresh item. showRefreshProgress defers through refreshInProgress while it is null.
     */
    private MenuItem refreshMenuItem ;
    /**
     * needsRefresh keeps the refresh action in the menu; refreshInProgress records that the
     * spinner should be shown as soon as the refresh item exists. Both are saved across
     * recreation.
     */
    private boolean needsRefresh, refreshInProgress ;
    private LocalBroadcastManager localBroadcastManager ;
    private AudioServiceReceiver audioServiceReceiver ;
    private SetRingtoneReceiver setRingtoneReceiver ;
    private PlaylistManagerReceiver playlistManagerReceiver ;
    /**
     * True from onRetainCustomNonConfigurationInstance, which the support library calls during a
     * configuration change, until the next onPause.
     */
    private boolean retainingInstance ;
    /**
     * Cache service reference and its bound flag, set by cacheServiceConnection. Context menu
     * actions call it directly when it is set and fall back to start-service intents when it is
     * null.
     */
    private AudioCacheService audioCacheService ;
    private boolean cacheServiceBound ;
    private CacheSource cacheState ;
    /**
     * Cancelled and dropped in onStop so its background walk over the playlist ends when the
     * screen leaves view.
     */
    private CacheSyncTask cacheSyncTask ;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills
     * its children and onSaveInstanceState reads its scroll view's offset.
     */
    private View trackInfoView ;
    /**
     * Vertical offset of the dialog's scroll view, restored after rotation and applied in a posted
     * scrollTo once the description is set.
     */
    int trackInfoScrollY ;
    /**
     * -1 until onCreate resolves it through AppInfo; passed to AppInfo.getAppName for the fallback
     * share text.
     */
    int themeId = -1 ;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * state and compared with the no_track string to decide whether a new title may overwrite what
     * is shown.
     */
    private String statusText ;

    /**
     * A negative index is ignored, so a click that maps to no list position does nothing.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return ;
        }
        playTrack(index) ;
        getAnalyticsEventName() ;
        getActivityTitleForAnalytics() ;
    }

    /**
     * Every entry added here uses the track index as its item id and a group id to name the
     * action, and onContextItemSelected reads both back. The info entry (group 6) is added only
     * for a non-null item, and the ringtone entry only when ringtones are enabled and the device
     * reports a phone type.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return ;
        }
        AudioItem item = playlist.getItem(index) ;
        if (item != null) {
            menu.setHeaderTitle(item.title) ;
            int groupId = 6 ; // info
            menu.add(groupId, index, 0, R.string.audio_context_menu_track_info) ;
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title) ;
        }
        if (ringtoneEnabled && hasPhoneService()) {
            int groupId = 1 ; // ringtone
            menu.add(groupId, index, 0, R.string.audio_context_menu_ringtone) ;
        }
        if (notificationEnabled) {
            int groupId = 2 ; // notification sound
            menu.add(groupId, index, 0, R.string.audio_context_menu_notification_sound) ;
        }
        if (alarmEnabled) {
            int groupId = 3 ; // alarm sound
            menu.add(groupId, index, 0, R.string.audio_context_menu_alarm_sound) ;
        }
        if (shareEnabled) {
            int groupId = 4 ; // share
            menu.add(groupId, index, 0, R.string.audio_context_menu_share) ;
        }
    }

    /**
     * Builds the share text for one item. Example: title "A", artist "B", no album, year "2000"
     * gives "A (B, 2000)"; a remote item then gets a space and its URI appended. With no title the
     * URI alone is used, and a null item gives an empty description; in every case the result is
     * wrapped by the listening_to format string.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "" ;
        if (item != null) {
            String title = item.title ;
            if (title != null && title.length() > 0) {
                String artist = item.artist ;
                String album = item.album ;
                String year = item.year ;
                boolean haveArtist = (artist != null && artist.length() > 0) ;
                boolean haveAlbum = (album != null && album.length() > 0) ;
                boolean haveYear = (year != null && year.length() > 0) ;
                // Present parts are joined with ", " inside one pair of parentheses in artist,
                // album, year order; with none present the title stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    String extraInfo = title + " (" ;
                    if (haveArtist) {
                        extraInfo += artist ;
                        if (haveAlbum) extraInfo += ", " + album ;
                        if (haveYear) extraInfo += ", " + year ;
                    }
                    else if (haveAlbum) {
                        extraInfo += album ;
                        if (haveYear) extraInfo += ", " + year ;
                    }
                    else if (haveYear) {
                        extraInfo += year ;
                    }
                    extraInfo += ")" ;
                    title = extraInfo ;
                }
                description = title ;
                // Remote items carry their URI into the shared text so the recipient gets the
                // address; local items do not.
                if (item.isRemote()) {
                    if (description.length() > 0) description += " " ;
                    description += item.uri ;
                }
            }
            else {
                String url = item.uri ;
                if (url != null && url.length() > 0) {
                    description = item.uri ;
                }
            }
        }
        return this.getString(R.string.listening_to, description) ;
    }

    /**
     * On connect it takes the service from the binder's reference and reconciles playlists: an
     * empty service playlist receives this screen's list, and a matching one replaces this
     * screen's list so both sides use the same object. A different, non-empty playlist in the
     * service is left alone, but the auto-play steps below still run.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder ;
            audioService = (AudioService)sb.serviceReference.get() ;
            serviceBound = true ;
            refreshPlaybackUi() ;
            // When the service holds this playlist and is paused, the blink timer is stopped.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayState() == AudioService.PlayState.Paused) {
                    if (blinkTimer != null) blinkTimer.stop() ;
                }
            }
            if (playlist != null && audioService != null) {
                Playlist bgPlaylist = audioService.getPlaylist() ;
                if (bgPlaylist == null || bgPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist) ;
                    audioService.playerType = 0 ;
                    audioService.setResumePlayback(false) ;
                }
                else if (playlist.isSameAs(bgPlaylist)) {
                    // Adopting the service's object means later index, shuffle and play state
                    // changes made by either side are seen by the other, and the adapter is
                    // pointed at it so rows show the service's state.
                    playlist = bgPlaylist ;
                    audioService.playerType = 0 ;
                    audioService.setResumePlayback(false) ;
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter() ;
                    if (adapter != null) adapter.setPlaylist(bgPlaylist) ;
                }
                // A pending auto-play index wins over startPlaybackOnLoad; both flags are cleared
                // here so the start happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack) ;
                    autoPlayTrack = -1 ;
                    startPlaybackOnLoad = false ;
                }
                else if (startPlaybackOnLoad) {
                    playTrack(0) ;
                    startPlaybackOnLoad = false ;
                }
            }
            // Indicators are redrawn on every connect; the mode getters read preferences first and
            // fall back to the playlist, the service, or defaults.
            Playlist.ShuffleMode shuffleMode = getShuffleMode() ;
            updateShuffleIndicator(shuffleMode) ;
            Playlist.RepeatMode repeatMode = getRepeatMode() ;
            updateRepeatIndicator(repeatMode) ;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false ;
        }
    } ;

    /**
     * On each connect it selects the shared cache file and merges this screen's own cache file
     * into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder)binder ;
            audioCacheService = (AudioCacheService)sb.serviceReference.get() ;
            cacheServiceBound = true ;
            audioCacheService.selectFile("audio_cache.dat") ;
            audioCacheService.mergeAndDelete("Audio322559_cache.dat") ;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cached state is dropped with the connection.
            cacheServiceBound = false ;
            cacheState = null ;
        }
    } ;

    /**
     * Each tick flips the current-time label between visible and invisible, using timeVisible as
     * the next state; it does nothing before that label has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE) ;
                timeVisible = !timeVisible ;
            }
        }
    }) ;

    /**
     * Reposts itself every second while the service is playing, copying the service position into
     * the seek bar and current-time label; it ends by not reposting once playback stops or the bar
     * has been cleared in onStop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return ;
            }
            if (progressBar != null) {
                int seekPosition = audioService.getPosition() ;
                if (seekPosition != -1) {
                    progressBar.setProgress(seekPosition) ;
                    setCurrentTimeText(TimeFormatter.format(seekPosition)) ;
                }
                else {
                    progressBar.setProgress(seekPosition) ;
                    setCurrentTimeText("0:00") ;
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(this, 1000L) ;
                }
            }
        }
    } ;

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event" ;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name ;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound) ;
                break ;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound) ;
                break ;
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone) ;
                break ;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType) ;
        }
        return name ;
    }

    /**
     * Codes 1, 2 and 3 are mapped below to ringtone, notification and alarm and also serve as
     * permission request codes. If storage write permission is already granted the set starts at
     * once and the pending pair is cleared; otherwise it asks, showing a rationale dialog first
     * when the platform says so, and the set resumes in onRequestPermissionsResult from the stored
     * pair.
     */
    private void checkPermissionAndSetSound(int permissionCode, int position) {
        // Stored before any dialog or request, because the dialog listeners and result callbacks
        // run after this method has returned and read these fields rather than the arguments.
        pendingRequestCode = permissionCode ;
        pendingTrackIndex = position ;
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ;
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = this.getString(R.string.file_save_permission_request) ;
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This uses the stored pendingRequestCode, because the listener
                                // runs after the method has returned.
                                ActivityCompat.requestPermissions(Audio322559.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode) ;
                                break ;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining the rationale abandons the request, so no permission
                                // prompt follows.
                                pendingRequestCode = -1 ;
                                pendingTrackIndex = -1 ;
                                break ;
                        }
                    }
                } ;
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1 ;
                        pendingTrackIndex = -1 ;
                    }
                } ;
                showConfirmDialog(message, clickListener, cancelListener) ;
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionCode) ;
            }
        }
        else {
            // A code other than 1, 2 or 3 starts nothing but still clears the pending pair.
            switch (permissionCode) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE) ;
                    break ;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION) ;
                    break ;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM) ;
                    break ;
            }

            pendingRequestCode = -1 ;
            pendingTrackIndex = -1 ;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio322559_activity_title) ;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio" ;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false ;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources() ;
        return resources.getStringArray(R.array.activity_000_classes) ;
    }

    @Override
    protected boolean isDetailActivity() {
        return false ;
    }

    /**
     * Parent navigation is offered only when themeChecker reports the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material") ;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true ;
    }

    /**
     * A swatch color of -1 keeps the current controls background. The theme color is applied
     * either way; applyThemeColors treats -1 as a request to resolve the accent from the toolbar
     * theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchThemeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor ;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls) ;
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor) ;
            }
        }
        applyThemeColors(swatchThemeColor) ;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main) ;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; back
     * or a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this) ;
        Dialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create() ;
        dialog.show() ;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
     * phone service for the ringtone type. The first failure shows a toast and returns. On success
     * the item, the playlist folder and the type go to SetRingtoneService, whose outcome comes
     * back as a local broadcast.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            String eventName = this.getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)) ;
            Toast.makeText(this, eventName, Toast.LENGTH_LONG).show() ;
            return ;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
            return ;
        }
        AudioItem item = null ;
        // An invalid index, including the -1 reset value, leaves item null and ends in the
        // could-not-get-item toast.
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position) ;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show() ;
            return ;
        }
        if (item.type.isLiveStream()) {
            String eventName = this.getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(ringtoneType)) ;
            Toast.makeText(this, eventName, Toast.LENGTH_LONG).show() ;
            return ;
        }
        // Notification and alarm sounds are allowed without a phone; the phone check applies to
        // the ringtone type alone.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show() ;
            return ;
        }
        Intent intent = new Intent(this, SetRingtoneService.class) ;
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_ITEM", item) ;
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_FOLDER", playlist.folder) ;
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_TYPE", ringtoneType) ;
        startService(intent) ;
    }

    /**
     * Receives fetched metadata for an item. The task fields are cleared at once, and the dialog
     * work is posted through the handler so it runs on the main thread whatever thread calls this:
     * the progress dialog is removed, the trackInfo fields are filled, and dialog 2 is shown,
     * whose onPrepareDialog reads them.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null ;
        pendingTrackItem = null ;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3) ;
                String shoutcastInfo ;
                // Both null and the shared empty instance mean no stream data: the title is the
                // item's own and the shoutcast section stays empty, which hides it.
                if (info == null || info == ShoutcastInfo.empty()) {
                    trackInfoTitle = item.title ;
                    shoutcastInfo = "" ;
                }
                else {
                    final String lineEnding = System.getProperty("line.separator") ;
                    String songTitle = info.getSongTitle() ;
                    trackInfoTitle = item.title ;
                    // Example: item title "Radio" and song "Tune" give "Radio", a blank line, then
                    // "Tune", using the platform line separator.
                    if (songTitle.length() > 0) {
                        trackInfoTitle += lineEnding + lineEnding + songTitle ;
                    }
                    // A nonzero status reads as online. Current and unique listeners, peak,
                    // maximum and bitrate follow, each on its own line.
                    shoutcastInfo = (info.status != 0) ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline) ;
                    shoutcastInfo += lineEnding + getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + lineEnding +
                            getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + lineEnding +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            lineEnding +
                            getString(R.string.metadata_bitrate, info.bitrate) ;
                }
                trackInfoShoutcast = shoutcastInfo ;
                // Artist, album and year are blanked so values left from an earlier track do not
                // appear.
                trackInfoArtist = "" ;
                trackInfoAlbum = "" ;
                trackInfoYear = "" ;
                trackInfoDescription = item.description ;
                // A newly shown dialog starts scrolled to the top.
                trackInfoScrollY = 0 ;
                showingTrackInfo = true ;
                showDialog(2) ;
                isNewHtml(item.uri) ;
            }
        }) ;
    }

    /**
     * Clears the pending request once its result has arrived, as showTrackInfo does.
     */
    void clearTrackInfoRequest() {
        metadataTask = null ;
        pendingTrackItem = null ;
    }

    /**
     * Called once the trackInfo fields are filled: the new dialog starts at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0 ;
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL counts as not new, so a
     * live stream without a URL shows empty info without a fetch.
     */
    private boolean isNewHtml(String htmlUrl) {
        return (htmlUrl != null && !htmlUrl.equals(lastBadHtml)) ;
    }

    /**
     * Only the exact MEDIA_MOUNTED state passes; a read-only mount reports a different state and
     * fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) ;
    }

    /**
     * Before Android M the write-settings grant is not checked at runtime, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true ;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this) ;
        }
        return canWrite ;
    }

    /**
     * The device counts as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
     * missing manager is treated as a phone.
     */
    private boolean hasPhoneService() {
        boolean hasCellularNetwork = false ;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE) ;
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasCellularNetwork = true ;
        }
        return hasCellularNetwork ;
    }

    /**
     * Request code 50 is the write-settings screen started by requestWriteSettingsAndSet. The
     * result code is ignored and the grant is checked again directly: if now granted and a request
     * is pending, the flow continues with the storage permission check; otherwise the pending pair
     * is cleared. Every request code is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSetSound(pendingRequestCode, pendingTrackIndex) ;
                    }
                }
                else {
                    pendingRequestCode = -1 ;
                    pendingTrackIndex = -1 ;
                }
                break ;
        }
        super.onActivityResult(requestCode, resultCode, data) ;
    }

    @Override
    public void onBackPressed() {
         super.onBackPressed() ;
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop send intents to the
     * service only when audioService is set. Prev and next go to the service only when it holds
     * this playlist; otherwise they move this list's current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return ;
        }
        int viewId = view.getId() ;
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service first, then starts the list's current index,
                // or index 0 when there is no playlist.
                audioService.setPlaylist(playlist) ;
                audioService.playerType = 0 ;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio322559.this, audioService.getClass()) ;
                int index = playlist != null ? playlist.getCurrentIndex() : 0 ;
                final String EXTRA_TRACK_INDEX = "net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX" ;
                intent.putExtra(EXTRA_TRACK_INDEX, index) ;
                final String EXTRA_PLAYER_TYPE = "net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE" ;
                intent.putExtra(EXTRA_PLAYER_TYPE, 0) ;
                startService(intent) ;
                getAnalyticsEventName() ;
                getActivityTitleForAnalytics() ;
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio322559.this,
                        audioService.getClass()) ;
                startService(intent) ;
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio322559.this,
                        audioService.getClass()) ;
                startService(intent) ;
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio322559.this,
                        audioService.getClass()) ;
                startService(intent) ;
            }
            else if (playlist != null) {
                playlist.previous() ;
                RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
                if (adapter != null) adapter.notifyDataSetChanged() ;
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio322559.this,
                        audioService.getClass()) ;
                startService(intent) ;
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL) ;
                RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
                if (adapter != null) adapter.notifyDataSetChanged() ;
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between two modes; any value other than SEQUENTIAL turns shuffle
            // off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode() ;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE ;
                setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on)) ;
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL ;
                setShuffleMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off)) ;
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode() ;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
            // new mode.
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK ;
                    setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song)) ;
                    break ;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS ;
                    setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs)) ;
                    break ;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF ;
                    setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off)) ;
                    break ;
            }
        }
    }

    /**
     * The group id picks the action. Groups 1 to 3 go through checkPermissionAndSetSound when
     * settings can be written, otherwise through the write-settings dialog first. Groups 11 to 19
     * cover download, play, pause, stop, restart and delete, with 14 and 15 both playing. Unknown
     * groups go to super; known groups return true even when a check inside skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in populateContextMenu. -1 marks an item that did not
        // come from this list.
        int index = item.getItemId() ;
        if (index == -1) {
            return super.onContextItemSelected(item) ;
        }
        int groupId = item.getGroupId() ;
        switch (groupId) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, index) ;
                    }
                    else {
                        requestWriteSettingsAndSet(1, index) ;
                    }
                }
                break ;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, index) ;
                    }
                    else {
                        requestWriteSettingsAndSet(2, index) ;
                    }
                }
                break ;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, index) ;
                    }
                    else {
                        requestWriteSettingsAndSet(3, index) ;
                    }
                }
                break ;
            case 4: // share
                if (shareEnabled) {
                    Intent shareIntent = null ;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index) ;
                        if (audioItem != null) {
                            String description = this.buildTrackDescription(audioItem) ;
                            // The fallback names the app when the built description is empty.
                            if (description.length() == 0) {
                                description = this.getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeId)) ;
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND) ;
                            shareIntent.setType("text/plain") ;
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description) ;
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show() ;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show() ;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent) ;
                    }
                }
                break ;
            case 6: // info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index) ;
                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog for that
                        // dialog reads it to start the fetch.
                        pendingTrackItem = audioItem ;
                        showDialog(3) ;
                    }
                }
                break ;
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index) ;
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct:
                        // PendingIntent.getService with flags 0 returns an existing one whenever
                        // the request code and an equal intent match, and extras are not part of
                        // that comparison.
                        int requestCode = IdGenerator.nextId() ;
                        // The PLAY intent names this index, player type 0, the playlist id and the
                        // manager's action prefix; a second PendingIntent that loads the saved
                        // playlist file travels inside it, and the PLAY one is handed to the cache
                        // service as the autoplay intent.
                        Playlist currentPlaylist = playlist ;
                        String trackTitle = audioItem.title ;
                        Intent playIntent = new Intent("net.calsazo.Sourat_Al_Baqara.audio.action.PLAY", null,
                                this, AudioService.class) ;
                        playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", index) ;
                        playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 0) ;
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_ID",
                                    currentPlaylist.id) ;
                        }
                        playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio322559_PlaylistManager.getActionPrefix()) ;
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TITLE", trackTitle) ;
                        }
                        final String PLAYLIST_FILENAME = "Audio322559_playlist.json" ;
                        Intent loadIntent = Audio322559_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME) ;
                        int loadRequestCode = IdGenerator.nextId() ;
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode,
                                loadIntent, 0) ;
                        playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent) ;
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0) ;
                        if (pendingIntent != null) {
                            // With the cache service bound the call is direct; otherwise the same
                            // request goes out as a DOWNLOAD start intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent) ;
                            }
                            else {
                                Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class) ;
                                intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", audioItem.uri) ;
                                intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY", true) ;
                                intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY_INTENT",
                                        pendingIntent) ;
                                startService(intent) ;
                            }
                            getAnalyticsEventName() ;
                            getActivityTitleForAnalytics() ;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show() ;
                        }
                    }
                }
                break ;
            case 12: // download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index) ;
                    // Local items and live streams are not downloaded; the choice is ignored for
                    // them.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false) ;
                        }
                        else {
                            Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class) ;
                            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", audioItem.uri) ;
                            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY", false) ;
                            startService(intent) ;
                        }
                    }
                }
                break ;
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index) ;
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri) ;
                    }
                }
                break ;
            case 14:
            case 15: // play
                playTrack(index) ;
                getAnalyticsEventName() ;
                getActivityTitleForAnalytics() ;
                break ;
            case 16: // pause
                if (audioService != null && playlist != null) {
                    Playlist bgPlaylist = audioService.getPlaylist() ;
                    // Pause and stop act only when the service's playlist is this one and the
                    // index is available in it.
                    if (playlist.isSameAs(bgPlaylist) && playlist.isAvailable(index)) {
                        audioService.playerType = 0 ;
                        audioService.setResumePlayback(false) ;
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio322559.this, audioService.getClass()) ;
                        startService(intent) ;
                    }
                }
                break ;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    Playlist bgPlaylist = audioService.getPlaylist() ;
                    if (playlist.isSameAs(bgPlaylist) && playlist.isAvailable(index)) {
                        audioService.playerType = 0 ;
                        audioService.setResumePlayback(false) ;
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio322559.this, audioService.getClass()) ;
                        startService(intent) ;
                    }
                }
                break ;
            // When this playlist is the service's, playback seeks to 0. In both branches the
            // cached progress for the track is reset to 0 if the cache service is bound, and the
            // rows are redrawn when anything changed.
            case 18: // restart from beginning
                if (audioService != null && playlist != null) {
                    Playlist bgPlaylist = audioService.getPlaylist() ;
                    boolean refreshDisplay = false ;
                    if (playlist.isSameAs(bgPlaylist) && playlist.isAvailable(index)) {
                        audioService.playerType = 0 ;
                        audioService.setResumePlayback(false) ;
                        audioService.seekTo(0) ;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0) ;
                        }
                        refreshDisplay = true ;
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0) ;
                            refreshDisplay = true ;
                        }
                    }
                    if (refreshDisplay) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
                        if (adapter != null) adapter.notifyDataSetChanged() ;
                    }
                }
                break ;
            // Deletion goes straight to the bound cache service or, without it, as a DELETE start
            // intent.
            case 19: // delete download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index) ;
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri) ;
                        }
                        else {
                            Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class) ;
                            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", audioItem.uri) ;
                            startService(intent) ;
                        }
                    }
                }
                break ;
            default:
                return super.onContextItemSelected(item) ;
        }
        return true ;
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, and the
     * recycler and layout manager exist before updateListAdapter can run. Saved state restores
     * dialog fields and refresh flags, and a fresh start reads the auto-play extra. The playlist
     * then comes either from a background load (expandable lists) or is built at once from array
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;
        localBroadcastManager = LocalBroadcastManager.getInstance(this) ;
        int titleId = R.string.Audio322559_activity_title ;
        this.setToolbarTitle(titleId) ;
        // The stub is replaced by the inflated controls; setInflatedId(NO_ID) lets the inflated
        // layout keep its own id.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls) ;
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls) ;
            controlsStub.setInflatedId(View.NO_ID) ;
            View inflated = controlsStub.inflate() ;
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE) ;
            }
        }
        // Each button sends its clicks to onClick; the null checks keep any value already in the
        // fields.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play) ;
        }
        if (playButton != null) {
            playButton.setOnClickListener(this) ;
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause) ;
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this) ;
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev) ;
        if (prevButton != null) {
            prevButton.setOnClickListener(this) ;
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next) ;
        if (nextButton != null) {
            nextButton.setOnClickListener(this) ;
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle) ;
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this) ;
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat) ;
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this) ;
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler) ;
        recyclerView.setHasFixedSize(true) ;
        layoutManager = new LinearLayoutManager(this) ;
        recyclerView.setLayoutManager(layoutManager) ;
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this) ;
        }
        // true while the track info dialog is shown or its metadata is still being read
        boolean trackInfoPending ;
        // A saved pending item alone also marks info as pending, so a screen recreated mid-fetch
        // loads its playlist with max age 0, as one showing the dialog does.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo") ;
            showingTrackInfo = trackInfoPending ;
            lastBadHtml = savedInstanceState.getString("LastBad7Html") ;
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo") ;
            if (pendingTrackItem != null) {
                trackInfoPending = true ;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle") ;
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum") ;
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist") ;
            trackInfoYear = savedInstanceState.getString("TrackInfoYear") ;
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast") ;
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription") ;
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0) ;
            final String TitleKey = "StatusText" ;
            // The restored title is shown at once, before the service reconnects.
            statusText = savedInstanceState.getString(TitleKey) ;
            if (statusText != null) {
                setTrackTitle(statusText) ;
            }
            final String RefreshKey = "StartProgressWhenActionReady" ;
            refreshInProgress = savedInstanceState.getBoolean(RefreshKey) ;
            final String OptionKey = "NeedRefreshAction" ;
            needsRefresh = savedInstanceState.getBoolean(OptionKey) ;
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable") ;
        }
        else {
            trackInfoPending = false ;
        }
        Intent intent = this.getIntent() ;
        // Launch extras are read only on a fresh start; after recreation autoPlayTrack stays -1 so
        // the track is not started again.
        if (intent != null && savedInstanceState == null) {
            final String AutoPlayKey = "AutoPlayTrack" ;
            autoPlayTrack = intent.getIntExtra(AutoPlayKey, -1) ;
            intent.getBooleanExtra("fromNotification", false) ;
        }
        startPlaybackOnLoad = false ;
        final int RESOURCE_ID = R.array.Audio322559_track_files ;
        // If the playlist manager is not already loading, the list is either loaded from file
        // (expandable) or built from resources now. If a load is running, the screen waits for its
        // broadcast and shows refresh progress while it is expanding.
        if (!Audio322559_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio322559_track_types, RESOURCE_ID) ;
            if (playlistExpandable) {
                needsRefresh = true ;
                // One day is passed on a normal start. 0 is passed when the track info dialog is
                // showing, or its fetch is pending, in the restored state.
                long maxAgeInMillis = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L ;
                startPlaylistLoad(maxAgeInMillis) ;
            }
            else {
                // Non-expandable lists are built synchronously from the files, titles,
                // descriptions and types arrays, with the saved shuffle and repeat modes, and
                // shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this) ;
                final String playlistId = "Audio322559/playlist_4" ;
                playlistExpander.name = playlistId ;
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, RESOURCE_ID,
                        R.array.Audio322559_track_titles,
                        R.array.Audio322559_track_descriptions,
                        R.array.Audio322559_track_types) ;
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC ;
                Playlist.ShuffleMode shuffleMode = getShuffleMode() ;
                trackExpander.shuffleMode = shuffleMode ;
                Playlist.RepeatMode repeatMode = getRepeatMode() ;
                trackExpander.repeatMode = repeatMode ;
                trackExpander.ownerName = getClass().getName() ;
                playlist = trackExpander.build() ;
                updateListAdapter() ;
            }
        }
        else {
            // A restored screen keeps its saved flags; a fresh one computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio322559_track_types, RESOURCE_ID) ;
                needsRefresh = playlistExpandable ;
            }
            if (Audio322559_PlaylistManager.isExpanding(this)) {
                showRefreshProgress() ;
            }
        }
        // Hardware volume keys change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC) ;
        int adId = R.id.contentAdLayout ;
        LinearLayout layout = (LinearLayout)findViewById(adId) ;
        AdHelper.loadAd(this, layout) ;
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE) ;
        Display defaultDisplay = wm.getDefaultDisplay() ;
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation() ;
        }
        // -1 makes applyThemeColors resolve the accent from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1) ;
    }

    /**
     * Dialog 3 is an indeterminate progress dialog shown while track info loads; dialog 2 shows
     * the results in an inflated layout. Both are managed dialogs, so onPrepareDialog runs each
     * time one is shown and fills or starts its content there.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog ;
        switch (dialogId) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this) ;
                dialog = progressDialog ;
                progressDialog.setMessage(this.getString(R.string.getting_track_info)) ;
                progressDialog.setIndeterminate(true) ;
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task and removes the dialog so the next request
                        // builds a new one; with no task running, cancel leaves the fields alone.
                        if (metadataTask != null) {
                            metadataTask.cancel(true) ;
                            metadataTask = null ;
                            pendingTrackItem = null ;
                            removeDialog(3) ;
                        }
                    }
                } ;
                progressDialog.setOnCancelListener(cancelListener) ;
                break ;
            case 2:
                LayoutInflater li = LayoutInflater.from(this) ;
                int layoutId = R.layout.audio_track_info ;
                trackInfoView = li.inflate(layoutId, null) ;
                int titleId = R.string.track_info_dialog_title ;
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(titleId)
                        .setView(trackInfoView) ;
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, which is saved in state, so a
                        // recreated screen does not fill the dialog again.
                        showingTrackInfo = false ;
                    }
                } ;
                builder.setPositiveButton(android.R.string.ok, clickListener) ;
                DialogInterface.OnCancelListener trackInfoCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false ;
                    }
                } ;
                dialog = builder.setOnCancelListener(trackInfoCancelListener).create() ;
                break ;
            default:
                dialog = super.onCreateDialog(dialogId) ;
        }
        return dialog ;
    }

    /**
     * For dialog 2 it copies the trackInfo fields into the views, showing each heading, divider
     * and text only when its field is non-empty. For dialog 3 it starts the metadata fetch: live
     * streams fetch an HTML page unless the URL matches lastBadHtml, assets are read through a
     * file descriptor, and other items go through a stream info task.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog) ;
        String title ;
        final int trackInfoVisibility = View.VISIBLE ;
        final int hideTrackInfoVisibility = View.GONE ;
        int viewId ;
        switch (dialogId) {
            case 2:
                // Nothing is filled when the flag is clear or the view has not been inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break ;
                }
                viewId = R.id.title_text ;
                TextView titleView = (TextView)trackInfoView.findViewById(viewId) ;
                if (titleView != null) {
                    title = trackInfoTitle ;
                    // A missing title shows the track_has_no_title string instead of hiding the
                    // row.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title) ;
                    }
                    titleView.setText(title) ;
                }
                viewId = R.id.artist_heading ;
                View artistHeading = trackInfoView.findViewById(viewId) ;
                viewId = R.id.artist_line ;
                View artistLine = trackInfoView.findViewById(viewId) ;
                viewId = R.id.artist_text ;
                TextView artistView = (TextView)trackInfoView.findViewById(viewId) ;
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(trackInfoVisibility) ;
                    if (artistLine != null) artistLine.setVisibility(trackInfoVisibility) ;
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist) ;
                        artistView.setVisibility(trackInfoVisibility) ;
                    }
                }
                else {
                    final int artistVisibility = hideTrackInfoVisibility ;
                    if (artistHeading != null) artistHeading.setVisibility(artistVisibility) ;
                    if (artistLine != null) artistLine.setVisibility(artistVisibility) ;
                    if (artistView != null) artistView.setVisibility(artistVisibility) ;
                }
                viewId = R.id.album_heading ;
                View albumHeading = trackInfoView.findViewById(viewId) ;
                viewId = R.id.album_line ;
                View albumLine = trackInfoView.findViewById(viewId) ;
                viewId = R.id.album_text ;
                TextView albumText = (TextView)trackInfoView.findViewById(viewId) ;
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(trackInfoVisibility) ;
                    if (albumLine != null) albumLine.setVisibility(trackInfoVisibility) ;
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum) ;
                        albumText.setVisibility(trackInfoVisibility) ;
                    }
                }
                else {
                    final int albumVisibility = hideTrackInfoVisibility ;
                    if (albumHeading != null) albumHeading.setVisibility(albumVisibility) ;
                    if (albumLine != null) albumLine.setVisibility(albumVisibility) ;
                    if (albumText != null) albumText.setVisibility(albumVisibility) ;
                }
                viewId = R.id.year_heading ;
                View yearHeading = trackInfoView.findViewById(viewId) ;
                viewId = R.id.year_line ;
                View yearLine = trackInfoView.findViewById(viewId) ;
                viewId = R.id.year_text ;
                TextView yearText = (TextView)trackInfoView.findViewById(viewId) ;
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(trackInfoVisibility) ;
                    if (yearLine != null) yearLine.setVisibility(trackInfoVisibility) ;
                    if (yearText != null) {
                        yearText.setText(trackInfoYear) ;
                        yearText.setVisibility(trackInfoVisibility) ;
                    }
                }
                else {
                    final int yearVisibility = hideTrackInfoVisibility ;
                    if (yearHeading != null) yearHeading.setVisibility(yearVisibility) ;
                    if (yearLine != null) yearLine.setVisibility(yearVisibility) ;
                    if (yearText != null) yearText.setVisibility(yearVisibility) ;
                }
                viewId = R.id.shoutcast_heading ;
                View scHeading = trackInfoView.findViewById(viewId) ;
                viewId = R.id.shoutcast_line ;
                View scLine = trackInfoView.findViewById(viewId) ;
                viewId = R.id.shoutcast_text ;
                TextView scText = (TextView)trackInfoView.findViewById(viewId) ;
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (scHeading != null) scHeading.setVisibility(trackInfoVisibility) ;
                    if (scLine != null) scLine.setVisibility(trackInfoVisibility) ;
                    if (scText != null) {
                        scText.setText(trackInfoShoutcast) ;
                        scText.setVisibility(trackInfoVisibility) ;
                    }
                }
                else {
                    final int shoutcastVisibility = hideTrackInfoVisibility ;
                    if (scHeading != null) scHeading.setVisibility(shoutcastVisibility) ;
                    if (scLine != null) scLine.setVisibility(shoutcastVisibility) ;
                    if (scText != null) scText.setVisibility(shoutcastVisibility) ;
                }
                viewId = R.id.description_heading ;
                View descriptionHeading = trackInfoView.findViewById(viewId) ;
                viewId = R.id.description_line ;
                View descriptionLine = trackInfoView.findViewById(viewId) ;
                viewId = R.id.description_text ;
                TextView descriptionText = (TextView)trackInfoView.findViewById(viewId) ;
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(trackInfoVisibility) ;
                    if (descriptionLine != null) descriptionLine.setVisibility(trackInfoVisibility) ;
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription) ;
                        descriptionText.setVisibility(trackInfoVisibility) ;
                        viewId = R.id.scrollview ;
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(viewId) ;
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; before layout the
                            // scroll view has no content height and scrollTo would be clamped.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY) ;
                                }
                            }) ;
                        }
                    }
                }
                else {
                    final int descriptionVisibility = hideTrackInfoVisibility ;
                    if (descriptionHeading != null) descriptionHeading.setVisibility(descriptionVisibility) ;
                    if (descriptionLine != null) descriptionLine.setVisibility(descriptionVisibility) ;
                    if (descriptionText != null) descriptionText.setVisibility(descriptionVisibility) ;
                }
                break ;
            case 3:
                final AudioItem audioItem = pendingTrackItem ;
                // With no pending item an error toast is posted and no fetch starts.
                if (audioItem == null) {
                    if (handler != null) handler.post(new TrackInfoErrorToast(this)) ;
                    break ;
                }
                if (audioItem.type.isLiveStream()) {
                    // A URL already recorded as bad skips the fetch and shows the dialog with
                    // empty stream info.
                    if (!isNewHtml(audioItem.uri)) {
                        showTrackInfo(audioItem, ShoutcastInfo.empty()) ;
                    }
                    else {
                        pendingTrackItem = audioItem ;
                        TrackDownloadCallback callback = new TrackDownloadCallback(this, audioItem) ;
                        HtmlFetchTask fetchTask = new HtmlFetchTask(callback) ;
                        metadataTask = fetchTask ;
                        fetchTask.execute(new String[]{ audioItem.uri }) ;
                    }
                }
                else {
                    pendingTrackItem = audioItem ;
                    TrackInfoLoadCallback infoCallback = new TrackInfoLoadCallback(this, audioItem) ;
                    if (audioItem.isAsset()) {
                        AssetInfoTask aiTask = new AssetInfoTask(infoCallback) ;
                        metadataTask = aiTask ;
                        try {
                            String filePath = audioItem.uri ;
                            // With a folder, the asset path becomes the folder, a slash, then
                            // the item's URL. For example, folder "audio" and "a.mp3" give
                            // "audio/a.mp3". A screen restored with this dialog open has no
                            // playlist until its load ends.
                            String assetFolder = playlist != null ? playlist.folder : null ;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                filePath = assetFolder + "/" + filePath ;
                            }
                            // openFd throws for a missing asset and for one stored compressed; the
                            // catch clears the task fields and posts TrackInfoFallback for the
                            // item.
                            AssetFileDescriptor descriptor = this.getAssets().openFd(filePath) ;
                            aiTask.execute(new AssetFileDescriptor[]{ descriptor }) ;
                        }
                        catch (IOException exc) {
                            exc.printStackTrace() ;
                            metadataTask = null ;
                            pendingTrackItem = null ;
                            if (handler != null) handler.post(new TrackInfoFallback(this, audioItem)) ;
                        }
                    }
                    else {
                        String urlString = audioItem.uri ;
                        StreamInfoTask siTask = new StreamInfoTask(infoCallback) ;
                        metadataTask = siTask ;
                        siTask.execute(new String[]{ urlString }) ;
                    }
                }
                break ;
            default:
                break ;
        }
    }

    /**
     * The refresh item is kept only while needsRefresh is set; if a refresh began before the menu
     * existed, refreshInProgress makes it expand its progress view now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater() ;
        inflater.inflate(R.menu.audio_list_options_menu, menu) ;
        if (showShareAction) {
            int actionId = R.id.share ;
            MenuItem item = menu.findItem(actionId) ;
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) ;
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS) ;
                item.setIcon(R.drawable.ic_share_black_24dp) ;
            }
        }
        else {
            menu.removeItem(R.id.share) ;
        }
        if (needsRefresh) {
            int actionId = R.id.refresh ;
            refreshMenuItem = menu.findItem(actionId) ;
            if (refreshInProgress) {
                showRefreshProgress() ;
            }
        }
        else {
            refreshMenuItem = null ;
            menu.removeItem(R.id.refresh) ;
        }
        return super.onCreateOptionsMenu(inflater, menu, false) ;
    }

    /**
     * Loads the ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad() ;
        int adId = R.id.contentAdLayout ;
        LinearLayout layout = (LinearLayout)findViewById(adId) ;
        AdHelper.loadAd(this, layout) ;
    }

    /**
     * Cancels the metadata task and drops references before the base teardown; the service binding
     * and receivers are already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true) ;
            metadataTask = null ;
        }
        pendingTrackItem = null ;
        audioService = null ;
        super.onDestroy() ;
    }

    /**
     * Share prefers the service's now-playing text plus the URI of a remote current item;
     * otherwise it describes this list's current item, and with neither it names the app. Other
     * items set handled so super is consulted only for unhandled ids.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false ;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Audio322559.this, R.string.no_current_track, Toast.LENGTH_LONG).show() ;
                handled = true ;
                break ;
            case R.id.refresh:
                // The visible list position is saved before the expand so updateListAdapter can
                // scroll back to it when the expanded list arrives.
                saveListPosition() ;
                expandPlaylist() ;
                getAnalyticsEventName() ;
                getActivityTitleForAnalytics() ;
                handled = true ;
                break ;
            case R.id.share:
                String description = "" ;
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText() ;
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, trackTitle) ;
                    }
                    AudioItem currentItem = audioService.getCurrentItem() ;
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) description += " " ;
                        description += currentItem.uri ;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem() ;
                    description = buildTrackDescription(audioItem) ;
                }
                if (description.length() == 0) {
                    description = this.getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeId)) ;
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND) ;
                shareIntent.setType("text/plain") ;
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description) ;
                startActivity(shareIntent) ;
                handled = true ;
                break ;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio322559.this,
                            audioService.getClass()) ;
                    startService(intent) ;
                }
                handled = true ;
                break ;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null) ;
                break ;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null) ;
                break ;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist, unlike shuffle changes.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null) ;
                    handled = true ;
                }
                break ;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null) ;
                    handled = true ;
                }
                break ;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null) ;
                    handled = true ;
                }
                break ;
            default:
                break ;
        }
        return handled || super.onOptionsItemSelected(item) ;
    }

    /**
     * Saves the scroll position and play state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause() ;
        saveListPosition() ;
        retainingInstance = false ;
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int menuId = R.id.shuffle_mode ;
        MenuItem menuItem = menu.findItem(menuId) ;
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu() ;
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode() ;
                int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on ;
                menuItem = subMenu.findItem(shuffleItemId) ;
                if (menuItem != null) {
                    menuItem.setChecked(true) ;
                }
            }
        }

        menuId = R.id.repeat_mode ;
        menuItem = menu.findItem(menuId) ;
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu() ;
            if (subMenu != null) {
                int repeatItemId = R.id.repeat_mode_off ;
                Playlist.RepeatMode repeatMode = getRepeatMode() ;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off ;
                        break ;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single ;
                        break ;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all ;
                        break ;
                }
                menuItem = subMenu.findItem(repeatItemId) ;
                if (menuItem != null) {
                    menuItem.setChecked(true) ;
                }
            }
        }
        return super.onPrepareOptionsMenu(menu) ;
    }

    /**
     * Codes 1 to 3 are those used by checkPermissionAndSetSound; on a grant the set runs with the
     * stored index. An empty result array counts as denied. The pending pair is cleared afterwards
     * whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE) ;
                }
                break ;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION) ;
                }
                break ;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM) ;
                }
                break ;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults) ;
                break ;
        }
        pendingRequestCode = -1 ;
        pendingTrackIndex = -1 ;
    }

    /**
     * On return from the background an expandable list is refreshed by the manager's status:
     * EXPANDED starts a new expand, SAVED starts a load with a one-day max age, and other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart() ;
        if (playlistExpandable) {
            AdHelper.reset() ;
            PlaylistStatus status = Audio322559_PlaylistManager.getStatus(this) ;
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist() ;
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeInMillis = DateUtils.DAY_IN_MILLIS ;
                startPlaylistLoad(maxAgeInMillis) ;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState) ;
    }

    @Override
    public void onResume() {
        super.onResume() ;
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true ;
        return super.onRetainCustomNonConfigurationInstance() ;
    }

    /**
     * Stores the dialog state and refresh flags that onCreate reads back under the same keys. The
     * scroll offset is stored only while the info dialog is showing; otherwise the key is absent
     * and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState) ;
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem) ;
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml) ;
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo) ;
        if (showingTrackInfo && trackInfoView != null) {
            final int viewId = R.id.scrollview ;
            View scrollView = trackInfoView.findViewById(viewId) ;
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY() ;
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY) ;
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle) ;
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum) ;
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist) ;
        savedInstanceState.putString("TrackInfoYear", trackInfoYear) ;
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast) ;
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription) ;
        final String RefreshKey = "StartProgressWhenActionReady" ;
        savedInstanceState.putBoolean(RefreshKey, refreshInProgress) ;
        final String OptionKey = "NeedRefreshAction" ;
        savedInstanceState.putBoolean(OptionKey, needsRefresh) ;
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable) ;
        final String TitleKey = "StatusText" ;
        savedInstanceState.putString(TitleKey, statusText) ;
    }

    /**
     * Binds to the audio service and registers three local receivers, each guarded so a repeated
     * onStart does not register twice; onStop undoes all of them. refreshPlaybackUi runs last,
     * showing the stopped state until the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart() ;
        playerMode = PodcastPreferences.getPlayMode(this) ;

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true ;
            Intent playIntent = new Intent("net.calsazo.Sourat_Al_Baqara.audio.action.START", null,
                    Audio322559.this, AudioService.class) ;
            playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 0) ;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel with the bind intent.
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE) ;
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.broadcast.STATE_CHANGED") ;
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.NOW_PLAYING_TEXT_CHANGED") ;
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.POSITION_CHANGED") ;
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.TRACK_CHANGED") ;
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.ERROR") ;
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT) ;
            audioServiceReceiver = new AudioServiceReceiver() ;
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter) ;
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_SET") ;
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR") ;
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT) ;
            setRingtoneReceiver = new SetRingtoneReceiver() ;
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter) ;
            }
        }
        if (playlistManagerReceiver == null) {
            // These action names must equal the strings PlaylistManagerReceiver compares against,
            // or broadcasts will be delivered but ignored.
            final String BroadcastNotificationPrefix = "net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.broadcast" ;
            final String BROADCAST_PLAYLIST_LOADED = BroadcastNotificationPrefix + ".PLAYLIST_LOADED" ;
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED) ;
            final String BROADCAST_PLAYLIST_NOT_LOADED = BroadcastNotificationPrefix + ".PLAYLIST_NOT_LOADED" ;
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED) ;
            final String BROADCAST_PLAYLIST_SAVED = BroadcastNotificationPrefix + ".PLAYLIST_SAVED" ;
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED) ;
            final String BROADCAST_PLAYLIST_EXPANDED = BroadcastNotificationPrefix + ".PLAYLIST_EXPANDED" ;
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED) ;
            final String BROADCAST_ERROR = BroadcastNotificationPrefix + ".ERROR" ;
            intentFilter.addAction(BROADCAST_ERROR) ;
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT) ;
            playlistManagerReceiver = new PlaylistManagerReceiver() ;
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter) ;
            }
        }
        refreshPlaybackUi() ;
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache sync,
     * unbinds and unregisters. Nulling trackTitleView makes refreshPlaybackUi take the title from
     * the service again on the next start, and nulling progressBar stops the updater from
     * reposting.
     */
    @Override
    public void onStop() {
        super.onStop() ;
        if (playlistExpandable && !Audio322559_PlaylistManager.isSaving(this)) {
            savePlaylistToFile() ;
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true) ;
            cacheSyncTask = null ;
        }
        if (serviceBound || serviceBinding) {
            this.unbindService(serviceConnection) ;
            serviceBound = false ;
            serviceBinding = false ;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver) ;
            audioServiceReceiver = null ;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver) ;
            setRingtoneReceiver = null ;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver) ;
            playlistManagerReceiver = null ;
        }
        trackTitleView = null ;
        progressBar = null ;
        hideRefreshProgress() ;
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position. With both playlist and service present it handles a pending auto-play,
     * playing when the service is preparing, or paused while holding another playlist.
     * autoPlayTrack is cleared whether or not it played.
     */
    private void updateListAdapter() {
        if (recyclerView == null) {
            return ;
        }
        if (recyclerView.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_audio322559 ;
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    layoutId)) ;
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter() ;
            if (adapter != null) adapter.setPlaylist(playlist) ;
        }
        restoreListPosition() ;
        if (playlist == null || audioService == null) {
            return ;
        }
        boolean sameAsPlaying ;
        if (autoPlayTrack >= 0) {
            sameAsPlaying = playlist.isSameAs(audioService.getPlaylist()) ;
            // && binds tighter than ||, so this reads: preparing, or (paused and holding a
            // different playlist).
            if (audioService.isPreparing() || audioService.isPaused() && !sameAsPlaying) {
                playTrack(autoPlayTrack) ;
            }
            autoPlayTrack = -1 ;
        }
        else if (startPlaybackOnLoad) {
            sameAsPlaying = playlist.isSameAs(audioService.getPlaylist()) ;
            if (audioService.isPreparing() || audioService.isPaused() && !sameAsPlaying) {
                playTrack(0) ;
            }
        }
        else {
            return ;
        }
        startPlaybackOnLoad = false ;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * play state and current index, to this activity's private preferences. commit writes
     * synchronously on the calling thread.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return ;
        }
        int firstCompletelySeenItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition() ;
        if (firstCompletelySeenItemIndex == -1) {
            firstCompletelySeenItemIndex = 0 ;
        }
        final String LIST_INDEX_KEY = "listIndex" ;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE) ;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit() ;
            if (editor != null) {
                editor.putInt(LIST_INDEX_KEY, firstCompletelySeenItemIndex) ;
                if (playlist != null) {
                    AudioService.PlayState playState = playlist.playState ;
                    final String PlayStateKey = "playerState" ;
                    editor.putString(PlayStateKey, playState.name()) ;
                    final String CurrentTrackKey = "currentTrack" ;
                    int currentTrack = playlist.getCurrentIndex() ;
                    editor.putInt(CurrentTrackKey, currentTrack) ;
                }
                editor.commit() ;
            }
        }
    }

    /**
     * Asks the user to open the system write-settings page for this package; on OK the page starts
     * with request code 50, and its result lands in onActivityResult, which resumes the set.
     * Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsAndSet(final int permissionType, final int position) {
        pendingRequestCode = permissionType ;
        pendingTrackIndex = position ;
        String message = this.getString(R.string.write_settings_permission_request) ;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS) ;
                        Uri uri = Uri.parse("package:net.calsazo.Sourat_Al_Baqara") ;
                        intent.setData(uri) ;
                        final int WriteSettingsRequestCode = 50 ;
                        startActivityForResult(intent, WriteSettingsRequestCode) ;
                        break ;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1 ;
                        pendingTrackIndex = -1 ;
                        break ;
                }
            }
        } ;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1 ;
                pendingTrackIndex = -1 ;
            }
        } ;
        showConfirmDialog(message, clickListener, cancelListener) ;
    }

    /**
     * Builds a playlist carrying this screen's name, modes and owner but no track resources,
     * places it in the manager's shared slot, then starts an EXPAND with the four resource arrays,
     * the file name and a save-afterwards flag. The result arrives as a PLAYLIST_EXPANDED
     * broadcast, and the refresh spinner shows until then or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio322559_PlaylistManager.class) ;
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this) ;
        final String playlistId = "Audio322559/playlist_4" ;
        playlistExpander.name = playlistId ;
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC ;
        Playlist.ShuffleMode shuffleMode = getShuffleMode() ;
        playlistExpander.shuffleMode = shuffleMode ;
        Playlist.RepeatMode repeatMode = getRepeatMode() ;
        playlistExpander.repeatMode = repeatMode ;
        playlistExpander.ownerName = getClass().getName() ;
        Playlist sharedPlaylist = playlistExpander.build() ;
        Audio322559_PlaylistManager.setSharedPlaylist(sharedPlaylist) ;
        final int resourceId = R.array.Audio322559_track_files ;
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILES_RES_ID", resourceId) ;
        final int TitlesResourceId = R.array.Audio322559_track_titles ;
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TITLES_RES_ID", TitlesResourceId) ;
        final int DescriptionsResourceId = R.array.Audio322559_track_descriptions ;
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                DescriptionsResourceId) ;
        final int TrackTypesResourceId = R.array.Audio322559_track_types ;
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                TrackTypesResourceId) ;
        final String PlaylistFilename = "Audio322559_playlist.json" ;
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", PlaylistFilename) ;
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true) ;
        startService(intent) ;
        showRefreshProgress() ;
    }

    /**
     * Shared preferences file that holds the shuffle and repeat modes, separate from the
     * getPreferences file used for list position.
     */
    private SharedPreferences getActivityPreferences() {
        final String PREFERENCES_KEY = "net.calsazo.Sourat_Al_Baqara.AudioActivity" ;
        return getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE) ;
    }

    /**
     * The saved preference wins. Because readSavedRepeatMode returns OFF when nothing is stored,
     * the playlist and service fallbacks are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode() ;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode ;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode() ;
            }
            else {
                mode = Playlist.RepeatMode.OFF ;
            }
        }
        return mode ;
    }

    /**
     * Same order as getRepeatMode: preference first, whose default is SEQUENTIAL, then playlist,
     * service, and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode ;
        shuffleMode = readSavedShuffleMode() ;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode ;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode() ;
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL ;
            }
        }
        return shuffleMode ;
    }

    /**
     * Read from REPEAT_MODE as the enum name written by setRepeatMode; a stored name unknown to
     * the enum makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null ;
        SharedPreferences preferences = getActivityPreferences() ;
        if (preferences != null) {
            final String REPEAT_MODE_KEY = "REPEAT_MODE" ;
            String defaultMode = Playlist.RepeatMode.OFF.name() ;
            String modeString = preferences.getString(REPEAT_MODE_KEY, defaultMode) ;
            mode = Playlist.RepeatMode.valueOf(modeString) ;
        }
        return mode ;
    }

    /**
     * Read from PLAYLIST_MODE as the enum name written by setShuffleMode; an unknown name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null ;
        SharedPreferences preferences = getActivityPreferences() ;
        if (preferences != null) {
            final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE" ;
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name() ;
            String modeString = preferences.getString(PLAYLIST_MODE_KEY, defaultMode) ;
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString) ;
        }
        return shuffleMode ;
    }

    /**
     * Looks the seek bar up again on each call and returns if the layout lacks it. When the
     * service is missing or holds another playlist, the controls reset to 0:00 with the no_track
     * title and the blink. Otherwise the bar's maximum, position and both times come from the
     * service, the one-second updater starts if playing, and a listener forwards user drags.
     */
    private void refreshPlaybackUi() {
        progressBar = (SeekBar)findViewById(R.id.seekbar) ;
        if (progressBar == null) {
            return ;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            progressBar.setEnabled(false) ;
            progressBar.setProgress(0) ;
            updatePlayPauseButtons(false) ;
            setCurrentTimeText("0:00") ;
            setTotalTimeText("0:00") ;
            setTrackTitle(getString(R.string.no_track)) ;
            startBlinking() ;
            RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
            if (adapter != null) adapter.notifyDataSetChanged() ;
            return ;
        }
        progressBar.setEnabled(true) ;
        if (audioService.hasTrack()) {
            progressBar.setMax(audioService.getDuration()) ;
            // The title is rewritten only when no title view is cached, nothing has been shown, or
            // the placeholder is showing, so text set by a broadcast such as an error message is
            // kept.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getNowPlayingText() ;
                setTrackTitle(title) ;
            }
            String playPositionString = "0:00" ;
            int seekPosition = audioService.getPosition() ;
            // A position of -1 leaves the bar at 0 and the label at "0:00"; a duration of -1
            // likewise shows "0:00" as the total.
            if (seekPosition != -1) {
                progressBar.setProgress(seekPosition) ;
                playPositionString = TimeFormatter.format(seekPosition) ;
            }
            else {
                progressBar.setProgress(0) ;
            }
            setCurrentTimeText(playPositionString) ;
            String totalTimeString = "0:00" ;
            int duration = audioService.getDuration() ;
            if (duration != -1) {
                totalTimeString = TimeFormatter.format(duration) ;
            }
            setTotalTimeText(totalTimeString) ;
            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressUpdater, 1000L) ;
            }
        }
        else {
            progressBar.setProgress(0) ;
        }
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                // Code that sets the progress also triggers this callback, with fromUser false, so
                // only user drags reach the service.
                if (fromUser && audioService != null) {
                    // Dragging while another playlist is playing moves the label but does not seek
                    // that playback.
                    if (isPlayingThisPlaylist()) audioService.seekTo(progress) ;
                    setCurrentTimeText(TimeFormatter.format(progress)) ;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        }) ;
        boolean isPlaying = audioService.isPlaying() ;
        updatePlayPauseButtons(isPlaying) ;
    }

    /**
     * Marks the index as current in the list, then looks the item up through the adapter; a
     * missing adapter, item or service ends here before anything is sent. Otherwise it hands the
     * list to the service and sends PLAY with the index.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index) ;
        RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
        AudioItem item = null ;
        if (adapter != null) {
            AudioListAdapter audioListAdapter = (AudioListAdapter)adapter ;
            item = audioListAdapter.getItem(index) ;
        }
        if (item == null) {
            return ;
        }
        if (audioService == null) {
            return ;
        }
        audioService.setPlaylist(playlist) ;
        audioService.playerType = 0 ;
        audioService.setResumePlayback(false) ;
        Intent intent = new Intent(audioService.getPlayAction(), null, Audio322559.this,
                audioService.getClass()) ;
        final String EXTRA_TRACK_INDEX = "net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX" ;
        intent.putExtra(EXTRA_TRACK_INDEX, index) ;
        startService(intent) ;
        // Clearing the cached title view makes refreshPlaybackUi rewrite the title for the new
        // track.
        trackTitleView = null ;
        // If the bound flag is clear it binds again and the connection callback refreshes the UI;
        // otherwise the UI is refreshed now.
        if (!serviceBound) {
            serviceBinding = true ;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE) ;
        }
        else {
            refreshPlaybackUi() ;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeInMillis as the max-age
     * extra. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expand.
     */
    private void startPlaylistLoad(long maxAgeInMillis) {
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.action.LOAD", null,
                this, Audio322559_PlaylistManager.class) ;
        final String PLAYLIST_FILENAME = "Audio322559_playlist.json" ;
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME) ;
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis) ;
        startService(intent) ;
    }

    /**
     * Compares by isSameAs rather than identity; false when either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null || playlist == null) {
            return false ;
        }
        return playlist.isSameAs(audioService.getPlaylist()) ;
    }

    // Hands the given playlist to the service, keeping the track the service currently plays.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return ;
        }
        Playlist bgPlaylist = audioService.getPlaylist() ;
        if (bgPlaylist != null) {
            Playlist.verify() ;
            // In the shown calls the caller assigns the playlist field before calling, so this
            // compares the service's list with the new one; when they match, no index is remapped
            // and only the play state is copied.
            if (!bgPlaylist.matches(playlist)) {
                // A service holding an unrelated playlist is left untouched, and so is the new
                // list.
                if (!bgPlaylist.isSameAs(newPlaylist)) {
                    return ;
                }
                int bgIndex = bgPlaylist.getCurrentIndex() ;
                // The service's recorded index is trusted only if the new list holds the item the
                // service is actually playing there. Otherwise that item is looked up in the new
                // list, first as an item and then by its URL. If neither lookup finds it, the
                // index stays -1 and the new list's current index is left alone.
                if (bgIndex == -1 ||
                        !AudioItem.areEqual(newPlaylist.getItem(bgIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem() ;
                    if (currentItem != null) {
                        bgIndex = newPlaylist.indexOf(currentItem) ;
                        if (bgIndex == -1) {
                            bgIndex = newPlaylist.indexOf(currentItem.uri) ;
                        }
                    }
                    else {
                        bgIndex = -1 ;
                    }
                }
                // Example: the service plays item X at index 4 of its list; if X sits at index 2
                // in the new list, indexOf finds 2 and the new list's current index becomes 2.
                if (newPlaylist.isValidIndex(bgIndex)) {
                    newPlaylist.setCurrentIndex(bgIndex) ;
                }
            }
            // The service's play state is copied whenever it holds a list, so the new list's rows
            // reflect it.
            newPlaylist.playState = audioService.getPlayState() ;
        }
        // Also reached when the service had no list, which hands it the new playlist directly.
        audioService.setPlaylist(newPlaylist) ;
        audioService.playerType = 0 ;
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise checks whether a
     * file exists at the path the cache service gives for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getFilePath(fileName)).exists() ;
    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches saved state.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle ;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title) ;
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle) ;
        }
    }

    /**
     * The label is looked up once and cached; later calls reuse it until onStop clears other
     * cached views.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current) ;
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString) ;
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total) ;
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString) ;
        }
    }

    /**
     * Does nothing until the current-time label has been looked up, since it does not call
     * findViewById itself; the label is made visible as the blink starts.
     */
    private void startBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.start() ;
            currentTimeView.setVisibility(View.VISIBLE) ;
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's shared
     * slot, which is set before startService.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.action.SAVE", null,
                this, Audio322559_PlaylistManager.class) ;
        final String PLAYLIST_FILENAME = "Audio322559_playlist.json" ;
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME) ;
        Audio322559_PlaylistManager.setSharedPlaylist(playlist) ;
        startService(intent) ;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * refreshInProgress so onCreateOptionsMenu expands it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem) ;
            refreshInProgress = false ;
        }
        else {
            refreshInProgress = true ;
        }
    }

    /**
     * Collapses the spinner if the menu exists and clears the deferred flag in either case.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem) ;
        }
        refreshInProgress = false ;
    }

    /**
     * The play button hides and pause shows only when playing and the service holds this playlist;
     * a different list playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist() ;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play) ;
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE) ;
            }
            else {
                playButton.setVisibility(View.VISIBLE) ;
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause) ;
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE) ;
            }
            else {
                pauseButton.setVisibility(View.GONE) ;
            }
        }
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE) ;
        if (preferences != null) {
            final String LIST_INDEX_KEY = "listIndex" ;
            final int DEFAULT_LIST_INDEX = 0 ;
            int listIndex = preferences.getInt(LIST_INDEX_KEY, DEFAULT_LIST_INDEX) ;
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex) ;
            }
        }
    }

    /**
     * Applies the mode to this list, reshuffling it for SHUFFLE, then to the service's list, which
     * is reshuffled only when its order differs from this list's, so a shared object is not
     * shuffled twice. The mode is then written to preferences, where getShuffleMode reads it
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode ;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle() ;
            RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
            if (adapter != null) adapter.notifyDataSetChanged() ;
        }
        Playlist bgPlaylist = null ;
        if (audioService != null) {
            bgPlaylist = audioService.getPlaylist() ;
        }
        if (bgPlaylist != null) {
            bgPlaylist.shuffleMode = shuffleMode ;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean newTracks = true ;
                if (playlist != null) {
                    newTracks = !bgPlaylist.hasSameOrder(playlist) ;
                }
                if (newTracks) bgPlaylist.shuffle() ;
            }
        }
        updateShuffleIndicator(shuffleMode) ;
        SharedPreferences preferences = getActivityPreferences() ;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit() ;
            if (editor != null) {
                final String PlaylistMode = "PLAYLIST_MODE" ;
                editor.putString(PlaylistMode, shuffleMode.name()) ;
                editor.commit() ;
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText) ;
        }
    }

    /**
     * Sets the mode on the service and on this list, redraws the indicator and writes the mode to
     * preferences, where getRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode) ;
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode ;
        }
        updateRepeatIndicator(repeatMode) ;
        SharedPreferences preferences = getActivityPreferences() ;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit() ;
            if (editor != null) {
                final String RepeatMode = "REPEAT_MODE" ;
                editor.putString(RepeatMode, repeatMode.name()) ;
                editor.commit() ;
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText) ;
        }
    }

    /**
     * SEQUENTIAL resets the plain icon and tints it with the inactive color; SHUFFLE keeps the
     * current drawable and tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int colorId ;
        final int ICON_RES_ID = R.drawable.ic_shuffle_black_24dp ;
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle) ;
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(ICON_RES_ID)) ;
                    colorId = iconColor ;
                    break ;
                case SHUFFLE:
                    colorId = accentColor ;
                    break ;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(ICON_RES_ID)) ;
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN) ;
                    return ;
            }
            imageButton.setColorFilter(colorId, PorterDuff.Mode.SRC_IN) ;
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the plain icon. OFF
     * is tinted with the inactive color and the other two with the accent; the colorPrimary filter
     * set for ALL_TRACKS is replaced by the accent filter applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int colorId ;
        final int ICON_RES_ID = R.drawable.ic_repeat_black_24dp ;
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat) ;
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(ICON_RES_ID)) ;
                    colorId = iconColor ;
                    break ;
                case ONE_TRACK:
                    final int ICON_ONE_RES_ID = R.drawable.ic_repeat_one_black_24dp ;
                    imageView.setImageDrawable(getResources().getDrawable(ICON_ONE_RES_ID)) ;
                    colorId = accentColor ;
                    break ;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(ICON_RES_ID)) ;
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary)) ;
                    colorId = accentColor ;
                    break ;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(ICON_RES_ID)) ;
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN) ;
                    return ;
            }
            imageView.setColorFilter(colorId, PorterDuff.Mode.SRC_IN) ;
        }
    }

    /**
     * Empty messages are skipped; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return ;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "",  Toast.LENGTH_SHORT) ;
        }
        if (toast != null) {
            toast.setText(message) ;
            toast.show() ;
        }
    }

    /**
     * -1 means no swatch: the accent comes from the toolbar theme if one resolves, and otherwise
     * accentColor keeps its previous value. iconColor becomes the theme's inactive color for that
     * accent, or the accent itself without a toolbar theme. Playback controls, title and times
     * take the accent; the shuffle and repeat indicators take iconColor.
     */
    private void applyThemeColors(int colorId) {
        if (colorId == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme) ;
            if (toolbarThemeId != 0) {
                Context context = ThemeUtils.getThemedContext(this, toolbarThemeId) ;
                colorId = ThemeUtils.getAccentColor(context) ;
                accentColor = colorId ;
            }
        }
        else {
            accentColor = colorId ;
        }
        iconColor = accentColor ;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme) ;
        if (toolbarThemeId != 0) {
            Context context = ThemeUtils.getThemedContext(this, toolbarThemeId) ;
            iconColor = ThemeUtils.getInactiveColor(context, accentColor) ;
        }
        int viewId = R.id.play ;
        ImageView playView = (ImageView)findViewById(viewId) ;
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN) ;
        }
        viewId = R.id.pause ;
        ImageView pauseView = (ImageView)findViewById(viewId) ;
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN) ;
        }
        viewId = R.id.track_title ;
        TextView titleView = (TextView)findViewById(viewId) ;
        if (titleView != null) {
            titleView.setTextColor(accentColor) ;
        }
        viewId = R.id.time_current ;
        TextView currentView = (TextView)findViewById(viewId) ;
        if (currentView != null) {
            currentView.setTextColor(accentColor) ;
        }
        viewId = R.id.prev ;
        ImageView prevButton = (ImageView)findViewById(viewId) ;
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN) ;
        }
        viewId = R.id.next ;
        ImageView nextButton = (ImageView)findViewById(viewId) ;
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN) ;
        }
        viewId = R.id.indicator_shuffle ;
        ImageView shuffleButton = (ImageView)findViewById(viewId) ;
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN) ;
        }
        viewId = R.id.indicator_repeat ;
        ImageView repeatButton = (ImageView)findViewById(viewId) ;
        if (repeatButton != null) {
            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN) ;
        }
        viewId = R.id.time_total ;
        TextView totalView = (TextView)findViewById(viewId) ;
        if (totalView != null) {
            totalView.setTextColor(accentColor) ;
        }
    }

    /**
     * Handles service broadcasts only while the service holds this playlist; broadcasts about
     * another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction() ;
            if (!isPlayingThisPlaylist()) {
                return ;
            }
            if ("net.calsazo.Sourat_Al_Baqara.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.STATE") ;
                intent.getIntExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 0) ;
                // A null or unknown state string makes valueOf throw.
                AudioService.PlayState playState = AudioService.PlayState.valueOf(stateString) ;
                switch (playState) {
                    // Preparing shows the pause button and resets the time so the new track
                    // appears started before audio arrives.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText() ;
                            setTrackTitle(title) ;
                        }
                        updatePlayPauseButtons(true) ;
                        startBlinking() ;
                        if (progressBar != null) progressBar.setProgress(0) ;
                        setCurrentTimeText("0:00") ;
                        break ;
                    case Playing:
                        refreshPlaybackUi() ;
                        updatePlayPauseButtons(true) ;
                        startBlinking() ;
                        break ;
                    case Paused:
                        updatePlayPauseButtons(false) ;
                        if (blinkTimer != null) blinkTimer.stop() ;
                        break ;
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar)findViewById(R.id.seekbar) ;
                        }
                        if (progressBar != null) progressBar.setProgress(0) ;
                        setCurrentTimeText("0:00") ;
                        updatePlayPauseButtons(false) ;
                        startBlinking() ;
                        // Stopping blanks a real title but keeps the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("") ;
                        }
                        break ;
                }
                // Rows are redrawn after each state change so per-track markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter() ;
                if (adapter != null) adapter.notifyDataSetChanged() ;
            }
            else if ("net.calsazo.Sourat_Al_Baqara.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int progress = intent.getIntExtra("net.calsazo.Sourat_Al_Baqara.extra.SEEK_POSITION", 0) ;
                    progressBar.setProgress(progress) ;
                    setCurrentTimeText(TimeFormatter.format(progress)) ;
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.NOW_PLAYING_TEXT") ;
                // An empty title becomes the placeholder; a title that arrives while the service
                // is stopped is blanked unless the placeholder is showing, matching the Stopped
                // case above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track) ;
                }
                else if (audioService != null &&
                        audioService.getPlayState() == AudioService.PlayState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "" ;
                    }
                }
                setTrackTitle(trackTitle) ;
            }
            else if ("net.calsazo.Sourat_Al_Baqara.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.ERROR_MESSAGE") ;
                if (errorMessage != null) setTrackTitle(errorMessage) ;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction() ;
            if (!"net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR".equals(action) ;
            }
        }
    }

    /**
     * Adopts a loaded or expanded playlist from the manager's shared slot and applies the saved
     * modes to it. A PLAYLIST_NOT_LOADED result starts an expand, and an expand error hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction() ;
            if ("net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // list or holds the old version of this one, in which case the service is handed
                // the new list below.
                boolean isNewService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) ;
                Playlist.RepeatMode repeatMode = getRepeatMode() ;
                Playlist.ShuffleMode shuffleMode = getShuffleMode() ;
                Playlist sharedPlaylist = Audio322559_PlaylistManager.getSharedPlaylist() ;
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist ;
                    playlist.repeatMode = repeatMode ;
                    playlist.shuffleMode = shuffleMode ;
                    syncWithServicePlaylist(playlist) ;
                    updateListAdapter() ;
                    Playlist.ShuffleMode bgShuffleMode = getShuffleMode() ;
                    updateShuffleIndicator(bgShuffleMode) ;
                    Playlist.RepeatMode bgRepeatMode = getRepeatMode() ;
                    updateRepeatIndicator(bgRepeatMode) ;
                    // The loaded list is saved straight back through the manager.
                    savePlaylistToFile() ;
                    if (isNewService) {
                        audioService.setPlaylist(playlist) ;
                        audioService.playerType = 0 ;
                    }
                    refreshPlaybackUi() ;
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlayState() == AudioService.PlayState.Paused) {
                        if (blinkTimer != null) blinkTimer.stop() ;
                    }
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing loaded, expandPlaylist builds the list from the resource arrays and
                // saves it afterwards.
                expandPlaylist() ;
            }
            else if ("net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isNewService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist))) ;
                Playlist.RepeatMode repeatMode = getRepeatMode() ;
                Playlist.ShuffleMode shuffleMode = getShuffleMode() ;
                Playlist expandedList = Audio322559_PlaylistManager.getSharedPlaylist() ;
                if (expandedList != null) {
                    playlist = expandedList ;
                    playlist.repeatMode = repeatMode ;
                    playlist.shuffleMode = shuffleMode ;
                    syncWithServicePlaylist(playlist) ;
                    updateListAdapter() ;
                    Playlist.ShuffleMode bgShuffleMode = getShuffleMode() ;
                    updateShuffleIndicator(bgShuffleMode) ;
                    Playlist.RepeatMode bgRepeatMode = getRepeatMode() ;
                    updateRepeatIndicator(bgRepeatMode) ;
                    if (isNewService) {
                        audioService.setPlaylist(playlist) ;
                        audioService.playerType = 0 ;
                    }
                }
                hideRefreshProgress() ;
            }
            else if ("net.calsazo.Sourat_Al_Baqara.Audio322559.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.STATUS") ;
                if (statusString != null) {
                    // Only ERROR_EXPANDING stops the spinner; a status name unknown to the enum
                    // makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString) ;
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        hideRefreshProgress() ;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist in the background, reconciling cache entries with file presence,
     * connectivity and the service. Saved flags are dropped or granted, queued downloads restart,
     * rows still marked PLAYING or STREAMING that are not current become STOPPED, and the current
     * item takes PLAYING, STREAMING or PAUSED from the service. onPostExecute redraws the list if
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The screen whose playlist and services are read from the background thread during
         * doInBackground.
         */
        Audio322559 activity ;

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean needsUpdate = false ;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean connected = NetworkChecker.isConnected() ;
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed() ;
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist()) ;
                    AudioItem currentItem ;
                    if (isCurrentPlaylist) currentItem = activity.audioService.getCurrentItem() ;
                    else currentItem = AudioItem.empty() ;
                    int count = activity.playlist.size() ;
                    // The loop checks isCancelled each step, so cancel(true) from onStop ends the
                    // walk between items.
                    for (int index = 0 ; index < count && !isCancelled() ; ++index) {
                        AudioItem item = activity.playlist.getItem(index) ;
                        if (item != null) {
                            String fileName = item.uri ;
                            boolean isCurrentItem = item.matches(currentItem) ;
                            if (activity.audioCacheService.isAvailable(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName) ;
                                // A pinned entry keeps its pin only while connected with its file
                                // present. A downloaded entry becomes saved under the same
                                // conditions, and otherwise goes back to NONE.
                                if (cacheItem.saved) {
                                    if (!(connected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(fileName, false) ;
                                        needsUpdate = true ;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(fileName, true) ;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE) ;
                                    }
                                    needsUpdate = true ;
                                }
                                CacheItem.CacheStatus status = cacheItem.status ;
                                // Queued downloads restart only while downloads are allowed, and
                                // never for live or non-downloadable items.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false) ;
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED) ;
                                    needsUpdate = true ;
                                }
                            }
                            // The current item's status is rewritten from the service on each
                            // pass; when the service is neither playing nor paused, continue
                            // leaves it unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheStatus playStatus ;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheStatus.STREAMING ;
                                    }
                                    else {
                                        playStatus = CacheItem.CacheStatus.PLAYING ;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    playStatus = CacheItem.CacheStatus.PAUSED ;
                                }
                                else {
                                    continue ;
                                }
                                activity.audioCacheService.setStatus(fileName, playStatus) ;
                                needsUpdate = true ;
                            }
                        }
                    }
                }
                else {
                    // Without the service only saved and downloaded states are reconciled; play
                    // statuses and queued downloads are left as they are.
                    int count = activity.playlist.size() ;
                    for (int index = 0 ; index < count && !isCancelled() ; ++index) {
                        AudioItem item = activity.playlist.getItem(index) ;
                        if (item != null) {
                            String fileName = item.uri ;
                            if (activity.audioCacheService.isAvailable(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName) ;
                                if (cacheItem.saved) {
                                    if (!(connected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(fileName, false) ;
                                        needsUpdate = true ;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(fileName, true) ;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE) ;
                                    }
                                    needsUpdate = true ;
                                }
                            }
                        }
                    }
                }
            }
            return needsUpdate ;
        }

        @Override
        protected final void onPostExecute(Boolean needsUpdate) {
            // The adapter is redrawn only if the task was not cancelled and changed at least one
            // entry.
            if (!isCancelled() && needsUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter() ;
                if (adapter != null) adapter.notifyDataSetChanged() ;
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
