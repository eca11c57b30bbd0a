/*
 * Robolectric tests of ConnectedActivity against StandIn.ADDRESS, which answers, and
 * StandIn.NOWHERE, which does not. Screens are started through mScreens and closed in tearDown,
 * and sections and texts are found with StandIn.section and StandIn.text. Tests change the device
 * by requesting paths with StandIn.get and check its state by reading status.txt, the Logbook or
 * the shared state from Test.get. Waits go through StandIn.waitFor with a condition, and
 * Robolectric's main looper is idled wherever a dialog or click must run before the next step.
 */
package com.obteza.hbm.edaqconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.obteza.hbm.edaqconnect.StandIn.section;
import static com.obteza.hbm.edaqconnect.StandIn.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/** Jobs 5 to 9, 17 and 18: the connected screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectedScreenTest {
	/**
	 * Holds the started screens' controllers in its controllers list. One test removes a
	 * controller from that list to end its screen early.
	 */
	private final StandIn.Screens mScreens = new StandIn.Screens();
	private ConnectedActivity mActivity;

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
		StandIn.restartApp();
	}

	@After
	public void tearDown() throws Exception {
		mScreens.close();
	}

	/**
	 * Puts the address under the same key as EXTRA_ADDRESS, then starts the activity through
	 * mScreens.
	 */
	private void connect(String address) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.putExtra("com.obteza.hbm.edaqconnect.extra_address", address);
		mActivity = mScreens.start(ConnectedActivity.class, i);
	}

	@org.junit.Test
	public void connectedScreenPagesThreeSectionsAndPollsStatus() throws Exception {
		connect(StandIn.ADDRESS);
		ViewPager pager = (ViewPager) mActivity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Files", pager.getAdapter().getPageTitle(2));
		// onCreate sets the window title from the address.
		assertEquals(StandIn.ADDRESS, mActivity.getTitle());
		// Run number 3 can only come from a status poll, which shows the poller runs while the
		// screen is resumed.
		StandIn.waitFor(() -> Test.get(mActivity).getRunNumber() == 3);
		StandIn.get("/-/test/_DEFAULT_/start.txt");
		// After the device is started, the next poll shows the run as started.
		StandIn.waitFor(() -> Test.get(mActivity).getRunStarted());
	}


	@org.junit.Test
	public void statusSectionShowsBatteryDiskAndTheNineStatusLines() throws Exception {
		connect(StandIn.ADDRESS);
		StatusFragment status = section(mActivity, StatusFragment.class);
		// The wait covers both the nine status rows and the disk text "2 %", since these load
		// independently.
		StandIn.waitFor(() -> status.getListAdapter() != null && status.getListAdapter().getCount() == 9
				&& text(status.getView(), R.id.HDD_text).equals("2 %"));
		int battery = Integer.parseInt(StandIn.get("/-/system/file/get.bin?file=var/state/power_charge_level"));
		// The device's charge value is shown divided by 6 with integer division and a "%" sign, so
		// 300 reads "50%".
		assertEquals(battery / 6 + "%", text(status.getView(), R.id.battery_text));
		ListView list = status.getListView();
		// Row 3 is titled "Run Number" and holds the polled value 3.
		android.view.View row = list.getAdapter().getView(3, null, list);
		assertEquals("Run Number", text(row, R.id.status_list_title));
		assertEquals("3", text(row, R.id.status_list_content));
		row = list.getAdapter().getView(0, null, list);
		assertEquals("/hd/setups/strain_test.tce", text(row, R.id.status_list_content));
	}

	/** Swipes to the Channels section and waits for its list. */
	private ListView channelList() throws Exception {
		((ViewPager) mActivity.findViewById(R.id.pager)).setCurrentItem(1);
		ConnectedFragment channels = section(mActivity, ConnectedFragment.class);
		// The list is only usable once all four channels have loaded.
		StandIn.waitFor(() -> channels.getListAdapter() != null && channels.getListAdapter().getCount() == 4);
		return channels.getListView();
	}

	private android.view.View channelRow(int position) throws Exception {
		ListView list = channelList();
		// A null convertView makes the adapter build a new row that reflects the current data.
		return list.getAdapter().getView(position, null, list);
	}

	@org.junit.Test
	public void channelsSectionListsChannelsAndTheTestState() throws Exception {
		connect(StandIn.ADDRESS);
		ConnectedFragment channels = section(mActivity, ConnectedFragment.class);
		android.view.View row = channelRow(0);
		assertEquals("Strain_1", text(row, R.id.text_list_itemView));
		// No alert levels are set yet, so the alarm icon is hidden.
		assertEquals(android.view.View.INVISIBLE, row.findViewById(R.id.alarm_image).getVisibility());
		StandIn.waitFor(() -> text(channels.getView(), R.id.status_run).equals("Run # 3 ready"));
		assertEquals("Setup file: /hd/setups/strain_test.tce is initialized", text(channels.getView(), R.id.status_file));
		android.view.View bar = channels.getView().findViewById(R.id.status_bar);
		// With no error flag, the bar colour is 0xd3d3d3.
		assertEquals(0xd3d3d3, ((ColorDrawable) bar.getBackground()).getColor());

		// a start refused for want of a test raises the device's error flag; the bar turns red
		StandIn.get("/-/test/_DEFAULT_/end.txt");
		StandIn.get("/-/test/_DEFAULT_/start.txt");
		// Initialising another setup gives the refreshed list two channels, the second named
		// Temp_2.
		StandIn.get("/eDAQ/Data/SIE/thermal_test_1002.sie/Tests?init=1");
		// The flag must reach the shared state through a poll before the refresh reads it.
		StandIn.waitFor(() -> Test.get(mActivity).getErrorFlags() == 1);
		shadowOf(mActivity).clickMenuItem(R.id.menu_item_refresh);
		StandIn.waitFor(() -> channels.getListAdapter().getCount() == 2);
		assertEquals("Temp_2", text(channels.getListAdapter().getView(1, null, channels.getListView()), R.id.text_list_itemView));
		// An opaque red background comes from the raised error flag.
		assertEquals(0xFFFF0000, ((ColorDrawable) bar.getBackground()).getColor());
	}

	@org.junit.Test
	public void startAndStopRunTheDevice() throws Exception {
		connect(StandIn.ADDRESS);
		ConnectedFragment channels = section(mActivity, ConnectedFragment.class);
		channelList();
		// The start button needs an initialised test.
		StandIn.waitFor(() -> Test.get(mActivity).getTestInit());
		android.widget.Button start = (android.widget.Button) channels.getView().findViewById(R.id.start_button);

		start.performClick();
		StandIn.waitFor(() -> mActivity.getString(R.string.test_started_toast).equals(ShadowToast.getTextOfLatestToast()));
		// The click reached the device, not just the screen.
		assertTrue(StandIn.get("/-/test/_DEFAULT_/status.txt").contains("RunStarted=1"));
		assertEquals("Run # 3 running", text(channels.getView(), R.id.status_run));
		assertEquals(mActivity.getString(R.string.button_stop), start.getText().toString());

		// the user stops once the polled status has caught up with the run
		Thread.sleep(200);
		// Waits until the polled state agrees that the run has started.
		StandIn.waitFor(() -> Test.get(mActivity).getRunStarted());
		start.performClick();
		StandIn.waitFor(() -> mActivity.getString(R.string.test_stopped_toast).equals(ShadowToast.getTextOfLatestToast()));
		// Stopping moves the device to run 4 and clears both run flags.
		assertTrue(StandIn.get("/-/test/_DEFAULT_/status.txt").contains("Run=4\nRunRequested=0\nRunStarted=0"));
		assertEquals(mActivity.getString(R.string.button_start), start.getText().toString());
		// the status polled since then shows the next run once the section is refreshed
		StandIn.waitFor(() -> Test.get(mActivity).getRunNumber() == 4);
		shadowOf(mActivity).clickMenuItem(R.id.menu_item_refresh);
		// The section only shows run 4 after a refresh.
		StandIn.waitFor(() -> text(channels.getView(), R.id.status_run).equals("Run # 4 ready"));
	}

	@org.junit.Test
	public void aStartOrStopTheDeviceRefusesLeavesTheRunAsItWas() throws Exception {
		connect(StandIn.NOWHERE); // no answer, so no polled status puts the flag back either
		ConnectedFragment channels = section(mActivity, ConnectedFragment.class);
		android.widget.Button start = (android.widget.Button) channels.getView().findViewById(R.id.start_button);
		// With no answer, the start fails and is toasted.
		start.performClick();
		StandIn.waitFor(() -> ShadowToast.showedToast(mActivity.getString(R.string.connection_failed_toast)));
		assertFalse(Test.get(mActivity).getRunStarted());
		assertEquals(mActivity.getString(R.string.button_start), start.getText().toString());

		// Sets a running run 3 by hand, since NOWHERE cannot report one.
		Test.get(mActivity).setRunStarted(true); // run 3 goes on; the stop is refused
		Test.get(mActivity).setRunNumber(3);
		start.performClick();
		// The click clears the flag at once, before the request completes.
		assertFalse(Test.get(mActivity).getRunStarted());
		// The flag comes back when the stop is refused.
		StandIn.waitFor(() -> Test.get(mActivity).getRunStarted());
		assertEquals(mActivity.getString(R.string.connection_failed_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(3, Test.get(mActivity).getRunNumber());
		// The button reads Stop again because the run is still going.
		assertEquals(mActivity.getString(R.string.button_stop), start.getText().toString());
	}

	@org.junit.Test
	public void leavingTheScreenBeforeTheDeviceAnswersIsSafe() throws Exception {
		// Holds background tasks until the latch is counted down.
		CountDownLatch hold = StandIn.holdTasks();
		connect(StandIn.ADDRESS); // the channel list is asked for
		ConnectedFragment channels = section(mActivity, ConnectedFragment.class);
		channels.getView().findViewById(R.id.start_button).performClick();
		// The screen is destroyed while the start request is still held.
		mScreens.controllers.remove(0).pause().stop().destroy(); // left at once, tasks still held
		hold.countDown();
		StandIn.settle();
		// The released request still reaches the device after the screen is gone.
		assertTrue(StandIn.get("/-/test/_DEFAULT_/status.txt").contains("RunStarted=1"));
	}

	@org.junit.Test
	public void alertLevelsAreSetShownAndCleared() throws Exception {
		connect(StandIn.ADDRESS);
		ListView list = channelList();

		shadowOf(list).performItemClick(0);
		// Idling the main looper lets the row click open its dialog.
		shadowOf(mActivity.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.upper_limit)).setText("800");
		((EditText) dialog.findViewById(R.id.lower_limit)).setText("-800");
		((EditText) dialog.findViewById(R.id.limit_margin)).setText("100");
		assertEquals("800...", text(dialog.getWindow().getDecorView(), R.id.upper_display));
		// With upper 800, lower -800 and margin 100, the warning bands run from 700.0 to 799.0 and
		// from -799.0 to -700.0.
		assertEquals("700.0...799.0", text(dialog.getWindow().getDecorView(), R.id.upper_margin));
		assertEquals("-799.0...-700.0", text(dialog.getWindow().getDecorView(), R.id.lower_margin));
		// Only the positive button stores the levels.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(mActivity.getMainLooper()).idle();

		Channel strain = Test.get(mActivity).getChannel(0);
		assertEquals(800f, strain.getAlertMax(), 0);
		assertEquals(-800f, strain.getAlertMin(), 0);
		assertEquals(100f, strain.getAlertMargin(), 0);
		// The row shows the alarm icon once a level is set.
		assertEquals(android.view.View.VISIBLE, channelRow(0).findViewById(R.id.alarm_image).getVisibility());

		// a level that is no number yet changes nothing
		shadowOf(list).performItemClick(0);
		shadowOf(mActivity.getMainLooper()).idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.upper_limit)).setText("-");
		// "-" does not parse as a number, so the save leaves the stored 800 unchanged.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(mActivity.getMainLooper()).idle();
		assertEquals(800f, Test.get(mActivity).getChannel(0).getAlertMax(), 0);

		shadowOf(list).performItemClick(0);
		shadowOf(mActivity.getMainLooper()).idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reopening the dialog fills in the stored level in float form.
		assertEquals("800.0", ((EditText) dialog.findViewById(R.id.upper_limit)).getText().toString());
		// The neutral button clears the levels and hides the icon.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(mActivity.getMainLooper()).idle();
		assertEquals(null, Test.get(mActivity).getChannel(0).getAlertMax());
		assertEquals(android.view.View.INVISIBLE, channelRow(0).findViewById(R.id.alarm_image).getVisibility());
	}

	@org.junit.Test
	public void resetEdaqResetsTheDeviceAndReturnsToTheList() throws Exception {
		connect(StandIn.ADDRESS);
		// A run is started first, so the reset's effect shows as RunStarted=0.
		StandIn.get("/-/test/_DEFAULT_/start.txt");
		shadowOf(mActivity).clickMenuItem(R.id.menu_item_reset);
		shadowOf(mActivity.getMainLooper()).idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(mActivity.getMainLooper()).idle();

		Intent next = shadowOf(mActivity).getNextStartedActivity();
		// After the reset is confirmed, the app goes back to the device list.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		StandIn.waitFor(() -> mActivity.getString(R.string.edaq_reset_toast).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(StandIn.get("/-/test/_DEFAULT_/status.txt").contains("RunStarted=0"));
		// The reset also shows in the device Logbook.
		assertTrue(StandIn.get("/eDAQ/Test/Logbook").contains("reset"));
	}

	@org.junit.Test
	public void supportEmailAttachesTheLogAndTestFile() throws Exception {
		connect(StandIn.ADDRESS);
		shadowOf(mActivity).clickMenuItem(R.id.menu_item_support_email);
		StandIn.waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
		// The chooser intent wraps the send intent in EXTRA_INTENT.
		Intent email = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
		assertEquals(mActivity.getString(R.string.support_email_address), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Both fetches worked, so two files are attached, log first.
		assertEquals(2, files.size());
		assertTrue(new String(Files.readAllBytes(Paths.get(files.get(0).getPath()))).contains("Logbook"));
		assertTrue(new String(Files.readAllBytes(Paths.get(files.get(1).getPath()))).contains("SetupFile=strain_test"));
	}

	@org.junit.Test
	public void supportEmailToastsAFailedFetch() throws Exception {
		connect(StandIn.NOWHERE);
		shadowOf(mActivity).clickMenuItem(R.id.menu_item_support_email);
		// Even with both fetches failed, the chooser is still started.
		StandIn.waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
		assertTrue(ShadowToast.showedToast(mActivity.getString(R.string.log_file_failed)));
		// Each failed fetch gets its own toast.
		assertTrue(ShadowToast.showedToast(mActivity.getString(R.string.failed_test_tce)));
	}
}
