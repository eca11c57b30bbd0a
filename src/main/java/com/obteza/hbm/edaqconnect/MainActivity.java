/*
 * Hosts an eDaqListFragment in the container of activity_main.
 */
package com.obteza.hbm.edaqconnect;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher: shows the list of saved eDAQ addresses.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// On recreation the fragment manager restores the fragment, so adding it again would
		// double it.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new eDaqListFragment())
					.commit();
		}
	}
}
