/*
 * Shared base of the track-info AsyncTasks, whose one helper releases a retriever from a finally
 * block.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background read of a track's details for the track-info dialog. The screens hold the running
 * task in one field of this type so that a cancel or onDestroy can stop it with cancel(true). A
 * cancelled task calls no callback.
 *
 * @param <P> what the task reads: a stream URI or an asset's file descriptor
 * @param <R> what it delivers to its callback on the main thread
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * In the SDK this code compiles against, MediaMetadataRetriever.release declares IOException.
     * That exception is only printed here, so a finally block that calls this never throws.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
