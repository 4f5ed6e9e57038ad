/*
 * Startup screen that checks for Google Play services, loads the agency data, prepares map marker
 * icons and a theme, and then opens the map. Without Play services it passes the status to
 * ErrorActivity and closes. Otherwise onResume starts loadData, which fetches and parses the
 * agency JSON on a background task under a try-lock, picks a theme from the agency colors and
 * caches the marker bitmaps. onLoaded then shows a Retry/Quit dialog, or it stores the agency and
 * theme and starts MapActivity, forwarding any requested stop. The resumed and dialogShowing flags
 * stop a new load while the dialog is open and stop results from acting while the activity is
 * paused.
 */
package com.rensatix.android.first_etz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import com.rensatix.android.first_etz.route.Agency;

public class SplashActivity extends Activity {

    /**
     * Held for the whole background load. A second load that finds it taken returns LOCKED, and
     * onLoaded ignores that result.
     */
    ReentrantLock loadLock;
    /**
     * The agency loaded when the intent names none; also the fallback for the "agencyID" extra.
     */
    int agencyId = 86;
    int stopId = -1;
    int routeId = -1;
    /**
     * True between onResume and onPause. onLoaded opens the map or the error dialog only while it
     * is set.
     */
    boolean resumed;
    /**
     * Set while the error dialog is open, so that coming back to the activity doesn't start a
     * second load behind it.
     */
    boolean dialogShowing;
    public static String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        packageName = getApplicationContext().getPackageName();


        int playServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

