package com.brirenia.myparkingtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.TimePicker;

import java.sql.Time;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the app as the host does: opens the launcher activity, picks the end of the stay,
 * presses Start and creates what Start started, from the intents the app itself sent.
 */
class ParkingFlow {

	final Application app = RuntimeEnvironment.getApplication();
	SettingsActivity settings;
	Intent gpsService, notificationService;

	/** The app's statics outlive a test, as they would not outlive the process: start as new. */
	ParkingFlow() {
		NotificationService.isEnd = false;
	}

	SettingsActivity openSettings() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
		settings = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
		return settings;
	}

	void pickAndStart(int hour, int minute) {
		TimePicker picker = settings.findViewById(R.id.timePicker);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		settings.findViewById(R.id.startBtn).performClick();
	}

	/** Picks the clock minute that lies the given minutes after the current one, and starts. */
	void startStayOf(int minutes) {
		openSettings();
		Time end = new Time(System.currentTimeMillis() + minutes * 60000L);
		pickAndStart(end.getHours(), end.getMinutes());
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			if (started.getComponent().getClassName().equals(GPSService.class.getName())) {
				gpsService = started;
			} else {
				notificationService = assertFor(started, NotificationService.class);
			}
		}
	}

	static Intent assertFor(Intent intent, Class<?> type) {
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** What reset does: the settings screen opens again and both services stop. */
	void assertReset(Activity from) {
		assertFor(shadowOf(from).getNextStartedActivity(), SettingsActivity.class);
		assertFor(shadowOf(app).getNextStoppedService(), GPSService.class);
		assertFor(shadowOf(app).getNextStoppedService(), NotificationService.class);
	}

	NotificationService startNotificationService() {
		return Robolectric.buildService(NotificationService.class, notificationService).create().startCommand(0, 1).get();
	}

	CountdownActivity openCountdown(Intent intent) {
		return Robolectric.buildActivity(CountdownActivity.class, intent).setup().get();
	}

	CountdownActivity openCountdownFromSettings() {
		return openCountdown(assertFor(shadowOf(settings).getNextStartedActivity(), CountdownActivity.class));
	}

	Notification lastNotification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(0);
	}

	static void idleFor(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	static String text(CountdownActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The countdown screen's HH:MM:SS, in seconds. */
	static int secondsShown(CountdownActivity activity) {
		String[] parts = text(activity, R.id.countText).split(":");
		return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
	}
}
