/*
 * Runs every Audio list screen in turn under Robolectric and checks it through its views, menus
 * and the playback service. setUp starts a local stub HTTP server, gives every media source a
 * fixed duration, marks storage mounted, and creates one AudioService. It then registers that
 * service's binder so the screen's bindService reaches the same instance the tests read.
 * Robolectric does not run the services a screen starts, so drain() takes them off the shadow
 * application and records them in started. It hands AudioService commands to the bound service and
 * runs playlist-manager intents in a freshly built IntentService. Each test calls launch() first,
 * which waits until the list adapter exists; tearDown destroys the screen, then the service, then
 * the server.
 */
package net.calsazo.Sourat_Al_Baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The Audio list screens (one parameter per screen), each started from its launcher intent and
 * driven through its views and menus; the playback service is read through its binder.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * The "{0}" name labels each run with its screen class, so a failure shows which screen broke;
     * every test method runs once per entry below.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds one element because the constructor takes exactly one argument, the
        // screen class.
        return Arrays.asList(new Object[][] {
            {Audio322550.class},
            {Audio322553.class},
            {Audio322555.class},
            {Audio322556.class},
            {Audio322559.class},
        });
    }

    /** Context menu groups of the Audio screens. */
    private static final int SET_AS_RINGTONE = 1;
    /**
     * These values are compared with getGroupId() of the context menu entries in
     * selectContextItem, not with item ids, so an entry is found by its group.
     */
    private static final int SET_AS_NOTIFICATION_SOUND = 2;
    private static final int SET_AS_ALARM_SOUND = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;

    /**
     * Every source reports this duration through the ShadowMediaPlayer provider, so the seek bar
     * maximum must be 90000 and time_total must read TimeFormatter.format(90000).
     */
    private static final int DURATION = 90000;

    /**
     * Set once per run by the parameterized runner through the constructor; it also names the
     * screen's string arrays and saved playlist file.
     */
    private final Class<? extends AndromoActivity> screenClass;
    private Application app;
    /**
     * Kept so tearDown and failedStatusPageIsNotFetchedAgain can stop it; that test replaces it
     * with a server on another root.
     */
    private HttpServer server;
    /**
     * serviceController owns the service lifecycle, while service is the object behind the binder
     * that the screen binds to, so assertions see what the screen commanded.
     */
    private ServiceController<AudioService> serviceController;
    private AudioService service;
    /**
     * Null after a test destroyed its screen without relaunching, so tearDown skips a second
     * destroy; launch() assigns both fields.
     */
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;
    /** Every service start the screen made, in order. */
    private final List<Intent> started = new ArrayList<Intent>();

    public AudioScreensTest(Class<? extends AndromoActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // startServer retries while the fixed stub port is busy, so setUp can wait here for up to
        // about two minutes.
        server = startServer(new File("stubs/www"));
        // The provider ignores the source, so local and remote tracks alike prepare with duration
        // 90000 and zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only onCreate runs; the service is never started through Robolectric, and commands reach
        // it through onStartCommand in drain().
        serviceController = Robolectric.buildService(AudioService.class).create();
        final IBinder binder = serviceController.get().onBind(new Intent());
        // The binder must be a ServiceBinder or the cast fails; its serviceReference gives the
        // instance the tests query.
        service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
        // After this, any bindService call for the AudioService component connects to this binder,
        // so the screen and the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        serviceController.destroy();
        if (server != null)
            server.stop(0);
    }

    // Job 1: the screen's tracks in the list; a tapped row plays; the music bar shows it.
    @Test
    public void listShowsTheTracksAndATappedRowPlays() throws Exception {
        launch();
        // Resolved through arrayId as the array <SimpleName>_track_titles of this screen.
        final String[] titles = app.getResources().getStringArray(arrayId("track_titles"));
        // Single tracks and streams are listed as they are; a podcast feed (listed last) as its episodes.
        final int singles = titles.length - (isExpandable() ? 1 : 0);
        for (int i = 0; i < singles; i++)
            assertEquals(titles[i], rowTitle(i));
        // A feed screen must hold more rows than its single tracks; a screen without a feed must
        // hold no more rows than its titles.
        assertEquals(isExpandable(), adapter().getItemCount() > singles);

        // Row 1 is tapped, so every screen needs at least two rows.
        row(1).performClick();
        // Delivers the PLAY command the tap started to the service and idles the main looper so
        // the music bar updates.
        drain();

        assertTrue(service.isPlaying());
        assertEquals(item(1).uri, service.getCurrentItem().uri);
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));
        assertEquals(TimeFormatter.format(DURATION), text(R.id.time_total));
        // The fake player's clock never advanced, so the position is still zero.
        assertEquals("0:00", text(R.id.time_current));
        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(DURATION, seekBar.getMax());
    }

    // Job 1: back on the screen, the playing track stays current, also in a saved list whose
    // tracks came back in another order.
    @Test
    public void theReloadedListKeepsThePlayingTrackCurrent() throws Exception {
        launch();
        row(1).performClick();
        drain();
        // The screen is destroyed while the service keeps playing, as when the user leaves the
        // screen.
        controller.pause().stop().destroy();
        controller = null;
        // Work the closing screen started is handled before the saved file is read or edited.
        drain();
        if (isExpandable()) {
            // The saved list lives in the app's files directory under <SimpleName>_playlist.json.
            final File saved = app.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json");
            final JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
            final JSONArray items = json.getJSONObject("playlist").getJSONArray("items");
            // remove(0) returns the first item and shifts the rest left, and put appends it: items
            // [a, b, c] become [b, c, a], so stored positions no longer match the playing track.
            items.put(items.remove(0));
            Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
        }
        launch();
        // The current item of the reloaded playlist must match the playing item by uri, whatever
        // its position.
        assertEquals(service.getCurrentItem().uri, service.getPlaylist().getCurrentItem().uri);
    }

    // Job 1: a screen started to play a track plays it once; turning the screen does not start it
    // again.
    @Test
    public void theTrackToPlayOnStartIsNotStartedAgainByARotation() throws Exception {
        // The AutoPlayTrack extra asks the screen to play row 1 as it starts; launch() drains, so
        // playback has begun when it returns.
        launch(new Intent(app, screenClass).putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals(item(1).uri, service.getCurrentItem().uri);
        // Counts every recorded start whose action ends in .action.PLAY, including the one from
        // the start extra.
        final int plays = count(".action.PLAY");
        // recreate() destroys the screen and builds a new instance from its saved state, as a
        // rotation does; that instance must send no further PLAY.
        controller.recreate();
        // The field must point to the new instance, or later lookups would read the destroyed one.
        screen = controller.get();
        drain();
        assertEquals(plays, count(".action.PLAY"));
    }

    // Job 2: play, pause, previous and next from the music bar; dragging the seek bar seeks.
    @Test
    public void musicBarControlsThePlayback() throws Exception {
        launch();
        // A remote track that is not a live stream, so pause, next and previous act on an ordinary
        // file.
        final int remote = indexOf(Kind.REMOTE);
        row(remote).performClick();
        drain();
        // While a track plays, only the pause button is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(item(remote).uri, service.getCurrentItem().uri);
        click(R.id.next);
        // The screen needs a row after the remote track for next to land on.
        assertEquals(item(remote + 1).uri, service.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals(item(remote).uri, service.getCurrentItem().uri);

        final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 30000 lies within
        // the 0 to 90000 range.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        drain();
        assertEquals(30000, service.getPosition());
        // The current-time text follows the seek without any playback.
        assertEquals(TimeFormatter.format(30000), text(R.id.time_current));
    }

    // Job 3: shuffle and repeat from the bar and the options menu, kept across a restart.
    @Test
    public void shuffleAndRepeatModesAreKeptAcrossARestart() throws Exception {
        launch();
        assertEquals(item(0).title, rowTitle(0));
        click(R.id.indicator_shuffle);
        // Shuffling reorders the adapter, so item(i) reads the shuffled order that the rows must
        // match.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The rows show the shuffled order.
        for (int i = 0; i < adapter().getItemCount(); i++)
            assertEquals(item(i).title, rowTitle(i));
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each tap advances the repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF after
        // the third tap.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // optionsMenu() rebuilds the menu first, so the checked states match the service's modes.
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        selectOption(R.id.shuffle_mode_on);
        selectOption(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The controller is not cleared, because launch() below replaces it.
        controller.pause().stop().destroy();
        drain();
        launch();
        final Menu menu = optionsMenu();
        // Both the menu and the service must come back with the modes chosen before the restart.
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    // Job 4: track info of a live stream, a bundled asset and a remote file.
    @Test
    public void trackInfoShowsWhatWasRead() throws Exception {
        launch();
        final int live = indexOf(Kind.LIVE);
        selectContextItem(live, TRACK_INFO);
        // The status page is fetched while this polls, and the progress dialog is shown meanwhile.
        Dialog info = awaitTrackInfoDialog();
        // Found among all dialogs shown so far, so it is still found after the screen dismissed
        // it.
        final ProgressDialog progress = (ProgressDialog) shownDialog(ProgressDialog.class);
        assertEquals(app.getString(R.string.getting_track_info), shadowOf(progress).getMessage());
        // The "getting track info" dialog (id 3) has been removed.
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(dialogText(info, R.id.title_text).startsWith(item(live).title));
        // The title ends with the stream's current song as read from the stub status page.
        assertTrue(dialogText(info, R.id.title_text).endsWith("Test Artist - Live Song"));
        assertTrue(dialogText(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        assertEquals(item(live).description, dialogText(info, R.id.description_text));
        closeTrackInfo(info);

        // No status page is read for a bundled or remote file, so the title is the item's own and
        // the shoutcast line is hidden.
        for (Kind kind : new Kind[] {Kind.ASSET, Kind.REMOTE}) {
            final int position = indexOf(kind);
            selectContextItem(position, TRACK_INFO);
            info = awaitTrackInfoDialog();
            assertEquals(item(position).title, dialogText(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(item(position).description, dialogText(info, R.id.description_text));
            closeTrackInfo(info);
        }
    }

    // Job 4: share from the context menu.
    @Test
    public void contextShareSendsListeningTo() throws Exception {
        launch();
        final int remote = indexOf(Kind.REMOTE);
        selectContextItem(remote, SHARE);
        // Pops the first started activity not yet read, here the send intent.
        final Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The context entry formats the item's title, a space and its uri into listening_to.
        assertEquals(app.getString(R.string.listening_to, item(remote).title + " " + item(remote).uri),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Job 4: ringtone through both permission steps; notification and alarm sound once granted.
    @Test
    public void setAsSoundGoesThroughThePermissionSteps() throws Exception {
        launch();
        final int asset = indexOf(Kind.ASSET);
        // With the write-settings app-op denied, the screen must ask before setting a sound.
        setWriteSettingsAllowed(false);
        selectContextItem(asset, SET_AS_RINGTONE);
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // The positive button must send the user to the manage-write-settings page.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain();
        final Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The op is allowed before the result arrives, so the screen moves on to the storage
        // permission.
        setWriteSettingsAllowed(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The storage permission is still pending, so no sound has been set yet.
        assertTrue(ringtoneStarts().isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result carries the same request code the screen asked with, as the framework would
        // deliver it.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        drain();

        selectContextItem(asset, SET_AS_NOTIFICATION_SOUND);
        selectContextItem(asset, SET_AS_ALARM_SOUND);
        final List<Intent> starts = ringtoneStarts();
        // Exactly three starts in order: the ringtone from the granted flow, then notification and
        // alarm, which no longer need a prompt.
        assertEquals(3, starts.size());
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            final Intent intent = starts.get(i);
            assertEquals(types[i], intent.getIntExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_TYPE", -1));
            assertEquals(item(asset).uri, ((AudioItem) intent.getParcelableExtra(
                    "net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_ITEM")).uri);
            // Every start names the same audio folder.
            assertEquals("audio", intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_FOLDER"));
        }
    }

    // Job 5: share, refresh, go to current track and stop from the options menu.
    @Test
    public void optionsMenuSharesRefreshesAndStops() throws Exception {
        launch();
        row(indexOf(Kind.REMOTE)).performClick();
        drain();
        selectOption(R.id.share);
        final Intent send = shadowOf(screen).getNextStartedActivity();
        // This share formats the now-playing text into listening_to and then appends a space and
        // the uri, unlike the context entry.
        assertEquals(app.getString(R.string.listening_to, service.getNowPlayingText()) + " " + service.getCurrentItem().uri,
                send.getStringExtra(Intent.EXTRA_TEXT));

        selectOption(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        final Menu menu = optionsMenu();
        if (isExpandable()) {
            // The refresh item shows its progress until the manager has expanded the playlist.
            final int expandsBefore = count(".action.EXPAND");
            final int rowsBefore = adapter().getItemCount();
            menu.performIdentifierAction(R.id.refresh, 0);
            // The refresh item's action view stays expanded while the refresh runs.
            assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
            // Runs the playlist manager's EXPAND intent, after which the action view must
            // collapse.
            drain();
            assertEquals(expandsBefore + 1, count(".action.EXPAND"));
            assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
            // The reloaded feed yields the same number of rows.
            assertEquals(rowsBefore, adapter().getItemCount());
        } else {
            // A screen without a feed has no refresh item at all.
            assertNull(menu.findItem(R.id.refresh));
        }

        selectOption(R.id.stop);
        assertTrue(service.isStopped());
        // After stop, the play button is shown again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    // Job 6: Up leads to the parent screen named in activity_000_classes.
    @Test
    public void upGoesToTheParentScreen() throws Exception {
        launch();
        final ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) screen).getSupportActionBar();
        // The action bar must show the Up arrow.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The parent is the first name in activity_000_classes that is not this screen: for [A,
        // this screen, B] it is A.
        String parent = null;
        for (String name : app.getResources().getStringArray(R.array.activity_000_classes)) {
            if (parent == null && !name.equals(screenClass.getName()))
                parent = name;
        }
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(parent, shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // A live stream whose status page cannot be read shows its title only, and the failed address
    // is not fetched again.
    @Test
    public void failedStatusPageIsNotFetchedAgain() throws Exception {
        server.stop(0);
        // The copy holds only the top-level files of stubs/www and leaves out every subdirectory,
        // which the test relies on to make the status page unreadable.
        final File root = Files.createTempDirectory("www").toFile();
        for (File file : new File("stubs/www").listFiles()) {
            if (file.isFile())
                Files.copy(file.toPath(), new File(root, file.getName()).toPath());
        }
        server = startServer(root);
        launch();
        final int live = indexOf(Kind.LIVE);
        selectContextItem(live, TRACK_INFO);
        Dialog info = awaitTrackInfoDialog();
        assertEquals(item(live).title, dialogText(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        closeTrackInfo(info);

        // The full tree is served again, yet the title stays plain, because the address that
        // failed is not requested again.
        server.stop(0);
        server = startServer(new File("stubs/www"));
        selectContextItem(live, TRACK_INFO);
        info = awaitTrackInfoDialog();
        assertEquals(item(live).title, dialogText(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    // A live stream cannot become a sound.
    @Test
    public void liveStreamIsNotSetAsSound() throws Exception {
        launch();
        // Granting storage first means the permission step cannot be what stops the alarm sound.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        selectContextItem(indexOf(Kind.LIVE), SET_AS_ALARM_SOUND);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(ringtoneStarts().isEmpty());
    }

    /**
     * Picks a row by type in indexOf: a live stream, a bundled asset, or a remote file that is not
     * live.
     */
    private enum Kind { LIVE, ASSET, REMOTE }

    private void launch() throws InterruptedException {
        // A launcher intent carries no AutoPlayTrack extra, so nothing plays on start.
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screenClass));
    }

    private void launch(Intent launch) throws InterruptedException {
        // setup() runs the screen through create, start, resume and making it visible.
        controller = Robolectric.buildActivity(screenClass, launch).setup();
        screen = controller.get();
        drain();
        // The adapter appears only once the list has loaded; this polls up to 500 times at 10 ms,
        // about five seconds, draining each round so services started by the screen run.
        for (int i = 0; i < 500 && adapter() == null; i++) {
            Thread.sleep(10);
            drain();
        }
        assertNotNull(adapter());
    }

    /**
     * Runs what the screen started: AudioService commands go to the bound service, the playlist
     * managers run their intent; other services are only recorded.
     */
    @SuppressWarnings("unchecked")
    private void drain() {
        // Idling first runs posted work, so every service start the screen made has been recorded
        // before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // Starts come out in the order made; intents started while one is handled are picked up by
        // the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            final String className = intent.getComponent().getClassName();
            if (className.equals(AudioService.class.getName())) {
                // The start id is the running count of recorded starts, so each command gets a
                // distinct, rising id.
                service.onStartCommand(intent, 0, started.size());
            } else if (className.endsWith("_PlaylistManager")) {
                try {
                    // handleIntent runs the intent on this thread, so the manager has finished
                    // when this returns; a class that cannot be loaded fails the test.
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(className), intent)
                            .create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Idling after each service lets its results reach the screen before the next start is
            // handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static HttpServer startServer(File root) throws Exception {
        // Other test runs on this machine may hold the port for a while.
        for (int attempt = 0; ; attempt++) {
            try {
                return StubServer.start(root, StubServer.PORT);
            } catch (BindException e) {
                // After 1200 retries 100 ms apart, about two minutes, the bind failure is
                // rethrown; any other exception ends the loop at once.
                if (attempt == 1200)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    private int arrayId(String suffix) {
        // For Audio322550 and "track_types" this looks up the array Audio322550_track_types; a
        // missing array gives id 0, and reading it then throws.
        return app.getResources().getIdentifier(screenClass.getSimpleName() + "_" + suffix, "array", app.getPackageName());
    }

    private boolean isExpandable() {
        // A screen is expandable when any of its track types is "podcast".
        return Arrays.asList(app.getResources().getStringArray(arrayId("track_types"))).contains("podcast");
    }

    private AudioListAdapter adapter() {
        // Null until the list has loaded, which is what launch() polls for.
        return (AudioListAdapter) rows().getAdapter();
    }

    private AudioItem item(int position) {
        // Positions follow adapter order, which is shuffled while shuffle is on.
        return adapter().getItem(position);
    }

    private int indexOf(Kind kind) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            final AudioItem item = item(i);
            // The first row of the kind wins; REMOTE leaves out live streams, and a screen lacking
            // any kind fails the test.
            if (kind == Kind.LIVE ? item.type.isLiveStream()
                    : kind == Kind.ASSET ? item.isAsset() : item.isRemote() && !item.type.isLiveStream())
                return i;
        }
        throw new AssertionError("no " + kind + " track");
    }

    private RecyclerView rows() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        final RecyclerView recycler = rows();
        // Scrolling and a forced 480 by 800 measure and layout bind the row; without them
        // findViewHolderForAdapterPosition can return null.
        recycler.scrollToPosition(position);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Draining after the click delivers the command to the service before the test checks it.
        drain();
    }

    /** The screen's options menu as the toolbar shows it. */
    private Menu optionsMenu() {
        // Invalidating and idling rebuild the menu, so checked states and visible items are
        // current when the toolbar menu is read.
        screen.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void selectOption(int id) {
        optionsMenu().performIdentifierAction(id, 0);
        drain();
    }

    /** Long-presses the row and picks the context menu entry of the group. */
    private void selectContextItem(int position, int groupId) {
        // The long press must be handled and opens the context menu as a framework AlertDialog,
        // unlike the support dialogs checked elsewhere.
        assertTrue(row(position).performLongClick());
        final android.app.AlertDialog menuDialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        final ListView list = menuDialog.getListView();
        // The first entry of the group is clicked; a missing group fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getGroupId() == groupId) {
                shadowOf(list).performItemClick(i);
                drain();
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + groupId);
    }

    /** Waits for the track-info fetch and returns the track-info dialog it opened. */
    private Dialog awaitTrackInfoDialog() throws InterruptedException {
        // Polls up to 1000 times at 10 ms; only the track-info dialog contains title_text, so the
        // progress dialog is never returned.
        for (int i = 0; i < 1000; i++) {
            final Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
                return dialog;
            Thread.sleep(10);
            drain();
        }
        throw new AssertionError("no track-info dialog");
    }

    /**
     * Closes the track-info dialog with its button. Robolectric shows a kept managed dialog again
     * without onPrepareDialog, so the screen's dialog 2 is removed before the next request.
     */
    private void closeTrackInfo(Dialog info) {
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        drain();
        screen.removeDialog(2);
    }

    private static Dialog shownDialog(Class<? extends Dialog> type) {
        // The shown-dialog list keeps dialogs already dismissed; the first of the type is
        // returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog))
                return dialog;
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void setWriteSettingsAllowed(boolean allowed) {
        final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the write-settings op for this uid and package; MODE_ERRORED denies it,
        // MODE_ALLOWED grants it.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private List<Intent> ringtoneStarts() {
        // Draining first records any start still pending before the list is filtered.
        drain();
        final List<Intent> result = new ArrayList<Intent>();
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
                result.add(intent);
        }
        return result;
    }

    private int count(String actionSuffix) {
        int n = 0;
        for (Intent intent : started) {
            // Starts without an action are skipped; matching by suffix ignores the package prefix,
            // so ".action.PLAY" matches a package-qualified PLAY action.
            if (intent.getAction() != null && intent.getAction().endsWith(actionSuffix))
                n++;
        }
        return n;
    }
}
