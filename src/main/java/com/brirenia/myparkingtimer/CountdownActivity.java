package com.brirenia.myparkingtimer;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.sql.Time;

/**
 * An activity for countdown.
 */
public class CountdownActivity extends Activity {

    private Intent settingsActivity;
    private Intent gpsService;
    private Intent notificationService;
    private double startLat, startLon;
    private TextView countText, distanceText, timeText;
    private long millisUntilFinished;
    private boolean isEnd, byNot, wasGPS;
    private int endHour, endMinute, currentHours, currentMinutes, currentSeconds,
    		currentInMillis, endInMillis, hours, minutes, seconds;
    private String minutesS, hoursS, secondsS;
    private Typeface font;
    private ActionBar actionBar;
    private LocationManager locationManager;
    private boolean isGpsNot;
    private static final String TAG = CountdownActivity.class.getSimpleName();
    private boolean received;


    /* **************************************
  	 * 
  	 *              BROADCASTS
     * 
  	 *****************************************/

    // Receives information about position changes
     private BroadcastReceiver br = new BroadcastReceiver() {
 	    
         @Override
         public void onReceive(Context context, Intent intent) {
       	 received = true;
       	 startLat = intent.getExtras().getDouble("startLat");
       	 startLon = intent.getExtras().getDouble("startLon");
       	 Log.d(TAG, "startLat by receiver: " + startLat);
       	 Log.d(TAG, "startLon by receiver: " + startLon);
             distanceText.setText("metri: " + intent.getExtras().getInt("distance"));
       	 // The time is in whole minutes: above 1 uses the plural string, exactly 1 the singular,
       	 // and 0 or less the "less than one" text.
       	 if (intent.getExtras().getInt("time") > 1) {
       		 timeText.setText(getString(R.string.youare) + " " + intent.getExtras().getInt("time") + " " + getString(R.string.minutesfrom));
       	 } else if (intent.getExtras().getInt("time") == 1) {
       		 timeText.setText(getString(R.string.youare) + " " + intent.getExtras().getInt("time") + " " + getString(R.string.minutefrom));
       	 } else {
       		 timeText.setText(getString(R.string.lessthanone));
       	 }
         }
     };
     
     // Receives information from notification service to update time left
     private BroadcastReceiver br2 = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// A "theEnd" broadcast freezes the display at zero and stops location tracking. The
			// catch keeps a failed stop from breaking the receiver.
			if (intent.getBooleanExtra("theEnd", false)) {
				countText.setText("00:00:00");
				try {
					stopService(gpsService);
					timeText.setVisibility(View.INVISIBLE);
				} catch (Exception ex) {
					
				}
				return;
			} else {
				// Without the extra the previous value is kept, so the display repeats the last
				// count.
				millisUntilFinished = intent.getLongExtra("millisUntilFinished", millisUntilFinished);
		    	// Hours are not taken modulo 24. Example: 3,725,000 ms gives 1 h, 2 min, 5 s,
		    	// shown as "01:02:05".
		    	hours = (int) ((millisUntilFinished / (60 * 60 * 1000)));
		    	hoursS = "" + hours;
		    	minutes = (int) ((millisUntilFinished / (60 * 1000)) % 60);
		    	minutesS = "" + minutes;
		    	seconds = (int) ((millisUntilFinished / 1000) % 60);
		    	secondsS = "" + seconds;
		    	if (hours < 10) {
		    		hoursS = "0" + hoursS;
		    	}
		    	if (minutes < 10) {
		    		minutesS = "0" + minutesS;
		    	}
		    	if (seconds < 10) {
		    		secondsS = "0" + secondsS;
		    	}
		    	countText.setText(hoursS + ":" + minutesS + ":" + secondsS);
			}
			
			// without gps or internet connection there is no information about
			// the walking time, so it is hidden to avoid confusing the user
			if (isGPSEnabled() && isGEnabled()) {
				// Visibility is only restored if GPS and a network were both available when the
				// activity was created.
				if (wasGPS) {
					timeText.setVisibility(View.VISIBLE);
				}
			} else {
				timeText.setVisibility(View.INVISIBLE);
			}
		}
    	 
     };

    /* **************************************
  	 * 
  	 *              METHODS
     * 
  	 *****************************************/

    
    

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// Register broadcasts
	 // br receives the walking distance and time on "COUNTDOWN" and br2 receives the time left on
	 // "NOT". They are registered here and again in onResume, and every unregister is wrapped in a
	 // try because unregistering a receiver that is not registered throws
	 // IllegalArgumentException.
	 registerReceiver(br, new IntentFilter(GPSService.BROADCAST_COUNTDOWN));
	 registerReceiver(br2, new IntentFilter(NotificationService.BROADCAST_NOT));
	 // requestWindowFeature has to come before setContentView, otherwise the framework throws.
	 requestWindowFeature(Window.FEATURE_ACTION_BAR);
	 actionBar = getActionBar();
	 font = Typeface.createFromAsset(getAssets(), "fonts/BrireNia.otf");
	 setUpActionBar();
	 setContentView(R.layout.activity_countdown);
	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        
	 isEnd = false;

	 notificationService = new Intent(this, NotificationService.class);
	 timeText = findViewById(R.id.time);
	 distanceText = findViewById(R.id.distance);
	 distanceText.setVisibility(View.INVISIBLE);
	 countText = findViewById(R.id.countText);
	 countText.setTypeface(font);
	 settingsActivity = new Intent(this, SettingsActivity.class);
	 gpsService = new Intent(this, GPSService.class);
	 locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	 // wasGPS records whether GPS and a network were both on at creation. br2 only shows the
	 // walking time again when this was true.
	 if (isGPSEnabled() && isGEnabled()) {
		wasGPS= true;
	 } else {
		 timeText.setVisibility(View.INVISIBLE);
		 wasGPS = false;
	 }
	
	 
}

