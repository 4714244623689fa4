package com.cyvatro.android.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvatro.android.PINProtection;

// logs the user off when the broadcast is received
public class LockReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		PINProtection.logOff(context);
	}

}
