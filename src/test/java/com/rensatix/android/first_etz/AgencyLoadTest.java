/*
 * Runs the start-up through SplashActivity against the local TransitApiServer. A normal load
 * checks the map's title, bar colour, theme and cached marker icon. A down server gets the failure
 * dialog, whose Quit and Retry buttons are driven. A missing Play services package ends in
 * ErrorActivity. The after-test hook restores the server and pauses any map a test opened, so the
 * next test starts clean.
 */
package com.rensatix.android.first_etz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The app's start: the agency loads into the map, or the splash offers Retry and Quit. */
@RunWith(RobolectricTestRunner.class)
public class AgencyLoadTest {
    /**
     * Set only by the test that launches the map; the others leave it null.
     */
    MapActivity map;

    @After
    public void stop() {
        StandIns.api().setDown(false);
        BusRouteTest.pause(map);
    }

    @Test
    public void appOpensOnTheMapWithTheAgencyNameColourThemeAndIcons() {
        map = StandIns.launch();
        assertEquals("Fernhollow Transit", map.getSupportActionBar().getTitle());
        // The bar's own background field, read directly, holds the agency's primary colour.
        ColorDrawable bar = ReflectionHelpers.getField(map.findViewById(R.id.action_bar_container), "mBackground");
        assertEquals(0xFF1565C0, bar.getColor());
        // Dark blue over amber on a narrow screen, whose split bar follows the amber.
        assertEquals(R.style.DarkThemeLightBottom, AppUtils.getTheme());
        // A non-empty marker-default.png under the cache directory shows that the marker icons
        // were fetched and written.
        assertTrue(new File(map.getCacheDir(), "86/marker-default.png").length() > 0);
    }

    @Test
    @Config(qualifiers = "w600dp")
    public void wideScreenThemeFollowsThePrimaryColourAlone() {
        StandIns.start();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The theme is in place once the splash finishes, so no map is needed.
        StandIns.waitFor(splash::isFinishing);
        assertEquals(R.style.DarkTheme, AppUtils.getTheme());
    }

    static AlertDialog loadFailure(SplashActivity splash) {
        // Both checks are needed: a dialog that exists but is not yet showing is not enough.
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to Load", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void serverDownOffersQuitAndRetryThatLoadsOnceBack() {
        StandIns.api().setDown(true);
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The negative button is Quit: it finishes the splash without opening anything.
        loadFailure(first).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIns.idle();
        assertTrue(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());

        // Cleared so that loadFailure finds the second splash's dialog, not the first one.
        ShadowAlertDialog.reset();
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = loadFailure(second);
        // The server comes back before Retry, so the retried load succeeds and opens the map.
        StandIns.api().setDown(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.waitFor(second::isFinishing);
        assertEquals(MapActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndClosesTheApp() {
        StandIns.start();
        // Undoes the install that StandIns.start made for this test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
        // As on a device, a splash that finishes in onCreate is not resumed.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        // The splash's recorded intent is what opens ErrorActivity here.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Google Play services", shadowOf(dialog).getTitle().toString());
        assertFalse(error.isFinishing());
        // Closing the dialog is what finishes ErrorActivity, as the assertions before and after
        // show.
        dialog.dismiss();
        StandIns.idle();
        assertTrue(error.isFinishing());
    }
}
