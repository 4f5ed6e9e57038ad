/*
 * Shows an error message, then offers the Play services resolution dialog for the status code
 * passed in the intent extra and closes once that dialog is dismissed. It closes at once when the
 * code is missing or not user-recoverable, or when no dialog is returned.
 */
package com.rensatix.android.first_etz;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

public class ErrorActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.activity_splash);
	((TextView) findViewById(R.id.splash_message)).setText("Error :(");

	// A default of -1 marks a missing extra, so the check below skips the dialog.
	int statusCode = getIntent().getIntExtra("PlayServicesStatus", -1);

	if (statusCode >= 0 && GooglePlayServicesUtil.isUserRecoverableError(statusCode))
	{
	    Dialog resolutionDialog = GooglePlayServicesUtil.getErrorDialog(statusCode, this, 1);
	    if (resolutionDialog != null)
	    {
		resolutionDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
		    @Override
		    public void onDismiss(DialogInterface dialog)
		    {
			finish();
		    }
		});

		resolutionDialog.show();
		// Returning here keeps the activity open until the dismiss listener finishes it.
		return;
	    }

	}

	finish();

    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	AnalyticsHelper.sendScreenView(this, Screen.PLAY_SERVICES_ERROR);
    }
}
