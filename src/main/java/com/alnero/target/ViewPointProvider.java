/*
 * Gives the center of a view in window coordinates: its top-left window position plus half its
 * width and half its height.
 */
package com.alnero.target;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

public class ViewPointProvider implements PointProvider
{
	private final View view;
	
	public ViewPointProvider(final View view)
	{
		this.view = view;
	}
	
	public ViewPointProvider(final int viewId, final Activity activity)
	{
		this.view = activity.findViewById(viewId);
	}

	@Override
	public Point getPoint()
	{
		int[] loc = new int[2];
		view.getLocationInWindow(loc);
		// Integer division rounds down, so a 101-pixel-wide view at window x 20 gives 20 + 50 =
		// 70.
		final int x = loc[0] + view.getWidth() / 2;
		final int y = loc[1] + view.getHeight() / 2;
		return new Point(x, y);
	}

}
