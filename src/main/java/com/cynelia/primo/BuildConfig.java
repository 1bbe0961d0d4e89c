package com.cynelia.primo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
