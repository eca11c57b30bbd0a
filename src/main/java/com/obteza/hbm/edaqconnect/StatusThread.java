package com.obteza.hbm.edaqconnect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * StatusThread calls HTTP GET to obtain status.txt from eDAQ device.
 * Status information is passed on in the form of a local intent broadcast.
 * Rate of intent broadcast is controlled by pref_rate_status in SharedPreferences.
 */
public class StatusThread extends HandlerThread{
    /**
     * Used only as this thread's name, passed to the HandlerThread constructor. Log output uses
     * the class's simple name.
     */
    private static final String TAG = "RealTimeDataDownloader";
    private Boolean mEnded;
    private String mIP; // Device IP address
    private static int REFRESH_RATE;
    private Activity mActivity;
    private ArrayList<String> mStats;

    // Multithreading Handler
    Handler mResponseHandler;

    /**
     * Each StatusThread has its own client, so one that is ending shuts down no other's. A failed
     * poll shuts it down and puts a new one in its place for the next poll.
     */
    private volatile HttpClient client;

    /**
     * Failures are counted, not retries. A non-200 response or any exception adds one. After 5 in a
     * row the polling loop ends.
     */
    private int maxTries = 5;
    /**
     * Failures in a row: a successful read resets this.
     */
    private int count;

    public StatusThread(Handler responseHandler, String address, Activity activity){
        super(TAG);
        mResponseHandler = responseHandler;
        mIP = address;
        mActivity = activity;
        mStats = new ArrayList<String>();
        mEnded = false;
        client = new DefaultHttpClient();
        count = 0;
    }

    @SuppressLint("HandlerLeak")
    protected void onLooperPrepared() {
        // Runs on this thread once its looper is ready. getStat blocks here until polling ends, so
        // no messages reach this thread's looper in the meantime.
        getStat(mIP, mActivity);
    }

