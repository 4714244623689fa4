package com.melritix.viprepasswordvault;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
