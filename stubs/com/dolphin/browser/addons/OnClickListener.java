/*
 * Stand-in for the Dolphin browser's add-on SDK (com.dolphin.browser.addons, not served): a tap on
 * the add-on's bar button.
 */
package com.dolphin.browser.addons;

public interface OnClickListener {
	void onClick(Browser browser);
}
