/*
 * Stand-in for the Dolphin browser's add-on SDK (com.dolphin.browser.addons, not served): the
 * handler of an HTTP authentication request (the app only names the type).
 */
package com.dolphin.browser.addons;

public interface IHttpAuthHandler {
}
