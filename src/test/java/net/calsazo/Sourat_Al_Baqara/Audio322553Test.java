/*
 * Robolectric test of Audio322553's track-info fallbacks. setUp starts the stub HTTP server on its
 * fixed port, retrying while the port is still held. It also wires a real AudioService binder into
 * the shadow application so the screen's bindService succeeds. tearDown stops the server so the
 * next test can bind the port again. The test opens a bundled item's track info through the
 * context menu, then shows dialog 3 directly.
 */
package net.calsazo.Sourat_Al_Baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;

/**
 * Audio322553's track-info fallbacks, which run through its own helper files
 * (EmptyTrackInfoRunnable, TrackInfoErrorRunnable); the fetch paths are in AudioScreensTest.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio322553Test {
    /**
     * The menu group that onContextItemSelected treats as the track-info command, while the item
     * id carries the list position.
     */
    private static final int TRACK_INFO = 6;

    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Retries every 100 ms and rethrows the BindException after 300 retries, which is about 30
        // s.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = StubServer.start(new File("stubs/www"), StubServer.PORT);
            } catch (BindException e) {
                if (attempt == 300)
                    throw e;
                Thread.sleep(100);
            }
        }
        // Every media source reports a duration of 90,000 ms and no preparation delay, so the
        // shadow player can prepare any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        final IBinder binder = Robolectric.buildService(AudioService.class).create().get().onBind(new Intent());
        // Without this mapping the screen's bindService to AudioService would not connect to the
        // service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    // A bundled track whose file cannot be opened shows its title and description only; dialog 3
    // with no pending track (as when it is restored) removes itself with a toast.
    @Test
    public void trackInfoFallbacksShowTitleOnlyOrAToast() throws Exception {
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio322553.class);
        final ActivityController<Audio322553> controller = Robolectric.buildActivity(Audio322553.class, launch).setup();
        final Audio322553 screen = controller.get();
        // Runs the main-looper work that the created screen has queued before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        final AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertNotNull(adapter);
        int position = 0;
        // Walks to the first bundled asset, so the stub list must contain at least one asset.
        while (!adapter.getItem(position).isAsset())
            position++;
        final AudioItem asset = adapter.getItem(position);
        // Pointing the asset at a file that does not exist makes the tag read fail, which leads to
        // the title-only dialog.
        asset.uri = "missing.mp3";

        final RoboMenuItem trackInfo = new RoboMenuItem(position);
        trackInfo.setGroupId(TRACK_INFO);
        screen.onContextItemSelected(trackInfo);
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(asset.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(asset.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Dialog 3 must already be gone once the fallback dialog is showing.
        assertNull(shadowOf(screen).getDialogById(3));

        // Shown with no pending track, dialog 3 takes the error path.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        // Runs the screen through the rest of its lifecycle so it unbinds and stops before the
        // next test.
        controller.pause().stop().destroy();
    }
}
