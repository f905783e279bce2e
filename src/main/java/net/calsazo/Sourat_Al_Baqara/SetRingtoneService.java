/*
 * Runs on IntentService's worker thread, handling one intent at a time. onHandleIntent first
 * checks the item, the stream type and the storage. It then picks the public folder from the
 * ringtone type and names the copy after the URI's last path segment. The bytes go through open
 * and copy, a media-store row is registered for the copy, and that row becomes the default sound.
 * Every failure ends in sendError, and a media-store row created before the failure is deleted.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the default sound of that type. Replies with the local broadcast RINGTONE_SET,
 * or ERROR with the reason in ERROR_MESSAGE. The screens check the permissions, the storage, the
 * telephony and that the track is not a live stream before they start it.
 */
public class SetRingtoneService extends IntentService {
    /**
     * AUDIO_ITEM holds a parcelable AudioItem, AUDIO_FOLDER the asset folder of its playlist, and
     * RINGTONE_TYPE a RingtoneManager TYPE_ constant.
     */
    public static final String AUDIO_ITEM = "net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "net.calsazo.Sourat_Al_Baqara.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_TYPE";
    /**
     * RINGTONE_SET and ERROR are local broadcast actions sent with the DEFAULT category, so a
     * receiver's filter must list that category to match them.
     */
    public static final String RINGTONE_SET = "net.calsazo.Sourat_Al_Baqara.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "net.calsazo.Sourat_Al_Baqara.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra, the type defaults to ringtone. Any type other than notification or
        // alarm is stored in the Ringtones folder below.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.uri == null) {
            sendError("No track");
            return;
        }
        if (item.type.isLiveStream()) {
            sendError("A live stream cannot be set as a sound");
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError("External storage is not available");
            return;
        }
        // For example, TYPE_ALARM selects the Alarms folder, and every other value that is not
        // TYPE_NOTIFICATION falls through to Ringtones.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // A URI ending in "/b.mp3" gives the name "b.mp3". A URI without a path segment falls back
        // to the item's title plus ".mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.title + ".mp3";
        }
        final ContentValues values = new ContentValues();
        // An untitled item is listed under its file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        // The MIME type is set to audio/mpeg for every track, whatever its source.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // Only the flag that matches the type is true. IS_MUSIC is cleared, so the copy is not
        // marked as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // soundUri stays null until a row exists, and the catch block relies on that to decide
        // whether a row must be removed.
        Uri soundUri = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store creates the file in the public folder and the
                // copy is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // On Android 10 and later the row is inserted before any byte is written, so a
                // failed copy leaves a row behind that the catch block deletes.
                soundUri = getContentResolver().insert(contentUri, values);
                if (soundUri == null) {
                    throw new IOException("The media store did not accept " + name);
                }
                // copy closes both the asset or network stream and the media-store output stream
                // on every path.
                copy(open(item, folder), getContentResolver().openOutputStream(soundUri));
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                final File file = new File(dir, name);
                // mkdirs runs only when the folder is missing, and a failed mkdirs is reported as
                // an IOException.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                // On older versions the file is written first, so the row below can record its
                // path and its final length.
                copy(open(item, folder), new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                // A copy set earlier has its row already; it is replaced.
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                soundUri = getContentResolver().insert(contentUri, values);
                if (soundUri == null) {
                    throw new IOException("The media store did not accept " + file);
                }
            }
        } catch (IOException e) {
            // Removes the media-store row created before the failure.
            if (soundUri != null) {
                getContentResolver().delete(soundUri, null, null);
            }
            // e.toString() gives the exception class name followed by its message, and that text
            // is the error reported in ERROR_MESSAGE.
            sendError(e.toString());
            return;
        }
        // This is reached only after a successful insert and copy, so soundUri is never null here.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** A bundled asset is read under the playlist's folder, a file from its path, anything else from its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "audio" and uri "a.mp3" the asset path is "audio/a.mp3". With a null or
            // empty folder, the URI itself is the asset path.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isLocal()) {
            return new FileInputStream(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        // Any other URI is opened as a URL. A malformed one throws MalformedURLException, which is
        // an IOException and is reported like any other failure.
        return new URL(item.uri).openStream();
    }

    /**
     * Copies in 8192-byte chunks until read returns no more data, then closes out before in. The
     * nested finally blocks close in even when closing out throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Every error takes this single path, so a receiver sees exactly one ERROR broadcast for each
     * failed request.
     */
    private void sendError(String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ERROR)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(ERROR_MESSAGE, message));
    }
}
