package com.obdelio.stability;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
