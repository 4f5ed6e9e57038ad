/*
 * Holds fixed integer handles for style resources as named constants: four text appearance styles,
 * where each of the two has a _Light counterpart, and three view and button styles.
 */
package com.alnero.ids;

public final class StyleIds
{
	
	
	public static final int TextAppearance_ShowcaseView_Detail = 2131558464;
	public static final int TextAppearance_ShowcaseView_Detail_Light = 2131558465;
	public static final int TextAppearance_ShowcaseView_Title = 2131558466;
	public static final int TextAppearance_ShowcaseView_Title_Light = 2131558467;
	
	public static final int ShowcaseView = 2131558423;
	public static final int ShowcaseButton = 2131558422;
	public static final int ShowcaseView_Light = 2131558424;
	
}
