package com.zaldalia.alan.main;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
