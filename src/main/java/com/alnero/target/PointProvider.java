/*
 * Lets callers ask for a target point without knowing how it is found.
 */
package com.alnero.target;

import android.graphics.Point;

public interface PointProvider
{
	public Point getPoint();
}
