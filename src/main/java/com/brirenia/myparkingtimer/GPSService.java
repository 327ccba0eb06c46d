/*
 * Tracks the walk away from the parked car and broadcasts it. Each location update re-polls the
 * last known network and GPS fixes. The first fix becomes the start location, and later fixes
 * update a static distance from it. A jump filter drops sudden outliers. Each update sends the
 * distance, an estimated walking time in minutes and the start coordinates to the COUNTDOWN and
 * NOTIFICATION listeners. The distance and start fields are static, so other classes read them
 * through the static getters; the service cannot be bound.
 */
package com.brirenia.myparkingtimer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class GPSService extends Service implements LocationListener {

	 	protected LocationManager locationManager;
	    private boolean isGPSEnabled, isNetEnabled;
	    private double newLatitude, newLongitude;
	    /**
	     * Largest change in distance from start, in metres, that one reading may make before it
	     * counts as an outlier.
	     */
	    public static final int MAX_CHANGE_METERS = 120;
	    /**
	     * Number of outliers in a row that are dropped; the next one is accepted.
	     */
	    public static final int MAX_ERRORS = 8;
	    private static int distance;
	    private static Location newLocation;
	    private static Location startLocation;
	    private static Location location;
	    private Criteria criteria;
	    private Intent countdown;
	    private Intent notifications;
	    public static double startLatitude, startLongitude;
	    /**
	     * Estimated walking time in whole minutes, recomputed on each location update.
	     */
	    private static int stimatedTime;
	    public static final String TAG = "GPS";
	    public static final String BROADCAST_SETTINGS = "SETTINGS";
	    public static final String BROADCAST_COUNTDOWN = "COUNTDOWN";
	    public static final String BROADCAST_NOTIFICATION = "NOTIFICATION";
	    /**
	     * Outliers dropped in a row; any accepted reading resets it to zero.
	     */
	    private int errors;
	    private Intent settings;
	    // The minimum distance to change Updates in meters
	    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 30;
	   
	    // The minimum time between updates in milliseconds
	    private static final long MIN_TIME_CHANGE_FOR_UPDATES = 30;
	    /**
	     * Walking speed in metres per second, used to turn distance into time.
	     */
	    private static final double SPEED = 1;
	    /**
	     * True until the first fix has been stored as the start location.
	     */
	    private boolean first;
	    
	    @Override
	    public void onCreate() {
	    	super.onCreate();
	    	errors = 0;
						
	    	// Each broadcast intent is made once and reused. Extras put on it stay for later
	    	// sends, so the "started" extra rides along on every COUNTDOWN broadcast.
	    	settings = new Intent(BROADCAST_SETTINGS);
	    	settings.setPackage(getPackageName());
	    	countdown = new Intent(BROADCAST_COUNTDOWN);
	    	countdown.setPackage(getPackageName());
	    	notifications = new Intent(BROADCAST_NOTIFICATION);
	    	notifications.setPackage(getPackageName());
	        criteria = new Criteria();
	        criteria.setAccuracy(Criteria.ACCURACY_FINE);
	        first = true;
	        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
 
			locationManager.getBestProvider(criteria, true);
	        // Record whether GPS and network are enabled
	        if (getIsGPSEnabled()) {
	        	setIsGPSEnabled(true);
	        } else {
	        	setIsGPSEnabled(false);
	        }
	        
	        if (getIsNetEnabled()) {
	        	setIsNetEnabled(true);
	        } else {
	        	setIsNetEnabled(false);
	        }
	    }


		@Override
		public void onStart(Intent intent, int startId) {
			// Clears the static state left by an earlier run before taking the first fix.
			// Receivers can tell the service has begun from the "started" extra.
			startLatitude = 0;
			startLongitude = 0;
			newLatitude = 0;
			newLongitude = 0;
			distance = 0;
			stimatedTime = 0;
			getLocation();
	    	countdown.putExtra("started", true);
	    	sendBroadcast(countdown);
		}
		
		
		
		
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	    
		public void setIsGPSEnabled(boolean gps) {
			isGPSEnabled = gps;
		}
		
		public boolean getIsGPSEnabled() {
			return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		
		public void setIsNetEnabled(boolean net) {
			isNetEnabled = net;
		}
		
		public boolean getIsNetEnabled() {
			
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null)
					return true;
				return false;	
		}
		
		public void setStartLocation(Location startLoc) {
			startLocation = startLoc;
			startLatitude = startLoc.getLatitude();
			startLongitude = startLoc.getLongitude();
		}
		
		public static Location getStartLocation() {
			return startLocation;
		}
		
		public void setNewLocation(Location nwLoc) {
			newLocation = nwLoc;
		}
		
		public Location getNewLocation() {
			return newLocation;
		}
		
		/**
		 * If either location is still null, the exception is swallowed and the previous distance
		 * stays.
		 */
		public void setDistance() {
			try {
				distance = (int) startLocation.distanceTo(newLocation);
			} catch (NullPointerException ex) {
				
			}
		}
		
		public static int getDistance(){
			return distance;
		}
		
		public double getSpeed() {
			return SPEED;
		}
		
		public static int getStimatedTime() {
			return stimatedTime;
		}
		
		/**
		 * Registers this service for updates from each enabled provider, network first and then
		 * GPS. A GPS fix read second overwrites the returned location.
		 */
		public Location getLocation() {

			// First get location from Network Provider
			if (getIsNetEnabled()) {
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						MIN_TIME_CHANGE_FOR_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				if (locationManager != null) {
					location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (location != null) {
						
						// Setting starting location if it's the first time, otherwise updating 
									// current location
							
						if (first) {
							setStartLocation(location);
							Log.d(TAG, "start lat: " + startLocation.getLatitude() + " start lon: " + startLocation.getLongitude());
							first = false;
						} 
						
						// A reading is an outlier when its distance from start is more than 120 m
						// away from the current distance. For example, with the distance at 200 m,
						// a fix 350 m away exceeds 320 m and is dropped until eight have been
						// dropped in a row; the ninth is accepted.
						if (location.distanceTo(startLocation) > getDistance() + MAX_CHANGE_METERS || location.distanceTo(startLocation) < getDistance() - MAX_CHANGE_METERS) {
							
							if (errors < MAX_ERRORS)  {
								errors++;
								Log.d(TAG, "" + errors + " errori");
							} else {
								setNewLocation(location);
								setDistance();
								errors = 0;
								
							}
						} else {
							setNewLocation(location);
							setDistance();
							errors = 0;
						}
						try {
							Log.d(TAG, "new lat: " + newLocation.getLatitude() + " new lon: " + newLocation.getLongitude());
							Log.d(TAG, "distance: " + getDistance() + " speed: " + location.getSpeed());
						} catch (NullPointerException ex) {
							Log.d(TAG, "eccezione");
						}
					}
				}
			}

			// If GPS enabled, get latitude/longitude using GPS Services
			if (getIsGPSEnabled()) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						MIN_TIME_CHANGE_FOR_UPDATES,
						MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
				if (locationManager != null) {
					location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (location != null) {
						
						// Setting starting location if it's the first time, otherwise updating 
									// current location
							
						
						if (first || startLocation.getLatitude() == 0) {
							setStartLocation(location);
							Log.d(TAG, "start lat: " + startLocation.getLatitude() + " start lon: " + startLocation.getLongitude());
							first = false;
						} 
						
						if (location.distanceTo(startLocation) > getDistance() + MAX_CHANGE_METERS || location.distanceTo(startLocation) < getDistance() - MAX_CHANGE_METERS) {
							
							if (errors < MAX_ERRORS)  {
								errors++;
								
							} else {
								setNewLocation(location);
								setDistance();
								errors = 0;
								
							}
						} else {
							setNewLocation(location);
							setDistance();
							errors = 0;
						}
						try {
							Log.d(TAG, "new lat: " + newLocation.getLatitude() + " new lon: " + newLocation.getLongitude());
							Log.d(TAG, "distance: " + getDistance() + " time: " + location.getSpeed());
						} catch (NullPointerException ex) {
							Log.d(TAG, "eccezione");
						}
					}
				}
			}
			return location;
		}
		
		@Override
		public void onDestroy() {
		   super.onDestroy();
		   // Zeroes the shared static fields so readers see no stale distance once tracking stops.
		   startLatitude = 0;
		   startLongitude = 0;
		   newLatitude = 0;
		   newLongitude = 0;
		   distance = 0;
		   stimatedTime = 0;
		   // Stops update delivery to this listener for both providers.
		   locationManager.removeUpdates(GPSService.this);
		   Log.d(TAG, "Destroying GPS");
		   stopSelf();
		}
		
		/**
		 * The passed location is ignored. Each callback re-reads both providers' last known fixes
		 * through getLocation, then publishes. Any exception skips that update's broadcasts.
		 */
		@Override
		 public void onLocationChanged(Location location) {  
			try {
				getLocation(); 
				
				// get the stimated time from distance and speed.
				stimatedTime = ((int) (getDistance() / getSpeed())) / 60;
	    	
				// put all the updated info in a intent to send them to Activities.
				countdown.putExtra("distance", getDistance());
				countdown.putExtra("time", getStimatedTime());
				// The activity reads these to show the parking spot on the map.
				countdown.putExtra("startLat", startLatitude);
				countdown.putExtra("startLon", startLongitude);
				sendBroadcast(countdown);
				notifications.putExtra("time", stimatedTime);
				sendBroadcast(notifications);
			} catch (Exception ex) {
				
			}
	  }

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}

		
}
