/*
 * Launches the app and waits until the map holds buses and stop arrival times. It then reads the
 * action bar, drawer, overlay, cluster renderer and map markers into a text report and renders the
 * window into a PNG. The overlay's private marker lists are fetched by reflection and polled as
 * they fill. Waits that time out are noted in the text rather than failing the run.
 */
package com.rensatix.android.first_etz;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.rensatix.android.first_etz.route.BusPrediction;
import com.rensatix.android.first_etz.route.Route;
import com.rensatix.android.first_etz.route.Stop;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start launcher: `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`
 * starts the app against the stand-in servers, prints what the map screen shows and writes
 * target/map-screen.png. Its name matches none of Surefire's test patterns, so `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // A returning rider: the first-run tour, which would cover the map, counts as seen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstRun", false).commit();
        MapActivity map = StandIns.launch();
        RouteMapController overlay = map.routeOverlay;
        // The list objects are read once; the waits below see entries added to them later.
        final List<StopClusterItem> stops = field(overlay, "stopMarkers");
        final List<BusMarker> buses = field(overlay, "busMarkers");
        // Buses and arrival times come from the refresh that runs every 5 s.
        boolean busesShown = settle(() -> !buses.isEmpty());
        // Integer.MIN_VALUE is what a stop reports before any arrival time arrives; an empty stop
        // list ends the wait at once.
        settle(() -> stops.isEmpty() || stops.get(0).getStop().getEtaSeconds(true) != Integer.MIN_VALUE);
        // Lets the results posted by the last refresh land before anything is read.
        StandIns.idle();

        // Taken before the text is built, so the action bar colour can be sampled from real
        // pixels.
        Bitmap screen = screenshot(map);
        View bar = map.findViewById(R.id.action_bar_container);

        StringBuilder out = new StringBuilder("\n=== Map screen (SplashActivity -> MapActivity, agency from " + StandIns.api().baseUrl()
                + ", first-run tour marked as seen)\n");
        // The sampled pixel sits at mid-width, 2 px below the bar's top edge, and is printed next
        // to the agency's primary colour; without the bar view the colour prints as ?.
        out.append("Action bar: title \"").append(map.getSupportActionBar().getTitle())
                .append("\", subtitle \"").append(map.getSupportActionBar().getSubtitle())
                .append("\", colour ").append(bar == null ? "?" : hex(screen.getPixel(screen.getWidth() / 2, bar.getTop() + 2)))
                .append(" (primary ").append(hex(AppUtils.getAgency().getPrimaryColor())).append(")\n");
        out.append("Routes in the drawer:\n");
        ListView routeList = (ListView) map.findViewById(R.id.route_list);
        for (int i = 0; i < routeList.getCount(); i++) {
            Route route = (Route) routeList.getItemAtPosition(i);
            // Checked rows are the selected routes and print as [x].
            out.append(routeList.isItemChecked(i) ? "  [x] " : "  [ ] ").append(route.getLongName())
                    .append(" (").append(hex(route.getColor())).append(", ").append(route.getStops().size()).append(" stops)\n");
        }
        out.append("Selected route: ").append(overlay.selectedRoute.getLongName()).append(", drawn as ")
                .append(((List<?>) field(overlay, "routePolylines")).size()).append(" polyline(s)\n");
        out.append("Stops on the map (cluster items): ").append(stops.size()).append('\n');
        for (StopClusterItem item : stops) {
            Stop stop = item.getStop();
            out.append("  ").append(stop.getStopName()).append(' ').append(point(stop.getLocation()))
                    .append(" next bus ").append(stop.getEtaText(true)).append(", then ").append(stop.getEtaText(false)).append('\n');
        }
        // The renderer's counts are placed markers, which can be fewer than the stop items when
        // several share a position.
        int drawn = map.clusterManager.getMarkerCollection().getMarkers().size();
        int clusters = map.clusterManager.getClusterMarkerCollection().getMarkers().size();
        out.append("Stop markers placed by the cluster renderer: ").append(drawn).append(" stop marker(s), ")
                .append(clusters).append(" cluster marker(s)\n");
        // Counts every marker on the map, not only stops, and how many of them are visible.
        out.append("Map markers: ").append(map.map.getMarkers().size()).append(" (")
                .append(visible(map.map.getMarkers())).append(" visible), polylines: ").append(map.map.getPolylines().size()).append('\n');
        // busesShown is false when no bus came within the 10 s wait, and the line then says so.
        out.append("Buses on the map: ").append(buses.size()).append(busesShown ? "" : " (none reported within 10 s)").append('\n');
        for (BusMarker bus : buses) {
            BusPrediction status = bus.getPrediction();
            out.append("  bus ").append(status.getId()).append(" on route ").append(status.getRouteId()).append(' ')
                    .append(point(status.getPosition())).append(": ").append(status.getHeadsign()).append(", ")
                    .append(status.getArrivalText()).append('\n');
        }
        File png = new File("target/map-screen.png");
        // Creates target if needed, since a missing directory would make the stream constructor
        // fail.
        png.getParentFile().mkdirs();
        try (FileOutputStream file = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        out.append("Screenshot: ").append(png.getAbsolutePath()).append(" (").append(screen.getWidth()).append('x')
                .append(screen.getHeight()).append(")\n");
        System.out.println(out);
    }

    /** Waits like StandIns.waitFor, but reports a timeout instead of failing. */
    private static boolean settle(BooleanSupplier cond) {
        try {
            StandIns.waitFor(cond);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    private static Bitmap screenshot(MapActivity map) {
        View decor = map.getWindow().getDecorView();
        int width = map.getResources().getDisplayMetrics().widthPixels;
        int height = map.getResources().getDisplayMetrics().heightPixels;
        // Measured and laid out again at the screen's pixel size; native graphics mode makes draw
        // put real pixels into the bitmap.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // Looks up only fields declared on the owner's runtime class; an inherited field throws
        // NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // The cast is unchecked, so a wrong type parameter fails later, with ClassCastException,
        // where the value is used.
        return (T) field.get(owner);
    }

    private static int visible(List<Marker> markers) {
        int count = 0;
        for (Marker marker : markers) {
            count += marker.isVisible() ? 1 : 0;
        }
        return count;
    }

    private static String hex(int color) {
        // Drops alpha: 0xFF1565C0 prints as #1565C0.
        return String.format("#%06X", color & 0xFFFFFF);
    }

    private static String point(LatLng p) {
        // Uses four decimals, so 35.27614 prints as 35.2761.
        return String.format("(%.4f, %.4f)", p.latitude, p.longitude);
    }
}
