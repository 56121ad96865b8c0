/*
 * onCreate makes a bare WebView the whole content and loads whatever HTTP_URL holds at that
 * moment, so the field must be set first.
 */
package com.dorrelix.games;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the page at HTTP_URL, which GameActivity.openUrl sets before it starts this activity. */
public class WebViewActivity extends Activity {

	static String HTTP_URL = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(HTTP_URL);
	}
}
