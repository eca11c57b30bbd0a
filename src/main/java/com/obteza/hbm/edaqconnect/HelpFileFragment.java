/*
 * Displays one bundled HTML help page in a WebView with JavaScript enabled, choosing the page from
 * the number HelpFileActivity.getPage() returns.
 */
package com.obteza.hbm.edaqconnect;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class HelpFileFragment extends Fragment {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.help_file, container, false);

		WebView mWebView = (WebView) rootView.findViewById(R.id.web_help_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		// Page 1 loads Start.html, page 2 loads Control.html, and any other value loads
		// Navigation.html.
		switch (HelpFileActivity.getPage()) {
		case 1:
			mWebView.loadUrl("file:///android_asset/Start.html");
			break;
		case 2:
			mWebView.loadUrl("file:///android_asset/Control.html");
			break;
		default:
			mWebView.loadUrl("file:///android_asset/Navigation.html");
			break;
		}

		return rootView;
	}
}
