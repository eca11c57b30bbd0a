package com.obteza.hbm.edaqconnect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the stored addresses with checkboxes; OK removes every checked entry.
 */
public class IpDeleterFragment extends DialogFragment {

	ArrayList<CharSequence> mAddressArray;
	CharSequence[] mDisplayedArray;
	ArrayList<EDaq> mEDaqs;
	ArrayList<Integer> mSelectedItems;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mEDaqs = EDaqList.get(getActivity()).getEDaqs();
		
		mAddressArray = new ArrayList<CharSequence>();
		for(int i = 0; i < mEDaqs.size(); i++) {
			mAddressArray.add(mEDaqs.get(i).getAddress());
		}
		
		// The builder takes a CharSequence array. Position i here matches position i in mEDaqs, so
		// the click indices refer to the list order.
		mDisplayedArray = new CharSequence[mAddressArray.size()];
		for(int i = 0; i < mAddressArray.size(); i++) {
			mDisplayedArray[i] = mAddressArray.get(i);
		}
		
		// instantiate array list
		mSelectedItems = new ArrayList<Integer>(); // Where we track the selected items
		
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.ip_deleter_title)
			.setMultiChoiceItems(mDisplayedArray, null,
				new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Indices are kept in click order, each at most once. Integer.valueOf
						// makes remove take an object instead of a position.
						if (isChecked) {
							// If the user checked the item, add it to the selected items
							mSelectedItems.add(which);
						} else if (mSelectedItems.contains(which)) {
							// Else, if the item is already in the array, remove it
							mSelectedItems.remove(Integer.valueOf(which));
						}
					}
				})
			.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//for each item put in mSelectedItems, delete that ip address; highest index
						//first, so each removal leaves the lower indices in place
						Collections.sort(mSelectedItems, Collections.reverseOrder());
						for(int i=0; i < mSelectedItems.size(); i++) {
							EDaqList.get(getActivity()).remove(mSelectedItems.get(i).intValue());
						}
						sendResult(Activity.RESULT_OK);
					}
				})
			.setNegativeButton(android.R.string.cancel, null)
			.create();
	}

	/**
	 * Without a target fragment, the removals already made in onClick stay but are not saved.
	 */
	private void sendResult(int resultCode) {
		if (getTargetFragment() == null) {
			return; 			// no fragment provided so nothing to do
		}

		// Saved even when every entry has been removed, so removed entries stay removed.
		EDaqList.get(getActivity()).saveEDaqs();

		// post the result back to the target fragment
		Intent i = new Intent();
		getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode,
				i);
	}

	
	

}
