/*
 * Checks that settings changed on the settings screen reach a readout, that the licence entry
 * opens its dialog, and that each screen's help item opens its own page. The settings screen is
 * BlankActivity started from MainActivity's menu, with its PreferenceFragment in R.id.container.
 * help() opens the help screen from the recorded intent and reads the page from the app's assets
 * to confirm it has a heading. Readouts point at the address that does not answer, and background
 * work is let finish before each activity is destroyed.
 */
package com.obteza.hbm.edaqconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.GridView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.util.Scanner;

/** Jobs 19 and 20: settings and help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
		StandIn.restartApp();
	}

	@org.junit.Test
	public void changedSettingsReachTheReadoutAndLicencesOpen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// Robolectric records the intent from the menu click; the settings screen is built from
		// it.
		BlankActivity settings = Robolectric.buildActivity(BlankActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
		// Five digits is the default before any change.
		assertEquals("5", ((ListPreference) fragment.findPreference("pref_sig_figs")).getValue());
		((ListPreference) fragment.findPreference("pref_sig_figs")).setValue("3");
		((ListPreference) fragment.findPreference("pref_col")).setValue("3");

		// A channel of ±100 has three whole digits, so three digits leave 3 - 3 = 0 decimals:
		// %3.0f.
		Test.get(settings).add(channelOf(-100, 100));
		Intent i = new Intent();
		i.putExtra("com.obteza.hbm.edaqconnect.addressName", StandIn.NOWHERE);
		// The new readout picks up three columns from the changed setting.
		ActivityController<DigitalReadoutActivity> readout = Robolectric.buildActivity(DigitalReadoutActivity.class, i).setup();
		assertEquals(3, ((GridView) readout.get().findViewById(R.id.gridView)).getNumColumns());
		assertEquals("%3.0f", Test.get(settings).getChannel(0).getFormat());
		StandIn.settle();
		readout.pause().stop().destroy();

		Preference licence = fragment.findPreference("pref_license");
		// The licence entry is clicked through its listener; the idle lets its dialog show.
		licence.getOnPreferenceClickListener().onPreferenceClick(licence);
		shadowOf(settings.getMainLooper()).idle();
		assertEquals(settings.getString(R.string.link), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private static Channel channelOf(float min, float max) {
		Channel c = new Channel();
		c.setChannelName("c");
		c.setUserMin(min);
		c.setUserMax(max);
		return c;
	}

	/** Opens help from an activity's menu and returns the page its WebView loads. */
	private static String help(Activity activity) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.help_setting);
		HelpFileActivity help = Robolectric.buildActivity(HelpFileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		String url = shadowOf((WebView) help.findViewById(R.id.web_help_view)).getLastLoadedUrl();
		try (InputStream page = help.getAssets().open(url.substring("file:///android_asset/".length()))) {
			// The \A delimiter makes Scanner return the whole page as one token.
			assertTrue(new Scanner(page).useDelimiter("\\A").next().contains("<h1>"));
		}
		return url;
	}

	@org.junit.Test
	public void eachMenusHelpOpensItsPage() throws Exception {
		assertEquals("file:///android_asset/Start.html", help(Robolectric.buildActivity(MainActivity.class).setup().get()));

		Intent i = new Intent();
		i.putExtra("com.obteza.hbm.edaqconnect.extra_address", StandIn.ADDRESS);
		// Both extras are set, so ConnectedActivity and DigitalReadoutActivity each find the
		// address under their own key.
		i.putExtra("com.obteza.hbm.edaqconnect.addressName", StandIn.ADDRESS);
		ActivityController<ConnectedActivity> connected = Robolectric.buildActivity(ConnectedActivity.class, i).setup();
		assertEquals("file:///android_asset/Control.html", help(connected.get()));
		// Background work from the connection is let finish before the screen is destroyed.
		StandIn.settle();
		connected.pause().stop().destroy();

		ActivityController<DigitalReadoutActivity> readout = Robolectric.buildActivity(DigitalReadoutActivity.class, i).setup();
		assertEquals("file:///android_asset/Navigation.html", help(readout.get()));
		StandIn.settle();
		readout.pause().stop().destroy();
	}
}
