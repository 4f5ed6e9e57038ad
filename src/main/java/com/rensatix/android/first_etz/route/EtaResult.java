package com.rensatix.android.first_etz.route;

/**
 * The outcome of a fetch of buses, arrival times or a schedule.
 */
public enum EtaResult {
    NO_BUSES,
    NONE, // We successfully got a response and parsed an ETA
    FORMAT, // There was an error parsing the response
    TIMEOUT, // Request timed out
    IO, // There was an IO error
    LOCKED
}
