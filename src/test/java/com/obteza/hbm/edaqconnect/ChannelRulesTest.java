/*
 * Robolectric tests that run StatusThread, EDaqRetriever.getChannels, the Channels section refresh
 * and JSONSerializer against the device StandIn answers for at StandIn.ADDRESS. Each test starts
 * from StandIn.reset and StandIn.restartApp, with a plain Activity as the Context. Status values
 * come from the "stat-parsed" local broadcast, whose "currentStat" list holds them by index, and
 * from the shared state that Test.get returns. Device state is changed by requesting paths such as
 * start.txt and end.txt through StandIn.get.
 */
package com.obteza.hbm.edaqconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Date;

/** The rules jobs 1 and 5 to 9 rest on: status.txt, the channel list, its carrying over, the saved list. */
@RunWith(RobolectricTestRunner.class)
public class ChannelRulesTest {
	/**
	 * Built and driven through create, start and resume by setup(). It serves as the Context for
	 * threads, broadcasts, preferences and Test.get.
	 */
	private Activity mActivity;
	/** Counts the status broadcasts it hears, in element 0. */
	private final int[] mStatusCount = new int[1];
	/**
	 * Shared by two tests, each of which registers it before starting threads and unregisters it
	 * at the end.
	 */
	private final BroadcastReceiver mStatusCounter = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mStatusCount[0]++;
		}
	};

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
		StandIn.restartApp();
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Runs a StatusThread against the stand-in until its first broadcast. */
	private ArrayList<String> pollStatus() throws Exception {
		// A list, so the anonymous receiver can hand its result out. Broadcasts are kept in
		// arrival order, and only the first is returned.
		final ArrayList<ArrayList<String>> got = new ArrayList<ArrayList<String>>();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(new ArrayList<String>(intent.getStringArrayListExtra("currentStat")));
			}
		};
		// Registered before the thread starts, so its first broadcast cannot be missed.
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(receiver, new IntentFilter("stat-parsed"));
		StatusThread thread = new StatusThread(new Handler(), StandIn.ADDRESS, mActivity);
		thread.start();
		StandIn.waitFor(() -> !got.isEmpty());
		// Quit and joined, waiting up to five seconds, so this poller is gone before the next call
		// starts another.
		thread.quit();
		thread.join(5000);
		// Pending main-looper work runs while the receiver is still registered.
		shadowOf(mActivity.getMainLooper()).idle();
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(receiver);
		return got.get(0);
	}

	@org.junit.Test
	public void statusPatternsReadStoppedRunningAndNotInitialisedLayouts() throws Exception {
		ArrayList<String> stats = pollStatus();
		// Index 0 is the setup file path, 1 whether the test is initialised, 2 whether a run has
		// started, 3 the run number and 4 the run time.
		assertEquals("/hd/setups/strain_test.tce", stats.get(0));
		assertEquals("true", stats.get(1));
		assertEquals("false", stats.get(2));
		assertEquals("3", stats.get(3));
		assertEquals("0:00:00", stats.get(4));
		assertEquals("100", stats.get(7));
		assertEquals(9, stats.size());
		// The shared state keeps the bare name: "/hd/setups/strain_test.tce" becomes
		// "strain_test".
		assertEquals("strain_test", Test.get(mActivity).getSetupFile());
		assertFalse(Test.get(mActivity).getRunStarted());

		StandIn.get("/-/test/_DEFAULT_/start.txt");
		// Waiting just over a second lets the run time show at least "0:00:01".
		Thread.sleep(1100);
		stats = pollStatus();
		assertEquals("true", stats.get(2));
		// The pattern accepts 1 to 9 seconds, leaving room for slow polls.
		assertTrue(stats.get(4).matches("0:00:0[1-9]"));
		assertTrue(Test.get(mActivity).getRunStarted());
		assertEquals(stats.get(4), Test.get(mActivity).getRunTime());

		StandIn.get("/-/test/_DEFAULT_/end.txt");
		StandIn.get("/-/test/_DEFAULT_/start.txt"); // refused for want of a test: error flag 1
		stats = pollStatus();
		assertEquals("false", stats.get(1));
		// With no test initialised, the run number reads 0, yet the list still has nine entries.
		assertEquals("0", stats.get(3));
		assertEquals(9, stats.size());
		assertFalse(Test.get(mActivity).getTestInit());
		assertFalse(Test.get(mActivity).getRunStarted());
		assertEquals(0, Test.get(mActivity).getRunNumber());
		assertEquals(1, Test.get(mActivity).getErrorFlags());
	}

	@org.junit.Test
	public void aStatusThreadKeepsPollingWhenThePreviousOneQuits() throws Exception {
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mStatusCounter, new IntentFilter("stat-parsed"));
		StatusThread first = new StatusThread(new Handler(), StandIn.ADDRESS, mActivity);
		first.start();
		StandIn.waitFor(() -> mStatusCount[0] > 0);
		// The second poller starts while the first is still running.
		StatusThread second = new StatusThread(new Handler(), StandIn.ADDRESS, mActivity);
		second.start();
		// Gives the second thread time to begin before the first quits.
		Thread.sleep(100);
		first.quit();
		first.join(5000);
		// Broadcasts still pending from the first thread are delivered before the baseline count
		// is taken.
		shadowOf(mActivity.getMainLooper()).idle();
		int before = mStatusCount[0];
		// More than five further broadcasts must arrive after the first thread has quit.
		StandIn.waitFor(() -> mStatusCount[0] > before + 5);
		second.quit();
		second.join(5000);
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mStatusCounter);
	}

	@org.junit.Test
	public void statusIsPolledAtTheSetRateAndAgainAfterAFailedPoll() throws Exception {
		// the device's status, but its first answer is an error
		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system choose a free loopback port.
		HttpServer device = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		device.createContext("/", exchange -> {
			// The body is taken from StandIn for the same path, so the answers match the usual
			// device.
			byte[] body = StandIn.get(exchange.getRequestURI().getPath()).getBytes();
			// Only the very first request gets a 500 with no body, which is what length -1 means.
			// A broadcast can therefore only follow a later, retried poll.
			if (requests.getAndIncrement() == 0) {
				exchange.sendResponseHeaders(500, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		device.start();
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mStatusCounter, new IntentFilter("stat-parsed"));
		// The address is given as host:port.
		StatusThread thread = new StatusThread(new Handler(),
				device.getAddress().getHostString() + ":" + device.getAddress().getPort(), mActivity);
		thread.start();
		StandIn.waitFor(() -> mStatusCount[0] > 0);
		int before = requests.get();
		Thread.sleep(1000);
		// The bound allows two requests of slack on top of one second's five.
		assertTrue(requests.get() - before <= 7); // 5 a second by default
		thread.quit();
		thread.join(5000);
		// A delay of 0 stops the server at once.
		device.stop(0);
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mStatusCounter);
	}

	@org.junit.Test
	public void channelListIsParsedFromTheRealtimeBlocksOnlyWhenInitialised() {
		ArrayList<Channel> channels = new EDaqRetriever().getChannels(StandIn.ADDRESS);
		assertEquals(4, channels.size());
		Channel load = channels.get(2);
		// Channel numbers start at 1, so list index 2 holds channel 3.
		assertEquals(3, load.getChannelNumber());
		assertEquals("Load", load.getChannelName());
		assertEquals("Force", load.getAxisLabelDim2());
		assertEquals("N", load.getAxisUnitsDim2());
		assertEquals(100f, load.getSampleRate(), 0);
		assertEquals(150000f, load.getUserMax(), 0);
		assertEquals(-0.05f, channels.get(3).getUserMin(), 0);

		StandIn.get("/-/test/_DEFAULT_/end.txt");
		// Once the test has ended, the list is empty rather than stale.
		assertTrue(new EDaqRetriever().getChannels(StandIn.ADDRESS).isEmpty());
		// An address with no answer also yields an empty list.
		assertTrue(new EDaqRetriever().getChannels(StandIn.NOWHERE).isEmpty());
	}

	/** Shows the Channels section, lets it load, runs the given change, then refreshes it. */
	private void loadChangeAndRefresh(Runnable change) throws Exception {
		// The literal key equals ConnectedActivity.EXTRA_ADDRESS.
		Intent i = new Intent(mActivity, ConnectedActivity.class);
		i.putExtra("com.obteza.hbm.edaqconnect.extra_address", StandIn.ADDRESS);
		// setup() runs through onResume, so the status poller is running too.
		ActivityController<ConnectedActivity> controller = Robolectric.buildActivity(ConnectedActivity.class, i).setup();
		ConnectedActivity activity = controller.get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		StandIn.waitFor(() -> Test.get(activity).getChannelList().size() == 4);
		ListView list = (ListView) activity.getFragmentManager().getFragments().get(1).getView().findViewById(android.R.id.list);
		change.run();
		Channel before = Test.get(activity).getChannel(0);
		shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
		// Channel 0 becomes a different object only when the refresh has replaced the list.
		StandIn.waitFor(() -> Test.get(activity).getChannel(0) != before);
		StandIn.settle();
		// Pausing quits the poller before the screen is destroyed.
		controller.pause().stop().destroy();
	}

	@org.junit.Test
	public void refreshKeepsSelectionsAndUserAlarmsWithoutThePreferenceAlarm() throws Exception {
		loadChangeAndRefresh(() -> {
			Test.get(mActivity).getChannel(1).setSelected(true);
			Channel strain = Test.get(mActivity).getChannel(0);
			strain.setAlertMax(500f);
			strain.setAlertMargin(50f);
			strain.setUserAlarm(true);
			// This level is set without setUserAlarm, so the refresh does not keep it.
			Test.get(mActivity).getChannel(2).setAlertMax(1f); // not the user's: dropped
		});
		assertTrue(Test.get(mActivity).getChannel(1).getSelected());
		assertFalse(Test.get(mActivity).getChannel(0).getSelected());
		assertEquals(500f, Test.get(mActivity).getChannel(0).getAlertMax(), 0);
		assertEquals(50f, Test.get(mActivity).getChannel(0).getAlertMargin(), 0);
		// The minimum stays null because only a maximum was set.
		assertNull(Test.get(mActivity).getChannel(0).getAlertMin());
		assertNull(Test.get(mActivity).getChannel(2).getAlertMax());
	}

	@org.junit.Test
	public void refreshSetsPreferenceAlarmsWhereTheUserSetNone() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
				.putBoolean("pref_alarm", true).putString("pref_alarm_value", "80").commit();
		loadChangeAndRefresh(() -> {
			Channel strain = Test.get(mActivity).getChannel(0);
			strain.setAlertMax(500f);
			strain.setUserAlarm(true);
		});
		assertEquals(500f, Test.get(mActivity).getChannel(0).getAlertMax(), 0);
		Channel temp = Test.get(mActivity).getChannel(1);
		// Channel 1 has no user alarm, so its max 100, min 0 and margin 20 all come from the
		// preference.
		assertEquals(100f, temp.getAlertMax(), 0);
		assertEquals(0f, temp.getAlertMin(), 0);
		assertEquals(20f, temp.getAlertMargin(), 0.001);
	}

	@org.junit.Test
	public void savedListReadsBackWithItsIdsAddressesAndDates() throws Exception {
		JSONSerializer serializer = new JSONSerializer(mActivity, "edaqs.json");
		// No file yet, so the FileNotFoundException path returns an empty list.
		assertTrue(serializer.loadEDaqs().isEmpty());
		ArrayList<EDaq> edaqs = new ArrayList<EDaq>();
		edaqs.add(new EDaq("127.0.0.3"));
		edaqs.add(new EDaq("127.0.0.4"));
		// Only the second device gets a set date, 1000 ms; the first keeps its default.
		edaqs.get(1).setDate(new Date(1000));
		serializer.saveEDaqs(edaqs);

		// A new serializer proves the values are read back from the file, not from memory.
		ArrayList<EDaq> loaded = new JSONSerializer(mActivity, "edaqs.json").loadEDaqs();
		assertEquals(2, loaded.size());
		for (int i = 0; i < 2; i++) {
			assertEquals(edaqs.get(i).getId(), loaded.get(i).getId());
			assertEquals(edaqs.get(i).getAddress(), loaded.get(i).getAddress());
			assertEquals(edaqs.get(i).getDate(), loaded.get(i).getDate());
		}
	}
}
