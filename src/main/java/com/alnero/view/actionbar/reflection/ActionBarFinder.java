/*
 * Finds the action bar in an activity's decor view by its AppCompat id, and the bar's navigation
 * button among its direct children. Instances come only from forActivity, and each getter searches
 * again on every call.
 */
package com.alnero.view.actionbar.reflection;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;

/**
 * Finds the AppCompat action bar (a Toolbar with the id action_bar) in an activity's decor view.
 */
public class ActionBarFinder
{

	private final Activity activity;
	
	private ActionBarFinder(final Activity activity)
	{
		this.activity = activity;
	}
	
	public static ActionBarFinder forActivity(final Activity activity)
	{
		return new ActionBarFinder(activity);
	}
	
	/**
	 * The action bar view, or null when the activity shows none.
	 */
	public ViewParent getActionBarView()
	{
		final View decor = activity.getWindow().getDecorView();
		// findViewById gives null when no view has that id, and the cast passes that null through.
		return (ViewParent) decor.findViewById(android.support.v7.appcompat.R.id.action_bar);
	}
	
	/**
	 * The toolbar's navigation (home) button: the image button among its own children.
	 */
	public View getHomeButton()
	{
		final ViewGroup bar = (ViewGroup) getActionBarView();
		
		for (int i = 0; i < bar.getChildCount(); i++)
		{
			if (bar.getChildAt(i) instanceof ImageButton)
			{
				return bar.getChildAt(i);
			}
		}
		
		return null;
	}

}
