/*
 * Shows a schedule web page loaded from the url extra, tinting the theme and the action bar from
 * an optional primaryColor extra. When the useScheduleTable extra is 1, a menu item opens
 * ScheduleTableActivity with this screen's route and color. The up button returns to the declared
 * parent activity. Fields set in onCreate are read later by the menu callbacks and by
 * openScheduleTable.
 */
package com.rensatix.android.first_etz;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ScheduleActivity extends ActionBarActivity
{
    private boolean useScheduleTable;
    private int primaryColor;
    private int route;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        
        // The extras are read before super.onCreate so that a theme can be applied first.
        Bundle extras = getIntent().getExtras();
        
        if (extras == null)
            finish();
        else
        {
            final String url = extras.getString("url");
            
            if (url == null)
                finish();
            else
            {
                useScheduleTable = false;
                // Only an int extra equal to 1 enables the table menu item. An absent extra or any
                // other value leaves the item hidden.
                if (extras.containsKey("useScheduleTable"))
                {
                    if (extras.getInt("useScheduleTable") == 1)
                    {
                        useScheduleTable = true;
                    }
                }
    
                // Bundle.getInt gives 0 when the route extra is absent.
                route = extras.getInt("route");
                
                primaryColor = 0;
                boolean useColor = false;
                
                if (extras.containsKey("primaryColor"))
                {
                    useColor = true;
                    
                    primaryColor = extras.getInt("primaryColor");
                    
                    if (AppUtils.isLightColor(primaryColor))
                        setTheme(R.style.ScheduleLight);
                    else
                        setTheme(R.style.ScheduleDark);
                }
                
                super.onCreate(savedInstanceState);
        
                setContentView(R.layout.activity_schedule);
                
                if (useColor)
                {
        
                    ActionBar bar = getSupportActionBar();
        
                    if (bar != null)
                        bar.setBackgroundDrawable(new ColorDrawable(primaryColor));
                }
                
                WebView website = (WebView) findViewById(R.id.scheduleWebView);
                WebSettings webSettings = website.getSettings();
                webSettings.setBuiltInZoomControls(true);
                
                // Pinch zoom stays on while the on-screen zoom buttons are hidden.
                // setDisplayZoomControls exists only from Honeycomb on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    webSettings.setDisplayZoomControls(false);
                
                // The scale is a percentage, so 100 shows the page at its unscaled size.
                website.setInitialScale(100);
                website.loadUrl(url);
            }
        }
    }
    
    private void openScheduleTable()
    {
        Intent intent = new Intent(this, ScheduleTableActivity.class);
        intent.putExtra("route", route);
        // The color is sent even when none was given, in which case its value is 0.
        intent.putExtra("primaryColor", primaryColor);
        
        startActivity(intent);
    }
    
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        AnalyticsHelper.sendScreenView(this, Screen.SCHEDULE);
    }
    
    @Override
    protected void onDestroy()
    {
        setVisible(false);
        
        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.web_schedule_menu, menu);
        // onCreate has already run by the time the menu is built, so useScheduleTable is set.
        menu.findItem(R.id.action_view_schedule_table).setVisible(useScheduleTable);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_view_schedule_table:
                openScheduleTable();
                return true;
                
            case android.R.id.home:
                // NavUtils navigates to the parent activity declared for this activity in the
                // manifest.
                NavUtils.navigateUpFromSameTask(this);
                
                return true;
                
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
