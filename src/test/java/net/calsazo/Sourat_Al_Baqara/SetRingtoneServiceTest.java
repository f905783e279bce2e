/*
 * Runs SetRingtoneService against a local HTTP server that serves files from stubs/www, and checks
 * the outcome through the local broadcasts the service sends back. setUp starts the server, marks
 * external storage as mounted and registers a receiver that stores every reply. set() then runs
 * one request synchronously and returns the action of the newest reply. The success test checks
 * the media store row and the settings entry behind each new default sound. The failure test
 * expects ERROR for a live stream and for unmounted storage.
 */
package net.calsazo.Sourat_Al_Baqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The service runs in this application context, and the assertions read its content resolver
     * and ringtone settings.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this list in arrival order, and only the last entry is read. Replies from
     * earlier calls in the same test therefore do not affect later checks.
     */
    private final List<Intent> replies = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed here. The tests build every URL from the port the server reports, never
        // from a fixed number.
        server = StubServer.start(new File("stubs/www"), 0);
        // The success path needs storage to count as mounted. refusesLiveStreamAndMissingStorage
        // unmounts it partway through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String set(AudioItem item, int type) {
        final Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "audio")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // handleIntent runs the service's work on the test thread, so the copy and the settings
        // change are done once it returns. The reply broadcast is only queued on the main looper,
        // and idle() drains it so the receiver records it. If no reply arrives at all, get(-1)
        // throws and the test fails.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return replies.get(replies.size() - 1).getAction();
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() {
        final AudioItem asset = new AudioItem("track1.mp3", "Track 1", "", AudioItem.Type.AUDIO);
        // The notification case downloads track.mp3 from the local server. The ringtone and alarm
        // cases copy track1.mp3 from the audio folder named in set().
        final String remoteUrl = "http://localhost:" + server.getAddress().getPort() + "/track.mp3";
        final AudioItem remote = new AudioItem(remoteUrl, "Remote", "", AudioItem.Type.AUDIO);

        assertSoundSet(asset, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "Ringtones");
        assertSoundSet(remote, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "Notifications");
        assertSoundSet(asset, RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "Alarms");
    }

    /** The copy is in the public folder of its type, flagged in the media store and the default sound of its type. */
    private void assertSoundSet(AudioItem item, int type, String flag, String folder) {
        assertEquals(SetRingtoneService.RINGTONE_SET, set(item, type));
        final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // Column 0 is the file path and column 1 the type's flag, following the order of the
        // projection; the flag must read 1. For example, a parent folder named Ringtones shows the
        // TYPE_RINGTONE copy went to that type's folder, and a nonzero length shows bytes were
        // written.
        final Cursor cursor = context.getContentResolver().query(sound,
                new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null);
        assertTrue(cursor.moveToFirst());
        final File file = new File(cursor.getString(0));
        assertEquals(1, cursor.getInt(1));
        cursor.close();
        assertEquals(folder, file.getParentFile().getName());
        assertTrue(file.length() > 0);
    }

    @Test
    public void refusesLiveStreamAndMissingStorage() {
        // This STREAM item must be refused with ERROR.
        final AudioItem live = new AudioItem("http://localhost:8089/stream", "Live", "", AudioItem.Type.STREAM);
        assertEquals(SetRingtoneService.ERROR, set(live, RingtoneManager.TYPE_RINGTONE));

        // With storage unmounted, even the asset that succeeds in the other test must give ERROR.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        final AudioItem asset = new AudioItem("track1.mp3", "Track 1", "", AudioItem.Type.AUDIO);
        assertEquals(SetRingtoneService.ERROR, set(asset, RingtoneManager.TYPE_ALARM));
    }
}
