/*
 * Fetches a stream's status page and turns it into a ShoutcastInfo. doInBackground builds the page
 * address, fetch reads at most 4096 characters, and ShoutcastInfo.parse reads them. A null result
 * marks a failure, with the reason kept in errorCode. onPostExecute then reports the error, if
 * there was one, and always delivers an info object.
 */
package net.calsazo.Sourat_Al_Baqara;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (the stream URI followed by /7.html) and reads it into a
 * ShoutcastInfo. Executed with the stream URI.
 */
public class HtmlFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    /** The page could not be fetched: no connection, or an HTTP status other than 200. */
    static final int ERROR_FETCH = -1;
    /** The page was fetched but holds no status line. */
    static final int ERROR_PARSE = -3;

    /** Receives the result on the main thread. */
    public interface DownloadCallback {
        /**
         * The fetch failed. Called before onShoutcastInfo(ShoutcastInfo.empty()).
         *
         * @param url the stream URI the task was executed with
         * @param code ERROR_FETCH or ERROR_PARSE
         */
        void onError(String url, int code);

        /** The stream's status, or ShoutcastInfo.empty() after an error. Never null. */
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final DownloadCallback callback;
    /**
     * Both are written in doInBackground and read in onPostExecute, which runs after it, to report
     * which request failed and why.
     */
    private String url;
    private int errorCode;

    public HtmlFetchTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        final String page;
        try {
            // A URI that already ends in "/" gets only "7.html" appended, so the path never holds
            // a double slash.
            page = fetch(url.endsWith("/") ? url + "7.html" : url + "/7.html");
        } catch (IOException e) {
            // Covers a malformed address, network failures and the non-200 status that fetch
            // throws as an IOException.
            errorCode = ERROR_FETCH;
            return null;
        }
        final ShoutcastInfo info = ShoutcastInfo.parse(page);
        if (info == null) {
            errorCode = ERROR_PARSE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(url, errorCode);
            // Replaces the null so that onShoutcastInfo never receives null, even right after
            // onError.
            info = ShoutcastInfo.empty();
        }
        callback.onShoutcastInfo(info);
    }

    private static String fetch(String pageUrl) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            // Connecting and reading may each take at most 15 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast v1 servers answer 7.html only to a browser; others get the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + pageUrl);
            }
            final Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                // The page is one short line; a server that sends audio instead is cut off here.
                final char[] buffer = new char[4096];
                final StringBuilder page = new StringBuilder();
                // Each read asks only for the room left out of 4096 characters: after a first read
                // of 1000, the next asks for at most 3096. The loop ends at end of stream (-1), on
                // a read of 0, or once 4096 characters are held.
                for (int n; page.length() < buffer.length && (n = reader.read(buffer, 0, buffer.length - page.length())) > 0; ) {
                    page.append(buffer, 0, n);
                }
                return page.toString();
            } finally {
                reader.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
