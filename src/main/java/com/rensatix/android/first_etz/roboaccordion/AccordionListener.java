/*
 * Called in pairs for each switch: will-change before the animation starts, changed after it ends.
 */
package com.rensatix.android.first_etz.roboaccordion;

/**
 * Hears a RoboAccordionView open a section. The states are the open section's index before and
 * after the change.
 */
public interface AccordionListener
{
	void onAccordionStateWillChange(int oldState, int newState);
	void onAccordionStateChanged(int oldState, int newState);
}
