/*
 * Shows live channel readings from an eDAQ connection as a grid of cells, one per channel, with
 * alarm-coloured borders and three LED status lamps. On resume it registers two local broadcast
 * receivers and starts a data thread and a status thread, and on pause it unregisters both and
 * quits the threads. Each data broadcast replaces mData, and a FormatTask rewrites each value in
 * the channel's display format off the UI thread. The grid adapter is then refreshed, and getView
 * colours each cell through alertColor. Channels come from SelectedChannels when it holds any,
 * otherwise from all Test channels, and every lookup repeats that choice so indices line up. Pinch
 * gestures resize the reading text, within a maximum that shrinks so the longest formatted string
 * fits a column.
 */
package com.obteza.hbm.edaqconnect;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DigitalReadoutFragment extends Fragment {
    private View mRootView;
    private String mAddress;
    /**
     * Channels shown in the grid, in the same order as the values in mData, so grid position i,
     * mData index i and channel i of the active source all refer to the same channel.
     */
    ArrayList<Channel> mChannels;
    /**
     * Latest readings, one string per channel. Each data broadcast replaces the list, and
     * FormatTask then overwrites each entry in place with its formatted text.
     */
    ArrayList<String> mData;
    LinearLayout linLay;
    SharedPreferences sharedPref;
    RealtimeDataDownloader mDataThread;
    private WebView mRedView;
    private WebView mYellowView;
    private WebView mGreenView;

    GridView mListView;
    LayoutInflater mInflater;
    ViewGroup mContainer;
    Bundle mSavedInstanceState;

    /**
     * Read again from pref_sig_figs on every resume. It sets the digit count for the scientific
     * patterns and scaled exponents in FormatTask, and the starting font size.
     */
    static   int MAX_DIGITS; // number of digit resolution set in preferences
    static Boolean nullFlagMax;
    static Boolean nullFlagMin;
    static Boolean nullFlagMargin;
    static int numCol; // number of columns to display
    private float mFontSize; // font size adjusted by pinch in and out
    private ScaleGestureDetector SGD; // pinch to zoom (stretch to zoom)
    private float scale = 1.0f; // last scale factor reported by the pinch gesture
    static final int MIN_FONT_SIZE = 20; // required minimum font size > 0
    /**
     * Only ever lowered, in steps of 5, by ScaleListener. Because it is static, the lowered value
     * also carries over to later instances of this fragment.
     */
    static int MAX_FONT_SIZE = 200; // default max font size which is altered to suit the length of the longest typical string
    /**
     * Written by FormatTask on a background thread and read by ScaleListener on the UI thread to
     * size its test string.
     */
    static int longString = 0; // contains value of the longest string to optimize max font size

    private StatusThread mStatusThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // keep this fragment instance across configuration changes
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        mContainer = container;
        mSavedInstanceState = savedInstanceState;
        mRootView = inflater.inflate(R.layout.fragment_digital_readout_list, container, false);
        mListView = (GridView) mRootView.findViewById(R.id.gridView); // Must come before onResume
        mRootView.setKeepScreenOn(true); // Keep screen on while this activity is in the foreground
        mRedView = (WebView) mRootView.findViewById(R.id.redLightView);
        // The lamps start as red off, yellow off and green on. The status receiver later swaps the
        // red and yellow images by URL, and no shown code changes green.
        mRedView.loadUrl("file:///android_asset/img/led_red_off_32x32.png");
        mYellowView = (WebView)mRootView.findViewById(R.id.yellowLightView);
        mYellowView.loadUrl("file:///android_asset/img/led_yellow_off_32x32.png");
        mGreenView = (WebView) mRootView.findViewById(R.id.greenLightView);
        mGreenView.loadUrl("file:///android_asset/img/led_green_on_32x32.png");
        // Tapping a cell opens the strip chart for that channel. It passes the grid position as
        // the channel extra and forwards the device address taken from this activity's own intent.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> ListView, View v,
                                    int pos, long id) {
                Intent i = new Intent(getActivity(), StripChartActivity.class);
                i.putExtra("com.obteza.hbm.edaqconnect.channel_name", pos);
                i.putExtra("com.obteza.hbm.edaqconnect.addressName", getActivity().getIntent().
                        getStringExtra("com.obteza.hbm.edaqconnect.addressName"));
                startActivity(i);
            }

        });
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every touch goes to the pinch detector first and then to the grid itself, so
                // scrolling and item clicks still work. Returning true marks the event as handled
                // here.
                SGD.onTouchEvent(motionEvent);

                mListView.onTouchEvent(motionEvent);
                return true;
            }
        });

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quits the data thread on destroy as well. onPause has already called quit on the
        // instance created by the last onResume.
        mDataThread.quit();
    }

    @Override
    public void onPause() {
        super.onPause();
        mRootView.setKeepScreenOn(false);
        // unregister the incoming data receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOnIncomingData);
        // Receivers are unregistered and threads quit here, and onResume creates fresh ones, so
        // each pause/resume pair registers each receiver once.
        mDataThread.quit();
        // unregister the incoming status receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOnIncomingStatus);
        mStatusThread.quit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new detector bound to a fresh ScaleListener is made on each resume.
        SGD = new ScaleGestureDetector(getActivity(), new ScaleListener());
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mOnIncomingData, new IntentFilter("my-event"));

        // register the incoming status receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mOnIncomingStatus, new IntentFilter("stat-parsed"));

        // Starts empty, so getView shows no values and skips alert colouring until the first data
        // broadcast arrives.
        mData = new ArrayList<String>();
        mAddress = getActivity().getIntent().getStringExtra("com.obteza.hbm.edaqconnect.addressName");
        // An empty selection means every channel of the current Test is shown; FormatTask and
        // getView make the same choice so their indices match this list.
        if (SelectedChannels.get(getActivity()).getChannels().isEmpty()) {
            mChannels = Test.get(getActivity()).getChannels();
        }
        else {
            mChannels = SelectedChannels.get(getActivity()).getChannels();
        }

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Preferences hold strings, so the digit count is parsed. A non-numeric stored value would
        // make Integer.valueOf throw here.
        MAX_DIGITS = Integer.valueOf(sharedPref.getString("pref_sig_figs","5"));
        String columnNum = sharedPref.getString("pref_col", "2");
        // With auto fit, the column count is read back from the grid rather than from the
        // preference. Until the grid is laid out it reports AUTO_FIT, and the default count is
        // taken.
        if(columnNum.equals("auto_fit")){
            mListView.setNumColumns(GridView.AUTO_FIT);
            numCol = mListView.getNumColumns();
            if (numCol < 1) numCol = Integer.valueOf(getString(R.string.pref_col_default));
        }
        else {
            // A fixed column count is parsed from the preference and applied to the grid directly.
            numCol = Integer.valueOf(columnNum);
            mListView.setNumColumns(numCol);
        }
        // set format string for all channels for better performance
        for (int i = 0; i < Test.get(getActivity()).getChannelList().size(); i++) {
            // The loop covers every channel in the Test list, whether or not a selection is
            // active.
            Test.get(getActivity()).getChannelList().get(i).setFormat(getActivity());
        }

        // Integer division sets the starting size: 5 digits in 2 columns gives 600/10 = 60, and 7
        // digits in 3 columns gives 600/21 = 28.
        mFontSize = 600/(MAX_DIGITS*numCol); // set initial text size of font in top textView
        // The adapter is built only after mChannels, MAX_DIGITS, numCol and mFontSize are set,
        // because getView reads all of them.
        setupAdapter();
        
        // The data thread gets the channel list and the address. Fresh threads are built on each
        // resume because onPause quits the previous ones.
        mDataThread = new RealtimeDataDownloader(new Handler(), mChannels,
                mAddress, getActivity()); // new instance of thread to access real time data
        mDataThread.start();
        mDataThread.getLooper();

        // The status thread needs only the address. Its results reach this fragment through the
        // stat-parsed receiver, which reads the shared Test state.
        mStatusThread = new StatusThread(new Handler(), mAddress, getActivity());
        mStatusThread.start();
        mStatusThread.getLooper();
    }

    /**
     * Update data adapter for the main view
     */
    void setupAdapter() {
        // A detached fragment has no activity to build the adapter from, so nothing is set.
        if (getActivity() == null)  // if activity hidden then don't load adapter
            return;
        if (mChannels != null) {
            mListView.setAdapter(new DataAdapter(mChannels));
            }
        else {
            // With no channel list, the grid is cleared, and onPostExecute then skips its refresh.
            mListView.setAdapter(null);
        }
    }

    // data receiver updates the data ArrayList
    private BroadcastReceiver mOnIncomingData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The incoming list replaces mData outright, and each broadcast starts its own
            // FormatTask over it.
            mData = intent.getStringArrayListExtra("currentData");
            // async task to format the data and display it
            new FormatTask().execute();
        }
    };


    // status receiver updates status of communications to eDAQ
    private BroadcastReceiver mOnIncomingStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getStringArrayListExtra("currentStat");
            // The lamps follow the shared Test state, not the broadcast's contents. Once the test
            // is initialized, yellow is set from the run flags: requested but not started,
            // requested and started, or neither, each with its own blinking image. An
            // uninitialized test shows yellow off. Requested false with started true matches no
            // branch and leaves yellow as it is.
            Test currentTest = Test.get(getActivity());
            int errorFlags = currentTest.getErrorFlags();
            // Any positive error flag turns the red lamp on. No branch in this receiver turns it
            // off again.
            if(errorFlags > 0) { // Error has been detected
                // Show Red LED as solid red
                if(!mRedView.getUrl().equals("file:///android_asset/img/led_red_on_32x32.png")) {
                    mRedView.loadUrl("file:///android_asset/img/led_red_on_32x32.png");
                }
            }
            /* Below is for the yellow LED */
            if(currentTest.getTestInit()) {
                // Test has been Initialized
                if (currentTest.getRunRequested() && !currentTest.getRunStarted() && !mYellowView.getUrl().equals("file:///android_asset/img/led_yellow_one_hz_32x32.gif")) {
                    // Test Run has been Reqested but not Started yet
                    mYellowView.loadUrl("file:///android_asset/img/led_yellow_one_hz_32x32.gif");
                } else if (currentTest.getRunRequested() && currentTest.getRunStarted() && !mYellowView.getUrl().equals("file:///android_asset/img/led_yellow_eight_hz_32x32.gif")) {
                    // Test Run has been Requested and Started
                    mYellowView.loadUrl("file:///android_asset/img/led_yellow_eight_hz_32x32.gif");
                } else if ((!currentTest.getRunRequested()) && (!currentTest.getRunStarted()) && !mYellowView.getUrl().equals("file:///android_asset/img/led_yellow_half_hz_32x32.gif")) {
                    // Test Run is neither Requested nor Started
                    mYellowView.loadUrl("file:///android_asset/img/led_yellow_half_hz_32x32.gif");
                }
            } else {
                // Test has not been Initialized yet
                if (!mYellowView.getUrl().equals("file:///android_asset/img/led_yellow_off_32x32.png")) {
                    // Show Yellow as OFF
                    mYellowView.loadUrl("file:///android_asset/img/led_yellow_off_32x32.png");
                }
            }
        }
    };

    // Async class used to prepare the data for display
    public class FormatTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs off the UI thread and rewrites mData in place. longString is reset to 0 and then
         * tracks the longest result, for the pinch size limit.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Find format for each channel and display data properly using this format

            longString = 0;
            for (int i = 0; i < mData.size(); i++) {
                String temp = mData.get(i);
                String format;
                // Formats come from the same source the grid uses, so index i here is the channel
                // shown at grid position i.
                if (SelectedChannels.get(getActivity()).getChannels().isEmpty()) {
                    format = Test.get(getActivity()).getChannel(i).getFormat();
                }
                else {
                    format = SelectedChannels.get(getActivity()).getChannel(i).getFormat();
                }
                // With no channel format, the value is shown in scientific notation with
                // MAX_DIGITS significant digits. For 5 digits the pattern is "0.0000E00", and
                // 12345.6 becomes "1.2346E04".
                if(format == null){
                    try {
                        String pattern;
                        String pattern2 = "0.";
                        for (int k = 0; k < MAX_DIGITS - 1; k++) {
                            pattern2 = pattern2 + "0";
                        }
                        pattern = pattern2 + "E00";
                        // Locale.US keeps '.' as the decimal separator, so getView's Float.valueOf
                        // can read the result, exponent included.
                        NumberFormat formatter = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
                        // A non-numeric reading such as "-" makes Double.valueOf throw. The catch
                        // only logs, so temp keeps the raw text.
                        temp = formatter.format(Double.valueOf(mData.get(i)));
                    } catch (Exception e) {
                        Log.e("DecimalFormattedString", i + "\t:\t" + mData.get(i) + "\t:\t" + e + "\t:\t" + temp);

                    }
                }
                else {
                    // The four named formats scale the value to a rounded whole number sized by
                    // MAX_DIGITS and append a power-of-ten exponent. The magnitude is taken from
                    // the channel's user maximum or minimum.
                    if (format.equals("MaxBig")) {
                        // With userMax 2000000, floor(log10) is 6, and with 5 digits the exponent
                        // is 6-5+1 = 2. So 1234567 is divided by 100, rounded to 12346 and shown
                        // as "12346E2".
                        int magnitude = (int) Math.floor(Math.log10(mChannels.get(i).getUserMax()));
                        try {
                            double value = Double.valueOf(temp);
                            value = value / Math.pow(10, (magnitude - MAX_DIGITS + 1));
                            temp = Math.round(value) + "E" + Integer.valueOf(magnitude - MAX_DIGITS + 1).toString();

                        } catch (Exception ex) {
                            Log.e("ExFormattedString", i + "\t:\t" + mData.get(i) + "\t:\t" + format + "\t:\t" + temp + "\t:\t" + ex.toString());
                        }
                    } else if (format.equals("MaxSmall")) {
                        // This branch uses ceil instead of floor and multiplies instead of
                        // divides, so ranges below one give a negative exponent.
                        int magnitude = (int) Math.ceil(Math.log10(mChannels.get(i).getUserMax()));
                        try {
                            double value = Double.valueOf(temp);
                            // For example, userMax 0.005 gives ceil(log10) = -2, so with 5 digits
                            // the factor is 10^4, and 0.00123 becomes 12, written as "12E-4".
                            value = value * Math.pow(10, (MAX_DIGITS + magnitude + 1));
                            temp = Math.round(value) + "E" + Integer.valueOf(-(MAX_DIGITS + magnitude + 1)).toString();

                        } catch (Exception ex) {
                            Log.e("ExFormattedString", i + "\t:\t" + mData.get(i) + "\t:\t" + format + "\t:\t" + temp);
                        }
                    } else if (format.equals("MinBig")) {
                        // This branch uses the size of the minimum. For userMin -300000,
                        // floor(log10(300000)) is 5, and with 5 digits the exponent is 1. So
                        // -123456 becomes -12345.6, rounds to -12346 and is shown as "-12346E1".
                        int magnitude = (int) Math.floor(Math.log10(Math.abs(mChannels.get(i).getUserMin())));
                        try {
                            double value = Double.valueOf(temp);
                            value = value / Math.pow(10, (magnitude - MAX_DIGITS + 1));
                            temp = Math.round(value) + "E" + Integer.valueOf(magnitude - MAX_DIGITS + 1).toString();

                        } catch (Exception ex) {
                            Log.e("ExFormattedString", i + mData.get(i) + "\t:\t" + "\t:\t" + format + "\t:\t" + temp);
                        }
                    } else if (format.equals("MinSmall")) {
                        // For userMin -0.02, ceil(log10(0.02)) is -1, so with 5 digits the factor
                        // is 10^5. So -0.01234 becomes -1234 and is shown as "-1234E-5".
                        int magnitude = (int) Math.ceil(Math.log10(Math.abs(mChannels.get(i).getUserMin())));
                        try {
                            double value = Double.valueOf(temp);
                            value = value * Math.pow(10, (MAX_DIGITS + magnitude + 1));
                            temp = Math.round(value) + "E" + Integer.valueOf(-(MAX_DIGITS + magnitude + 1)).toString();

                        } catch (Exception ex) {
                            Log.e("ExFormattedString", i + "\t:\t" + mData.get(i) + "\t:\t" + format + "\t:\t" + temp);
                        }
                    } else {
                        try {
                            // Any other format is a printf-style pattern; if it fails, the raw
                            // value is kept. The decimal point stays a point, so getView can
                            // parse the text back in any locale.
                            temp = String.format(Locale.US, format, Double.valueOf(mData.get(i)));
                        } catch (Exception e) {
                            Log.e("error", i + "\t:\t" + mData.get(i) + "\t:\t" + temp + "\t:\t" + format + "\t:\t" + e.toString());
                        }
                    }
                }

                // The result replaces the raw value at the same index. On any failure the original
                // string is written back unchanged.
                mData.set(i, temp);

                // Length is counted in characters; ScaleListener turns it into a width using 'W'
                // glyphs.
                if (mData.get(i).length() > longString) {
                    longString = mData.get(i).length();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. notifyDataSetChanged makes the grid call getView again for
            // its visible cells, which reapplies text, colours and the current font size.
            if(mListView.getAdapter() != null) {
                ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The test string has longString + 1 'W' characters, a wide glyph, standing in for the
            // longest formatted reading at a generous width.
            String maxString = "W";
            for(int i = 0; i < longString; i++){
                maxString = maxString + "W";
            }
            // A cell's reading view lends its paint for measuring. With no cells laid out there is
            // nothing to measure, and the gesture is not handled.
            TextView myTextView = (TextView) mListView.findViewById(R.id.digital_readout_textView);
            if (myTextView == null) return false; // no cells to measure yet
            // The paint belongs to a visible cell, so its size is saved here and restored after
            // measuring.
            float tempPx = myTextView.getPaint().getTextSize();
            myTextView.getPaint().setTextSize(MAX_FONT_SIZE);
            float temp = myTextView.getPaint().measureText(maxString);
            // MAX_FONT_SIZE drops by 5 until the test string fits one column. It never grows back,
            // so a later, shorter longest string keeps the smaller limit.
            while(temp > mListView.getColumnWidth()){
                MAX_FONT_SIZE = MAX_FONT_SIZE - 5;
                myTextView.getPaint().setTextSize(MAX_FONT_SIZE);
                temp = myTextView.getPaint().measureText(maxString);
            }

            myTextView.getPaint().setTextSize(tempPx);

            // With MIN 20 and a limit of 150, a size of 60 scales freely, a size of 18 can only
            // grow, and a size of 160 can only shrink. One step can overshoot a bound: 140 times
            // 1.2 gives 168.
            scale = detector.getScaleFactor();
            if ((mFontSize > MIN_FONT_SIZE) && (mFontSize < MAX_FONT_SIZE)) // normal zooming enabled
                mFontSize = mFontSize * scale;
            else if ((mFontSize < MIN_FONT_SIZE) && (scale > 1.0f)) // allow stretching out even when smaller than min
                mFontSize = mFontSize * scale;
            else if ((mFontSize > MAX_FONT_SIZE) && (scale < 1.0f)) // allow squeezing in even when larger than max
                mFontSize = mFontSize * scale;
            // The new size shows up only when getView next runs, since nothing here redraws the
            // grid.
            return true;
        }
    }

    // Array adapter for data
    private class DataAdapter extends ArrayAdapter<Channel> {
        public DataAdapter(ArrayList<Channel> channelList) {
            // Resource id 0 is passed because getView inflates its own cell layout.
            super(getActivity(), 0, channelList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are recycled, so a reused view gets every field set again below, including the
            // border and colours.
            if(convertView == null)
                convertView = getActivity().getLayoutInflater().inflate(R.layout.digital_readout_horizontal,
                        parent,false);
            linLay = (LinearLayout) convertView.findViewById(R.id.digital_readout_layout);
            TextView data = (TextView) convertView.findViewById(R.id.digital_readout_textView);
            TextView digital_readout_title = (TextView) convertView.findViewById(R.id.digital_readout_title);
            TextView digital_readout_units = (TextView) convertView.findViewById(R.id.digital_readout_units);
            // The hosting activity must be a DigitalReadoutActivity. Its mInverted flag picks the
            // dark or light theme for borders, text and the grid.
            DigitalReadoutActivity DRA = (DigitalReadoutActivity) getActivity();
            if(DRA.mInverted){
                linLay.setBackground(getResources().getDrawable(R.drawable.border_inv));
            }
            else{
                linLay.setBackground(getResources().getDrawable(R.drawable.border));
            }

            // The cell is filled from the same channel source that mChannels was taken from in
            // onResume.
            if(SelectedChannels.get(getActivity()).getChannels().isEmpty()) {
                digital_readout_title.setText(Test.get(getActivity()).getChannels().get(position).getChannelName());
                digital_readout_units.setText(Test.get(getActivity()).getChannels().get(position).getAxisUnitsDim2());

                if (!mData.isEmpty()) {
                    data.setText(mData.get(position));

                    // A "-" reading skips the alert checks and keeps the theme border, since
                    // Float.valueOf would throw on it.
                    if (!mData.get(position).equals("-")) {
                /* Setting the over max or under min if ever */
                        if(Test.get(getActivity()).getChannel(position).getAlertMax() != null) {
                            if (Float.valueOf(mData.get(position)) >= Test.get(getActivity()).getChannel(position).getAlertMax()) {
                                Test.get(getActivity()).getChannel(position).setOverMax(true);
                            }
                        }
                        if (Test.get(getActivity()).getChannel(position).getAlertMin() != null) {
                            if (Float.valueOf(mData.get(position)) <= Test.get(getActivity()).getChannel(position).getAlertMin()) {
                                Test.get(getActivity()).getChannel(position).setOverMax(true);
                            }
                        }
                /* Determine if the color should be changed */
                        linLay.setBackground(alertColor(mData.get(position),
                                Test.get(getActivity()).getChannels().get(position), DRA.mInverted, getActivity()));
                    }
                }
            }
            else{
                digital_readout_title.setText(SelectedChannels.get(getActivity()).getChannels().get(position).getChannelName());
                digital_readout_units.setText(SelectedChannels.get(getActivity()).getChannels().get(position).getAxisUnitsDim2());

                if (!mData.isEmpty()) {
                    data.setText(mData.get(position));

                    // The same alert checks as in the other branch, made against the selected
                    // channel.
                    if (!mData.get(position).equals("-")) {
                /* Setting the over max or under min if ever */
                        if(SelectedChannels.get(getActivity()).getChannel(position).getAlertMax() != null) {
                            if (Float.valueOf(mData.get(position)) >= SelectedChannels.get(getActivity()).getChannel(position).getAlertMax()) {
                                SelectedChannels.get(getActivity()).getChannel(position).setOverMax(true);
                            }
                        }
                        if (SelectedChannels.get(getActivity()).getChannel(position).getAlertMin() != null) {
                            if (Float.valueOf(mData.get(position)) <= SelectedChannels.get(getActivity()).getChannel(position).getAlertMin()) {
                                SelectedChannels.get(getActivity()).getChannel(position).setOverMax(true);
                            }
                        }
                        Log.d("value in", mData.get(position));
                /* Determine if the color should be changed */
                        linLay.setBackground(alertColor(mData.get(position),
                                SelectedChannels.get(getActivity()).getChannels().get(position), DRA.mInverted, getActivity()));
                    }
                }
            }

            // mFontSize is applied to every cell on each redraw; this is how a pinch reaches the
            // display.
            data.setTextSize(mFontSize);

            if(DRA.mInverted){
                data.setTextColor(Color.WHITE);
                digital_readout_title.setTextColor(Color.WHITE);
                digital_readout_units.setTextColor(Color.WHITE);
                // Each cell sets the whole grid's background, so the grid follows the current
                // theme after any refresh.
                mListView.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
            }
            else{
                data.setTextColor(Color.BLACK);
                digital_readout_title.setTextColor(Color.BLACK);
                digital_readout_units.setTextColor(Color.BLACK);
                mListView.setBackgroundColor(getResources().getColor(android.R.color.background_light));
            }
            return convertView;
        }
    }

    /**
     * If the channel output is outside the min max it changes the border to red to warn the user.
     * If the output has been over the min max before but is back inside the range the border is orange.
     * If the output is within the margin of the min max it changes to a yellow warning.
     * Otherwise the default border is used.
     */

    public static Drawable alertColor(String outputValue, Channel channel, Boolean mInverted, Context activity){
        // Missing bounds become infinities and a missing margin becomes zero, so the comparisons
        // need no null checks. With no max, no value is red or yellow on the high side.
        float theMax, theMin, theMargin;
        if(channel.getAlertMax() == null) theMax = Float.POSITIVE_INFINITY;
        else theMax = channel.getAlertMax();

        if(channel.getAlertMin() == null) theMin = Float.NEGATIVE_INFINITY;
        else theMin = channel.getAlertMin();

        if(channel.getAlertMargin() == null) theMargin = 0f;
        else theMargin = channel.getAlertMargin();

        Log.d("value", outputValue);
        // Orange is checked first. A channel that has ever crossed a bound stays orange while
        // strictly inside the range, ahead of the yellow margin test, and at or beyond a bound it
        // falls through to red.
        if (channel.getOverMax() && Float.valueOf(outputValue) < theMax && Float.valueOf(outputValue) > theMin) {
            return activity.getResources().getDrawable(R.drawable.border_orange);
        }
        else if (outputValue.equals("-")) {
            if(mInverted) {
                return activity.getResources().getDrawable(R.drawable.border_inv);
            }
            else{
                return activity.getResources().getDrawable(R.drawable.border);
            }
        }
        else{
            try {
                // Bounds are inclusive. With max 100 and margin 5, 100 and above is red, 95 up to
                // just below 100 is yellow, and below 95 gets the plain border; the low side
                // mirrors this around min.
                if (Float.valueOf(outputValue) >= theMax || Float.valueOf(outputValue) <= theMin) {
                    if(mInverted){
                        return activity.getResources().getDrawable(R.drawable.border_inv_red);
                    }
                    else{
                        return activity.getResources().getDrawable(R.drawable.border_red);
                    }
                } else if ((Float.valueOf(outputValue) >= (theMax - theMargin) && Float.valueOf(outputValue) < theMax ||
                        (Float.valueOf(outputValue) <= (theMin + theMargin) && Float.valueOf(outputValue) > theMin))){
                    if(mInverted) {
                        return activity.getResources().getDrawable(R.drawable.border_inv_yellow);
                    }
                    else{
                        return activity.getResources().getDrawable(R.drawable.border_yellow);
                    }
                } else{
                    if(mInverted) {
                        return activity.getResources().getDrawable(R.drawable.border_inv);
                    }
                    else{
                        return activity.getResources().getDrawable(R.drawable.border);
                    }
                }
            }
            catch (Exception ex){
                // Any parse failure returns the light-theme border, whatever mInverted is.
                return activity.getResources().getDrawable(R.drawable.border);
            }
        }
    }

}
