/*
 * Shows an audio playlist screen: it builds or loads a Playlist, lists it in a RecyclerView, and
 * drives playback by binding to AudioService and sending it action intents. A connected
 * AudioCacheService, when there is one, handles downloads and cached files. Loading, expanding and
 * saving the list go through Audio322556_PlaylistManager, which hands lists over through its
 * static current playlist and answers with local broadcasts that PlaylistManagerReceiver turns
 * into a new currentPlaylist. Playback changes come back through the bound service and
 * AudioServiceReceiver and update the seek bar, time labels, title and play/pause buttons, and the
 * time label blinks while paused. Shuffle and repeat modes are kept in named shared preferences
 * and copied onto both the local and the service playlist. The service binding and the three
 * receivers are set up in onStart and released in onStop.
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

public class Audio322556 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, PlaylistAdapter.ItemActionListener, PlaylistAdapter.ExpandListener {
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this screen; isParentReachable returns its check of this
     * activity against "material".
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Set by onToolbarSwatchReady when it receives a background color other than -1, and painted
     * onto the music_controls bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved in instance state, and several paths
     * compare it with the no_track string to decide whether the title still needs filling or
     * clearing.
     */
    private String statusText;
    /**
     * Assigned when audioConnection connects and nulled only in onDestroy, so after onStop it can
     * still point at the service while audioBound is false. Every use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with localBroadcastManager, from onStart to onStop. The
     * null checks in both methods stop it from being registered twice or unregistered when absent.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheServiceBound;
    /**
     * Null unless cacheConnection has connected. When it is null, the context-menu cache actions
     * fall back to sending intents to AudioCacheService, and CacheSyncTask skips its whole pass.
     */
    private AudioCacheService cacheService;
    /**
     * Follows the same rule as audioServiceReceiver: it is non-null only while registered between
     * onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Fetched in onCreate. All three receivers register on it, so they only see broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop. CacheSyncTask checks isCancelled before each row, so the
     * cancel also ends its loop early.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track-info dialog, inflated when dialog 2 is created. onPrepareDialog fills
     * its rows, and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It survives recreation through
     * "TrackInfoScrollY", is reapplied by a posted scrollTo, and goes back to 0 whenever a new
     * result is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings fill the track-info dialog. onPrepareDialog hides the heading, line and
     * text of any field that is null or empty, and all six are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu request until the
     * fetch ends or is cancelled, and it is saved under "GettingTrackInfo". A restored value makes
     * onCreate treat the info as still pending.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so that the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Saved and restored with the instance state under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the track arrays must be expanded through the playlist
     * manager. It decides how onCreate gets the list, whether onRestart syncs it again and whether
     * onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true and no specific track is pending, track 0 plays once both the list and the service
     * are available. onServiceConnected and refreshList clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh action, or null when the menu has none or is not built yet. While it is
     * null, a refresh request is remembered in refreshing and started when the menu appears.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
     * lists and survives recreation as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be on screen. Its OK button and cancel clear it, and
     * it is saved so the dialog can be filled again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. Once onServiceConnected finds an equal list in the service, this
     * field and the service share one Playlist object, so an index or mode change made through
     * either is seen by both.
     */
    private Playlist currentPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSource cacheSource;

    /**
     * The seek bar and the views below are looked up lazily by id. onStop drops seekBar and
     * trackTitleView, and playTrackAt drops trackTitleView, so the next use finds the view again.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Stays -1 until onCreate reads AppInfo.getThemeId. The share paths pass it to
     * AppInfo.getAppName for their fallback text.
     */
    int themeId;
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode;
    /**
     * One Toast reused by showToast, so quick mode changes update the text of the same toast.
     */
    private Toast toast;
    /**
     * The accent tints active controls and labels. The secondary color, derived from the accent in
     * applyThemeColors, tints the inactive mode indicators. Both start at 0xdfffffff and are
     * replaced in onCreate and again when the toolbar swatch is ready.
     */
    private int accentColor;
    private int secondaryColor;
    /**
     * bindRequested is set when bindService is called, and audioBound when the connection arrives.
     * onStart binds only when both are false; onStop unbinds when either is true and then clears
     * both.
     */
    private boolean audioBound;
    private boolean bindRequested;

    /**
     * These four switches are all true from the constructor. They decide which entries
     * populateContextMenu adds and whether onContextItemSelected acts on them. shareOptionEnabled
     * keeps the share action in the toolbar menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareOptionEnabled;

    /**
     * The visibility that the next blink tick applies to the current-time label before flipping.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the main thread that builds the activity. Results
     * from background work are posted through it, so dialog changes run on that thread.
     */
    private final Handler handler;
    /**
     * Display rotation recorded in onCreate; it stays -1 when no display is returned.
     */
    private int rotation;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start. It
     * plays once both the list and the service exist and is then reset to -1, so it plays a single
     * time.
     */
    private int pendingAutoPlayTrack;

    /**
     * Connection to AudioService. It fills audioService and redraws the player bar. It then
     * reconciles the two playlists and finally runs any pending auto play, which needs both the
     * list and the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in serviceReference. refreshPlaybackUi and the checks
            // below tolerate a null result from get().
            Audio322556.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio322556.this.audioBound = true;
            Audio322556.this.refreshPlaybackUi();
            // If a track of this list is already paused when the screen reconnects, the time label
            // starts blinking right away.
            if (Audio322556.this.audioService != null && Audio322556.this.isCurrentPlaying() && Audio322556.this.audioService.getPlayState() == AudioService.PlayState.Paused) {
                Audio322556.this.startBlinking();
            }
            // Reconciling needs both a local list and a service. An equal, non-empty service list
            // replaces the local one and goes into the adapter, so the rows follow the service's
            // state. An empty or missing service list is replaced by the local list instead.
            if (Audio322556.this.currentPlaylist != null && Audio322556.this.audioService != null) {
                Playlist servicePlaylist = Audio322556.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio322556.this.currentPlaylist.isSameAs(servicePlaylist)) {
                        Audio322556.this.currentPlaylist = servicePlaylist;
                        Audio322556.this.audioService.playerType = 0;
                        Audio322556.this.audioService.setResumePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio322556.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio322556.this.audioService.setPlaylist(Audio322556.this.currentPlaylist);
                    Audio322556.this.audioService.playerType = 0;
                    Audio322556.this.audioService.setResumePlayback(false);
                }
                // A track from the launching intent wins over plain auto play, and both flags are
                // cleared after it plays. With no local list yet, both flags stay set, so
                // refreshList acts on them when the list arrives.
                if (Audio322556.this.pendingAutoPlayTrack >= 0) {
                    Audio322556.this.playTrackAt(Audio322556.this.pendingAutoPlayTrack);
                    Audio322556.this.pendingAutoPlayTrack = -1;
                    Audio322556.this.autoPlayPending = false;
                } else if (Audio322556.this.autoPlayPending) {
                    Audio322556.this.playTrackAt(0);
                    Audio322556.this.autoPlayPending = false;
                }
            }
            Audio322556.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old value until onDestroy.
            Audio322556.this.audioBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects "audio_cache.dat" and calls
     * mergeAndDelete with "Audio322556_cache.dat". On disconnect it clears the bound flag and
     * cacheSource.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio322556.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio322556.this.cacheServiceBound = true;
            Audio322556.this.cacheService.selectFile("audio_cache.dat");
            Audio322556.this.cacheService.mergeAndDelete("Audio322556_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio322556.this.cacheServiceBound = false;
            Audio322556.this.cacheSource = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the label alternates between
            // shown and hidden. Until the view has been looked up, a tick does nothing.
            if (Audio322556.this.currentTimeView != null) {
                if (Audio322556.this.blinkVisible) {
                    Audio322556.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio322556.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio322556.this.blinkVisible = !Audio322556.this.blinkVisible;
            }
        }
    });

    /**
     * Reads the service position once per run. It posts itself again after 1000 ms only while the
     * service reports playing, so the loop ends by itself when playback pauses or stops;
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio322556.this.audioService != null) {
                if (Audio322556.this.seekBar != null) {
                    int position = Audio322556.this.audioService.getPosition();
                    // -1 means the service has no position yet, and the label then shows "0:00".
                    if (position != -1) {
                        Audio322556.this.seekBar.setProgress(position);
                        Audio322556.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio322556.this.seekBar.setProgress(position);
                        Audio322556.this.setCurrentTimeText("0:00");
                    }
                    if (Audio322556.this.audioService.isPlaying()) {
                        Audio322556.this.seekBar.postDelayed(Audio322556.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * -1 marks "not set" for themeId, the pending permission request and its track, rotation
     * and pendingAutoPlayTrack.
     */
    public Audio322556() {
        this.themeId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerMode = PlayerMode.STREAM;
        this.toast = null;
        // Both colors are overwritten by applyThemeColors at the end of onCreate and again when
        // onToolbarSwatchReady runs.
        this.accentColor = 0xdfffffff;
        this.secondaryColor = 0xdfffffff;
        this.audioBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareOptionEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.pendingAutoPlayTrack = -1;
    }

    /**
     * Builds the share text for one item inside the listening_to string. A non-empty artist, album
     * and year go in parentheses after the title, comma separated and in that order. For example,
     * title "T" with artist "A" and year "1999" gives "T (A, 1999)", album "B" alone gives "T
     * (B)", and year alone gives "T (1999)". Remote items add a space and their uri.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String itemText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean shouldIncludeArtist = artist != null && artist.length() > 0;
                boolean shouldIncludedAlbum = album != null && album.length() > 0;
                boolean shouldIncludeYear = year != null && year.length() > 0;
                // With all three details empty, the title stays bare and gets no empty
                // parentheses.
                if (shouldIncludeArtist || shouldIncludedAlbum || shouldIncludeYear) {
                    String details = title + " (";
                    if (shouldIncludeArtist) {
                        details = details + artist;
                        if (shouldIncludedAlbum) {
                            details = details + ", " + album;
                        }
                        if (shouldIncludeYear) {
                            details = details + ", " + year;
                        }
                    } else if (!shouldIncludedAlbum) {
                        if (shouldIncludeYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (shouldIncludeYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    itemText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    itemText = title;
                }
            } else {
                // An item with no title falls back to its uri. With no uri either, or for a null
                // item, the format argument is empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    itemText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. requestCode 1, 2 or 3 selects the ringtone, notification or alarm sound type.
     * trackIndex becomes setAsRingtone's first argument. The pair is kept in pendingRequestCode and
     * pendingTrackIndex because the request may finish later in onRequestPermissionsResult,
     * which reads them back.
     */
    private void saveAudioWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the explanation dialog comes first, and only its positive
            // button requests the permission. The negative button, any other button and cancel all
            // clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio322556.this.pendingRequestCode = -1;
                                Audio322556.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code doubles as the permission request code,
                                // so onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio322556.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio322556.this.pendingRequestCode);
                                return;
                            default:
                                Audio322556.this.pendingRequestCode = -1;
                                Audio322556.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio322556.this.pendingRequestCode = -1;
                        Audio322556.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // The system prompt opens at once, and the set itself happens later in
                // onRequestPermissionsResult. This path returns with the pair still stored.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        // These three are the only types getSoundTypeName accepts.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // After a direct run the pair is cleared. A later write-settings result with code 50 then
        // finds nothing pending and does not repeat the set.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved list from Audio322556_playlist.json. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     * maxAgeMillis is one day from onRestart and a plain onCreate. onCreate passes 0
     * when a track-info dialog was showing or being fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Audio322556.PlaylistManager.action.LOAD", null, this, Audio322556_PlaylistManager.class);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", "Audio322556_playlist.json");
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One click listener serves every button; callers switch on which.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Fills the track-info fields for a live stream. With station info, the current song goes
     * under the item title after a blank line; for example, "Radio" and "Song" give "Radio", two
     * line separators, then "Song". The station block lists status, current and unique listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are blanked so their rows
     * hide, and the description comes from the item.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // Null, or the very instance returned by ShoutcastInfo.empty(), shows just the item title
        // and no station block.
        if (info != null && info != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
            // A non-zero status counts as online.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(eol)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(eol)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(eol)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends a live-stream info request. The request fields are cleared at once. The dialog work is
     * posted to the handler, so it runs on the handler's thread even when this is called from a
     * task callback: the progress dialog (3) is removed and discarded, the fields are filled, and
     * the info dialog (2) opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio322556.this.removeDialog(3);
                    Audio322556.this.setShoutcastTrackInfo(audioItem, info);
                    Audio322556.this.trackInfoScrollY = 0;
                    Audio322556.this.showingTrackInfo = true;
                    Audio322556.this.showDialog(2);
                    Audio322556.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Drops the finished request, as showTrackInfo does, so onSaveInstanceState stops saving it.
     */
    void clearTrackInfoRequest() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    /**
     * Called once the fields are filled: a fresh result always opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in the secondary color. SHUFFLE keeps the current
     * icon and tints it with the accent, so the active mode stands out. A missing view is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it is kept: the local list, the service's list, the
     * indicator, the "PLAYLIST_MODE" preference and an optional toast. Choosing SHUFFLE reorders
     * the local list first and redraws the rows.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // The service list is shuffled only when there is no local list, or when hasSameOrder says
        // it does not already follow the local order. This keeps a list that already matches the
        // local order from being shuffled a second time.
        Playlist pm = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (pm != null) {
            pm.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.currentPlaylist != null ? !pm.hasSameOrder(this.currentPlaylist) : true)) {
                pm.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, and loadShuffleModePref turns it back into a mode with
                // valueOf. commit writes synchronously before the toast shows.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon
     * in the accent, and ALL_TRACKS shows the plain icon in the accent. The colorPrimary filter
     * set for ALL_TRACKS is replaced by the accent filter applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            int color;
            switch (mode) {
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            v.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the local list, the indicator and the
     * "REPEAT_MODE" preference. The options menu passes null text, so only the player-bar button
     * shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * When both buttons exist, exactly one of play and pause is visible. Pause shows only when
     * playing is true and the service holds this screen's list, so playback of another list leaves
     * the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * lastBadHtml holds the last live stream whose status fetch returned null. Asking again for
     * that stream skips the fetch and shows empty station info. A null url never counts as
     * different. The field is volatile because it is written inside a task callback.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Resolves the name through the cache service and checks for the file on disk. With no cache
     * service, or with a null or empty name, it returns false without touching the disk.
     */
    private boolean cachedFileExists(String filePath) {
        return this.cacheService != null && filePath != null && filePath.length() > 0 && new File(this.cacheService.getFilePath(filePath)).exists();
    }

    /**
     * On API 23 and later, setting system sounds needs the write-settings grant, which the user
     * gives on a system settings screen rather than through a runtime prompt. The positive button
     * opens that screen for this package, and onActivityResult continues from the stored pair. The
     * negative button, any other button and cancel drop the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio322556.this.pendingRequestCode = -1;
                        Audio322556.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.calsazo.Sourat_Al_Baqara"));
                        // Code 50 is the request code onActivityResult watches for.
                        Audio322556.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio322556.this.pendingRequestCode = -1;
                        Audio322556.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio322556.this.pendingRequestCode = -1;
                Audio322556.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * A null or empty message shows nothing. The toast is created on first use with empty text and
     * reused after that.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Installs a freshly loaded or expanded list in the service. If the service list neither
     * matches currentPlaylist nor is the same playlist as the new one, nothing changes, so a
     * different playlist in the service is left alone. Otherwise the new list may take over the
     * service's current index and copies its play state before replacing the service's list. When
     * the service has no list, the new one is installed directly.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.matches(this.currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service list's own index is trusted only while the new list holds the
                    // service's current item there. Otherwise the item is searched in the new list,
                    // first as an AudioItem and then by url, so a reloaded list built from new
                    // objects still finds the track. Example: the service plays "x.mp3", which
                    // sits at index 2 of the new list, so index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(playlist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, keeps the new list's own
                    // current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list carries the service's play state, which saveListPosition later
                // stores as "playerState".
                playlist.playState = this.audioService.getPlayState();
            }
            // playerType is reset to 0 every time a playlist is handed to the service, here and in
            // playTrackAt, onClick and the receivers.
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Works out and applies the player-bar colors. -1 takes the accent from the toolbar theme's
     * themed context. Any other value, such as the title color from onToolbarSwatchReady, is used
     * as given. If -1 is passed and no toolbar theme resolves, the accent keeps its previous
     * value.
     */
    private void applyThemeColors(int accentColor) {
        int colorToolbar;
        if (accentColor == -1) {
            colorToolbar = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (colorToolbar != 0) {
                this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, colorToolbar));
            }
        } else {
            this.accentColor = accentColor;
        }
        // The secondary color starts equal to the accent and is replaced by getInactiveColor only
        // when a toolbar theme attribute resolves.
        this.secondaryColor = this.accentColor;
        colorToolbar = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (colorToolbar != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, colorToolbar), this.accentColor);
        }
        // The transport buttons and the title and time labels take the accent. The shuffle and
        // repeat indicators take the secondary color, and the indicator update methods retint them
        // per mode later.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView statusView = (TextView) findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(this.accentColor);
        }
        statusView = (TextView) findViewById(R.id.time_current);
        if (statusView != null) {
            statusView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        statusView = (TextView) findViewById(R.id.time_total);
        if (statusView != null) {
            statusView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream and, for the ringtone type, that the device has
     * telephony. Each failure shows a long toast and stops. On success the item, the list folder
     * and the type go to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            if (this.currentPlaylist != null) {
                AudioItem item;
                if (this.currentPlaylist.isValidIndex(index)) {
                    item = this.currentPlaylist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String timeStr) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeStr);
        }
    }

    /**
     * Selects a row and asks the service to play it. The local index is set even when nothing
     * plays. Playback needs the adapter to have a row at that index and a service reference; the
     * list is handed over first, then the play action is sent with TRACK_INDEX.
     */
    private void playTrackAt(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.playerType = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // When bound, the bar is redrawn now. Otherwise bindService is called, and
            // onServiceConnected redraws the bar when the connection arrives.
            if (this.audioBound) {
                refreshPlaybackUi();
                return;
            }
            this.bindRequested = true;
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
    }

    private void setCurrentTimeText(String timeStr) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeStr);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone, notification and alarm types; any other type throws
     * IllegalArgumentException, including from inside setAsRingtone's error toasts.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * no_track comparisons follow the last requested text.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. The template
     * playlist is handed over with setCurrentPlaylist before the service starts. It carries the
     * current shuffle and repeat modes and this class's name as owner. SAVE_AFTER_EXPANDING makes
     * the manager store the result, so the PLAYLIST_EXPANDED handler does not save again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Audio322556.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio322556_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio322556/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio322556_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322556_track_files);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322556_track_titles);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322556_track_descriptions);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322556_track_types);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", "Audio322556_playlist.json");
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Puts currentPlaylist into the adapter, creating the adapter on first use with this activity
     * for its three listener arguments, then scrolls to the saved row. With a service present,
     * pending auto play runs only if the service is stopped, or paused on a different list. A list
     * that is already playing or paused here is therefore not restarted.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio322556));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }
        restoreListPosition();
        if (this.currentPlaylist != null && this.audioService != null) {
            if (this.pendingAutoPlayTrack >= 0) {
                boolean isCurrentPlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(this.pendingAutoPlayTrack);
                }
                // The intent's track is dropped after one attempt even when playback was skipped.
                // Plain auto play clears its flag the same way below.
                this.pendingAutoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A fixed file name, unlike the getPreferences file used for the list position, which belongs
     * to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.calsazo.Sourat_Al_Baqara.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode first. loadRepeatModePref returns OFF for a missing key, so the list,
     * service and OFF fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (this.currentPlaylist != null) {
                repeatMode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Uses the same lookup order as getRepeatMode, with SEQUENTIAL as both the stored default and
     * the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleModePref();
        if (mode == null) {
            if (this.currentPlaylist != null) {
                mode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        // A missing key gives OFF. A stored string that is not a RepeatMode name makes valueOf
        // throw IllegalArgumentException.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * getPreferences is this activity's own file, separate from the named file getPrefs uses for
     * the modes.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing key scrolls to row 0.
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
     * -1, together with the list's play-state name and current index. It runs on every pause and
     * before a refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.playState.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the progress and the current-time label, looking up the seek bar first if it is not
     * cached.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True while the service holds this screen's playlist, whatever its play state. Player-bar
     * updates, the seek listener and AudioServiceReceiver depend on it.
     */
    private boolean isCurrentPlaying() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no separate write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns false,
     * which hides the ringtone entry and blocks the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only, removed or unmounted
     * storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * refreshing means a spinner is still owed. With the menu item present, the action view
     * expands at once and the flag is cleared. Without it the flag stays true, and
     * onCreateOptionsMenu starts the spinner once the item exists; onSaveInstanceState keeps the
     * flag across recreation.
     */
    private void startRefreshAnimation() {
        this.refreshing = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshing = false;
        }
    }

    /**
     * Collapses the action view if there is one and clears any owed spinner.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshing = false;
    }

    /**
     * Rebuilds the player bar from the service. When the service holds this screen's list, it
     * enables the seek bar, sets its maximum to the duration and fills an empty or no_track title.
     * It also shows the position and total time, starts the one-second poll while playing, and
     * attaches the seek listener and sets the buttons. Otherwise the bar is disabled and zeroed,
     * the title shows no_track, blinking stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, since onStop drops the cached reference.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isCurrentPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service text replaces the title only when none is showing yet, so a
                    // title set by a broadcast, such as an error message, is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getPosition();
                    String timeStr;
                    // A value of -1 from getPosition or getDuration shows "0:00", and in that case
                    // the bar is set to 0.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        timeStr = TimeFormatter.format(currentPosition);
                    } else {
                        this.seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The once-a-second poll starts only while the service is playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. While another list is in the service, a drag moves
                        // the label but does not seek.
                        if (fromUser && Audio322556.this.audioService != null) {
                            if (Audio322556.this.isCurrentPlaying()) {
                                Audio322556.this.audioService.seekTo(progress);
                            }
                            Audio322556.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // The idle state, shown when nothing of this list is in the service.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list is passed through setCurrentPlaylist before the service starts, as in expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Audio322556.PlaylistManager.action.SAVE", null, this, Audio322556_PlaylistManager.class);
        intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", "Audio322556_playlist.json");
        Audio322556_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and
     * forces the label visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the row index;
     * onContextItemSelected switches on the group and reads the index back. An invalid index
     * builds no entries, and the track-info entry (group 6) needs a non-null item.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(index)) {
            AudioItem item = this.currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, the same check setAsRingtone makes.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio322556_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns the theme checker's answer for "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If the grant now holds and a request
     * is pending, it moves on to the storage-permission step. If the grant is still missing, the
     * pending pair is dropped. Every result, including 50, also goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    saveAudioWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One handler for every player-bar button, chosen by view id; a null view does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the list to the service first, then sends the play action with the list's
            // current index, 0 when there is no list, and player type 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.playerType = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, it moves to the previous or next track itself.
                // Otherwise only the local cursor moves and the rows redraw, with nothing played.
                // With no list, a toast explains.
                if (isCurrentPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // Switches to the other shuffle mode, based on the stored value, with a toast for
                // the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Acts on a context-menu choice. getItemId is the row index set by populateContextMenu, and -1
     * goes to super. Groups 1 to 6 are the entries populateContextMenu adds; groups 11 to 19 act
     * on cached downloads and on playback of a row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem refreshedItem;
        PendingIntent pendingIntent;
        switch (item.getGroupId()) {
            // A sound type first needs the write-settings grant, then the storage permission. Each
            // step stores the code and row, so the flow can resume from onActivityResult or
            // onRequestPermissionsResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        saveAudioWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        saveAudioWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        saveAudioWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;

            // Shares the row's now-playing text. A missing list or item shows an error toast, and
            // nothing is sent.
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (this.currentPlaylist != null) {
                        AudioItem audioItem = this.currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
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

            // The item is kept in pendingItem, and showing dialog 3 makes onPrepareDialog start
            // the fetch for it.
            case 6:
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // For a remote, non-live row, the cache service receives the download together with a
            // PendingIntent for AudioService's PLAY request. This goes directly to the cache
            // service when it is connected, or inside a DOWNLOAD intent with AUTOPLAY set.
            case 11:
                if (this.currentPlaylist != null) {
                    refreshedItem = this.currentPlaylist.getItem(index);
                    if (refreshedItem != null && refreshedItem.isRemote() && !refreshedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents are matched by intent and request code, not by extras, so
                        // reusing a code with flags 0 would return an older one with its old
                        // extras.
                        int requestId = IdGenerator.nextId();
                        Playlist playlist = this.currentPlaylist;
                        String title = refreshedItem.title;
                        intent = new Intent("net.calsazo.Sourat_Al_Baqara.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", index);
                        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_MANAGER_PREFIX", Audio322556_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio322556_PlaylistManager.createLoadIntent(this, "Audio322556_playlist.json");
                        // The nested PendingIntent asks the playlist manager to load
                        // "Audio322556_playlist.json".
                        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                        pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                        if (pendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(refreshedItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", refreshedItem.uri);
                                intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY", true);
                                intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        // A null PendingIntent ends in an error toast.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Queues a download of a remote, non-live row without autoplay. It goes directly
            // through the cache service when connected, or through a DOWNLOAD intent with AUTOPLAY
            // false.
            case 12:
                if (this.currentPlaylist != null) {
                    refreshedItem = this.currentPlaylist.getItem(index);
                    if (refreshedItem != null && refreshedItem.isRemote() && !refreshedItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(refreshedItem.uri, false);
                            break;
                        }
                        intent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", refreshedItem.uri);
                        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            // Cancelling needs a connected cache service; there is no intent fallback.
            case 13:
                if (this.currentPlaylist != null && this.cacheService != null) {
                    refreshedItem = this.currentPlaylist.getItem(index);
                    if (refreshedItem != null) {
                        this.cacheService.cancelDownload(refreshedItem.uri);
                    }
                }
                break;

            // Both groups play the row just as a tap does.
            case 14:
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this list and isAvailable accepts the
            // row. The intents sent carry no row index.
            case 16:
                if (this.audioService != null && this.currentPlaylist != null) {
                    boolean canControl;
                    if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isAvailable(index)) {
                        canControl = true;
                    } else {
                        canControl = false;
                    }
                    if (canControl) {
                        this.audioService.playerType = 0;
                        this.audioService.setResumePlayback(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (this.audioService != null && this.currentPlaylist != null) {
                    boolean canControl;
                    if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isAvailable(index)) {
                        canControl = true;
                    } else {
                        canControl = false;
                    }
                    if (canControl) {
                        this.audioService.playerType = 0;
                        this.audioService.setResumePlayback(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Restarts a row from the beginning. For this list the service seeks to 0 and the
            // cached progress for the row's uri is zeroed. For another list only the cached
            // progress is zeroed, which needs the cache service. The rows redraw only when
            // something was reset.
            case 18:
                if (this.audioService != null && this.currentPlaylist != null) {
                    boolean progressReset = false;
                    if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isAvailable(index)) {
                        this.audioService.playerType = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.currentPlaylist.getUri(index), 0);
                        }
                        progressReset = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.currentPlaylist.getUri(index), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file, directly or through a DELETE intent to
            // AudioCacheService.
            case 19:
                if (this.currentPlaylist != null) {
                    refreshedItem = this.currentPlaylist.getItem(index);
                    if (refreshedItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFile(refreshedItem.uri);
                            break;
                        }
                        intent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", refreshedItem.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled here consumes the event, even when its checks let nothing happen.
        return true;
    }

    /**
     * Sets up the screen. It inflates the player bar, wires its buttons, prepares the list view
     * and restores saved state. It then gets the playlist either from the manager or straight from
     * resources, and finally applies theme colors. Binding to the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers on it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio322556_activity_title);
        // The player bar comes from a ViewStub and is inflated before the button lookups below,
        // which search the whole window.
        ViewStub audioControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsView != null) {
            audioControlsView.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of
            // taking the stub's.
            audioControlsView.setInflatedId(View.NO_ID);
            if (audioControlsView.inflate() == null) {
                audioControlsView.setVisibility(View.GONE);
            }
        }
        // Every button sends its clicks to onClick, which picks the action by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells the RecyclerView that its own size does not depend on the adapter
        // contents.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppInfo.getThemeId(this);
        }
        boolean trackInfoPending;
        // trackInfoPending is true when the track-info dialog was showing or a fetch was still
        // running, meaning pendingItem was restored. It selects the 0 age limit for loadPlaylist below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Restores an owed refresh spinner, which starts once the menu is built.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The intent extras are read only on a fresh start, so a recreated activity does not play
        // its launch track again.
        if (intent != null && savedInstanceState == null) {
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is already loading, no second request is sent, and its broadcast will
        // deliver the list. On a fresh start the expandable flags are recomputed; a restored start
        // keeps the saved ones. A running expansion restarts the spinner.
        if (!Audio322556_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio322556_track_types, R.array.Audio322556_track_files);
            // Expandable lists first try the saved file. PLAYLIST_NOT_LOADED then falls back to
            // expandPlaylist.
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays, with the stored modes and this class as owner, and shown at once without
                // the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio322556/playlist_3";
                expander = expander.fromResources(this, R.array.Audio322556_track_files, R.array.Audio322556_track_titles, R.array.Audio322556_track_descriptions, R.array.Audio322556_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                this.currentPlaylist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio322556_track_types, R.array.Audio322556_track_files);
            }
            if (Audio322556_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyThemeColors read the accent from the toolbar theme; the toolbar swatch may
        // supply a title color later.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: showDialog creates a dialog once through this method and runs
     * onPrepareDialog before each show, and removeDialog discards it so the next show creates it
     * again. Id 2 is the track-info dialog, and id 3 is the progress spinner shown while the info
     * loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Audio322556.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio322556.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running fetch, forgets the item and
                        // discards the dialog. With no task running, cancelling just closes the
                        // spinner.
                        if (Audio322556.this.infoTask != null) {
                            Audio322556.this.infoTask.cancel(true);
                            Audio322556.this.infoTask = null;
                            Audio322556.this.pendingItem = null;
                            Audio322556.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Builds the toolbar menu. Share stays as an if-room action when enabled and is removed
     * otherwise. Refresh stays only when needRefreshAction is set, and an owed spinner starts once
     * that item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the item and the service reference before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items; anything not handled falls through to the base activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The position is saved before expanding, so refreshList scrolls back to it when
            // PLAYLIST_EXPANDED delivers the new list.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The repeat items need a playlist; without one they are left to the base activity.
            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;

            // Prefers the service's now-playing text, unless it is empty or equals no_track,
            // followed by the uri of a remote item. Without a service track it uses the list's
            // current item through buildNowPlayingText. As a last resort it uses the listening_to
            // string with the app name.
            case R.id.share:
                String message = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(this.currentPlaylist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle items set the mode without a toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop needs a service reference; without one it does nothing.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is stored on every pause, so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For id 2 it copies the saved fields into the
     * inflated view. For id 3 it starts the background fetch whose result replaces the spinner.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Runs only while showingTrackInfo is set. Artist, album, year, station and
            // description each have a heading, a line and a text view; the three are shown
            // together when the field is non-empty and hidden together otherwise.
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows track_has_no_title.
                        titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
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
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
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
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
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
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Only the description path restores the scroll position.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling right away could be clamped against the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio322556.this.trackInfoScrollY);
                                    }
                                });
                            }
                            return;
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
                return;
            // Dialog 3 starts the fetch for pendingItem. A live stream gets an HTML fetch through
            // HtmlFetchTask unless its url equals lastBadHtml. An asset is read through a file
            // descriptor from the app's assets, and anything else goes to StreamInfoTask by uri.
            case 3:
                final AudioItem audioItem = this.pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            this.pendingItem = audioItem;
                            HtmlFetchTask shoutcastTask = new HtmlFetchTask(new Audio322556_ShoutcastCallback(this, audioItem));
                            this.infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        // A stream whose last fetch failed skips the network and shows only the
                        // title and description.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;
                    }
                    this.pendingItem = audioItem;
                    TrackInfoCallback listener = new Audio322556_TrackInfoCallback(this, audioItem);
                    // Asset paths are prefixed with the playlist folder when it is non-empty;
                    // folder "a" and url "b.mp3" give "a/b.mp3". openFd throws IOException for an
                    // absent or compressed asset, and then the info dialog shows the title and
                    // description only.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.infoTask = assetTask;
                        try {
                            String url = audioItem.uri;
                            // A restored screen has no playlist until its load ends.
                            String folder = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio322556_EmptyTrackInfoRunnable(this, audioItem));
                            }
                            return;
                        }
                    }
                    StreamInfoTask remoteTask = new StreamInfoTask(listener);
                    this.infoTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // With no pending item, for example after a cancel, the progress dialog is removed
                // through the handler and a toast says the info is unavailable.
                if (this.handler != null) {
                    this.handler.post(new Audio322556_TrackInfoErrorRunnable(this));
                }
                return;
            default:
                return;
        }
    }

    /**
     * Checks the submenu items that match the stored modes each time the menu opens. Repeat starts
     * from repeat_mode_off, so any mode other than ONE_TRACK and ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleRootItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleRootItem != null) {
            SubMenu shuffleMenu = shuffleRootItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checked = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatRootItem = menu.findItem(R.id.repeat_mode);
        if (repeatRootItem != null) {
            SubMenu repeatMenu = repeatRootItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem checked = repeatMenu.findItem(id);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 map to ringtone, notification and alarm, as in saveAudioWithPermission. The
     * row comes from pendingTrackIndex, since this callback carries no row.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request was interrupted; only an explicit
                // grant continues. The pending pair is cleared whatever the outcome.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are synced again. EXPANDED re-runs the expansion, and SAVED
        // reloads with a one-day limit.
        if (this.playlistExpandable) {
            AdHelper.reset();
            // Any status other than EXPANDED and SAVED leaves the list as it is.
            PlaylistStatus status = Audio322556_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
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
     * Set when the activity is kept across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what the track-info dialog, the spinner and the menu need after recreation. The scroll
     * offset is read from the live dialog only while it shows; otherwise nothing is saved for it,
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only an unfinished request is saved. A null pendingItem leaves the key absent, and
        // onCreate then reads null.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshing);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with a START intent unless a binding is already connected or pending.
     * It then registers the three local receivers and redraws the player bar with the service
     * reference it holds.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayMode(this);

        if (!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;

            Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when none is left from an earlier start, so
        // a restart does not register twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.broadcast.STATE_CHANGED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.POSITION_CHANGED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.TRACK_CHANGED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.Audio322556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.Audio322556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.Audio322556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.Audio322556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.calsazo.Sourat_Al_Baqara.Audio322556.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Before the connection arrives, this shows whatever the held service reference gives;
        // onServiceConnected redraws the bar again.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable list unless a save is already running, cancels the
     * cache sync and releases the service binding. It also unregisters the receivers, drops cached
     * views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio322556_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A requested binding is released, whether or not it has connected.
        if (this.audioBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The views are forgotten so that lookups after a restart find the current ones.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch color and leaves the bar as it is. The title color goes
     * to applyThemeColors in every case, and -1 there again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService between onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's current
     * playlist, apply the stored modes, sync the service, redraw the list and update the
     * indicators. NOT_LOADED falls back to expanding from resources, and an ERROR whose status is
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.calsazo.Sourat_Al_Baqara.Audio322556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before currentPlaylist is replaced. It is false without a service, and
                // true when the service has no list or holds the outgoing list; only then is the
                // new list pushed to the service again below.
                boolean isPlaying = !(Audio322556.this.audioService == null || (Audio322556.this.audioService.getPlaylist() != null && !Audio322556.this.audioService.getPlaylist().isSameAs(Audio322556.this.currentPlaylist)));
                Playlist.RepeatMode repeatMode = Audio322556.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio322556.this.getShuffleMode();
                Playlist newPlaylist = Audio322556_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio322556.this.currentPlaylist = newPlaylist;
                    // The stored modes override whatever the loaded file carried.
                    Audio322556.this.currentPlaylist.repeatMode = repeatMode;
                    Audio322556.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio322556.this.syncServicePlaylist(Audio322556.this.currentPlaylist);
                    Audio322556.this.refreshList();
                    Audio322556.this.updateModeIndicators();
                    // LOADED also asks the manager to save the list again, then redraws the player
                    // bar and resumes blinking for a paused track of this list.
                    Audio322556.this.savePlaylist();
                    if (isPlaying) {
                        Audio322556.this.audioService.setPlaylist(Audio322556.this.currentPlaylist);
                        Audio322556.this.audioService.playerType = 0;
                    }
                    Audio322556.this.refreshPlaybackUi();
                    if (Audio322556.this.audioService != null && Audio322556.this.isCurrentPlaying() && Audio322556.this.audioService.getPlayState() == AudioService.PlayState.Paused) {
                        Audio322556.this.startBlinking();
                    }
                }
                return;
            }
            if ("net.calsazo.Sourat_Al_Baqara.Audio322556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio322556.this.expandPlaylist();
                return;
            }
            // Adopts the list as LOADED does but skips the save and the player-bar redraw. The
            // spinner stops even when the manager had no list.
            if ("net.calsazo.Sourat_Al_Baqara.Audio322556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = !(Audio322556.this.audioService == null || (Audio322556.this.audioService.getPlaylist() != null && !Audio322556.this.audioService.getPlaylist().isSameAs(Audio322556.this.currentPlaylist)));
                Playlist.RepeatMode repeat = Audio322556.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio322556.this.getShuffleMode();
                Playlist newPlaylist = Audio322556_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio322556.this.currentPlaylist = newPlaylist;
                    Audio322556.this.currentPlaylist.repeatMode = repeat;
                    Audio322556.this.currentPlaylist.shuffleMode = shuffleMode;
                    Audio322556.this.syncServicePlaylist(Audio322556.this.currentPlaylist);
                    Audio322556.this.refreshList();
                    Audio322556.this.updateModeIndicators();
                    if (isPlaying) {
                        Audio322556.this.audioService.setPlaylist(Audio322556.this.currentPlaylist);
                        Audio322556.this.audioService.playerType = 0;
                    }
                }
                Audio322556.this.stopRefreshAnimation();
                return;
            }
            // ERROR carries a status name, and only ERROR_EXPANDING has an effect; PLAYLIST_SAVED
            // is ignored.
            if (!"net.calsazo.Sourat_Al_Baqara.Audio322556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.calsazo.Sourat_Al_Baqara.Audio322556.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio322556.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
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
     * Applies AudioService broadcasts to the player bar, and ignores all of them while the service
     * holds another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio322556.this.isCurrentPlaying()) {
                return;
            }
            // STATE_CHANGED switches on the state's enum name, then redraws the rows so each row's
            // state follows.
            if ("net.calsazo.Sourat_Al_Baqara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.STATE");
                intent.getIntExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the progress.
                    case Preparing:
                        if (Audio322556.this.audioService != null) {
                            Audio322556.this.setTrackTitle(Audio322556.this.audioService.getNowPlayingText());
                        }
                        Audio322556.this.updatePlayPauseButtons(true);
                        Audio322556.this.stopBlinking();
                        if (Audio322556.this.seekBar != null) {
                            Audio322556.this.seekBar.setProgress(0);
                        }
                        Audio322556.this.setCurrentTimeText("0:00");
                        break;

                    // Stopped zeroes the bar, shows play, stops blinking and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        Audio322556.this.resetSeekBar();
                        Audio322556.this.updatePlayPauseButtons(false);
                        Audio322556.this.stopBlinking();
                        if (Audio322556.this.statusText != null && !Audio322556.this.statusText.equals(Audio322556.this.getString(R.string.no_track))) {
                            Audio322556.this.setTrackTitle("");
                        }
                        break;

                    // Playing redraws the whole bar, which also restarts the poll.
                    case Playing:
                        Audio322556.this.refreshPlaybackUi();
                        Audio322556.this.updatePlayPauseButtons(true);
                        Audio322556.this.stopBlinking();
                        break;

                    // Paused shows play and blinks the time label until the next state change.
                    case Paused:
                        Audio322556.this.updatePlayPauseButtons(false);
                        Audio322556.this.startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio322556.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // POSITION_CHANGED moves the bar and the label; a missing position extra reads as 0.
            if ("net.calsazo.Sourat_Al_Baqara.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio322556.this.seekBar != null) {
                    int position = intent.getIntExtra("net.calsazo.Sourat_Al_Baqara.extra.SEEK_POSITION", 0);
                    Audio322556.this.seekBar.setProgress(position);
                    Audio322556.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Missing or empty text becomes no_track. Real text that arrives while the service is
            // stopped is blanked if the title shows something other than no_track.
            if ("net.calsazo.Sourat_Al_Baqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.NOW_PLAYING_TEXT");
                if (statusText != null && statusText.length() != 0) {
                    if (Audio322556.this.audioService != null && Audio322556.this.audioService.getPlayState() == AudioService.PlayState.Stopped && Audio322556.this.statusText != null && !Audio322556.this.statusText.equals(Audio322556.this.getString(R.string.no_track))) {
                        statusText = "";
                    }
                } else {
                    statusText = Audio322556.this.getString(R.string.no_track);
                }
                Audio322556.this.setTrackTitle(statusText);
                return;
            }
            // ERROR shows its message in the title, and TRACK_CHANGED makes no change here.
            if (!"net.calsazo.Sourat_Al_Baqara.broadcast.TRACK_CHANGED".equals(action) && "net.calsazo.Sourat_Al_Baqara.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.ERROR_MESSAGE");
                if (error != null) {
                    Audio322556.this.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * A background pass that reconciles the cache service's record for each row with the disk, the
     * network and the service's playback. It returns whether any record changed, and it works
     * through the activity held in its activity field. Without both a list and a cache service it
     * changes nothing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio322556 activity;

        /**
         * Runs on a background thread; the returned Boolean reaches onPostExecute.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.currentPlaylist;
            boolean modified = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean connected = NetworkChecker.isConnected();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrent = this.activity.currentPlaylist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another list, rows are compared with
                    // AudioItem.empty() instead of the playing item.
                    AudioItem currentItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.currentPlaylist.size();
                    // isCancelled is checked before each row, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (this.activity.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A saved entry loses its saved flag when its file is gone or the
                                // network is not connected. A DOWNLOADED entry that is not saved
                                // becomes saved if the file exists; otherwise it drops back to
                                // NONE.
                                if (cacheItem.saved) {
                                    if (!(connected && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setSaved(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (connected && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setSaved(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // While downloads are allowed, a QUEUED entry gets its download restarted
                                // if the item is remote and not live. PLAYING or STREAMING on any
                                // item other than the one the service plays is stale and becomes
                                // STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    modified = true;
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while the
                            // service plays, and PAUSED while it is paused. A stopped service
                            // leaves that record unchanged.
                            if (isCurrent && isCurrentItem) {
                                CacheItem.CacheStatus newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                this.activity.cacheService.setStatus(url, newStatus);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved and downloaded checks run, and play-state
                    // records are not touched.
                    int count = this.activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.isAvailable(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.saved) {
                                    if (connected && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setSaved(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (this.activity.currentPlaylist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only for a pass that was not cancelled and changed something, and only
         * while the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
