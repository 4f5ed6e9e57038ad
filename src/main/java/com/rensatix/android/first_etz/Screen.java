/*
 * Each name is what gets reported, and logged, for a viewed screen.
 */
package com.rensatix.android.first_etz;

/**
 * The screens reported to AnalyticsHelper.sendScreenView.
 */
public enum Screen {
    MAP,
    NOTIFICATION_CREATOR,
    PLAY_SERVICES_ERROR,
    ROUTE_SELECTOR,
    SCHEDULE,
    STOPS
}
