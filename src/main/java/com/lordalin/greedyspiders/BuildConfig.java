package com.lordalin.greedyspiders;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
