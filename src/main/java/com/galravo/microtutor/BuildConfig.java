package com.galravo.microtutor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
