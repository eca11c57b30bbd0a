package com.obteza.hbm.edaqconnect;

import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ConnectedFragment extends ListFragment {

	private ArrayList<Channel> mChannels;	
	private String mAddress;
	private ProgressBar mBatteryLevel;
	private TextView mBatteryText;
	private ProgressBar mHDDLevel;
	private TextView mHDDText;
	public final static String ARG_CHANNEL_NAME = "com.obteza.hbm.edaqconnect.channel_name";
	private Button mStart, mView;
	private TextView mSetupFile;
	private LinearLayout mStatusBar;
	private TextView mRunNumber;
	/**
	 * Has no alpha byte, so as an ARGB color this is fully transparent and the status bar shows
	 * whatever lies behind it.
	 */
	private final int backgroundColor = 0xd3d3d3;
	public static final String DIALOG_ALERT = "com.obteza.hbm.edaqconnect.dialog_alert";
	private ArrayList<Integer> mAlarm;
	/**
	 * The device reports battery on a 0-600 scale. The thresholds of 500 and 400 below are about
	 * 83% and 66%.
	 */
	private int MAX_BATTERY_LEVEL = 600;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across activity recreation, so mChannels, mAlarm and mAddress
		// survive a rotation without onCreate running again.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		mAlarm = new ArrayList<Integer>();
		mAddress = getActivity().getIntent().getStringExtra("com.obteza.hbm.edaqconnect.extra_address");
		mChannels = new ArrayList<Channel>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_connected, container, false);
		mStart = (Button)rootView.findViewById(R.id.start_button);
		mView = (Button)rootView.findViewById(R.id.view_button);
		mStart.setBackgroundColor(getResources().getColor(android.R.color.holo_green_dark));
		mView.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
		mBatteryLevel = (ProgressBar)rootView.findViewById(R.id.battery_level);
		mBatteryLevel.setMax(MAX_BATTERY_LEVEL);
		mHDDLevel = (ProgressBar)rootView.findViewById(R.id.HDD_bar);
		mHDDText = (TextView)rootView.findViewById(R.id.HDD_text);
		mBatteryText = (TextView)rootView.findViewById(R.id.battery_text);
		mSetupFile = (TextView)rootView.findViewById(R.id.status_file);
		mStatusBar = (LinearLayout)rootView.findViewById(R.id.status_bar);
		mRunNumber = (TextView)rootView.findViewById(R.id.status_run);

		setupAdapter();

		mStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The run flag and run number in Test change at click time. StopTestTask and
				// StartTestTask set the flag again when the device confirms; a refused start or
				// stop puts flag and number back. The run number grows on stop, so the next run
				// shows the next number.
				if (Test.get(getActivity()).getRunStarted()) {
					// Runstarted = true, need to stop
					mStart.setText(R.string.button_start);
					mStart.setBackgroundColor(0xFF00FF00);
					new StopTestTask().execute();
					Toast.makeText(getActivity(), R.string.test_stopping_toast,
							Toast.LENGTH_SHORT).show();
					Test.get(getActivity()).setRunStarted(false);
					Test.get(getActivity()).setRunNumber(Test.get(getActivity()).getRunNumber()+1);
				}
				else {
					//Runstarted = false, need to start new run
					mStart.setText(R.string.button_stop);
					mStart.setBackgroundColor(0xFFFF0000);
					new StartTestTask().execute();
					Toast.makeText(getActivity(), R.string.test_starting_toast,
							Toast.LENGTH_SHORT).show();
					Test.get(getActivity()).setRunStarted(true);
				}
			}			
		});
		
		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(true);
				Intent i = new Intent(getActivity(), DigitalReadoutActivity.class);
				// reset selected channel set before adding new selected channels
				SelectedChannels.get(getActivity()).getChannelList().clear();
				for (int j = 0; j < Test.get(getActivity()).getChannelList().size(); j++) {
					if (Test.get(getActivity()).getChannel(j).getSelected()==true) {
						SelectedChannels.get(getActivity()).add(Test.get(getActivity()).getChannel(j));
					}
				}
				i.putExtra("com.obteza.hbm.edaqconnect.addressName", mAddress);
				startActivity(i);
			}			
		});
		
		return rootView;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int pos, long id) {
		// Opening the alarm dialog unticks the row in both Test's list and the adapter's item.
		if (Test.get(getActivity()).getChannel(pos).getSelected()) {
			Test.get(getActivity()).getChannel(pos).setSelected(false);
		    Channel channel = (Channel)getListAdapter().getItem(pos);
			channel.setSelected(false);
		}
		FragmentManager fm = getActivity().getFragmentManager();
		// The argument is "<position>:<address>:". For row 3 it starts with "3:", then the address
		// and a trailing colon. The result comes back through onActivityResult.
		AlertLevelDialogFragment dialog = AlertLevelDialogFragment.newInstance(Integer.toString(pos) + ":" + mAddress + ":");
		dialog.setTargetFragment(ConnectedFragment.this, 666);
		dialog.show(fm, DIALOG_ALERT);		
	}

	@Override
	public void onResume() {
		// Every resume reloads the channel list, battery and disk level from the device.
		new ChannelListerTask().execute();
		new BatteryTask().execute();
		new HDDTask().execute();
		super.onResume();

	}

	/**
	 * Refreshes only the status bar, setup-file and run text and the start button from Test; the
	 * list adapter is not touched. It returns early when detached, because the tasks can finish
	 * after the fragment has left its activity.
	 */
	void setupAdapter() {
		if (getActivity()==null) return;
		if (Test.get(getActivity()).getErrorFlags() > 0) {
			mStatusBar.setBackgroundColor(0xFFFF0000);
		}
		else {
			mStatusBar.setBackgroundColor(backgroundColor);
		}
		if (Test.get(getActivity()).getTestInit()) {
			//TODO: change the following to use a resource file format
			mSetupFile.setText("Setup file: " + Test.get(getActivity()).getLongSetupFile() + " is initialized");
			if (Test.get(getActivity()).getRunStarted()) {
				mRunNumber.setText("Run # " + Test.get(getActivity()).getRunNumber() + " running");
			} else {
				mRunNumber.setText("Run # " + Test.get(getActivity()).getRunNumber() + " ready");
			}
		}
		else { //test not initialized
			//TODO: change the following to use a resource file format
			mSetupFile.setText("No test initialized");
		}		
		if (Test.get(getActivity()).getRunStarted()) {
			mStart.setText(R.string.button_stop);
			mStart.setBackgroundColor(0xFFFF0000);
		}
		else {
			mStart.setText(R.string.button_start);
			mStart.setBackgroundColor(0xFF00FF00);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.refresh_connected_fragment, menu);
	}

	private class HDDTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return new EDaqRetriever().getHDD(mAddress);
		}

		protected void onPostExecute(final Integer HDDLevel) {
			mHDDText.setText(HDDLevel + " %");
			mHDDLevel.setProgress(HDDLevel);
			// Green below 75%, yellow from 75 to 94%, red from 95%.
			if (HDDLevel < 75) {
				mHDDLevel.getProgressDrawable().setColorFilter(0xFF00FF00,
						PorterDuff.Mode.MULTIPLY);
			} else if (HDDLevel < 95){
				mHDDLevel.getProgressDrawable().setColorFilter(0xFFFFFF00,
						PorterDuff.Mode.MULTIPLY);
			} else {
				mHDDLevel.getProgressDrawable().setColorFilter(0xFFFF0000,
						PorterDuff.Mode.MULTIPLY);
			}
			mHDDLevel.invalidate();
			setupAdapter();  // update the status bar
		}
	}

	private class BatteryTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return new EDaqRetriever().getBat(mAddress);
		}

		protected void onPostExecute(final Integer batterylevel) {
			try {
				if (batterylevel.intValue() >= 500) {
					mBatteryLevel.getProgressDrawable().setColorFilter(0xFF00FF00,
							PorterDuff.Mode.MULTIPLY);
					mBatteryLevel.setProgress(batterylevel);
				} else if (batterylevel.intValue() >= 400){
					mBatteryLevel.getProgressDrawable().setColorFilter(0xFFFFFF00,
							PorterDuff.Mode.MULTIPLY);
					mBatteryLevel.setProgress(batterylevel);
				} else {
					mBatteryLevel.getProgressDrawable().setColorFilter(0xFFFF0000,
							PorterDuff.Mode.MULTIPLY);
					mBatteryLevel.setProgress(batterylevel);
				}	
				// A negative reading stands for a failed connection. It has already gone through
				// the red branch above before this text is chosen.
				if (batterylevel < 0) {
					mBatteryText.setText("Connection failed");
				} else
					// battery level is reported on a 0-600 scale
					mBatteryText.setText((batterylevel/6) + "%"); 
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), e.getMessage() + e.toString());
			}
		}
	}

	private class StopTestTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return new EDaqRetriever().stopTest(mAddress);
		}

		protected void onPostExecute(final Boolean result) {
			if (getActivity()==null) return;  // the screen was left before the device answered
			if (result) {
				Test.get(getActivity()).setRunStarted(false);
				mRunNumber.setText("Run # " + Test.get(getActivity()).getRunNumber() + " ready");
				Toast.makeText(getActivity(),R.string.test_stopped_toast,
						Toast.LENGTH_SHORT).show();
			}
			else {
				Test.get(getActivity()).setRunStarted(true);
				Test.get(getActivity()).setRunNumber(Test.get(getActivity()).getRunNumber()-1);
				Toast.makeText(getActivity(), R.string.connection_failed_toast,
						Toast.LENGTH_SHORT).show();				
			}
			// Same status-bar rule as setupAdapter: any error flag above zero turns it red.
			if (Test.get(getActivity()).getErrorFlags()>0) {
				mStatusBar.setBackgroundColor(0xFFFF0000);
			}
			else {
				mStatusBar.setBackgroundColor(backgroundColor);
			}
			setupAdapter();
		}
	}
	
	public class StartTestTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return new EDaqRetriever().startTest(mAddress);
		}

		protected void onPostExecute(final Boolean result) {
			if (getActivity()==null) return;  // the screen was left before the device answered
			if (result) { // succesfully started the test
				Test.get(getActivity()).setRunStarted(true);
				mRunNumber.setText("Run # " + Test.get(getActivity()).getRunNumber() + " running");
				Toast.makeText(getActivity(),R.string.test_started_toast,
						Toast.LENGTH_SHORT).show();				
			} else { // start test failed
				Test.get(getActivity()).setRunStarted(false);
				Toast.makeText(getActivity(), R.string.connection_failed_toast,
						Toast.LENGTH_SHORT).show();
			}
			if (Test.get(getActivity()).getErrorFlags()>0) {
				mStatusBar.setBackgroundColor(0xFFFF0000);
			}
			else {
				mStatusBar.setBackgroundColor(backgroundColor);
			}
			setupAdapter();
		}		
	}

	public class ChannelAdapter extends ArrayAdapter<Channel> {
		
		public ChannelAdapter(ArrayList<Channel> channels) {
			super(getActivity(), 0, channels);
		}
		
		/**
		 * Row content comes from Test's channel list and mAlarm by position, not from the
		 * adapter's own items. Both are rebuilt together in ChannelListerTask, so index i means
		 * the same channel in each.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// if we weren't given a view, inflate one
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.text_list_item, null);
			}				
			final Channel channel = Test.get(getActivity()).getChannel(position);
			TextView titleTextView = (TextView)convertView.findViewById(R.id.text_list_itemView);
			final CheckBox selected = (CheckBox)convertView.findViewById(R.id.list_checkbox);
			ImageView alarm = (ImageView)convertView.findViewById(R.id.alarm_image);
			// show the alarm icon only for channels with alarm levels
			if (mAlarm.size()>0) {
				if (mAlarm.get(position) == 1) {
					alarm.setVisibility(View.VISIBLE);
				} else  {
					alarm.setVisibility(View.INVISIBLE);
				}
			} else  {
				alarm.setVisibility(View.INVISIBLE);
			}
			
			selected.setChecked(channel.getSelected());
			titleTextView.setText(channel.getChannelName());
			selected.setFocusable(true);

			// Set on every call because convertView is recycled. The listener must capture this
			// row's position and channel, not a previous one.
			selected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (selected.isChecked()) {
						getItem(position).setSelected(true);
						channel.setSelected(true);
					} else {
						channel.setSelected(false);
						getItem(position).setSelected(false);						
					}
				}				
			});
			return convertView;
		}		
	}

	public class ChannelListerTask extends AsyncTask<Void, Void, ArrayList<Channel>> {

		@Override
		protected ArrayList<Channel> doInBackground(Void... params) {
			return new EDaqRetriever().getChannels(mAddress);		
		}

		protected void onPostExecute(final ArrayList<Channel> result) {
			if (getActivity()==null) return;  // the screen was left before the list came
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			Boolean alarmPref = sharedPrefs.getBoolean("pref_alarm",false);
			// The preference is a percentage stored as a string. With the default 90 and a max of
			// 200, the margin is 200 * (1 - 0.9) = 20.
			Float alarmPrefNum = Float.parseFloat(sharedPrefs.getString("pref_alarm_value", "90"));
			// An empty list is taken as no connection, and the stored channels stay as they were.
			if (!result.isEmpty()) {
				try {
					// mChannels is now the same list object as result, so result.get(i) below is
					// mChannels.get(i).
					mChannels = result;
					// update channels set from DAQ live list, but if user has selected channels or alarms, copy these in to new list
					if (mChannels.size()==Test.get(getActivity()).getChannelList().size()) {
						// same number of channels - update list but retain any selected or alarmed data
						for (int i = 0; i < mChannels.size(); i++) {
							if (mChannels.get(i).getChannelName().equals(
									Test.get(getActivity()).getChannel(i).getChannelName())) {
								mChannels.get(i).setSelected(Test.get(getActivity()).getChannel(i).getSelected());
								// Without preference alarms, only alarms the user set survive. All
								// three values are nulled otherwise, so the row gets no alarm
								// icon.
								if (alarmPref == false) { // not using the preference based alarm levels
									if (Test.get(getActivity()).getChannel(i).getUserAlarm()) {
										// the alarms exist so move them to the new channel list, unchanged
										mChannels.get(i).setAlertMargin(Test.get(getActivity()).getChannel(i).getAlertMargin());
										mChannels.get(i).setAlertMax(Test.get(getActivity()).getChannel(i).getAlertMax());
										mChannels.get(i).setAlertMin(Test.get(getActivity()).getChannel(i).getAlertMin());
										mChannels.get(i).setUserAlarm(true);
									}
									else { // user hasn't set alarms so clear them
										mChannels.get(i).setAlertMargin(null);
										mChannels.get(i).setAlertMax(null);
										mChannels.get(i).setAlertMin(null);
									}
								} else { // using the preference based alarm levels
									if (Test.get(getActivity()).getChannel(i).getUserAlarm()==false) {
										// use preference defaults because user hasn't set them already
										mChannels.get(i).setAlertMax(result.get(i).getUserMax());
										mChannels.get(i).setAlertMin(result.get(i).getUserMin());
										//TODO: find better way to store alarm level in preferences
										mChannels.get(i).setAlertMargin(result.get(i).getUserMax()*(float)(1-(0.01*alarmPrefNum)));
									}
									else { // user has set levels so maintain these
										mChannels.get(i).setAlertMargin(Test.get(getActivity()).getChannel(i).getAlertMargin());
										mChannels.get(i).setAlertMax(Test.get(getActivity()).getChannel(i).getAlertMax());
										mChannels.get(i).setAlertMin(Test.get(getActivity()).getChannel(i).getAlertMin());
										mChannels.get(i).setUserAlarm(true);
									}
								}									
							}
						}
					} else { // different number of channels from live DAQ list than stored list
						// With a different count, old selections and user alarms are dropped.
						// Preference defaults apply only when enabled; otherwise device values
						// stay.
						if (alarmPref==true) { // use preference settings as no way to know what user wanted now
							for (int i = 0; i < mChannels.size(); i++) {
								mChannels.get(i).setAlertMax(result.get(i).getUserMax());
								mChannels.get(i).setAlertMin(result.get(i).getUserMin());
								//TODO: find better way to store alarm level in preferences
								mChannels.get(i).setAlertMargin(result.get(i).getUserMax()*(float)(1-(0.01*alarmPrefNum)));
							} // end for
						} // end if
					}
					
					// Test's list and mAlarm are refilled in the same loop to stay in step. 1
					// means at least one alert value is set, -1 means none.
					Test.get(getActivity()).getChannelList().clear();
					mAlarm.clear();
					
					for (int i = 0; i < mChannels.size(); i++) {
						if ((mChannels.get(i).getAlertMax() == null) && 
								(mChannels.get(i).getAlertMin() == null) && 
								(mChannels.get(i).getAlertMargin() == null)) {
							mAlarm.add(-1);
						} else {
							mAlarm.add(1);
						}
						Test.get(getActivity()).add(mChannels.get(i));						
					}
					// The adapter is built once. Later loads refill it with the new list, which
					// notifies it, and getView then picks up the new data from Test.
					if (getListAdapter()==null) {
						ChannelAdapter adapter = new ChannelAdapter(result);
						setListAdapter(adapter);	
					} else {
						ChannelAdapter adapter = (ChannelAdapter)getListAdapter();
						adapter.clear();
						adapter.addAll(result);
					}
					setupAdapter();  // the status polled meanwhile updates the status bar
				} catch (Exception e) {
					Log.e("ChannelGet", String.valueOf(e.getMessage()));
				}
			} else { // we don't have a connection
				Toast.makeText(getActivity(), R.string.no_connection_toast,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 999 means limits were set and shows the icon. Any other code clears it. "Position"
		// indexes mAlarm.
		if (resultCode == 999) { // plain set of limits
			mAlarm.set(data.getIntExtra("Position",-1), 1);
		} else { // alarm levels cleared
			mAlarm.set(data.getIntExtra("Position",-1), -1);
		}
		BaseAdapter adapter = (BaseAdapter)getListAdapter();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_refresh:
			// Refresh reloads only the channel list, not battery or disk level.
			new ChannelListerTask().execute();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
