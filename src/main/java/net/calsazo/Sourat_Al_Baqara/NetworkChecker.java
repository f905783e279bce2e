/*
 * Static network checks that go through ConnectivityManager, using an application Context that
 * setContext stores once. Downloads are allowed only on a connected, unmetered active network.
 */
package net.calsazo.Sourat_Al_Baqara;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers network questions without a Context argument. The application Context is stored by
 * setContext when the cache service starts; until then every answer is false.
 */
final class NetworkChecker
{
    /**
     * Volatile because setContext and the checks may run on different threads.
     */
    private static volatile Context appContext;

    private NetworkChecker()
    {
    }

    static void setContext(Context context)
    {
        // Keeps only the application Context, so no activity or service is held after it ends.
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager getConnectivityManager()
    {
        // Reads the volatile field once, so the null test and the later use see the same value.
        final Context context = appContext;
        return (context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null);
    }

    /**
     * The active network is connected.
     */
    static boolean isConnected()
    {
        final ConnectivityManager manager = getConnectivityManager();
        if (manager == null)
            return false;

        final NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * Queued downloads may start: the active network is connected and not metered (Wi-Fi rather
     * than mobile data).
     */
    static boolean isDownloadAllowed()
    {
        final ConnectivityManager manager = getConnectivityManager();
        return (manager != null && isConnected() && !manager.isActiveNetworkMetered());
    }
}
