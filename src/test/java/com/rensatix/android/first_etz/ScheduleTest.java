/*
 * Drives route schedules from the map's Schedule menu item. Depending on the selected route, it
 * starts ScheduleActivity with a web page URL, ScheduleActivity with a local image file, or
 * ScheduleTableActivity; when the API is down it shows a "Schedule Unavailable" dialog instead.
 * The table screen is checked row by row for twelve-hour times, stop labels and the yellow
 * highlight on the next arrival, consistent with the current minute. It is also checked for its
 * menu links, for Up, and for cancelling its timer when destroyed. Further tests start two loads
 * of route 3 together and expect the day's rows once, and check formatTime on edge inputs.
 */
package com.rensatix.android.first_etz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The selected route's schedule from the map's menu: web page, image, or the table of today's arrivals. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /** Taps the route's row in the left drawer and waits until it is the selected route. */
    static void selectRoute(MapActivity map, int index) {
        ListView routes = (ListView) map.findViewById(R.id.route_list);
        routes.performItemClick(routes.getAdapter().getView(index, null, routes), index, index);
        // Route ids are the drawer index plus one, so row 0 is route 1.
        StandIns.waitFor(() -> map.routeOverlay.selectedRoute.getRouteId() == index + 1);
    }

    /** Picks Schedule in the menu and returns the screen it opens, or null after "Schedule Unavailable". */
    static Intent openSchedule(MapActivity map) {
        shadowOf(map).clickMenuItem(R.id.action_schedule);
        // Either outcome satisfies the wait, so the down-API case can return instead of waiting
        // for a screen that never starts.
        StandIns.waitFor(() -> shadowOf(map).peekNextStartedActivity() != null || unavailable());
        // getNextStartedActivity consumes the intent and gives null when only the dialog appeared.
        return shadowOf(map).getNextStartedActivity();
    }

    static boolean unavailable() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // isShowing excludes an earlier dismissed dialog, and String.valueOf keeps a null title
        // from throwing.
        return alert != null && alert.isShowing() && "Schedule Unavailable".equals(String.valueOf(shadowOf(alert).getTitle()));
    }

    static void assertOpens(Class<?> screen, int route, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The default of 0 means a missing extra fails the check, since route ids start at 1.
        assertEquals(route, intent.getIntExtra("route", 0));
    }

    @Test
    public void menuOpensWebImageOrTableForTheSelectedRoute() throws Exception {
        MapActivity map = StandIns.launch();
        String base = StandIns.api().baseUrl();
        selectRoute(map, 0);
        Intent web = openSchedule(map);
        assertOpens(ScheduleActivity.class, 1, web);
        assertEquals(base + "static/route1.html", web.getStringExtra("url"));
        assertEquals(1, web.getIntExtra("useScheduleTable", 0));
        assertEquals(AppUtils.getAgency().getPrimaryColor(), web.getIntExtra("primaryColor", 0));

        selectRoute(map, 1);
        // The finally restores the API even when the assertion fails, so the steps after it see it
        // up.
        StandIns.api().setDown(true);
        try {
            assertNull(openSchedule(map));
        } finally {
            StandIns.api().setDown(false);
        }
        // Without the dismiss, unavailable() would still match the old dialog and the next
        // openSchedule could return null at once.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        Intent image = openSchedule(map);
        assertOpens(ScheduleActivity.class, 2, image);
        // The image schedule arrives as a file URI, and its bytes must equal the served stub image
        // exactly.
        File file = new File(URI.create(image.getStringExtra("url")));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/static/route2.png")), Files.readAllBytes(file.toPath()));

        selectRoute(map, 2);
        assertOpens(ScheduleTableActivity.class, 3, openSchedule(map));
    }

    @Test
    public void tableListsTodayHighlightsNextAndLinksTheWebSchedule() {
        MapActivity map = StandIns.launch();
        selectRoute(map, 0);
        // Built from the map's own intent, so the page carries route 1's extras into its table
        // link.
        ScheduleActivity page = Robolectric.buildActivity(ScheduleActivity.class, openSchedule(map)).setup().get();
        shadowOf(page).clickMenuItem(R.id.action_view_schedule_table);
        Intent tableIntent = shadowOf(page).getNextStartedActivity();
        assertOpens(ScheduleTableActivity.class, 1, tableIntent);

        // before and after bracket the screen's load as HH:mm strings. Arrival names such as
        // "08:00:00" compare against them as text, and "08:00:00" >= "08:00" holds because it only
        // extends it.
        String before = LocalTime.now().withSecond(0).withNano(0).toString();
        ActivityController<UpRecordingTable> screen = Robolectric.buildActivity(UpRecordingTable.class, tableIntent).setup();
        UpRecordingTable table = screen.get();
        // after the day's last arrival (-1) nothing is highlighted
        StandIns.waitFor(() -> table.table.getParent() != null && table.table.getChildCount() == table.stops.size()
                && (table.schedule.getNextIndex() == -1 || ((ColorDrawable) table.table.getChildAt(table.schedule.getNextIndex())
                        .getBackground()).getColor() == Color.YELLOW));
        assertTrue(table.stops.size() > 0);
        String after = LocalTime.now().withSecond(0).withNano(0).toString();
        DateTimeFormatter twelveHour = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        // With next at -1, every row takes the i > next branch below, so the times themselves are
        // then not checked.
        int next = table.schedule.getNextIndex();
        for (int i = 0; i < table.stops.size(); i++) {
            View cell = table.table.getChildAt(i);
            String arrival = table.stops.get(i).getName();
            // Each stop's name holds the arrival as LocalTime text and its value the stop label;
            // for example, "13:45:00" must display as "1:45 PM".
            assertEquals(LocalTime.parse(arrival).format(twelveHour), ((TextView) cell.findViewById(R.id.time_text)).getText().toString());
            assertEquals(table.stops.get(i).getValue(), ((TextView) cell.findViewById(R.id.stop_text)).getText().toString());
            assertEquals(i == next ? Color.YELLOW : table.cellColor, ((ColorDrawable) cell.getBackground()).getColor());
            // Rows before the highlight must be earlier than the minute after loading, and the
            // highlighted row no earlier than the minute before; later rows need nothing.
            assertTrue(arrival, i < next ? arrival.compareTo(after) < 0 : i > next || arrival.compareTo(before) >= 0);
        }

        shadowOf(table).clickMenuItem(R.id.action_view_web_schedule);
        Intent web = shadowOf(table).getNextStartedActivity();
        assertOpens(ScheduleActivity.class, 1, web);
        assertEquals(StandIns.api().baseUrl() + "static/route1.html", web.getStringExtra("url"));
        // UpRecordingTable keeps Up's intent, which must lead back to the map.
        shadowOf(table).clickMenuItem(android.R.id.home);
        assertEquals(MapActivity.class.getName(), table.up.getComponent().getClassName());

        // Closing the screen ends its highlight timer.
        Timer timer = ReflectionHelpers.getField(table, "refreshTimer");
        // java.util.Timer throws IllegalStateException from schedule once cancelled, so the
        // assertion proves teardown cancelled refreshTimer.
        screen.pause().stop().destroy();
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    /** Picking route 3 and opening its table before the pick's load reports back lists the day once. */
    @Test
    public void loadsStartedTogetherLeaveTheDayOnce() throws Exception {
        MapActivity map = StandIns.launch();
        map.agency.findRoute(3).loadSchedule(); // what picking the route starts
        map.agency.findRoute(3).getArrivalTimes(); // what opening the table starts
        Intent tableIntent = new Intent(map, ScheduleTableActivity.class).putExtra("route", 3);
        ScheduleTableActivity table = Robolectric.buildActivity(ScheduleTableActivity.class, tableIntent).setup().get();
        StandIns.waitFor(() -> table.table.getParent() != null);
        // The expected count is fetched straight from the API's listfortoday for route 3, so a day
        // added by both loads would show as twice this length.
        String day = new String(new URL(StandIns.api().baseUrl() + "Schedule/listfortoday?routeID=3").openStream().readAllBytes(), "UTF-8");
        assertEquals(new JSONObject(day).getJSONArray("schedule").length(), table.table.getChildCount());
    }

    /** The table screen, keeping where Up leads (Robolectric's own navigateUpTo does nothing). */
    public static class UpRecordingTable extends ScheduleTableActivity {
        /**
         * Null until Up is pressed.
         */
        Intent up;

        @Override
        public boolean navigateUpTo(Intent upIntent) {
            up = upIntent;
            // Reports the navigation as handled without leaving the screen.
            return true;
        }
    }

    @Test
    public void formatTimeGivesTwelveHourTimes() {
        // Never set up: formatTime is called on a screen that has not been created.
        ScheduleTableActivity table = Robolectric.buildActivity(ScheduleTableActivity.class).get();
        // Only full HH:mm:ss input is converted, dropping the seconds, and midnight hour 00
        // becomes 12 AM; input without seconds, or with a non-numeric hour, comes back unchanged.
        String[][] cases = {{"13:45:00", "1:45 PM"}, {"00:05:00", "12:05 AM"}, {"12:30:00", "12:30 PM"},
                {"11:59:59", "11:59 AM"}, {"13:45", "13:45"}, {"xx:10:00", "xx:10:00"}};
        for (String[] c : cases) {
            assertEquals(c[1], table.formatTime(c[0]));
        }
    }
}
