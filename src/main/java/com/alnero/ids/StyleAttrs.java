/*
 * Holds fixed integer handles for style attributes as compile-time constants: one default-style
 * handle and the sv_ prefixed ones. Callers can look them up by name instead of by number.
 */
package com.alnero.ids;

public final class StyleAttrs
{

	public static final int showcaseViewStyle = 2130772061;
	public static final int sv_backgroundColor = 2130772088;
	public static final int sv_buttonBackgroundColor = 2130772091;
	public static final int sv_buttonForegroundColor = 2130772092;
	public static final int sv_buttonText = 2130772093;
	public static final int sv_detailTextAppearance = 2130772094;
	public static final int sv_detailTextColor = 2130772089;
	public static final int sv_showcaseColor = 2130772096;
	public static final int sv_titleTextAppearance = 2130772095;
	public static final int sv_titleTextColor = 2130772090;
	
}
