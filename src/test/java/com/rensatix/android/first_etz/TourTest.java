/*
 * Covers the welcome tour. On first start, or after the Tutorial menu item sets firstRun again, a
 * ShowcaseOverlay walks through seven steps. Each step is titled from TITLES and centred on its
 * target view, and OK moves to the next step, opening or closing drawers as it goes. Finishing the
 * tour or pressing Back stores firstRun as false, so the next launch shows nothing. Other tests
 * check how PointUtils and ViewPointProvider work out a target's centre, and that OK moves the
 * showcase gradually. settle drives the main looper and drawer scrolls until they come to rest,
 * and find searches the view tree.
 */
package com.rensatix.android.first_etz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alnero.target.ViewPointProvider;
import com.alnero.util.PointUtils;
import com.alnero.view.ShowcaseOptions;
import com.alnero.view.ShowcaseOverlay;

import java.time.Duration;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The welcome tour: first start, the Tutorial menu item, and the target points and moves it rests on. */
@RunWith(RobolectricTestRunner.class)
public class TourTest {
    /**
     * The steps in the order shown; its length, seven, is the number of OK taps that ends the
     * tour.
     */
    private static final int[] TITLES = {R.string.welcome_home_title, R.string.welcome_map_title,
            R.string.welcome_stops_title, R.string.welcome_route_title, R.string.welcome_notifications_stops_title,
            R.string.welcome_schedule_title, R.string.welcome_about_menu_title};

    @Test
    public void firstStartShowsTheSevenStepsOnceOverTheirTargets() {
        MapActivity map = StandIns.launch();
        Toolbar bar = (Toolbar) map.findViewById(R.id.action_bar);
        String name = bar.getTitle().toString();
        // The toolbar's title view is found by its text, and the home button by its drawable being
        // the navigation icon.
        View title = find(bar, v -> v instanceof TextView && name.equals(((TextView) v).getText().toString()));
        View home = find(bar, v -> v instanceof ImageButton
                && ((ImageButton) v).getDrawable() == bar.getNavigationIcon());
        // Steps 1 and 2 both centre on the map.
        View[] targets = {title, map.findViewById(R.id.map), map.findViewById(R.id.map), home,
                map.findViewById(R.id.action_right_drawer), map.findViewById(R.id.action_schedule),
                map.findViewById(R.id.action_about_menu)};
        // which drawers (left, right) each step's action leaves open
        boolean[][] drawers = {{false, false}, {false, false}, {false, false}, {true, false}, {false, true},
                {false, false}, {false, false}};

        for (int step = 0; step < TITLES.length; step++) {
            ShowcaseOverlay overlay = settle(map);
            String expected = map.getString(TITLES[step]);
            assertNotNull(expected, find(overlay, v -> v instanceof TextView
                    && expected.equals(((TextView) v).getText().toString())));
            Rect box = new Rect();
            targets[step].getGlobalVisibleRect(box);
            // The showcase centre must lie inside the target's visible rectangle in window
            // coordinates.
            assertTrue("step " + step + " at " + box, box.contains(overlay.getShowcaseX(), overlay.getShowcaseY()));
            assertEquals(drawers[step][0], map.drawerLayout.isDrawerOpen(GravityCompat.START));
            assertEquals(drawers[step][1], map.drawerLayout.isDrawerOpen(GravityCompat.END));
            overlay.findViewById(R.id.showcase_button).performClick();
        }
        // After the seventh OK no overlay remains.
        assertNull(settle(map));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(map).getBoolean("firstRun", true));

        // A second launch reads the stored firstRun and starts no tour.
        assertNull(settle(StandIns.launch()));
    }

    @Test
    public void tutorialMenuRunsTheTourAgain() {
        // commit writes the flag before launch, so the activity starts with the tour already seen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstRun", false).commit();
        MapActivity map = StandIns.launch();
        assertNull(settle(map));

        shadowOf(map).clickMenuItem(R.id.action_tutorial);
        // The Tutorial item sets firstRun back to true, which is what starts the tour again.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(map).getBoolean("firstRun", false));
        for (int step = 0; step < TITLES.length; step++) {
            settle(map).findViewById(R.id.showcase_button).performClick();
        }
        assertNull(settle(map));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(map).getBoolean("firstRun", true));
    }

    @Test
    public void backLeavesTheTourAndStillCountsItSeen() {
        MapActivity map = StandIns.launch();
        assertNotNull(settle(map));
        // Both key down and key up are sent, as a full Back press.
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNull(settle(map));
        // Back closes only the overlay; the activity keeps running.
        assertFalse(map.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(map).getBoolean("firstRun", true));
    }

    @Test
    public void targetPointsAreViewCentresInWindowOrParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        // Padding (7, 9) plus margins (40, 100) put the view's top-left at (47, 109) in the
        // parent. Half of 81 x 30 is 40 (integer division) and 15, so its centre is (87, 124).
        parent.setPadding(7, 9, 0, 0);
        View view = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(81, 30);
        params.leftMargin = 40;
        params.topMargin = 100;
        parent.addView(view, params);
        activity.setContentView(parent);
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        int[] origin = new int[2];
        parent.getLocationInWindow(origin);

        ShowcaseOptions options = new ShowcaseOptions();
        options.positionMode = 1;
        assertEquals(new Point(47 + 40, 109 + 15), PointUtils.centerOf(view, options));
        // Mode 0 adds the parent's window position to the same centre.
        options.positionMode = 0;
        Point inWindow = new Point(origin[0] + 47 + 40, origin[1] + 109 + 15);
        assertEquals(inWindow, PointUtils.centerOf(view, options));
        // ViewPointProvider must agree with mode 0.
        assertEquals(inWindow, new ViewPointProvider(view).getPoint());
    }

    @Test
    public void okMovesTheShowcaseGraduallyToTheNextTarget() {
        MapActivity map = StandIns.launch();
        ShowcaseOverlay overlay = settle(map);
        Point from = new Point(overlay.getShowcaseX(), overlay.getShowcaseY());
        Point to = new ViewPointProvider(map.findViewById(R.id.map)).getPoint();

        overlay.findViewById(R.id.showcase_button).performClick();
        // one main-loop task at a time, until the showcase has left its first point
        for (int task = 0; task < 100 && overlay.getShowcaseX() == from.x; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Strictly between on both axes shows an intermediate position rather than a jump to the
        // target.
        assertTrue(between(from.x, overlay.getShowcaseX(), to.x) && between(from.y, overlay.getShowcaseY(), to.y));
        settle(map);
        assertEquals(to, new Point(overlay.getShowcaseX(), overlay.getShowcaseY()));
    }

    /** Runs posted work, animations and drawer slides to their end; returns the tour's overlay, if any. */
    private static ShowcaseOverlay settle(MapActivity map) {
        StandIns.idle();
        // 60 steps of 20 ms give 1.2 s of looper time, with computeScroll after each so drawer
        // slides advance.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            map.drawerLayout.computeScroll();
        }
        // Gives null when no overlay is attached.
        return (ShowcaseOverlay) find(map.getWindow().getDecorView(), v -> v instanceof ShowcaseOverlay);
    }

    private static boolean between(int a, int value, int b) {
        // Both ends are excluded, so a value equal to either end fails.
        return Math.min(a, b) < value && value < Math.max(a, b);
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        // Depth-first, parent before children; the first match wins, and non-groups have no
        // children to visit.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
