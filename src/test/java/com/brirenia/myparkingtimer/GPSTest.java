/*
 * Feeds simulated GPS fixes, placed around a fixed car position, into GPSService and checks what
 * the countdown screen and the notifications show. It covers the distance, the walking time, the
 * filtering of jumps, the hiding of the walking time while GPS or network is off, a one-time
 * notice when the walk back takes the time left, and the map intent. startTracking must run first,
 * because it builds GPSService from the intent Start sent. walkTo then delivers each fix and idles
 * the main looper, so listeners run before the assertions.
 */
package com.brirenia.myparkingtimer;

import static com.brirenia.myparkingtimer.ParkingFlow.assertFor;
import static com.brirenia.myparkingtimer.ParkingFlow.idleFor;
import static com.brirenia.myparkingtimer.ParkingFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPSTest {

	/**
	 * The first fix lands here, and the map test expects these coordinates back as the car's
	 * position.
	 */
	private static final double CAR_LAT = 45.4642, CAR_LON = 9.19;

	private final ParkingFlow flow = new ParkingFlow();
	private final LocationManager locationManager =
			(LocationManager) flow.app.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * Gives each fix an elapsed time one second after the previous fix.
	 */
	private int fixes;

	/** Starts a stay and the GPSService that Start started. */
	private void startTracking(int stayMinutes) {
		flow.startStayOf(stayMinutes);
		Robolectric.buildService(GPSService.class, flow.gpsService).create().startCommand(0, 1);
	}

	/** A GPS fix the given metres from the car, on the given bearing, one second after the last. */
	private void walkTo(double meters, double bearing) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// Uses a flat-earth offset: about 111320 m per degree of latitude, and that figure times
		// cos(latitude) per degree of longitude. For example, 100 m at bearing 0 adds about
		// 0.000898 degrees to the latitude.
		fix.setLatitude(CAR_LAT + meters * Math.cos(Math.toRadians(bearing)) / 111320);
		fix.setLongitude(CAR_LON + meters * Math.sin(Math.toRadians(bearing))
				/ (111320 * Math.cos(Math.toRadians(CAR_LAT))));
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(++fixes * 1000000000L);
		shadowOf(locationManager).simulateLocation(fix);
		// Idling delivers the fix to the listeners before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int distanceShown(CountdownActivity countdown) {
		// Strips the label prefix to leave the whole number of metres.
		return Integer.parseInt(text(countdown, R.id.distance).replace("metri: ", ""));
	}

	@Test
	public void tracksTheWalkBackToTheCarFromTheFirstFix() {
		startTracking(60);
		CountdownActivity countdown = flow.openCountdownFromSettings();

		walkTo(0, 0);
		assertEquals(flow.app.getString(R.string.lessthanone), text(countdown, R.id.time));
		walkTo(100, 0);
		// A delta of 2 m allows for the flat-earth offset. The test expects 100 m to read as 1
		// minute and 200 m as 3 minutes.
		assertEquals(100, distanceShown(countdown), 2);
		assertEquals("You are 1 minute from your car", text(countdown, R.id.time));
		walkTo(200, 0);
		assertEquals(200, distanceShown(countdown), 2);
		assertEquals("You are 3 minutes from your car", text(countdown, R.id.time));
	}

	@Test
	public void aJumpIsRejectedUntilMaxErrorsInARow() {
		startTracking(60);
		CountdownActivity countdown = flow.openCountdownFromSettings();
		walkTo(0, 0);
		// Each jump lands 1000 m from the car, with the bearing alternating between 0 and 90, so
		// each jump is also far from the one before. Up to MAX_ERRORS of them are rejected, and
		// the distance stays 0.
		for (int jump = 0; jump < GPSService.MAX_ERRORS; jump++) {
			walkTo(1000, jump % 2 * 90);
			assertEquals(0, distanceShown(countdown));
		}
		// One more jump, past MAX_ERRORS in a row, is accepted; 10 m of slack allows for the
		// approximation at 1000 m.
		walkTo(1000, 180);
		assertEquals(1000, distanceShown(countdown), 10);
	}

	@Test
	public void walkingTimeIsHiddenWhileGpsOrNetworkIsOff() {
		startTracking(60);
		flow.startNotificationService();
		CountdownActivity countdown = flow.openCountdownFromSettings();
		View walkingTime = countdown.findViewById(R.id.time);
		idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, walkingTime.getVisibility());

		ConnectivityManager network = (ConnectivityManager) flow.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = network.getActiveNetworkInfo();
		// A null active network counts as offline. The walking time must hide within a one-second
		// tick and show again once the network is restored.
		shadowOf(network).setActiveNetworkInfo(null);
		idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, walkingTime.getVisibility());
		shadowOf(network).setActiveNetworkInfo(connected);
		idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, walkingTime.getVisibility());

		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idleFor(Duration.ofSeconds(1));
		assertEquals(View.INVISIBLE, walkingTime.getVisibility());
	}

	@Test
	public void gpsNoticeOnceWhenTheWalkBackTakesTheTimeLeft() {
		startTracking(27);
		flow.startNotificationService();
		// Eleven fixes, from 30 to 630 m in steps of 60 m, walk away from the car.
		for (int meters = 30; meters <= 630; meters += 60) {
			walkTo(meters, 0);
		}
		// Idles until 14 minutes remain by the service's total, past the 15-minute mark, yet no
		// warning may be posted.
		idleFor(Duration.ofMillis(NotificationService.totalTime - 14 * 60000));
		assertNull("the 15 min warning is left to the GPS notice", flow.lastNotification());

		// 210 more seconds leave 630 s, which is 10.5 minutes. The next fix must bring the notice
		// with 10 in its title and text, and stop GPSService.
		idleFor(Duration.ofSeconds(210));
		walkTo(630, 90);
		Notification notice = flow.lastNotification();
		assertEquals(flow.app.getString(R.string.gps_title_pt1) + " 10 " + flow.app.getString(R.string.gps_title_pt2s),
				notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(flow.app.getString(R.string.gps_content_pt1) + " 10 " + flow.app.getString(R.string.minutesfrom),
				notice.extras.getString(Notification.EXTRA_TEXT));
		assertFor(shadowOf(flow.app).getNextStoppedService(), GPSService.class);

		((NotificationManager) flow.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// After the notification is cancelled, a further fix must post nothing, so the notice
		// comes only once.
		walkTo(630, 180);
		assertNull(flow.lastNotification());
	}

	@Test
	public void theMapShowsWhereTheCarIs() {
		startTracking(60);
		CountdownActivity countdown = flow.openCountdownFromSettings();
		walkTo(0, 0);
		walkTo(100, 0);

		// The map item must pass the first fix's coordinates, not those of the latest fix 100 m
		// north.
		shadowOf(countdown).clickMenuItem(R.id.mappa);
		Intent map = assertFor(shadowOf(countdown).getNextStartedActivity(), MapActivity.class);
		assertEquals(CAR_LAT, map.getDoubleExtra("startLat", 0), 1e-9);
		assertEquals(CAR_LON, map.getDoubleExtra("startLon", 0), 1e-9);

		// Creating MapActivity alone must fire the geo view intent and finish it.
		MapActivity activity = Robolectric.buildActivity(MapActivity.class, map).create().get();
		Intent shown = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shown.getAction());
		assertEquals("geo:" + CAR_LAT + "," + CAR_LON + "?q=" + CAR_LAT + "," + CAR_LON, shown.getData().toString());
		assertTrue(activity.isFinishing());
	}
}
