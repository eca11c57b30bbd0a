package com.obteza.hbm.edaqconnect;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows a help page; HelpFileFragment asks getPage() which one.
 */
public class HelpFileActivity extends Activity {

	/**
	 * The "Page_Number" extra of the intent that started this activity: 1 is Start, 2 is Control,
	 * any other value (0 when there is none) is Navigation.
	 */
	private static int sPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blank);
		sPage = getIntent().getIntExtra("Page_Number", 0);

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new HelpFileFragment())
					.commit();
		}
	}

	public static int getPage() {
		return sPage;
	}
}
