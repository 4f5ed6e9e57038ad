/*
 * Checks stop arrival times two ways. On a launched map, refreshEtas fills each Stop's near and
 * far ETA text and the stop panel, and a refresh against a down API turns both to Unknown.
 * Directly on Stop and BusPrediction, fixed second counts must format to exact strings.
 */
package com.rensatix.android.first_etz;

import static org.junit.Assert.*;

import android.widget.TextView;
import com.rensatix.android.first_etz.route.BusPrediction;
import com.rensatix.android.first_etz.route.Stop;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Arrival times on the map's stops, and how an ETA reads. */
@RunWith(RobolectricTestRunner.class)
public class EtaTest {
    /**
     * Any formatted ETA: under a minute, whole minutes, or hours and minutes, each in singular or
     * plural.
     */
    static final String MINUTES = "<1 minute|\\d+ minutes?|\\d+ hours?, \\d+ minutes?";
    MapActivity map;

    /**
     * Brings the API back up and pauses the map the same way BusRouteTest does.
     */
    @After
    public void stop() {
        StandIns.api().setDown(false);
        BusRouteTest.pause(map);
    }

    @Test
    public void arrivalTimesFillTheStopsAndTheSelectedStopAndAFailedRefreshClearsThem() {
        map = StandIns.launch();
        // Stops 1 and 2, both on route 1.
        Stop main = map.agency.findStop(1, 1), townHall = map.agency.findStop(2, 1);
        map.agency.refreshEtas();
        // true reads the next bus and false the one after; both must hold a formatted time.
        StandIns.waitFor(() -> main.getEtaText(true).matches(MINUTES) && main.getEtaText(false).matches(MINUTES));

        map.agency.selectStop(2, 1);
        TextView next = (TextView) map.findViewById(R.id.stop_panel_next_bus);
        // The panel line is "Next bus: " followed by exactly the selected stop's near ETA text.
        StandIns.waitFor(() -> next.getText().toString().equals("Next bus: " + townHall.getEtaText(true))
                && townHall.getEtaText(true).matches(MINUTES));

        StandIns.api().setDown(true);
        map.agency.refreshEtas();
        // A failed refresh must overwrite the earlier times with Unknown rather than keep them.
        StandIns.waitFor(() -> main.getEtaText(true).equals("Unknown") && main.getEtaText(false).equals("Unknown"));
    }

    @Test
    public void etaTextReadsHoursMinutesSoonUnknownAndLoading() throws Exception {
        Stop stop = Stop.fromJson(new JSONObject("{stopID:1,stopCode:A1,stopName:Main,lat:1,lng:2}"), 86);
        // Paired with texts by index. 3725 s reads "1 hour, 2 minutes" because the leftover 125 s
        // floor to 2. 3600 stays "60 minutes", so hours appear only past 3600. 119 and 61 floor to
        // "1 minute", while 60 itself reads "<1 minute". Negatives down to -60 still read "<1
        // minute" and -61 reads "Unknown". Integer.MIN_VALUE is "Unknown", and only
        // -Integer.MAX_VALUE reads "Loading...".
        int[] etas = {3725, 7200, 3600, 119, 61, 60, -60, -61, Integer.MIN_VALUE, -Integer.MAX_VALUE};
        String[] texts = {"1 hour, 2 minutes", "2 hours, 0 minutes", "60 minutes", "1 minute", "1 minute",
            "<1 minute", "<1 minute", "Unknown", "Unknown", "Loading..."};
        for (int i = 0; i < etas.length; i++) {
            // Even rows write and read the near ETA, odd rows the far one, so both slots are held
            // to the same rules.
            stop.setEtaSeconds(etas[i], i % 2 == 0);
            assertEquals(texts[i], stop.getEtaText(i % 2 == 0));
        }
        // One vehicle with its ETA left as %d. 150 s reads "2 minutes" and 45 s reads "<1 minute",
        // each after the next stop's name.
        String bus = "{vehicles:[{vehicleID:7,routeID:1,headsign:Downtown,lat:1,lng:2,nextStopName:'Main St',etaSeconds:%d}]}";
        assertEquals("Main St in 2 minutes", BusPrediction.fromJsonList(new JSONObject(String.format(bus, 150))).get(0).getArrivalText());
        assertEquals("Main St in <1 minute", BusPrediction.fromJsonList(new JSONObject(String.format(bus, 45))).get(0).getArrivalText());
    }
}
