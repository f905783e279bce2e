/*
 * Plays a playlist's tracks in a service that is both started and bound. Screens send command
 * intents through onStartCommand, bind to call its getters and setters, and hear back through
 * local broadcasts. A play may name a playlist id; when it differs from the held playlist, the
 * given PendingIntent is fired and the play is parked until a manager calls onPlaylistLoaded or
 * onPlaylistExpanded. Those calls post the playlist to the main thread. Each track goes through
 * startTrack (release the old player, choose a source, prepareAsync), then onPrepared (seek,
 * start, foreground), then onCompletion or onError. Every state change is copied into the playlist
 * and broadcast, and left positions are saved to AudioCacheService.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The player every list screen binds to. It plays the tracks of the playlist it is handed (a bundled
 * asset under the playlist's folder, a local file or a remote address) with a MediaPlayer, takes its
 * commands as intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS) and reports its state, position,
 * now-playing text, track changes and errors as local broadcasts. It binds the audio cache: a
 * downloaded track plays from its file, and where a track was left is recorded there.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    /**
     * The names are sent as the STATE extra and read back with valueOf, so they keep this case.
     */
    public enum PlayState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * These command actions are accepted by onStartCommand. START only creates the service, and
     * the getters below hand out the others.
     */
    private static final String ACTION_PREFIX = "net.calsazo.Sourat_Al_Baqara.audio.action.";
    private static final String ACTION_START = ACTION_PREFIX + "START";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "net.calsazo.Sourat_Al_Baqara.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * This action is set on the intent that binds AudioCacheService in onCreate.
     */
    private static final String CACHE_ACTION_START = "net.calsazo.Sourat_Al_Baqara.AudioCache.action.START";

    private static final String BROADCAST_PREFIX = "net.calsazo.Sourat_Al_Baqara.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The channel is created in onCreate on Android O and later. NOTIFICATION_ID names the single
     * foreground notification, which is posted again on each onPrepared.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_service";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The interval of the positionUpdater loop.
     */
    private static final int POSITION_UPDATE_MILLISECS = 1000;

    /**
     * The instance the managers' static hooks reach. It is set in onCreate and cleared in
     * onDestroy.
     */
    private static WeakReference<AudioService> runningService = new WeakReference<AudioService>(null);

    /**
     * Written by the screens before each play or hand-over (0 from the Audio screens, 2 from the
     * Podcast screens) and sent back as the PLAYER_TYPE extra of STATE_CHANGED.
     */
    int playerType;

    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    /**
     * Changed only through setState, which also copies the state into the playlist and broadcasts
     * it.
     */
    private PlayState state = PlayState.Stopped;
    private AudioItem currentItem;
    /**
     * The loaded track is read from the network: a remote address with no downloaded file.
     */
    private boolean streaming;
    /**
     * Set to the track's title, or to its uri when the title is empty, in startTrack, and to a
     * parked play's title in handlePlayIntent. It is cleared by stop.
     */
    private String nowPlayingText = "";
    /**
     * Where the track being prepared starts; -1 starts it at the beginning.
     */
    private int pendingSeek = -1;

    /**
     * With resumePlayback set, a track that was left before its end (stopped or replaced) starts
     * again where it was left, unless the play asks for a position.
     */
    private boolean resumePlayback;
    /**
     * releasePlayer records the last track left before its end here, and a seekTo while stopped
     * overwrites the position. startTrack clears resumeUri each time, so only the track just left
     * can resume, and only once.
     */
    private String resumeUri;
    private int resumePosition;

    /**
     * A play for a playlist the service does not hold waits here until the manager hands that
     * playlist over through onPlaylistLoaded.
     */
    private String pendingPlaylistId;
    /**
     * The index and position of the parked play, used once the awaited playlist arrives.
     */
    private int pendingIndex = -1;
    private int pendingSeekTo = -1;

    /**
     * The cache the screens read downloads and saved positions from; null until bound.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Any other kind of binder leaves cacheService unchanged.
            if (binder instanceof ServiceBinder)
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    private LocalBroadcastManager localBroadcast;
    /**
     * A main-looper handler: positionUpdater and the playlist hand-over run on the thread that
     * drives the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Broadcasts the position once a second while a track plays; pause and stop end the loop.
     */
    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The state check ends the loop on its own once the state leaves Playing, even when a
            // run was already queued.
            if (state == PlayState.Playing)
            {
                broadcastPosition(getPosition());
                // Each run queues the next. startPositionUpdates removes queued runs before
                // posting, so only one chain runs at a time.
                handler.postDelayed(positionUpdater, POSITION_UPDATE_MILLISECS);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // Channels exist from API 26. On earlier versions, NotificationCompat ignores the channel
        // id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Set before the cache bind, so a hand-over posted from now on reaches this instance.
        runningService = new WeakReference<AudioService>(this);
        // BIND_AUTO_CREATE creates the cache service when needed. Until onServiceConnected runs,
        // cacheService is null, and startTrack and saveProgress go without the cache.
        bindService(new Intent(CACHE_ACTION_START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every bind gets a new binder wrapping this service; clients take the service from it, as
        // cacheConnection does for the cache.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, START or an unknown action only leaves the service created. The service
        // returns START_NOT_STICKY, so the system does not recreate it after killing it.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            handlePlayIntent(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
            next();
        else if (ACTION_PREVIOUS.equals(action))
            previous();
        // START only has to create the service, for binding.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Position updates stop first. releasePlayer then runs while cacheService is still bound,
        // so the left position is saved before the cache is unbound.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        unbindService(cacheConnection);
        stopForeground(true);
        // The reference is cleared only if it still points here, so a newer instance created in
        // the meantime keeps its own.
        if (runningService.get() == this)
            runningService = new WeakReference<AudioService>(null);
        super.onDestroy();
    }

    /**
     * Called by the playlist managers on their worker thread once a playlist file is read. The
     * playlist is handed to the service on the main thread.
     */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * Called by the playlist managers on their worker thread with the playlist an expansion
     * built.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist)
    {
        // The playlist is posted because the managers call from a worker thread, while every
        // player field is used on the main thread. If no service is running when the post runs,
        // the playlist is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = runningService.get();
                if (service != null)
                    service.takePendingPlaylist(playlist);
            }
        });
    }

    /**
     * A play waiting for this playlist's id takes the playlist and starts; any other playlist is
     * left to the screens.
     */
    private void takePendingPlaylist(Playlist loadedPlaylist)
    {
        // An empty playlist, no parked play or another id leaves any parked play waiting. On a
        // match, the parked id is cleared before playing, so a later hand-over of the same
        // playlist does not start it again.
        if (loadedPlaylist != null && loadedPlaylist.size() > 0 && pendingPlaylistId != null && pendingPlaylistId.equals(loadedPlaylist.id))
        {
            pendingPlaylistId = null;
            setPlaylist(loadedPlaylist);
            play(pendingIndex, pendingSeekTo);
        }
    }

    /**
     * Action strings for callers outside the class that build command intents.
     */
    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    /**
     * May be null.
     */
    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        // Only the reference changes. The loaded track keeps playing, and onCompletion looks it up
        // again in the new playlist.
        this.playlist = playlist;
    }

    /**
     * The track loaded in the player, which a replaced playlist may no longer hold at its current
     * index; null when stopped.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public void setResumePlayback(boolean resumePlayback)
    {
        this.resumePlayback = resumePlayback;
    }

    public PlayState getPlayState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayState.Stopped;
    }

    public boolean isPreparing()
    {
        return state == PlayState.Preparing;
    }

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    public boolean hasTrack()
    {
        return state != PlayState.Stopped;
    }

    /**
     * True while the loaded track is read from the network.
     */
    public boolean isStreaming()
    {
        // stop does not reset streaming, so the hasTrack check keeps a value left from an old
        // track from being reported.
        return hasTrack() && streaming;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /**
     * The position in milliseconds, -1 when no prepared track is loaded.
     */
    public int getPosition()
    {
        // The player is asked only in Playing or Paused, the states in which it has been prepared.
        if (mediaPlayer != null && (state == PlayState.Playing || state == PlayState.Paused))
            return mediaPlayer.getCurrentPosition();
        return -1;
    }

    /**
     * The duration in milliseconds, -1 when unknown.
     */
    public int getDuration()
    {
        if (mediaPlayer != null && (state == PlayState.Playing || state == PlayState.Paused))
            return mediaPlayer.getDuration();
        return -1;
    }

    /**
     * A track being prepared starts at the position; without a track, the position is kept for the
     * track that would resume.
     */
    public void seekTo(int position)
    {
        // Example: while Preparing, seekTo(30000) sets pendingSeek, and onPrepared starts at 30 s.
        // While Stopped, the value becomes resumePosition, which startTrack uses only when
        // resumePlayback is on and the next track's uri equals resumeUri.
        if (state == PlayState.Playing || state == PlayState.Paused)
        {
            mediaPlayer.seekTo(position);
            broadcastPosition(position);
        }
        else if (state == PlayState.Preparing)
            pendingSeek = position;
        else
            resumePosition = position;
    }

    /**
     * The repeat mode is kept in the playlist, which applies it when it moves on.
     */
    public Playlist.RepeatMode getRepeatMode()
    {
        // A missing playlist or a null mode reads as OFF, under which onCompletion stops once the
        // playlist cannot advance.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // Without a playlist the mode is not kept anywhere.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    /**
     * A shuffled playlist has its tracks reordered, so the service plays it in order either way.
     */
    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A play naming a playlist the service does not hold reloads it through the manager's
     * PendingIntent and waits for onPlaylistLoaded.
     */
    private void handlePlayIntent(Intent intent)
    {
        // The player type changes only when the intent carries it; a play without the extra keeps
        // the last value.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE))
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // A -1 in either extra means the current track and no requested position.
        final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A play without a playlist id always uses the playlist already held.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
        {
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent == null)
            {
                broadcastError(getString(R.string.error_no_playlist));
                return;
            }
            // A newer parked play replaces an older one, so only the last id, index and position
            // are kept.
            pendingPlaylistId = playlistId;
            pendingIndex = trackIndex;
            pendingSeekTo = seekTo;
            final String title = intent.getStringExtra(EXTRA_TITLE);
            // The given title is shown as now-playing text while the playlist loads.
            if (title != null)
                setNowPlayingText(title);
            try
            {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e)
            {
                // A cancelled PendingIntent drops the parked play and is reported like a missing
                // playlist.
                pendingPlaylistId = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        // A direct play drops any parked play, so a late hand-over does not override it.
        pendingPlaylistId = null;
        play(trackIndex, seekTo);
    }

    /**
     * Plays track trackIndex (-1: the playlist's current track, or the first). The paused track is
     * resumed and the track already playing goes on.
     */
    private void play(int trackIndex, int seekTo)
    {
        if (playlist == null || playlist.size() == 0)
        {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (trackIndex == -1)
            trackIndex = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        if (!playlist.isValidIndex(trackIndex))
        {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }

        // The same track is already loaded, matched by uri, title and type rather than by index,
        // so nothing is reloaded. Only the index, the position and a pause are dealt with. A track
        // still Preparing is left to onPrepared.
        if (hasTrack() && AudioItem.areEqual(currentItem, playlist.getItem(trackIndex)))
        {
            playlist.setCurrentIndex(trackIndex);
            if (seekTo >= 0)
                seekTo(seekTo);
            if (state == PlayState.Paused)
            {
                mediaPlayer.start();
                setState(PlayState.Playing);
                startPositionUpdates();
            }
            return;
        }
        startTrack(trackIndex, seekTo);
    }

    /**
     * Loads trackIndex from scratch, even when it is the loaded track. Callers that must keep a
     * loaded track go through play.
     */
    private void startTrack(int trackIndex, int seekTo)
    {
        // releasePlayer runs first, while state and currentItem still describe the old track, so
        // the old track's position is recorded before they change.
        releasePlayer();
        playlist.setCurrentIndex(trackIndex);
        currentItem = playlist.getItem(trackIndex);

        // A requested position wins. Otherwise only a track with resumeUri's uri resumes; for
        // example, track A stopped at 42 s and played again starts at 42 s.
        if (seekTo < 0 && resumePlayback && currentItem.uri != null && currentItem.uri.equals(resumeUri))
            seekTo = resumePosition;
        pendingSeek = seekTo;
        // Cleared so the stored position is used at most once.
        resumeUri = null;

        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        // Preparing is set and TRACK_CHANGED is sent before the player exists, so screens update
        // even when preparation fails at once.
        setState(PlayState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlayingText();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try
        {
            // While the cache is not bound yet, cachedPath is null and a downloaded remote track
            // is read from the network.
            final String uri = currentItem.uri;
            // A downloaded track plays from its file in the cache.
            final String cachedPath = cacheService != null && cacheService.isDownloaded(uri) ? cacheService.getFilePath(uri) : null;
            streaming = false;
            if (currentItem.isAsset())
            {
                // Folder "audio" and URI "a.mp3" open "audio/a.mp3".
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + uri);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            else if (uri.startsWith("file://"))
                mediaPlayer.setDataSource(Uri.parse(uri).getPath());
            else if (cachedPath != null && new File(cachedPath).exists())
                mediaPlayer.setDataSource(cachedPath);
            else
            {
                // Only an http(s) address counts as streaming; a local path reaching this branch
                // does not.
                streaming = currentItem.isRemote();
                mediaPlayer.setDataSource(uri);
            }
            // The outcome arrives later through onPrepared or onError.
            mediaPlayer.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            // A source that cannot be set stops the service and reports the track's title.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        // Callbacks from a player that has since been released and replaced are ignored.
        if (player != mediaPlayer)
            return;
        // Both 0 and -1 start at the beginning, so no seek call is made for them.
        if (pendingSeek > 0)
            player.seekTo(pendingSeek);
        pendingSeek = -1;
        player.start();
        setState(PlayState.Playing);
        // The service goes foreground only once playback runs, with a notification built from the
        // current text.
        startForeground(NOTIFICATION_ID, buildNotification());
        startPositionUpdates();
    }

    /**
     * ONE_TRACK plays the track again; otherwise the playlist moves on, past the last track only
     * under ALL_TRACKS, and the service stops when it cannot.
     */
    @Override
    public void onCompletion(MediaPlayer player)
    {
        if (player != mediaPlayer)
            return;
        // The playlist may have been replaced since the track started, so the track is looked up.
        int trackIndex = -1;
        // Example: if a replaced playlist now holds the track at index 5, indexOf gives 5 and play
        // goes on from there. If the track is gone, -1 stops the service.
        if (playlist != null)
            trackIndex = AudioItem.areEqual(playlist.getCurrentItem(), currentItem) ? playlist.getCurrentIndex() : playlist.indexOf(currentItem);
        // A track played to its end does not resume, and its saved position goes back to 0.
        saveProgress(0, CacheItem.CacheStatus.STOPPED);
        // currentItem is cleared before releasePlayer, so the finished track is not recorded as
        // one to resume.
        currentItem = null;
        releasePlayer();
        if (trackIndex == -1)
        {
            stop();
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        // Under ONE_TRACK the index stays, so the same track starts again.
        if (repeatMode != Playlist.RepeatMode.ONE_TRACK)
            playlist.next(Playlist.AdvanceMode.MANUAL);
        // Under OFF, an unchanged index means the playlist did not move past its last track, so
        // the service stops. Under any other mode, the track at the current index starts.
        if (repeatMode != Playlist.RepeatMode.OFF || playlist.getCurrentIndex() != trackIndex)
            startTrack(playlist.getCurrentIndex(), -1);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra)
    {
        if (player == mediaPlayer)
            fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void pause()
    {
        // Only a playing track pauses. While Preparing or Stopped, the call does nothing.
        if (state == PlayState.Playing)
        {
            mediaPlayer.pause();
            // The paused position is written to the cache with PAUSED status right away.
            saveProgress(mediaPlayer.getCurrentPosition(), CacheItem.CacheStatus.PAUSED);
            setState(PlayState.Paused);
            handler.removeCallbacks(positionUpdater);
        }
    }

    private void stop()
    {
        // releasePlayer runs while the state is still Playing or Paused, so the left position is
        // saved before the state becomes Stopped.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlayState.Stopped);
        stopForeground(true);
        // stopSelf ends the started part; screens still bound keep the service alive until they
        // unbind.
        stopSelf();
    }

    private void next()
    {
        if (playlist == null || playlist.size() == 0)
            return;
        final int trackIndex = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceMode.MANUAL);
        // With no track loaded, the current index starts even when next does not move, for example
        // on the last track with repeat off.
        if (playlist.getCurrentIndex() != trackIndex || !hasTrack())
            startTrack(playlist.getCurrentIndex(), -1);
    }

    private void previous()
    {
        if (playlist == null || playlist.size() == 0)
            return;
        final int trackIndex = playlist.getCurrentIndex();
        playlist.previous();
        // Same rule as next: the current track starts when none is loaded, even if previous did
        // not move.
        if (playlist.getCurrentIndex() != trackIndex || !hasTrack())
            startTrack(playlist.getCurrentIndex(), -1);
    }

    /**
     * The track cannot be played: the service stops, then reports the error, so the message is
     * what the screens show last.
     */
    private void fail()
    {
        // The title is read before stop clears nowPlayingText.
        final String title = nowPlayingText;
        stop();
        broadcastError(getString(R.string.audio_service_unable_to_play, title));
    }

    /**
     * A track left before its end is remembered for resumePlayback, and its position is saved in
     * the cache.
     */
    private void releasePlayer()
    {
        if (mediaPlayer != null)
        {
            // Only a prepared track has a position to keep. A track still Preparing is released
            // without one.
            if (currentItem != null && (state == PlayState.Playing || state == PlayState.Paused))
            {
                resumeUri = currentItem.uri;
                resumePosition = mediaPlayer.getCurrentPosition();
                saveProgress(resumePosition, CacheItem.CacheStatus.STOPPED);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Records in the cache where the loaded track was left; the screens resume it from there.
     */
    private void saveProgress(int position, CacheItem.CacheStatus status)
    {
        // Nothing is saved before the cache is bound, or when no track is loaded.
        if (cacheService != null && currentItem != null)
            cacheService.setProgressStatus(currentItem.uri, position, status);
    }

    private void startPositionUpdates()
    {
        // Removing queued runs first keeps a single once-a-second chain when playback starts
        // again.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /**
     * The state is broadcast on every call, even when it does not change; a second stop, for
     * example, sends Stopped again.
     */
    private void setState(PlayState state)
    {
        this.state = state;
        // The state is copied only into the playlist held at this moment.
        if (playlist != null)
            playlist.playState = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        // Null becomes the empty string, so the broadcast extra is never null.
        nowPlayingText = text != null ? text : "";
        broadcastNowPlayingText();
    }

    private void broadcastNowPlayingText()
    {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcast(intent);
    }

    private void broadcastPosition(int position)
    {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcast(intent);
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter has to list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The ongoing notification of a playing service. It opens the screen that owns the playlist,
     * named by the first part of the playlist id ("Audio322555/playlist_2"), when that screen
     * exists.
     */
    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setSmallIcon(R.drawable.ic_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);

        // An id without '/', or with '/' as its first character, leaves the notification with no
        // tap action.
        if (playlist != null && playlist.id != null && playlist.id.indexOf('/') > 0)
        {
            Intent ownerIntent = new Intent();
            ownerIntent.setClassName(this, getPackageName() + "." + playlist.id.substring(0, playlist.id.indexOf('/')));
            // The tap action is added only when the package manager resolves that class to an
            // activity.
            if (getPackageManager().resolveActivity(ownerIntent, 0) != null)
            {
                ownerIntent.putExtra("fromNotification", true);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
                // its extras on each build.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, ownerIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return builder.build();
    }
}
