/*
 * Writes each screen view to the debug log, together with the current extra tracking ids.
 */
package com.rensatix.android.first_etz;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * A plain stand-in for an analytics service: it only logs the screen views it is sent.
 */
public class AnalyticsHelper {
    /**
     * Starts empty, so the log shows "[]" until setExtraTrackingIds is called.
     */
    private static String[] extraTrackingIds = new String[0];

    public static void sendScreenView(Context context, Screen screen) {
        Log.d("Analytics", "Screen view " + screen + " for " + Arrays.toString(extraTrackingIds));
    }

    public static void setExtraTrackingIds(String[] trackingIds) {
        extraTrackingIds = trackingIds;
    }
}
