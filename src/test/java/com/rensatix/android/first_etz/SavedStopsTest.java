/*
 * Exercises saved stops in two ways: through the map's screens, and directly through
 * SavedStopStore. The first test saves the stop shown in the stop panel and opens the saved
 * section of the right drawer. It checks the single row there, then drives each button of the
 * saved-stop dialog on that row. The second test records every listener callback the store fires,
 * in order, and checks that a newly built store reports a reload and returns the same stops in
 * save order. The helpers locate a drawer list by accordion position and read the panel's stop
 * name.
 */
package com.rensatix.android.first_etz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatix.android.first_etz.route.Stop;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SavedStopsTest {
    /** The list in the right drawer's accordion section (0 notifications, 1 nearby, 2 saved). */
    static ListView drawerList(MapActivity map, int section) {
        // Children alternate between header and body: 2n is taken as section n's header (the panel
        // test taps child 4 to open section 2) and 2n+1 as its body. So the saved section's body
        // is child 5, and its first child is the list.
        return (ListView) ((ViewGroup) map.rightDrawerAccordion.getChildAt(section * 2 + 1)).getChildAt(0);
    }

    static String panelName(MapActivity map) {
        return ((TextView) map.findViewById(R.id.stop_panel_name)).getText().toString();
    }

    /** Taps the list's row, then the saved-stop dialog's button. */
    static void tapRowButton(ListView list, int row, int button) {
        // Nothing has laid the list out, so a fresh row view is built for the click; the row index
        // serves as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved Stop", shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        // Lets the button's effect (toast, panel move or row removal) run before the caller
        // asserts on it.
        StandIns.idle();
    }

    @Test
    public void stopSavedFromPanelIsListedAndActedOn() {
        MapActivity map = StandIns.launch();
        map.agency.selectStop(2, 1);
        // The panel name is polled rather than read at once, so the check does not depend on when
        // the selection reaches the panel.
        StandIns.waitFor(() -> panelName(map).equals("Town Hall"));

        map.findViewById(R.id.stop_panel_save).performClick();
        assertTrue(ShadowToast.showedToast("Town Hall Saved!"));
        map.rightDrawerAccordion.getChildAt(4).performClick();
        // Advances 400 ms of main-looper time so the section's opening has run before the body's
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ListView saved = drawerList(map, 2);
        assertEquals(View.VISIBLE, ((View) saved.getParent()).getVisibility());
        assertEquals(1, saved.getAdapter().getCount());
        View row = saved.getAdapter().getView(0, null, saved);
        assertEquals("Town Hall", ((TextView) row.findViewById(R.id.stop_list_name)).getText().toString());
        assertEquals("Downtown Loop", ((TextView) row.findViewById(R.id.stop_list_route)).getText().toString());

        // Saving the same stop and route again must keep the count at one; only the toast differs.
        map.findViewById(R.id.stop_panel_save).performClick();
        assertTrue(ShadowToast.showedToast("Stop Already Saved!"));

        // Another stop is shown first so that View on Map has to bring the panel back to Town
        // Hall; without this the wait below would pass at once.
        map.agency.selectStop(3, 1);
        StandIns.waitFor(() -> panelName(map).equals("Library"));
        tapRowButton(saved, 0, AlertDialog.BUTTON_POSITIVE); // View on Map
        StandIns.waitFor(() -> panelName(map).equals("Town Hall"));

        tapRowButton(saved, 0, AlertDialog.BUTTON_NEUTRAL); // Set Notification
        assertEquals("Create Notification",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        tapRowButton(saved, 0, AlertDialog.BUTTON_NEGATIVE); // Remove
        assertTrue(ShadowToast.showedToast("Town Hall Removed"));
        assertEquals(0, saved.getAdapter().getCount());
    }

    /** Saved stops are kept per stop and route, survive a new store, and a miss changes nothing. */
    @Test
    public void storeKeepsStopsByStopAndRoute() {
        MapActivity map = StandIns.launch();
        List<String> heard = new ArrayList<>();
        SavedStopStore.setListener(new SavedStopsListener() {
            public void onStopSaved(Stop stop) { heard.add("saved " + stop.getStopId() + "/" + stop.routeId); }
            public void onStopAlreadySaved() { heard.add("already"); }
            public void onStopRemoved(Stop stop) { heard.add("removed " + stop.getStopId() + "/" + stop.routeId); }
            public void onSavedStopsReloaded() { heard.add("reloaded"); }
            public void onStopsUnchanged() { heard.add("unchanged"); }
        });
        // The same stop on routes 1 and 2 gives two distinct entries, and both can be saved.
        Stop mainOnLoop = map.agency.findStop(1, 1), mainOnHospital = map.agency.findStop(1, 2);
        SavedStopStore.saveStop(mainOnHospital);
        SavedStopStore.saveStop(mainOnLoop);
        SavedStopStore.saveStop(map.agency.findStop(5, 2));
        SavedStopStore.removeStop(map.agency.findStop(5, 2));
        // A stop that was never saved produces onStopsUnchanged and no removal callback.
        SavedStopStore.removeStop(map.agency.findStop(7, 3));
        assertEquals(List.of("saved 1/2", "saved 1/1", "saved 5/2", "removed 5/2", "unchanged"), heard);

        // Only the static accessors are used afterwards, so the new instance is not kept; building
        // it must end with onSavedStopsReloaded.
        new SavedStopStore(map.agencyCache, map.agency);
        StandIns.idle();
        assertEquals("reloaded", heard.get(heard.size() - 1));
        // The order is hospital then loop, which matches save order, and the removed 5/2 is
        // absent.
        assertEquals(List.of(mainOnHospital, mainOnLoop), SavedStopStore.getSavedStops());
        SavedStopStore.saveStop(mainOnLoop);
        assertEquals("already", heard.get(heard.size() - 1));
    }
}
