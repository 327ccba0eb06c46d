package com.brirenia.myparkingtimer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shows where the car is parked (extras startLat and startLon) with a marker on the device's
 * map, then finishes.
 */
public class MapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String point = getIntent().getDoubleExtra("startLat", 0) + ","
				+ getIntent().getDoubleExtra("startLon", 0);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point)));
		finish();
	}
}
