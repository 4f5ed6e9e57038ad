/*
 * Exercises AgencyManager and the route model directly, with no activity. Each test builds a
 * manager from the agency JSON the local server returns. A listener appends one string per
 * callback, so a test can assert exactly which refresh outcomes were reported and in what order.
 * Route parsing is tested on hand-written JSON through the route helper.
 */
package com.rensatix.android.first_etz;

import static org.junit.Assert.*;

import com.google.android.gms.maps.model.LatLng;
import com.rensatix.android.first_etz.route.Agency;
import com.rensatix.android.first_etz.route.EtaResult;
import com.rensatix.android.first_etz.route.BusPrediction;
import com.rensatix.android.first_etz.route.Route;
import com.rensatix.android.first_etz.route.Stop;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules under the jobs: route points, nearest stops, and the refreshes' lock and error paths. */
@RunWith(RobolectricTestRunner.class)
public class AgencyRulesTest {
    AgencyManager manager;
    /**
     * Shared by the listener and the assertions; each test instance gets a fresh list.
     */
    final List<String> heard = new ArrayList<>();
    final MapListener listener = new MapListener() {
        public void onPredictionsLoaded(List<BusPrediction> r) { heard.add("loaded " + r.size()); }
        public void onNoBuses() { heard.add("noBuses"); }
        public void onBusError(EtaResult e) { heard.add("busError " + e); }
        public void onEtasLoaded() { heard.add("etasLoaded"); }
        public void onEtaError(EtaResult e) { heard.add("etaError " + e); }
        public void onRouteSelected(Route line, int index) { }
        public void onRouteDeselected(Route line, int index) { }
        public void onStopSelected(Stop stop, boolean shouldPan) { }
    };

    @Before
    public void load() throws Exception {
        StandIns.start();
        // Fetches the same agency JSON the app loads at start, over HTTP from the local server.
        String json = AgencyManager.fetchAgencyJson(RuntimeEnvironment.getApplication(), 86);
        manager = new AgencyManager(Agency.fromJson(new JSONObject(json).getJSONObject("agency")));
        manager.addListener(listener);
    }

    @After
    public void up() {
        StandIns.api().setDown(false);
        // Removed so that later tests' managers do not report into this instance's list.
        manager.removeListener(listener);
    }

    static Route route(String points, String color) throws JSONException {
        HashMap<Integer, Stop> stops = new HashMap<>();
        // Only stop 1 exists, so ID 5 in stopsIDs has no stop and is left out, which gives one
        // stop.
        stops.put(1, Stop.fromJson(new JSONObject("{stopID:1,stopCode:A,stopName:Main,lat:1,lng:2}"), 86));
        return Route.fromJson(new JSONObject("{routeID:9,shortName:'9',longName:Nine,onDemand:0,calcETA:0,"
                + "scheduleURL:'',stopsIDs:[1,5],routePoints:'" + points + "',color:'" + color + "'}"), stops);
    }

    @Test
    public void routePointsParseIntoSegmentsAndRejectBadCoordinates() throws Exception {
        // A slash separates segments and a semicolon separates points, so this is one segment of
        // two points and one segment of one; the colour zz is not valid hex and comes back black.
        Route route = route("35.1,-120.6;35.2,-120.7/35.3,-120.8", "zz");
        assertEquals(2, route.getPoints().size());
        assertEquals(2, route.getPoints().get(0).size());
        assertEquals(new LatLng(35.3, -120.8), route.getPoints().get(1).get(0));
        assertEquals(0xFF000000, route.getColor());
        assertEquals(1, route.getStops().size());
        // The parsed stop carries the route's ID.
        assertEquals(9, route.getStops().get(0).routeId);
        // Each bad value must throw JSONException: non-finite numbers, an empty string and
        // non-numbers.
        for (String bad : new String[] {"NaN,1", "1,Infinity", "", "a,b"}) {
            try {
                route(bad, "C62828");
                fail(bad);
            } catch (JSONException expected) {
            }
        }
    }

