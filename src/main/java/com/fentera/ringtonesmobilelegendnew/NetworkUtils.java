package com.fentera.ringtonesmobilelegendnew;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Environment;

/**
 * Answers whether the network and the cache storage can be used now. init must be called once
 * with a context (AudioCacheService does so when it is created); before that every answer is
 * false.
 */
public final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    public static void init(Context context) {
        // The application context is kept rather than the caller's, so this static field never
        // holds an activity.
        appContext = context.getApplicationContext();
    }

    /**
     * @return true if the active network reaches the internet
     */
    public static boolean isAvailable() {
        ConnectivityManager cm = getConnectivityManager();
        if (cm == null) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        // No active network, or one whose capabilities are unknown, counts as unavailable.
        NetworkCapabilities caps = network != null ? cm.getNetworkCapabilities(network) : null;
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * @return true if tracks can be cached now: the network is up and the storage that holds the
     * cache directory is mounted
     */
    public static boolean isCacheAvailable() {
        return isAvailable() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return true if downloads may start now: the network is up and not metered
     */
    public static boolean isDownloadAllowed() {
        ConnectivityManager cm = getConnectivityManager();
        // isAvailable runs first, so the metered test only decides for a network that reaches the
        // internet.
        return cm != null && isAvailable() && !cm.isActiveNetworkMetered();
    }

    private static ConnectivityManager getConnectivityManager() {
        if (appContext == null) {
            return null;
        }
        return (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
