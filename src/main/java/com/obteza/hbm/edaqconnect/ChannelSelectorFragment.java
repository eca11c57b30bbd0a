/*
 * Lists the channels of one recorded run fetched over HTTP from the device, and opens a plot of
 * the one tapped. `onCreate` reads the address, file index and run index from the launching intent
 * and looks up the file in `FileList`. It then starts `GetChannelTask`, which downloads the run
 * page and parses channel links into two parallel lists of names and channel indices.
 * `setupAdapter` shows the names. A tap uses the same list position to pick the channel index sent
 * to `SiePlotActivity`. The instance is retained, so the lists and the fetch survive configuration
 * changes.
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

public class ChannelSelectorFragment extends Fragment {
    public URLConnection myURLConnection;
    public static final String EXTRA_INDEX = "com.obteza.hbm.edaqconnect.channel_index";
    public static final String EXTRA_RUN_INDEX = "com.obteza.hbm.edaqconnect.through_index";

    private int mIndex;
    private int mRunIndex;
    private SieFile mFile;
    private String mAddress;
    private ProgressBar mSpinner;
    private ArrayList<Integer> mChannelIndex;
    private ArrayList<String> mChannelNames;
    private ListView mListView;
    private TextView mNoResults;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment skips `onCreate` on recreation, so the fetch runs once.
        // `onCreateView` then rebuilds the views and rebinds the lists already loaded.
        setRetainInstance(true);

        mIndex = getActivity().getIntent()
                .getIntExtra("com.obteza.hbm.edaqconnect.index", 0);

        mAddress = getActivity().getIntent()
                .getStringExtra("com.obteza.hbm.edaqconnect.IPaddress");

        mFile = FileList.get(getActivity()).getFile(mIndex);

        mRunIndex = getActivity().getIntent()
                .getIntExtra("com.obteza.hbm.edaqconnect.run_index", 0);

        // For name "test", id "7" and run 0, the task requests path "/eDAQ/Data/SIE/test_7.sie/0"
        // on the given host.
        new GetChannelTask().execute(mAddress, mFile.getName(),
                mFile.getId(), Integer.valueOf(mRunIndex).toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_chan_selector, parent, false);

        mListView = (ListView)rootView.findViewById(R.id.chan_list);
        mSpinner = (ProgressBar)rootView.findViewById(R.id.progressBar2);
        mSpinner.setVisibility(View.VISIBLE);

        mNoResults = (TextView) rootView.findViewById(R.id.noChansFound);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getActivity(), SiePlotActivity.class);
                i.putExtra("com.obteza.hbm.edaqconnect.IPaddress", mAddress);
                i.putExtra("com.obteza.hbm.edaqconnect.index", mIndex);
                // Position indexes `mChannelIndex` because it was filled in the same order as
                // `mChannelNames` shown in the list.
                i.putExtra(EXTRA_INDEX, mChannelIndex.get(position));
                i.putExtra(EXTRA_RUN_INDEX, mRunIndex);
                startActivity(i);
            }
        });


        // Rebinds names already loaded, for example after rotation with the retained instance.
        // Before the fetch completes this clears the adapter.
        setupAdapter();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // mChannelNames is null until the fetch completes; the exception is swallowed and the spinner
        // keeps the visibility set in onCreateView.
        try {
            if (!mChannelNames.isEmpty()) {
                mSpinner.setVisibility(View.GONE);
            } else {
                mSpinner.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            ;
        }
    }

    void setupAdapter(){
        // The task can finish after the fragment has left its activity, and the adapter needs a
        // context.
        if(getActivity() == null) return;

        if (mChannelNames != null) {
            mListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, mChannelNames));
        } else {
            mListView.setAdapter(null);
        }

    }

    private class GetChannelTask extends AsyncTask<String, Void, String>{

        @Override
        protected String doInBackground(String... params) {
            // On a malformed URL or I/O error the trace is printed and whatever text was read so
            // far is returned. An empty result matches nothing and leads to the no-results
            // message.
            String page = "";
            try {
                URL url = new URL("http", params[0], "/eDAQ/Data/SIE/" + params[1] + "_" + params[2] +
                        ".sie/" + params[3]);
                myURLConnection = url.openConnection();
                myURLConnection.connect();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream()));

                String inputLine;
                while ((inputLine = in.readLine()) != null)
                    page = page + inputLine;
                in.close();

                ((HttpURLConnection) myURLConnection).disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return page;
        }

        @Override
        protected void onPostExecute(String result){
            mChannelNames = new ArrayList<String>();
            mChannelIndex = new ArrayList<Integer>();
            Boolean found = false;

            if (result != null) {
                // For `<td><a href="/eDAQ/Data/SIEData/abc/3">Strain1</a>`, group 3 gives name
                // "Strain1" and group 2 gives channel index 3. A non-numeric group 2 makes
                // `Integer.valueOf` throw.
                Pattern pChannel = Pattern.compile("<td><a href=\"/eDAQ/Data/SIEData/(.*?)/(.*?)\">(.*?)</a>");
                Matcher mChannel = pChannel.matcher(result);

                mSpinner.setVisibility(View.GONE);
                while (mChannel.find()) {
                    found = true;
                    mChannelNames.add(mChannel.group(3));
                    mChannelIndex.add(Integer.valueOf(mChannel.group(2)));
                }

                // Shown only when the page held no channel links. The list then gets an empty
                // adapter.
                if (!found) mNoResults.setVisibility(View.VISIBLE);

                setupAdapter();
            }
        }
    }
}
