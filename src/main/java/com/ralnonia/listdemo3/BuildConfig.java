package com.ralnonia.listdemo3;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
