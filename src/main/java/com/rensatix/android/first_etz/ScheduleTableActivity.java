/*
 * Shows one route's arrival times as a scrolling table of cells, highlights the stop the bus
 * reaches next, and offers a link to the route's full schedule. onCreate reads the route id and an
 * optional primary color from the launching intent and picks a light or dark theme before the
 * content view is set. It then builds every cell on a background task, handing each cell to the UI
 * thread. When building ends, the loading text is hidden, the table goes into the scroll view, the
 * view scrolls to the current stop, and a timer re-runs updateHighlight until the activity is
 * destroyed.
 */
package com.rensatix.android.first_etz;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;

import com.rensatix.android.first_etz.route.EtaResult;
import com.rensatix.android.first_etz.route.Route;

public class ScheduleTableActivity extends ActionBarActivity {

	/**
	 * Guards refreshTimer, so that startRefresh and stopRefresh each replace or cancel the timer
	 * as one step.
	 */
	private final Object lock = new Object();
	int routeId;
	Route schedule;
	ArrayList<NameValuePair> stops;
	/**
	 * Row index of the highlighted cell. It starts at 0 and is changed only inside
	 * updateHighlight's UI-thread runnable.
	 */
	int currentStopIndex;
	TableLayout table;
	ScrollView scrollView;
	AlertHelper dialogs;
	AgencyCache downloader;
	int cellHeight;
	int primaryColor;
	
	// refresh interval in milliseconds
	private final int refreshIntervalMillis = 5000;
	
