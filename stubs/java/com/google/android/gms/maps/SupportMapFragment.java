// Stand-in for Google Play services (maps), written for this project.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A fragment whose view is a plain frame; its map is there once the view exists. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare frame, where the real fragment creates a MapView that draws the map.
        return new FrameLayout(inflater.getContext());
    }

    public GoogleMap getMap() {
        return getView() == null ? null : map;
    }
}
