/*
 * Checks two views. The first is the drawer's nearby-stop list, which fills from the simulated
 * device location and selects a tapped stop on the map. The second is RoboAccordionView on its
 * own, whose header taps open one section at a time, with before and after callbacks around an
 * animation.
 */
package com.rensatix.android.first_etz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatix.android.first_etz.roboaccordion.AccordionAdapter;
import com.rensatix.android.first_etz.roboaccordion.AccordionListener;
import com.rensatix.android.first_etz.roboaccordion.RoboAccordionView;
import com.rensatix.android.first_etz.route.Stop;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccordionTest {
    @Test
    public void nearbyStopsFollowTheDeviceAndSelectOnTap() {
        MapActivity map = StandIns.launch();
        // A location close to the Hospital stop, so that stop sorts first.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.2761); // by the Hospital stop
        here.setLongitude(-120.6651);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ListView nearby = SavedStopsTest.drawerList(map, 1);
        // The list fills only after the location reaches the app, so the test waits for it.
        StandIns.waitFor(() -> nearby.getAdapter().getCount() > 0);

        // All ten route stops are listed, as in AgencyRulesTest.
        assertEquals(10, nearby.getAdapter().getCount());
        View row = nearby.getAdapter().getView(0, null, nearby);
        assertEquals("Hospital", ((TextView) row.findViewById(R.id.stop_list_name)).getText().toString());
        // The tap should show Hospital in the stop panel and switch the map to route 2.
        nearby.performItemClick(row, 0, 0);
        StandIns.waitFor(() -> SavedStopsTest.panelName(map).equals("Hospital"));
        assertEquals(2, map.routeOverlay.selectedRoute.getRouteId());
    }

    /** A header tap opens its section and closes the open one once the animation ends. */
    @Test
    public void headerTapOpensOneSectionAtATime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built directly on a plain Activity, with no layout or app state.
        RoboAccordionView accordion = new RoboAccordionView(activity, null);
        List<View> contents = new ArrayList<>();
        accordion.setAccordionAdapter(new AccordionAdapter() {
            public int getSectionCount() { return 3; }
            public View getHeaderView(int section) { return new TextView(activity); }
            public View getContentView(int section) {
                View content = new TextView(activity);
                contents.add(content);
                return content;
            }
        });
        List<String> heard = new ArrayList<>();
        accordion.setListener(new AccordionListener() {
            public void onAccordionStateWillChange(int from, int to) { heard.add("will " + from + ">" + to); }
            public void onAccordionStateChanged(int from, int to) { heard.add("did " + from + ">" + to); }
        });
        accordion.setAnimDuration(300);
        // Section 0 starts open.
        assertEquals(List.of(View.VISIBLE, View.GONE, View.GONE), visibility(contents));

        // Children alternate header and content, so index 4 is the header of section 2, while
        // indices 0 and 2 are the headers of sections 0 and 1.
        accordion.getChildAt(4).performClick();
        // The will callback fires on the tap; the did callback waits for the 300 ms animation,
        // hence the 400 ms idle.
        assertEquals(List.of("will 0>2"), heard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of("will 0>2", "did 0>2"), heard);
        assertEquals(List.of(View.GONE, View.GONE, View.VISIBLE), visibility(contents));

        accordion.getChildAt(4).performClick(); // already open
        accordion.getChildAt(2).performClick();
        accordion.getChildAt(0).performClick(); // before the first change ends
        // The repeated tap on the open section adds nothing. The tap during the 2>1 change
        // completes that change at once, firing its did callback, before starting 1>0.
        assertEquals(List.of("will 0>2", "did 0>2", "will 2>1", "did 2>1", "will 1>0"), heard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of(View.VISIBLE, View.GONE, View.GONE), visibility(contents));
    }

    /**
     * Collects each view's visibility in list order, which matches sections by creation order.
     */
    private static List<Integer> visibility(List<View> views) {
        List<Integer> result = new ArrayList<>();
        for (View view : views) result.add(view.getVisibility());
        return result;
    }
}