	final int cellColor = Color.rgb(240, 240, 240);
	private final int highlightColor = Color.YELLOW;
	private Timer refreshTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// An intent without extras closes the activity before super.onCreate runs, so nothing
		// below depends on a missing route.
		Bundle extras = getIntent().getExtras();
		if (null == extras) {
			finish();
			return;
		} else {
			routeId = extras.getInt("route");
			if (null == Integer.valueOf(routeId)) {
				finish();
				return;
			} else {
				schedule = AppUtils.getAgencyManager().findRoute(routeId);
			}
		}
		primaryColor = 0;
		boolean themed = false;
		// The theme has to be chosen before super.onCreate and setContentView, so the color extra
		// is read here. A light color picks ScheduleLight and any other picks ScheduleDark.
		// Without the extra, the default theme stays and the action bar keeps its own color.
		if (extras.containsKey("primaryColor")) {
			primaryColor = extras.getInt("primaryColor");
			if (AppUtils.isLightColor(primaryColor)) {
				setTheme(R.style.ScheduleLight);
			} else {
				setTheme(R.style.ScheduleDark);
			}
			themed = true;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_table);
		if (themed) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
			}
		}
		dialogs = new AlertHelper(themedContext());
		downloader = new AgencyCache(this, AppUtils.getAgencyManager().getAgencyId());
		// In each pair, the name holds a time string and the value holds the stop name, as
		// buildCells reads them.
		stops = schedule.getArrivalTimes();
		schedule.updateNextIndex();
		table = new TableLayout(this);
		scrollView = (ScrollView) findViewById(R.id.schedule_table_scroll);
		AsyncTaskHelper.executeSerially(new AsyncTask<Void, Object, EtaResult>() {

			@Override
			protected void onPreExecute() {
				findViewById(R.id.schedule_table_layout).invalidate();
			}

			@Override
			protected EtaResult doInBackground(Void... params) {
				return buildCells(params);
			}

			// Runs on the background thread. It inflates one stop_cell per pair, fills in the stop
			// name and the formatted time, and posts each addView to the UI thread in list order.
			// An empty list returns NO_BUSES, so that showStatus shows a message instead of a
			// table.
			protected EtaResult buildCells(Void... params) {
				if (stops.size() < 1) {
					return EtaResult.NO_BUSES;
				}
				
				// add cells to the schedule table
				for (NameValuePair entry : stops) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View view = inflater.inflate(R.layout.stop_cell, null);
					if (view == null) {
						return null;
					}
					TextView stopTextView = (TextView) view.findViewById(R.id.stop_text);
					TextView timeTextView = (TextView) view.findViewById(R.id.time_text);
					stopTextView.setText(entry.getValue());
					timeTextView.setText(formatTime(entry.getName()));
					view.setBackgroundColor(cellColor);
					cellHeight = view.getHeight();
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							table.addView(view);
						}
					});
				}
				// updateHighlight posts its runnable after every addView runnable, so the rows it
				// colors already exist when it runs.
				updateHighlight();
				return EtaResult.NONE;
			}

			@Override
			protected void onPostExecute(EtaResult result) {
				showStatus(result);
			}

			protected void showStatus(EtaResult result) {
				if (result == EtaResult.NO_BUSES) {
					TextView loadingText = (TextView) findViewById(R.id.schedule_table_loading);
					loadingText.setText("No Schedule Available");
					findViewById(R.id.schedule_table_layout).invalidate();
					return;
				}
				// remove loading text, add table
				TextView loadingText = (TextView) findViewById(R.id.schedule_table_loading);
				loadingText.setVisibility(View.INVISIBLE);
				scrollView.addView(table);
				findViewById(R.id.schedule_table_layout).invalidate();
				// Scrolling and the timer start only once the table is attached, because both read
				// the table's children.
				scrollToCurrentStop();
				startRefresh();
			}
		}, new Void[0]);
	}
	
	/**
	 * Posting to the scroll view delays the work until after layout, when the first cell has a
	 * real height. The offset centers the current row: with 100 px cells, index 7 and a 600 px
	 * viewport, it scrolls to 700 - 300 = 400. ScrollView clamps negative results to the top.
	 */
	final void scrollToCurrentStop() {
		try {
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					cellHeight = table.getChildAt(0).getHeight();
					scrollView.scrollTo(0, cellHeight * currentStopIndex - scrollView.getHeight() / 2);
				}
			});
		} catch (NullPointerException ex) {
			// do nothing
		}
	}
	
	/**
	 * Converts a 24-hour "H:MM:SS" string to 12-hour form and drops the seconds. For example,
	 * "13:05:00" becomes "1:05 PM" and "00:30:00" becomes "12:30 AM". A string without exactly
	 * three colon-separated parts, or with a non-numeric hour, is returned unchanged.
	 */
	final String formatTime(String time) {
		String[] splitTime = time.split(":");
		if (splitTime.length == 3) {
			int hours;
			String minuteSecond;
			String ampm;
			try {
				hours = Integer.parseInt(splitTime[0]);
				minuteSecond = splitTime[1];
				ampm = hours > 11 ? "PM" : "AM";
			} catch (NumberFormatException ex) {
				return time;
			}
			hours %= 12;
			if (hours == 0) hours = 12;
			splitTime[0] = String.valueOf(hours);
			return splitTime[0] + ":" + minuteSecond + " " + ampm;
		}
		return time;
	}

	/**
	 * Called from the background builder and from the timer thread. It refreshes the schedule's
	 * next index on the calling thread and does all view work on the UI thread. The old row goes
	 * back to cellColor only when the index has moved. The current row is recolored on every call,
	 * and an index with no matching row is skipped.
	 */
	public void updateHighlight() {
		schedule.updateNextIndex();
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// move the highlight if the next stop has changed since last check
				if (currentStopIndex != schedule.getNextIndex()) {
					// revert the last view to the default color
					View lastView = table.getChildAt(currentStopIndex);
					if (lastView != null) {
						lastView.setBackgroundColor(cellColor);
					}
					currentStopIndex = schedule.getNextIndex();
				}
				// highlight the current nextStop
				View view = table.getChildAt(currentStopIndex);
				if (view != null) {
					view.setBackgroundColor(highlightColor);
				}
			}
		});
	}
	
	/**
	 * Cancels any earlier timer first, so repeated calls leave a single timer. The task fires at
	 * once and then every refreshIntervalMillis.
	 */
	final void startRefresh() {
		stopRefresh();
		synchronized (lock) {
			refreshTimer = new Timer();
			TimerTask task = new TimerTask() {
				
				@Override
				public void run() {
					updateHighlight();
				}
			};
			refreshTimer.schedule(task, 0, refreshIntervalMillis);
		}
	}
	
	/** The refresh timer ends with the screen. */
	@Override
	protected void onDestroy() {
		stopRefresh();
		super.onDestroy();
	}
	
	/**
	 * cancel stops future runs, purge drops the cancelled tasks, and setting the field to null
	 * makes a second call do nothing.
	 */
	private void stopRefresh() {
		synchronized (lock) {
			if (refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer.purge();
				refreshTimer = null;
			}
		}
	}
	
	/**
	 * Links ending in svg, png or jpg (case ignored) are downloaded into the agency cache behind a
	 * progress dialog and passed to ScheduleActivity as a file URI. Any other link is passed as
	 * its URL string. Both intents carry the color, the route id and the useScheduleTable flag. A
	 * route without a schedule URL shows an alert instead.
	 */
	private void openWebSchedule() {
		if (schedule != null) {
			boolean useImage = false;
			final URL scheduleLink = schedule.getScheduleUrl();
			if (scheduleLink == null) {
				dialogs.showAlert("Schedule Unavailable", "There is no schedule available for " + schedule.getLongName() + ".");
				return;
			}
			final String fileName = NetUtils.getFileName(scheduleLink);
			if (fileName.toLowerCase().endsWith("svg")
					|| fileName.toLowerCase().endsWith("png")
					|| fileName.toLowerCase().endsWith("jpg")) {
				useImage = true;
			}
			// images are downloaded first, other links are opened as a web page
			if (useImage) {
				final ProgressDialog dialog = dialogs.createProgressDialog();
				AsyncTaskHelper.executeCompat(new AsyncTask<Void, Object, File>() {
					@Override
					protected File doInBackground(Void... params) {
						return fetchSchedule(params);
					}
					
					@Override
					protected void onPostExecute(File result) {
						openDownloadedSchedule(result);
					}
					
					// An IOException turns into null, which openDownloadedSchedule reports as an
					// unloadable schedule after it dismisses the progress dialog.
					protected File fetchSchedule(Void... params) {
						try {
							return downloader.getCachedFile(scheduleLink);
						} catch (IOException ex) {
							return null;
						}
					}
					
					protected void openDownloadedSchedule(File file) {
						dialog.dismiss();
						if (file != null) {
							Intent scheduleIntent = new Intent(ScheduleTableActivity.this, ScheduleActivity.class);
							scheduleIntent.putExtra("url", file.toURI().toString());
							scheduleIntent.putExtra("primaryColor", primaryColor);
							scheduleIntent.putExtra("useScheduleTable", 1);
							scheduleIntent.putExtra("route", routeId);
							startActivity(scheduleIntent);
						} else {
							dialogs.showAlert("Schedule Unavailable", "The schedule for " + schedule.getLongName() + " was unable to be loaded. Please check your internet connection.");
						}
					}
				}, new Void[0]);
			} else {
				Intent scheduleIntent = new Intent(this, ScheduleActivity.class);
				scheduleIntent.putExtra("url", scheduleLink.toString());
				scheduleIntent.putExtra("primaryColor", primaryColor);
				scheduleIntent.putExtra("useScheduleTable", 1);
				scheduleIntent.putExtra("route", routeId);
				startActivity(scheduleIntent);
			}
		}
	}
	
	/**
	 * Alerts use the AlertDialog style whatever theme the route color chose for the activity.
	 */
	private Context themedContext() {
		return new ContextThemeWrapper(this, R.style.AlertDialog);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.schedule_table_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The web-schedule item and Up navigation are handled here; any other item goes to the
		// superclass.
		boolean handled;
		switch (item.getItemId()) {
		case R.id.action_view_web_schedule:
			openWebSchedule();
			handled = true;
			break;
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
}
