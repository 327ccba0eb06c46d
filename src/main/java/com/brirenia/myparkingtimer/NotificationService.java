/*
 * Counts down to the end time picked in SettingsActivity and warns the user with notifications as
 * it nears. onStart reads the static endHour/endMinute, so they must be set before the service
 * starts. It then runs a one-second CountDownTimer that broadcasts the time left and posts
 * reminders at one hour, 30 and 15 minutes. A receiver takes estimates from GPSService broadcasts,
 * can post one GPS-based notice, and its range flags suppress reminders in windows that notice
 * covers. Every alert sets the shared title/content fields and then calls buildNotification, which
 * reads them.
 */
package com.brirenia.myparkingtimer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import java.sql.Time;

public class NotificationService extends Service{
	
	private NotificationManager notificationManager;
	private Notification notification;
	private PendingIntent pendingIntent;
	private CountDownTimer cdt;
	public static final String BROADCAST_NOT = "NOT";
	
	/**
	 * Public and static, so other classes can read the end time, the total and the finished state
	 * without a reference to this service.
	 */
	public static int endInSeconds, endHour, endMinute, totalTime;
	private int currentHours, currentMinutes, currentSeconds, currentInSeconds;
	private String title, content;
	private Uri sound;
	private Bitmap largeIcon;
	private int smallIcon;
	private boolean is1hNotificated, is30mNotificated, is15mNotificated;
	private boolean isgpsIssued;
	private int whenGPSIssued;
	private Intent countdown, gpsService, toCountdown;
	private LocationManager gps;

	private boolean byNot;

	/**
	 * timeUntilFinish holds milliseconds until the first tick and whole minutes after it, which is
	 * the unit the receiver compares against.
	 */
	private int timeUntilFinish, stimatedTime;
	private boolean timesCoincide = false, isn0 = true;
	private boolean isGPSInRange1hFuture = false, isGPSInRange30mFuture = false, isGPSInRange15mFuture = false;
	private boolean isGPSInRange1hPast = false, isGPSInRange30mPast = false, isGPSInRange15mPast = false;
	public static boolean isEnd;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		gps = (LocationManager) getSystemService(LOCATION_SERVICE);
		registerReceiver(br, new IntentFilter(GPSService.BROADCAST_NOTIFICATION));
		is1hNotificated = false;
		is30mNotificated = false;
		is15mNotificated = false;
		countdown = new Intent(getApplicationContext(), CountdownActivity.class);
		toCountdown = new Intent(BROADCAST_NOT);
		gpsService = new Intent(getApplicationContext(), GPSService.class);
		endHour = SettingsActivity.endHour;
		endMinute = SettingsActivity.endMinute;
		
		Log.d("TAG", "endh: " + endHour + " endm: " + endMinute);
		
		// The end time of day in seconds after midnight, e.g. 08:00 gives 28800.
		endInSeconds = (endHour*3600) + (endMinute*60);

		currentHours = new Time(System.currentTimeMillis()).getHours();			//total time
		currentMinutes = new Time(System.currentTimeMillis()).getMinutes();
		currentSeconds = new Time(System.currentTimeMillis()).getSeconds();
		currentInSeconds = (currentHours*3600) + (currentMinutes*60) + currentSeconds;
		
		// An end time not later than now is taken as tomorrow; e.g. now 22:30:00 (81000 s) and end
		// 08:00 give (86400-81000)+28800 = 34200 s, and an end equal to now gives a full 24 hours.
		if (endInSeconds <= currentInSeconds) {
			totalTime = ((86400-currentInSeconds)+endInSeconds)*1000;
		} else {
			totalTime = (endInSeconds-currentInSeconds)*1000;
		}
		timeUntilFinish = totalTime;
		
		toCountdown.putExtra("millisUntilFinish", totalTime);
		
		largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);	//notification making
		sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		this.notificationManager = (NotificationManager)getApplicationContext().getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
		smallIcon = R.drawable.notification_ic;

		cdt = new CountDownTimer(totalTime,1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				
				if (totalTime == 0) {
					title = getString(R.string.app_name);
					content = getString(R.string.zeroh);
					Log.d("TAG", "tempo scaduto");
					buildNotification();
				}

				// Each threshold carries 999 extra ms, so a reminder fires on the first tick at or
				// below its mark, and only once per run through its flag. It is skipped when a GPS
				// notice covers that window, or when the run is too short: 75 minutes for the
				// hour, 45 for half an hour, 25 for a quarter.
				if ((millisUntilFinished < 3600999) && (!is1hNotificated) && !isGPSInRange1hFuture && !isGPSInRange1hPast && totalTime >=4500000) {
					title = getString(R.string.app_name);
					content = getString(R.string.oneh);
					Log.d("TAG", "manca un'ora");
					is1hNotificated = true;
					buildNotification();
				}

				if ((millisUntilFinished < 1800999) && (!is30mNotificated) && !isGPSInRange30mFuture && !isGPSInRange30mPast && totalTime >=2700000) {
					title = getString(R.string.app_name);
					content = getString(R.string.thirtyh);
					Log.d("TAG", "manca mezz'ora");
					is30mNotificated = true;
					buildNotification();
				}

				if ((millisUntilFinished < 900999) && (!is15mNotificated) && !isGPSInRange15mFuture && !isGPSInRange15mPast && totalTime >=1500000) {
					title = getString(R.string.app_name);
					content = getString(R.string.fifteenh);
					Log.d("TAG", "manca un quarto d'ora");
					is15mNotificated = true;
					buildNotification();
				}
				
				// Integer division truncates to minutes, e.g. 5,399,000 ms gives 89.
				timeUntilFinish = (int) (millisUntilFinished/(1000*60));	
				toCountdown.putExtra("millisUntilFinished", millisUntilFinished);
				toCountdown.putExtra("theEnd", false);
				isEnd = false;
				sendBroadcast(toCountdown);
			}

			@Override
			public void onFinish() {
				isEnd = true;
				toCountdown.putExtra("theEnd", true);
				sendBroadcast(toCountdown);
				title = getString(R.string.app_name);
				content = getString(R.string.zeroh);
				Log.d("TAG", "tempo scaduto");
				buildNotification();
				try {
					stopService(gpsService);
				} catch (Exception e) {}
				
				stopSelf();
			}
		}.start();
	}
	
	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of the existing pending intent.
	 * Notification id 0 means each new notice replaces the previous one.
	 */
	public void buildNotification() {

		byNot = true;

		countdown.putExtra("byNot",byNot);
		//creare l'intent che verrà attivato dalla notifica
		pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, countdown, PendingIntent.FLAG_UPDATE_CURRENT);
		//costruire la notifica
		notification = new Notification.Builder(getApplicationContext()).setAutoCancel(true)
				.setContentTitle(title).setContentText(content).setLargeIcon(largeIcon)
				.setSmallIcon(smallIcon).setSound(sound).setVibrate(new long[]{500,500,500,500,500})
				.setLights(Color.BLUE, 3000, 1000).setContentIntent(pendingIntent).build();
		notification.flags|=Notification.FLAG_AUTO_CANCEL;
		//notificare all'utente
		notificationManager.notify(0,notification);
		Log.d("TAG", "notifica costruita");
	}

	BroadcastReceiver br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Logs the previous estimate, because the new one is read only on the next line.
			Log.d("TAG", "ricevuto. time left: " + timeUntilFinish + ", stimatedTime: " + stimatedTime);
			stimatedTime = intent.getExtras().getInt("time");
			if (stimatedTime == timeUntilFinish) {
				timesCoincide = true;
			} else {
				timesCoincide = false;
			}
			if (stimatedTime == 0) {
				isn0 = false;
			} else {
				isn0 = true;
			}
			// Future ranges test the new estimate in minutes: (50,60], (20,30] and (5,15]. Past
			// ranges test the minutes left when the GPS notice went out: [60,70), [30,40) and
			// [15,20).
			if ((stimatedTime > 50) && (stimatedTime <= 60)) {
				isGPSInRange1hFuture = true;
			} else {
				isGPSInRange1hFuture = false;
			}
			if (!isgpsIssued) {
				isGPSInRange1hPast = false;
			} else {
				if ((whenGPSIssued >= 60) && (whenGPSIssued < 70)) {
					isGPSInRange1hPast = true;
				} else {
					isGPSInRange1hPast = false;
				}
			}
			if ((stimatedTime > 20) && (stimatedTime <= 30)) {
				isGPSInRange30mFuture = true;
			} else {
				isGPSInRange30mFuture = false;
			}
			if (!isgpsIssued) {
				isGPSInRange30mPast = false;
			} else {
				if ((whenGPSIssued >= 30) && (whenGPSIssued < 40)) {
					isGPSInRange30mPast = true;
				} else {
					isGPSInRange30mPast = false;
				}
			}
			if ((stimatedTime > 5) && (stimatedTime <= 15)) {
				isGPSInRange15mFuture = true;
			} else {
				isGPSInRange15mFuture = false;
			}
			if (!isgpsIssued) {
				isGPSInRange15mPast = false;
			} else {
				if ((whenGPSIssued >= 15) && (whenGPSIssued < 20)) {
					isGPSInRange15mPast = true;
				} else {
					isGPSInRange15mPast = false;
				}
			}
			// Fires only when the estimate equals the minutes left, is non-zero, no GPS notice has
			// been posted yet, and both the GPS provider and a network are available.
			if (timesCoincide && (isn0) && (!isgpsIssued) && isGPSEnabled() && isGEnabled()) {
				isgpsIssued = true;
				whenGPSIssued = timeUntilFinish;
				// The singular or plural wording is chosen by the minutes left, while the number
				// shown is the estimate.
				if (timeUntilFinish == 1) {
					title = getString(R.string.gps_title_pt1) + " " + stimatedTime + " " + getString(R.string.gps_title_pt2);
					content = getString(R.string.gps_content_pt1) + " " + stimatedTime + " " + getString(R.string.minutefrom);	
				} else {
					title = getString(R.string.gps_title_pt1) + " " + stimatedTime + " " + getString(R.string.gps_title_pt2s);
					content = getString(R.string.gps_content_pt1) + " " + stimatedTime + " " + getString(R.string.minutesfrom);
				}
				Log.d("TAG", "gps not");
				// The extra travels through the notification's pending intent to
				// CountdownActivity.
				countdown.putExtra("gpsNot", true);
				try {
					stopService(gpsService);
				}catch (Exception e) {}
				buildNotification();
			}
		}
	};

	/**
	 * Returns true whenever any active network exists. It does not check whether that network is
	 * connected.
	 */
	public boolean isGEnabled() {

		ConnectivityManager cm = (ConnectivityManager) 
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni != null){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Logs when the network provider is on, but the result reflects only the GPS provider.
	 */
	public boolean isGPSEnabled(){

		if (gps.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Log.d("TAG","GPS Enabled");
		}
		return gps.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
		cdt.cancel();
		isEnd = true;
		stopSelf();
	}
}
