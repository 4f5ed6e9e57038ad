/*
 * Shows fare information as an accordion, with one section per fare object from the faresJson
 * extra plus an optional More Info section built from fareText. The activity is both the
 * accordion's adapter and its listener. The accordion calls getSectionCount, getHeaderView and
 * getContentView, which all read the fares array and fareText set in onCreate. An optional
 * primaryColor extra picks a light or dark theme, the header background and a contrasting header
 * text color.
 */
package com.rensatix.android.first_etz;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatix.android.first_etz.model.FareItem;
import com.rensatix.android.first_etz.roboaccordion.AccordionAdapter;
import com.rensatix.android.first_etz.roboaccordion.AccordionListener;
import com.rensatix.android.first_etz.roboaccordion.RoboAccordionView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FaresActivity extends Activity implements AccordionAdapter, AccordionListener
{
    /**
     * Header background and text colors. Both stay 0, which is transparent in Android's ARGB ints,
     * when no primaryColor extra is given.
     */
    int primaryColor;
    int textColor;
    /**
     * Parsed from the faresJson extra. Each element is an object whose title, description and fare
     * array feed one accordion section.
     */
    private JSONArray fares;
    /**
     * Body of the trailing More Info section, which is counted only when this text is at least 5
     * characters long.
     */
    private String fareText;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to show, so the activity closes before any layout is
        // set.
        if (extras == null)
            finish();
        else
        {
            fareText = extras.getString("fareText");
            fares = null;
        
            try
            {
                // A parse failure is only logged, leaving fares null.
                fares = new JSONArray(extras.getString("faresJson"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        
            primaryColor = 0;
            if (extras.containsKey("primaryColor"))
            {
                primaryColor = extras.getInt("primaryColor");
                
                // setTheme has to come before setContentView below for the layout to use it.
                // Header text is black on a light color and white on a dark one.
                if (AppUtils.isLightColor(primaryColor))
                {
                    setTheme(R.style.ScheduleLight);
                    textColor = getResources().getColor(R.color.black);
                }
                else
                {
                    setTheme(R.style.ScheduleDark);
                    textColor = getResources().getColor(R.color.white);
                }
            }
            
            setContentView(R.layout.activity_fares);
    
            RoboAccordionView accordion = (RoboAccordionView) findViewById(R.id.accordion);
    
            accordion.setAccordionAdapter(this);
            accordion.setListener(this);
            accordion.setAnimDuration(300);
        }
    }
    
    
    /**
     * For example, 3 fares and a 12-character fareText give 4 sections, while a 4-character
     * fareText gives 3.
     */
    @Override
    public int getSectionCount()
    {
        // an extra "More Info" section is shown when there is enough fare text
        if (fareText != null && fareText.length() >= 5)
            return fares.length() + 1;
        else
            return fares.length();
    }
    
    /**
     * Sections below fares.length() take the title field of that fare. The one index past the end
     * is the More Info section counted in getSectionCount.
     */
    @Override
    public View getHeaderView(int section)
    {
        View header = LayoutInflater.from(this).inflate(R.layout.accordion_header, null);
        TextView headerText = (TextView) header.findViewById(R.id.header_text);

        // The size is in density-independent pixels, so it scales with screen density.
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        header.setBackgroundColor(primaryColor);
        
        if (section < fares.length())
        {
            try
            {
                headerText.setText(fares.getJSONObject(section).getString("title"));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
            headerText.setText("More Info");
            
        headerText.setTextColor(textColor);
    
        return header;
    }
    
    /**
     * Builds the FareItem rows of a section: an optional description row, then one row per entry
     * of that fare's fare array. The trailing section instead gets a single row of fareText.
     */
    @Override
    public View getContentView(int whichSection)
    {
        ListView fareList = new ListView(this);
        ArrayList<FareItem> fareItems = new ArrayList<FareItem>();
        
        if (whichSection < fares.length())
        {
            try
            {
                // first see if there's a description
                String description = fares.getJSONObject(whichSection).getString("description");
                
                // Only descriptions longer than 5 characters get a row. This is one character
                // stricter than the check on fareText in getSectionCount.
                if (description != null && description.length() > 5)
                {
                    FareItem item = new FareItem();
                    // The empty title makes the row show only its description.
                    item.setTitle("");
                    // have to manually add line breaks
                    item.setDescription(description.replace("\\n", System.getProperty("line.separator")));
                    fareItems.add(item);
                }
            
                JSONArray fareDetails = fares.getJSONObject(whichSection).getJSONArray("fare");
            
                for (int i = 0; i < fareDetails.length(); i++)
                {
                    FareItem fareItem = new FareItem();
                    String title = fareDetails.getJSONObject(i).getString("title");
                    double price = fareDetails.getJSONObject(i).getDouble("price");
                    // A price of exactly 0 is labeled Free. Any other price uses the device
                    // locale's currency format, so 2.5 under a US locale turns "Adult" into "Adult
                    // ($2.50)".
                    if (price == 0)
                    {
                        title += " (Free)";
                    }
                    else
                    {
                        NumberFormat format = NumberFormat.getCurrencyInstance();
                        title += " (" + format.format(price) + ")";
                    }
                    fareItem.setTitle(title);
                    fareItem.setDescription(fareDetails.getJSONObject(i).getString("description"));
                    
                    fareItems.add(fareItem);
                }
            }
            catch (JSONException e)
            {
                // A JSON error stops filling the section, but rows added before it still appear.
                e.printStackTrace();
            }
        }
        else
        {
            FareItem fareItem = new FareItem();
            fareItem.setTitle("");
            // As with fare descriptions, each two-character sequence of backslash and n in the
            // text becomes the platform line separator.
            fareItem.setDescription(fareText.replace("\\n", System.getProperty("line.separator")));
            fareItems.add(fareItem);
        }
        
        fareList.setAdapter(new FareAdapter(this, this, R.layout.row, fareItems));
        
        return fareList;
    }
    
    @Override
    public void onAccordionStateWillChange(int oldState, int newState)
    {
        // Both listener callbacks only log the old and new accordion states.
        Log.i("DemoActivity", String.format("onAccordionStateWillChange:%d,%d", oldState, newState));
    }
    
    @Override
    public void onAccordionStateChanged(int oldState, int newState)
    {
        Log.i("DemoActivity", String.format("onAccordionStateChanged:%d,%d", oldState, newState));
    }
}
