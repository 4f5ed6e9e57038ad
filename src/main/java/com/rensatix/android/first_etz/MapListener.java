/*
 * Callbacks for an AgencyManager's listeners. They cover bus and arrival-time results, each with a
 * failure callback that carries an EtaResult, and route and stop selection changes. Success and
 * failure of the same refresh come through separate methods.
 */
package com.rensatix.android.first_etz;

import com.rensatix.android.first_etz.route.EtaResult;
import com.rensatix.android.first_etz.route.BusPrediction;
import com.rensatix.android.first_etz.route.Route;
import com.rensatix.android.first_etz.route.Stop;

import java.util.List;

/**
 * What an AgencyManager tells its listeners about buses, arrival times and selections.
 */
public interface MapListener {
    /** Buses were loaded for the selected route or routes. */
    void onPredictionsLoaded(List<BusPrediction> result);

    /** The bus refresh found no buses. */
    void onNoBuses();

    /** The bus refresh failed. */
    void onBusError(EtaResult e);

    /** Arrival times were refreshed. */
    void onEtasLoaded();

    /** The arrival time refresh failed. */
    void onEtaError(EtaResult e);

    void onRouteSelected(Route line, int index);

    void onRouteDeselected(Route line, int index);

    void onStopSelected(Stop stop, boolean shouldPan);
}
