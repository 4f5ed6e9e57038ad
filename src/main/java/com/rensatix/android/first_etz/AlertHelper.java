/*
 * Builds the app's alert, progress, about and notification dialogs and shows each through
 * ActivityHost.showDialog, so every new dialog closes the one before it. It also remembers which
 * dialog the notification flow left on screen, so that dismissNotificationDialog closes that
 * dialog only while it is still the current one.
 */
package com.rensatix.android.first_etz;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.rensatix.android.first_etz.route.Stop;

/**
 * Shows the app's dialogs on the themed context, one at a time.
 */
class AlertHelper extends ActivityHost
{
	/** The notification dialog shown last, so a deletion can close it. */
	private Dialog notificationDialog;

	AlertHelper(Context activity)
	{
		super(activity);
	}

	void showAlert(String title, String message)
	{
		showDialog(new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.create());
	}

	/** Shows and returns a spinning progress dialog; the caller dismisses it. */
	ProgressDialog createProgressDialog()
	{
		ProgressDialog progress = new ProgressDialog(activity);
		progress.setIndeterminate(true);
		progress.setMessage("Loading...");
		showDialog(progress);
		return progress;
	}

	void showAbout()
	{
		// When the package info can't be read, the version name is "", leaving "Version" with
		// nothing after it.
		showAlert("About", activity.getString(R.string.app_name) + "\nVersion "
				+ AppUtils.getVersionName(activity));
	}

	void showFeedback(AgencyManager agency)
	{
		new FeedbackDialog(this, agency).showDialog();
	}

	void showMessage(Context context, String message)
	{
		// Built on the given context rather than the host's, but it is still tracked as the host's
		// current dialog.
		showDialog(new AlertDialog.Builder(context)
			.setMessage(message)
			.setPositiveButton("OK", null)
			.create());
	}

	/** Shown once: the flag it sets keeps MapActivity from asking again. */
	void showDeprecationNotice(SharedPreferences preferences)
	{
		showAlert("Android Version", "This version of Android will not be supported by future updates of "
				+ activity.getString(R.string.app_name) + ".");
		preferences.edit().putBoolean("deprecationMessageDisplayed", true).commit();
	}

	void showNotificationDialog(Stop stop, AgencyManager agency, ScheduleCallback callback,
			boolean showMapOption, boolean firstServiceChecked)
	{
		new NotificationDialog(this).showNotificationDialog(stop, agency, callback, showMapOption, firstServiceChecked);
		// Whatever dialog is current once the call returns is recorded as the notification dialog.
		notificationDialog = dialog;
	}

	void showNotificationResult(NotificationResult result)
	{
		switch (result)
		{
		case ALREADY_EXISTS:
			showAlert("Notification Exists", "A notification already exists for this stop.");
			break;
		case CREATION_ERROR:
			showAlert("Notification Error", "The notification could not be created. Please check your internet connection.");
			break;
		// Any other result shows nothing.
		default:
			break;
		}
	}

	void dismissNotificationDialog()
	{
		// If another dialog has replaced it, showDialog has already dismissed it, so the newer
		// dialog is left open.
		if (notificationDialog != null && notificationDialog == dialog)
			dismiss();
		notificationDialog = null;
	}

	void dismiss()
	{
		if (dialog != null)
			dialog.dismiss();
		dialog = null;
	}
}
