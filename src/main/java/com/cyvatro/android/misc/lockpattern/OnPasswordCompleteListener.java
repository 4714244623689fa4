package com.cyvatro.android.misc.lockpattern;

/**
 * Receives the finished password string from the lock-pattern input.
 */
public interface OnPasswordCompleteListener {
	/**
	 *Called when the user completes the lock screen password.
	 */
	void onPasswordComplete(String password);
	
}
