/*
 * Collects an eDAQ address in a dialog, lets the user test it and adds it to the stored list. A
 * text watcher copies the field into mIp. The OK and Test buttons get their listeners in onShow,
 * because buttons wired through the builder would close the dialog on any press. OK with an empty
 * address shows a toast and keeps the dialog open. Otherwise sendResult stores the address and
 * reports RESULT_OK to the target fragment, while Test runs Ping off the UI thread.
 */
package com.obteza.hbm.edaqconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class IpAdderFragment extends DialogFragment {
		

	private String mIp;
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// mIp starts empty each time the dialog is built and changes only when the watcher sees
		// the text change.
		mIp = "";
		
        // initialize a custom layout
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_ip, null);
		final EditText ipPicker = (EditText) v.findViewById(R.id.dialog_ip_ipPicker);
		
		// attach a listener to keep track of the entered address
		ipPicker.addTextChangedListener(new TextWatcher() {
				
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			public void onTextChanged(CharSequence c, int i, int i1, int i2) {
				// The whole current text is copied, so mIp always matches the field, including ""
				// after the field is cleared.
				mIp = c.toString();
				
			}

			public void afterTextChanged(Editable editable) {
			}
		});
		
		// create the dialog to be built
		final AlertDialog d = new AlertDialog.Builder(getActivity())
			.setView(v)
			.setTitle(R.string.ip_adder_title)
			.setPositiveButton(android.R.string.ok, null)
			.setNeutralButton("Test", null)
			.create();
		
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// getButton only returns the buttons once the dialog is shown, which is why this
				// wiring lives in onShow.
				Button bn = d.getButton(AlertDialog.BUTTON_NEUTRAL);
		        bn.setOnClickListener(new View.OnClickListener() {

		            @Override
		            public void onClick(View view) {
		              new Ping().execute();
		            }
		        });
		        
				Button bp = d.getButton(AlertDialog.BUTTON_POSITIVE);
				bp.setOnClickListener(new View.OnClickListener() {

		            @Override
		            public void onClick(View view) {
		            	// Only the exact empty string is rejected; the text is not trimmed or
		            	// checked as an address, so a single space passes.
		            	if(mIp.equals("")) {
		            		Toast.makeText(getDialog().getOwnerActivity(), R.string.enter_address, Toast.LENGTH_SHORT).show();
		            	} else {
		            		sendResult(Activity.RESULT_OK);
		            		d.dismiss();
		            	}
		            }
		        });
			}
        });
        	   	
		return d;
	}
	
	private void sendResult(int resultCode) {
		// With no target fragment the method returns before adding, so the typed address is not
		// stored at all.
		if (getTargetFragment() == null) {
			return; 			// no fragment provided so nothing to do
		}

		// add ip to EDaqList
		EDaqList.get(getActivity()).add(mIp);

		if (!EDaqList.get(getActivity()).getEDaqs().isEmpty()) {
			EDaqList.get(getActivity()).saveEDaqs();
		}

		// post the result back to the target fragment
		Intent i = new Intent();
		getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode,
				i);
	}
	
	public class Ping extends AsyncTask<Void,Void,Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a background thread and reads mIp when the task runs, so it tests whatever
			// is in the field at that moment.
			return new EDaqRetriever().ping(mIp);
		}
	
		@Override
	    protected void onPostExecute(Boolean result) {
	    	if (getDialog() == null) return; // the dialog was closed before the answer came
	    	if(result == true) {
	    		Toast.makeText(getDialog().getOwnerActivity(), R.string.connected, Toast.LENGTH_SHORT).show();
	    	} else {
	    		Toast.makeText(getDialog().getOwnerActivity(), R.string.failed_connection, Toast.LENGTH_SHORT).show();
	    	}
	    }
	}
}
