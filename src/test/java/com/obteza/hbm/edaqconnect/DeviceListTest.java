/*
 * Drives MainActivity under Robolectric through its device list: adding addresses in the Add
 * dialog, deleting ticked ones, and tapping one to connect. Each test starts from StandIn.reset
 * and StandIn.restartApp and a freshly set-up activity. The helpers click a menu item or button
 * and then idle the main looper, so the dialog or list change is done before the next step reads
 * it. StandIn.ADDRESS is a device that answers and StandIn.NOWHERE one that does not, as the
 * asserted toasts show. Saving is checked by building a new activity after restartApp, and by the
 * edaqs.json file.
 */
package com.obteza.hbm.edaqconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4: the device list, adding, deleting and connecting. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	/**
	 * Kept so a test can take this activity through pause, stop and destroy before it simulates a
	 * restart.
	 */
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
		StandIn.restartApp();
		// setup() runs the activity through create, start and resume, so its views and list can be
		// read at once.
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
	}

	private ListView list() {
		return (ListView) mActivity.findViewById(android.R.id.list);
	}

	private String heading() {
		return ((TextView) mActivity.findViewById(R.id.section_label)).getText().toString();
	}

	/** Opens the Add dialog from the menu and types an address into it. */
	private AlertDialog typeAddress(String address) {
		shadowOf(mActivity).clickMenuItem(R.id.action_add);
		// Idling runs the posted menu work, so the latest alert dialog is the Add dialog just
		// opened.
		shadowOf(mActivity.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialog_ip_ipPicker)).setText(address);
		return dialog;
	}

	private void add(String address) {
		// The positive button is OK; the idle that follows lets the list refresh before any
		// assertion.
		typeAddress(address).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(mActivity.getMainLooper()).idle();
	}

	@Test
	public void addedAddressesAreKeptAcrossRestartsNewestFirst() throws Exception {
		add("127.0.0.3");
		// The pause keeps the two adds from falling on the same moment, so the newest-first order
		// checked below is not a tie.
		Thread.sleep(10);
		add(StandIn.ADDRESS);
		// Destroying the first activity before restartApp means the second activity can only see
		// what was saved.
		mController.pause().stop().destroy();

		StandIn.restartApp();
		mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(mActivity.getString(R.string.select_edaq), heading());
		assertEquals(2, list().getCount());
		// Position 0 holds the address added second, and its text is the address and its date on
		// two lines.
		EDaq edaq = (EDaq) list().getItemAtPosition(0);
		assertEquals(StandIn.ADDRESS + "\n" + edaq.getDate(), edaq.toString());
	}

	@Test
	public void addDialogTestsPingsAndOkNeedsAnAddress() throws Exception {
		AlertDialog dialog = typeAddress(StandIn.ADDRESS);
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The neutral button is Test; its answer arrives as a toast, so the test polls for it
		// rather than reading it at once.
		StandIn.waitFor(() -> mActivity.getString(R.string.connected).equals(ShadowToast.getTextOfLatestToast()));

		((EditText) dialog.findViewById(R.id.dialog_ip_ipPicker)).setText(StandIn.NOWHERE);
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		StandIn.waitFor(() -> mActivity.getString(R.string.failed_connection).equals(ShadowToast.getTextOfLatestToast()));

		((EditText) dialog.findViewById(R.id.dialog_ip_ipPicker)).setText("");
		// With an empty address, OK is refused: a toast asks for an address, the dialog stays open
		// and nothing is stored.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(mActivity.getString(R.string.enter_address), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertEquals(0, EDaqList.get(mActivity).getEDaqs().size());

		((EditText) dialog.findViewById(R.id.dialog_ip_ipPicker)).setText(StandIn.ADDRESS);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(mActivity.getMainLooper()).idle();
		assertEquals(1, list().getCount());
		assertEquals(mActivity.getString(R.string.select_edaq), heading());
		assertTrue(mActivity.getFileStreamPath("edaqs.json").exists());

		// OK before the ping of Test has answered
		CountDownLatch hold = StandIn.holdTasks();
		dialog = typeAddress("127.0.0.3");
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(mActivity.getMainLooper()).idle();
		hold.countDown();
		StandIn.settle();
		assertEquals(2, list().getCount());
	}

	@Test
	public void deleteRemovesTheTickedAddressesAndSaves() throws Exception {
		add("127.0.0.3");
		add("127.0.0.4");
		add("127.0.0.5");

		delete(0, 1);
		assertEquals(1, list().getCount());
		assertEquals("127.0.0.5", ((EDaq) list().getItemAtPosition(0)).getAddress());

		delete(0);
		// With the list empty, the heading goes back to the add-device title.
		assertEquals(mActivity.getString(R.string.ip_adder_title), heading());
		// After a restart the list is read again from storage, so an empty result shows the delete
		// was saved.
		StandIn.restartApp();
		assertEquals(0, EDaqList.get(mActivity).getEDaqs().size());
	}

	/**
	 * Each given index is one item click in the delete dialog, then OK; an index given twice is
	 * clicked twice.
	 */
	private void delete(int... ticked) {
		shadowOf(mActivity).clickMenuItem(R.id.action_delete);
		shadowOf(mActivity.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i : ticked)
			shadowOf(dialog).clickOnItem(i);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(mActivity.getMainLooper()).idle();
	}

	@Test
	public void tappingAnAddressConnectsOrToastsFailure() throws Exception {
		add(StandIn.NOWHERE);
		add(StandIn.ADDRESS);

		// Position 0 fails to connect: only a toast follows and no activity is started.
		shadowOf(list()).performItemClick(0);
		StandIn.waitFor(() -> mActivity.getString(R.string.failed_connection).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(mActivity).getNextStartedActivity());

		shadowOf(list()).performItemClick(1);
		// peek leaves the intent in place, so the getNextStartedActivity call below still returns
		// it.
		StandIn.waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
		Intent started = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(ConnectedActivity.class.getName(), started.getComponent().getClassName());
		// The tapped address travels to ConnectedActivity in this extra.
		assertEquals(StandIn.ADDRESS, started.getStringExtra("com.obteza.hbm.edaqconnect.extra_address"));
	}
}
