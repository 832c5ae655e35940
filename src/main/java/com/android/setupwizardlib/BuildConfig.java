package com.android.setupwizardlib;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.android.setupwizardlib";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "icsCompat";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
}
