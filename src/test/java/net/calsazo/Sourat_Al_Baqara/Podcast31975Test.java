/*
 * Checks that a track info request on Podcast31975 ends in dialog 2 showing the row's title, for a
 * bundled file that can be read and for one that cannot be opened. The test saves a two-track
 * playlist, binds the real AudioService and AudioCacheService through Robolectric's bind table,
 * launches the screen and runs only the started Podcast31975_PlaylistManager intents so the list
 * loads. trackInfo then selects context group 6 for one row, polls showingTrackInfo, reads the
 * title and closes the dialog, and pendingTrack must be null after each request. The screen, cache
 * and player are destroyed at the end, in that order.
 */
package net.calsazo.Sourat_Al_Baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Podcast31975's own part: its track info request runs through the callback files
 * Podcast31975_TrackInfoCallback (tags read) and Podcast31975_EmptyTrackInfoRunnable (asset that cannot
 * be opened) into dialog 2.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast31975Test {
    /**
     * Prefix of the START actions the services are bound with.
     */
    private static final String PKG = "net.calsazo.Sourat_Al_Baqara";

    @Test
    public void aTrackInfoRequestEndsInTheInfoDialogOnBothAssetPaths() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A saved playlist, so the screen loads it without the stand-in server.
        Playlist saved = new Playlist.PlaylistExpander("Podcast31975/podcast_playlist_8", "Test")
                .expand(new String[] {"track1.mp3", "missing.mp3"}, new String[] {"Track One", "Missing"},
                        new String[] {"A bundled recording", "Not bundled"}, new String[] {"audio", "audio"})
                .build();
        // Written before the screen is built, so the file already exists when the screen's load
        // starts.
        new Playlist.PlaylistLoader(saved).save(app, "Podcast31975_playlist.json");
        // Both services are created before binding because bind asks the live instance for its
        // binder through onBind.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        bind(app, PKG + ".audio.action.START", AudioService.class, player.get());
        bind(app, PKG + ".AudioCache.action.START", AudioCacheService.class, cache.get());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Podcast31975.class);
        // setup() takes the activity through create, start and resume, so the screen binds and
        // starts its services here.
        ActivityController<Podcast31975> controller = Robolectric.buildActivity(Podcast31975.class, launcher).setup();
        Podcast31975 screen = controller.get();
        // Runs the work posted to the main looper, so every service the launch started is queued
        // before the loop below reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the started-service queue, and only playlist manager intents are run; player and
        // cache intents are read and dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(Podcast31975_PlaylistManager.class.getName())) {
                // handleIntent runs the manager's work synchronously on the test thread, and the
                // idle after it delivers what the manager posted back to the screen.
                Robolectric.buildIntentService(Podcast31975_PlaylistManager.class, intent).create().handleIntent();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        // Group 6 has a handler but no menu entry in the Podcast screens.
        assertEquals("Track One", trackInfo(screen, 0));
        // Null here means the request consumed the pending track instead of leaving it for later.
        assertNull(screen.pendingTrack);
        assertEquals("Missing", trackInfo(screen, 1));
        assertNull(screen.pendingTrack);
        // The broadcast receivers outlive the test unless the screen and services go.
        controller.destroy();
        cache.destroy();
        player.destroy();
    }

    /**
     * Registers the binder the service returns under its component name, so a bindService call
     * with an equal intent connects to this instance.
     */
    private static void bind(Application app, String action, Class<?> serviceClass, Service service) {
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** Requests the track info of the row and returns the title dialog 2 shows. */
    private static String trackInfo(Podcast31975 screen, int position) throws Exception {
        // Builds a lone MenuItem in group 6 whose item id is the row position, so no menu has to
        // be shown.
        MenuItem item = new ContextMenuBuilder(screen).add(6, position, 0, "info");
        assertTrue(screen.onContextItemSelected(item));
        // Polls at most 500 times at 10 ms each, about 5 seconds, because the info may be read off
        // the main thread, and it stops as soon as showingTrackInfo is set.
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        // OK closes it. Robolectric prepares a managed dialog only when it creates it, so the
        // next request gets a new one.
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Removing dialog 2 after OK makes the next request build the dialog again with that row's
        // data.
        screen.removeDialog(2);
        return title;
    }
}
