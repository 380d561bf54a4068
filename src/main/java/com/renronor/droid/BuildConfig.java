package com.renronor.droid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
