/*
 * Finds the on-screen center of one fixed part of the activity's action bar, chosen by the
 * TargetType given at construction. getPoint first rebuilds both helpers, then picks a view: the
 * home button comes from the finder, and the spinner, overflow and title views come from the
 * wrapper around the action bar view. ViewPointProvider then reduces that view to its center
 * point.
 */
package com.alnero.target;

import android.app.Activity;
import android.graphics.Point;
import android.view.ViewParent;

import com.alnero.view.actionbar.ActionBarWrapper;
import com.alnero.view.actionbar.reflection.ActionBarFinder;

public class ActivityTypeProvider implements PointProvider
{

	private final TargetType type;
	
	private final Activity activity;
	
	ActionBarWrapper parentHelper;
	
	ActionBarFinder activityHelper;
	
	public ActivityTypeProvider(final Activity activity, final TargetType type)
	{
		this.activity = activity;
		this.type = type;
	}
	
	/**
	 * Must run before the switch in getPoint, because every case reads one of the two helper
	 * fields it sets.
	 */
	protected void initHelper()
	{
		activityHelper = ActionBarFinder.forActivity(activity);
		final ViewParent parent = activityHelper.getActionBarView();
		parentHelper = new ActionBarWrapper(parent);
	}
	
	@Override
	public Point getPoint()
	{
		PointProvider provider = null;
		
		initHelper();
		
		switch(type)
		{
		
		case SPINNER:
			provider = new ViewPointProvider(parentHelper.getSpinnerView());
			break;
		
		case HOME:
			provider = new ViewPointProvider(activityHelper.getHomeButton());
			break;
			
			
		case OVERFLOW:
			provider = new ViewPointProvider(parentHelper.getOverflowView());
			break;
		
		case TITLE:
			provider = new ViewPointProvider(parentHelper.getTitleView());
			break;
		
		}
		
		return provider.getPoint();
	}

}
