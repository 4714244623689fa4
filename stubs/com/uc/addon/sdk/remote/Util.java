/*
 * Stand-in for the UC browser's add-on SDK (com.uc.addon.sdk.remote, not served): the host
 * browser's helpers, as the app uses them.
 */
package com.uc.addon.sdk.remote;

import android.graphics.Bitmap;

public interface Util {
	Bitmap getFavicon(String url);
}
