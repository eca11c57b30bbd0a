/*
 * Hosts the run list screen: on first creation it adds a RunSelectorFragment to the container, and
 * Back returns to ConnectedActivity instead of the previous screen.
 */
package com.obteza.hbm.edaqconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RunSelectorActivity extends Activity {
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digital_readout);

        // A non-null bundle means the activity was recreated, for example after a rotation, and
        // the fragment manager restores the existing fragment, so adding one here would stack a
        // second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new RunSelectorFragment())
                    .commit();
        }

    }
	
	/**
	 * Back opens ConnectedActivity and passes the address under extra_address, the key
	 * StatusFragment reads, and finishes this one.
	 */
	public void onBackPressed(){
		Intent i = new Intent(this, ConnectedActivity.class);
		i.putExtra("com.obteza.hbm.edaqconnect.extra_address",getIntent().getStringExtra("com.obteza.hbm.edaqconnect.IPaddress"));
		startActivity(i);
		finish();
	}
	
	

}