@Override
protected void onStart() {
	super.onStart();
	Log.d(TAG, "Started");
	received = true;

    // Gives additional information to the class in order to determine
		// the type of calling
	byNot = getIntent().getBooleanExtra("byNot", false);
	
	// byNot tells whether the activity was opened from the notification ("byNot" extra true) or
	// from SettingsActivity.
	if (!byNot) {
		// called by SettingsActivity
		
		
	 	// Retrieve information about hour end from settings
	     endHour = SettingsActivity.endHour;
	     endMinute = SettingsActivity.endMinute;
	     // Clock times are milliseconds since midnight and at most 86,399,000, so an int holds
	     // them. Example: 18:30 gives 66,600,000.
	     endInMillis = (endHour * 60 * 60 + endMinute * 60) * 1000;
	     
	     // Get current hour info and convert in milliseconds
	     currentHours = new Time(System.currentTimeMillis()).getHours();
	     currentMinutes = new Time(System.currentTimeMillis()).getMinutes();
	     currentSeconds = new Time(System.currentTimeMillis()).getSeconds();
	     currentInMillis = (currentHours * 60 * 60 + currentMinutes
				* 60 + currentSeconds) * 1000;
	     
	     isEnd = NotificationService.isEnd;

	    	// Check if you have already run out time
	    if (isEnd && currentInMillis  >= endInMillis) {
	    	// With the end already reached, end and now become equal, which below yields exactly
	    	// 24 hours and so the "00:00:00" display.
	    	endInMillis = currentInMillis;
	    }
}
	else {
		// called by notification
		byNot= false;
		isGpsNot = getIntent().getBooleanExtra("gpsNot", false);
		
		// retrieve information about hour end from notification service
	     endHour = NotificationService.endHour;
	     endMinute = NotificationService.endMinute;
	     endInMillis = (endHour * 60 * 60 + endMinute * 60) * 1000;
	     
	     // get current hour info and convert in milliseconds
	     currentHours = new Time(System.currentTimeMillis()).getHours();
	     currentMinutes = new Time(System.currentTimeMillis()).getMinutes();
	     currentSeconds = new Time(System.currentTimeMillis()).getSeconds();
		 currentInMillis = (currentHours * 60 * 60 + currentMinutes
					* 60 + currentSeconds) * 1000;
	    	// check if you have already run out time
	    if (NotificationService.isEnd && currentInMillis  >= endInMillis) {
	    	// When opened from the notification, a passed end time is clamped the same way once
	    	// the timer has ended.
	    	endInMillis = currentInMillis;
	    }
	    		try {
	    			timeText.setVisibility(View.INVISIBLE);
	    			received = false;
	    		} catch (Exception ex){}
	}
	
    // Check if you have already run out time
    if (endInMillis <= currentInMillis) {
		
	    // End not later than now: count until the end hour of the next day
		millisUntilFinished = 24*60*60*1000 - currentInMillis + endInMillis;
		
	} else {
		// The branch above wraps past midnight: now 23:00 (82,800,000) and end 01:00 (3,600,000)
		// give 86,400,000 - 82,800,000 + 3,600,000 = 7,200,000, which is two hours. An end equal
		// to now counts as a full day.
		millisUntilFinished = endInMillis - currentInMillis;
	}
	hours = (int) ((millisUntilFinished / (60 * 60 * 1000)));
	
	hoursS = "" + hours;
	minutes = (int) ((millisUntilFinished / (60 * 1000)) % 60);
	minutesS = "" + minutes;
	seconds = (int) ((millisUntilFinished / 1000) % 60);
	secondsS = "" + seconds;
	if (hours < 10) {
		hoursS = "0" + hoursS;
	}
	if (minutes < 10) {
		minutesS = "0" + minutesS;
	}
	if (seconds < 10) {
		secondsS = "0" + secondsS;
	}
	// hours reaches 24 only when millisUntilFinished is exactly 86,400,000, meaning the end equals
	// now, and that is shown as "00:00:00".
	if (hours == 24) {
		hoursS = "00";
	}
	countText.setText(hoursS + ":" + minutesS + ":" + secondsS);
    // At zero the location service is stopped and the walking time hidden, as in br2's "theEnd"
    // case.
    if (countText.getText().equals("00:00:00")) {
		
		try {
			stopService(gpsService);
			timeText.setVisibility(View.INVISIBLE);
		} catch (Exception ex) {
			
		}
	}

}


