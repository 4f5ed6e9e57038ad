package com.rensatix.android.first_etz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.rensatix.android.first_etz.route.Route;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Picking routes in the left drawer, and the live buses of the picked routes. */
@RunWith(RobolectricTestRunner.class)
public class BusRouteTest {
    /**
     * A field rather than a local, so stop() can pause whichever map the test last launched; it
     * stays null if a test fails before launching.
     */
    MapActivity map;

    /** Pauses the map as leaving the app does, which also stops its refresh timer. */
    static void pause(MapActivity map) {
        // Skips a map that was never launched or is already finishing, so the after-step only
        // pauses a running activity.
        if (map != null && !map.isFinishing()) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(map);
        }
    }

    @After
    public void stop() {
        // Reset first, so a test that set the API down and then failed an assertion does not leave
        // it down.
        StandIns.api().setDown(false);
        pause(map);
    }

    static void pick(MapActivity map, int row) {
        // Clicks the row through the ListView shadow, then waits until selectedRouteIndex equals
        // that row, so callers can read the selection straight after; a list row is compared, not
        // a route id.
        shadowOf((ListView) map.findViewById(R.id.route_list)).performItemClick(row);
        StandIns.waitFor(() -> map.routeOverlay.selectedRouteIndex == row);
    }

    static List<Integer> lineColours(MapActivity map) {
        List<Integer> colours = new ArrayList<>();
        // One colour per drawn polyline, in the order the map returns them; tests compare the
        // whole list, so both count and order matter.
        for (Polyline line : map.map.getPolylines()) {
            colours.add(line.getColor());
        }
        return colours;
    }

    static Marker bus(MapActivity map) {
        for (Marker marker : map.map.getMarkers()) {
            // The bus is the first marker whose snippet names this headsign; markers without a
            // snippet are skipped, and null comes back when none matches.
            if (marker.getSnippet() != null && marker.getSnippet().contains("Downtown Loop via Library")) {
                return marker;
            }
        }
        return null;
    }

    @Test
    public void pickedRouteIsDrawnNamedFittedAndPickedAgainAtTheNextStart() {
        map = StandIns.launch();
        // The test relies on route id 2 sitting at row 1 of the list.
        Route hospital = map.agency.findRoute(2);
        pick(map, 1);
        assertEquals("Hospital Line", map.getSupportActionBar().getSubtitle());
        // Exactly two polylines are expected, both in route 2's colour.
        assertEquals(List.of(hospital.getColor(), hospital.getColor()), lineColours(map));
        StandIns.waitFor(() -> {
            List<String> titles = new ArrayList<>();
            map.map.getMarkers().forEach(marker -> titles.add(marker.getTitle()));
            // The picked route's stops must be shown and the Library marker gone.
            return titles.containsAll(List.of("Hospital", "College")) && !titles.contains("Library");
        });
        // The box covers every point of every segment; the camera target must fall inside it, and
        // the zoom must be above 13.5.
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (List<LatLng> segment : hospital.getPoints()) {
            segment.forEach(bounds::include);
        }
        assertTrue(bounds.build().contains(map.map.getCameraPosition().target));
        assertTrue(map.map.getCameraPosition().zoom > 13.5f);

        // Pausing and launching again checks that the pick outlives the activity: the new map
        // shows the same subtitle without any pick.
        pause(map);
        map = StandIns.launch();
        assertEquals("Hospital Line", map.getSupportActionBar().getSubtitle());
    }

    @Test
    public void liveBusesShowTheirArrivalAndMissingOrFailingBusesAreTold() {
        map = StandIns.launch();
        // No route has been picked yet, so the Downtown Loop bus must appear from the start.
        StandIns.waitFor(() -> bus(map) != null);
        // The snippet is the headsign, then arrival text ending in "in" plus an ETA, such as "in
        // <1 minute" or "in 2 minutes"; the snippet itself is the failure message.
        assertTrue(bus(map).getSnippet(), bus(map).getSnippet()
                .matches("Downtown Loop via Library .+ in (<1 minute|\\d+ minutes?)"));
        assertTrue(bus(map).isVisible());

        // Row 2's route has no bus locations, so the only outcome awaited is the toast naming it.
        pick(map, 2);
        StandIns.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Bus locations unavailable for Market Shuttle"));

        // With the API down, an explicit refresh must end in the error dialog; the dialog is
        // dismissed and the API brought back before the multi-route part.
        StandIns.api().setDown(true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        map.agency.refreshBuses();
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error Loading Buses", shadowOf(error).getTitle().toString());
        error.dismiss();
        StandIns.api().setDown(false);

        Route loop = map.agency.findRoute(1), shuttle = map.agency.findRoute(3);
        map.findViewById(R.id.multi_route_button).performClick();
        // Entering multi-route mode keeps the route already picked at row 2 in slot 2 of
        // selectedRoutes, so slots follow list rows.
        StandIns.waitFor(() -> map.routeOverlay.selectedRoutes[2] == shuttle);
        pick(map, 0);
        StandIns.waitFor(() -> bus(map) != null && bus(map).isVisible());
        assertEquals("Selecting Multiple Routes", map.getSupportActionBar().getSubtitle());
        // Line order follows selection: the shuttle kept from before first, then the loop just
        // added.
        assertEquals(List.of(shuttle.getColor(), loop.getColor()), lineColours(map));
        // A second tap takes the route off, and its buses with it.
        shadowOf((ListView) map.findViewById(R.id.route_list)).performItemClick(0);
        StandIns.waitFor(() -> map.routeOverlay.selectedRoutes[0] == null);
        // The bus marker must still exist here, only hidden; a null would fail this line.
        assertFalse(bus(map).isVisible());
        pick(map, 0);
        StandIns.waitFor(() -> bus(map).isVisible());

        map.findViewById(R.id.multi_route_button).performClick();
        // Leaving multi-route mode keeps just the last picked route, the loop, as one line and
        // names it in the subtitle.
        StandIns.waitFor(() -> !map.routeOverlay.multiRouteMode && lineColours(map).size() == 1);
        assertEquals(List.of(loop.getColor()), lineColours(map));
        assertEquals("Downtown Loop", map.getSupportActionBar().getSubtitle());
    }
}
