/*
 * Binds each FareItem in a list to a row layout with a top and a bottom text view, hiding either
 * view when its text is too short to show. The adapter keeps its own reference to the list passed
 * to the constructor and reads items from it by position, so that list and the one held by
 * ArrayAdapter must stay the same object.
 */
package com.rensatix.android.first_etz;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rensatix.android.first_etz.model.FareItem;

import java.util.ArrayList;

class FareAdapter extends ArrayAdapter<FareItem> {
    final FaresActivity activity;
	private ArrayList<FareItem> items;

	public FareAdapter(FaresActivity activity, Context context, int textViewResourceId, ArrayList objects) {
		super(context, textViewResourceId, objects);
        this.activity = activity;
		// The same list is handed to the superclass, so getView and the ArrayAdapter count read
		// the same items.
		this.items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A null convertView means no recycled row is available, so a new row is inflated;
		// otherwise the old row is reused and every field below must be reset.
		if (v == null) {
			LayoutInflater vi =
			(LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.row, null);
		}
		FareItem o = items.get(position);
		if (o != null) {
			TextView tt = (TextView) v.findViewById(R.id.toptext);
			TextView bt = (TextView) v.findViewById(R.id.bottomtext);
			if (tt != null) {
				// Text of length 0 or 1 counts as empty and collapses the view.
				if (o.getTopText().length() > 1) {
					tt.setText(o.getTopText());
					// A recycled row may have been hidden for short text: show it at its own height.
					tt.setVisibility(View.VISIBLE);
					tt.setMinHeight(0);
					tt.setMaxHeight(Integer.MAX_VALUE);
				} else {
					tt.setVisibility(View.GONE);
					// setHeight fixes both minimum and maximum height, which is why the visible
					// branch resets both limits.
					tt.setHeight(0);
				}
			}
			if (bt != null) {
				if (o.getBottomText().length() > 1) {
					bt.setText(o.getBottomText());
					bt.setVisibility(View.VISIBLE);
					bt.setMinHeight(0);
					bt.setMaxHeight(Integer.MAX_VALUE);
				} else {
					bt.setVisibility(View.GONE);
					bt.setHeight(0);
				}
			}
		}
		return v;
	}
}
