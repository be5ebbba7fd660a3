package com.branovio.magic;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
