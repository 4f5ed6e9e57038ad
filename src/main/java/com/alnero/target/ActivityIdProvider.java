/*
 * Finds the on-screen center of an action item by its id. Each getPoint call first locates the
 * activity's action bar view through ActionBarFinder and wraps it in parentHelper. It then asks
 * that wrapper for the item with the stored id and lets ViewPointProvider turn it into a center
 * point.
 */
package com.alnero.target;

import android.app.Activity;
import android.graphics.Point;
import android.view.ViewParent;

import com.alnero.view.actionbar.ActionBarWrapper;
import com.alnero.view.actionbar.reflection.ActionBarFinder;

public class ActivityIdProvider implements PointProvider
{

	private final Activity activity;
	
	private final int viewId;
	
	ActionBarWrapper parentHelper;
	
	public ActivityIdProvider(final Activity activity, final int viewId)
	{
		this.activity = activity;
		this.viewId = viewId;
	}
	
	@Override
	public Point getPoint()
	{
		initParent();
		return new ViewPointProvider(parentHelper.getActionItem(viewId)).getPoint();
	}
	
	protected void initParent()
	{
		final ViewParent parent = ActionBarFinder.forActivity(activity).getActionBarView();
		parentHelper = new ActionBarWrapper(parent);
	}

}
