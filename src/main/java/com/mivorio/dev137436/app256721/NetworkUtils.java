package com.mivorio.dev137436.app256721;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network checks for code that has no Context at hand; the first caller with one calls init. */
public final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    public static void init(Context caller) {
        if (context == null) {
            context = caller.getApplicationContext();
        }
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** Whether the active network is Wi-Fi, where queued files may be downloaded by themselves. */
    public static boolean isOnWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
