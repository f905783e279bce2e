/*
 * Static download helper. download opens the connection with 30-second timeouts and checks the
 * status code and content type. It streams the body into the .part file while reporting progress,
 * then renames that file to the destination. The listener can stop the transfer at any report, and
 * a null listener receives no calls at all.
 */
package net.calsazo.Sourat_Al_Baqara;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads an address to a file over HttpURLConnection. The data is written to a ".part" file
 * beside the destination, which becomes the destination only when the download is complete; a
 * failed or cancelled download leaves no file behind.
 */
final class UrlDownloader
{
    /**
     * The same limit applies to connecting and to each individual read.
     */
    private static final int TIMEOUT_MILLIS = 30000;
    private static final String PART_SUFFIX = ".part";

    interface ProgressListener
    {
        /**
         * Receives getContentLength, which is -1 when the server sends no length.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Called every getProgressStep() bytes and once at the end; returning true cancels the
         * download.
         */
        boolean onProgress(long bytes);

        int getProgressStep();
    }

    private UrlDownloader()
    {
    }

    /**
     * Throws IOException, with a message fit to show, when the server answers with an error or
     * with one of the unacceptable mime types, or when the transfer fails.
     */
    static void download(String fromUri, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes,
            ProgressListener listener) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try
        {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (acceptHeader != null && acceptHeader.length() > 0)
                connection.setRequestProperty("Accept", acceptHeader);

            int responseCode = connection.getResponseCode();
            // Only 200 is accepted, and any other code, such as 204 or 206, throws before a file
            // is created.
            if (responseCode != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);

            // "text/html; charset=UTF-8" counts as "text/html".
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null)
            {
                // "text/HTML; charset=UTF-8" becomes "text/html" before the lookup, so the
                // unacceptable types must be listed in lower case.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }

            if (listener != null)
                listener.setTotalBytes(connection.getContentLength());

            File partFile = new File(dest.getPath() + PART_SUFFIX);
            boolean cancelled = false;
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try
            {
                // A step below 1 is raised to 1. Without a listener, the step and the first report
                // threshold are Integer.MAX_VALUE, and the report check is skipped anyway.
                int step = (listener != null ? Math.max(listener.getProgressStep(), 1) : Integer.MAX_VALUE);
                long bytes = 0;
                long nextReport = step;
                byte[] buffer = new byte[8192];
                // The loop ends at the end of the stream or as soon as a report returns true.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (listener != null && bytes >= nextReport)
                    {
                        cancelled = listener.onProgress(bytes);
                        // The next report is due step bytes after the current count. With step
                        // 10000 and full 8192-byte reads, reports come at 16384, 32768 and 49152.
                        nextReport = bytes + step;
                    }
                }

                // One final report always carries the total, even when a threshold report has just
                // been made at the same count.
                if (!cancelled && listener != null)
                    cancelled = listener.onProgress(bytes);
                // complete stays false when a read or write throws, so the finally block deletes
                // the part file.
                complete = !cancelled;
            }
            finally
            {
                // Cancelled and failed transfers both delete the part file, so no partial file
                // stays beside the destination.
                out.close();
                in.close();
                if (!complete)
                    partFile.delete();
            }

            // After a cancel nothing is renamed and the method returns normally, so the caller
            // learns of the cancel only from its own listener's answer.
            if (complete && !partFile.renameTo(dest))
            {
                partFile.delete();
                throw new IOException("Unable to write " + dest.getPath());
            }
        }
        finally
        {
            // disconnect runs on every path, including every throw above.
            connection.disconnect();
        }
    }
}