    /**
     *  Gets status information from the Device and parses it
     *  Broadcasts status info as a local "stat-parsed" intent
     *
     * @param ip - Device IP address
     * @param context - context to be used in SharedPreferences
     */
    public void getStat(String ip, Activity context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string. This parse is outside the try block, so a
        // non-numeric value throws before any request is made.
        REFRESH_RATE = Integer.valueOf( sharedPref.getString("pref_rate_status", "5"));
        Test test = Test.get(context);
        HttpGet httpget = new HttpGet("http://" + ip + "/-/test/_DEFAULT_/status.txt");     // Set up the get request
        HttpResponse response;
        // mEnded is checked only here. After quit(), a request or sleep already in progress
        // finishes first.
        while (!mEnded && count < maxTries) {
            try {
                mStats.clear();
                response = client.execute(httpget);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode == 200) {
                    count = 0;
                    HttpEntity entity = response.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    StringBuilder builder = new StringBuilder();

                    String line;
                    // readLine drops line breaks, so all lines are joined with no separator. The
                    // patterns expect each key to follow the previous value directly.
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }

                    // The three layouts differ only in which keys are present. Running has
                    // RunTime, stopped has no RunTime, and not-initialized also has no
                    // SIEFileSize. Group numbers therefore shift: the date is group 24 here, 23 in
                    // pStopped and 22 in pNotInit.
                    Pattern pRunning = Pattern.compile("TestInitialized=(.*?)RemoteControl=(.*?)Run=(.*?)RunRequested=(.*?)RunStarted=(.*?)RunPreview=(\\d*?)RunTime=(\\d*?:\\d*?:\\d*+)PostRunTasks=(.*?)SetupFileLong=(.*?)SetupFile=(.*?)DataFile=(.*?)ErrorFlags=(.*?)PCCardTotal=(.*?)KPCCardUsed=(.*?)KPCCardFree=(.*?)KPCCardDataFile=(.*?)KPCCardFileCount=(.*?)SIEFileSize=(.*?)RamDiskTotal=(.*?)RamDiskUsed=(.*?)RamDiskFree=(.*?)SifFileOnDisk=(.*?)SchedulerRunning=(.*?)LocalTime=(.*?)T(.*?)MasterSampleRate=(.*?)ID=(.*+)");
                    Pattern pStopped = Pattern.compile("TestInitialized=(.*?)RemoteControl=(.*?)Run=(.*?)RunRequested=(.*?)RunStarted=(.*?)RunPreview=(\\d*?)PostRunTasks=(.*?)SetupFileLong=(.*?)SetupFile=(.*?)DataFile=(.*?)ErrorFlags=(.*?)PCCardTotal=(.*?)KPCCardUsed=(.*?)KPCCardFree=(.*?)KPCCardDataFile=(.*?)KPCCardFileCount=(.*?)SIEFileSize=(.*?)RamDiskTotal=(.*?)RamDiskUsed=(.*?)RamDiskFree=(.*?)SifFileOnDisk=(.*?)SchedulerRunning=(.*?)LocalTime=(.*?)T(.*?)MasterSampleRate=(.*?)ID=(.*+)");
                    // Because the lazy groups can stretch, this pattern also matches the stopped
                    // layout with SIEFileSize folded into KPCCardFileCount. pStopped must
                    // therefore be tried before it.
                    Pattern pNotInit = Pattern.compile("TestInitialized=(.*?)RemoteControl=(.*?)Run=(.*?)RunRequested=(.*?)RunStarted=(.*?)RunPreview=(\\d?)PostRunTasks=(.*?)SetupFileLong=(.*?)SetupFile=(.*?)DataFile=(.*?)ErrorFlags=(.*?)PCCardTotal=(.*?)KPCCardUsed=(.*?)KPCCardFree=(.*?)KPCCardDataFile=(.*?)KPCCardFileCount=(.*?)RamDiskTotal=(.*?)RamDiskUsed=(.*?)RamDiskFree=(.*?)SifFileOnDisk=(.*?)SchedulerRunning=(.*?)LocalTime=(.*?)T(.*?)MasterSampleRate=(.*?)ID=(.*+)");

                    final Matcher mRunning = pRunning.matcher(builder.toString());
                    final Matcher mStopped = pStopped.matcher(builder.toString());
                    final Matcher mNotInit = pNotInit.matcher(builder.toString());

                    // Branch order matters. pStopped fails when RunTime is present because
                    // PostRunTasks must follow the RunPreview digits directly.
                    if (mRunning.find()) {
                        // Receivers of "stat-parsed" read mStats by index. All three branches must
                        // add the same nine entries in this order: setup file, initialized,
                        // running, run number, run time, date, time, sample rate, error flags.
                        mStats.add(mRunning.group(9)); // Setup file name
                        // mRunning.group(1) is TestInitialized
                        // mRunning.group(5) is RunStarted
                        // mRunning.group(3) is Run Number
                        // mRunning.group(7) is Run Time
                        // mRunning.group(12) is Error Flag
                        mStats.add(((Integer.valueOf(mRunning.group(1))) > 0) + "");    // Is test Initialized?
                        mStats.add(((Integer.valueOf(mRunning.group(5))) > 0) + "");    // Is the test running?
                        mStats.add((Integer.valueOf(mRunning.group(3)).toString()));    // Run Number
                        mStats.add(mRunning.group(7));                                  // Run Time
                        // LocalTime is split at its first 'T': the part before it is group 24 and
                        // the part after it is group 25.
                        mStats.add(String.valueOf(mRunning.group(24)));                 // Date
                        mStats.add(String.valueOf(mRunning.group(25)));                 // Time
                        mStats.add("" + Integer.valueOf(mRunning.group(26)));           // Sample rate
                        mStats.add("" + (Integer.valueOf(mRunning.group(12))));         // Error Flags
                        test.setTestInit((Integer.valueOf(mRunning.group(1))) > 0); // Is Test Initialized?
                        test.setRemoteControl(mRunning.group(2));
                        test.setRunNumber(Integer.valueOf(mRunning.group(3)));
                        test.setRunRequested((Integer.valueOf(mRunning.group(4))) > 0); // Is Run Requested?
                        test.setRunStarted(Integer.valueOf(mRunning.group(5)) > 0); // Has Run Started?
                        test.setRunPreview((Integer.valueOf(mRunning.group(6))) > 0); // In runPreview mode?
                        test.setRunTime(mRunning.group(7));
                        // The threshold is > 1, so a PostRunTasks value of 1 counts as inactive.
                        test.setPostRunTasks((Integer.valueOf(mRunning.group(8))) > 1); // Are PostRunTasks active?
                        test.setLongSetupFile(mRunning.group(9));
                        test.setSetupFile(mRunning.group(10));
                        test.setDataFile(mRunning.group(11));
                        // Any numeric group that is not a plain integer throws
                        // NumberFormatException. The catch below counts that as a failure.
                        test.setErrorFlags(Integer.valueOf(mRunning.group(12)));
                        test.setPCCardTotal(Integer.valueOf(mRunning.group(13)));
                        test.setPCCardUsed(Integer.valueOf(mRunning.group(14)));
                        test.setPCCardFree(Integer.valueOf(mRunning.group(15)));
                        test.setPCCardDataFile(Integer.valueOf(mRunning.group(16)));
                        test.setPCCardFileCount(Integer.valueOf(mRunning.group(17)));
                        test.setSieFileSize(Integer.valueOf(mRunning.group(18)));
                        test.setRamDiskTotal(Integer.valueOf(mRunning.group(19)));
                        test.setRamDiskUsed(Integer.valueOf(mRunning.group(20)));
                        test.setRamDiskFree(Integer.valueOf(mRunning.group(21)));
                        test.setSifFileOnDisk(Integer.valueOf(mRunning.group(22)) > 0);
                        test.setSchedulerRunning(Integer.valueOf(mRunning.group(23)) > 0);
                        test.setLocalDate(String.valueOf(mRunning.group(24)));
                        test.setLocalTime(String.valueOf(mRunning.group(25)));
                        test.setMasterSampleRate(Integer.valueOf(mRunning.group(26)));
                        test.setID(mRunning.group(27));
                    } else if (mStopped.find()) {
                        // mStopped.group(1) is TestInitialized
                        // mStopped.group(5) is RunStarted
                        // mStopped.group(3) is Run Number
                        // mStopped.group(11) is Error Flag

                        mStats.add(mStopped.group(8)); // Setup file name
                        mStats.add(((Integer.valueOf(mStopped.group(1))) > 0) + "");    // Is test Initialized?
                        mStats.add(((Integer.valueOf(mStopped.group(5))) > 0) + "");    // Is the test running?
                        mStats.add((Integer.valueOf(mStopped.group(3)).toString()));    // Run Number
                        // The stopped layout carries no RunTime, so a zero time is reported
                        // instead.
                        mStats.add("0:00:00");                                          // Run Time
                        mStats.add(String.valueOf(mStopped.group(23)));                 // Date
                        mStats.add(String.valueOf(mStopped.group(24)));                 // Time
                        mStats.add("" + Integer.valueOf(mStopped.group(25)));           // Sample rate
                        mStats.add("" + Integer.valueOf(mStopped.group(11)));           // Error Flags
                        test.setTestInit(Integer.valueOf(mStopped.group(1)) > 0); // Is Test Initialized?
                        test.setRemoteControl(mStopped.group(2));
                        test.setRunNumber(Integer.valueOf(mStopped.group(3)));
                        test.setRunRequested(Integer.valueOf(mStopped.group(4)) > 0); // Is Run Requested?
                        test.setRunStarted(Integer.valueOf(mStopped.group(5)) > 0); // Has Run Started?
                        test.setRunPreview(Integer.valueOf(mStopped.group(6)) > 0); // In runPreview mode?
                        test.setRunTime("0:00:00");
                        test.setPostRunTasks((Integer.valueOf(mStopped.group(7))) > 1); // Are PostRunTasks active?
                        test.setLongSetupFile(mStopped.group(8));
                        test.setSetupFile(mStopped.group(9));
                        test.setDataFile(mStopped.group(10));
                        test.setErrorFlags(Integer.valueOf(mStopped.group(11)));
                        test.setPCCardTotal(Integer.valueOf(mStopped.group(12)));
                        test.setPCCardUsed(Integer.valueOf(mStopped.group(13)));
                        test.setPCCardFree(Integer.valueOf(mStopped.group(14)));
                        test.setPCCardDataFile(Integer.valueOf(mStopped.group(15)));
                        test.setPCCardFileCount(Integer.valueOf(mStopped.group(16)));
                        test.setSieFileSize(Integer.valueOf(mStopped.group(17)));
                        test.setRamDiskTotal(Integer.valueOf(mStopped.group(18)));
                        test.setRamDiskUsed(Integer.valueOf(mStopped.group(19)));
                        test.setRamDiskFree(Integer.valueOf(mStopped.group(20)));
                        test.setSifFileOnDisk(Integer.valueOf(mStopped.group(21)) > 0);
                        test.setSchedulerRunning(Integer.valueOf(mStopped.group(22)) > 0);
                        test.setLocalDate(String.valueOf(mStopped.group(23)));
                        test.setLocalTime(String.valueOf(mStopped.group(24)));
                        test.setMasterSampleRate(Integer.valueOf(mStopped.group(25)));
                        test.setID(mStopped.group(26));

                    } else if (mNotInit.find()) {
                        // mNotInit.group(1) is TestInitialized
                        // mNotInit.group(5) is RunStarted
                        // mNotInit.group(3) is Run Number
                        // mNotInit.group(11) is Error Flag

                        mStats.add(mNotInit.group(8)); // Setup file name
                        // If no pattern matches, an empty list is broadcast.
                        mStats.add(((Integer.valueOf(mNotInit.group(1))) > 0) + "");
                        mStats.add(((Integer.valueOf(mNotInit.group(5))) > 0) + "");    // Is the test running?
                        mStats.add((Integer.valueOf(mNotInit.group(3)).toString()));    // Run Number
                        mStats.add("0:00:00");                                          // Run Time
                        mStats.add(String.valueOf(mNotInit.group(22)));                 // Date
                        mStats.add(String.valueOf(mNotInit.group(23)));                 // Time
                        mStats.add("" + Integer.valueOf(mNotInit.group(24)));           // Sample rate
                        mStats.add("" + Integer.valueOf(mNotInit.group(11)));           // Error Flags
                        test.setTestInit(Integer.valueOf(mNotInit.group(1)) > 0); // Is Test Initialized?
                        test.setRunNumber(Integer.valueOf(mNotInit.group(3)));
                        test.setRunRequested(Integer.valueOf(mNotInit.group(4)) > 0); // Is Run Requested?
                        test.setRunStarted(Integer.valueOf(mNotInit.group(5)) > 0); // Has Run Started?
                        test.setErrorFlags(Integer.valueOf(mNotInit.group(11)));
                    }

                    // The Runnable runs on the thread that owns mResponseHandler, not on this
                    // polling thread, so it is handed a copy that the clear below leaves intact.
                    final ArrayList<String> currentStats = new ArrayList<String>(mStats);
                    mResponseHandler.post(new Runnable() {
                        public void run() {
                            Intent i = new Intent("stat-parsed");
                            i.putStringArrayListExtra("currentStat", currentStats);
                            LocalBroadcastManager.getInstance(mActivity).sendBroadcast(i);
                        }
                    });

                    // The rate is in updates a second, so the default "5" pauses 200 ms.
                    sleep(1000 / REFRESH_RATE);
                    mStats.clear();
                } else {
                    // A non-200 status is not an exception, so it is counted separately here.
                    client.getConnectionManager().shutdown();
                    client = new DefaultHttpClient();
                    count += 1;
                }
            } catch (Exception e) {
                count += 1;
                client.getConnectionManager().shutdown();
                client = new DefaultHttpClient();
                Log.e(this.getClass().getSimpleName(), String.valueOf(e.getMessage()));
            }
        }
        client.getConnectionManager().shutdown();
    }

    @Override
    public boolean quit() {
        super.quit();
        // Set after super.quit(). The loop reads it only at its next check, and shutting the
        // connection manager down can abort the request in flight.
        mEnded = true;
        client.getConnectionManager().shutdown();
        // Always reports success, whatever super.quit() returned.
        return true;
    }
}
