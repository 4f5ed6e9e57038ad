package com.rensatix.android.first_etz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rensatix.android.first_etz.route.Stop;
import com.rensatix.stub.TransitApiServer;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Stop notifications (register, create, cancel) and push messages, with the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Only installs whose regID matches; an unknown id gives an empty list.
     */
    static List<Map<String, String>> installs(String regId) {
        return StandIns.api().installs().stream().filter(i -> regId.equals(i.get("regID"))).collect(Collectors.toList());
    }

    /** Waits until the start's GCM registration is stored and returns its id. */
    static String registered(MapActivity map) {
        StandIns.waitFor(() -> prefs(map).getString("registration_id", null) != null);
        return prefs(map).getString("registration_id", null);
    }

    static String panelName(MapActivity map) {
        return ((TextView) map.findViewById(R.id.stop_panel_name)).getText().toString();
    }

    static String latestTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /** Selects the stop on route 1, taps the panel's next bus and Create; waits for the outcome. */
    static void createFromPanel(MapActivity map, int stopId, String outcome) {
        createFromPanel(map, stopId, R.id.stop_panel_next_bus, outcome);
    }

    /** The same with the panel's line for the next bus or the one after (once its ETAs are in). */
    static void createFromPanel(MapActivity map, int stopId, int busLine, String outcome) {
        map.agency.selectStop(stopId, 1);
        // Waits until the selected item is this stop. For the second bus it also needs a far ETA
        // above 0 before that line is tapped.
        StandIns.waitFor(() -> map.selectedItem != null && map.selectedItem.getStop().getStopId() == stopId
                && (busLine == R.id.stop_panel_next_bus || map.selectedItem.getStop().getEtaSeconds(false) > 0));
        map.findViewById(busLine).performClick();
        // Tapping the line must open Create Notification; its positive button confirms.
        assertEquals("Create Notification", latestTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Success and failure show either as a toast or as a dialog title, so the outcome is
        // accepted from either.
        StandIns.waitFor(() -> outcome.equals(ShadowToast.getTextOfLatestToast()) || outcome.equals(latestTitle()));
    }

    /** The Stop Notifications list of the right drawer, once it shows count rows. */
    static ListView notificationList(MapActivity map, int count) {
        // The accordion's second child holds the list as its first child.
        ListView list = (ListView) ((android.view.ViewGroup) map.rightDrawerAccordion.getChildAt(1)).getChildAt(0);
        StandIns.waitFor(() -> list.getAdapter().getCount() == count);
        return list;
    }

    static AlertDialog tapRow(ListView list) {
        // Clicks row 0 with a freshly built view and id 0; the tap must open the Stop Notification
        // dialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Stop Notification", latestTitle());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void firstStartRegistersWithGcmAndTheServer() {
        MapActivity map = StandIns.launch();
        String regId = registered(map);
        // The stored version code decides at later starts whether the id is reused.
        assertEquals(AppUtils.getVersionCode(map), prefs(map).getInt("appVersion", -1));
        StandIns.waitFor(() -> !installs(regId).isEmpty());
        assertEquals(map.getPackageName(), installs(regId).get(0).get("appID"));
        // The install carries the package name and the agency id, both as strings.
        assertEquals("86", installs(regId).get(0).get("agencyID"));
    }

    @Test
    public void createFromStopPanelIsListedAndReported() {
        MapActivity map = StandIns.launch();
        String regId = registered(map);
        createFromPanel(map, 2, "Notification Created");
        TransitApiServer.Notification kept = StandIns.api().notifications(regId).get(0);
        // Kept as stop 2, route 1 and a 5-minute warning, in that order.
        assertEquals(Arrays.asList(2, 1, 5), Arrays.asList(kept.stopId, kept.routeId, kept.warning));
        String text = shadowOf(tapRow(notificationList(map, 1))).getMessage().toString();
        assertTrue(text, text.startsWith("Downtown Loop arriving in "));
        assertTrue(text, text.endsWith(" at Town Hall.\n\nNotification set for 5 minutes before arrival."));

        // The same stop again reports "Notification Exists", and with the API down another stop
        // reports "Notification Error"; neither adds to the one kept.
        createFromPanel(map, 2, "Notification Exists");
        StandIns.api().setDown(true);
        try {
            createFromPanel(map, 3, "Notification Error");
        } finally {
            StandIns.api().setDown(false);
        }
        assertEquals(1, StandIns.api().notifications(regId).size());
    }

    /** The line for the bus after next sets the alert before that bus, and the list names its arrival. */
    @Test
    public void secondBusFromThePanelIsKeptAndListedForThatBus() {
        MapActivity map = StandIns.launch();
        String regId = registered(map);
        createFromPanel(map, 2, R.id.stop_panel_second_bus, "Notification Created");
        Stop townHall = map.agency.findStop(2, 1);
        // The alert time plus the 5-minute warning should land on the far bus's arrival, so late
        // is the gap in seconds: an alert 300 s before a bus due at T gives 0.
        long late = StandIns.api().notifications(regId).get(0).alertTime + 5 * 60 - townHall.getEtaTimestamp(false);
        // Within a minute: the stop's ETAs are as old as their last refresh; its buses come 20 minutes apart.
        assertTrue("off by " + late, Math.abs(late) < 60);
        String text = shadowOf(tapRow(notificationList(map, 1))).getMessage().toString();
        // The list entry names the far bus's ETA text, not the near one.
        assertTrue(text, text.startsWith("Downtown Loop arriving in " + townHall.getEtaText(false) + " at Town Hall."));
    }

    @Test
    public void cancelFromStopNotificationsDeletesIt() {
        MapActivity map = StandIns.launch();
        String regId = registered(map);
        createFromPanel(map, 2, "Notification Created");
        ListView list = notificationList(map, 1);
        // Another stop is selected first, so View on Map must visibly move the panel back to Town
        // Hall.
        map.agency.selectStop(3, 1);
        StandIns.waitFor(() -> panelName(map).equals("Library"));
        tapRow(list).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // View on Map
        StandIns.waitFor(() -> panelName(map).equals("Town Hall"));

        tapRow(list).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Cancel Notification
        // Waits for the list to empty after Cancel Notification.
        notificationList(map, 0);
        assertEquals("Notification Canceled", ShadowToast.getTextOfLatestToast());
        assertTrue(StandIns.api().notifications(regId).isEmpty());
    }

    @Test
    public void pushRaisesBusArrivingThatOpensTheStop() {
        MapActivity map = StandIns.launch();
        // A GCM RECEIVE broadcast with string extras must start GcmIntentService, and the test
        // then runs onHandleIntent on that same work intent itself.
        map.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("stopID", "3")
                .putExtra("routeID", "1").putExtra("message", "Bus 1 is 5 minutes from Library").putExtra("audible", "1"), null);
        StandIns.waitFor(() -> shadowOf(map.getApplication()).peekNextStartedService() != null);
        Intent work = shadowOf(map.getApplication()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), work.getComponent().getClassName());
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, work).create().get();
        service.onHandleIntent(work);

        NotificationManager manager = (NotificationManager) map.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are tagged StopNotification and numbered by stop id, so those for stops 3
        // and 4 stay apart.
        Notification shown = shadowOf(manager).getNotification("StopNotification", 3);
        assertEquals("Bus Arriving", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bus 1 is 5 minutes from Library", shown.extras.getString(Notification.EXTRA_TEXT));
        // With default preferences the sound is the app's raw honkhonk resource and the vibrate
        // pattern has three entries.
        assertEquals(Uri.parse("android.resource://" + map.getPackageName() + "/raw/honkhonk"), shown.sound);
        assertEquals(3, shown.vibrate.length);

        // Both settings are turned off with commit, which writes at once, before the second
        // message; that message must then carry no sound and no vibration.
        prefs(map).edit().putBoolean("soundsOn", false).putBoolean("vibrate", false).commit();
        service.onHandleIntent(new Intent(work).putExtra("stopID", "4"));
        Notification quiet = shadowOf(manager).getNotification("StopNotification", 4);
        assertNull(quiet.sound);
        assertNull(quiet.vibrate);

        // The content intent reopens MapActivity. It is delivered as a new intent between pause
        // and resume, and the map must then show stop 3.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
        android.app.Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(map);
        host.callActivityOnNewIntent(map, open);
        host.callActivityOnResume(map);
        StandIns.waitFor(() -> panelName(map).equals("Library"));
    }

    /** With no agency loaded yet, the notification's intent goes through the splash to the stop. */
    @Test
    public void pushIntentOpensTheStopThroughTheSplashWhenTheAppWasClosed() {
        StandIns.start();
        // With AppUtils' static agency cleared, MapActivity only starts another activity. That
        // intent is launched in turn and must still reach stop 3.
        ReflectionHelpers.setStaticField(AppUtils.class, "agency", null);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra("stopID", 3).putExtra("routeID", 1);
        MapActivity closed = Robolectric.buildActivity(MapActivity.class, open).create().get();
        MapActivity map = StandIns.launch(shadowOf(closed).getNextStartedActivity());
        StandIns.waitFor(() -> panelName(map).equals("Library"));
    }

    /** Kept with its version code, a stored id is reused; under another version it is replaced. */
    @Test
    public void registrationIsKeptPerVersionCode() {
        Context app = RuntimeEnvironment.getApplication();
        int version = AppUtils.getVersionCode(app);
        // nanoTime suffixes keep these ids apart from any other test's installs.
        String kept = "kept-" + System.nanoTime(), stale = "stale-" + System.nanoTime();
        prefs(app).edit().putString("registration_id", kept).putInt("appVersion", version).commit();
        MapActivity map = StandIns.launch();
        // A stored id saved with the current version is sent to the server unchanged.
        StandIns.waitFor(() -> !installs(kept).isEmpty());
        assertEquals(kept, prefs(app).getString("registration_id", null));

        // Saved under version - 1, the id is stale: register() must store a new id and the current
        // version, and the stale one never reaches the server.
        prefs(app).edit().putString("registration_id", stale).putInt("appVersion", version - 1).commit();
        new StopNotificationManager(map).register();
        StandIns.waitFor(() -> !stale.equals(prefs(app).getString("registration_id", stale)));
        String fresh = prefs(app).getString("registration_id", null);
        StandIns.waitFor(() -> !installs(fresh).isEmpty());
        assertEquals(version, prefs(app).getInt("appVersion", -1));
        assertTrue(installs(stale).isEmpty());
    }

    /**
     * The offset sent is the midpoint of the stop's ETAs (the near one clamped to 0, the far one to
     * 15 minutes), or 0 when skipped, and the alert is for the first bus at or after now + offset;
     * the list parses what the server keeps and a failed fetch keeps the last list.
     */
    @Test
    public void createOffsetsAndListFetch() throws JSONException {
        StandIns.start();
        Context app = RuntimeEnvironment.getApplication();
        String regId = "offset-" + System.nanoTime();
        prefs(app).edit().putString("registration_id", regId).putInt("appVersion", AppUtils.getVersionCode(app)).commit();
        StopNotificationManager manager = new StopNotificationManager(app);
        // ETA1, ETA2, skipEta, expected offset
        int[][] cases = {{600, 3000, 0, 1800}, {-30, Integer.MIN_VALUE, 0, 450}, {600, 3000, 1, 0}};
        // Case 0 is (600 + 3000) / 2 = 1800. In case 1, -30 clamps to 0 and Integer.MIN_VALUE to
        // 900, giving 450. Case 2 skips the ETAs, giving 0.
        for (int i = 0; i < cases.length; i++) {
            Stop stop = Stop.fromJson(new JSONObject().put("stopID", 1).put("stopCode", "S").put("stopName", "S")
                    .put("lat", 0).put("lng", 0), 86);
            // routeId is set directly; each round builds a fresh stop, so only the two ETAs set
            // below differ.
            stop.routeId = 1;
            stop.setEtaSeconds(cases[i][0], true);
            stop.setEtaSeconds(cases[i][1], false);
            // before and after bracket the request in whole seconds, so the bus is taken for both
            // ends of that window.
            long before = System.currentTimeMillis() / 1000;
            assertTrue(manager.sendCreateRequest(stop, 1, cases[i][2] == 1));
            long after = System.currentTimeMillis() / 1000;
            long alert = StandIns.api().notifications(regId).get(i).alertTime;
            // The alert must sit 60 s, the one minute passed to sendCreateRequest, before the bus
            // that busAt finds for the offset time.
            assertTrue("case " + i, alert >= busAt(before + cases[i][3]) - 60 && alert <= busAt(after + cases[i][3]) - 60);
        }

        // The fetched list must mirror the server's records in order: id, stop 1, route 1,
        // alertTime and one minute before.
        List<StopNotification> list = manager.fetchNotifications();
        List<TransitApiServer.Notification> kept = StandIns.api().notifications(regId);
        assertEquals(3, list.size());
        for (int i = 0; i < 3; i++) {
            StopNotification n = list.get(i);
            assertEquals(Arrays.asList(kept.get(i).id, 1, 1, kept.get(i).alertTime, 1),
                    Arrays.asList(n.id, n.stopId, n.routeId, n.alertSeconds, n.minutesBefore));
        }
        // A failed fetch returns null but leaves manager.notifications holding the three from the
        // last good fetch.
        StandIns.api().setDown(true);
        try {
            assertNull(manager.fetchNotifications());
        } finally {
            StandIns.api().setDown(false);
        }
        assertEquals(3, manager.notifications.size());
        // A record with only stopID must make parseList throw rather than skip it.
        assertThrows(JSONException.class, () -> StopNotification.parseList(new JSONObject("{\"notifications\":[{\"stopID\":2}]}")));
    }

    /** Route 1 reaches its first stop every 20 minutes from midnight: the first such bus at or after time. */
    static long busAt(long time) {
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        // Rounds up to the next multiple of 1200 s after local midnight: 1201 s past midnight
        // gives (1201 + 1199) / 1200 * 1200 = 2400, while exactly 1200 stays 1200.
        return midnight + (time - midnight + 1199) / 1200 * 1200;
    }
}
