/*
 * Names the action bar parts that ActivityTypeProvider can locate, one per switch case.
 */
package com.alnero.target;

public enum TargetType
{
	SPINNER, HOME, TITLE, OVERFLOW;
}
