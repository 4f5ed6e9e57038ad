/*
 * Drives a SlidingUpPanelLayout that shows one stop at a time. bindStop keeps the stop, fills the
 * name and ETA views, and expands the panel. refreshEta refills the two ETA lines later from the
 * same stop. The save button saves whatever stop is bound at the moment it is tapped.
 * getNextBusView and getSecondBusView hand the ETA views to callers.
 */
package com.rensatix.android.first_etz;

import android.view.View;
import android.widget.TextView;

import com.rensatix.android.first_etz.route.Stop;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

/**
 * The panel that slides up over the map with the selected stop: its name, its next two
 * arrivals (tapping one offers a notification) and a button that saves the stop. Its views come
 * from layout stop_panel, the panel child of the sliding layout.
 */
public class StopPanel {
    private final SlidingUpPanelLayout layout;
    private final TextView nameView;
    private final TextView nextBusView;
    private final TextView secondBusView;
    private Stop stop;

    /**
     * Looks up the child views once. The layout must contain all four stop_panel views; if the
     * save view is missing, the setOnClickListener call throws.
     */
    public StopPanel(SlidingUpPanelLayout layout, AlertHelper dialogs) {
        this.layout = layout;
        nameView = (TextView) layout.findViewById(R.id.stop_panel_name);
        nextBusView = (TextView) layout.findViewById(R.id.stop_panel_next_bus);
        secondBusView = (TextView) layout.findViewById(R.id.stop_panel_second_bus);

        layout.findViewById(R.id.stop_panel_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first bindStop, stop is null and a tap does nothing.
                if (stop != null) {
                    SavedStopStore.saveStop(stop);
                }
            }
        });
    }

    public void setTouchEnabled(boolean enabled) {
        layout.setTouchEnabled(enabled);
    }

    public void hidePanel() {
        layout.setPanelState(PanelState.HIDDEN);
    }

    public void expandPanel() {
        layout.setPanelState(PanelState.EXPANDED);
    }

    /**
     * Shows the stop in the panel and opens the panel, since every stop selection (a marker, the
     * "Select Stop" list, the saved and nearby lists) ends here.
     */
    public void bindStop(Stop stop) {
        this.stop = stop;
        nameView.setText(stop.getStopName());
        refreshEta();
        expandPanel();
    }

    /**
     * Shows the bound stop's current arrival times; the stop updates them when its ETAs load.
     */
    public void refreshEta() {
        // If no stop has been bound yet, both lines keep their current text.
        if (stop != null) {
            nextBusView.setText("Next bus: " + stop.getEtaText(true));
            secondBusView.setText("Following bus: " + stop.getEtaText(false));
        }
    }

    public View getNextBusView() {
        return nextBusView;
    }

    public View getSecondBusView() {
        return secondBusView;
    }
}
