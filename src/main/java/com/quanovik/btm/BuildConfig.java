package com.quanovik.btm;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
