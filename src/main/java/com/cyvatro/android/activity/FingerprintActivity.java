/*
 * Locks the app behind a fingerprint check and falls back to the master password screen when
 * fingerprints cannot be used. The inner FingerprintProtection uses the Spass SDK on Samsung
 * devices up to Android 5.1 and FingerprintManagerCompat elsewhere. Both feed one
 * FingerprintCallback, and spassListener translates Spass event statuses into the callback's error
 * codes. Each onResume grants five identify attempts and starts listening: failures restart
 * listening until the attempts run out, success clears the locked flag after a two-second
 * confirmation, and onPause cancels listening. Back moves the task to the background instead of
 * finishing this screen.
 */
package com.cyvatro.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.cyvatro.android.PINProtection;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroApp;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.fontviews.AssetsFontSpan;
import com.cyvatro.android.misc.MiscMethods;
import com.melritix.viprepasswordvault.R;

import java.util.concurrent.atomic.AtomicBoolean;

@SuppressLint("NewApi")
public class FingerprintActivity extends SherlockActivity implements CyvaTroConstants {

	private FingerprintProtection fingerProtection;
	Button unlockUseMaster;
	/**
	 * Created during construction on the UI thread, so delayed message updates and the final
	 * finish run there.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		PINProtection.preventPINLogOff(this);
		setContentView(R.layout.activity_fingerprint);
		setMessage(getString(R.string.tap_or_swipe_finger), R.drawable.fingerprint);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setIcon(R.drawable.icon_pin_key);

		SpannableString sTitle = new SpannableString(getResources().getString(R.string.confirm_fingerprint));
		sTitle.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(sTitle);

		fingerProtection = new FingerprintProtection();
		unlockUseMaster = (Button)findViewById(R.id.unlockUseMaster);
		unlockUseMaster.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fingerProtection.openWithMP();
			}
		});
	}
	/**
	 * Replaces the title text, in the light font, and the image together, so status text and icon
	 * always match.
	 */
	private void setMessage(String message, int id) {
		TextView title = (TextView)findViewById(R.id.titleTextView);
		SpannableString sTitle = new SpannableString(message);
		sTitle.setSpan(new AssetsFontSpan(this, "roboto_light.ttf"), 0, sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.setText(sTitle);
		((ImageView)findViewById(R.id.imageView)).setImageResource(id);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		// When the app is already unlocked there is nothing to confirm, so this screen closes at
		// once.
		if(PINProtection.isUnLocked()){
			finish();
		}else {
			MiscMethods.log("FingerprintActivity onResume " + this);
			fingerProtection.setTryCount(5);
			fingerProtection.startIdentifyDialog();
		}
	}
	@Override public boolean onOptionsItemSelected ( MenuItem item ){
		switch ( item.getItemId() ){
			case android.R.id.home:{
				finish();
				return true;
			}
			default: return super.onOptionsItemSelected ( item );
		}
	}
	@Override
	protected void onPause() {
		// The stored flag is false when the intent carries exactly these three flags and no
		// others; otherwise it records whether this screen is finishing.
		if(getIntent().getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS))
			PINProtection.writeBoolean(PINProtection.LAST_ACTIVITY_FINISH_ON_PAUSE, false);
		else
			PINProtection.writeBoolean(PINProtection.LAST_ACTIVITY_FINISH_ON_PAUSE, isFinishing());

		// setTryCount clamps 0 to 1, so one attempt is left here until onResume sets the count
		// back to 5.
		fingerProtection.setTryCount(0);
		fingerProtection.cancelIdentifyDialog();
		super.onPause();
	}

	@Override
	public void onBackPressed(){
		moveTaskToBack(true);
	}
	private class FingerprintProtection {
		private Spass mSpass;
		private SpassFingerprint mSpassFingerprint;
		private FingerprintManagerCompat fingerprintmanager;
		private CancellationSignal mCancellationSignal;
		private boolean onReadyIdentify = false;
		FingerprintCallback fingercallback;
		public static final int FINGERPRINT_ERROR_HW_UNAVAILABLE = 1;
		public static final int FINGERPRINT_ERROR_UNABLE_TO_PROCESS = 2;
		public static final int FINGERPRINT_ERROR_TIMEOUT = 3;
		public static final int FINGERPRINT_ERROR_NO_SPACE = 4;
		public static final int FINGERPRINT_ERROR_CANCELED = 5;
		public static final int FINGERPRINT_ERROR_LOCKOUT = 7;

