/*
 * Static holders for the loaded agency, its AgencyManager and the theme id, plus helpers for API
 * URLs, colour brightness, screen width, package version and the debug flag. Until setAgency and
 * setTheme run, getAgency and getAgencyManager return null and getTheme returns 0.
 */
package com.rensatix.android.first_etz;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.ImageView;

import com.rensatix.android.first_etz.route.Agency;
import com.rensatix.android.first_etz.route.Route;

import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The loaded agency and theme, API URLs, and small colour, device and version helpers.
 */
public class AppUtils {
    /**
     * The API base URL setting; its default points at this machine.
     */
    static final String API_PROPERTY = "first_etz.api";
    static final String DEFAULT_API = "http://localhost:8080/";

    private static Agency agency;
    private static AgencyManager agencyManager;
    private static int theme;

    public static Agency getAgency() {
        return agency;
    }

    /**
     * Keeps the loaded agency and creates the AgencyManager that getAgencyManager returns.
     */
    public static void setAgency(Agency agency) {
        AppUtils.agency = agency;
        // A new manager is made on every call, so anyone holding an earlier one keeps the manager
        // of the previous agency.
        agencyManager = new AgencyManager(agency);
    }

    public static AgencyManager getAgencyManager() {
        return agencyManager;
    }

    public static int getTheme() {
        return theme;
    }

    public static void setTheme(int themeId) {
        theme = themeId;
    }

    /**
     * Gives base + controller + "/" + action with the parameters as its query.
     */
    public static URL buildApiUrl(String controller, String action, List<NameValuePair> params) {
        // The base comes from the system property, else DEFAULT_API, and must end with "/". For
        // example, controller "notification" and action "list" give the base followed by
        // "notification/list".
        String base = System.getProperty(API_PROPERTY, DEFAULT_API);
        return NetUtils.buildUrl(base + controller + "/" + action, params);
    }

    /**
     * A colour is light when its perceived brightness is over half of full white.
     */
    public static boolean isLightColor(int color) {
        // The weights sum to 1, so brightness runs from 0 to 255. Pure yellow gives 0.299·255 +
        // 0.587·255 ≈ 225.9, which is light; pure blue gives 0.114·255 ≈ 29.1, which is dark.
        double brightness = 0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color);
        return brightness > 127.5;
    }

    /**
     * The split action bar is used on screens narrower than 400dp.
     */
    public static boolean isSplitActionBarNarrow(Context context) {
        return context.getResources().getConfiguration().screenWidthDp < 400;
    }

    public static String getVersionName(Context context) {
        try {
            // A failed lookup gives an empty name here and 0 for the code below.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean isFiniteNumber(double value) {
        // NaN and both infinities are rejected; every other double, 0 included, passes.
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Tints the route row's image with the route colour.
     */
    public static void tintIcon(Route route, ImageView view) {
        // SRC_ATOP paints the route colour only where the image is opaque, which keeps the icon's
        // shape.
        view.setColorFilter(route.getColor(), PorterDuff.Mode.SRC_ATOP);
    }

    public static boolean isDebugSigned(Context context) {
        // Tests the FLAG_DEBUGGABLE bit of the app's flags, so the result follows the debuggable
        // setting of the installed package.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
