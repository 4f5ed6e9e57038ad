/*
 * Follows the map's sliding stop panel. Tapping a stop marker opens it with the stop name and both
 * ETAs. New ETAs reported through AgencyManager.notifyStatus change its text, and a tap on bare
 * map hides it. Once two routes share a stop, its cluster marker offers a chooser of route and
 * stop. Native graphics mode gives the cluster icon a real bitmap whose pixels can be read. The
 * helpers find markers by position, call the map's click listeners directly, and step the panel's
 * slide, since nothing drives it here.
 */
package com.rensatix.android.first_etz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatix.android.first_etz.route.EtaResult;
import com.rensatix.android.first_etz.route.Stop;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StopPanelTest {
    @Test
    public void tappingAStopOrPickingItFromAClusterOpensThePanelWithItsArrivals() {
        MapActivity activity = StandIns.launch();
        SlidingUpPanelLayout layout = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        // The panel stays hidden until a stop is chosen.
        assertEquals(PanelState.HIDDEN, layout.getPanelState());

        // The Downtown Loop is shown: Town Hall has a marker of its own.
        tap(activity, markerAt(activity.clusterManager.getMarkerCollection(), new LatLng(35.283, -120.656)));
        assertPanelShows(activity, layout, "Town Hall", 1);

        // The panel follows the stop's ETAs when they are reported loaded.
        Stop stop = activity.selectedItem.getStop();
        // The shown minutes drop the remainder: 125 / 60 gives 2 and 1000 / 60 gives 16.
        stop.setEtaSeconds(125, true);
        stop.setEtaSeconds(1000, false);
        // A status of NONE still counts as a report and refreshes the panel from the stop's stored
        // ETAs.
        AgencyManager.notifyStatus(EtaResult.NONE);
        assertEquals("Next bus: 2 minutes", text(activity, R.id.stop_panel_next_bus));
        assertEquals("Following bus: 16 minutes", text(activity, R.id.stop_panel_second_bus));

        // A tap on the bare map closes the panel.
        activity.map.getOnMapClickListener().onMapClick(new LatLng(35.0, -120.0));
        settle(layout, PanelState.HIDDEN);

        // With the Hospital Line added, Main St & 1st Ave is on both routes: one cluster.
        activity.findViewById(R.id.multi_route_button).performClick();
        StandIns.idle();
        ((ListView) activity.findViewById(R.id.route_list)).performItemClick(null, 1, 1);
        Marker cluster = markerAt(activity.clusterManager.getClusterMarkerCollection(), new LatLng(35.28, -120.66));
        // Its dot keeps a 3 dp half-white ring, and its count 12 dp of padding.
        Bitmap icon = ReflectionHelpers.getField(ReflectionHelpers.getField(cluster, "icon"), "bitmap");
        float density = activity.getResources().getDisplayMetrics().density;
        // A count with 12 dp of padding on each side makes the icon at least 24 dp wide.
        assertTrue(icon.getWidth() >= 24 * density);
        // The pixel one dp in from the left edge at mid-height falls in the ring. Its alpha is
        // forced opaque, so a half-transparent white still equals Color.WHITE.
        assertEquals(Color.WHITE, icon.getPixel((int) density, icon.getHeight() / 2) | 0xFF000000);
        tap(activity, cluster);
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        // Each item is route name plus stop name, in route order.
        assertArrayEquals(new CharSequence[] {"Downtown Loop Main St & 1st Ave", "Hospital Line Main St & 1st Ave"},
                shadowOf(select).getItems());
        // Index 1 is the Hospital Line, so the panel must show route 2.
        shadowOf(select).clickOnItem(1);
        assertPanelShows(activity, layout, "Main St & 1st Ave", 2);
    }

    private static Marker markerAt(MarkerManager.Collection markers, LatLng position) {
        AtomicReference<Marker> found = new AtomicReference<>();
        StandIns.waitFor(() -> {
            for (Marker marker : markers.getMarkers()) {
                // The loop does not break, so the last marker at the position wins.
                if (marker.getPosition().equals(position)) {
                    found.set(marker);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    private static void tap(MapActivity activity, Marker marker) {
        activity.map.getOnMarkerClickListener().onMarkerClick(marker);
    }

    private static String text(MapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The slide never ends by itself here (nothing draws): step it along. */
    private static void settle(SlidingUpPanelLayout layout, PanelState state) {
        // Takes up to 200 steps of 16 ms (3.2 s of looper time), calling computeScroll after each
        // one to advance the slide.
        for (int i = 0; i < 200 && layout.getPanelState() != state; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            layout.computeScroll();
        }
        assertEquals(state, layout.getPanelState());
    }

    private static void assertPanelShows(MapActivity activity, SlidingUpPanelLayout layout, String name, int routeId) {
        Stop stop = activity.selectedItem.getStop();
        // The wait is over only when the panel shows the stop's real ETA, not the "Loading..."
        // placeholder.
        StandIns.waitFor(() -> text(activity, R.id.stop_panel_next_bus).equals("Next bus: " + stop.getEtaText(true))
                && !stop.getEtaText(true).equals("Loading..."));
        settle(layout, PanelState.EXPANDED);
        assertEquals(name, text(activity, R.id.stop_panel_name));
        assertEquals(routeId, stop.routeId);
        // Both ETAs must be given in minutes.
        assertTrue(stop.getEtaText(true), stop.getEtaText(true).endsWith("minute") || stop.getEtaText(true).endsWith("minutes"));
        assertEquals("Following bus: " + stop.getEtaText(false), text(activity, R.id.stop_panel_second_bus));
    }
}