public void share() {

// Intent to share a text
final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
// sets the MIME type to plain text.
sharingIntent.setType("text/plain");
// Body of the message, retrived using a string resource
String shareBody = getString(R.string.sharecontent);
sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
// place the message into the Intent.
sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
startActivity(Intent.createChooser(sharingIntent, getString(R.string.shareon)));
	
}
/**
 * Set up the custom action bar.
 */
private void setUpActionBar() {
	// The title is coloured white through an HTML font tag.
	actionBar.setTitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.app_name) + "</font>"));
	actionBar.setIcon(R.drawable.ic_launcher);
	actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00499f")));
	
}

/**
 * Stops location service and notification service and goes back to settings
 * activity.
 */
public void reset() {
	// The receivers may already be unregistered by onPause, and the catch absorbs the resulting
	// exception. Both services are stopped before returning to the settings screen.
	try{
		unregisterReceiver(br);
		unregisterReceiver(br2);
	} catch (Exception ex) {
		
	}
	stopService(gpsService);
	stopService(notificationService);
	isEnd = true;
	startActivity(settingsActivity);
}


@Override
public boolean onCreateOptionsMenu(Menu menu) {

getMenuInflater().inflate(R.menu.countdown, menu);
return true;
}

/**
 * Set items' actions for action bar.
 * @param item is the menu item
 * @return true if a menu item is pressed
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	
	switch(item.getItemId()) {
	case (R.id.submenu):
		Log.d(TAG, "submenu pressed");
		
		break;
// Launch a map activity showing where we are parked
	case (R.id.mappa):
		// These are the last coordinates received through br. Both are 0.0 until a "COUNTDOWN"
		// broadcast arrives.
		Intent mappa = new Intent(this, MapActivity.class);
		mappa.putExtra("startLat", startLat);
		mappa.putExtra("startLon", startLon);
		startActivity(mappa);
	
		break;

	case (R.id.reset):
		reset();
		break;
		
	case (R.id.contact):
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://contact.example/"));
		startActivity(web);
		break;
	case (R.id.share):
		this.share();
		break;
		
     default:
         return super.onOptionsItemSelected(item);
	}
	return true;
}

@Override
protected void onResume() {
	super.onResume();
	registerReceiver(br, new IntentFilter(GPSService.BROADCAST_COUNTDOWN));
	registerReceiver(br2, new IntentFilter(NotificationService.BROADCAST_NOT));
}

@Override
protected void onPause() {
	  super.onPause();
	  Log.d(TAG, "paused");
	  try{
			unregisterReceiver(br);
			unregisterReceiver(br2);
		} catch (Exception ex) {
			
		}
}

/**
 * Stops location service and notification service and goes back to settings
 * activity.
 */
@Override
public void onBackPressed() {
    	// Back does more than finish the activity: it also stops both services.
    	reset();
}

@Override
public void onStop() {
	super.onStop();
	Log.d(TAG, "Stopped");
	try{
		unregisterReceiver(br);
		unregisterReceiver(br2);
	} catch (Exception ex) {
		
	}
	isEnd = true;
}

@Override
public void onDestroy() {
   super.onDestroy();
   Log.d(TAG, "destroyed");
   try{
		unregisterReceiver(br);
		unregisterReceiver(br2);
	} catch (Exception ex) {
		
	}
   // Leaving the activity for good stops tracking and the notification service even without reset.
   stopService(gpsService);
   stopService(notificationService);
   isEnd = true;
}

// checks if internet connection is enabled

public boolean isGEnabled() {
	 // Any active network counts, whether or not it is connected. getActiveNetworkInfo returns
	 // null only when there is no default network.
	 ConnectivityManager cm = 
		        (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE); 
		    NetworkInfo ni = cm.getActiveNetworkInfo();
		    if (ni != null)
		        return true;
		    return false;
}

// checks if gps is enabled

public boolean isGPSEnabled() {
	// This uses the locationManager set in onCreate, so calling it earlier would fail on a null
	// reference.
	return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);


}

@Override
public void  onRestart() {
	super.onRestart();
	Log.d(TAG, "onRestart");
	// The walking time is hidden after returning. br2 shows it again on its next broadcast if GPS
	// and a network are on and were on at creation.
	timeText.setVisibility(View.INVISIBLE);
}

}
