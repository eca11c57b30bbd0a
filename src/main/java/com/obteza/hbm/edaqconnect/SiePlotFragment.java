/*
 * Downloads a rendered plot image of one channel from the device through the system
 * DownloadManager and shows it. onCreate, run once because the fragment is retained, registers a
 * completion receiver and then enqueues a request saved as plot.png in the public Downloads
 * directory, keeping its id in enqueue. The receiver matches that id, checks the status, shows the
 * image or the no-plot text and unregisters itself, leaving receiver null. onResume uses that null
 * to redraw the image on views rebuilt after a rotation, and onDestroy deletes plot.png.
 */
package com.obteza.hbm.edaqconnect;

import android.app.DownloadManager;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.URLConnection;

public class SiePlotFragment extends Fragment {
    private DownloadManager dm;
    /**
     * Id returned by dm.enqueue, compared with each completion broadcast to pick out this
     * fragment's download.
     */
    private long enqueue;
    private SieFile mFile;
    private int mIndex;
    private int mChannelIndex;
    private String mAddress;
    private ImageView mImageView;
    private ProgressBar mSpinner;
    /**
     * Non-null while the download is pending; set to null once a completion carrying enqueue has
     * been handled.
     */
    private BroadcastReceiver receiver;
    private TextView mNoResults;
    public URLConnection myURLConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // gets the file list index from the intent
        mIndex = getActivity().getIntent().getIntExtra("com.obteza.hbm.edaqconnect.index", 0);
        mAddress = getActivity().getIntent().getStringExtra("com.obteza.hbm.edaqconnect.IPaddress");
        // gets the filelist
        mFile = FileList.get(getActivity()).getFile(mIndex);
        // Without the extra, channel 0 is plotted.
        mChannelIndex=getActivity().getIntent().getIntExtra("com.obteza.hbm.edaqconnect.channel_index",0);

        receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != enqueue) return; // another download
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(enqueue);
                    Cursor c = dm.query(query);
                    // Filtering by id yields at most one row; an empty cursor or any status other
                    // than successful falls into the failure branch.
                    if (c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                        mSpinner.setVisibility(View.GONE);
                        mImageView.setVisibility(View.VISIBLE);
                        // The image is read from the fixed path given to the request, not from a
                        // location stored in the DownloadManager row.
                        mImageView.setImageURI(Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + "plot.png"));
                    } else { // the download failed
                        mSpinner.setVisibility(View.GONE);
                        mNoResults.setVisibility(View.VISIBLE);
                    }
                    c.close();
                    // Unregistering after the first matching broadcast, then nulling the field, is
                    // what tells onResume and onDestroy the download is over.
                    context.unregisterReceiver(receiver);
                    receiver = null;
                }
                else{
                    mSpinner.setVisibility(View.GONE);
                    mNoResults.setVisibility(View.VISIBLE);
                }

            }

        };
        // Registered before enqueue so a completion that arrives quickly is not missed. The
        // application holds it, as this retained fragment outlives a rotated activity.
        getActivity().getApplicationContext().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request;
        // downloads the rendered plot of the selected channel
        request = new DownloadManager.Request(Uri.parse("http://"+mAddress+"/eDAQ/Data/SIE_Plot/"+mFile.getName()+"_"+mFile.getId()+".sie/"+mChannelIndex+"?plot=1"));

        // Hidden from the system Downloads list, though the file is still written to the public
        // Downloads directory.
        request.setVisibleInDownloadsUi(false);
        // The receiver, onResume and onDestroy all build this same path.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "plot.png");
        enqueue = dm.enqueue(request);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Once the download has completed (its receiver is gone), shows plot.png from disk and
        // hides the spinner, as a rotation builds the views anew.
        if (receiver != null) return;
        mSpinner.setVisibility(View.GONE);
        mImageView.setVisibility(View.VISIBLE);
        mImageView.setImageURI(Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + "plot.png"));
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // A download that has not completed no longer has a screen to show it.
        if (receiver != null) getActivity().getApplicationContext().unregisterReceiver(receiver);

        // Deleting the fixed-name file ties the plot's life to the fragment's.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/plot.png");

        file.delete();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate
                (R.layout.fragment_sie_plot, container, false);


        // puts the image view in the plot fragment
        mImageView = (ImageView) rootView.findViewById(R.id.plot_image);

        mSpinner=(ProgressBar)rootView.findViewById(R.id.progressBar3);
        // Shown on every newly built view until the receiver or onResume hides it.
        mSpinner.setVisibility(View.VISIBLE);



        // Made visible only by the receiver, for a failed download or an unexpected action.
        mNoResults=(TextView)rootView.findViewById(R.id.noPlotFound);

        return rootView;
    }


}
