/*
 * Robolectric tests drive AudioService through start intents and the main looper's simulated
 * clock, then check its local broadcasts, state, position and foreground notification. setUp
 * installs a fake media provider, records every broadcast the service sends, creates the service
 * and takes the instance back from its binder. Each test sends intents with send, which gives each
 * start a new id and idles the looper so the posted work has run before the asserts. advance moves
 * the simulated clock so the fake players reach positions, errors and track ends. received drains
 * the recorded broadcasts into short strings, so tests call it once to discard what came before
 * the step they check.
 */
package net.calsazo.Sourat_Al_Baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Package name with a trailing dot; actions, extras and broadcast names are all built by
     * appending to it, so a renamed action in the service must be renamed here too.
     */
    private static final String PREFIX = "net.calsazo.Sourat_Al_Baqara.";
    /**
     * Track at index 1 of every test playlist; pausesResumesAndStops expects isStreaming while
     * this one plays.
     */
    private static final String REMOTE = "http://localhost:8089/track.mp3";
    /**
     * The only source the provider gives a scheduled error, so only playlists built on it fail
     * during playback.
     */
    private static final String BROKEN = "http://localhost:8089/broken.mp3";
    /**
     * Length in ms of every fake source; endOfTrackFollowsRepeatMode advances by exactly this much
     * to reach each track's end.
     */
    private static final int DURATION = 5000;

    /**
     * Filled by recorder and emptied by received(); seeksAndBroadcastsPositionWhilePlaying reads
     * and clears it directly so it can get at the int extra.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Raised before each startCommand, so every start carries a new id as the system would give.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every source plays for DURATION ms, except BROKEN, which fails one second in.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The second argument is the preparation delay; 0 lets prepare finish in the same
                // idle, so one send yields both Preparing and Playing.
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
                // DataSource equality is by the URL string, so only a source built from BROKEN
                // matches.
                if (source.equals(DataSource.toDataSource(BROKEN))) {
                    // At 1000 ms of play the fake player raises an error;
                    // playerErrorWhilePlayingGivesErrorAndStops reaches it with advance(1000).
                    info.scheduleErrorAtOffset(1000, 1, -1004);
                }
                return info;
            }
        });
        // Broadcasts are recorded only for actions in this filter, so a new broadcast from the
        // service is invisible to the tests until it is added here.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        // Broadcasts that carry the default category still match; broadcasts with no category
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // Bound as the screens bind: START intent, service read back from the ServiceBinder.
        controller = Robolectric.buildService(AudioService.class).create();
        // The player binds the cache service as it starts.
        assertEquals(PREFIX + "AudioCache.action.START", shadowOf(app).getNextStartedService().getAction());
        Intent bindIntent = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        // The cast fails if onBind returns anything other than a ServiceBinder; the tests then
        // call the service directly on this instance.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bindIntent)).serviceReference.get();
    }

    @After
    public void tearDown() {
        // Unregistered before destroy, so broadcasts sent while the service shuts down are not
        // recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
    }

    /**
     * Three tracks by position: 0 is an asset titled "Asset track", 1 is REMOTE, 2 a local path;
     * tests refer to them only by these indices.
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistExpander(id, "Test")
                .expand(new String[] {"track1.mp3", REMOTE, "/sdcard/episode.mp3"},
                        new String[] {"Asset track", "Remote track", "Local track"},
                        new String[] {"", "", ""},
                        new String[] {"audio", "audio", "audio"})
                .build();
    }

    /**
     * A negative index leaves TRACK_INDEX out, as pause, stop, next and previous are sent.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        send(intent);
    }

    private void send(Intent intent) {
        // withIntent sets the intent that startCommand hands to onStartCommand with flags 0 and
        // the new id.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void idle() {
        // Runs what is due now without moving the clock; advance is the call that lets playback
        // time pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(int millis) {
        // Moves the clock and runs every task that falls due on the way; after a play,
        // advance(1000) puts the fake player at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The broadcasts since the last call, as "ACTION" or "ACTION=extra". */
    private List<String> received() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Every recorded action starts with the prefix plus "broadcast.", as the filter
            // guarantees, so what is left is the bare name such as "TRACK_CHANGED".
            String action = intent.getAction().substring((PREFIX + "broadcast.").length());
            // Only state, now-playing text and error carry an extra worth comparing; a state
            // change reads as "STATE_CHANGED=Playing".
            if (action.equals("STATE_CHANGED")) {
                action += "=" + intent.getStringExtra(PREFIX + "extra.STATE");
            } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                action += "=" + intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
            } else if (action.equals("ERROR")) {
                action += "=" + intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
            }
            names.add(action);
        }
        // Clearing here is what lets a bare received() call act as a discard.
        broadcasts.clear();
        return names;
    }

    private void play(Playlist list, int trackIndex) {
        service.setPlaylist(list);
        // Player type and resume are reset on every play, so
        // resumePlaybackStartsALeftTrackWhereItWasLeft relies on this helper to start a track from
        // 0.
        service.playerType = 0;
        service.setResumePlayback(false);
        send(service.getPlayAction(), trackIndex);
    }

    @Test
    public void playsTrackOfPlaylist() {
        Playlist list = playlist("Audio322555/playlist_2");
        service.setPlaylist(list);
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", 0);
        // PLAYER_TYPE in the intent is what makes playerType 2, as checked below.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        send(intent);

        List<String> received = received();
        // The four broadcasts are checked by position, so any new broadcast sent during a start
        // shifts these indices.
        assertEquals("STATE_CHANGED=Preparing", received.get(0));
        assertEquals("TRACK_CHANGED", received.get(1));
        assertEquals("NOW_PLAYING_TEXT_CHANGED=Asset track", received.get(2));
        assertEquals("STATE_CHANGED=Playing", received.get(3));
        assertEquals(AudioService.PlayState.Playing, service.getPlayState());
        assertEquals(AudioService.PlayState.Playing, list.playState);
        assertEquals(2, service.playerType);
        assertTrue(AudioItem.areEqual(list.getItem(0), service.getCurrentItem()));
        assertEquals("Asset track", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());

        // The ongoing notification opens the screen that owns the playlist.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertNotNull(notification);
        // The expected class is the prefix joined to the part of the playlist id before the slash.
        assertEquals(PREFIX + "Audio322555",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pausesResumesAndStops() {
        // Index 1 is the remote track.
        play(playlist("Audio322555/playlist_2"), 1);
        assertTrue(service.isStreaming());
        // One second of play first, so the paused position is not 0.
        advance(1000);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();
        advance(2000);
        // Two more seconds pass while paused and the position must not move.
        assertEquals(pausedAt, service.getPosition());

        received();
        // Play after pause must resume at pausedAt rather than restart, and its first broadcast
        // must be the Playing state.
        send(service.getPlayAction(), 1);
        assertEquals("STATE_CHANGED=Playing", received().get(0));
        assertEquals(pausedAt, service.getPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // A stopped service reports -1 for its position.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void goesToNextAndPreviousTrack() {
        Playlist list = playlist("Audio322555/playlist_2");
        play(list, 0);
        // Next from track 0 goes to 1 and keeps playing; previous below returns to 0.
        send(service.getNextAction(), -1);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(AudioItem.areEqual(list.getItem(1), service.getCurrentItem()));
        assertTrue(service.isPlaying());

        send(service.getPreviousAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        assertEquals("Asset track", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist list = playlist("Audio322555/playlist_2");
        // Starts on the last of the three tracks, so the modes below are checked at the playlist's
        // end.
        play(list, 2);

        // ONE_TRACK replays track 2 when it ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        advance(DURATION);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS wraps from the last track, 2, to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        advance(DURATION);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With OFF, the end of track 0 moves on to 1; play() does not reset the repeat mode, so
        // OFF still holds when track 2 is played again and its end stops the service.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        advance(DURATION);
        assertEquals(1, list.getCurrentIndex());
        play(list, 2);
        advance(DURATION);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void seeksAndBroadcastsPositionWhilePlaying() {
        play(playlist("Audio322555/playlist_2"), 0);
        service.seekTo(2000);
        idle();
        assertEquals(2000, service.getPosition());

        received();
        // The first position broadcast in this second carries 2000 + 1000 = 3000, so none comes
        // before the clock reaches it.
        advance(1000);
        List<Intent> positions = new ArrayList<Intent>(broadcasts);
        assertEquals(PREFIX + "broadcast.POSITION_CHANGED", positions.get(0).getAction());
        assertEquals(3000, positions.get(0).getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));

        send(service.getPauseAction(), -1);
        broadcasts.clear();
        // Three seconds paused with no broadcast at all means position updates stop while paused.
        advance(3000);
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void unplayableTrackGivesErrorAndStops() {
        // A single track that the test expects to be unplayable.
        Playlist list = new Playlist.PlaylistExpander("Audio322555/playlist_2", "Test")
                .expand(new String[] {"missing.mp3"}, new String[] {"Missing"}, new String[] {""},
                        new String[] {"audio"})
                .build();
        play(list, 0);

        List<String> received = received();
        // Only the last two broadcasts are checked: Stopped, then an error made of "Unable to play
        // " and the track title.
        assertEquals("STATE_CHANGED=Stopped", received.get(received.size() - 2));
        assertEquals("ERROR=Unable to play Missing", received.get(received.size() - 1));
        assertTrue(service.isStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void playerErrorWhilePlayingGivesErrorAndStops() {
        Playlist list = new Playlist.PlaylistExpander("Audio322555/playlist_2", "Test")
                .expand(new String[] {BROKEN}, new String[] {"Broken"}, new String[] {""},
                        new String[] {"audio"})
                .build();
        // BROKEN plays normally until the error scheduled at 1000 ms.
        play(list, 0);
        assertTrue(service.isPlaying());
        received();

        advance(1000);
        // The error is the second broadcast after the error fires; the first is not checked.
        assertEquals("ERROR=Unable to play Broken", received().get(1));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAnotherPlaylistReloadsItThroughTheManager() throws Exception {
        Intent loadIntent = new Intent(PREFIX + "Podcast31972.PlaylistManager.action.LOAD");
        // Addressed by class name and wrapped in a PendingIntent below, which the service fires
        // when the asked-for playlist is not the one it holds.
        loadIntent.setClassName(app, PREFIX + "Podcast31972_PlaylistManager");
        Intent intent = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        intent.putExtra(PREFIX + "extra.SEEK_TO", 1500);
        // A playlist id other than the current one, with the title to show while waiting.
        intent.putExtra(PREFIX + "extra.PLAYLIST_ID", "Podcast31972/podcast_playlist_5");
        intent.putExtra(PREFIX + "extra.TITLE", "Local track");
        intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, loadIntent, 0));
        send(intent);

        // The service fired the pending intent, so the next started service is the manager's load.
        assertEquals(loadIntent.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        // While it waits, the service stays stopped but already shows the title from the intent.
        assertEquals("Local track", service.getNowPlayingText());

        // The manager reports on its worker thread; only the playlist with the awaited id is taken.
        final Playlist other = playlist("Audio322555/playlist_2");
        final Playlist loaded = playlist("Podcast31972/podcast_playlist_5");
        // The wrong id is reported first, so the check below shows it was ignored.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(other);
                AudioService.onPlaylistLoaded(loaded);
            }
        });
        worker.start();
        // Join then idle, so anything the static callback posted to the main looper has run before
        // the asserts.
        worker.join();
        idle();

        assertEquals(loaded, service.getPlaylist());
        // The waiting play's index 2, player type and seek of 1500 are applied to the loaded
        // playlist.
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(1500, service.getPosition());
    }

    @Test
    public void resumePlaybackStartsALeftTrackWhereItWasLeft() {
        Playlist list = playlist("Podcast31972/podcast_playlist_5");
        service.setPlaylist(list);
        // Set directly here instead of through play(), which would turn resume off.
        service.setResumePlayback(true);
        send(service.getPlayAction(), 1);
        advance(2000);
        send(service.getStopAction(), -1);

        // The same track started again resumes at the 2000 ms where it was stopped.
        send(service.getPlayAction(), 1);
        assertEquals(2000, service.getPosition());

        send(service.getStopAction(), -1);
        // play() turns resume off, so the track starts from 0 this time.
        play(list, 1);
        assertEquals(0, service.getPosition());
    }
}
