/*
 * Runs the main map screen of a transit app for one agency. onCreate first checks for a loaded
 * agency; if there is none it hands off to SplashActivity. Otherwise it sets up the two drawers,
 * the sliding stop panel and a Google map whose stop markers are clustered, then draws the routes
 * after the map's first layout. Marker, cluster and map taps update the shared selection fields
 * (selectedItem, selectedCluster, pendingSelection), and camera changes refresh the selected
 * stop's info window. Menu items open other screens, passing agency values as intent extras. A
 * first-run tour and an old-device notice are each gated by a flag in the shared preferences.
 */
package com.rensatix.android.first_etz;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.alnero.target.ActivityIdProvider;
import com.alnero.target.ActivityTypeProvider;
import com.alnero.target.TargetType;
import com.alnero.target.ViewPointProvider;
import com.rensatix.android.first_etz.route.Agency;
import com.rensatix.android.first_etz.route.Route;
import com.rensatix.android.first_etz.route.StopClusterAlgorithm;
import com.rensatix.android.first_etz.roboaccordion.RoboAccordionView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MapActivity extends ActionBarActivity {
    /**
     * Default shared preferences, holding the "firstRun" flag used by the tour and the
     * "deprecationMessageDisplayed" flag used by the notice; it is assigned only on the
     * agency-loaded path of onCreate.
     */
    SharedPreferences preferences;

    /**
     * Dialog helper built on the context from createThemedContext; onPause dismisses it.
     */
    AlertHelper dialogs;

    private ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;
    View leftDrawer;
    View rightDrawer;
    RoboAccordionView rightDrawerAccordion;

    /**
     * The renderer and the ClusterManager are created together in onCreate, and the manager
     * becomes the map's marker click listener, dispatching taps to the cluster and item listeners
     * set there.
     */
    private BusClusterRenderer clusterRenderer;
    ClusterManager<StopClusterItem> clusterManager;

    RouteMapController routeOverlay;
    /**
     * The stop the user picked, either by tapping its marker or through the cluster dialog; a tap
     * on empty map hides its marker and clears it, and refreshMarkers reads it.
     */
    StopClusterItem selectedItem;
    /**
     * While this is non-null, refreshMarkers leaves the selected item's info window alone; a tap
     * on empty map sets it back to null.
     */
    BusMarker pendingSelection;
    /**
     * Keeps the last tapped cluster so the dialog's click callback can index into its items after
     * onClusterClick has returned; each cluster tap overwrites it.
     */
    Cluster<StopClusterItem> selectedCluster;

    StopPanel slidingPanel;

    /**
     * Stop and route ids taken from intent extras, with -1 meaning none; they are forwarded to
     * SplashActivity when the agency has to be loaded first.
     */
    int stopId = -1;
    int routeId = -1;

    GoogleMap map;
    AgencyCache agencyCache;
    AgencyManager agency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is created before the agency check, so it exists on both paths of onCreate,
        // including the one that finishes at once.
        dialogs = new AlertHelper(createThemedContext());

        // Extras are read first so that the ids can be forwarded if the activity redirects to the
        // splash screen.
        readIntentExtras(getIntent());

        final Agency loadedAgency = AppUtils.getAgency();

        // Without a loaded agency the activity hands off to SplashActivity, adding the ids only
        // when a stop was requested, and finishes with no transition animation; none of the views,
        // the map or the route overlay are set up on this path.
        if(loadedAgency == null){
            Intent intent = new Intent(this, SplashActivity.class);

            if(stopId != -1){
                intent.putExtra("stopID", stopId);
                intent.putExtra("routeID", routeId);
            }

            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }else{
            int theme = AppUtils.getTheme();
            agency = new AgencyManager(loadedAgency);

            // setTheme runs before setContentView so the layout is inflated with the agency's
            // theme.
            setTheme(theme);
            setContentView(R.layout.map_activity);

            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            leftDrawer = findViewById(R.id.left_drawer);
            rightDrawer = findViewById(R.id.right_drawer);

            rightDrawerAccordion = (RoboAccordionView) findViewById(R.id.right_drawer_accordion);

            SlidingUpPanelLayout panelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

            slidingPanel = new StopPanel(panelLayout, dialogs);

            // The panel starts hidden and not draggable; it is hidden again whenever a drawer
            // opens or the empty map is tapped.
            slidingPanel.setTouchEnabled(false);
            slidingPanel.hidePanel();

            // The drawer icon comes from a theme attribute, with the light icon as the fallback
            // value.
            final int drawerIcon = resolveThemeAttr(R.attr.ic_navigation_drawer_main, R.drawable.ic_navigation_drawer_light);
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, drawerIcon,
                    R.string.drawer_open,
                    R.string.drawer_close){
                /** Called when a drawer has closed. */
                @Override public void onDrawerClosed(View view) {
                    Log.d("busapp", "drawer closed!");
                }

                /** Called when a drawer has opened. */
                @Override public void onDrawerOpened(View view) {
                    Log.d("busapp", "drawer opened!");
                    // A drawer opening closes the stop panel, and the screen view sent depends on
                    // which drawer opened: the left one counts as the route selector, the right
                    // one as the stops list.
                    slidingPanel.hidePanel();

                    switch(view.getId()){
                        case R.id.left_drawer:
                            AnalyticsHelper.sendScreenView(MapActivity.this, Screen.ROUTE_SELECTOR);
                            break;
                        case R.id.right_drawer:
                            AnalyticsHelper.sendScreenView(MapActivity.this, Screen.STOPS);
                            break;
                    }
                }
            };

            // Registering the toggle as the drawer listener makes it receive the open and close
            // callbacks above and keep the drawer icon in step with the drawer state.
            drawerLayout.setDrawerListener(drawerToggle);

            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                // The v4 toggle sets its icon only on the framework action bar, which AppCompat
                // leaves null, so the support bar gets it here.
                actionBar.setHomeAsUpIndicator(drawerIcon);
                actionBar.setTitle(loadedAgency.getName());
                actionBar.setBackgroundDrawable(new ColorDrawable(loadedAgency.getPrimaryColor()));

                // The split action bar background is set on the framework ActionBar, which exists
                // only from HONEYCOMB on and may still be null under AppCompat, hence both checks.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                    android.app.ActionBar splitBar = getActionBar();

                    if(splitBar != null){
                        splitBar.setSplitBackgroundDrawable(new ColorDrawable(loadedAgency.getSecondaryColor()));
                    }
                }
            }

            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Cache keyed by the agency id; showSchedule downloads schedule images through it.
            agencyCache = new AgencyCache(this, loadedAgency.getId());

            final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            // getMap can return null when the map is not available; the activity then finishes in
            // the last else of onCreate.
            map = mapFragment.getMap();

            if (map != null) {
                clusterManager = new ClusterManager<>(this, map);
                clusterRenderer = new BusClusterRenderer(this, map, clusterManager);
                clusterManager.setRenderer(clusterRenderer);

                clusterManager.setAlgorithm(new StopClusterAlgorithm<StopClusterItem>());

                // Marker taps go through the cluster manager, which hands them to the cluster
                // click or cluster item click listener set below.
                map.setOnMarkerClickListener(clusterManager);
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        routeOverlay.onStopMarkerSelected(marker);
                    }
                });

                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener(){
                    public void onCameraChange(CameraPosition cameraPosition) {
                        // Passing the camera change on lets the cluster manager re-cluster for the
                        // new zoom; the selected stop's info window is then refreshed.
                        clusterManager.onCameraChange(cameraPosition);
                        Log.d("busapp", "camera changed!");
                        refreshMarkers();
                    }
                });

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        // A tap on empty map clears the whole selection: the chosen marker is
                        // hidden, the panel closes and any pending selection is dropped.
                        if(selectedItem != null){
                            selectedItem.hideMarker();
                            selectedItem = null;
                        }

                        slidingPanel.hidePanel();

                        pendingSelection = null;
                    }
                });
                
                // A cluster tap opens a list of its stops. In multi-route mode each label starts
                // with the long name of the stop's route, so stops of different routes can be told
                // apart.
                clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<StopClusterItem>(){
                    @Override
                    public boolean onClusterClick(Cluster<StopClusterItem> cluster) {
                        selectedCluster = cluster;

                        List<String> listItems = new ArrayList<String>();

                        for (StopClusterItem item : cluster.getItems()) {
                            if(routeOverlay.multiRouteMode){
                                listItems.add(AppUtils.getAgency().getRoute(item.getStop().routeId).getLongName() + " " + item.getMarkerTitle());
                            }else {
                                listItems.add(item.getMarkerTitle());
                            }
                        }

                        CharSequence[] items = new CharSequence[listItems.size()];
                        items = listItems.toArray(items);

                        AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
                        builder.setTitle("Select Stop");

                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("busapp", "position: " + which);

                                // The tapped position is mapped back to a stop by index, which
                                // relies on getItems() giving the same order here as when the
                                // labels were built.
                                ArrayList<StopClusterItem> stopItemList = new ArrayList<StopClusterItem>(selectedCluster.getItems());

                                StopClusterItem item = stopItemList.get(which);
                                selectedItem = item;

                                routeOverlay.focusStopMarker(item);
                                // notify stop changed?
                                agency.notifyStopChanged(item.getStop());

                                // The marker is made visible after focusing, so the chosen stop
                                // shows on the map even though it was drawn inside a cluster.
                                selectedItem.getMarker().setVisible(true);
                            }
                        }).show();

                        // Returning false lets the map's default marker-click handling run as
                        // well.
                        return false;
                    }
                });

                clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<StopClusterItem>(){

                    @Override
                    public boolean onClusterItemClick(StopClusterItem item) {
                        // The item is recorded as the selection and the agency manager is told
                        // about its stop; returning false again leaves the default marker handling
                        // to the map.
                        return selectItem(item);
                    }

                    public boolean selectItem(StopClusterItem item) {
                        selectedItem = item;
                        // notify stop changed?
                        agency.notifyStopChanged(item.getStop());
                        return false;
                    }
                });

                clusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<StopClusterItem>(){
                    @Override
                    public void onClusterItemInfoWindowClick(StopClusterItem item) {
                        showInfoWindow(item);
                    }

                    public void showInfoWindow(StopClusterItem item) {
                        // A tap on a single stop's info window hands its marker to the overlay,
                        // the same call the map-level info window listener makes.
                        routeOverlay.onStopMarkerSelected(item.getMarker());
                    }
                });

                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // Zoom buttons, rotation and tilt are turned off, while the my-location layer is
                // turned on.
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setRotateGesturesEnabled(false);
                map.getUiSettings().setTiltGesturesEnabled(false);
                map.setMyLocationEnabled(true);

                // The first view is centred on the agency's centre point at zoom 13.5.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(loadedAgency.getCenter(), 13.5f));

                routeOverlay = new RouteMapController(this);

                ViewTreeObserver observer = mapFragment.getView().getViewTreeObserver();

                // If the map view has no tree observer, the activity cannot wait for layout and
                // finishes.
                if(observer == null){
                    finish();
                }else{
                    // Routes are drawn only when the agency is available; otherwise its
                    // unavailable message is shown and no routes are drawn.
                    if(loadedAgency.isAvailable(this)){
                        showDeprecationNotice();

                        // showRoutes waits until the map view has finished its first layout, and
                        // the listener removes itself so the routes are drawn once. The removal
                        // call depends on the API level because removeOnGlobalLayoutListener
                        // exists only from JELLY_BEAN on, and removeGlobalOnLayoutListener is used
                        // before that.
                        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void onGlobalLayout() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    mapFragment.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    mapFragment.getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }

                                routeOverlay.showRoutes(loadedAgency);
                            }
                        });
                    }else{
                        dialogs.showMessage(this, loadedAgency.getUnavailableMessage(this));
                    }
                }
            }else{
                finish();
            }
        }
    }

    /**
     * Called on every camera change. It redraws the selected item's info window so it stays
     * current after re-clustering, and does nothing when there is no selection or a selection is
     * pending.
     */
    public void refreshMarkers(){
        if(selectedItem != null){
            if(pendingSelection == null){
                selectedItem.refreshInfoWindow();
            }
        }
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater();
	}

    @Override
    public void onStart(){
        super.onStart();
        // The map screen view is reported each time the activity becomes visible, not only on
        // creation.
        AnalyticsHelper.sendScreenView(this, Screen.MAP);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The overlay's resume and pause follow the activity's; onPause also dismisses the
        // helper's dialogs so that none stays on screen.
        routeOverlay.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        routeOverlay.onPause();
        dialogs.dismiss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the stop and route ids are updated here; this method does not move the map or
        // change the overlay.
        readIntentExtras(intent);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        // The menu is built only when the agency manager exists, and each link item is hidden when
        // its value is the empty string. Fares show when either the fares JSON or the fare text is
        // longer than 5 characters, so a JSON of "[]" (2 characters) with no text keeps the item
        // hidden.
        if(agency != null && menu != null && getMenuInflater() != null){
            getMenuInflater().inflate(R.menu.main, menu);
            menu.findItem(R.id.action_news).setVisible(!agency.getNewsUser().equals(""));
            menu.findItem(R.id.action_website).setVisible(!agency.getAgencyUrl().equals(""));
            menu.findItem(R.id.action_faq).setVisible(!agency.getFaqUrl().equals(""));
            menu.findItem(R.id.action_riding).setVisible(!agency.getRidingUrl().equals(""));
            menu.findItem(R.id.action_code).setVisible(!agency.getCodeUrl().equals(""));
            menu.findItem(R.id.action_fares).setVisible(agency.getFaresJson().length() > 5 || agency.getFareText().length() > 5);

            menu.findItem(R.id.action_settings);

            result = true;

            // Every menu creation calls showWelcomeTour, which starts the tour only while the
            // firstRun flag is still true.
            showWelcomeTour();
        }else{
            // Without an agency manager this does the same hand-off to SplashActivity as onCreate
            // and returns false, so no menu is shown.
            Intent intent = new Intent(this, SplashActivity.class);

            if(stopId != -1){
                intent.putExtra("stopID", stopId);
                intent.putExtra("routeID", routeId);
            }

            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();

            result = false;
        }

        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState){
        super.onPostCreate(savedInstanceState);
        // Syncing after state restore makes the toggle's indicator match whether the drawer is
        // open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The toggle handles the home button by opening or closing the left drawer; closing the
        // right drawer afterwards keeps only one drawer open. In this case the result stays true.
        if (drawerToggle.onOptionsItemSelected(item)) {
            closeOtherDrawer(true);
        } else {
            if (item.getItemId() == R.id.action_schedule) {
                showSchedule();
            } else if (item.getItemId() == R.id.action_news) {
                Intent intent = new Intent(this, NewsActivity.class);
                intent.putExtra("user", agency.getNewsUser());
                intent.putExtra("primaryColor", agency.agency.getPrimaryColor());

                startActivity(intent);
            } else if (item.getItemId() == R.id.action_fares) {
                Intent intent = new Intent(this, FaresActivity.class);

                intent.putExtra("faresJson", agency.getFaresJson());
                intent.putExtra("fareText", agency.getFareText());
                intent.putExtra("primaryColor", agency.agency.getPrimaryColor());

                startActivity(intent);
            } else if (item.getItemId() == R.id.action_about) {
                dialogs.showAbout();
            } else if (item.getItemId() == R.id.action_settings) {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
            } else if (item.getItemId() == R.id.action_faq) {
                Intent intent = new Intent(this, ScheduleActivity.class);

                intent.putExtra("url", agency.getFaqUrl());
                intent.putExtra("primaryColor", agency.agency.getPrimaryColor());

                startActivity(intent);
            } else if (item.getItemId() == R.id.action_riding) {
                Intent intent = new Intent(this, ScheduleActivity.class);

                intent.putExtra("url", agency.getRidingUrl());
                intent.putExtra("primaryColor", agency.agency.getPrimaryColor());

                startActivity(intent);
            } else if (item.getItemId() == R.id.action_code) {
                Intent intent = new Intent(this, ScheduleActivity.class);

                intent.putExtra("url", agency.getCodeUrl());
                intent.putExtra("primaryColor", agency.agency.getPrimaryColor());

                startActivity(intent);
            } else if (item.getItemId() == R.id.action_website) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(agency.getAgencyUrl())));
            } else if (item.getItemId() == R.id.action_feedback) {
                dialogs.showFeedback(agency);
            } else if (item.getItemId() == R.id.action_tutorial) {
                // The tutorial item restarts the tour by setting firstRun back to true and calling
                // showWelcomeTour, which reads the flag again. If the flag is already true,
                // nothing happens here and the tour waits for the next menu creation.
                boolean firstRun = preferences.getBoolean("firstRun", true);

                if (!firstRun) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("firstRun", true);
                    editor.commit();

                    showWelcomeTour();
                }
            } else if (item.getItemId() == R.id.action_right_drawer) {
                // This item toggles the right drawer; opening it through selectDrawer also closes
                // the left one.
                if (drawerLayout.isDrawerOpen(rightDrawer)) {
                    drawerLayout.closeDrawer(rightDrawer);
                } else {
                    selectDrawer(false);
                }
            }

            // Every item other than the toggle's returns the superclass result, whether or not a
            // branch above handled it.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * With no selected route this does nothing. A route without a schedule URL opens the schedule
     * table, but only when the agency is active. Otherwise the file name's ending picks the
     * viewer: "Route4.PNG" lowercases to "route4.png" and is downloaded as an image, while
     * "times.html" opens as a web page in ScheduleActivity.
     */
    private void showSchedule(){
        final Route selectedRoute = routeOverlay.selectedRoute;

        if(selectedRoute != null){
            final URL scheduleUrl = selectedRoute.getScheduleUrl();

            if(scheduleUrl == null){
                if(agency.isAgencyActive()){
                    showScheduleTable();
                }
            }else{
                String fileName = NetUtils.getFileName(scheduleUrl);
                DocumentType type;

                if(fileName.toLowerCase().endsWith("svg") ||
                        fileName.toLowerCase().endsWith("png") ||
                        fileName.toLowerCase().endsWith("jpg")){
                    type = DocumentType.IMAGE;
                }else{
                    type = DocumentType.WEB_PAGE;
                }

                if(type == DocumentType.WEB_PAGE){
                    Intent browserIntent = new Intent(this, ScheduleActivity.class);
                    browserIntent.putExtra("url", scheduleUrl.toString());
                    browserIntent.putExtra("primaryColor", agency.agency.getPrimaryColor());

                    if(agency.isAgencyActive()){
                        // The useScheduleTable extra is added, as 1, only when the agency is
                        // active.
                        browserIntent.putExtra("useScheduleTable", 1);
                    }

                    browserIntent.putExtra("route", selectedRoute.getRouteId());

                    startActivity(browserIntent);
                }else{
                    // Image schedules are fetched through the agency cache on a background thread
                    // while a progress dialog shows. An IOException leaves the file null, which
                    // ends in an alert naming the route; otherwise ScheduleActivity opens the
                    // local file's URI.
                    final ProgressDialog progressDialog = dialogs.createProgressDialog();

                    // Images are downloaded to a cached file before being shown
                    AsyncTaskHelper.executeCompat(new AsyncTask<Void, Void, File>(){
                        @Override
                        protected File doInBackground(Void... params) {
                            File file = null;

                            try{
                                file = agencyCache.getCachedFile(scheduleUrl);
                            }catch(IOException ex){

                            }

                            return file;
                        }

                        @Override
                        protected void onPostExecute(File result) {
                            progressDialog.dismiss();

                            if(result != null){
                                Intent intent = new Intent(MapActivity.this, ScheduleActivity.class);

                                intent.putExtra("url", result.toURI().toString());
                                intent.putExtra("primaryColor", agency.agency.getPrimaryColor());

                                if(agency.isAgencyActive()){
                                    intent.putExtra("useScheduleTable", 1);
                                }

                                intent.putExtra("route", selectedRoute.getRouteId());

                                startActivity(intent);
                            }else{
                                dialogs.showAlert("Schedule Unavailable", "The schedule for " + selectedRoute.getLongName() + " was unable to be loaded. Please check your internet connection.");
                            }
                        }
                    }, new Void[0]);
                }
            }
        }
    }

    private void showScheduleTable(){
        final Route selectedRoute = routeOverlay.selectedRoute;

        if(selectedRoute != null){
            // ETAs are refreshed before the table screen opens.
            agency.refreshEtas();

            Intent intent = new Intent(this, ScheduleTableActivity.class);
            intent.putExtra("route", selectedRoute.getRouteId());
            intent.putExtra("primaryColor", agency.agency.getPrimaryColor());

            startActivity(intent);
        }
    }

    /**
     * Missing keys fall back to -1, while an intent with no extras at all keeps the earlier
     * values.
     */
    private void readIntentExtras(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras != null) {
            stopId = extras.getInt("stopID", -1);
            routeId = extras.getInt("routeID", -1);
        }
    }

    /**
     * Reads the attribute from the AppTheme style rather than the current theme. default_value is
     * returned only when the theme or the array is null; once the array exists, the id read from
     * it is used, which is 0 when the attribute is not set. The array is recycled after the read.
     */
    private int resolveThemeAttr(int resourceId, int default_value) {
        int result = default_value;
        Resources.Theme theme = getTheme();

        if(theme != null){
            TypedArray array = theme.obtainStyledAttributes(R.style.AppTheme, new int[]{resourceId});

            if (array != null) {
                result = array.getResourceId(0, 0);
                array.recycle();
            }
        }

        return result;
    }

    final Context createThemedContext() {
        // The wrapper applies the AlertDialog style, so dialogs built by AlertHelper use that
        // style.
        return new ContextThemeWrapper(this, R.style.AlertDialog);
    }

    /**
     * left true opens the left drawer and closes the right; false does the reverse, so at most one
     * drawer stays open.
     */
    private void selectDrawer(boolean left){
        if(left){
            drawerLayout.openDrawer(leftDrawer);
        }else{
            drawerLayout.openDrawer(rightDrawer);
        }

        closeOtherDrawer(left);
    }

    final void closeOtherDrawer(boolean left){
        if(left){
            drawerLayout.closeDrawer(rightDrawer);
        }else{
            drawerLayout.closeDrawer(leftDrawer);
        }
    }

    /**
     * Runs only from HONEYCOMB on. The firstRun flag is read on a background thread, and the tour
     * starts on the main thread in onPostExecute. The steps are, in order: title, map, stops, the
     * home button with the left drawer opened, the right-drawer action with that drawer opened,
     * the schedule action with the right drawer closed again, and the about menu.
     */
    private void showWelcomeTour() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AsyncTaskHelper.executeCompat(new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return preferences.getBoolean("firstRun", true);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result) {
                        Runnable openRightDrawer = new Runnable() {
                            @Override
                            public void run() {
                                selectDrawer(false);
                            }
                        };

                        Runnable openLeftDrawer = new Runnable() {
                            @Override
                            public void run() {
                                selectDrawer(true);
                            }
                        };

                        Runnable closeRightDrawer = new Runnable() {
                            @Override
                            public void run() {
                                closeOtherDrawer(true);
                            }
                        };

                        // The step runnables open or close drawers so the part a step describes is
                        // visible when that step is reached.
                        new TourBuilder(MapActivity.this)
                                .addStep(new ActivityTypeProvider(MapActivity.this, TargetType.TITLE), R.string.welcome_home_title, R.string.welcome_home_description)
                                .addStep(new ViewPointProvider(R.id.map, MapActivity.this), R.string.welcome_map_title, R.string.welcome_map_description)
                                .addStep(new ViewPointProvider(R.id.map, MapActivity.this), R.string.welcome_stops_title, R.string.welcome_stops_description)
                                .addStep(new ActivityTypeProvider(MapActivity.this, TargetType.HOME), R.string.welcome_route_title, R.string.welcome_route_description, openLeftDrawer)
                                .addStep(new ActivityIdProvider(MapActivity.this, R.id.action_right_drawer), R.string.welcome_notifications_stops_title, R.string.welcome_notifications_stops_description, openRightDrawer)
                                .addStep(new ActivityIdProvider(MapActivity.this, R.id.action_schedule), R.string.welcome_schedule_title, R.string.welcome_schedule_description, closeRightDrawer)
                                .addStep(new ViewPointProvider(R.id.action_about_menu, MapActivity.this), R.string.welcome_about_menu_title, R.string.welcome_about_menu_description)
                                .onFinish(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clearing firstRun when the tour finishes stops later
                                        // menu creations from starting it again, until the
                                        // tutorial item sets the flag back to true.
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putBoolean("firstRun", false);
                                        editor.commit();
                                    }
                                }, true)
                                .start();
                    }
                }
            }, new Void[0]);
        }
    }

    /**
     * Runs only below HONEYCOMB, the opposite gate to the tour, so a device gets either the tour
     * or this notice. The flag is read in the background, and the notice is shown while the flag
     * is still false.
     */
    private void showDeprecationNotice(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AsyncTaskHelper.executeCompat(new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return preferences.getBoolean("deprecationMessageDisplayed", false);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (!result) {
                        dialogs.showDeprecationNotice(preferences);
                    }
                }
            }, new Void[0]);
        }
    }
}
