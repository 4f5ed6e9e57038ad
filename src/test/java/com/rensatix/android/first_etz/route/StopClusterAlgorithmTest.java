/*
 * Checks that StopClusterAlgorithm puts items in one cluster only when their LatLng is exactly
 * equal. Two items at one point share a cluster, while an item 0.0001 degrees north of them and
 * another further away each stay alone, at zooms 2, 13.5 and 21 alike. The helpers build lambda
 * items and find the cluster that holds a given item. The end of the test covers removing an item
 * and then clearing them all.
 */
package com.rensatix.android.first_etz.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class StopClusterAlgorithmTest {
    private static ClusterItem at(double lat, double lng) {
        LatLng position = new LatLng(lat, lng);
        // Each call makes a new lambda, which has identity equality, so two items at one point
        // stay distinct members of a cluster.
        return () -> position;
    }

    private static List<ClusterItem> itemsAt(Set<? extends Cluster<ClusterItem>> clusters, ClusterItem member) {
        for (Cluster<ClusterItem> cluster : clusters) {
            if (cluster.getItems().contains(member)) {
                return new ArrayList<>(cluster.getItems());
            }
        }
        throw new AssertionError("no cluster holds " + member);
    }

    @Test
    public void onlyItemsAtOnePositionClusterAtAnyZoom() {
        StopClusterAlgorithm<ClusterItem> algorithm = new StopClusterAlgorithm<>();
        ClusterItem onRoute1 = at(35.28, -120.66), onRoute2 = at(35.28, -120.66);
        ClusterItem nextDoor = at(35.2801, -120.66), far = at(35.29, -120.658);
        algorithm.addItems(List.of(onRoute1, nextDoor, onRoute2));
        algorithm.addItem(far);

        for (double zoom : new double[] {2, 13.5, 21}) {
            Set<? extends Cluster<ClusterItem>> clusters = algorithm.getClusters(zoom);
            // Four items give three clusters: the shared point, nextDoor and far.
            assertEquals(3, clusters.size());
            // The shared position gives one cluster, listed in the order the items came.
            assertEquals(List.of(onRoute1, onRoute2), itemsAt(clusters, onRoute2));
            assertEquals(List.of(nextDoor), itemsAt(clusters, nextDoor));
            assertEquals(List.of(far), itemsAt(clusters, far));
        }

        algorithm.removeItem(onRoute2);
        assertEquals(List.of(onRoute1), itemsAt(algorithm.getClusters(13.5), onRoute1));
        algorithm.clearItems();
        assertTrue(algorithm.getClusters(13.5).isEmpty());
    }
}
