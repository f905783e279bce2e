package net.calsazo.Sourat_Al_Baqara;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * PROVISIONAL: only what the playlist managers and Playlist need to compile. The audioservice
 * branch replaces this file with the real playback service.
 */
public class AudioService extends Service {

    public enum PlayState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Provisional: does nothing yet. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Provisional: does nothing yet. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }
}