    @Test
    public void nearestStopsAreSortedByDistanceAndCappedAtAll() {
        LatLng college = new LatLng(35.2720, -120.6590);
        List<Stop> near = manager.nearestStops(college, 3);
        assertEquals(3, near.size());
        assertEquals("College", near.get(0).getStopName());
        assertEquals("Hospital", near.get(1).getStopName());
        // Ten route stops in all (a stop on two routes counts twice); asking for more gives them all.
        assertEquals(10, manager.nearestStops(college, 50).size());
    }

    @Test
    public void busRefreshReportsEachOutcomeAndStaysQuietWhenLocked() {
        // Another manager, as each splash load and map start makes, keeps the listeners added so far.
        new AgencyManager(manager.agency);
        // The expected list pairs up with the calls: this refresh gives loaded 0, the multi-select
        // refresh gives noBuses, selecting route 2 gives noBuses, selecting route 1 gives loaded
        // 2, the down server gives busError IO, and the locked refresh gives nothing.
        manager.refreshBuses();
        StandIns.idle();
        manager.setMultiSelect(true);
        manager.refreshBuses();
        StandIns.idle();
        manager.setMultiSelect(false);
        manager.selectRoute(2);
        StandIns.idle();
        manager.selectRoute(1);
        StandIns.idle();
        StandIns.api().setDown(true);
        manager.refreshBuses();
        StandIns.idle();
        // Holding busLock makes refreshBuses return without a callback.
        manager.busLock.lock();
        manager.refreshBuses();
        StandIns.idle();
        manager.busLock.unlock();
        assertEquals(List.of("loaded 0", "noBuses", "noBuses", "loaded 2", "busError IO"), heard);
    }

    @Test
    public void etaRefreshFillsEachRoutesCopyOrClearsAndStaysQuietWhenLocked() {
        // findStop takes the stop ID, then the route ID; each route has its own copy of the stop.
        Stop stop = manager.findStop(1, 1);
        manager.refreshEtas();
        StandIns.idle();
        assertNotEquals(Integer.MIN_VALUE, stop.getEtaSeconds(true));
        // Stop 1 is on route 1 (a bus every 20 minutes) and route 2 (every 15, 30 over midnight).
        Stop onRoute2 = manager.findStop(1, 2);
        // A stop's two ETAs are the next bus and the one after, so their gap is the route's
        // headway.
        assertEquals(20 * 60, stop.getEtaSeconds(false) - stop.getEtaSeconds(true));
        assertTrue(List.of(15 * 60, 30 * 60).contains(onRoute2.getEtaSeconds(false) - onRoute2.getEtaSeconds(true)));
        StandIns.api().setDown(true);
        // With etaLock held, the refresh is skipped, so the old ETA survives the down server and
        // nothing is reported.
        manager.etaLock.lock();
        manager.refreshEtas();
        StandIns.idle();
        manager.etaLock.unlock();
        assertNotEquals(Integer.MIN_VALUE, stop.getEtaSeconds(true));
        // Unlocked, the refresh fails, clears the ETA to Unknown and reports etaError IO.
        manager.refreshEtas();
        StandIns.idle();
        assertEquals("Unknown", stop.getEtaText(true));
        // The selected stop's own refresh fails the same way, and says so.
        stop.refreshEta();
        StandIns.idle();
        assertEquals("Unknown", stop.getEtaText(true));
        assertEquals(List.of("etasLoaded", "etaError IO", "etaError IO"), heard);
    }

    /** A push or a saved stop can name a route the agency no longer has. */
    @Test
    public void anUnknownRouteFindsNoStopAndSelectsNothing() {
        assertNull(manager.findStop(1, 99));
        // Selecting through the unknown route must neither select a route nor call any listener.
        manager.selectStop(1, 99);
        StandIns.idle();
        assertNull(manager.selectedRoute);
        assertEquals(List.of(), heard);
    }
}
