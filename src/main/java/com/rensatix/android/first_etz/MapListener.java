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
    void onReload();

    /** The bus refresh failed. */
    void onError(EtaResult e);

    /** Arrival times were refreshed. */
    void onClear();

    /** The arrival time refresh failed. */
    void onErrorShown(EtaResult e);

    void onBusSelected(Route line, int index);

    void onBusDeselected(Route line, int index);

    void onStopSelected(Stop stop, boolean shouldPan);
}
