/*
 * An IntentService that downloads one URI per queued intent to a file or directory and reports
 * each stage as a local broadcast carrying the request's extras plus FROM_URI. Downloads run one
 * at a time on the worker thread in onHandleIntent, which records the running job's URI and
 * timestamp in fields. Cancel intents are acted on at once in onStartCommand on the main thread,
 * matched against those fields, and set volatile flags on the service and its ProgressReporter
 * that the worker reads during the transfer.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses this instance, and onCreate runs before any intent reaches
        // onStartCommand.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("net.calsazo.Sourat_Al_Baqara.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI");
                long intentTimestamp = intent.getLongExtra("net.calsazo.Sourat_Al_Baqara.extra.TIMESTAMP", 0);
                // A cancel is stale only when both timestamps are set and the cancel's is older:
                // with the running job at 500, a cancel stamped 400 is ignored, while 500, 600 or
                // 0 is honoured.
                boolean timestampsOK = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp;
                // A null FROM_URI cancels whatever is running; an empty one matches nothing;
                // otherwise it must equal the URI recorded for the current job.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampsOK)) {
                    cancelled = true;
                    if (reporter != null)
                        reporter.cancelled = true;
                    // Sends the running job's URI, which is null if no download has started, with
                    // the cancel intent's extras.
                    sendCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, still goes to IntentService, which queues it for
        // onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; IntentService queues it here as well.
        if ("net.calsazo.Sourat_Al_Baqara.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Kept in fields, not locals, so onStartCommand can match later cancel intents against
        // this job.
        fromUri = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI");
        timestamp = intent.getLongExtra("net.calsazo.Sourat_Al_Baqara.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("net.calsazo.Sourat_Al_Baqara.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.calsazo.Sourat_Al_Baqara.extra.UNACCEPTABLE_MIME_TYPES");
        final boolean overwrite = intent.getBooleanExtra("net.calsazo.Sourat_Al_Baqara.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // download returns null after it has already sent ERROR, and returns an existing file
        // untouched when overwrite is false, so DOWNLOADED then follows with no DOWNLOADING.
        File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel flag wins over the result, so a download stopped by a cancel intent or
        // onDestroy ends with CANCELLED even if a file came back.
        if (cancelled)
            sendCancelled(fromUri, intent);
        else if (file != null)
            sendDownloaded(fromUri, file.getAbsolutePath(), intent);
    }

    @Override
    public void onDestroy() {
        // Flags the running reporter too, so onProgress returns true and sends no further
        // PROGRESS.
        cancelled = true;
        if (reporter != null)
            reporter.cancelled = true;
        super.onDestroy();
    }

    /**
     * Resolves the destination, holds a Wi-Fi lock while UrlDownloader transfers the data, and
     * returns the file, or null on a missing argument or an IOException.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File dest = new File(toPath);
        // A directory target gets a file name guessed from the source URI.
        if (dest.isDirectory()) {
            // Use an appropriate file name.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            // This is not an IOException, so it is not turned into an ERROR broadcast below and
            // leaves onHandleIntent.
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            dest = new File(dest, filename);
        }

        if (!overwrite && dest.exists())
            return dest;

        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally undoes the acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            sendDownloading(fromUri, dest.getAbsolutePath(), originalIntent);

            // Kept in a field so onStartCommand and onDestroy can flag it; the reporter gets its
            // own copy of the request intent.
            reporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            UrlDownloader.download(fromUri, dest, acceptHeader, unacceptableMimeTypes, reporter);

            return dest;
        }
        catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), originalIntent);
            return null;
        }
        finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    /**
     * Each send method starts from the request's extras and then sets FROM_URI, and TO_PATH where
     * given, so those keys always hold the values passed in.
     */
    private void sendDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.calsazo.Sourat_Al_Baqara.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.calsazo.Sourat_Al_Baqara.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.calsazo.Sourat_Al_Baqara.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies extras straight from the intent, which in onStartCommand is the cancel intent,
        // not the download request.
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent);
        broadcastIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(String fromUri, String message, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.calsazo.Sourat_Al_Baqara.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Turns UrlDownloader callbacks into PROGRESS broadcasts and hands the cancel flag back
     * through the return value of onProgress.
     */
    final class ProgressReporter implements UrlDownloader.ProgressListener {
        volatile boolean cancelled;
        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes is 0, and PROGRESS broadcasts carry a total of 0.
            this.totalBytes = totalBytes;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            if (!cancelled)
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }

        /**
         * Step is 5% of the total but never under 2 MiB: 100,000,000 bytes gives 5,000,000, while
         * 10,000,000 bytes gives 500,000 and so 2,097,152, as does an unknown total of 0.
         */
        @Override
        public int getProgressStep() {
            // Aim for about 20 updates during the download.
            return Math.max((int)(totalBytes * 0.05), (2*1024*1024));
        }

        private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.calsazo.Sourat_Al_Baqara.FileDownloader.broadcast.PROGRESS");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null)
                broadcastIntent.putExtras(originalIntent.getExtras());
            broadcastIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.PROGRESS_BYTES", progressBytes);
            broadcastIntent.putExtra("net.calsazo.Sourat_Al_Baqara.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(broadcastIntent);
        }

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and onDestroy and read by the worker after download
     * returns.
     */
    private volatile boolean cancelled;
    /**
     * Identify the job onHandleIntent is running, for matching cancel intents.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    volatile ProgressReporter reporter;
}
