package com.obteza.hbm.edaqconnect;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class DigitalReadoutActivity extends Activity {

	private SharedPreferences mPrefs;
	/**
	 * Static, so one value is shared by every instance of this activity.
	 */
	static Boolean mInverted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("Digital Readout");
		setContentView(R.layout.activity_digital_readout);
		mInverted = false; // set default
		mPrefs = getSharedPreferences("pref_file", MODE_PRIVATE);
		mInverted = mPrefs.getBoolean("inverted_key", false);

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
			.add(R.id.container, new DigitalReadoutFragment())
			.commit();
		}
		else {
			// On recreation the saved state wins over the stored preference. The fragment manager
			// has put the readout back; a new one is added only if it has not.
			mInverted = savedInstanceState.getBoolean("inverted_key", false);
			if (getFragmentManager().findFragmentById(R.id.container) == null)
			getFragmentManager().beginTransaction()
			.add(R.id.container, new DigitalReadoutFragment())
			.commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stored on every pause so the choice is kept for the next launch.
		SharedPreferences.Editor ed = mPrefs.edit();
		// set preferences from screen choices
		ed.putBoolean("inverted_key", mInverted);
		ed.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.digital_readout, menu);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		 
	    state.putBoolean("inverted_key", mInverted);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mInverted = savedInstanceState.getBoolean("inverted_key");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.invert:
			// Only flips the flag. Nothing here redraws, and it is stored on the next pause.
			if (mInverted) {
				mInverted = false;
			} else {
				mInverted = true;
			}
			return true;
		case R.id.help_setting:
			Intent i = new Intent(this, HelpFileActivity.class);
			startActivity(i);
			// Help and settings open their screens and still pass the item on to super.
			return super.onOptionsItemSelected(item);
		case R.id.action_settings: 
			// open new settings screen
			Intent iSet = new Intent(this, BlankActivity.class);
			startActivity(iSet);
			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
