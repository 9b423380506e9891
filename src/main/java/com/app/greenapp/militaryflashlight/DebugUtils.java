/*
 * Logs debug, info and error messages under one shared tag, and sleeps for the full time even when
 * interrupted.
 */
package com.app.greenapp.militaryflashlight;

import android.util.Log;

/**
 * The app's log helper.
 */
public class DebugUtils {
    private static final String TAG = "Flashlight";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    /**
     * Sleeps through an interrupt.
     */
    public static void sleep(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The time left is recomputed from the fixed end time after each wake-up, so an interrupt
        // only splits the wait.
        for (long left = millis; left > 0; left = end - System.currentTimeMillis()) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
