/*
 * Shows a remote PDF inside a WebView. It loads an online document viewer with the document's
 * address appended as its url parameter, enables JavaScript for that viewer, and turns on the
 * built-in zoom controls.
 */
package com.velrelin.main;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ShowPdfActivity extends Activity {

	private static final String WEB_URL = "https://www.telecom-provider.example/487";
	private WebView _webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_pdf_layout);
		_webview = (WebView) findViewById(R.id.webview_for_pdf);
		_webview.getSettings().setJavaScriptEnabled(true);
		_webview.getSettings().setBuiltInZoomControls(true);
		_webview.loadUrl("https://docs.google.com/gview?embedded=true&url=" + WEB_URL);
	}
}
