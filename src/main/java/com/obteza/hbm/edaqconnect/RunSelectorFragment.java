/*
 * Fetches the test runs of one SIE file from the device over HTTP and lists them, and tapping a
 * run opens ChannelSelectorActivity. onCreate reads the address and file index from the host
 * intent, looks the file up in FileList and starts GetRunTask. The task's onPostExecute parses the
 * returned HTML into one display string per run in mRuns and calls setupAdapter. Because the
 * fragment is retained, mRuns outlives a rotation and onCreateView reattaches it, while
 * onPostExecute and onResume toggle the spinner and the no-runs text.
 */
package com.obteza.hbm.edaqconnect;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RunSelectorFragment extends Fragment {

    private String mAddress;
    /**
     * One display string per matched table row; null until GetRunTask has finished, which is how
     * setupAdapter and onResume tell loading from loaded.
     */
    private ArrayList<String> mRuns;
    public URLConnection myURLConnection;
    private ListView mListView;
    /**
     * Position of the SIE file in FileList, forwarded to ChannelSelectorActivity so it can find
     * the same file.
     */
    private int mIndex;
    /**
     * Key for the tapped run's list position; SiePlotActivity sends a run index back to
     * ChannelSelectorActivity under the same key string.
     */
    public static final String EXTRA_INDEX = "com.obteza.hbm.edaqconnect.run_index";
    private SieFile mFile;
    private TextView mNoResults;
    private ProgressBar mSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment skips onCreate on rotation, so the request below is made once per
        // fragment, not once per orientation change.
        setRetainInstance(true);
        // gets the file list index from the intent
        mIndex = getActivity().getIntent().getIntExtra("com.obteza.hbm.edaqconnect.index", 0);
        mAddress = getActivity().getIntent().getStringExtra("com.obteza.hbm.edaqconnect.IPaddress");
        // gets the filelist
        mFile = FileList.get(getActivity()).getFile(mIndex);

        // Parameters are host, file name and file id; for name run1 and id 7, doInBackground
        // requests /eDAQ/Data/SIE/run1_7.sie/Tests on that host.
        new GetRunTask().execute(mAddress, mFile.getName(), mFile.getId());


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate
                (R.layout.fragment_run_selector, container, false);

        // puts the list view in the run selector fragment
        mListView = (ListView) rootView.findViewById(R.id.run_list);

        mSpinner = (ProgressBar) rootView.findViewById(R.id.progressBar1);
        // Stays visible until onPostExecute hides it after parsing.
        mSpinner.setVisibility(View.VISIBLE);

        mNoResults = (TextView) rootView.findViewById(R.id.noRunsFound);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                //make the intent to start the view activity
                Intent i = new Intent(getActivity(), ChannelSelectorActivity.class);
                // Device address, file index and run position together let the channel selector
                // rebuild its context; position indexes mRuns, which follows the order of matches
                // in the page.
                i.putExtra("com.obteza.hbm.edaqconnect.IPaddress", mAddress);
                i.putExtra("com.obteza.hbm.edaqconnect.index", mIndex);
                i.putExtra(EXTRA_INDEX, position);
                startActivity(i);

            }
        });
        // After a rotation the retained list is reattached here; before the task finishes
        // mRuns is null and the list is left without an adapter.
        setupAdapter();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mRuns is null until the task finishes; the exception is swallowed, so the spinner
        // stays as set in onCreateView.
        try {
            if (!mRuns.isEmpty()) {
                mSpinner.setVisibility(View.GONE);
            } else {
                mSpinner.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    private class GetRunTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Starts empty, so a failed request returns an empty string, which onPostExecute
            // parses to no matches and turns into the no-runs text.
            String target = "";
            try {
                // The three-argument constructor treats params[0] as the host and the joined
                // string as the path.
                URL myURL = new URL("http", params[0], "/eDAQ/Data/SIE/" + params[1] + "_" + params[2] + ".sie"
                        + "/Tests");
                myURLConnection = myURL.openConnection();
                myURLConnection.connect();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(myURL.openStream()));

                String inputLine;

                // Lines are joined without newlines, so table cells split across lines still sit
                // next to each other for the regex, whose adjacent </td><td> parts and
                // newline-free .*? groups need that.
                while ((inputLine = in.readLine()) != null)
                    target += inputLine;
                in.close();

                ((HttpURLConnection) myURLConnection).disconnect();
                return target;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return target;
        }

        @Override
        protected void onPostExecute(String result) {
            // From here mRuns is never null, only empty or filled.
            mRuns = new ArrayList<String>();
            Boolean found = false;

            if (result != null) {
                String temp;

                Pattern p;

                //File List reg expression
                p = Pattern.compile
                        ("<td><a href=\"/eDAQ/Data/SIE/(.*?)/(.*?)\">(.*?)</a></td>" +
                                "<td>(.*?)T(.*?)-(.*?)</td>" +
                                "<td>(.*?)</td>" +
                                "<td>(\\d+)</td>" +
                                "<td>(.*?)</td>");


                Matcher m = p.matcher(result);

                // Hidden whether or not any row matched.
                mSpinner.setVisibility(View.GONE);

                //adds information to the file list
                while (m.find()) {
                    found = true;
                    // For cells Run1, D1T08:30-Z, M and 30 this builds "Run1    Started: D1 @
                    // 08:30    Lasted: 30 sec    M".
                    temp = m.group(3) + "    Started: " + m.group(4) +
                            " @ " + m.group(5) + "    Lasted: " + m.group(8) +
                            " sec    " + m.group(7);
                    mRuns.add(temp);

                }
                // Zero matches, including the empty result of a failed request, show the no-runs
                // text.
                if (!found) {
                    mNoResults.setVisibility(View.VISIBLE);
                }
                setupAdapter();
            }

        }

    }

    /**
     * Called from onCreateView and onPostExecute; returning when detached drops a result that
     * lands between activities, and the next onCreateView attaches mRuns instead.
     */
    void setupAdapter() {
        // If we exist and are attach to our activity
        if (getActivity() == null)
            return;
        if (mRuns != null) {

            // The adapter wraps mRuns itself, so the list shows exactly the strings added in
            // onPostExecute.
            mListView.setAdapter
                    (new ArrayAdapter<String>
                            (getActivity(), android.R.layout.simple_list_item_1, mRuns));
        } else {
            mListView.setAdapter(null);
        }

    }

}
