/*
 * Holds fixed integer handles for drawable resources as compile-time constants, so other code can
 * refer to each one by name.
 */
package com.alnero.ids;

public final class DrawableIds
{
	public static final int cling = 2130837601;
	public static final int cling_bleached = 2130837602;
	public static final int hand = 2130837629;
	public static final int cling_button_bg = 2130837603;
	public static final int btn_cling_normal = 2130837593;
	public static final int btn_cling_pressed = 2130837594;
}
