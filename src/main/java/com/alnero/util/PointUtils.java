/*
 * Computes a view's center point in one of two coordinate spaces, chosen by the options'
 * positionMode.
 */
package com.alnero.util;

import android.graphics.Point;
import android.view.View;

import com.alnero.view.ShowcaseOptions;

public class PointUtils
{

	public static final Point centerOf(final View view, final ShowcaseOptions options)
	{
		final Point point = new Point();
		
		// mode 1: position relative to the parent layout, otherwise relative to the window
		if (options.positionMode == 1)
		{
			// getLeft and getTop are offsets within the parent, so left 10 and width 40 give x =
			// 30.
			point.x = view.getLeft() + (view.getWidth() / 2);
			point.y = view.getTop() + (view.getHeight() / 2);
		}
		else
		{
			// Any mode other than 1 uses the window position, the same way ViewPointProvider does.
			int[] loc = new int[2];
			view.getLocationInWindow(loc);
			point.x = loc[0] + view.getWidth() / 2;
			point.y = loc[1] + view.getHeight() / 2;
		}
		
		return point;
	}
	
}
