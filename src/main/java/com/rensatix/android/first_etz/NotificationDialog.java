/*
 * Shows a dialog that builds a stop notification from a minute count (1 to 60) and a choice
 * between two services. Below Honeycomb, the count is changed with plus and minus buttons. On
 * newer releases, a NumberPicker is used instead. Both paths write the value into the shared
 * minutes field, which the Create button passes to the ScheduleCallback with the first-service
 * radio state. An optional neutral button asks the agency manager to show the stop on the map. The
 * screen view is reported to analytics after the dialog is shown.
 */
package com.rensatix.android.first_etz;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rensatix.android.first_etz.route.Stop;

class NotificationDialog {
	final ActivityHost host;
    /**
     * Current minute count; it starts at 5 and both input paths keep it between 1 and 60.
     */
    int minutes;

	public NotificationDialog(ActivityHost host) {
		this.host = host;
        minutes = 5;
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showNotificationDialog(
			final Stop stop,
            final AgencyManager agency,
			final ScheduleCallback scheduleCallback,
			boolean showMapOption, boolean firstServiceChecked) {
		View dialogContent = View.inflate(
				host.activity,
				R.layout.notification_creation_dialog,
				null);

        final RadioButton firstServiceCheck = (RadioButton)dialogContent.findViewById(R.id.firstBusButton);
        RadioButton secondServiceCheck = (RadioButton)dialogContent.findViewById(R.id.secondBusButton);
        // When firstServiceChecked is false, the second service button is toggled on; otherwise
        // the layout's initial check state stands.
        if (!firstServiceChecked) secondServiceCheck.toggle();

        // NumberPicker needs API 11, so older releases get a plain text view with plus and minus
        // buttons.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            firstServiceCheck.setTextColor(Color.WHITE);
            secondServiceCheck.setTextColor(Color.WHITE);

            final TextView numberTextView = (TextView) dialogContent.findViewById(
                    R.id.notification_creation_dialog_text_view);

            Button plusButton = (Button) dialogContent.findViewById(
                    R.id.notification_creation_dialog_plus_button);

            Button minusButton = (Button) dialogContent.findViewById(
                    R.id.notification_creation_dialog_minus_button);

            // The count is padded with a space on each side.
            numberTextView.setText(" " + minutes + " ");

            plusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The plus button stops at 60, matching the picker's maximum.
                    if(minutes < 60) {
                        minutes++;
                        numberTextView.setText(" " + minutes + " ");
                    }
                }
            });

            minusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The minus button stops at 1, matching the picker's minimum.
                    if(minutes > 1) {
                        minutes--;
                        numberTextView.setText(" " + minutes + " ");
                    }
                }
            });
        } else {
            NumberPicker np = (NumberPicker) dialogContent.findViewById(R.id.numMinsNumberPicker);
            np.setMinValue(1);
            np.setMaxValue(60);
            // The picker starts at 5, matching the field's initial value.
            np.setValue(5);
            np.setWrapSelectorWheel(false);
            // Blocking descendant focus keeps the picker's inner text field from taking focus, so
            // the value is changed by scrolling rather than typing.
            np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    minutes = newVal;
                }
            });
        }

		AlertDialog.Builder builder = new AlertDialog.Builder(host.activity)
				.setTitle("Create Notification")
				.setIcon(R.drawable.ic_action_alerts_and_states_add_alarm)
				.setView(dialogContent)
				.setPositiveButton("Create", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads minutes and the first radio button's state at the moment Create is
						// pressed.
						scheduleCallback.createNotification(
									stop, minutes, firstServiceCheck.isChecked());
						dialog.dismiss();
					}
				})
				.setNegativeButton("Cancel", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// The map button is added only when the caller asks for it.
		if (showMapOption) {
			builder.setNeutralButton("View on Map", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Selects the stop on its route through the agency manager.
					agency.selectStop(stop.getStopId(), stop.routeId);
				}
			});
		}
		host.showDialog(builder.create());
		AnalyticsHelper.sendScreenView(host.activity, Screen.NOTIFICATION_CREATOR);
	}
}