		/**
		 * Read by the delayed runnable in restartAuth, so a match arriving within the two seconds
		 * keeps the success message from being overwritten.
		 */
		AtomicBoolean isSucceeded = new AtomicBoolean(false);

		private FingerprintProtection() {
			try {
				// Samsung Pass SDK on older Samsung devices, platform fingerprint API otherwise
				if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 && Build.MANUFACTURER.equalsIgnoreCase("samsung")){
					mSpass = new Spass();
					mSpass.initialize(CyvaTroApp.getAppContext());
					if (mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
						mSpassFingerprint = new SpassFingerprint(CyvaTroApp.getAppContext());
						mSpassFingerprint.setCanceledOnTouchOutside(false);
					}
				}else{
					fingerprintmanager = FingerprintManagerCompat.from(CyvaTroApp.getAppContext());
				}
			} catch (Throwable e) {}
		}

		private boolean isFeatureEnabled() {
			boolean result = false;
			// On the platform path only hardware presence is checked here; enrollment is checked
			// separately in hasRegisteredFinger.
			if (mSpass != null)result = mSpass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
			else if(fingerprintmanager != null && fingerprintmanager.isHardwareDetected()) result = true;
			return result;
		}
		private void restartAuth(){
			// Restarting uses up one attempt from restartCount, so repeated failures end in
			// openWithMP once the count is spent.
			cancelIdentifyDialog();
			isSucceeded.set(false);
			startIdentifyDialog();
			setMessage(getString(R.string.invalid_finger), R.drawable.fingerprint_fail);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isSucceeded.get())
						setMessage(getString(R.string.tap_or_swipe_finger), R.drawable.fingerprint);
				}
			}, 2000);
		}
		private void succeeded(){
			cancelIdentifyDialog();
			unlockUseMaster.setEnabled(false);
			setMessage(getString(R.string.fingerprint_success), R.drawable.fingerprint_success);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					MiscMethods.showToast(FingerprintActivity.this,getString(R.string.welcome_back), true);
					PINProtection.writeBoolean(PINProtection.LOCKED, false);
					finish();
				}
			}, 2000);
		}

		private class FingerprintCallback extends FingerprintManagerCompat.AuthenticationCallback {


			@Override
			public void onAuthenticationError(int errMsgId, CharSequence errString) {
				MiscMethods.log("fingerprint error: " + errMsgId + ":" + errString);
					// Timeouts restart silently, without the failure message. Lockout and
					// unavailable hardware go straight to the master password, and processing or
					// storage errors count as a failed match. Cancellation and any other code are
					// ignored.
					switch (errMsgId) {
						case FINGERPRINT_ERROR_TIMEOUT: {
							cancelIdentifyDialog();
							isSucceeded.set(false);
							startIdentifyDialog();
							break;
						}
						case FINGERPRINT_ERROR_LOCKOUT:
						case FINGERPRINT_ERROR_HW_UNAVAILABLE: {
							cancelIdentifyDialog();
							openWithMP();
							break;
						}
						case FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
						case FINGERPRINT_ERROR_NO_SPACE: {
							onAuthenticationFailed();
							break;
						}
						default:{
							break;
						}
					}
				}


			@Override
			public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
				MiscMethods.showToast(FingerprintActivity.this, helpString.toString(), true);
			}

			@Override
			public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
				isSucceeded.set(true);
				succeeded();
			}

			@Override
			public void onAuthenticationFailed() {
				restartAuth();
			}
		}
		public void openWithMP(){
			// turn off fingerprint protection when no finger is enrolled
			if (isFeatureEnabled()){
				// Only the case of an enabled feature with nothing enrolled rewrites the settings,
				// switching to app protection with fingerprint, pattern and PIN protection off; in
				// every case the master password screen follows.
				if(!hasRegisteredFinger()){
					SharedPreferences settings = getSharedPreferences("sticky_password_settings", Context.MODE_PRIVATE);
					settings.edit().putBoolean("fingerprint_protection", false).putBoolean("app_protection", true).putBoolean("lockpattern_protection", false).putBoolean("pin_protection", false).commit();
				}
			}

			SPDBManager.setUsernamePassword(null, null);
			// open with MP
			Intent intent = new Intent(FingerprintActivity.this, MasterPasswordActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("calledFromPINProtection", true);
			startActivity(intent);
			finish();
		}

		private FingerprintCallback getFingerprintCallback() {
			return new FingerprintCallback();
		}
		// maps Samsung Pass event statuses onto the platform callback error codes
		private SpassFingerprint.IdentifyListener spassListener =  new SpassFingerprint.IdentifyListener() {
			@Override
			public void onFinished(int eventStatus) {
					// Statuses 0 and 100 count as success, 7, 12 and 16 as unable to process, and
					// 8 and 13 as cancelled, which the callback ignores. Status 4 is a timeout,
					// and any other status is dropped. The null checks skip events arriving after
					// the callback was cleared.
					if(eventStatus == 0 || eventStatus == 100){
						if (fingercallback != null) fingercallback.onAuthenticationSucceeded(null);
				}else if(eventStatus == 7 || eventStatus == 12 || eventStatus == 16){
					if (fingercallback != null) fingercallback.onAuthenticationError(FINGERPRINT_ERROR_UNABLE_TO_PROCESS, null);
				}else if(eventStatus == 8 || eventStatus == 13){
					if (fingercallback != null) fingercallback.onAuthenticationError(FINGERPRINT_ERROR_CANCELED, null);
				}else if(eventStatus == 4){
					if (fingercallback != null) fingercallback.onAuthenticationError(FINGERPRINT_ERROR_TIMEOUT, null);
				}
			}

			@Override
			public void onReady() {
			}

			@Override
			public void onStarted() {
			}
		};
		public boolean hasRegisteredFinger() {
			boolean result = false;
			try {
				// With neither SDK object set, the call on the null manager throws and is caught,
				// giving false.
				if (mSpassFingerprint != null) result = mSpassFingerprint.hasRegisteredFinger();
				else result = fingerprintmanager.hasEnrolledFingerprints();

			} catch (Throwable e) {
				e.printStackTrace();
				return false;
			}
			return result;
		}
		int restartCount = 1;
		public void setTryCount(int count){
			// Values below 1 become 1, so at least one attempt always remains after this call.
			restartCount = count < 1 ? 1 : count;
		}
		public void startIdentifyDialog() {
			try {
				if (!isFeatureEnabled()) openWithMP();
				else if (hasRegisteredFinger()) {
					// A running identification is cancelled before a new one starts, so only one
					// is active at a time.
					if (onReadyIdentify) cancelIdentifyDialog();
					if (!onReadyIdentify) {
						onReadyIdentify = true;
						fingercallback = null;
						// After setTryCount(5), the first five starts decrement the count to 4, 3,
						// 2, 1 and 0 and listen; the sixth finds 0 and opens the master password
						// instead. The callback was cleared just above, so late Spass events reach
						// nothing.
						if(restartCount == 0){
							openWithMP();
							return;
						}else{
							--restartCount;
						}
						fingercallback = getFingerprintCallback();
						if (mSpassFingerprint != null) mSpassFingerprint.startIdentify(spassListener);
						else {
							mCancellationSignal = new CancellationSignal();
							final FingerprintManagerCompat.CryptoObject cryptoObject = null;
							// No crypto object is passed, so authentication is not bound to a key;
							// the handler argument is null.
							fingerprintmanager.authenticate(cryptoObject, 0 /* flags */, mCancellationSignal, fingercallback, null);
						}
					}
				} else {
					openWithMP();
				}
			} catch (Throwable e) {
				// A failure while starting is reported as error 7, the lockout case, which sends
				// the user to the master password; this happens only if a callback had already
				// been created.
				if(fingercallback != null) fingercallback.onAuthenticationError(7, null);
			}
		}
		public void cancelIdentifyDialog() {
			try {
				// Nothing is cancelled unless identification is active and the feature is still
				// enabled; errors while cancelling are swallowed.
				if(isFeatureEnabled() && onReadyIdentify){
					onReadyIdentify = false;
					if (mSpassFingerprint != null)mSpassFingerprint.cancelIdentify();
					else if(mCancellationSignal != null){
						mCancellationSignal.cancel();
						mCancellationSignal = null;
					}

				}

			} catch (Throwable e){}
		}
	}

}
