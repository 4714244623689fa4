/*
 * Listens for screen-off broadcasts and logs the user off when some form of protection is on, the
 * stored auto-logoff delay equals the screen-off setting, and a master password is held in memory.
 * Screen-on broadcasts are received but ignored.
 */
package com.cyvatro.android.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cyvatro.android.PINProtection;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroConstants;

public class ScreenLockReceiver extends BroadcastReceiver implements CyvaTroConstants {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
			SharedPreferences settingsPreferences = context.getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
			boolean pinProtectionEnabled = settingsPreferences.getBoolean("pin_protection", false);
			boolean lockPatternProtectionEnabled = settingsPreferences.getBoolean("lockpattern_protection", false);
			// Master password protection defaults to on, so with no saved settings only the delay
			// and password checks decide.
			boolean mpProtectionEnabled = settingsPreferences.getBoolean("app_protection", true);
			// The default of 0 never matches the screen-off value, so nothing happens until a
			// delay is saved.
			int autologoffDelay = settingsPreferences.getInt("autologoff_delay", 0);
			
			// A delay of one year in minutes means "log off when the screen turns off"
			if ((mpProtectionEnabled || pinProtectionEnabled || lockPatternProtectionEnabled)
				&& autologoffDelay == 60*24*365
				&& !TextUtils.isEmpty(SPDBManager.getMasterPassword())) {
				PINProtection.logOff(context);
			}
			
		}else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
		}
	}
}
