/*
 * Shows a feedback dialog that lets the user pick a report type, then opens an email chooser. The
 * subject and recipient come from that choice, and the body is prefilled with app and device
 * details. The radio list's click listener stores the chosen index in selectedType, and the
 * Continue handler reads it later. The agency manager supplies the incident recipient.
 */
package com.rensatix.android.first_etz;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

class FeedbackDialog {
	final ActivityHost host;
    final String[] reportTypes;
    /**
     * Index into reportTypes; starts at 0 to match the item checked by default in the dialog.
     */
    int selectedType;
    AgencyManager agency;

	public FeedbackDialog(ActivityHost host, AgencyManager agency) {
		this.host = host;
        this.reportTypes = new String[] {"Bug Report", "Feature Request", "Report Incident"};
        this.selectedType = 0;
        this.agency = agency;
	}

	public void showDialog() {
		host.showDialog(new AlertDialog.Builder(host.activity)
			.setTitle(R.string.send_feedback)
			.setIcon(R.drawable.ic_action_content_email_light)
            .setSingleChoiceItems(reportTypes, 0, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    selectedType = i;
                }
            })
			.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    // selectedType is always a valid index because it only takes values from the
                    // three-item radio list.
                    String subject = reportTypes[selectedType];
                    String body = buildStateInfo();
					Intent email = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type narrows the chooser to apps that handle email.
					email.setType("message/rfc822");
                    // Index 2 ("Report Incident") goes to the agency's own address; the other two
                    // types go to the fixed support address.
                    if(selectedType == 2) {
                        email.putExtra(Intent.EXTRA_EMAIL, new String[] {agency.getAgencyEmail()});
                    } else {
                        email.putExtra(Intent.EXTRA_EMAIL, new String [] {"support@transit-app.example"});
                    }
					email.putExtra(Intent.EXTRA_SUBJECT, subject);
					email.putExtra(Intent.EXTRA_TEXT, body);
					try {
						host.activity.startActivity(Intent.createChooser(email, "Send mail..."));
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(host.activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
					}
				}
			})
			.setNegativeButton("Cancel", null)
			.create());
	}

	/**
	 * Builds the email body: a header, one line per detail, then an empty message section for the
	 * user to type under.
	 */
	final String buildStateInfo() {
		StringBuilder buffer = new StringBuilder();

		buffer.append("----- State Information -----");
		buffer.append("\n\n");

		buffer.append("App Name: ");
		buffer.append(host.activity.getString(R.string.app_name));
		buffer.append("\n");

		String versionName = AppUtils.getVersionName(host.activity);
		// The version name line is left out when AppUtils returns null.
		if (versionName != null) {
			buffer.append("App Version Name: ");
			buffer.append(versionName);
			buffer.append("\n");
		}
		int versionCode = AppUtils.getVersionCode(host.activity);
		// The version code line is skipped when AppUtils returns a negative code.
		if (versionCode >= 0) {
			buffer.append("App Version Code: ");
			buffer.append(versionCode);
			buffer.append("\n");
		}

		buffer.append("Android Release: ").append(Build.VERSION.RELEASE).append("\n");
		buffer.append("Android SDK: ").append(Build.VERSION.SDK_INT).append("\n");

		buffer.append("Device Name: ").append(AppUtils.getDeviceName()).append("\n");
		// 12-hour clock with an AM/PM marker, in the device's default locale.
		buffer.append("Date and Time: ").append(new SimpleDateFormat("MM/dd/yy hh:mm:ss a")
				.format(new Date(System.currentTimeMillis()))).append("\n");

		buffer.append("\n\n\n----- Message -----\n\n");

		return buffer.toString();
	}
}
