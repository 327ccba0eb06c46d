package com.brirenia.myparkingtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TimePicker;

import java.sql.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void launcherOpensSettingsScreenWithItsMenu() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());

		Time now = new Time(System.currentTimeMillis());
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();

		TimePicker picker = (TimePicker) activity.findViewById(R.id.timePicker);
		assertEquals(now.getHours(), (int) picker.getCurrentHour());
		assertEquals(now.getMinutes(), (int) picker.getCurrentMinute());
		Button start = (Button) activity.findViewById(R.id.startBtn);
		assertEquals("Start", start.getText().toString());
		Menu menu = new PopupMenu(activity, start).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.share));
		assertNotNull(menu.findItem(R.id.wifi));
	}
}
