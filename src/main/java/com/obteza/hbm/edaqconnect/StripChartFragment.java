/*
 * Plots one channel's live values as a scrolling line chart. While the fragment is resumed, a
 * DataGetter thread keeps an HTTP stream from the device's realtime endpoint open, parses each
 * line as a number and posts it to a Handler made on the UI thread, which calls onSensorChanged to
 * append the point and redraw. onResume builds both the thread and the plot; onPause quits the
 * thread and clears the plot, and the next onResume starts both afresh.
 */
package com.obteza.hbm.edaqconnect;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidplot.util.PlotStatistics;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

@SuppressLint("ValidFragment")
public class StripChartFragment extends Fragment {
    public static final String ADDRESS_NAME = "com.obteza.hbm.edaqconnect.addressName";
    private static final int HISTORY_SIZE = 30;

    private XYPlot historyPlot = null;
    private SimpleXYSeries historySeries = null;
    /**
     * Static, so one rate is shared by every StripChartFragment; onResume reloads it from
     * pref_rate_chart and DataGetter sends it as the Rate query value.
     */
    private static int REFRESH_RATE = 5;

    private View mRootView;
    private Channel mChannel;
    private DataGetter mDataThread;
    private String mIP;

    /**
     * Sole constructor for StripChartFragment.
     * @param channel - Channel to be displayed
     */
    public StripChartFragment(Channel channel){
        mChannel = channel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps this instance, with the Channel given to its constructor, when the activity is
        // re-created; the class has no no-argument constructor to rebuild it from.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_strip_chart, container, false);
        this.mRootView = rootView;
        return rootView;
    }

    @Override
    public void onResume() {
        mIP = getActivity().getIntent().getStringExtra(ADDRESS_NAME);
        REFRESH_RATE = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("pref_rate_chart", "5"));

        // new Handler() here binds to the UI thread's looper, so posted values run onSensorChanged
        // on the UI thread. They cannot run before onResume returns, so initPlot below has always
        // made historySeries first.
        mDataThread = new DataGetter(mChannel, new Handler(), this, mIP);
        mDataThread.start();
        // getLooper waits until the thread has made its looper; onLooperPrepared then holds that
        // thread in getData until the stream ends or quit is called.
        mDataThread.getLooper();

        initPlot(mChannel);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mDataThread.quit();
        historyPlot.clear();
    }


    /**
     * Static factory that returns new StripChartFragment.
     *
     * @param channel - Channel to be displayed
     * @return - New StripChartFragment
     */
    public static Fragment newInstance(Channel channel) {
        return new StripChartFragment(channel);
    }

    /**
     * Initializes the plot for the given channel
     *
     * @param channel - Channel to be displayed
     */
    public void initPlot(Channel channel) {
        historyPlot = (XYPlot) mRootView.findViewById(R.id.aprHistoryPlot);
        historySeries = new SimpleXYSeries(channel.getChannelName());
        historySeries.useImplicitXVals();

        // The fixed range scales the user limits by 1.25: limits -10 and 10 give -12.5 to 12.5,
        // while 0 and 100 give 0 to 125.
        historyPlot.setRangeBoundaries(1.25 * channel.getUserMin().floatValue(), 1.25 * channel.getUserMax().floatValue(), BoundaryMode.FIXED);
        historyPlot.setDomainBoundaries(0, HISTORY_SIZE, BoundaryMode.FIXED);
        historyPlot.addSeries(historySeries, new LineAndPointFormatter(Color.rgb(100, 100, 200), Color.BLACK, null, null));

        historyPlot.setDomainStepValue(5);
        historyPlot.setTicksPerRangeLabel(3);
        historyPlot.setDomainLabel(channel.getAxisLabelDim1() + " (" + channel.getAxisUnitsDim1() + ")");
        historyPlot.getDomainLabelWidget().pack();
        historyPlot.setRangeLabel(channel.getAxisLabelDim2() + " (" + channel.getAxisUnitsDim2() + ")");
        historyPlot.getRangeLabelWidget().pack();

        PlotStatistics histStats = new PlotStatistics(1000, false);
        historyPlot.addListener(histStats);
    }

    /**
     * Updates historySeries with new value and places onto plot.
     * Called by the DataGetter.
     *
     * @param value - value scanned from device
     */
    public synchronized void onSensorChanged(Number value){
        // Trims before appending, so the series settles at 31 points: at 30 nothing is removed and
        // it grows to 31, then each later value drops one and adds one, filling domain 0 to 30.
        if (historySeries.size() > HISTORY_SIZE) {
            historySeries.removeFirst();
        }

        historySeries.addLast(null, value);
        historyPlot.redraw();
    }

    /**
     * Continuously reads the device realtime stream and
     * passes values to StripChartFragment.
     */
    private class DataGetter extends HandlerThread {
        private volatile Boolean closeFlag;
        private URL mUrl;
        private String mIPAddress;
        private URLConnection myURLConnection;

        private Channel mChannel;
        private Handler mResponseHandler;
        private StripChartFragment mFragment;

        public DataGetter(Channel channel, Handler responseHandler, StripChartFragment fragment, String ipAddress) {
            super(channel.getChannelName());
            this.mChannel = channel;
            this.mResponseHandler = responseHandler;
            this.mFragment = fragment;
            this.closeFlag = false;
            this.mIPAddress = ipAddress;
        }

        protected void onLooperPrepared() {
            getData(mChannel);
        }

        private void getData(Channel channel) {
            try {
                // With a rate of 5 and a channel named X this asks port 2345 for
                // /realtime?ChannelMap=X&Rate=5&Headers=0; the channel name goes into the query as
                // it is.
                mUrl = new URL("http", mIPAddress, 2345, "/realtime?ChannelMap=" + channel.getChannelName() +
                   "&Rate=" + REFRESH_RATE +
                   "&Headers=0");

                myURLConnection = mUrl.openConnection();
                myURLConnection.connect();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(myURLConnection.getInputStream()));
                String inputLine;

                // closeFlag is seen only after readLine returns; quit's disconnect makes a waiting
                // read fail, so a quit takes effect at once.
                while ((inputLine = in.readLine()) != null && !closeFlag) {
                    // Lines that are "-" or empty carry no value and are skipped; any other line
                    // is parsed as a float and posted as one plot point.
                    if (!inputLine.equals("-") && !inputLine.equals("")){
                        final float value = Float.valueOf(inputLine);
                        mResponseHandler.post(new Runnable() {
                            public void run() {
                                mFragment.onSensorChanged(value);
                            }
                        });
                    }
                }
                in.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public boolean quit() {
            // The looper ends once getData returns.
            super.quit();
            // The connection may not be open yet if quit comes before getData ran
            if (myURLConnection != null) {
                ((HttpURLConnection)myURLConnection).disconnect();
            }
            closeFlag = true;
            return true;
        }
    }
}
