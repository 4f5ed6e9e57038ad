package com.alnero.view;

/**
 * How a showcase target's point is measured.
 */
public class ShowcaseOptions
{
	/**
	 * 1: relative to the view's parent layout; any other value: relative to the window.
	 */
	public int positionMode;
}
