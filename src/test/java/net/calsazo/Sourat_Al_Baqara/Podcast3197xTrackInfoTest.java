/*
 * Runs the track info flow for Podcast31973 and Podcast31977, with one parameter set per screen,
 * against a saved five-entry playlist: a bundled file, an unbundled one, a remote file, a live
 * stream and a stream without a status page. The last three are served by a StubServer. setUp
 * saves the playlist under the screen's name, binds the real services, launches the screen and
 * runs its playlist manager, and tearDown undoes this in reverse. showingTrackInfo and lastBadHtml
 * are read by reflection because screenClass is only known as an Activity. Every trackInfo call is
 * followed by close, so each request gets a freshly built dialog 2.
 */
package net.calsazo.Sourat_Al_Baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * Podcast31973's and Podcast31977's track info: each request runs through the screen's own
 * callback files (_ShoutcastCallback live stream, _TrackInfoCallback tags, _EmptyTrackInfoRunnable asset
 * that cannot be opened, _TrackInfoErrorRunnable no track) into dialog 2 or a toast. Group 6 has a
 * handler but no menu entry in the Podcast screens.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Podcast3197xTrackInfoTest {
    private static final String PKG = "net.calsazo.Sourat_Al_Baqara";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each pair is a screen class and the playlist id its saved file is built with, and "{0}"
        // names each run after the class.
        return Arrays.asList(new Object[][] {
            {Podcast31973.class, "Podcast31973/podcast_playlist_6"},
            {Podcast31977.class, "Podcast31977/podcast_playlist_10"},
        });
    }

    private final Class<? extends Activity> screenClass;
    private final String playlistId;
    private HttpServer server;
    /**
     * Root URL including the port the server actually bound; track addresses and metadata keys are
     * built from it.
     */
    private String base;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public Podcast3197xTrackInfoTest(Class<? extends Activity> screenClass, String playlistId) {
        this.screenClass = screenClass;
        this.playlistId = playlistId;
    }

    private ServiceController<AudioService> player;
    private ServiceController<AudioCacheService> cache;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Port 0 is passed and the real port is read back from the server's address on the next
        // line, so base always follows whichever port was bound.
        server = StubServer.start(new File("stubs/www"), 0);
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        // Used both for the playlist file name and to recognise the screen's own playlist manager
        // class.
        String name = screenClass.getSimpleName();
        // A saved playlist, so the screen loads it without expanding the feed.
        Playlist saved = new Playlist.PlaylistExpander(playlistId, "Test")
                .expand(new String[] {"track1.mp3", "missing.mp3", base + "track.mp3", base + "stream", base + "silent"},
                        new String[] {"Track One", "Missing", "Remote Track", "Live Stream", "Silent Stream"},
                        new String[] {"A bundled recording", "Not bundled", "On the server", "Live", "Gone"},
                        new String[] {"audio", "audio", "audio", "stream", "stream"})
                .build();
        new Playlist.PlaylistLoader(saved).save(app, name + "_playlist.json");
        player = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bind(app, PKG + ".audio.action.START", AudioService.class, player.get());
        bind(app, PKG + ".AudioCache.action.START", AudioCacheService.class, cache.get());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, screenClass);
        controller = Robolectric.buildActivity(screenClass, launcher).setup();
        screen = controller.get();
        idle();
        // The update clause idles after each intent, so results a handled intent posts can start
        // more services that the same loop then picks up.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            if (intent.getComponent().getClassName().equals(PKG + "." + name + "_PlaylistManager")) {
                // The manager class changes with the parameter, so it is loaded by name from the
                // intent, which requires the unchecked cast.
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(intent.getComponent().getClassName()),
                        intent).create().handleIntent();
            }
        }
    }

    @After
    public void tearDown() {
        // Takes the screen through pause and stop before destroy, so its teardown callbacks run in
        // lifecycle order.
        controller.pause().stop().destroy();
        // The services' broadcast receivers outlive the test unless the services go.
        cache.destroy();
        player.destroy();
        // A delay of 0 closes the server without waiting for exchanges in progress.
        server.stop(0);
    }

    @Test
    public void aTrackInfoRequestShowsTheTagsOrTheStreamDetailsInTheInfoDialog() throws Exception {
        Dialog dialog = trackInfo(0);
        assertEquals("Track One", text(dialog, R.id.title_text));
        // The bundled track has no artist tag, so the artist line is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        close(dialog);

        // Registered before the request so the shadow retriever returns this artist for the remote
        // URL in row 2.
        ShadowMediaMetadataRetriever.addMetadata(base + "track.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        dialog = trackInfo(2);
        assertEquals("Remote Track", text(dialog, R.id.title_text));
        assertEquals("Remote Artist", text(dialog, R.id.artist_text));
        close(dialog);

        dialog = trackInfo(3);
        // The live stream's title starts with the playlist title and ends with the artist and song
        // taken from the stream's status; the text is passed as the failure message.
        assertTrue(text(dialog, R.id.title_text), text(dialog, R.id.title_text).startsWith("Live Stream"));
        assertTrue(text(dialog, R.id.title_text), text(dialog, R.id.title_text).endsWith("Test Artist - Live Song"));
        // The expected bitrate line is built from the same string resource with 128, so only the
        // formatted value is compared.
        assertTrue(text(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
        close(dialog);
    }

    @Test
    public void failedRequestsEndInATitleOnlyDialogOrAToast() throws Exception {
        // The bundled file cannot be opened.
        Dialog dialog = trackInfo(1);
        // When the file cannot be opened, the dialog still carries the playlist's own title and
        // description.
        assertEquals("Missing", text(dialog, R.id.title_text));
        assertEquals("Not bundled", text(dialog, R.id.description_text));
        close(dialog);

        // The stream has no status page: its address is remembered as the failed one.
        dialog = trackInfo(4);
        assertEquals("Silent Stream", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // Read without setAccessible, so the field must stay non-private for this to work from the
        // same package.
        assertEquals(base + "silent", screenClass.getDeclaredField("lastBadHtml").get(screen));
        close(dialog);

        // Dialog 3 without a pending track only closes with a toast.
        screen.showDialog(3);
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private static void bind(Application app, String action, Class<?> serviceClass, Service service) {
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** Requests the track info of the row and returns dialog 2 once it shows. */
    private Dialog trackInfo(int position) throws Exception {
        MenuItem item = new ContextMenuBuilder(screen).add(6, position, 0, "info");
        assertTrue(screen.onContextItemSelected(item));
        // The flag is looked up on every pass; like lastBadHtml it is read without setAccessible,
        // so it must not be private.
        for (int i = 0; i < 500 && !screenClass.getDeclaredField("showingTrackInfo").getBoolean(screen); i++) {
            Thread.sleep(10);
            idle();
        }
        // The latest dialog is taken to be dialog 2, which the loop has just waited for.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * OK closes it. Robolectric prepares a managed dialog only when it creates it, so the next
     * request gets a new one.
     */
    private void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        screen.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
