/*
 * Stand-in for Samsung Pass's com.samsung.android.sdk.pass.Spass (a device SDK that no registry
 * serves): only the members the app calls. The fingerprint feature is reported absent unless the
 * device declares Samsung's fingerprint service as a system feature; the app then takes its
 * FingerprintManagerCompat path.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

public class Spass {
	public static final int DEVICE_FINGERPRINT = 0;

	static final String FINGERPRINT_FEATURE = "com.sec.feature.fingerprint_manager_service";

	private boolean fingerprint = false;

	public void initialize(Context context) {
		fingerprint = context.getPackageManager().hasSystemFeature(FINGERPRINT_FEATURE);
	}

	public boolean isFeatureEnabled(int type) {
		return type == DEVICE_FINGERPRINT && fingerprint;
	}
}
