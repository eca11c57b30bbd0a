/*
 * Shows a connected device's file list with its test state, battery level and RAM disk level, and
 * sends start and stop commands. FileListerTask fetches the files off the main thread, copies them
 * into the shared FileList and calls setupAdapter. setupAdapter fills the list, starts the battery
 * and RAM readings and draws the run state from the Test singleton. Tapping a file opens
 * FileDialogFragment with its position and the host, so the list order must match FileList. Start
 * and stop requests run as background tasks that update Test and the status text on success.
 */
package com.obteza.hbm.edaqconnect;

import android.app.FragmentManager;
import android.app.ListFragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class FileListFragment extends ListFragment {

	public static final String DIALOG_FILE = "file_dialog";

	/**
	 * Null until the first successful fetch; setupAdapter uses null to choose between showing the
	 * list and fetching it.
	 */
	private ArrayList<SieFile> mFiles;
	private ProgressBar mSpinner;
	private TextView mNoResults;
	private String mAddress;
	private Button mStart, mStop;
	private ProgressBar mBatteryLevel, mRamLevel;
	private ListView mListView;
	private TextView mSetupFile, mRunNumber, mBatteryText, mRamText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Because the fragment is retained, onCreate and its fetch run once. onCreateView, and
		// with it setupAdapter, runs again after rotation with mFiles kept.
		this.setRetainInstance(true);
		setHasOptionsMenu(true);

		// Host of the device, used by the fetch, battery, start and stop tasks.
		mAddress = getActivity().getIntent().getStringExtra(
				"com.obteza.hbm.edaqconnect.extra_address");
		// Starts the fetch before the view exists. The setupAdapter call in onCreateView then
		// finds mFiles still null and starts another fetch, unless the first has already finished.
		new FileListerTask().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_connected,
				container, false);

		mStart = (Button) rootView.findViewById(R.id.start_button);
		mStop = (Button) rootView.findViewById(R.id.view_button);

		mStart.setVisibility(View.GONE);
		mStop.setVisibility(View.GONE);

		mStart.setBackgroundColor(getResources().getColor(
				android.R.color.holo_green_dark));
		mStop.setBackgroundColor(getResources().getColor(
				android.R.color.holo_red_dark));

		mBatteryLevel = (ProgressBar) rootView.findViewById(R.id.battery_level);
		// Battery readings use a 0 to 600 scale; BatteryTask divides by 6 to get the percentage.
		mBatteryLevel.setMax(600);
		mRamLevel = (ProgressBar) rootView.findViewById(R.id.HDD_bar);
		mRamText = (TextView) rootView.findViewById(R.id.HDD_text);
		mBatteryText = (TextView) rootView.findViewById(R.id.battery_text);

		mSetupFile = (TextView) rootView.findViewById(R.id.status_file);
		mRunNumber = (TextView) rootView.findViewById(R.id.status_run);
		mNoResults = (TextView) rootView.findViewById(android.R.id.message);

		mStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles on the stored run flag. The label, colour and flag flip at once, before
				// the device replies, and StartTestTask or StopTestTask set the flag again if the
				// command succeeds.
				if (Test.get(getActivity()).getRunStarted()) {
					mStart.setText(R.string.button_start);
					mStart.setBackgroundColor(Color.GREEN);
					new StopTestTask().execute();
					Toast.makeText(getActivity(), R.string.test_stopping_toast,
							Toast.LENGTH_SHORT).show();
					Test.get(getActivity()).setRunStarted(false);
				} else {
					mStart.setText(R.string.button_stop);
					mStart.setBackgroundColor(Color.RED);
					new StartTestTask().execute();
					Toast.makeText(getActivity(), R.string.test_starting_toast,
							Toast.LENGTH_SHORT).show();

					Test.get(getActivity()).setRunStarted(true);
				}
			}
		});

		mStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				new StopTestTask().execute();
			}
		});

		setupAdapter();
		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		FragmentManager fm = getActivity().getFragmentManager();
		// Encodes position and host as "pos:host:", which FileDialogFragment.newInstance splits
		// again. The position indexes FileList, which holds the files in this adapter's order.
		FileDialogFragment dialog = FileDialogFragment.newInstance(pos + ":"
				+ mAddress + ":");
		dialog.show(fm, DIALOG_FILE);
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.refresh_connected_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_item_refresh:
			new FileListerTask().execute();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	void setupAdapter() {
		// Tasks can finish after the fragment is detached; with no activity there is nothing to
		// update.
		if (getActivity() == null) {
			return;
		}
		if (mFiles != null) {
			// Every call with files present re-reads battery and RAM, so each refresh updates them
			// too.
			new BatteryTask().execute();
			new RamTask().execute();

			// Any exception while reading Test is shown as no test initialized.
			try {
				if (Test.get(getActivity()).getTestInit()) {
					mSetupFile.setText("Setup file: "
							+ Test.get(getActivity()).getSetupFile()
							+ " is initialized");
					if (Test.get(getActivity()).getRunStarted()) {
						mRunNumber.setText("Run # "
								+ Test.get(getActivity()).getRunNumber()
								+ " running");
					} else {
						mRunNumber.setText("Run # "
								+ Test.get(getActivity()).getRunNumber()
								+ " ready");
					}
				} else {
					mSetupFile.setText("No test initialized");
				}
			} catch (Exception e) {
				mSetupFile.setText("No test initialized");
			}

			setListAdapter(new ArrayAdapter<SieFile>(getActivity(),
					android.R.layout.simple_list_item_1, mFiles));

			if (Test.get(getActivity()).getRunStarted()) {
				mStart.setText(R.string.button_stop);
				mStart.setBackgroundColor(Color.RED);
			} else {
				mStart.setText(R.string.button_start);
				mStart.setBackgroundColor(Color.GREEN);
			}
		} else {
			// With no files yet, clears the list and fetches; the task's onPostExecute calls back
			// here once it has files.
			setListAdapter(null);
			new FileListerTask().execute();
		}
	}

	public class FileListerTask extends
			AsyncTask<Void, Void, ArrayList<SieFile>> {
		@Override
		protected ArrayList<SieFile> doInBackground(Void... params) {
			return new EDaqRetriever().getFileList(mAddress);
		}

		@Override
		protected void onPostExecute(ArrayList<SieFile> result) {
			if (getActivity() == null) return; // the screen was left before the list came
			// An empty list is taken as no connection, and the files shown stay as they were.
			if (result == null || result.isEmpty()) {
				Toast.makeText(getActivity(), R.string.no_connection_toast,
						Toast.LENGTH_SHORT).show();
				mNoResults.setVisibility(View.VISIBLE);
			} else {
				try {
					mNoResults.setVisibility(View.GONE);
					// The same result becomes both this adapter's data and FileList's contents, in
					// the same order, so dialog positions match.
					mFiles = result;
					FileList.get(getActivity()).clear();
					for (int i = 0; i < result.size(); i++) {
						FileList.get(getActivity()).add(result.get(i));
					}
					setupAdapter();
				} catch (Exception e) {
					Toast.makeText(getActivity(), R.string.no_connection_toast,
							Toast.LENGTH_SHORT).show();
					mNoResults.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private class BatteryTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			return new EDaqRetriever().getBat(mAddress);
		}

		@Override
		protected void onPostExecute(Integer batterylevel) {
			try {
				// For example, 540 shows green at 90%, 450 shows yellow at 75%, and anything below
				// 400 is red. A null reading throws on unboxing and is only logged.
				if (batterylevel >= 500) {
					mBatteryLevel.getProgressDrawable().setColorFilter(
							Color.GREEN, PorterDuff.Mode.MULTIPLY);
					mBatteryLevel.setProgress(batterylevel);
				} else if (batterylevel >= 400) {
					mBatteryLevel.getProgressDrawable().setColorFilter(
							Color.YELLOW, PorterDuff.Mode.MULTIPLY);
					mBatteryLevel.setProgress(batterylevel);
				} else {
					mBatteryLevel.getProgressDrawable().setColorFilter(
							Color.RED, PorterDuff.Mode.MULTIPLY);
					mBatteryLevel.setProgress(batterylevel);
				}
				// A negative value prints a failure message in place of a percentage, while the
				// bar still turns red.
				if (batterylevel < 0) {
					mBatteryText.setText("Connection failed");
				} else {
					mBatteryText.setText(batterylevel / 6 + "%");
				}
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(),
						e.getMessage() + e.toString());
			}
		}
	}

	private class RamTask extends AsyncTask<Void, Void, Integer[]> {
		@Override
		protected Integer[] doInBackground(Void... params) {
			// StatusThread keeps the RAM disk's use and size, in kB, in Test.
			Test test = Test.get(getActivity());
			return new Integer[] { test.getRamDiskUsed(), test.getRamDiskTotal() };
		}

		@Override
		protected void onPostExecute(Integer[] ramLevel) {
			// No RAM reading available
			if (ramLevel == null) {
				return;
			}
			mRamLevel.setMax(ramLevel[1]);
			// Converts used space to free space. For example, total 1000 and used 850 give 150
			// free. That is below 200 (a fifth) but at least 100 (a tenth), so the bar is yellow
			// and the text reads "150 / 1000 kB".
			ramLevel[0] = ramLevel[1] - ramLevel[0];
			if (ramLevel[0] >= ramLevel[1] / 5) {
				mRamLevel.getProgressDrawable().setColorFilter(Color.GREEN,
						PorterDuff.Mode.MULTIPLY);
				mRamLevel.setProgress(ramLevel[0]);
			} else if (ramLevel[0] >= ramLevel[1] / 10) {
				mRamLevel.getProgressDrawable().setColorFilter(Color.YELLOW,
						PorterDuff.Mode.MULTIPLY);
				mRamLevel.setProgress(ramLevel[0]);
			} else {
				mRamLevel.getProgressDrawable().setColorFilter(Color.RED,
						PorterDuff.Mode.MULTIPLY);
				mRamLevel.setProgress(ramLevel[0]);
			}

			// If either value is negative, a failure message replaces the figures.
			if (ramLevel[1] < 0 || ramLevel[0] < 0) {
				mRamText.setText("Connection failed");
			} else {
				mRamText.setText(ramLevel[0] + " / " + ramLevel[1] + " kB");
				mRamLevel.invalidate();
			}
		}
	}

	private class StopTestTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return new EDaqRetriever().stopTest(mAddress);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success this sets the run flag to false and shows the run as ready. On failure
			// Test keeps whatever the button click set.
			if (result) {
				Test.get(getActivity()).setRunStarted(false);
				mRunNumber.setText("Run # "
						+ Test.get(getActivity()).getRunNumber() + " ready");
				Toast.makeText(getActivity(), R.string.test_stopped_toast,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), R.string.connection_failed_toast,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class StartTestTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return new EDaqRetriever().startTest(mAddress);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success this sets the run flag to true and shows the run as running. On failure
			// Test keeps whatever the button click set.
			if (result) {
				Test.get(getActivity()).setRunStarted(true);
				mRunNumber.setText("Run # "
						+ Test.get(getActivity()).getRunNumber() + " running");
				Toast.makeText(getActivity(), R.string.test_started_toast,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), R.string.connection_failed_toast,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
