package com.brirenia.myparkingtimer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
