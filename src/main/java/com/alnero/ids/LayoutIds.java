/*
 * Holds fixed integer handles for two layout resources as named constants.
 */
package com.alnero.ids;

public final class LayoutIds
{
	
	
	public static final int showcase_button = 2130903087;
	public static final int handy = 2130903073;
	
}