        if (playServicesStatus != ConnectionResult.SUCCESS) {
            Intent i = new Intent(this, ErrorActivity.class);
            i.putExtra("PlayServicesStatus", playServicesStatus);
            startActivity(i);
            finish();
        } else {
            loadLock = new ReentrantLock();
            setContentView(R.layout.activity_splash);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                agencyId = extras.getInt("agencyID", 86);
                // -1 means no stop was requested. A stop ID, with its route ID, is forwarded to the
                // map only when one was given.
                stopId = extras.getInt("stopID", stopId);
                routeId = extras.getInt("routeID", routeId);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (!dialogShowing)
            loadData();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    final void loadData() {
        AsyncTaskHelper.executeCompat(new AsyncTask<Void, Object, FetchResult>() {
            @Override
            protected FetchResult doInBackground(Void... params) {
                return loadAgency(params);
            }

            @Override
            protected void onPostExecute(FetchResult result) {
                onLoaded(result);
            }


            protected FetchResult loadAgency(Void... params) {
                // This early return sits outside the try, so the finally block unlocks only on the
                // thread that acquired the lock.
                if (!loadLock.tryLock())
                    return new FetchResult(SplashActivity.this, ErrorType.LOCKED, null, 0);
                try {
                    String json = AgencyManager.fetchAgencyJson(SplashActivity.this, agencyId);
                    if (json == null) {
                        return new FetchResult(SplashActivity.this, ErrorType.IO, null, 0);
                    }
                    Agency agency = Agency.fromJson(new JSONObject(json).getJSONObject("agency"));
                    // On narrow split-action-bar screens both agency colors count. Before
                    // Honeycomb, only a dark primary switches to DarkThemeLightBottom. Later, a
                    // light primary with a dark secondary gives LightThemeDarkBottom, a dark
                    // primary with a light secondary gives DarkThemeLightBottom, and two dark
                    // colors give DarkTheme. Two light colors keep LightTheme, and on other
                    // screens only a dark primary picks DarkTheme.
                    int themeId = R.style.LightTheme;
                    if (AppUtils.isSplitActionBarNarrow(SplashActivity.this)) {
                        boolean primaryLight = AppUtils.isLightColor(agency.getPrimaryColor());
                        boolean secondaryLight = AppUtils.isLightColor(agency.getSecondaryColor());
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            if (!primaryLight) {
                                themeId = R.style.DarkThemeLightBottom;
                            }
                        } else if (!primaryLight || !secondaryLight) {
                            if (primaryLight) {
                                themeId = R.style.LightThemeDarkBottom;
                            } else if (secondaryLight) {
                                themeId = R.style.DarkThemeLightBottom;
                            } else {
                                themeId = R.style.DarkTheme;
                            }
                        }
                    } else if (!AppUtils.isLightColor(agency.getPrimaryColor())) {
                        themeId = R.style.DarkTheme;
                    }
                    AnalyticsHelper.setExtraTrackingIds(agency.getExtraTrackingIds(SplashActivity.this));
                    applyAgency(agency);
                    // The stop marker bitmap is decoded here on the background thread, along with
                    // the agency icons in applyAgency.
                    Bitmap stopMarker = BitmapFactory.decodeResource(getResources(), R.drawable.stop);
                    StopClusterItem.setMarkerIcon(stopMarker);
                    return new FetchResult(SplashActivity.this, ErrorType.NONE, agency, themeId);
                } catch (SocketTimeoutException ex) {
                    return new FetchResult(SplashActivity.this, ErrorType.TIMEOUT, null, 0);
                } catch (IOException ex) {
                    return new FetchResult(SplashActivity.this, ErrorType.IO, null, 0);
                } catch (JSONException ex) {
                    return new FetchResult(SplashActivity.this, ErrorType.PARSE, null, 0);
                } finally {
                    loadLock.unlock();
                }
            }

            // A LOCKED result is dropped without finishing, because another load still owns the
            // screen. If the activity is paused when a result arrives, it finishes without showing
            // the map or a dialog. An error shows a non-cancelable dialog: Retry clears the flag
            // and loads again, and Quit closes the activity.
            protected void onLoaded(FetchResult result) {
                if (result.errorType != ErrorType.LOCKED) {
                    if (resumed) {
                        if (result.errorType != ErrorType.NONE) {
                            dialogShowing = true;
                            new AlertDialog.Builder(SplashActivity.this)
                                    .setTitle("Unable to Load")
                                    .setMessage(result.errorType.getMessage())
                                    .setIcon(R.drawable.ic_action_alerts_and_states_error)
                                    .setCancelable(false)
                                    .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            dialogShowing = false;
                                            loadData();
                                        }
                                    })
                                    .setNegativeButton("Quit", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            dialogShowing = false;
                                            finish();
                                        }
                                    }).show();
                            return;
                        }
                        // The agency and theme are stored through AppUtils before the map intent
                        // starts.
                        AppUtils.setAgency(result.agency);
                        AppUtils.setTheme(result.themeId);
                        Intent mapIntent = new Intent(SplashActivity.this, MapActivity.class);
                        if (stopId != -1) {
                            mapIntent.putExtra("stopID", stopId);
                            mapIntent.putExtra("routeID", routeId);
                        }
                        startActivity(mapIntent);
                        // Passing zero for both animations makes the map replace the splash screen
                        // without a transition.
                        overridePendingTransition(0, 0);
                    }
                    finish();
                }
            }
        }, new Void[0]);
    }

    /**
     * Runs on the background thread from loadAgency. Each of the four icon URLs goes through the
     * agency cache, and a missing or failed icon comes back null. Only the default icon falls back
     * to the bundled busicon; the other three are handed to BusMarker as null.
     */
    final void applyAgency(Agency agency) {
        // cache the map marker icons
        AgencyCache cache = new AgencyCache(this, agency.getId());
        Bitmap markerDefault = loadBitmap(cache, agency.getDefaultIconUrl());
        Bitmap markerPressed = loadBitmap(cache, agency.getIconOneUrl());
        Bitmap markerIcon2 = loadBitmap(cache, agency.getIconTwoUrl());
        Bitmap markerIcon3 = loadBitmap(cache, agency.getIconThreeUrl());
        if (markerDefault == null) {
            markerDefault = BitmapFactory.decodeResource(getResources(), R.drawable.busicon);
        }
        // apply the map marker settings
        BusMarker.setIcons(markerDefault, markerPressed, markerIcon2, markerIcon3);
    }

    /**
     * A null URL or an IOException from the cache gives null. Otherwise the cached file is decoded
     * through NetUtils.
     */
    private Bitmap loadBitmap(AgencyCache cache, URL url) {
        Bitmap bitmap = null;
        if (url != null) {
            File file;
            try {
                file = cache.getCachedFile(url);
            } catch (IOException ex) {
                return bitmap;
            }
            bitmap = NetUtils.decodeBitmap(getResources(), file);
        }
        return bitmap;
    }
}
