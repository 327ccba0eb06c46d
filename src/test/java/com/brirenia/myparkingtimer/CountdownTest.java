/*
 * Drives the countdown screen and the notification service through ParkingFlow under Robolectric.
 * It moves the main looper's clock forward with idleFor, then checks the HH:MM:SS shown, the timed
 * warnings and what tapping a warning opens. Each test calls startStayOf before starting the
 * notification service or opening the countdown, because both use the intents that call records.
 * Some tests set NotificationService.isEnd directly to reach the ended state without waiting.
 */
package com.brirenia.myparkingtimer;

import static com.brirenia.myparkingtimer.ParkingFlow.assertFor;
import static com.brirenia.myparkingtimer.ParkingFlow.idleFor;
import static com.brirenia.myparkingtimer.ParkingFlow.secondsShown;
import static com.brirenia.myparkingtimer.ParkingFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CountdownTest {

	/**
	 * JUnit makes a new instance for each test, so this constructor clears isEnd before every
	 * test.
	 */
	private final ParkingFlow flow = new ParkingFlow();

	/**
	 * The picker holds whole minutes only, so the end can fall up to a minute early, and more time
	 * passes before the screen reads it. Two minutes of slack cover this: for 120 minutes the
	 * shown value must lie between 7080 and 7200 seconds.
	 */
	private static void assertShowsAbout(int minutes, CountdownActivity countdown) {
		int shown = secondsShown(countdown);
		assertTrue("shown " + shown, shown <= minutes * 60 && shown >= minutes * 60 - 120);
	}

	@Test
	public void countdownShowsTimeLeftInItsFont() {
		flow.startStayOf(120);
		flow.startNotificationService();
		CountdownActivity countdown = flow.openCountdownFromSettings();

		assertShowsAbout(120, countdown);
		TextView count = countdown.findViewById(R.id.countText);
		// The typeface is built from the same asset path, so the count must be drawn in that
		// asset's font.
		assertEquals(Typeface.createFromAsset(countdown.getAssets(), "fonts/BrireNia.otf"), count.getTypeface());
	}

	@Test
	public void endAtOrBeforeNowCountsToTomorrowUnlessTheTimerEnded() {
		// A stay of -60 picks a clock time an hour in the past, so the total must wrap to about 23
		// hours; the 22-hour bound leaves slack.
		flow.startStayOf(-60);
		flow.startNotificationService();
		assertTrue(NotificationService.totalTime > 22 * 3600 * 1000);
		assertShowsAbout(23 * 60, flow.openCountdownFromSettings());

		// With the ended flag forced, a second Start must show zero and stop GPSService instead of
		// counting to the next day.
		NotificationService.isEnd = true;
		flow.settings.findViewById(R.id.startBtn).performClick();
		CountdownActivity ended = flow.openCountdownFromSettings();
		assertEquals("00:00:00", text(ended, R.id.countText));
		assertFor(shadowOf(flow.app).getNextStoppedService(), GPSService.class);
	}

	@Test
	public void everyTickUpdatesTheCountAndTheEndShowsZero() {
		flow.startStayOf(2);
		flow.startNotificationService();
		// The screen is built through a controller, not openCountdown, so this same screen can be
		// paused and resumed.
		ActivityController<CountdownActivity> screen = Robolectric.buildActivity(CountdownActivity.class,
				shadowOf(flow.settings).getNextStartedActivity()).setup();
		CountdownActivity countdown = screen.get();

		idleFor(Duration.ofSeconds(1));
		// After one simulated second the count is one below the total in whole seconds: a total of
		// 110500 ms shows 109.
		assertEquals(NotificationService.totalTime / 1000 - 1, secondsShown(countdown));
		assertEquals(View.VISIBLE, countdown.findViewById(R.id.time).getVisibility());

		// Paused and resumed without being stopped, as when a dialog covers part of it.
		screen.pause().resume();
		idleFor(Duration.ofSeconds(1));
		// The pause and resume must neither double the tick nor restart it: two seconds in, the
		// count is exactly two below the total.
		assertEquals(NotificationService.totalTime / 1000 - 2, secondsShown(countdown));

		// Two minutes outlast a stay of at most two minutes, so the timer must have ended: flag
		// set, zero shown, GPS stopped, walking time hidden.
		idleFor(Duration.ofMinutes(2));
		assertTrue(NotificationService.isEnd);
		assertEquals("00:00:00", text(countdown, R.id.countText));
		assertFor(shadowOf(flow.app).getNextStoppedService(), GPSService.class);
		assertEquals(View.INVISIBLE, countdown.findViewById(R.id.time).getVisibility());
	}

	@Test
	public void warnsAnHourHalfAnHourAQuarterBeforeAndAtTheEnd() {
		flow.startStayOf(80);
		flow.startNotificationService();
		List<String> warnings = new ArrayList<>();
		// 81 steps of one minute cover the whole 80-minute stay. A text is kept only when it
		// differs from the last one kept, so each warning is recorded once and in order.
		for (int minute = 0; minute <= 80; minute++) {
			idleFor(Duration.ofMinutes(1));
			Notification posted = flow.lastNotification();
			String content = posted == null ? null : posted.extras.getString(Notification.EXTRA_TEXT);
			if (content != null && (warnings.isEmpty() || !warnings.get(warnings.size() - 1).equals(content))) {
				warnings.add(content);
			}
		}
		assertEquals(Arrays.asList(flow.app.getString(R.string.oneh), flow.app.getString(R.string.thirtyh),
				flow.app.getString(R.string.fifteenh), flow.app.getString(R.string.zeroh)), warnings);
	}

	@Test
	public void aStayTooShortForAWarningGetsOnlyTheEnd() {
		flow.startStayOf(2);
		flow.startNotificationService();
		// One second in, no warning mark lies ahead, so nothing is posted; only the zero text
		// appears once the stay runs out.
		idleFor(Duration.ofSeconds(1));
		assertNull(flow.lastNotification());
		idleFor(Duration.ofMinutes(2));
		assertEquals(flow.app.getString(R.string.zeroh), flow.lastNotification().extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void tappingANotificationCountsToTheServicesEndHour() {
		flow.startStayOf(27);
		flow.startNotificationService();
		// 13 minutes into a 27-minute stay leaves about 14, just past the 15-minute mark, so the
		// latest notification is that warning.
		idleFor(Duration.ofMinutes(13));
		Notification warning = flow.lastNotification();
		assertEquals(flow.app.getString(R.string.fifteenh), warning.extras.getString(Notification.EXTRA_TEXT));

		Intent tapped = assertFor(shadowOf(warning.contentIntent).getSavedIntent(), CountdownActivity.class);
		assertTrue(tapped.getBooleanExtra("byNot", false));
		// A countdown opened from the tap is expected to show the stay of 27 minutes, less at most
		// two.
		assertShowsAbout(27, flow.openCountdown(tapped));
	}

	@Test
	public void fromANotificationAnEndBeforeNowIsTomorrowUntilTheTimerEnded() {
		flow.startStayOf(-60);
		NotificationService service = flow.startNotificationService();
		// buildNotification is called directly, so a notification exists even though no warning
		// mark was reached for this past end.
		service.buildNotification();
		Intent tapped = shadowOf(flow.lastNotification().contentIntent).getSavedIntent();
		assertShowsAbout(23 * 60, flow.openCountdown(tapped));

		NotificationService.isEnd = true;
		// Once the timer has ended, the same tapped intent must give zero instead of the next-day
		// count.
		assertEquals("00:00:00", text(flow.openCountdown(tapped), R.id.countText));
	}

	@Test
	public void countdownMenuAndBack() {
		flow.startStayOf(30);
		// No service is started here; only the menu actions and reset are checked.
		CountdownActivity countdown = flow.openCountdownFromSettings();

		shadowOf(countdown).clickMenuItem(R.id.share);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(countdown).getNextStartedActivity().getAction());
		shadowOf(countdown).clickMenuItem(R.id.contact);
		assertEquals(Intent.ACTION_VIEW, shadowOf(countdown).getNextStartedActivity().getAction());
		// The submenu item reports the click as handled but starts nothing.
		assertTrue(shadowOf(countdown).clickMenuItem(R.id.submenu));
		assertNull(shadowOf(countdown).getNextStartedActivity());

		shadowOf(countdown).clickMenuItem(R.id.reset);
		flow.assertReset(countdown);

		// Back on the countdown must act like reset: settings opens again and both services stop.
		countdown.onBackPressed();
		flow.assertReset(countdown);
	}
}
