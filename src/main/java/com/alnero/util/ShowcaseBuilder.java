package com.alnero.util;

import android.graphics.Point;

import com.alnero.view.ShowcaseOverlay;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Programmatically create an animation for an object and two properties,
 * given a list of 2D points
 *
 */
public class ShowcaseBuilder
{
	/**
	 * Build an animation for the given object, and given properties with
	 * the given point list. {@link Point} objects are separated into 
	 * their X and Y components and added to each of their lists. Then, 
	 * the method builds two separate {@link ObjectAnimator} animations 
	 * for each property, and then aggregates them with an
	 * instance of {@link AnimatorSet}
	 * 
	 * @param obj the initial object that will be animated
	 * @param xProp the first property that will be animated
	 * @param yProp the second property that will be animated
	 * @param points a list of points to animate to
	 * @return a {@link Animator} which animates across 
	 * the given points
	 */
    public static Animator buildShowcase(final Object obj, final String xProp, final String yProp, final Point... points)
    {
        final AnimatorSet showcase = new AnimatorSet();
        
        // Both arrays keep the order of points, so index i of each pair rebuilds points[i]. For
        // (10,20),(30,40): xPoints {10,30}, yPoints {20,40}.
        final int[] xPoints = new int[points.length];
        final int[] yPoints = new int[points.length];
        
        // No points gives zero-length arrays.
        for (int i = 0; i < points.length; i++)
        {
            final Point point = points[i];
            xPoints[i] = point.x;
            yPoints[i] = point.y;
        }
        
        final ObjectAnimator xShowcase = ObjectAnimator.ofInt(obj, xProp, xPoints);
        final ObjectAnimator yShowcase = ObjectAnimator.ofInt(obj, yProp, yPoints);
        
        showcase.playTogether(xShowcase, yShowcase);
        
        return showcase;
    }
    
    public static Animator buildShowcaseFor(final ShowcaseOverlay overlay, final Point... points)
    {
        // The property names are plain strings, so renaming the matching members of
        // ShowcaseOverlay is not caught by the compiler.
        return buildShowcase(overlay, "showcaseX", "showcaseY", points);
    }
	
	
}
