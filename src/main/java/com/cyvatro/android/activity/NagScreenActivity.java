/*
 * Shows a nag screen's page full screen: NagScreenManager starts it with the page address in the
 * "url" extra for nags that are not shown as a dialog. The page's title becomes the screen's
 * title once it has loaded; links stay inside the screen, and Up or Back close it. The screen
 * takes part in PIN protection like the others; CyvaTroApp never subscribes it to nag screens.
 */
package com.cyvatro.android.activity;

import java.util.HashMap;
import java.util.Map;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvatro.android.PINProtection;
import com.melritix.viprepasswordvault.R;

public class NagScreenActivity extends SherlockActivity {

	public static final String URL = "url";

	private PINProtection pinProtection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nagscreen);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setIcon(R.drawable.back_icon);

		WebView webView = (WebView) findViewById(R.id.nagWebView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (view.getTitle() != null) {
					actionBar.setTitle(view.getTitle());
				}
			}
		});

		String url = getIntent().getStringExtra(URL);
		if (url != null) {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Accept-Encoding", "gzip, deflate");
			webView.loadUrl(url, headers);
		}

		pinProtection = new PINProtection(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		pinProtection.activityOnResume();
	}

	@Override
	protected void onPause() {
		pinProtection.activityOnPause(isFinishing());
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
