/*
 * Works the stored-file features of a connected device: ConnectedActivity is started for
 * StandIn.ADDRESS and its pager turned to the FileListFragment page, and setUp waits until three
 * files are listed. Tests open a file's dialog and press its buttons to download, reinitialise or
 * delete, then check the device side by reading paths through StandIn.get. One test walks from a
 * file to its runs, a channel and a plot and back by starting each screen from the intent the
 * previous one recorded, since Robolectric records started activities rather than launching them.
 * Downloads are finished by completeDownload, which fetches the URL itself and sends the
 * completion broadcast. The screens are closed after each test.
 */
package com.obteza.hbm.edaqconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.obteza.hbm.edaqconnect.StandIn.section;
import static com.obteza.hbm.edaqconnect.StandIn.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Jobs 12 to 16 and 21: the stored files, their runs, channels and plots, and ending a test. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	/**
	 * Holds the activities the test starts through StandIn.Screens; tearDown closes them.
	 */
	private final StandIn.Screens mScreens = new StandIn.Screens();
	private ConnectedActivity mConnected;
	private ListView mFiles;

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
		StandIn.restartApp();
		Intent i = new Intent();
		i.putExtra("com.obteza.hbm.edaqconnect.extra_address", StandIn.ADDRESS);
		mConnected = mScreens.start(ConnectedActivity.class, i);
		((ViewPager) mConnected.findViewById(R.id.pager)).setCurrentItem(2);
		View files = section(mConnected, FileListFragment.class).getView();
		mFiles = (ListView) files.findViewById(android.R.id.list);
		// Every test starts from the three files the device lists.
		StandIn.waitFor(() -> mFiles.getAdapter().getCount() == 3);
	}

	@After
	public void tearDown() throws Exception {
		mScreens.close();
	}


	/**
	 * Tapping a list row opens that file's dialog; idling lets it appear before it is fetched.
	 */
	private AlertDialog openFile(int position) {
		shadowOf(mFiles).performItemClick(position);
		shadowOf(mConnected.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static ShadowDownloadManager downloads(Activity activity) {
		return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	/** The request the app enqueued last; ids count from 0. */
	private static DownloadManager.Request lastRequest(Activity activity) {
		// Ids count from 0, so after the first enqueue the count is 1 and the request is
		// getRequest(0).
		return downloads(activity).getRequest(downloads(activity).getRequestCount() - 1);
	}

	/** Does the host's part of the last DownloadManager download: fetch the URL into its destination. */
	private void completeDownload(Activity activity) throws Exception {
		// The shadow DownloadManager only records requests; this method fetches the file and
		// reports completion, as the system would.
		long id = downloads(activity).getRequestCount() - 1;
		DownloadManager.Request request = downloads(activity).getRequest(id);
		File destination = new File(shadowOf(request).getDestination().getPath());
		// The Download folder may not exist yet, so its parents are made first.
		destination.getParentFile().mkdirs();
		try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
			// REPLACE_EXISTING lets a repeated download of the same name overwrite the earlier
			// file.
			Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The status is set before the broadcast, so a receiver that queries the download sees it
		// as successful.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Idling runs the app's receiver, so its toast or view change has happened when this
		// returns.
		shadowOf(activity.getMainLooper()).idle();
	}

	@org.junit.Test
	public void filesSectionListsTheDeviceFilesAndRefreshes() throws Exception {
		View files = section(mConnected, FileListFragment.class).getView();
		assertEquals("strain_test", mFiles.getItemAtPosition(0).toString());
		assertEquals("old_test", mFiles.getItemAtPosition(2).toString());
		// The status and battery lines fill in from the device after the list, so they are polled
		// for.
		StandIn.waitFor(() -> text(files, R.id.status_file).equals("Setup file: strain_test is initialized")
				&& text(files, R.id.battery_text).endsWith("%"));

		// Requesting the delete path for id 1002 removes that file, so after the refresh only two
		// files remain and old_test moves up to position 1.
		StandIn.get("/~/test/1002/data/delete.txt");
		shadowOf(mConnected).clickMenuItem(R.id.menu_item_refresh);
		// the Disk bar shows the RAM disk's free and total kB from the polled status
		StandIn.waitFor(() -> mFiles.getAdapter().getCount() == 2 && text(files, R.id.HDD_text).equals("7168 / 8192 kB"));
		assertEquals("old_test", mFiles.getItemAtPosition(1).toString());
	}

	@org.junit.Test
	public void filesSectionOfADeviceThatDoesNotAnswerSaysSo() throws Exception {
		Intent i = new Intent();
		i.putExtra("com.obteza.hbm.edaqconnect.extra_address", StandIn.NOWHERE);
		// A second ConnectedActivity for the address that does not answer, started beside the one
		// from setUp.
		ConnectedActivity nowhere = mScreens.start(ConnectedActivity.class, i);
		((ViewPager) nowhere.findViewById(R.id.pager)).setCurrentItem(2);
		View files = section(nowhere, FileListFragment.class).getView();
		// With no answer, the files section shows its message view and a no-connection toast.
		StandIn.waitFor(() -> files.findViewById(android.R.id.message).getVisibility() == View.VISIBLE);
		assertEquals(nowhere.getString(R.string.no_connection_toast), ShadowToast.getTextOfLatestToast());
	}

	@org.junit.Test
	public void fileDialogShowsTheFileAndDownloadsDeletesAndReinitialises() throws Exception {
		AlertDialog dialog = openFile(1);
		// The root view lets the lookups below reach every field of the dialog's content.
		View content = dialog.findViewById(R.id.file_name).getRootView();
		assertEquals("thermal_test", text(content, R.id.file_name));
		assertEquals("File Not Quarantined", text(content, R.id.file_state));
		String list = StandIn.get("/-/test/data/sie/list.tce");
		// The shown size is a decimal, so it is cut to an int to match list.tce: a shown 2048.0
		// must match size=2048.
		assertTrue(list.contains("name=thermal_test\nquarantined=0\nsi_files=1\nsize="
				+ (int) Float.parseFloat(text(content, R.id.file_size)) + "\n"));
		assertEquals(View.VISIBLE, content.findViewById(R.id.file_select).getVisibility());

		// The positive button downloads the file; its URL holds the file's id and name with a .sie
		// ending.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(mConnected.getMainLooper()).idle();
		DownloadManager.Request request = lastRequest(mConnected);
		assertEquals("http://" + StandIn.ADDRESS + "/-/test/1002/data/get/thermal_test.sie", shadowOf(request).getUri().toString());
		assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/thermal_test.sie"));
		completeDownload(mConnected);
		assertEquals(mConnected.getString(R.string.download_complete), ShadowToast.getTextOfLatestToast());

		// The neutral button reinitialises the test from this file, which the device's status then
		// names as its setup file.
		openFile(1).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		StandIn.waitFor(() -> mConnected.getString(R.string.test_initialized_toast).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(StandIn.get("/-/test/_DEFAULT_/status.txt").contains("SetupFile=thermal_test\n"));

		// The negative button deletes the file, after which list.tce no longer names it.
		openFile(1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		StandIn.waitFor(() -> mConnected.getString(R.string.file_deleted_toast).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(StandIn.get("/-/test/data/sie/list.tce").contains("thermal_test"));
		// no dialog left a download receiver behind
		assertTrue(shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
	}

	@org.junit.Test
	public void quarantinedFileHasNoViewDataAndDoesNotReinitialise() throws Exception {
		AlertDialog dialog = openFile(2);
		View content = dialog.findViewById(R.id.file_name).getRootView();
		assertEquals("File Quarantined", text(content, R.id.file_state));
		// A quarantined file hides the button that opens its runs.
		assertEquals(View.GONE, content.findViewById(R.id.file_select).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		StandIn.waitFor(() -> mConnected.getString(R.string.test_not_initialized_toast).equals(ShadowToast.getTextOfLatestToast()));
		// Reinitialising from a quarantined file is refused, and the device's setup file stays
		// strain_test.
		assertTrue(StandIn.get("/-/test/_DEFAULT_/status.txt").contains("SetupFile=strain_test\n"));
	}

	@org.junit.Test
	public void runsChannelsAndPlotOfAFileAndBackAgain() throws Exception {
		// The file_select button starts RunSelectorActivity; the test builds it from the recorded
		// intent.
		openFile(0).findViewById(R.id.file_select).performClick();
		RunSelectorActivity runs = mScreens.start(RunSelectorActivity.class, shadowOf(mConnected).getNextStartedActivity());
		ListView runList = (ListView) runs.findViewById(R.id.run_list);
		StandIn.waitFor(() -> runList.getAdapter() != null && runList.getAdapter().getCount() == 2);
		// Each run row shows its number, a start time as date @ time, its length in seconds, and
		// the word Run.
		assertTrue(runList.getItemAtPosition(1).toString().matches("Run 2    Started: \\d{4}-\\d\\d-\\d\\d @ \\d\\d:\\d\\d:\\d\\d    Lasted: 120 sec    Run"));

		shadowOf(runList).performItemClick(1);
		ChannelSelectorActivity channels = mScreens.start(ChannelSelectorActivity.class, shadowOf(runs).getNextStartedActivity());
		ListView chanList = (ListView) channels.findViewById(R.id.chan_list);
		StandIn.waitFor(() -> chanList.getAdapter() != null && chanList.getAdapter().getCount() == 4);
		// The channel list items are the channel names as plain strings.
		assertEquals("Load", chanList.getItemAtPosition(2));

		shadowOf(chanList).performItemClick(2);
		Intent plotIntent = shadowOf(channels).getNextStartedActivity();
		SiePlotActivity plot = mScreens.start(SiePlotActivity.class, plotIntent);
		DownloadManager.Request request = lastRequest(plot);
		assertEquals("http://" + StandIn.ADDRESS + "/eDAQ/Data/SIE_Plot/strain_test_1001.sie/6?plot=1", shadowOf(request).getUri().toString());
		completeDownload(plot);
		ImageView image = (ImageView) plot.findViewById(R.id.plot_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(View.GONE, plot.findViewById(R.id.progressBar3).getVisibility());

		// Back from each screen finishes it and starts the previous one by name, passing the run
		// index or the address that screen needs.
		plot.onBackPressed();
		assertTrue(plot.isFinishing());
		Intent back = shadowOf(plot).getNextStartedActivity();
		assertEquals(ChannelSelectorActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(1, back.getIntExtra("com.obteza.hbm.edaqconnect.run_index", -1));
		channels.onBackPressed();
		assertTrue(channels.isFinishing());
		back = shadowOf(channels).getNextStartedActivity();
		assertEquals(RunSelectorActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(StandIn.ADDRESS, back.getStringExtra("com.obteza.hbm.edaqconnect.IPaddress"));
		runs.onBackPressed();
		assertTrue(runs.isFinishing());
		back = shadowOf(runs).getNextStartedActivity();
		assertEquals(ConnectedActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(StandIn.ADDRESS, back.getStringExtra("com.obteza.hbm.edaqconnect.extra_address"));
	}

	@org.junit.Test
	public void endTestEndsTheDevicesTest() {
		// endTest returns true when the device answers, and the device's status then begins with
		// TestInitialized=0; it returns false when none answers.
		assertTrue(new EDaqRetriever().endTest(StandIn.ADDRESS));
		assertTrue(StandIn.get("/-/test/_DEFAULT_/status.txt").startsWith("TestInitialized=0\n"));
		assertFalse(new EDaqRetriever().endTest(StandIn.NOWHERE));
	}
}
