package com.alnenix.navigationdrawer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.alnenix.icarusblue";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "IcarusBlue";
    public static final int VERSION_CODE = 91;
    public static final String VERSION_NAME = "21.801.086";
}
