// Stand-in for the mobile-ads SDK's internal logger.
package com.google.android.gms.internal.ads;

import android.util.Log;

public class jk0 {
    private static final String TAG = "Ads";

    /**
     * Logs an error with its message.
     */
    public static void d(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
