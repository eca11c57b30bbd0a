package com.obteza.hbm.edaqconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Asks for confirmation, then sends a reset command to the eDAQ at the given address and returns
 * to MainActivity.
 */
public class ResetEDAQDialogFragment extends DialogFragment {
	/**
	 * The fragment argument representing the IP address that is fetching the
	 * data.
	 */
	public static final String EXTRA_ADDRESS = "com.obteza.hbm.edaqconnect.IPaddress";

	// Global variables for function.
	public String mAddress = null;
	public Context mContext;

	/**
	 * Create a new instance of ResetEDAQDialogFragment, providing the address
	 * as an argument.
	 */

	public static ResetEDAQDialogFragment newInstance(String address) {
		Bundle args = new Bundle();
		// Kept in the arguments so it survives fragment recreation; read back in onCreateDialog.
		args.putString(EXTRA_ADDRESS, address);
		ResetEDAQDialogFragment f = new ResetEDAQDialogFragment();
		f.setArguments(args);

		return f;

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Retrieve the activity context for faster access
		mContext = getActivity();
		// Get IP address.
		mAddress = getArguments().getString(EXTRA_ADDRESS);

		// Create the actual dialogue itself.
		AlertDialog d = new AlertDialog.Builder(getActivity())
				.setTitle("Are you sure?")
				.setMessage("Resetting your eDAQ will interrupt connection")
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// connect to eDAQ and send reset edaq command
								new ResetEdaqTask().execute();

								// return to main activity
								Intent i = new Intent(mContext,
										MainActivity.class);
								// CLEAR_TOP finishes any activities above an existing MainActivity
								// instead of stacking a new one.
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								// Runs right after the reset task starts, so navigation never
								// waits for the eDAQ's answer.
								startActivity(i);

							}
						})
				.setNegativeButton(android.R.string.cancel, null).create();
		
		return d;
	}

	public class ResetEdaqTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			return new EDaqRetriever().resetEdaq(mAddress);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The run is marked stopped whether or not the reset succeeded.
			Test.get(mContext).setRunStarted(false);
			if (result) {
				Toast.makeText(mContext, R.string.edaq_reset_toast,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, R.string.connection_failed_toast,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
