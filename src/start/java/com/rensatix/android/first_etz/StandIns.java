/*
 * Drives the app in tests. start() brings up the local TransitApiServer and TwitterStandIn once
 * per JVM and prepares each test's fresh Robolectric application. launch() drives the splash into
 * the map and records the map so that a later call can pause its refresh timer. waitFor and idle
 * pump the main looper with real sleeps so the app's background threads can finish. All state is
 * static and shared by every test in the same JVM.
 */
package com.rensatix.android.first_etz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.rensatix.stub.TransitApiServer;
import com.rensatix.stub.TwitterStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support: runs the stand-in servers and starts the app on them the way a user would.
 */
public final class StandIns {
    private static final Duration LIMIT = Duration.ofSeconds(10);

    private static TransitApiServer api;
    private static TwitterStandIn twitter;
    /** Maps launched so far; their refresh timers run on real threads until they are paused. */
    private static final List<MapActivity> launched = new ArrayList<>();

    private StandIns() {
    }

    /**
     * Starts the transit API and Twitter stand-ins once (free localhost ports), points the app at
     * them, installs the Play services package on this test's device, and pauses the maps earlier
     * tests launched, so their timers no longer report to the shared AgencyManager listeners.
     */
    public static synchronized void start() {
        pauseMaps(false);
        if (api == null) {
            try {
                api = new TransitApiServer();
                api.start(0);
                twitter = new TwitterStandIn();
                twitter.start(0);
            } catch (IOException e) {
                // Cleared so that the next call starts the servers again.
                api = null;
                throw new UncheckedIOException(e);
            }
        }
        // Set on every call; the ports come from the servers started on port 0.
        System.setProperty("first_etz.api", api.baseUrl());
        System.setProperty("twitter4j.restBaseURL", twitter.baseUrl());
        // Installed on each call because each test gets a new application, and with it a new
        // package manager.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    public static TransitApiServer api() {
        // Goes through start so that a test needing only the server still gets a running one, set
        // up for its own application.
        start();
        return api;
    }

    /**
     * Opens SplashActivity as the launcher does, lets it load the agency and open the map, and
     * returns the MapActivity once its routes are drawn and the first route is selected.
     */
    public static MapActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** The same, with the intent that opens SplashActivity (one the map hands on, say). */
    public static MapActivity launch(Intent splashIntent) {
        start();
        // Pauses every recorded map, this test's included, so that only the map opened below
        // reports to the listeners.
        pauseMaps(true);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        waitFor(splash::isFinishing);
        // Robolectric records the started activity instead of opening it, so the map is built
        // below from the recorded intent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null || !MapActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("the splash opened " + next + " instead of the map");
        }
        final MapActivity map = Robolectric.buildActivity(MapActivity.class, next).setup().get();
        launched.add(map);
        layout(map);
        waitFor(() -> map.routeOverlay != null && map.routeOverlay.selectedRoute != null);
        return map;
    }

    /** Pauses the launched maps of earlier tests, or all of them. */
    private static void pauseMaps(boolean all) {
        // Removing through the iterator avoids a ConcurrentModificationException while the list is
        // walked.
        for (Iterator<MapActivity> it = launched.iterator(); it.hasNext(); ) {
            MapActivity old = it.next();
            // A map built under another application object belongs to an earlier test.
            if (all || old.getApplication() != RuntimeEnvironment.getApplication()) {
                // When routeOverlay is null, pausing is skipped, but the map is still dropped from
                // the list.
                if (old.routeOverlay != null) {
                    old.routeOverlay.onPause();
                }
                it.remove();
            }
        }
    }

    /** Measures and lays out the activity at the screen's size, then tells its layout listeners. */
    private static void layout(MapActivity activity) {
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
        // Dispatched after the layout so that listeners read final view sizes; idle then runs
        // whatever they post.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        idle();
    }

    /**
     * Runs the main looper's work and gives the background threads (AsyncTasks, the refresh
     * timer, the stand-ins) time, until cond holds; fails after 10 s.
     */
    public static void waitFor(BooleanSupplier cond) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Wall-clock time: Robolectric's own clock stands still while the looper is paused.
        Instant end = Instant.now().plus(LIMIT);
        // Idles before every check, so a condition met by work already queued returns without a
        // sleep; otherwise it polls every 10 ms.
        while (true) {
            main.idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (Instant.now().isAfter(end)) {
                throw new AssertionError("condition not met within 10 s");
            }
            pause();
        }
    }

    /**
     * Runs the main looper until it has stayed idle for 100 ms, so the AsyncTasks started from it
     * have finished and posted their results (up to 10 s).
     */
    public static void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        Instant end = Instant.now().plus(LIMIT);
        // quiet counts consecutive idle checks and resets on any busy one: ten in a row, 10 ms
        // apart, make the 100 ms. If the deadline passes first, the loop just ends without
        // failing.
        for (int quiet = 0; quiet < 10 && Instant.now().isBefore(end); ) {
            main.idle();
            pause();
            quiet = main.isIdle() ? quiet + 1 : 0;
        }
        // Runs whatever was posted after the last check.
        main.idle();
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before failing, so callers up the stack can still see
            // it.
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }
}
