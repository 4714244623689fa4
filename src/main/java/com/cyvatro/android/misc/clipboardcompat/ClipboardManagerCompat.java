package com.cyvatro.android.misc.clipboardcompat;

/**
 * Wrapper of {@link android.text.ClipboardManager} and {@link android.content.ClipboardManager}
 * to access the same API for all versions of Android
 */

public interface ClipboardManagerCompat {

	/**
	 * Returns the current clipboard text.
	 */
	public CharSequence getText();

	public void setText(CharSequence text);

	public boolean hasText();

	/**
	 * Adds a listener for changes of the primary clip.
	 */
	public void addPrimaryClipChangedListener(OnPrimaryClipChangedListener what);

	public void removePrimaryClipChangedListener(OnPrimaryClipChangedListener what);
}
