/*
 * setAccordionAdapter rebuilds the children as header and content pairs. Each content has height 0
 * plus a layout weight, so the open one, with weight 1, takes all the space the headers leave.
 * openSection animates those weights: the opening content goes from 0 to 1 while the closing one
 * goes from 1 to 0, so together they always fill the same space. At the end, the closed content is
 * hidden. A switch started during an animation first ends the running one, which jumps it to its
 * final state.
 */
package com.rensatix.android.first_etz.roboaccordion;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical stack of sections from an AccordionAdapter, each a header over its content. One
 * section is open at a time, the first at the start; tapping a header opens its section and
 * closes the open one, the open content growing into the space over the animation duration.
 * The open content fills the height the headers leave, so the view needs a bounded height.
 */
public class RoboAccordionView extends LinearLayout
{
	private final List<View> contents = new ArrayList<View>();
	private AccordionListener listener;
	private int animDuration;
	/**
	 * -1 until an adapter with at least one section is set.
	 */
	private int openSection = -1;
	private ValueAnimator animator;

	public RoboAccordionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	/** Builds every section's header and content now, with the first section open. */
	public void setAccordionAdapter(AccordionAdapter adapter)
	{
		// Ending a running animation first lets its end listener finish the old switch before the
		// children are removed.
		if (animator != null)
			animator.end();
		removeAllViews();
		contents.clear();
		openSection = -1;
		for (int i = 0; i < adapter.getSectionCount(); i++)
		{
			final int section = i;
			View header = adapter.getHeaderView(i);
			header.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					openSection(section);
				}
			});
			addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			View content = adapter.getContentView(i);
			content.setVisibility(i == 0 ? VISIBLE : GONE);
			// With height 0, LinearLayout sizes each content only by its weight, so the weight
			// alone decides how much space it gets.
			addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, i == 0 ? 1f : 0f));
			contents.add(content);
		}
		if (!contents.isEmpty())
			openSection = 0;
	}

	public void setListener(AccordionListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Stays 0 until it is set, in which case a switch finishes without visible growth.
	 */
	public void setAnimDuration(int duration)
	{
		animDuration = duration;
	}

	private void openSection(final int section)
	{
		// Any running switch is finished first, so its end listener fixes the weights and hides
		// its closing view. Tapping the header that is already open then returns without firing
		// events.
		if (animator != null)
			animator.end();
		final int oldSection = openSection;
		if (section == oldSection)
			return;
		if (listener != null)
			listener.onAccordionStateWillChange(oldSection, section);
		openSection = section;

		final View closing = oldSection >= 0 ? contents.get(oldSection) : null;
		final View opening = contents.get(section);
		opening.setVisibility(VISIBLE);
		animator = ValueAnimator.ofFloat(0f, 1f).setDuration(animDuration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate(ValueAnimator animation)
			{
				// At a share of 0.25, the opening content has weight 0.25 and the closing one
				// 0.75, so the opening one gets a quarter of the free height.
				float share = (Float) animation.getAnimatedValue();
				setWeight(opening, share);
				if (closing != null)
					setWeight(closing, 1f - share);
			}
		});
		animator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// Cleared first, so a later switch does not try to end an animation that has
				// already finished.
				animator = null;
				setWeight(opening, 1f);
				if (closing != null)
				{
					setWeight(closing, 0f);
					closing.setVisibility(GONE);
				}
				if (listener != null)
					listener.onAccordionStateChanged(oldSection, section);
			}
		});
		animator.start();
	}

	/**
	 * setLayoutParams asks for a new layout, which is what applies the changed weight.
	 */
	private static void setWeight(View content, float weight)
	{
		LayoutParams params = (LayoutParams) content.getLayoutParams();
		params.weight = weight;
		content.setLayoutParams(params);
	}
}
