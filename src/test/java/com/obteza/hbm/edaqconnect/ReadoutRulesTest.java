/*
 * Checks the rules behind the readouts and file screens by calling them directly. Channels are
 * built with set user limits; the number format a channel picks from those limits and the digits
 * setting is tested, and so is the alert border drawable DigitalReadoutFragment.alertColor picks
 * for a value. One test feeds values to a DigitalReadoutActivity by local broadcast and reads the
 * formatted cells. EDaqRetriever.getFileList is read against the device's list.tce, and the run
 * selector is opened for a file the device has deleted.
 */
package com.obteza.hbm.edaqconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** The rules jobs 10 to 15 rest on: number formats, alert borders, the file list and the runs table. */
@RunWith(RobolectricTestRunner.class)
public class ReadoutRulesTest {
	/**
	 * A plain activity, used as the Context for preferences and drawables.
	 */
	private Activity mActivity;

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
		StandIn.restartApp();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The user min and max set here decide which format the channel picks.
	 */
	private static Channel channel(String name, float min, float max) {
		Channel c = new Channel();
		c.setChannelName(name);
		c.setUserMin(min);
		c.setUserMax(max);
		return c;
	}

	@org.junit.Test
	public void readoutFormatsEachValueByItsChannelsRange() throws Exception {
		// The default locale is saved here and put back after the readout is destroyed.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // a decimal comma where the device sends a point
		// Five digits is the setting the expected strings below are worked from.
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("pref_sig_figs", "5").commit();
		// One channel for each format case, in the order of the values broadcast below: a plain %f
		// range, a large max, a small max, a large min, a small min, and a zero range.
		for (Channel c : Arrays.asList(channel("printf", -100, 100), channel("maxBig", 0, 150000),
				channel("maxSmall", 0, 0.05f), channel("minBig", -200000, 100), channel("minSmall", -0.05f, 0.01f),
				channel("none", 0, 0)))
			Test.get(mActivity).add(c);
		// Channel 0 gets an upper alert level of 50, under which its 12.3456 stays.
		Test.get(mActivity).getChannel(0).setAlertMax(50f);
		Intent i = new Intent();
		// The readout points at an address that does not answer, so only the broadcast below
		// supplies values.
		i.putExtra("com.obteza.hbm.edaqconnect.addressName", StandIn.NOWHERE);
		ActivityController<DigitalReadoutActivity> controller = Robolectric.buildActivity(DigitalReadoutActivity.class, i).setup();
		DigitalReadoutActivity readout = controller.get();

		// currentData holds one string per channel, in channel order.
		Intent data = new Intent("my-event");
		data.putStringArrayListExtra("currentData", new ArrayList<String>(Arrays.asList(
				"12.3456", "123456", "0.0123", "-123456", "-0.0123", "12345.6")));
		LocalBroadcastManager.getInstance(readout).sendBroadcast(data);
		GridView grid = (GridView) readout.findViewById(R.id.gridView);
		// With five digits: 12.3456 under %5.2f is 12.35; 123456 is 12346 times ten, so 12346E1;
		// 0.0123 is 1230 times ten to the minus five, so 1230E-5; the zero-range channel shows
		// 12345.6 as 1.2346E04. The points show the device's format, not the German comma.
		String[] expected = { "12.35", "12346E1", "1230E-5", "-12346E1", "-1230E-5", "1.2346E04" };
		StandIn.waitFor(() -> {
			for (int p = 0; p < expected.length; p++)
				if (!((TextView) grid.getAdapter().getView(p, null, grid).findViewById(R.id.digital_readout_textView))
						.getText().toString().equals(expected[p]))
					return false;
			return true;
		});
		// Background work is let finish before the activity is destroyed.
		StandIn.settle();
		controller.pause().stop().destroy();
		Locale.setDefault(locale);
	}

