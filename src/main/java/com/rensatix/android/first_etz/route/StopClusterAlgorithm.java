/*
 * Holds the item set that the cluster manager fills and empties, and on each cluster request
 * rebuilds the groups from scratch by exact latitude and longitude, ignoring zoom.
 */
package com.rensatix.android.first_etz.route;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.StaticCluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Clusters the stop markers by position alone, at every zoom: items at the same coordinates (one
 * stop on several routes, or stops that share a location) form one cluster, which the map offers
 * as a "Select Stop" list; every other item is a cluster of its own. The cluster manager calls
 * this from its background task, so every method locks the item set.
 */
public class StopClusterAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    /**
     * Insertion order is what keeps each cluster's items in add order; adding an item that is
     * already present leaves the set unchanged.
     */
    private final Set<T> items = new LinkedHashSet<T>();

    @Override
    public synchronized void addItem(T item) {
        items.add(item);
    }

    @Override
    public synchronized void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    @Override
    public synchronized void clearItems() {
        items.clear();
    }

    @Override
    public synchronized void removeItem(T item) {
        items.remove(item);
    }

    /**
     * A cluster's items keep the order they were added in.
     */
    @Override
    public synchronized Set<? extends Cluster<T>> getClusters(double zoom) {
        Map<List<Double>, StaticCluster<T>> byPosition = new LinkedHashMap<List<Double>, StaticCluster<T>>();
        for (T item : items) {
            LatLng position = item.getPosition();
            // A two-element list serves as the key because List equality compares its doubles
            // element by element, so only exactly equal coordinates share a cluster: a stop
            // 0.000001 degrees away forms its own.
            List<Double> key = new ArrayList<Double>(2);
            key.add(position.latitude);
            key.add(position.longitude);

            StaticCluster<T> cluster = byPosition.get(key);
            if (cluster == null) {
                cluster = new StaticCluster<T>(position);
                byPosition.put(key, cluster);
            }
            cluster.add(item);
        }
        // The returned HashSet does not keep the order in which clusters were first met.
        return new HashSet<StaticCluster<T>>(byPosition.values());
    }

    @Override
    public synchronized Collection<T> getItems() {
        // Returns a copy, so callers can iterate it after the lock is released while items keep
        // changing.
        return new ArrayList<T>(items);
    }
}
