/*
 * Drives the live views of a connected device: viewMeters starts ConnectedActivity, waits for the
 * device's four channels, ticks some on the Channels page and presses View, then starts
 * DigitalReadoutActivity from the intent that recorded. The readout test checks the cells' values,
 * titles, units and alert borders, the yellow LED image before and after the device's start path
 * is requested, rotation, and the invert setting surviving a new readout. The strip chart test
 * taps a cell, checks the plotted series and page titles, and waits for each page's stream thread
 * to end once the chart is destroyed. Every screen goes through mScreens, whose controllers list
 * is indexed in start order.
 */
package com.obteza.hbm.edaqconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 10 and 11: the digital readout and the strip chart. */
@RunWith(RobolectricTestRunner.class)
public class ReadoutTest {
	/**
	 * controllers.get(0) is the connected screen, 1 the readout, 2 the chart, in the order each
	 * test starts them.
	 */
	private final StandIn.Screens mScreens = new StandIn.Screens();

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
		StandIn.restartApp();
	}

	@After
	public void tearDown() throws Exception {
		mScreens.close();
	}

	/** Connects, ticks the given channels in the Channels section and presses View meters. */
	private DigitalReadoutActivity viewMeters(int... ticked) throws Exception {
		Intent i = new Intent();
		i.putExtra("com.obteza.hbm.edaqconnect.extra_address", StandIn.ADDRESS);
		ConnectedActivity connected = mScreens.start(ConnectedActivity.class, i);
		((ViewPager) connected.findViewById(R.id.pager)).setCurrentItem(1);
		// The channels arrive from the device in the background, so the test waits until all four
		// are in Test.
		StandIn.waitFor(() -> Test.get(connected).getChannelList().size() == 4);
		// Fragment 1 of the activity is the Channels page the pager was turned to.
		View channels = connected.getFragmentManager().getFragments().get(1).getView();
		ListView list = (ListView) channels.findViewById(android.R.id.list);
		for (int position : ticked)
			list.getAdapter().getView(position, null, list).findViewById(R.id.list_checkbox).performClick();
		channels.findViewById(R.id.view_button).performClick();
		Intent next = shadowOf(connected).getNextStartedActivity();
		// The connected screen is paused and stopped before the readout starts, as it would be
		// when left.
		mScreens.controllers.get(0).pause().stop();
		return mScreens.start(DigitalReadoutActivity.class, next);
	}

	private static View cell(GridView grid, int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	private static String value(GridView grid, int position) {
		return ((TextView) cell(grid, position).findViewById(R.id.digital_readout_textView)).getText().toString();
	}

	private static int border(View cell) {
		return shadowOf(cell.findViewById(R.id.digital_readout_layout).getBackground()).getCreatedFromResId();
	}

	@org.junit.Test
	public void readoutShowsTickedChannelsLiveWithAlertBordersLedsAndInvert() throws Exception {
		// Sets the column count to auto_fit before the readout lays out its grid.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_col", "auto_fit").commit();
		// Positions 1 and 2 are ticked, so the grid shows two cells, Temp first.
		DigitalReadoutActivity readout = viewMeters(1, 2);
		Test.get(readout).getChannel(1).setAlertMax(5f); // Temp stays above 5: red
		GridView grid = (GridView) readout.findViewById(R.id.gridView);
		assertEquals(2, grid.getAdapter().getCount());
		// The first cell takes a fixed two-decimal format and the second a scaled E1 form, as its
		// range needs.
		StandIn.waitFor(() -> value(grid, 0).matches(" ?\\d+\\.\\d\\d") && value(grid, 1).matches("-?\\d+E1"));
		assertEquals("Temp", ((TextView) cell(grid, 0).findViewById(R.id.digital_readout_title)).getText().toString());
		assertEquals("N", ((TextView) cell(grid, 1).findViewById(R.id.digital_readout_units)).getText().toString());
		assertEquals(R.drawable.border_red, border(cell(grid, 0)));
		assertEquals(R.drawable.border, border(cell(grid, 1)));
		assertTrue(((TextView) cell(grid, 0).findViewById(R.id.digital_readout_textView)).getTextSize() > 0);
		WebView yellow = (WebView) readout.findViewById(R.id.yellowLightView);
		StandIn.waitFor(() -> yellow.getUrl().endsWith("led_yellow_half_hz_32x32.gif"));
		StandIn.get("/-/test/_DEFAULT_/start.txt");
		// Requesting the device's start path changes the yellow LED image.
		StandIn.waitFor(() -> yellow.getUrl().endsWith("led_yellow_eight_hz_32x32.gif"));

		mScreens.controllers.get(1).recreate(); // turned: the readout is kept, not doubled
		readout = (DigitalReadoutActivity) mScreens.controllers.get(1).get();
		// After the recreate there is still one readout fragment, not two.
		assertEquals(1, readout.getFragmentManager().getFragments().size());
		// The invert choice outlasts this readout: the one started next shows the inverted border
		// set.
		shadowOf(readout).clickMenuItem(R.id.invert);
		mScreens.controllers.remove(1).pause().stop().destroy();
		readout = mScreens.start(DigitalReadoutActivity.class, readout.getIntent());
		GridView inverted = (GridView) readout.findViewById(R.id.gridView);
		StandIn.waitFor(() -> value(inverted, 1).matches("-?\\d+E1"));
		assertEquals(R.drawable.border_inv_red, border(cell(inverted, 0)));
		assertEquals(R.drawable.border_inv, border(cell(inverted, 1)));
	}

	@org.junit.Test
	public void stripChartPlotsTheTappedChannelLiveAndTitlesEachPage() throws Exception {
		DigitalReadoutActivity readout = viewMeters();
		GridView grid = (GridView) readout.findViewById(R.id.gridView);
		assertEquals(4, grid.getAdapter().getCount());
		// Tapping a grid cell starts the strip chart for that cell's channel, titled with its
		// name.
		shadowOf(grid).performItemClick(2);
		StripChartActivity chart = mScreens.start(StripChartActivity.class, shadowOf(readout).getNextStartedActivity());
		assertEquals("Load", chart.getTitle());

		XYPlot plot = (XYPlot) chart.findViewById(R.id.aprHistoryPlot);
		StandIn.waitFor(() -> {
			XYSeries series = plot.getSeriesSet().iterator().next();
			// The chart's first series must have more than two points, and its first value must
			// lie within 0 to 150000.
			return series.size() > 2 && series.getY(0).floatValue() >= 0 && series.getY(0).floatValue() <= 150000;
		});

		((ViewPager) chart.findViewById(R.id.pager)).setCurrentItem(3);
		assertEquals("Disp", chart.getTitle());

		// leaving the chart ends each page's stream
		mScreens.controllers.remove(2).pause().stop().destroy();
		// The stream threads are named after their channels, so none by those names may remain.
		StandIn.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
				t -> t.getName().equals("Load") || t.getName().equals("Disp")));
	}
}
