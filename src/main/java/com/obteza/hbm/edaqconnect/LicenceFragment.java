/*
 * The title is a string resource id passed through the arguments bundle under "title". newInstance
 * stores it and onCreateDialog reads it back, so it is still there if the fragment is recreated.
 */
package com.obteza.hbm.edaqconnect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows the fixed open-source licence text for Androidplot, under the title it is given.
 */
public class LicenceFragment extends DialogFragment {
	
	
	/**
	     * Create a new instance of LicenceFragment, providing the title
	     * as an argument.
	     */
	    
	public static LicenceFragment newInstance(int title) {
	        // Build through newInstance: a fragment made with the bare constructor has null
	        // arguments, and getInt in onCreateDialog would then throw NullPointerException.
	        LicenceFragment frag = new LicenceFragment();
	        Bundle args = new Bundle();
	        args.putInt("title", title);
	        frag.setArguments(args);
	        return frag;

	    }
	    

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        int title = getArguments().getInt("title");
	        
	        return new AlertDialog.Builder(getActivity())
	                .setTitle(title)
	                .setMessage("Androidplot Copyright 2014 AndroidPlot.com\n"
	                		+" Licensed under the Apache License, Version 2.0"
	        				+"You may obtain a copy of the License at\n"
	        				+"http://www.apache.org/licenses/LICENSE-2.0")
	                .setPositiveButton(android.R.string.ok,
	                    new DialogInterface.OnClickListener() {
	                        // The handler does nothing; the AlertDialog closes itself on the
	                        // button press.
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                            
	                        }
	                    }
	                )
	                .create();
	    }
}
