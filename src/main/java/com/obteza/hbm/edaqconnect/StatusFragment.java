/*
 * Shows the device status screen: a list of named statistics plus battery and disk-usage bars.
 * onResume reads the address from the host intent, starts BatteryTask and HDDTask to query
 * EDaqRetriever off the main thread, rebuilds the static title list and registers for local
 * "stat-parsed" broadcasts. Each broadcast pairs the incoming values with the titles into items
 * StatusAdapter splits back into two text views, and onPause unregisters and clears the items and
 * the list adapter. newInstance also serves as a factory choosing one of three fragment types by
 * section number.
 */
package com.obteza.hbm.edaqconnect;

import android.app.Fragment;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A launch status holding fragment.
 */
public class StatusFragment extends ListFragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    private String mAddress;
    /**
     * Raw values from the latest broadcast, read by position in step with mStatTitles.
     */
    private ArrayList<String> stats;
    /**
     * Static, so shared by every StatusFragment instance; replaced by a new list on each broadcast
     * and emptied on pause.
     */
    static ArrayList<String> mStats;
    /**
     * The nine titles from buildStatTitles; their count sets how many values each broadcast is
     * read for.
     */
    static ArrayList<String> mStatTitles;
    private ProgressBar mBatteryLevel;
    private ProgressBar mHDDLevel;
    private TextView mBatteryText;
    private TextView mHDDText;
    private StatusThread mStatusThread;


    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static Fragment newInstance(int sectionNumber) {
        Fragment fragment;
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);

        // Section 1 gives a StatusFragment, 2 a ConnectedFragment and any other number, including
        // 0 or a negative, a FileListFragment, each carrying the number under section_number.
        if (sectionNumber == 1) {
            fragment = new StatusFragment();
        } else if (sectionNumber == 2) {
            fragment = new ConnectedFragment();
        } else {
            fragment = new FileListFragment();
        }

        fragment.setArguments(args);

        return fragment;
    }

    public StatusFragment() {
    }

