/*
 * On a first launch, MainActivity shows the add-device heading over an empty device list.
 */
package com.obteza.hbm.edaqconnect;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launcherShowsTheDeviceList() {
		// setup() takes the activity through create, start and resume before its views are read.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		TextView heading = (TextView) activity.findViewById(R.id.section_label);
		assertEquals(activity.getString(R.string.ip_adder_title), heading.getText().toString());
		assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getCount());
	}
}
