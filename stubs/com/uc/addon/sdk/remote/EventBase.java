/*
 * Stand-in for the UC browser's add-on SDK (com.uc.addon.sdk.remote, not served): an event sent
 * by the host browser.
 */
package com.uc.addon.sdk.remote;

public interface EventBase {
}
