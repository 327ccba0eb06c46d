/*
 * Lets the user pick an end time and starts the parking countdown. Start stores the picked time in
 * the static endHour/endMinute before starting NotificationService, which reads them in its
 * onStart. GPSService is started only when both the GPS provider and a network are available.
 * Without them, the first press shows an alert; once it is acknowledged, later presses start the
 * countdown without GPS. An interstitial ad is shown as soon as it loads, and the menu offers
 * sharing, reset, a contact page and system settings screens.
 */
package com.brirenia.myparkingtimer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.sql.Time;

public class SettingsActivity extends Activity {
	
	private static final String TAG = SettingsActivity.class.getSimpleName();

	private ActionBar actionBar;
	private Button start;
	private LocationManager gps;
	private int hours, minutes;
	private TimePicker timePicker;
	private Intent gpsService, notificationService, countdown;
	private boolean noClicked, gpsClicked, gClicked;
	private boolean isFirstAlertIssued;
	private InterstitialAd mInterstitialAd;
	private AdRequest adRequest;
	public static int endHour, endMinute, endInSeconds;
	public static final String NOME = "end";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The action bar feature is requested before any content is set, as window features
		// require.
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR);

		super.onCreate(savedInstanceState);
		actionBar = getActionBar();
		setUpActionBar();
		setContentView(R.layout.activity_settings);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Any failure while setting up the ad is swallowed, so the activity carries on without it.
		try {			//Admob
			mInterstitialAd = new InterstitialAd(this);
	        mInterstitialAd.setAdUnitId(getString(R.string.banner_ad_unit_id));
			adRequest = new AdRequest.Builder().build();
	    	if(adRequest!=null){
	    		mInterstitialAd.loadAd(adRequest);
	    	}
	        mInterstitialAd.setAdListener(new AdListener() {
	    		@Override
	    		public void onAdLoaded() {
	    			mInterstitialAd.show();
	    		}
	        });
		} catch (Exception e) {}

		isFirstAlertIssued = false;

		gpsService = new Intent(this,GPSService.class);
		notificationService = new Intent(this, NotificationService.class);
		countdown = new Intent(this, CountdownActivity.class);
		gps = (LocationManager) getSystemService(LOCATION_SERVICE);
		start = findViewById(R.id.startBtn);
		timePicker = findViewById(R.id.timePicker);
		// The picker starts at the current hour and minute. Left unchanged, that end time is not
		// later than now in NotificationService, so it counts to the same time tomorrow.
		hours = new Time(System.currentTimeMillis()).getHours();
		minutes = new Time(System.currentTimeMillis()).getMinutes();

		// Uses 12- or 24-hour display according to the device setting.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
		timePicker.setCurrentHour(hours);
		timePicker.setCurrentMinute(minutes);
		timePicker.setOnTimeChangedListener(onTimeChanged);
	}

	@Override
	protected void onStart() {
		super.onStart();

		noClicked = true;
		gpsClicked = false;
		gClicked = false;

		gps = (LocationManager) getSystemService(LOCATION_SERVICE);

		// The listener is set on every onStart, replacing the previous one.
		start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isGPSEnabled() && isGEnabled()) {
					// The statics must be written before startService, because the service reads
					// them when it starts.
					endHour = timePicker.getCurrentHour();
					endMinute = timePicker.getCurrentMinute();
					endInSeconds = (endHour*3600) + (endMinute*60);
					
					if (isGPSEnabled() && isGEnabled()) {
						startService(gpsService);
					}
					startService(notificationService);
					countdown.putExtra("hours", timePicker.getCurrentHour());
					countdown.putExtra("minutes", timePicker.getCurrentMinute());
					startActivity(countdown);
				} else {
					// A missing service first shows the alert. isFirstAlertIssued becomes true
					// only when the user taps OK, and after that presses start the countdown
					// anyway.
					if (!isFirstAlertIssued) {
						showBothAlert();
					} else {
						endHour = timePicker.getCurrentHour();
						endMinute = timePicker.getCurrentMinute();
						endInSeconds = (endHour*3600) + (endMinute*60);
						
						if (isGPSEnabled() && isGEnabled()) {
							startService(gpsService);
						}
						startService(notificationService);
						countdown.putExtra("hours", timePicker.getCurrentHour());
						countdown.putExtra("minutes", timePicker.getCurrentMinute());
						startActivity(countdown);
					}
				}
			}
		});
		// Re-alerts every time the activity becomes visible while GPS or the network is missing.
		if(!isGPSEnabled() || !isGEnabled()) {
			showBothAlert();
		}
	}

	@Override
	public void onBackPressed() {}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; anything else falls through to the superclass.
		boolean value = true;
		switch (item.getItemId()) {
		case R.id.share:
				share();
			break;
		case R.id.submenu:
				Log.d(TAG, "submenu pressed");
			break;
			
		case R.id.reset:
			reset();
			break;
			
		case R.id.contact:
				Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://contact.example/form"));
				startActivity(web);
			break;
			
		case R.id.geo:
		   startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			break;
			
		case R.id.wifi:
			// Opens the data roaming settings screen by its action string.
			startActivity(new Intent("android.settings.DATA_ROAMING_SETTINGS"));
			break;
			
		default:
			value = super.onOptionsItemSelected(item);
			break;
		}
		return value;
	}
	
	private void setUpActionBar() {
		actionBar.setTitle("");
		actionBar.setIcon(new ColorDrawable(Color.parseColor("#00499f")));
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00499f")));
	}
	
	/**
	 * Starts a fresh settings screen and stops both services. Stopping NotificationService runs
	 * its onDestroy, which cancels the timer.
	 */
	public void reset() {
		Intent restart = new Intent(this, SettingsActivity.class);
		startActivity(restart);
		stopService(gpsService);
		stopService(notificationService);
	}
	
	public void share() {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = getString(R.string.sharecontent);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		startActivity(Intent.createChooser(sharingIntent, getString(R.string.shareon)));
	}

	/**
	 * Mirrors the picker into hours/minutes. Start reads the picker directly, not these fields.
	 */
	private TimePicker.OnTimeChangedListener onTimeChanged = new TimePicker.OnTimeChangedListener() {

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			hours = timePicker.getCurrentHour();
			minutes = timePicker.getCurrentMinute();
			Log.d(TAG, hours + " : " + minutes);
		}
	};

	public int getHours() {
		return hours;
	}

	public void setHours(int hours) {
		this.hours = hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}
	
	/**
	 * Logs when the network provider is on, but returns only the GPS provider's state.
	 */
	public boolean isGPSEnabled(){

		if (gps.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Log.d(TAG,"GPS Enabled");
		}
		return gps.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	public void showBothAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog is not cancelable, so tapping OK is the only way to close it, and that tap is
		// what sets isFirstAlertIssued.
		builder.setTitle(R.string.both_alert_title).setMessage(R.string.both_alert_message).setCancelable(false)
		.setNeutralButton(R.string.ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				isFirstAlertIssued = true;
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Any active network counts, whether or not it is connected.
	 */
	public boolean isGEnabled() {
		ConnectivityManager cm = (ConnectivityManager) 
				getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni != null){
			return true;
		} else {
			return false;
		}
	}
}
