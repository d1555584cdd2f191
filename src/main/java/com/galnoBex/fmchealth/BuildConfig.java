package com.galnoBex.fmchealth;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
