package com.valtelin.propertymanager;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.valtelin.propertymanager";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VALTELIN_ORIGIN = "https://portal.example/property-management/";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "0.4.9";
}