	@org.junit.Test
	public void channelFormatFollowsTheDigitsSettingAndTheLargerLimit() {
		Channel c = channel("c", -100, 100);
		// For limits of ±100 the larger limit has three whole digits, so five digits leave 2
		// decimals: %5.2f.
		assertEquals("%5.2f", c.getFormat());
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("pref_sig_figs", "7").commit();
		c.setFormat(mActivity);
		// With seven digits the same channel gets 7 - 3 = 4 decimals; a limit of 99999 has five
		// whole digits, so 7 - 5 = 2.
		assertEquals("%7.4f", c.getFormat());
		assertEquals("%7.2f", channel("c", 0, 99999).getFormat());
		// Limits with more whole digits than the setting allows give a name, MaxBig or MinBig
		// after the larger limit; limits below the smallest step give MaxSmall or MinSmall; a zero
		// range gives no format.
		assertEquals("MaxBig", channel("c", -100000, 100000).getFormat());
		assertEquals("MinBig", channel("c", -100000, 10).getFormat());
		assertEquals("MaxSmall", channel("c", -0.05f, 0.05f).getFormat());
		assertEquals("MinSmall", channel("c", -0.05f, 0.01f).getFormat());
		assertNull(channel("c", 0, 0).getFormat());
		// The setting goes back to five and c is formatted again from it.
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("pref_sig_figs", "5").commit();
		c.setFormat(mActivity);
	}

	private int border(String value, Channel c, boolean inverted) {
		// The resource id the returned drawable was made from tells which border was chosen.
		return shadowOf(DigitalReadoutFragment.alertColor(value, c, inverted, mActivity)).getCreatedFromResId();
	}

	@org.junit.Test
	public void alertBordersFollowTheLevelsMarginAndLatch() {
		Channel c = channel("c", -100, 100);
		c.setAlertMax(50f);
		c.setAlertMin(-50f);
		c.setAlertMargin(10f);
		// With levels at 50 and -50 and a margin of 10: 0 is plain, 45 and -40 lie within 10 of a
		// level and turn yellow, 50 and -60 reach or pass a level and turn red. inverted picks the
		// border_inv set, and text that is not a number keeps the plain border.
		assertEquals(R.drawable.border, border("0", c, false));
		assertEquals(R.drawable.border_inv, border("0", c, true));
		assertEquals(R.drawable.border_yellow, border("45", c, false));
		assertEquals(R.drawable.border_inv_yellow, border("-40", c, true));
		assertEquals(R.drawable.border_red, border("50", c, false));
		assertEquals(R.drawable.border_inv_red, border("-60", c, true));
		assertEquals(R.drawable.border, border("bad", c, true));
		// Once overMax is latched, even 0 shows orange, while a value past the level still shows
		// red.
		c.setOverMax(true);
		assertEquals(R.drawable.border_orange, border("0", c, false));
		assertEquals(R.drawable.border_red, border("70", c, false));

		Channel open = channel("open", -100, 100); // no levels: never alerts
		assertEquals(R.drawable.border, border("1000", open, false));
	}

	@org.junit.Test
	public void fileListIsReadFromListTceAndIsEmptyWithoutADevice() {
		// Files come back in list.tce order, each with its id, name, quarantine flag and size.
		ArrayList<SieFile> files = new EDaqRetriever().getFileList(StandIn.ADDRESS);
		assertEquals(3, files.size());
		assertEquals("1002", files.get(1).getId());
		assertEquals("thermal_test", files.get(1).getName());
		assertFalse(files.get(1).isQuarantined());
		assertTrue(files.get(2).isQuarantined());
		assertTrue(StandIn.get("/-/test/data/sie/list.tce").contains("size=" + (int) files.get(0).getSize() + "\n"));
		// A device that does not answer gives an empty list, not null.
		assertTrue(new EDaqRetriever().getFileList(StandIn.NOWHERE).isEmpty());
	}

	@org.junit.Test
	public void runsOfAFileGoneFromTheDeviceShowNoRunsFound() throws Exception {
		// FileList is filled so that index 0 names a file; its id is then deleted on the device
		// before the runs screen opens.
		FileList.get(mActivity).getFiles().addAll(new EDaqRetriever().getFileList(StandIn.ADDRESS));
		StandIn.get("/~/test/1001/data/delete.txt");
		Intent i = new Intent();
		i.putExtra("com.obteza.hbm.edaqconnect.IPaddress", StandIn.ADDRESS);
		i.putExtra("com.obteza.hbm.edaqconnect.index", 0);
		RunSelectorActivity runs = Robolectric.buildActivity(RunSelectorActivity.class, i).setup().get();
		// The runs screen shows its no-runs view once the device has nothing for that file, and
		// its list stays empty.
		StandIn.waitFor(() -> runs.findViewById(R.id.noRunsFound).getVisibility() == android.view.View.VISIBLE);
		assertEquals(0, ((ListView) runs.findViewById(R.id.run_list)).getAdapter().getCount());
	}
}
