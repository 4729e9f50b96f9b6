package com.dallerio.wifiservice;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
