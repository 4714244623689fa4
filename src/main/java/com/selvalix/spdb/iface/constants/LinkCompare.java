package com.selvalix.spdb.iface.constants;

import com.cyvatro.android.SPDBManager;

import java.net.URI;

/**
 * URL-match modes of web accounts. The mode is stored as the account's type when the account is
 * created, and later passed back to AccWeb_CompareUrls: 0 same host, 1 same domain, 2 same host
 * and path, 3 the same URL.
 */
public class LinkCompare {

    public static final long COMPARE_DOMAIN = 1;
    public static final long COMPARE_EXACT = 3;

    /**
     * A URL with a host is matched by its domain, as the app's own matching takes it (an app whose
     * package reversed names a host of that domain, a login page on another of its hosts). One
     * whose host can't be read can only match itself.
     */
    public static long getLinkCompare(SPDBManager manager, String url) {
        try {
            if (url != null && new URI(url.trim()).getHost() != null) {
                return COMPARE_DOMAIN;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return COMPARE_EXACT;
    }
}
