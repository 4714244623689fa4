/*
 * Stand-in for Samsung Pass's com.samsung.android.sdk.pass.SpassFingerprint: only the members the
 * app calls. No Samsung fingerprint service runs here, so no finger is ever registered, and an
 * identify request ends with the sensor-failed status.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpassFingerprint {
	private static final int STATUS_SENSOR_FAILED = 7;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable pending;

	public SpassFingerprint(Context context) {
		if (!context.getPackageManager().hasSystemFeature(Spass.FINGERPRINT_FEATURE)) {
			throw new UnsupportedOperationException("Fingerprint service is not supported on this device");
		}
	}

	public void setCanceledOnTouchOutside(boolean cancel) {
	}

	public boolean hasRegisteredFinger() {
		return false;
	}

	public void startIdentify(final IdentifyListener listener) {
		if (pending != null) {
			throw new IllegalStateException("Identify request is already in progress");
		}
		pending = new Runnable() {
			@Override
			public void run() {
				pending = null;
				listener.onReady();
				listener.onStarted();
				listener.onFinished(STATUS_SENSOR_FAILED);
			}
		};
		handler.post(pending);
	}

	public void cancelIdentify() {
		if (pending != null) {
			handler.removeCallbacks(pending);
			pending = null;
		}
	}

	public void registerFinger(Context context, RegisterListener listener) {
		listener.onFinished();
	}

	public interface IdentifyListener {
		void onFinished(int eventStatus);

		void onReady();

		void onStarted();
	}

	public interface RegisterListener {
		void onFinished();
	}
}
