package com.cyvatro.android.misc.clipboardcompat;

import android.content.Context;
import android.text.ClipboardManager;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ClipboardManagerCompat} over the text clipboard of the versions before Honeycomb.
 * Those have no change notice, so listeners hear only of the changes made through this wrapper.
 */
@SuppressWarnings("deprecation")
public class ClipboardManagerCompatImplHCBefore implements ClipboardManagerCompat {

	private final ClipboardManager clipboardManager;

	private final List<OnPrimaryClipChangedListener> listeners = new ArrayList<OnPrimaryClipChangedListener>();

	public ClipboardManagerCompatImplHCBefore(Context context) {
		clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public CharSequence getText() {
		return clipboardManager.getText();
	}

	@Override
	public void setText(CharSequence text) {
		clipboardManager.setText(text);
		for (OnPrimaryClipChangedListener l : new ArrayList<OnPrimaryClipChangedListener>(listeners)) {
			l.onPrimaryClipChanged();
		}
	}

	@Override
	public boolean hasText() {
		return clipboardManager.hasText();
	}

	@Override
	public void addPrimaryClipChangedListener(OnPrimaryClipChangedListener what) {
		listeners.add(what);
	}

	@Override
	public void removePrimaryClipChangedListener(OnPrimaryClipChangedListener what) {
		listeners.remove(what);
	}
}
