/*
 * Shows one device file's name, quarantine state and size in a dialog, and offers four actions on
 * it: view its runs, download it, delete it or reinitialize its test. newInstance packs a list
 * position and a host into the arguments. onCreateDialog then looks the file up by that position
 * in the shared FileList, so the list must still hold the same files in the same order. Download
 * goes through the system DownloadManager, with a receiver that shows a toast on success. Delete
 * and reinit run as background tasks that send HTTP requests to the host and show the outcome as a
 * toast on the main thread.
 */
package com.obteza.hbm.edaqconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileDialogFragment extends DialogFragment {

	/** Fragment extras. */
	public static final String EXTRA_INDEX = "com.obteza.hbm.edaqconnect.index";
	public static final String EXTRA_ADDRESS = "com.obteza.hbm.edaqconnect.IPaddress";

	private SieFile mFile;
	private String mAddress;
	/**
	 * Written only by DeleteFileTask. If the request throws, it keeps the value from the previous
	 * delete, or 0 if there was none.
	 */
	public int statusCode;
	/**
	 * Holds the application context, not the activity, so the download receiver and the task
	 * toasts still work after the dialog has closed.
	 */
	public Context mContext;
	/**
	 * Both dm and enqueue are set when Download is pressed. The receiver matches each completion
	 * against enqueue and queries dm for it.
	 */
	private DownloadManager dm;
	private long enqueue;
	public URLConnection myURLConnection;

	public static FileDialogFragment newInstance(String index) {
		Bundle args = new Bundle();

		// Expects "position:host:", so "3:host:" gives index 3 and address "host". Both groups are
		// lazy, so the host ends at its first colon. With no match the bundle stays empty, and the
		// dialog later reads index 0 and a null address. A position that is not a number throws
		// NumberFormatException.
		Pattern fileNumberPat = Pattern.compile("(.*?):(.*?):");
		Matcher matcher = fileNumberPat.matcher(index);
		if (matcher.find()) {
			int newIndex = Integer.valueOf(matcher.group(1));
			String newAddress = matcher.group(2);
			args.putInt(FileDialogFragment.EXTRA_INDEX, newIndex);
			args.putString(FileDialogFragment.EXTRA_ADDRESS, newAddress);
		}

		FileDialogFragment fragment = new FileDialogFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Keeps this fragment instance across configuration changes, so its fields, including the
		// download id, are not lost on rotation.
		this.setRetainInstance(true);

		mContext = getActivity().getApplicationContext();
		mAddress = getArguments().getString(EXTRA_ADDRESS);
		// FileListFragment fills FileList in the same order as its adapter, so the list position
		// picks the tapped file. An index past the end throws.
		mFile = FileList.get(getActivity()).getFile(
				getArguments().getInt(EXTRA_INDEX));

		View v = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_file, null);

		TextView fileName = (TextView) v.findViewById(R.id.file_name);
		TextView fileState = (TextView) v.findViewById(R.id.file_state);
		TextView fileSize = (TextView) v.findViewById(R.id.file_size);
		final Button viewData = (Button) v.findViewById(R.id.file_select);

		// Hides only the view button for quarantined files; download, delete and reinit stay
		// available.
		if (mFile.isQuarantined()) {
			viewData.setVisibility(View.GONE);
		}

		viewData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the same host and index on, so the next screen can find the file in
				// FileList by position.
				Intent i = new Intent(getActivity(), RunSelectorActivity.class);
				i.putExtra(EXTRA_ADDRESS, getArguments().getString(
						EXTRA_ADDRESS));
				i.putExtra(EXTRA_INDEX, getArguments().getInt(EXTRA_INDEX));
				startActivity(i);
			}
		});

		fileName.setText(mFile.getName());

		if (mFile.isQuarantined()) {
			fileState.setText("File Quarantined");
		} else {
			fileState.setText("File Not Quarantined");
		}

		fileSize.setText("" + mFile.getSize());

		// Registered on the application when Download is pressed, as the download outlasts the
		// dialog; it leaves once that download has completed.
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
					// This is the expected tail of the local URI, for example "Download/run1.sie"
					// for a file named run1. It matches the destination set in the Download
					// handler.
					String uriString = (Environment.DIRECTORY_DOWNLOADS + "/" + mFile
							.getName() + ".sie");
					// Every finished download in the system sends this broadcast, so only the one
					// whose id equals enqueue is handled. The receiver unregisters before
					// querying, so it acts at most once.
					if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == enqueue) {
						mContext.unregisterReceiver(this);
						DownloadManager.Query query = new DownloadManager.Query();
						query.setFilterById(enqueue);
						Cursor c = dm.query(query);
						// The toast shows only if the row exists, its local path ends with the
						// expected name and its status is successful; a failed download is silent.
						if (c.moveToFirst() && c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)).endsWith(uriString)
								&& c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
							Toast.makeText(context, R.string.download_complete,
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		};

		return new AlertDialog.Builder(getActivity())
				.setView(v)
				.setTitle(R.string.file_dialog_name)
				.setPositiveButton(R.string.file_download,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dm = (DownloadManager) mContext
										.getSystemService(Context.DOWNLOAD_SERVICE);

								DownloadManager.Request request = new DownloadManager.Request(
										Uri.parse("http://" + mAddress
												+ "/-/test/" + mFile.getId()
												+ "/data/get/"
												+ mFile.getName() + ".sie"));
								request.setVisibleInDownloadsUi(true);
								request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
								request.setDestinationInExternalPublicDir(
										Environment.DIRECTORY_DOWNLOADS,
										mFile.getName() + ".sie");
								// enqueue must hold the new id before the receiver, which compares
								// against it, is registered.
								enqueue = dm.enqueue(request);
								mContext.registerReceiver(receiver,
										new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
							}
						})
				.setNegativeButton(R.string.file_delete,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Passes host then file id, read as params[0] and params[1].
								new DeleteFileTask().execute(mAddress, mFile
										.getId());
							}
						})
				.setNeutralButton(R.string.file_reinit,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Passes host, file name and file id, in the order ReinitFileTask
								// reads them.
								new ReinitFileTask().execute(mAddress, mFile
										.getName(), mFile.getId());
							}
						}).create();
	}

	private class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet("http://" + params[0] + "/~/test/"
					+ params[1] + "/data/delete.txt");
			try {
				HttpResponse response = httpclient.execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				statusCode = statusLine.getStatusCode();
				Thread.sleep(100);
			} catch (Exception e) {
				Log.e(e.getClass().toString(), String.valueOf(e.getMessage()));
			}
			Log.i(getClass().getSimpleName(), "statusCode = " + statusCode);
			// Only HTTP 200 counts as deleted; any other code, including the default 0, returns
			// false.
			if (statusCode != 200) {
				return false;
			} else {
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only a successful delete shows a toast; a failed one is silent.
			if(result) {
				Toast.makeText(mContext, R.string.file_deleted_toast,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Requests /eDAQ/Data/SIE/<name>_<id>.sie/Tests?init=1 on the host, so name run1 and id 7 give
	 * run1_7.sie. It succeeds when the reply text contains the success message.
	 */
	private class ReinitFileTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {

			try {
				URL url = new URL("http", params[0],
						"/eDAQ/Data/SIE/" + params[1] + "_" + params[2]
								+ ".sie/Tests?init=1");

				myURLConnection = url.openConnection();

				String inputLine;
				String strResult = "";
				// This is a static setting, so it applies to every HttpURLConnection in the
				// process, not just this one.
				HttpURLConnection.setFollowRedirects(true);
				myURLConnection.connect();

				// Reads the body through url.openStream() and joins its lines with no separator,
				// so the search below sees the reply as one string.
				BufferedReader in = new BufferedReader(new InputStreamReader(
						url.openStream()));

				while ((inputLine = in.readLine()) != null)
					strResult += inputLine;

				in.close();

				((HttpURLConnection) myURLConnection).disconnect();

				// The dot is a regex wildcard here, so any character after "succeeded" matches.
				Pattern initializedPat = Pattern
						.compile("Initialize succeeded.");
				Matcher matcher = initializedPat.matcher(strResult);

				if (matcher.find()) {
					return true;
				} else {
					return false;
				}

			} catch (MalformedURLException exception) {

				return false;

			} catch (IOException exception) {

				// Malformed URLs and network errors count as not initialized and show the failure
				// toast.
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Toast.makeText(mContext, R.string.test_initialized_toast,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, R.string.test_not_initialized_toast,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
