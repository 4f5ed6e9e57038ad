/*
 * Finds parts of an action bar by searching the views under a given parent, which must be a
 * ViewGroup (and a Toolbar for getTitleView). Every getter searches afresh on each call and
 * returns null when nothing matches.
 */
package com.alnero.view.actionbar;

import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Finds the parts of an AppCompat action bar (a Toolbar) by walking its views.
 */
public class ActionBarWrapper
{

	private final ViewGroup actionBarView;
	
	public ActionBarWrapper(final ViewParent actionBarView)
	{
		this.actionBarView = (ViewGroup) actionBarView;
	}
	
	/**
	 * An action item's view carries its menu item's id.
	 */
	public View getActionItem(final int id)
	{
		// findViewById searches the whole subtree, the bar included, and gives null when no view
		// there has the id.
		return actionBarView.findViewById(id);
	}
	
	/**
	 * The navigation spinner, shown in list navigation mode.
	 */
	public View getSpinnerView()
	{
		return find(actionBarView, Spinner.class);
	}
	
	/**
	 * The overflow button is the child of the action menu whose layout params mark it so.
	 */
	public View getOverflowView()
	{
		// A missing action menu leaves menu null, which the loop condition stops on, so the result
		// is null.
		final ViewGroup menu = (ViewGroup) find(actionBarView, ActionMenuView.class);
		
		for (int i = 0; menu != null && i < menu.getChildCount(); i++)
		{
			final View child = menu.getChildAt(i);
			
			if (((ActionMenuView.LayoutParams) child.getLayoutParams()).isOverflowButton)
			{
				return child;
			}
		}
		
		return null;
	}
	
	/**
	 * The toolbar's own text view that shows its title (action items are text views too, but
	 * they sit inside the action menu).
	 */
	public View getTitleView()
	{
		final CharSequence title = ((Toolbar) actionBarView).getTitle();
		
		for (int i = 0; i < actionBarView.getChildCount(); i++)
		{
			final View child = actionBarView.getChildAt(i);
			
			// The first direct child whose text equals the current title is returned, compared
			// with TextUtils.equals.
			if (child instanceof TextView && TextUtils.equals(((TextView) child).getText(), title))
			{
				return child;
			}
		}
		
		return null;
	}
	
	/**
	 * Pre-order, depth-first: the view itself is tested first, then each child's subtree in child
	 * order, so the first match in that order wins.
	 */
	private static View find(final View view, final Class<?> type)
	{
		if (type.isInstance(view))
		{
			return view;
		}
		
		if (view instanceof ViewGroup)
		{
			final ViewGroup group = (ViewGroup) view;
			
			for (int i = 0; i < group.getChildCount(); i++)
			{
				final View found = find(group.getChildAt(i), type);
				
				if (found != null)
				{
					return found;
				}
			}
		}
		
		return null;
	}

}
