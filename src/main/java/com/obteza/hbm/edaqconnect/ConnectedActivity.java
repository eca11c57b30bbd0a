/*
 * Builds the screen for one device from the address extra. onCreate uses the address as the window
 * title and attaches a three-page adapter. onResume starts a new StatusThread with a Handler made
 * on the UI thread, and onPause quits it, so polling runs only between those two calls. The
 * options menu opens the reset dialog, the Control help page or the settings screen, or starts the
 * support e-mail task, which fetches on a worker thread and builds the chooser intent back on the
 * UI thread.
 */
package com.obteza.hbm.edaqconnect;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * The screen of one connected eDAQ: Status, Channels and Files sections in a ViewPager. The
 * address arrives in the extra_address extra, where the sections read it. While the screen is
 * resumed a StatusThread polls the device's status.
 */
public class ConnectedActivity extends Activity {
	/**
	 * Callers must use this exact key; the tests put the address under the same literal string.
	 */
	public static final String EXTRA_ADDRESS = "com.obteza.hbm.edaqconnect.extra_address";
	/**
	 * The fragment tag the reset dialog is shown under.
	 */
	public static final String DIALOG_RESET = "com.obteza.hbm.edaqconnect.dialog_reset";

	/**
	 * Null when the intent carries no address extra.
	 */
	private String mAddress;
	/**
	 * Replaced on every resume, because each pause quits the old thread.
	 */
	private StatusThread mStatusThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connected);
		mAddress = getIntent().getStringExtra(EXTRA_ADDRESS);
		setTitle(mAddress);

		ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new SectionsPagerAdapter(getFragmentManager()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A Handler built with no arguments binds to the calling thread's looper, which is the UI
		// thread here.
		mStatusThread = new StatusThread(new Handler(), mAddress, this);
		mStatusThread.start();
		mStatusThread.getLooper();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the start in onResume, so no poller outlives the visible screen.
		mStatusThread.quit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.connected, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_reset:
			ResetEDAQDialogFragment.newInstance(mAddress).show(getFragmentManager(), DIALOG_RESET);
			return true;
		case R.id.menu_item_support_email:
			new SupportEmailTask().execute();
			return true;
		case R.id.help_setting:
			Intent help = new Intent(this, HelpFileActivity.class);
			// The help activity reads 2 as its Control page.
			help.putExtra("Page_Number", 2);
			startActivity(help);
			return true;
		case R.id.action_settings:
			startActivity(new Intent(this, BlankActivity.class));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Pages 0, 1 and 2 are the Status, Channels and Files sections.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Every page comes from StatusFragment.newInstance with a 1-based section number, so
			// position 2 passes 3.
			return StatusFragment.newInstance(position + 1);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch (position) {
			case 0:
				return getString(R.string.title_section1);
			case 1:
				return getString(R.string.title_section2);
			// Position 2, and any position outside the count, gets the third title.
			default:
				return getString(R.string.title_section3);
			}
		}
	}

	/**
	 * Fetches the device's log and test file off the UI thread, then hands those fetched to an
	 * e-mail app; a failed fetch is toasted.
	 */
	private class SupportEmailTask extends AsyncTask<Void, Void, File[]> {
		@Override
		protected File[] doInBackground(Void... params) {
			// Both fetches run one after the other on this worker thread, log first. That order
			// must match the failures array, whose entries are paired with the files by index.
			EDaqRetriever retriever = new EDaqRetriever();
			return new File[] { retriever.getLog(mAddress, ConnectedActivity.this),
					retriever.getTCE(mAddress, ConnectedActivity.this) };
		}

		@Override
		protected void onPostExecute(File[] files) {
			// The retriever names a file "...Failed..." when its fetch failed.
			int[] failures = { R.string.log_file_failed, R.string.failed_test_tce };
			// Only fetches that worked are attached.
			ArrayList<Uri> attachments = new ArrayList<Uri>();
			for (int i = 0; i < files.length; i++) {
				if (files[i].getName().contains("Failed")) {
					Toast.makeText(ConnectedActivity.this, failures[i], Toast.LENGTH_SHORT).show();
				} else {
					attachments.add(Uri.fromFile(files[i]));
				}
			}

			Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
			email.setType("message/rfc822");
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email_address) });
			email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_support_subject));
			// If one fetch failed, 1 attachment against 2 files picks the failed text.
			email.putExtra(Intent.EXTRA_TEXT, getString(attachments.size() == files.length
					? R.string.support_text_attached : R.string.support_text_failed));
			email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
			// The chooser starts even when both fetches failed, with an empty attachment list.
			startActivity(Intent.createChooser(email, getString(R.string.send_by_email)));
		}
	}
}
