/*
 * Sections are numbered from 0 to getSectionCount() minus 1. RoboAccordionView asks for each
 * header and content once per adapter it is given.
 */
package com.rensatix.android.first_etz.roboaccordion;

import android.view.View;

/**
 * Supplies a RoboAccordionView's sections: a header and a content view for each.
 */
public interface AccordionAdapter
{
	int getSectionCount();
	View getHeaderView(int section);
	View getContentView(int section);
}
