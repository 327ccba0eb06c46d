/*
 * Checks the settings screen reached through the launcher intent. The picker must start at the
 * current time, and Start must store the end in SettingsActivity's statics, then start the
 * services and the countdown. An alert must appear when GPS or the network is off, and each menu
 * item must send its expected intent. The location and connectivity shadows are set before
 * openSettings, because the alert is checked right after the screen is created.
 */
package com.brirenia.myparkingtimer;

import static com.brirenia.myparkingtimer.ParkingFlow.assertFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TimePicker;

import java.sql.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private final ParkingFlow flow = new ParkingFlow();
	private final Application app = flow.app;

	@Test
	public void launcherOpensSettingsScreenWithItsMenu() {
		// Reading the time before and after opening allows for a minute changing in between.
		Time before = new Time(System.currentTimeMillis());
		SettingsActivity activity = flow.openSettings();
		Time after = new Time(System.currentTimeMillis());

		TimePicker picker = activity.findViewById(R.id.timePicker);
		int picked = picker.getCurrentHour() * 60 + picker.getCurrentMinute();
		assertTrue(picked == before.getHours() * 60 + before.getMinutes()
				|| picked == after.getHours() * 60 + after.getMinutes());
		Button start = activity.findViewById(R.id.startBtn);
		assertEquals("Start", start.getText().toString());
		// A PopupMenu supplies a real Menu to fill, with no action bar needed.
		Menu menu = new PopupMenu(activity, start).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.share));
		assertNotNull(menu.findItem(R.id.wifi));
	}

	@Test
	public void startWithGpsAndNetworkStartsBothServicesAndTheCountdown() {
		SettingsActivity activity = flow.openSettings();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Picking 10:30 must store hour 10, minute 30 and 37800 seconds since midnight.
		flow.pickAndStart(10, 30);

		assertEquals(10, activity.getHours());
		assertEquals(10, SettingsActivity.endHour);
		assertEquals(30, SettingsActivity.endMinute);
		assertEquals(10 * 3600 + 30 * 60, SettingsActivity.endInSeconds);
		ShadowApplication shadowApp = shadowOf(app);
		// GPSService is expected to start before NotificationService.
		assertFor(shadowApp.getNextStartedService(), GPSService.class);
		assertFor(shadowApp.getNextStartedService(), NotificationService.class);
		assertFor(shadowOf(activity).getNextStartedActivity(), CountdownActivity.class);
	}

	@Test
	public void withGpsOffTheAlertComesFirstThenStartRunsWithoutGps() {
		// GPS is turned off before the screen exists, so the alert shows on creation.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		SettingsActivity activity = flow.openSettings();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(app.getString(R.string.both_alert_title), shadowOf(alert).getTitle().toString());

		// While the alert is up, Start starts nothing and shows a new dialog in place of the
		// first.
		flow.pickAndStart(8, 15);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != alert);
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Idling lets the neutral button's click run. After it, Start must start only
		// NotificationService, with no GPSService.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		flow.pickAndStart(8, 15);

		assertEquals(8, SettingsActivity.endHour);
		assertEquals(15, SettingsActivity.endMinute);
		assertFor(shadowOf(app).getNextStartedService(), NotificationService.class);
		assertNull(shadowOf(app).getNextStartedService());
		assertFor(shadowOf(activity).getNextStartedActivity(), CountdownActivity.class);
	}

	@Test
	public void withoutNetworkTheAlertShows() {
		// A null active network counts as no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		flow.openSettings();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void settingsMenuItemsAndBack() {
		SettingsActivity activity = flow.openSettings();

		shadowOf(activity).clickMenuItem(R.id.share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(app.getString(R.string.sharecontent), share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(activity).clickMenuItem(R.id.contact);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http", web.getData().getScheme());

		shadowOf(activity).clickMenuItem(R.id.geo);
		// The geo item must open the location source settings, and the wifi item the data roaming
		// settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		shadowOf(activity).clickMenuItem(R.id.wifi);
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.submenu));
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(activity).clickMenuItem(R.id.reset);
		// Reset here must do the same as reset on the countdown screen.
		flow.assertReset(activity);

		// Back on the settings screen must not finish it.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
	}
}
