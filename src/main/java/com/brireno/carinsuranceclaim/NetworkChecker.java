/*
 * Answers network questions from static state: init stores a context once, and each check asks
 * ConnectivityManager for the active network. isConnected means traffic can flow now;
 * isNetworkAvailable only that connectivity is possible.
 */
package com.brireno.carinsuranceclaim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the state of the active network. Both checks return false before init.
 */
public final class NetworkChecker {

    private static Context appContext;

    private NetworkChecker() {
    }

    static void init(final Context context) {
        // The application context is kept rather than the one passed in, so the static field never
        // holds an activity.
        NetworkChecker.appContext = context.getApplicationContext();
    }

    static boolean isConnected() {
        final NetworkInfo info = NetworkChecker.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean isNetworkAvailable() {
        final NetworkInfo info = NetworkChecker.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        if (NetworkChecker.appContext == null) {
            return null;
        }
        final ConnectivityManager manager = (ConnectivityManager) NetworkChecker.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager or no active network gives null, and so false from both checks.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
