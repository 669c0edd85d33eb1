package com.dralator.fikrfree;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
