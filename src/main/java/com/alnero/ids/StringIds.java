/*
 * Holds a fixed integer handle for one string resource as a named constant.
 */
package com.alnero.ids;

public final class StringIds
{
	public static final int ok = 2131492930;
	
}
