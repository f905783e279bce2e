/*
 * Shows one playlist in a RecyclerView and drives playback in a bound AudioService through a music
 * bar. It also offers per-track actions: track info, set as a sound, share, download and delete.
 * Audio322553_PlaylistManager supplies the playlist through local broadcasts, and its static
 * current-playlist slot carries the list in both directions. AudioServiceReceiver and
 * refreshPlaybackUi mirror service state, but only while isPlayingCurrentPlaylist holds. Shuffle
 * and repeat modes live in app-wide preferences and override what a loaded list carries. onStart
 * binds the service and registers the receivers, and onStop saves, unbinds and unregisters, so
 * those fields are valid only between the two.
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

public class Audio322553 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, PlaylistAdapter.ItemActionListener, PlaylistAdapter.ExpandListener
{
    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this screen. isParentReachable asks it whether the current theme
     * counts as "material", so no per-instance state is kept in it.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Filled from AppInfo.getThemeId in onCreate. The share actions pass it to AppInfo.getAppName
     * when no track text can be built.
     */
    int themeId = -1;
    /**
     * pendingRequestCode holds the menu id of a pending set-as-sound action and pendingTrackIndex
     * holds its track index. Both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Written only by onToolbarSwatchReady, and only when the swatch is not -1. It becomes the
     * background of the music bar.
     */
    private int toolbarColor;
    /**
     * Refreshed from PodcastPreferences.getPlayMode on every onStart, before the service bind and
     * receiver registration in the same method.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * Cached view lookups. Each setter falls back to findViewById while its field is null. onStop
     * and playTrack null titleView, and onStop nulls seekBar, so a later call looks them up again
     * in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The last text given to setTrackTitle, saved as StatusText and restored in onCreate. Stop
     * handling, now-playing text and refreshPlaybackUi compare it with the no_track string to
     * decide whether they may overwrite the title.
     */
    private String statusText;
    /**
     * Created in onCreate. saveListPosition reads its first fully visible row, and
     * restoreListPosition scrolls it back there after each refreshList.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True when Playlist.isExpandable accepts the track type and file arrays. It gates loading
     * through the manager, saving in onStop and the reload in onRestart, and it survives
     * recreation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by onServiceConnected and refreshList. When it is set and no auto-play track waits,
     * they play track 0 and then clear it.
     */
    private boolean pendingReload;
    private boolean retainingInstance;
    /**
     * Its maximum is set to the service's duration, so progress values are positions in the same
     * units that getPosition and seekTo use.
     */
    private SeekBar seekBar;

    /**
     * The list on screen. onServiceConnected may swap in the service's instance, and
     * PlaylistManagerReceiver swaps in the manager's, so code must not keep a reference to it
     * across those callbacks.
     */
    private Playlist playlist;

    /**
     * Whether the options menu keeps its refresh item. It is saved as NeedRefreshAction, and a
     * fresh onCreate sets it to the value of playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. startProgress and stopProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed. onCreateOptionsMenu honours it,
     * and it is saved as StartProgressWhenActionReady.
     */
    private boolean progressPending;

    /**
     * Created lazily by showToast and then reused, so a quick run of mode changes updates one
     * toast instead of stacking several.
     */
    private Toast toast = null;
    /**
     * A single Toast is reused, so each call updates the same toast's text. Null or empty text
     * shows nothing.
     */
    private void showToast(String header)
    {
        if (header != null && header.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(header);
                toast.show();
            }
        }
    }

    /**
     * Both start at the same value. applyThemeColors replaces them: activeColor tints the playback
     * controls, the title and the times, and inactiveColor tints shuffle and repeat while they are
     * off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Reached through the binder's serviceReference in onServiceConnected and nulled in onDestroy.
     * Almost every caller checks it for null, because it stays null until the first bind
     * completes.
     */
    private AudioService audioService;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop. onStop uses it
     * with bindRequested to decide whether an unbind is owed.
     */
    private boolean serviceBound = false;
    /**
     * Set while a bind is pending, so onStart and playTrack do not bind twice.
     */
    private boolean bindRequested = false;
    /**
     * Non-null exactly while registered. onStart creates and registers it, and onStop unregisters
     * it and nulls the field, so a second onStart never registers a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Each flag gates both sides of its menu action: populateContextMenu adds the entry only when
     * the flag is set, and onContextItemSelected acts only when it is still set.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Chooses between pinning the share item to the action bar with an icon and removing it from
     * the options menu altogether.
     */
    private boolean shareInActionBar = true;
    /**
     * Toggled on every blinker tick, and read before each toggle to pick the visibility of the
     * current-time view.
     */
    private boolean blinkVisible = false;

    // Makes the current time flash while playback is paused
    private BlinkTimer blinker = new BlinkTimer
    (
        new Runnable()
        {
            @Override
            public void run()
            {
                // The tick changes nothing until currentTimeView has been looked up, so a blink
                // started before the music bar is bound is harmless.
                if (Audio322553.this.currentTimeView != null)
                {
                    Audio322553.this.currentTimeView.setVisibility(Audio322553.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    // Visibility alternates on each tick. The first tick hides the time, because
                    // blinkVisible starts false.
                    Audio322553.this.blinkVisible = !Audio322553.this.blinkVisible;
                }
            }
        }
    );
    /**
     * Non-null exactly while registered, following the same onStart and onStop pairing as the
     * other receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained first in onCreate, because onStart registers all three receivers through it and
     * onStop unregisters them through the same instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created with the activity on the main thread. Runnables posted to it run on the UI thread
     * after the current callback returns, which lets track-info code leave onPrepareDialog before
     * it touches dialogs.
     */
    final private Handler handler = new Handler();
    /**
     * Found in onCreate and used without null checks by most code that redraws the list, so every
     * such path expects onCreate to have run.
     */
    protected RecyclerView recyclerView;
    private int rotation = -1;

    /**
     * Managed-dialog ids. showDialog and removeDialog take them, onCreateDialog builds each dialog
     * once, and onPrepareDialog fills it on every show.
     */
    final public static int SHOW_TRACK_INFO_DIALOG = 2;
    final public static int SHOW_PROGRESS_DIALOG = 3;

    /**
     * The inflated body of the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. onTrackInfoLoaded fills them, onPrepareDialog shows or
     * hides a section for each, and onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is wanted. A non-null value makes onPrepareDialog of the progress dialog
     * start a fetch for it. It is saved as GettingTrackInfo and restored in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI whose page isNewHtml treats as already seen. It is saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True from onTrackInfoLoaded until the info dialog is closed or cancelled. onPrepareDialog
     * fills the views only while it holds, and a true value also stops onCreate from accepting a
     * cached playlist.
     */
    boolean showingTrackInfo;

    /**
     * The track to play once both the playlist and the service are ready. -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for an item. Example: title "T" with album "A" and year "Y" gives "T
     * (A, Y)", and a remote item adds a space and its URI. Without a title, only the URI is used.
     * The result is always wrapped in the listening_to string, even when empty.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            final String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                nowPlaying = title;

                // Parentheses appear only when at least one of album, artist and year is set.
                // Missing parts drop their commas.
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying += " (";
                    // Example: album missing, artist "B" and year "Y" give "T (B, Y)". Year alone
                    // gives "T (Y)". Album and year without artist give "T (A, Y)".
                    if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasArtist)
                            nowPlaying += ", " + artist;
                        if (hasYear)
                            nowPlaying += ", " + year;
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            nowPlaying += artist;
                            if (hasYear)
                                nowPlaying += ", " + year;
                        }
                        else
                        {
                            if (hasYear)
                                nowPlaying += year;
                        }
                    }
                    nowPlaying += ")";
                }
                // The URI is appended only in the titled branch. An untitled item already uses its
                // URI as the whole text, so it is never doubled.
                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else
            {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * Second step of the set-as-sound flow, reached once the write-settings right is in place. It
     * makes sure WRITE_EXTERNAL_STORAGE is held before setAsSound runs. A rationale dialog comes
     * first when the platform asks for one; otherwise the permission is requested directly.
     */
    private void requestWriteAndSetSound(int mediaType, int trackIndex)
    {
        // The menu id and track index are kept in fields because the permission and settings round
        // trips hand back only a request code.
        pendingRequestCode = mediaType;
        pendingTrackIndex = trackIndex;
        // Only the storage permission is checked here. The write-settings right was checked by
        // onContextItemSelected or onActivityResult before this call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The menu id also serves as the permission request code, so
                                    // onRequestPermissionsResult can tell which kind of sound to
                                    // set.
                                    ActivityCompat.requestPermissions(Audio322553.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                case DialogInterface.BUTTON_NEUTRAL:
                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                // No rationale is needed, so the system prompt opens at once.
                // onRequestPermissionsResult receives the answer under the same menu-id request
                // code and finishes the flow.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            }
        }
        else
        {
            // The permission is already held, so the sound is set at once and the pending request
            // is cleared afterwards.
            switch (pendingRequestCode)
            {
                // The menu id picks the RingtoneManager type, which is also the only kind of value
                // getTypeLabel accepts without throwing.
                case SET_AS_RINGTONE_MENU_ID:
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SET_AS_NOTIFICATION_SOUND_MENU_ID:
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SET_AS_ALARM_SOUND_MENU_ID:
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, with maxAgeMillis in the
     * MAX_AGE_MILLISECS extra. onCreate passes either 0 or one day. The receiver handles the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent;
        intent = new Intent("net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.action.LOAD", null, Audio322553.this, Audio322553_PlaylistManager.class);
        if (intent != null)
        {
            // This file name ties the load to the file that savePlaylist and expandPlaylist write,
            // so a load finds what the last save stored.
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
            // The answer arrives later as a local broadcast to PlaylistManagerReceiver, not as a
            // return value. Nothing on screen changes until that receiver runs.
            startService(intent);
        }
    }

    /**
     * Used by the permission flows. Their listeners must clear pendingRequestCode and
     * pendingTrackIndex on any answer except a positive one, or a stale request stays parked.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener)
    {
        // Builds an OK and Cancel dialog for the permission flows.
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio322553.this);
        if (builder != null)
        {
            builder.setMessage(message);
            // The same listener serves both buttons and tells them apart by the which argument it
            // receives.
            builder.setPositiveButton(android.R.string.ok, callback);
            builder.setNegativeButton(android.R.string.cancel, callback);
            // Back or an outside tap goes to the cancel listener, not the click listener, so
            // callers pass both to clear their parked request in every case.
            builder.setOnCancelListener(cancelListener);
            final AlertDialog dialog = builder.create();
            if (dialog != null)
                dialog.show();
        }
    }

    /**
     * Called from fetch callbacks. The dialog work is posted to the handler, which was created
     * with the activity on the main thread.
     */
    void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        // The task and item are cleared before the post. A cancel of the progress dialog in
        // between then finds no task and only cancels the dialog, instead of cancelling a fetch
        // that has already finished.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // removeDialog drops the managed progress dialog, so it is not brought
                        // back when the activity is recreated.
                        removeDialog(SHOW_PROGRESS_DIALOG);

                        // Compared by reference, so only the instance returned by
                        // ShoutcastInfo.empty() counts as no data.
                        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
                        {
                            final String br = System.getProperty("line.separator");
                            // When a song title exists, the stream title is followed by two line
                            // separators and then the song.
                            if (shoutcastInfo.getSongTitle().length() > 0)
                                trackInfoTitle = item.title + br + br + shoutcastInfo.getSongTitle();
                            else
                                trackInfoTitle = item.title;

                            // A nonzero status reads as online.
                            trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
                            // Example: 3 current and 2 unique listeners fill the two placeholders
                            // of metadata_current_listeners in that order. The peak, max and
                            // bitrate lines each take one value, and only the last line lacks a
                            // trailing separator.
                            trackInfoShoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + br;
                            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + br;
                            trackInfoShoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + br;
                            trackInfoShoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are blanked so onPrepareDialog hides those
                        // sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        // The description always comes from the playlist item, not from stream
                        // data, so a stream with no page data still shows its own description.
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        // Set before showDialog, because onPrepareDialog fills the views only
                        // while showingTrackInfo is true.
                        showingTrackInfo = true;
                        showDialog(SHOW_TRACK_INFO_DIALOG);
                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    // Clears the pending track-info request once its answer has arrived
    void clearTrackInfoRequest()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    // Shows newly filled track info from its top
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Paints the shuffle button for a mode. SEQUENTIAL and any other value restore the plain
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode type)
    {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (type)
            {
                // In SHUFFLE mode the drawable is not replaced, only tinted active.
                case SHUFFLE:
                {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the shown playlist and the service's playlist. It then
     * redraws the list and the indicator, stores the mode under PLAYLIST_MODE and shows the
     * description as a toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode type, String description)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = type;
            // Shuffling reorders the shown playlist now. Switching to SEQUENTIAL leaves the
            // current order as it is.
            if (type == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
            // Notifying the adapter makes the list show the reshuffled order right away.
            // recyclerView must already exist, so this runs only after onCreate.
            if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }

        // The service's list is read after the shown list has been shuffled, so the order check
        // below compares it with the new order.
        Playlist savedPlaylist = null;
        if (audioService != null)
            savedPlaylist = audioService.getPlaylist();

        if (savedPlaylist != null)
        {
            savedPlaylist.shuffleMode = type;
            if (type == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is reshuffled only when its order differs from the one
                // just shuffled. A playlist already in the same order, including the same
                // instance, is not shuffled a second time.
                if (playlist == null || !savedPlaylist.hasSameOrder(playlist))
                    savedPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(type);
        // Stored in the app-wide file, where getShuffleMode reads it first. The stored mode
        // therefore wins over whatever a later loaded playlist carries.
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null)
        {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", type.name());
                // commit writes synchronously, so the mode is stored before any getter reads it
                // back.
                editor.commit();
            }
        }
        if (description != null && description.length() > 0)
            showToast(description);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode type)
    {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (type)
            {
                // ONE_TRACK swaps in the repeat-one icon. OFF and unknown modes use the plain icon
                // tinted inactive.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ALL_TRACKS uses the plain repeat icon with the active tint. Only the icon tells
                // it from ONE_TRACK, and only the tint tells it from OFF.
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode in the same way setShuffleMode applies a shuffle mode: playlist,
     * indicator, a synchronous save under REPEAT_MODE, and a toast for a non-empty description.
     * The options menu passes null, so it shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode type, String description)
    {
        // The service is told through its setter, while the shown playlist just takes the field.
        if (audioService != null)
            audioService.setRepeatMode(type);
        if (playlist != null)
            playlist.repeatMode = type;
        updateRepeatIndicator(type);
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null)
        {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", type.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0)
            showToast(description);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Without a service, playerPlaying stays false, so the play button shows even if the
        // caller reports playing. Playback of another list also leaves play visible.
        boolean playerPlaying = false;
        if (audioService != null)
        {
            if (playing && isPlayingCurrentPlaylist())
                playerPlaying = true;
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (playerPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playerPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Parks the request and asks the user to open the write-settings screen. A positive answer
     * continues in onActivityResult.
     */
    private void requestWriteSettingsPermission(int mediaType, int trackIndex)
    {
        pendingRequestCode = mediaType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // The answer from the per-app write-settings screen comes back through
                            // onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page of this app rather
                            // than a general list, so the user toggles the right for this package
                            // only.
                            intent.setData(Uri.parse("package:" + "net.calsazo.Sourat_Al_Baqara"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_NEUTRAL:
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Looks the view up lazily and ignores the text when the layout has no time_total view.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Recolors every music-bar control. onCreate calls it with -1, and onToolbarSwatchReady calls
     * it with the swatch color, so a palette color later replaces the theme-derived one.
     */
    private void applyThemeColors(int colorInt)
    {
        // -1 means the active color comes from the toolbar theme. Without such a theme, the
        // previous active color stays.
        if (colorInt == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(Audio322553.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                colorInt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Audio322553.this, toolbarTheme));
                activeColor = colorInt;
            }
        }
        else
        {
            activeColor = colorInt;
        }

        // The inactive color is derived from the active one, or equals it when there is no toolbar
        // theme.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(Audio322553.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // getInactiveColor receives the new active color, so the inactive tint follows any
            // change of the active one.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio322553.this, toolbarTheme), activeColor);
        }

        // Each control is looked up afresh rather than through the cached fields, so this also
        // works before those fields are filled.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            final PorterDuff.Mode filterMode = PorterDuff.Mode.SRC_IN;
            play.setColorFilter(activeColor, filterMode);
        }

        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            final PorterDuff.Mode filterMode = PorterDuff.Mode.SRC_IN;
            pause.setColorFilter(activeColor, filterMode);
        }

        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);

        final TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(activeColor);

        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            final PorterDuff.Mode filterMode = PorterDuff.Mode.SRC_IN;
            prev.setColorFilter(activeColor, filterMode);
        }

        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            final PorterDuff.Mode filterMode = PorterDuff.Mode.SRC_IN;
            next.setColorFilter(activeColor, filterMode);
        }

        // Both indicators are painted inactive here. updateShuffleIndicator and
        // updateRepeatIndicator repaint them for the current mode when called.
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            final PorterDuff.Mode filterMode = PorterDuff.Mode.SRC_IN;
            shuffleIndicator.setColorFilter(inactiveColor, filterMode);
        }

        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            final PorterDuff.Mode filterMode = PorterDuff.Mode.SRC_IN;
            repeatIndicator.setColorFilter(inactiveColor, filterMode);
        }

        final TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(activeColor);
    }

    /**
     * Final step of the set-as-sound flow, after both permission steps. It checks storage, the
     * playlist, the index, the track type and telephony, and then passes the item, the folder and
     * the RingtoneManager type to SetRingtoneService. Each failure shows its own long toast.
     */
    private void setAsSound(int trackNumber, int purpose)
    {
        // Nothing is set without mounted external storage. The message names the requested sound
        // type.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null, which leads to the could-not-get-item
                // toast rather than an exception.
                if (playlist.isValidIndex(trackNumber))
                {
                    audioItem = playlist.getItem(trackNumber);
                }
                if (audioItem != null)
                {
                    // Live streams are refused with a message that names the requested sound type.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Audio322553.this, Audio322553.this.getString(R.string.unable_to_set_live_stream, getTypeLabel(purpose)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones are refused on devices without telephony, which matches
                    // populateContextMenu hiding that entry there.
                    if (!isPhoneDevice() && purpose == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio322553.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = null;
                    intent = new Intent(Audio322553.this, SetRingtoneService.class);
                    if (intent != null)
                    {
                        // The service receives the item, the playlist's audio folder and the
                        // RingtoneManager type. Its broadcasts are registered in onStart.
                        intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The folder lets the service resolve a relative item URI against the
                        // playlist's audio folder, just as the asset lookup in onPrepareDialog
                        // does.
                        intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_TYPE", purpose);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(Audio322553.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(Audio322553.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(Audio322553.this, Audio322553.this.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(purpose)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily. The blinker and stopBlinking rely on this field once it is set.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Plays a track of the shown playlist through the service. Playback needs the adapter to
     * return an item for the index and a service instance. Without them, only the playlist's
     * current index moves.
     */
    private void playTrack(int trackIndex)
    {
        // The index moves even with no service bound, so a later press of the play button, which
        // sends getCurrentIndex, starts this same track.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem selectedItem = null;
        // The cast expects the AudioListAdapter that refreshList installs. Before refreshList has
        // run, the adapter is null and nothing plays.
        final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if (audioListAdapter != null)
            selectedItem = audioListAdapter.getItem(trackIndex);

        if (selectedItem != null && audioService != null)
        {
            // The service receives the shown playlist first, so the TRACK_INDEX extra refers to
            // positions in this list.
            audioService.setPlaylist(playlist);
            // The retry count and resume flag are reset for every explicit play.
            audioService.playerType = 0;
            audioService.setResumePlayback(false);

            // Built from the bound service's own play action and class, so playback starts through
            // startService while the bind only keeps the connection.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            if (intent != null)
            {
                intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached view makes setTrackTitle look the title view up again.
                titleView = null;

                // When unbound, a bind starts and onServiceConnected redraws. bindRequested keeps
                // onStart from binding a second time.
                if (!serviceBound)
                {
                    bindRequested = true;
                    // The play intent doubles as the bind intent, so the bind reaches the same
                    // service class.
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlaybackUi();
            }
        }
    }

    /**
     * Used only for the write-settings screen and matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Shared by the LOAD, SAVE and EXPAND requests and by the reload PendingIntent in the
     * download-and-play action, so all of them address one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio322553_playlist.json";
    /**
     * The shared cache file that the cache connection selects before it merges in the file
     * specific to this screen.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    // Group ids of the row context menu; the set-as-sound ids also serve as permission request codes
    private static final int TRACK_INFO_MENU_ID = 6;
    private static final int SET_AS_RINGTONE_MENU_ID = 1;
    private static final int SET_AS_NOTIFICATION_SOUND_MENU_ID = 2;
    private static final int SET_AS_ALARM_SOUND_MENU_ID = 3;
    /**
     * The track index travels as the item id, so one group id covers the share action for every
     * row.
     */
    private static final int SHARE_AUDIO_MENU_ID = 4;

    /**
     * These keys must equal the literals written in setShuffleMode and setRepeatMode, which spell
     * them out instead of using these constants.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Changed only by the cache connection callbacks.
     */
    private boolean cacheBound;
    /**
     * Null until the cache connection succeeds. While it is null, the download and delete actions
     * fall back to service intents, the cancel action does nothing, and CacheSyncTask reports no
     * change.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled with interruption and cleared in onStop, so a pass never outlives the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheSource pendingRequest;

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Once bound, the cache file is selected first and mergeAndDelete runs on the
            // activity-specific file second. Keep this order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete("Audio322553_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Any pending request is dropped together with the connection.
            pendingRequest = null;
        }
    };

    /**
     * Reads the position once and reschedules itself every 1000 ms only while the service plays.
     * Pausing ends the loop until refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 gets special handling below, so the time label never shows
                    // a negative time.
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00". The SeekBar clamps the -1 progress to its
                    // minimum.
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

                    // The loop reposts itself through the seek bar. Once onStop nulls seekBar, the
                    // next tick finds it null and the loop ends.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Connection for the AudioService bind that onStart or playTrack starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs on every bind, including the bind started from playTrack.
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be a ServiceBinder whose serviceReference still holds the service.
            // The cast fails for any other binder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // refreshPlaybackUi runs before the playlist reconciliation below, so it judges
            // isPlayingCurrentPlaylist against the list shown at bind time.
            refreshPlaybackUi();
            // Paused playback of this playlist makes the current time blink right after binding.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused)
                if (blinker != null)
                    blinker.start();
            if (playlist != null && audioService != null)
            {
                Playlist savedPlaylist = audioService.getPlaylist();
                // A service without tracks takes this playlist. A service with the same tracks has
                // its playlist adopted instead, so the list picks up the service's current index
                // and order.
                if (savedPlaylist == null || savedPlaylist.size() == 0)
                {
                    // The service adopts the shown list, and resume playback is switched off, so
                    // nothing restarts on its own.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumePlayback(false);
                }
                else
                {
                    // A service on other tracks keeps them. The shown list stays separate, and the
                    // controls stay in the no-track state.
                    if (playlist.isSameAs(savedPlaylist))
                    {
                        playlist = savedPlaylist;
                        audioService.playerType = 0;
                        audioService.setResumePlayback(false);
                        final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null)
                            audioListAdapter.setPlaylist(savedPlaylist);
                    }
                }

                // A requested auto-play track takes precedence over a pending reload. Both are
                // consumed here, so refreshList does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingReload = false;
                }
                else
                {
                    if (pendingReload)
                    {
                        playTrack(0);
                        pendingReload = false;
                    }
                }
            }
            // The indicators are redrawn after any playlist swap, because the mode getters can
            // fall back to the playlist or the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * A background pass that reconciles the cache record of each playlist track with the files on
     * disk and with the service's playback. The activity field must be set before execute, because
     * every access goes through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio322553 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Records whether any cache record changed. onPostExecute redraws the list only when
            // this is true.
            boolean changed = false;
            // Without a playlist or a bound cache service, the pass changes nothing and reports
            // false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Network state is read once per pass, so a change during the pass takes effect on
                // the next one.
                boolean connected = NetworkChecker.isConnected();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();

                int i = 0, numTracks;
                AudioItem audioItem;
                String uri;
                boolean current;

                if (activity.audioService != null)
                {
                    // When the service plays other tracks, playing is false, so no track receives
                    // a play status below.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    numTracks = activity.playlist.size();
                    // The cancelled flag is checked once per track, so the cancel in onStop ends
                    // the pass between tracks.
                    while ((i < numTracks) && !isCancelled())
                    {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            uri = audioItem.uri;
                            current = audioItem.matches(currentItem);
                            // Tracks with no cache record skip the reconciliation, but they can
                            // still receive a play status in the block below.
                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved)
                                {
                                    // A saved entry stays saved only while the device is connected
                                    // and its non-empty file name points to an existing file.
                                    // Otherwise the saved flag is dropped.
                                    if (!(connected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                    {
                                        changed = true;
                                        activity.audioCacheService.setSaved(uri, false);
                                    }
                                }
                                else
                                {
                                    // A finished download that is not yet saved becomes saved when
                                    // connected with an existing file. Otherwise its status is
                                    // reset to NONE.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        if (connected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                            activity.audioCacheService.setSaved(uri, true);
                                        else
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        // Set in both outcomes, because either one alters the
                                        // record.
                                        changed = true;
                                    }
                                }

                                // status comes from the record read before the updates above, so a
                                // record just reset to NONE is judged by its earlier status here.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads resume only when NetworkChecker allows
                                // downloading, and never for live streams or items that cannot be
                                // downloaded.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri, false);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on any track that is not
                                    // the current one becomes STOPPED.
                                    if (!playing || !current)
                                    {
                                        changed = true;
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (playing && current)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    changed = true;
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    changed = true;
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                            }
                        }
                        // The index also advances for null items, so a missing entry never stalls
                        // the loop.
                        i++;
                    }
                }
                else
                {
                    // Without an audio service, only the file and saved-flag reconciliation runs,
                    // and play statuses stay as they are.
                    numTracks = activity.playlist.size();
                    while ((i < numTracks) && !isCancelled())
                    {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            uri = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved)
                                {
                                    if (!(connected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()))
                                    {
                                        changed = true;
                                        activity.audioCacheService.setSaved(uri, false);
                                    }
                                }
                                else
                                {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        changed = true;
                                        if (connected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
                                            activity.audioCacheService.setSaved(uri, true);
                                        else
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(final Object result)
        {
            // The cast relies on doInBackground always returning a boolean, which it does on every
            // path.
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the result broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track where the tracks match
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.verify();
                // Work is needed only when the service holds a playlist other than the one shown.
                // If that playlist's tracks also differ, the service keeps it untouched.
                if (!currentPlaylist.matches(playlist))
                {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;
                    // Example: the service's index is 3, but its current item now sits at position
                    // 5 of the new list. The lookup by item, then by URI, yields 5, and the new
                    // list moves there. A miss yields -1, which leaves the new list's index
                    // unchanged.
                    int oldTrack = currentPlaylist.getCurrentIndex();
                    if (oldTrack == -1 || !AudioItem.areEqual(newPlaylist.getItem(oldTrack), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            oldTrack = newPlaylist.indexOf(currentItem);
                            if (oldTrack == -1)
                                oldTrack = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            oldTrack = -1;
                    }
                    if (newPlaylist.isValidIndex(oldTrack))
                        newPlaylist.setCurrentIndex(oldTrack);
                }
                // The service's play state is copied onto the new playlist before the service
                // receives it.
                newPlaylist.playState = audioService.getPlayState();
            }

            // Reached when the service has no list, when its list matches the shown one, or when
            // it holds the same tracks as the new one. The early return above is the only way the
            // service keeps its own list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED falls back to expansion, and ERROR stops the progress of a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This is computed before the playlist field is replaced, so it compares the
                // service with the playlist shown until now. A service without a playlist counts
                // as playing the same tracks.
                boolean playingSameTracks = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read before the loaded playlist is adopted and are then forced
                // onto it. Stored preferences therefore override any modes the loaded file
                // carried.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getShuffleMode();

                // The manager hands the playlist over through its static slot, not through the
                // intent.
                Playlist savedPlaylist = Audio322553_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // This must follow the reassignment of playlist, because syncServicePlaylist
                    // compares the service's playlist with the field as well as with its argument.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves here. The EXPAND intent already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    // The playlist is handed over again only when the service was on the same
                    // tracks before the load.
                    if (playingSameTracks)
                    {
                        // playingSameTracks is true only when a service existed, so audioService
                        // is set here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Redrawn after the hand-over, so the controls judge isPlayingCurrentPlaylist
                    // against the new list.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused)
                        if (blinker != null)
                            blinker.start();
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When a load fails, the playlist is expanded from the bundled resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same sequence as LOADED, without the save, the playback refresh and the blink
                // restart.
                boolean playingSameTracks = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist savedPlaylist = Audio322553_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null)
                {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingSameTracks)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Progress stops whether or not a playlist came back, so a null result does not
                // leave the spinner running.
                stopProgress();
            }
            else if ("net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException when the extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only ERROR_EXPANDING has a reaction. Every other status is ignored.
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopProgress();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies AudioService broadcasts to the music bar and redraws the list after each state
     * change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays a playlist with other tracks.
            // Playback from another list therefore never touches these controls.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("net.calsazo.Sourat_Al_Baqara.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.STATE");
                final int playerType = intent.getIntExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlayState name, because valueOf rejects anything
                // else.
                AudioService.PlayState state = AudioService.PlayState.valueOf(stateString);
                switch (state)
                {
                    // refreshPlaybackUi also restarts the one-second progress loop, because the
                    // service now reports playing.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // The pause button shows already while the track prepares, and position and
                    // time reset to zero for the new track.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    // onStop may have cleared the seek bar, so it is looked up again before it is
                    // reset.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it shows something other than the
                        // no-track text, so that text survives a stop.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            break;
                        setTrackTitle("");
                        break;
                    }
                    // Paused keeps the position on screen and starts the blink, which the next
                    // Playing or Stopped state ends.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    }
                    default:
                        break;
                }
                // The list is redrawn after each state change, so rows can reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.calsazo.Sourat_Al_Baqara.broadcast.POSITION_CHANGED".equals(action))
            {
                // A position broadcast that arrives before the seek bar has been found is dropped.
                if (seekBar != null)
                {
                    final int seekPosition = intent.getIntExtra("net.calsazo.Sourat_Al_Baqara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.calsazo.Sourat_Al_Baqara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    // After a stop, text from the service is blanked unless the title already
                    // shows the no-track string.
                    if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                else
                {
                    // Null or empty text shows the no-track string instead.
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }
            else if ("net.calsazo.Sourat_Al_Baqara.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.calsazo.Sourat_Al_Baqara.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title and stays, because refreshPlaybackUi keeps
                // titles other than no_track. A later Stopped state clears it.
                String errorMessage = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    private void stopBlinking()
    {
        // Blinking stops only once the time view has been found, and the view is then left
        // visible.
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            // Buttons are told apart by view id, and every control in the music bar shares this
            // listener.
            final int viewId = view.getId();
            if (viewId == R.id.play)
            {
                // Play does nothing until the service is bound.
                if (audioService != null)
                {
                    // The service receives this playlist before every play, so pressing play
                    // switches it over from any other list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio322553.this, audioService.getClass());
                    if (intent != null)
                    {
                        // Plays the playlist's current index, or index 0 when there is no
                        // playlist.
                        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        String eventName = getAnalyticsEventName();
                        String screenName = getActivityTitleForAnalytics();
                    }
                }
            }
            else if (viewId == R.id.pause)
            {
                // Pause and stop act on whatever the service plays, even another list, because
                // neither checks isPlayingCurrentPlaylist.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio322553.this, audioService.getClass());
                    if (intent != null)
                        startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio322553.this, audioService.getClass());
                    if (intent != null)
                        startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // When the service is on this playlist, the previous command goes to the service.
                // Otherwise only the highlighted position in the list moves.
                if (isPlayingCurrentPlaylist())
                {
                    // isPlayingCurrentPlaylist is true only with a service, so audioService is set
                    // here.
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio322553.this, audioService.getClass());
                    if (intent != null)
                        startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio322553.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio322553.this, audioService.getClass());
                    if (intent != null)
                        startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio322553.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The stored preference decides the current mode, so the toggle flips what is
                // saved, not just the indicator.
                final Playlist.ShuffleMode type = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the button turns shuffle off.
                if (type == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                final Playlist.RepeatMode type = getRepeatMode();
                // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (type)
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
    }

    /**
     * Only the write-settings round trip is handled here, and every request code still reaches
     * super afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
            {
                // resultCode is ignored, and the right is checked again through canWriteSettings
                // instead.
                if (canWriteSettings())
                {
                    // On return from the write-settings screen, a granted right moves the parked
                    // request on to the storage-permission step. Without the right, the request is
                    // dropped.
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                    {
                        // The parked values are passed back in, so requestWriteAndSetSound parks
                        // them again before it checks the storage permission.
                        requestWriteAndSetSound(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                }
                else
                {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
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
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item ids are track indexes and group ids choose the action, as populateContextMenu
        // sets them up.
        final int id = item.getItemId();
        // An item id of -1 goes straight to super.
        if (id != -1)
        {
            final int groupId = item.getGroupId();
            switch (groupId)
            {
                // Groups not handled below reach super, so other menus keep their default
                // handling.
                default:
                {
                    return super.onContextItemSelected(item);
                }
                case TRACK_INFO_MENU_ID:
                {
                    AudioItem audioItem = null;
                    if (playlist != null)
                    {
                        // Showing the progress dialog makes onPrepareDialog start the fetch for
                        // pendingTrackItem.
                        audioItem = playlist.getItem(id);
                        // Items not found in the playlist are dropped without a message.
                        if (audioItem != null)
                        {
                            pendingTrackItem = audioItem;
                            showDialog(SHOW_PROGRESS_DIALOG);
                        }
                    }
                    break;
                }
                case SET_AS_RINGTONE_MENU_ID:
                {
                    if (ringtoneMenuEnabled)
                    {
                        // The settings right is checked first and the storage permission second,
                        // so both are in place before setAsSound runs.
                        if (canWriteSettings())
                            requestWriteAndSetSound(SET_AS_RINGTONE_MENU_ID, id);
                        else
                            requestWriteSettingsPermission(SET_AS_RINGTONE_MENU_ID, id);
                    }
                    break;
                }
                case SET_AS_NOTIFICATION_SOUND_MENU_ID:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestWriteAndSetSound(SET_AS_NOTIFICATION_SOUND_MENU_ID, id);
                        else
                            requestWriteSettingsPermission(SET_AS_NOTIFICATION_SOUND_MENU_ID, id);
                    }
                    break;
                }
                case SET_AS_ALARM_SOUND_MENU_ID:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            requestWriteAndSetSound(SET_AS_ALARM_SOUND_MENU_ID, id);
                        else
                            requestWriteSettingsPermission(SET_AS_ALARM_SOUND_MENU_ID, id);
                    }
                    break;
                }
                case SHARE_AUDIO_MENU_ID:
                {
                    Intent intent = null;
                    if (shareMenuEnabled)
                    {
                        if (playlist != null)
                        {
                            final AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                String nowPlaying = getNowPlayingText(audioItem);
                                // Falls back to the app name when the built text is empty.
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                // ACTION_SEND with text/plain lets the user pick any app that
                                // accepts shared text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                                Toast.makeText(Audio322553.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(Audio322553.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                // Download the track, then play it
                case 11:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(id);
                        // Local files and live streams get no download, and the action then does
                        // nothing.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // A fresh request code per download keeps getService from returning an
                            // earlier PendingIntent with its old extras. With flag 0, a matching
                            // PendingIntent is reused unchanged.
                            int requestCode = IdGenerator.nextId();

                            Playlist currentPlaylist = playlist;
                            String description = audioItem.title;
                            // Unlike playTrack, this intent names AudioService and its PLAY action
                            // directly rather than asking a bound service for them.
                            Intent playIntent = new Intent("net.calsazo.Sourat_Al_Baqara.audio.action.PLAY", null, Audio322553.this, AudioService.class);
                            if (playIntent != null)
                            {
                                playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TRACK_INDEX", id);
                                playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 0);

                                // The play intent carries the playlist id, the manager's action
                                // prefix, the title when it is non-empty, and a PendingIntent for
                                // the LOAD action on PLAYLIST_FILENAME.
                                if (currentPlaylist != null)
                                    playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_ID", currentPlaylist.id);
                                playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_MANAGER_PREFIX", Audio322553_PlaylistManager.getActionPrefix());
                                if (description != null && !description.isEmpty())
                                    playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TITLE", description);

                                Intent loadPlaylistIntent = Audio322553_PlaylistManager.createLoadIntent(Audio322553.this, PLAYLIST_FILENAME);
                                // The reload PendingIntent also gets a fresh request code, so it
                                // cannot match an earlier one with different extras.
                                playIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio322553.this, IdGenerator.nextId(), loadPlaylistIntent, 0));

                                PendingIntent autoPlayIntent = PendingIntent.getService(Audio322553.this, requestCode, playIntent, 0);
                                if (autoPlayIntent != null)
                                {
                                    // A bound cache service is called directly. Otherwise the
                                    // download is requested by intent with the same autoplay
                                    // PendingIntent.
                                    if (audioCacheService != null)
                                    {
                                        // The download runs with autoplay on. The intent branch
                                        // below sends AUTOPLAY true with the same PendingIntent,
                                        // so both paths behave the same.
                                        audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DOWNLOAD", null, Audio322553.this.getApplicationContext(), AudioCacheService.class);
                                        if (downloadIntent != null)
                                        {
                                            downloadIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                            startService(downloadIntent);
                                        }
                                    }
                                    String eventName = getAnalyticsEventName();
                                    String screenName = getActivityTitleForAnalytics();
                                }
                                else
                                    Toast.makeText(Audio322553.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download the track
                case 12:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                        {
                            // Plain download, with no autoplay PendingIntent, so the finished file
                            // is not played.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DOWNLOAD", null, Audio322553.this.getApplicationContext(), AudioCacheService.class);
                                if (downloadIntent != null)
                                {
                                    downloadIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancel the download
                case 13:
                {
                    // Cancelling needs a bound cache service. There is no intent fallback.
                    if (playlist != null && audioCacheService != null)
                    {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                }
                // Play the track
                case 14:
                // Groups 14 and 15 both play the track through playTrack.
                case 15:
                {
                    playTrack(id);
                    String eventName = getAnalyticsEventName();
                    String screenName = getActivityTitleForAnalytics();
                    break;
                }
                // Pause the track
                case 16:
                {
                    // Pause acts only when the service is on these tracks and the chosen row is
                    // the current track.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id))
                    {
                        audioService.playerType = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio322553.this, audioService.getClass());
                        if (intent != null)
                            startService(intent);
                    }
                    break;
                }
                // Stop the track
                case 17:
                {
                    // Stop follows the same rule as pause: same tracks, and the current row only.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id))
                    {
                        audioService.playerType = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio322553.this, audioService.getClass());
                        if (intent != null)
                            startService(intent);
                    }
                    break;
                }
                // Restart the track from the beginning
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean refreshRequired = false;
                        // Restarting the current track seeks to 0 and clears its stored progress.
                        // For any other track, only the stored progress is cleared, and only with
                        // a bound cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id))
                        {
                            audioService.playerType = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            refreshRequired = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            refreshRequired = true;
                        }

                        if (refreshRequired)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Delete the downloaded file
                case 19:
                {
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // When bound, the file is deleted directly. Otherwise the cache
                            // service is started with a DELETE intent.
                            if (audioCacheService != null)
                                audioCacheService.deleteFile(audioItem.uri);
                            else
                            {
                                Intent deleteIntent = new Intent("net.calsazo.Sourat_Al_Baqara.AudioCache.action.DELETE", null, Audio322553.this.getApplicationContext(), AudioCacheService.class);
                                if (deleteIntent != null)
                                {
                                    deleteIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
        else
            return super.onContextItemSelected(item);

        // Handled groups return true even when no item was found or nothing was done.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Obtained before anything else, because onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio322553_activity_title);

        // The music bar is inflated from its stub before any control lookup below, or those
        // lookups would find nothing.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout. The stub leaves the
            // hierarchy, so later lookups of R.id.music_controls find the inflated root only if
            // that layout gives it this id.
            stub.setInflatedId(View.NO_ID);

            final View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        final ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes never alter its own size, so
        // notifyDataSetChanged does not relayout the parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value of -1 means no theme color has been chosen yet.
        if (themeId == -1)
        {
            themeId = AppInfo.getThemeId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the values that onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match onSaveInstanceState exactly, including its spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item marks a track-info fetch that was under way. It also
            // switches off the cached playlist load below.
            gettingTrackInfo = (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The title is restored before any service state is known. refreshPlaybackUi may later
            // replace it.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent launchIntent = getIntent();
        // Auto-play is read only on a fresh launch, so recreation never replays the launch track.
        if (launchIntent != null && savedInstanceState == null)
        {
            // -1 means no auto-play. Otherwise onServiceConnected or refreshList plays the track,
            // whichever first has both a playlist and a service.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        pendingReload = false;
        // While the manager is still loading, the activity waits for its broadcasts instead of
        // loading again.
        if (!Audio322553_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio322553_track_types, R.array.Audio322553_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A saved playlist is accepted only when no track-info work was under way.
                boolean useCache = !(showingTrackInfo || gettingTrackInfo);
                // A saved playlist up to one day old is accepted. The age is 0 when track info was
                // showing or being fetched.
                long maxAge = useCache ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAge);
            }
            else
            {
                // A playlist that cannot be expanded is built directly from the resource arrays,
                // with no manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same name as in expandPlaylist, so both paths build the same playlist
                // identity.
                playlistExpander.name = "Audio322553/playlist_1";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Audio322553_track_files, R.array.Audio322553_track_titles, R.array.Audio322553_track_descriptions, R.array.Audio322553_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The stored modes are copied onto the built list, so it starts in the user's last
                // shuffle and repeat state.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerName = getClass().getName();

                playlist = trackExpander.build();
                // No service is bound yet at this point, so any auto-play waits for
                // onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // On a fresh launch the flags are computed here. After recreation, the restored values
            // stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio322553_track_types, R.array.Audio322553_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the refresh progress again for an expansion that is still running. The display
            // waits until the menu exists.
            if (Audio322553_PlaylistManager.isExpanding(this))
                startProgress();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout, and onDelayedAdLoad loads it into the same container
        // again.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once per id. onPrepareDialog fills its contents on every show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        switch (dialogId)
        {
            case SHOW_PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                if (progressDialog != null)
                {
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    // Indeterminate, because no fetch reports a progress amount.
                    progressDialog.setIndeterminate(true);

                    progressDialog.setOnCancelListener
                    (
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling interrupts a running fetch and discards the dialog.
                                // With no task running, the dialog is only cancelled.
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(SHOW_PROGRESS_DIALOG);
                                }
                            }
                        }
                    );
                }
                break;
            }
            case SHOW_TRACK_INFO_DIALOG:
            {
                final LayoutInflater factory = LayoutInflater.from(Audio322553.this);
                if (factory != null)
                {
                    // Kept so onPrepareDialog and onSaveInstanceState can reach the views of the
                    // track-info dialog.
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(Audio322553.this);
                    if (builder != null)
                    {
                        builder.setTitle(R.string.track_info_dialog_title);
                        builder.setView(trackInfoView);
                        // Closing the dialog through its button clears showingTrackInfo, so a
                        // recreated screen does not show it again.
                        builder.setPositiveButton
                        (
                            android.R.string.ok,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Both a button and a cancel end the showing state that
                                    // instance state preserves.
                                    showingTrackInfo = false;
                                }
                            }
                        );
                        builder.setOnCancelListener
                        (
                            new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }
                        );
                        dialog = builder.create();
                    }
                }
                break;
            }
            default:
            {
                // Other ids go to the base activity.
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu holds share, refresh, shuffle and repeat items, which are adjusted
        // below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A progress request made before
        // the menu existed takes effect now.
        if (refreshNeeded)
        {
            // Kept so startProgress and stopProgress can expand and collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
                startProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A running track-info fetch is cancelled with interruption before the activity goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Cleared even when no task runs, so a destroyed instance keeps no fetch request.
        pendingTrackItem = null;
        // Dropping the reference after unbinding in onStop keeps this instance from reaching the
        // service again.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        final int id = item.getItemId();

        switch (id)
        {
            case R.id.goto_current_track:
            {
                // Always answers that there is no current track, and marks the item handled.
                Toast.makeText(Audio322553.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh always rebuilds the list from the resource arrays through the manager, and
            // progress shows until PLAYLIST_EXPANDED or an expansion error arrives.
            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshList can restore it
                // once the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share:
            {
                String listening_to = "";

                // Share text is the service's now-playing text unless it is the no-track string,
                // plus the URI of a remote item. Failing that, it is the playlist's current item,
                // and failing that, the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        listening_to = getString(R.string.listening_to, trackTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (listening_to.length() > 0)
                            listening_to += " ";
                        listening_to += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    listening_to = getNowPlayingText(playlist.getCurrentItem());
                if (listening_to.length() == 0)
                    listening_to = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));

                final Intent intent = new Intent(Intent.ACTION_SEND);
                if (intent != null)
                {
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, listening_to);
                    startActivity(intent);
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Repeat choices count as handled only when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                // Shuffle choices are not marked handled, so super also receives them.
                final Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playlistMode, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                final Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playlistMode, null);
                break;
            }
            // The menu stop is sent even when another list plays, like the stop button in the
            // music bar.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    if (intent != null)
                        startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        // Unhandled items, including the two shuffle choices, fall through to super.
        return handled ||  super.onOptionsItemSelected(item);
    }

    /**
     * Pausing also ends any retained-instance state.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is stored on every pause, so restoreListPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        // Managed dialogs are prepared on every showDialog. Each track-info section with empty
        // text is hidden together with its heading and line.
        if (dialogId == SHOW_TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // The dialog views are looked up inside trackInfoView, not in the activity layout.
                final TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                {
                    // A missing title shows track_has_no_title rather than an empty line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        title.setText(trackInfoTitle);
                    else
                        title.setText(getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }

                // This section shows the multi-line status text that onTrackInfoLoaded built from
                // the stream data.
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll view exists only in the dialog body, so the restored offset
                        // applies to the description area.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so the saved offset applies after the text is
                            // laid out.
                            scrollView.post
                            (
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }

            }
        }
        else if (dialogId == SHOW_PROGRESS_DIALOG)
        {
            // Showing the progress dialog starts the fetch for pendingTrackItem. Without an item,
            // the dialog is removed at once.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Live streams fetch a page, while other tracks read their own file or stream
                // data.
                if (item.type.isLiveStream())
                {
                    // A live stream's page is fetched only when its URI differs from lastBadHtml.
                    // Otherwise the info shows with empty stream details.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        final HtmlFetchTask.DownloadCallback htmlFetchHandler = new TrackInfoDownloadCallback(this, item);
                        final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(htmlFetchHandler);
                        // Stored before execute, so a cancel from the progress dialog can reach
                        // the task.
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{item.uri});
                    }
                    else
                        onTrackInfoLoaded(item, ShoutcastInfo.empty());
                }
                else
                {
                    pendingTrackItem = item;
                    // One callback serves both the asset task and the stream task.
                    final TrackInfoCallback assetInfoCallback = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset())
                    {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoCallback);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String uri = item.uri;
                            // Asset paths are relative to the playlist's audio folder when one is
                            // set. For example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            // A restored screen has no playlist until its load ends.
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder))
                                uri = audioFolder + "/" + uri;
                            // openFd throws IOException for a missing asset, and also for an asset
                            // stored compressed. The catch below handles both.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        }
                        catch (IOException e)
                        {
                            // On failure the task and item are cleared, so the dialog's cancel
                            // listener finds nothing to cancel.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                // Posted so the dialog is removed after onPrepareDialog has
                                // returned.
                                handler.post(new EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Tracks that are neither live streams nor assets are read from their URI
                        // as streams.
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(assetInfoCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display of the menu, so the checked entries always follow the stored
        // modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null)
            {
                // Checks the submenu entry that matches the stored mode. Any shuffle mode other
                // than SEQUENTIAL checks the on entry.
                final Playlist.ShuffleMode type = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (type == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(id);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        // Repeat modes map one to one onto the three submenu entries.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null)
            {
                final Playlist.RepeatMode type = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (type)
                {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        // Returning the base result lets the base activity adjust its own items.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean permitted = false;
        // An empty grantResults array, which the platform delivers when the request is
        // interrupted, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            permitted = true;

        // requestCode is the menu id that requestWriteAndSetSound passed, which picks the sound
        // type.
        switch (requestCode)
        {
            case SET_AS_RINGTONE_MENU_ID:
            {
                // pendingTrackIndex was parked before the request, and it is still set here
                // because only the dialogs and this method clear it.
                if (permitted)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case SET_AS_NOTIFICATION_SOUND_MENU_ID:
            {
                if (permitted)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case SET_AS_ALARM_SOUND_MENU_ID:
            {
                if (permitted)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared for every code, including codes passed on to super, so a
        // later result never reuses a stale track index.
        this.pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react, based on the status the manager recorded.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio322553_PlaylistManager.readStatus(this);
            // Status EXPANDED starts a new expansion. SAVED reloads from file with a one-day
            // maximum age. Any other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // retainingInstance stays true from a retain until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        // Written only while a fetch is pending, so restoring reads null otherwise.
        if (pendingTrackItem != null)
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);

        // Written as LastBad7Html, the key onCreate reads.
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog shows. Otherwise, restoring reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        // These three flags rebuild the refresh menu and its progress after recreation.
        savedState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Read again on each start, so a change made elsewhere applies when the screen returns.
        playerType = PodcastPreferences.getPlayMode(this);

        // bindRequested blocks a second bind while one is pending. onStop resets it after
        // unbinding.
        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;
                // BIND_AUTO_CREATE creates the service when it is not running, so the bind
                // succeeds even on a cold start.
                final Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.audio.action.START", null, Audio322553.this, AudioService.class);
                if (intent != null)
                {
                    intent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PLAYER_TYPE", 0);
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }

        // Each receiver is registered once per start. onStop unregisters them and clears the
        // fields, so the next onStart registers them again.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT still lets broadcasts that carry that category match this
            // filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistIntentFilter = new IntentFilter("net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
        }
        // The music bar is redrawn on every start, because playback may have changed while the
        // screen was stopped.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The playlist is saved on every stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio322553_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // A running cache pass is cancelled with interruption, so it stops between tracks.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested)
        {
            // bindRequested is reset so onStart binds again. audioService keeps its last value.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next refresh looks them up again.
        titleView = null;
        seekBar = null;
        // Collapsing the progress also clears progressPending, so the indicator shows again only
        // when expandPlaylist or a new onCreate asks for it.
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchColor)
    {
        // A swatch of -1 leaves the controls background unchanged. The swatch color is applied in
        // either case.
        if (swatch != -1)
        {
            toolbarColor = swatch;
            final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reads listIndex from this activity's private preferences, where saveListPosition wrote it.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Defaults to the top row when nothing was saved.
            int top = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(top);
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the saved
     * scroll position.
     */
    private void refreshList()
    {
        // Nothing happens before onCreate has found the list.
        if (recyclerView == null)
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
            recyclerView.setAdapter
            (
                new AudioListAdapter
                (
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio322553
                )
            );
        else
        {
            final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null)
                audioListAdapter.setPlaylist(playlist);
        }
        // Restored after the adapter has its playlist, so the saved row exists when the scroll
        // happens.
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            // Auto-play runs only when the service is stopped, or paused on other tracks, so
            // active playback is never interrupted. The request is consumed either way.
            if (autoPlayTrack >= 0)
            {
                // Sameness is checked before playTrack hands this list to the service.
                boolean playingSameTracks = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSameTracks))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending reload, nothing else happens and pendingReload keeps its
                // value.
                if (!pendingReload)
                    return;
                boolean playingSameTracks = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSameTracks))
                    playTrack(0);
            }
            pendingReload = false;
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);
        String eventName = getAnalyticsEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEventName()
    {
        // Example: yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A named preferences file, so any activity using the same name sees the stored modes.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("net.calsazo.Sourat_Al_Baqara.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // loadRepeatPref returns OFF when nothing is stored. The playlist and service fallbacks
        // therefore run only when getAppPreferences yields null.
        Playlist.RepeatMode type = loadRepeatPref();
        if (type == null)
        {
            if (playlist != null)
                type = playlist.repeatMode;
            else if (audioService != null)
                type = audioService.getRepeatMode();
            else
                type = Playlist.RepeatMode.OFF;
        }
        return type;
    }

    /**
     * Uses the same lookup order as getRepeatMode and defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode type = loadShufflePref();
        if (type == null)
        {
            if (playlist != null)
                type = playlist.shuffleMode;
            else if (audioService != null)
                type = audioService.getShuffleMode();
            else
                type = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return type;
    }

    /**
     * True only when both a service and a playlist exist and their tracks match.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        boolean playingCurrentTracks = false;
        if (audioService != null && playlist != null)
            playingCurrentTracks = playlist.isSameAs(audioService.getPlaylist());
        return playingCurrentTracks;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatPref()
    {
        Playlist.RepeatMode type = null;
        SharedPreferences savedPreferences = getAppPreferences();
        if (savedPreferences != null)
            type = Playlist.RepeatMode.valueOf(savedPreferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        return type;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShufflePref()
    {
        Playlist.ShuffleMode type = null;
        SharedPreferences savedPreferences = getAppPreferences();
        if (savedPreferences != null)
            type = Playlist.ShuffleMode.valueOf(savedPreferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        return type;
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, in
            // which case 0 is stored.
            if (currentIndex == -1)
                currentIndex = 0;

            // The list position and player state go to this activity's own preferences, separate
            // from the app-wide file that holds the modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before the activity
                    // moves on from onPause.
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings()
    {
        boolean allowed = true;
        // Settings.System.canWrite exists only from API 23. Older releases have no runtime check
        // here, and the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            allowed = Settings.System.canWrite(this);
        return allowed;
    }

    private boolean isPhoneDevice()
    {
        boolean isPhone = true;
        // Without a TelephonyManager, the device is treated as a phone. PHONE_TYPE_NONE marks a
        // device without telephony.
        final TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telManager != null)
        {
            int phoneType = telManager.getPhoneType();
            isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    /**
     * MEDIA_MOUNTED means readable and writable. A read-only mount has its own state and counts as
     * not mounted here.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Hands the shown playlist to the manager for saving under PLAYLIST_FILENAME. onStop and the
     * LOADED handler call it.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.action.SAVE", null, Audio322553.this, Audio322553_PlaylistManager.class);
        if (intent != null)
        {
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            // The playlist goes through the manager's static slot rather than the intent, and it
            // is set before the service starts.
            Audio322553_PlaylistManager.setCurrentPlaylist(playlist);
            startService(intent);
        }
    }

    // Shows the refresh progress, or remembers to do so once the menu item exists
    private void startProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // Clearing the flag keeps onCreateOptionsMenu from starting progress a second time.
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Collapses the refresh progress whenever expansion ends or the screen stops.
     */
    private void stopProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        // The flag is cleared even without a menu item, so a later menu creation does not start
        // progress.
        progressPending = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop clears it. The controls are
     * enabled and filled only when the service plays this playlist; otherwise they are reset to
     * the no-track state.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Without a service on this list, the else branch resets every control.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                // When hasTrack is false, the bar is still enabled but its maximum and the title
                // stay as they were.
                if (audioService.hasTrack())
                {
                    // The seek bar's range is the track duration, in the same units as
                    // getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view has been found yet, no text is
                    // recorded, or the no-track text shows. An error message set from a broadcast
                    // is therefore kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    // Example: a duration of -1 shows 0:00 rather than a negative time.
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    // Starts the one-second progress loop, which stops itself once playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // The listener is set again on each call. Only user drags seek, and only while
                // this playlist plays, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener
                (
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    if (isPlayingCurrentPlaylist())
                                        audioService.seekTo(progress);
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    }
                );
                // Reached only when audioService is set, so the button state follows the live play
                // state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With another list or no service, the bar is disabled and reset, and the list is
                // redrawn so row states clear.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and to save it
     * when done. A seed playlist carrying the name, source, modes and class name is installed
     * first.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("net.calsazo.Sourat_Al_Baqara.Audio322553.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio322553_PlaylistManager.class);
        if (intent != null)
        {
            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio322553.this);
            playlistExpander.name = "Audio322553/playlist_1";
            playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
            playlistExpander.shuffleMode = Audio322553.this.getShuffleMode();
            playlistExpander.repeatMode = Audio322553.this.getRepeatMode();
            playlistExpander.ownerName = Audio322553.this.getClass().getName();
            // The seed is set before startService so it is already in place when the EXPAND intent
            // is handled.
            Audio322553_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

            // Only resource ids travel in the intent, and the manager reads the arrays itself.
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322553_track_files);
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322553_track_titles);
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322553_track_descriptions);
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322553_track_types);
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra("net.calsazo.Sourat_Al_Baqara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            // Progress starts right after the request. PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // status stops it.
            startProgress();
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is recorded before the view is updated, so it survives recreation through
        // StatusText even when no view exists yet.
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to the label that the setAsSound messages insert.
     */
    private String getTypeLabel(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
                // Only the three RingtoneManager types used by setAsSound reach here. Any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    public void populateContextMenu(ContextMenu contextMenu, int trackId)
    {
        // Rows with an invalid index get no menu. Each action is a group whose id
        // onContextItemSelected matches, with the track index as the item id.
        if (playlist != null && playlist.isValidIndex(trackId))
        {
            // The valid-index check comes first, so getItem is asked only for real positions.
            AudioItem item = playlist.getItem(trackId);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(TRACK_INFO_MENU_ID, trackId, 0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on devices with telephony.
            if (ringtoneMenuEnabled && isPhoneDevice())
                contextMenu.add(SET_AS_RINGTONE_MENU_ID, trackId, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                contextMenu.add(SET_AS_NOTIFICATION_SOUND_MENU_ID, trackId, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                contextMenu.add(SET_AS_ALARM_SOUND_MENU_ID, trackId, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                contextMenu.add(SHARE_AUDIO_MENU_ID, trackId, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Hooks that the AndromoActivity base class calls. This screen is not a detail activity and
     * always shows a toolbar.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main, which must contain the music_controls stub and the recycler that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio322553_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The activity type reported for analytics, which also forms the event name in
        // getAnalyticsEventName.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The names of the parent activities come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent is reachable only when themeChecker accepts the current theme as "material".
        return themeChecker.check(this, "material");
    }
}
