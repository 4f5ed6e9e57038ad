package com.rensatix.android.first_etz;

/**
 * Listens to a bus marker (BusMarker.addListener). RouteMapController registers itself on every
 * bus marker; the marker reports nothing beyond what MapListener already carries.
 */
public interface BusMarkerListener {
}
