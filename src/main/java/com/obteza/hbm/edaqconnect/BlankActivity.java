package com.obteza.hbm.edaqconnect;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * The settings screen. Values go to the default shared preferences, where the readout, the
 * realtime, status and chart threads and the channel list read them.
 */
public class BlankActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blank);

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new SettingsFragment())
					.commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);

			// The licence entry opens the open-source licences dialog.
			findPreference("pref_license").setOnPreferenceClickListener(
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							LicenceFragment.newInstance(R.string.link).show(getFragmentManager(), "licence");
							return true;
						}
					});
		}
	}
}
