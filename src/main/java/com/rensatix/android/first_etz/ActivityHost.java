/*
 * Holds the context that dialogs are built with and the dialog now on screen, so that showing a
 * new dialog first closes the old one.
 */
package com.rensatix.android.first_etz;

import android.app.Dialog;
import android.content.Context;

/**
 * The themed context that dialogs are built with, and the one dialog shown at a time.
 */
class ActivityHost
{
	final Context activity;
	/** The dialog shown last, or null once dismissed. */
	Dialog dialog;

	ActivityHost(Context activity)
	{
		this.activity = activity;
	}

	/** Dismisses the dialog shown before, then shows this one. */
	void showDialog(Dialog next)
	{
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		dialog = next;
		next.show();
	}
}
