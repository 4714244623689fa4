/*
 * Adapts the framework clipboard to the compat interface. Text is read from the first item of the
 * primary clip and written as a plain-text clip. Each compat listener is wrapped in a framework
 * listener, and the wrapper is kept in a map so the same object can be unregistered later.
 */
package com.cyvatro.android.misc.clipboardcompat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link ClipboardManagerCompat} over the content clipboard of Honeycomb and later.
 */
public class ClipboardManagerCompatImplHC implements ClipboardManagerCompat {

	private final Context context;

	private final ClipboardManager clipboardManager;

	/**
	 * Maps each caller's listener to the wrapper registered for it; removal looks the wrapper up
	 * here, because the framework only knows the wrapper.
	 */
	private final Map<OnPrimaryClipChangedListener, ClipboardManager.OnPrimaryClipChangedListener> listeners = new HashMap<OnPrimaryClipChangedListener, ClipboardManager.OnPrimaryClipChangedListener>();

	public ClipboardManagerCompatImplHC(Context context) {
		this.context = context;
		clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public CharSequence getText() {
		ClipData clip = clipboardManager.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) {
			return null;
		}
		// coerceToText also turns non-text items such as a Uri or an Intent into text, using the
		// context to resolve content.
		return clip.getItemAt(0).coerceToText(context);
	}

	@Override
	public void setText(CharSequence text) {
		clipboardManager.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	@Override
	public boolean hasText() {
		return clipboardManager.hasPrimaryClip();
	}

	@Override
	public void addPrimaryClipChangedListener(final OnPrimaryClipChangedListener what) {
		ClipboardManager.OnPrimaryClipChangedListener l = new ClipboardManager.OnPrimaryClipChangedListener() {
			@Override
			public void onPrimaryClipChanged() {
				what.onPrimaryClipChanged();
			}
		};
		listeners.put(what, l);
		clipboardManager.addPrimaryClipChangedListener(l);
	}

	@Override
	public void removePrimaryClipChangedListener(OnPrimaryClipChangedListener what) {
		ClipboardManager.OnPrimaryClipChangedListener l = listeners.remove(what);
		// Removing a listener that was never added, or was already removed, does nothing.
		if (l != null) {
			clipboardManager.removePrimaryClipChangedListener(l);
		}
	}
}
