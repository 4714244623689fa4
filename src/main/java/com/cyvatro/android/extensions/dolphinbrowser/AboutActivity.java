/*
 * Makes the Dolphin add-on's custom about action open this app's SplashActivity, overriding the
 * hook that the base about activity provides.
 */
package com.cyvatro.android.extensions.dolphinbrowser;

import android.content.Intent;

import com.cyvatro.android.activity.SplashActivity;

public class AboutActivity extends com.dolphin.browser.addons.AboutActivity {
    @Override
    protected void onStartCustomAboutActivity() {
        startActivity(new Intent(this, SplashActivity.class));
    }

}
