/*
 * Deletes one or more files in an AsyncTask and reports one combined result to an optional
 * callback.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        // The non-short-circuit &= tries every path even after a failure; the result is true only
        // if every deletion succeeded, and it is true when no path is given.
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (callback != null)
            callback.onDeleted(deleted);
    }
}
