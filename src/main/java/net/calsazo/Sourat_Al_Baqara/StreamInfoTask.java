/*
 * Runs a MediaMetadataRetriever on the AsyncTask background thread for the first URI passed to
 * execute. It hands the TrackInfo, or null, to the callback on the main thread.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/** Reads the tags of a track that is not a bundled asset, executed with its http(s) URL, file:// URI or path. */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        final String uri = uris[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Network sources go through the overload that takes request headers, here an
                // empty map. Local sources are opened by path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri);
            }
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release runs on both the success and the failure path, so every retriever created
            // here is freed.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
