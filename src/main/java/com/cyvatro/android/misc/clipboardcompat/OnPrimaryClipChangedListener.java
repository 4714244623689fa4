package com.cyvatro.android.misc.clipboardcompat;

/**
 * Listener notified when the primary clip changes
 */
public interface OnPrimaryClipChangedListener {

	/**
	 * Invoked with no arguments after the primary clip changes.
	 */
	public void onPrimaryClipChanged();
}