//Retrieves current data statistics around the local broadcast and organizes them into providable array
    private BroadcastReceiver mOnIncomingData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null or short value list throws inside the try; the catch keeps whatever items
            // were built before the failure, and they are still shown below.
            stats = intent.getStringArrayListExtra("currentStat");
            try {
                mStats = new ArrayList<String>();

                for (int i = 0; i < mStatTitles.size(); i++) {
                    if (mStats.size() < mStatTitles.size()) {
                        // Each item is "title\nvalue\n", e.g. "Run Number\n5\n", the form
                        // StatusAdapter's regex splits.
                        mStats.add(mStatTitles.get(i) + "\n" + stats.get(i) + "\n");
                    } else {
                        mStats.set(i, mStatTitles.get(i) + "\n" + stats.get(i) + "\n");
                    }
                }

            } catch (Exception e) {
                //not implemented
            }
            // A new adapter is needed either way because mStats is a new list object, and an
            // adapter built earlier still wraps the old one.
            if (getListAdapter() != null) {

                setListAdapter(new StatusAdapter(mStats));
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            } else {
                setListAdapter(new StatusAdapter(mStats));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so fields such as the address survive a rotation between onResume calls.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate
                (R.layout.fragment_status, container, false);
        mBatteryLevel = (ProgressBar) rootView.findViewById(R.id.battery_level);
        // A reading of 600 fills the bar, and BatteryTask divides by 6 for the percent, so 450
        // shows 75%.
        mBatteryLevel.setMax(600);
        // No maximum is set here; HDDTask sets the bar straight from its percent value.
        mHDDLevel = (ProgressBar) rootView.findViewById(R.id.HDD_bar);
        mHDDText = (TextView) rootView.findViewById(R.id.HDD_text);


        mBatteryText = (TextView) rootView.findViewById(R.id.battery_text);
        return rootView;
    }

    //registers the broadcast receiver and variables on resume
    public void onResume() {
        super.onResume();
        // Address from the extra_address key, set by RunSelectorActivity on back; the tasks below
        // read mAddress from their background thread, so it is read before they start.
        mAddress = getActivity().getIntent().getStringExtra("com.obteza.hbm.edaqconnect.extra_address");
        // Both tasks start on every resume, so each return to the screen refreshes the battery and
        // disk readings.
        new BatteryTask().execute();
        new HDDTask().execute();
        // Titles are built before the receiver is registered, so onReceive finds mStatTitles set.
        buildStatTitles();
        setupAdapter();
        // Active only between onResume and onPause; broadcasts sent while paused are not received,
        // and the list refills on the next one.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOnIncomingData, new IntentFilter("stat-parsed"));
    }

    //Clears variables on pause of this fragment and pauses the broadcast.
    public void onPause() {
        super.onPause();
        // mStats is static, so clearing it also empties any adapter still wrapping it, and the
        // adapter is dropped as well.
        mAddress = null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOnIncomingData);
        if (mStats != null) {
            mStats.clear();
        }
        setListAdapter(null);

    }

    // Sets up the adapter for the list view
    void setupAdapter() {
        // If we exist and are attach to our activity
        if (getActivity() == null)
            return;
        // mStats is null until the first broadcast; after a pause it is an empty list, so resuming
        // shows an empty list until the next broadcast arrives.
        if (mStats != null) {
            setListAdapter(new StatusAdapter(mStats));
        } else {
            setListAdapter(null);
        }

    }

    //Instantiates the Titles array list with the titles of the statistics
    public static void buildStatTitles() {
        // A new list on each call, in the order the broadcast's values must follow, since value i
        // is labelled with title i.
        mStatTitles = new ArrayList<String>();
        mStatTitles.add("Run Name");
        mStatTitles.add("Test Initialized");
        mStatTitles.add("Run Started");
        mStatTitles.add("Run Number");
        mStatTitles.add("RunTime");
        mStatTitles.add("LocalDate");
        mStatTitles.add("LocalTime");
        mStatTitles.add("MasterSampleRate");
        mStatTitles.add("ErrorFlags");
    }

    public class StatusAdapter extends ArrayAdapter<String> {
        public StatusAdapter(ArrayList<String> stats) {
            // Resource 0 is never used for inflation because getView inflates status_list_item
            // itself.
            super(getActivity(), 0, stats);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            //if we were given a view, use it if not create one

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.status_list_item, null);
            }

            TextView titleTextView =
                    (TextView) convertView.findViewById(R.id.status_list_title);
            TextView contentTextView =
                    (TextView) convertView.findViewById(R.id.status_list_content);
            String stat = getItem(position);
            // Non-greedy groups stop at each newline, so "Run Number\n5\n" gives title "Run
            // Number" and content "5"; an item that does not match leaves the recycled view's old
            // text.
            Pattern title = Pattern.compile("(.*?)\n(.*?)\n");
            Matcher mTitle = title.matcher(stat);


            if (mTitle.find()) {
                contentTextView.setText(mTitle.group(2));
                titleTextView.setText(mTitle.group(1));
            }

            return convertView;
        }
    }

    private class BatteryTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            EDaqRetriever retriever = new EDaqRetriever();
            // Runs on a background thread with mAddress as it was when onResume started the task.
            return retriever.getBat(mAddress);
        }

        @Override
        protected void onPostExecute(Integer batterylevel) {

            try {
                // A null reading throws on unboxing here and is only logged by the catch, leaving
                // the bar and text unchanged.
                mBatteryLevel.setProgress(batterylevel);
                // On the 600 scale, 500 and up is green, 400 to 499 yellow and below 400 red; 420,
                // for example, is yellow and reads 70%.
                if (batterylevel >= 500) {
                    mBatteryLevel.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                } else if (batterylevel >= 400) {
                    mBatteryLevel.getProgressDrawable().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
                } else {
                    mBatteryLevel.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
                }
                // A value below 1 is shown as a failed connection instead of a percent, while the
                // bar still takes the value and turns red.
                if (batterylevel < 1) {
                    mBatteryText.setText("Connection failed");
                } else {
                    mBatteryText.setText((batterylevel / 6) + "%");
                }
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage() + e.toString());
            }
        }
    }

    private class HDDTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            EDaqRetriever retriever = new EDaqRetriever();
            return retriever.getHDD(mAddress);
        }

        @Override
        protected void onPostExecute(Integer HDDLevel) {

            // The value is shown as a percent: below 75 is green, 75 to 94 yellow and 95 and up
            // red, so 80 shows "80 %" in yellow.
            mHDDText.setText(HDDLevel + " %");
            //levels at which the bar will switch color to signify high usage
            if (HDDLevel < 75) {
                mHDDLevel.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
            } else if (HDDLevel < 95) {
                mHDDLevel.getProgressDrawable().setColorFilter(Color.YELLOW, PorterDuff.Mode.MULTIPLY);
            } else {
                mHDDLevel.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
            }

            mHDDLevel.setProgress(HDDLevel);
            // Forces a redraw so the new color filter on the drawable shows together with the new
            // progress.
            mHDDLevel.invalidate();
        }
    }



}
