/*
 * Reads the tags of one bundled asset off the main thread and hands the outcome to a
 * TrackInfoCallback on the main thread. doInBackground uses only the first descriptor and builds
 * the TrackInfo through MediaMetadataRetriever. On every path it releases the retriever and closes
 * the descriptor. A RuntimeException while reading turns into a null result, which the callback
 * must accept.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset, executed with the asset's file descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        final AssetFileDescriptor afd = descriptors[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException for data it cannot read. That failure
            // becomes a null result instead of ending the task.
            return null;
        } finally {
            release(retriever);
            try {
                // The descriptor is closed here in every case, so the caller must not use it after
                // execute.
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
