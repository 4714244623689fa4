/*
 * Stand-in for the Dolphin browser's add-on SDK (com.dolphin.browser.addons, not served): the
 * screen the browser opens for the add-on's "about"; it hands over to the add-on's own screen.
 */
package com.dolphin.browser.addons;

import android.app.Activity;
import android.os.Bundle;

public abstract class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onStartCustomAboutActivity();
		finish();
	}

	protected void onStartCustomAboutActivity() {
	}
}
