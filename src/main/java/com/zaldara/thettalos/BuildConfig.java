package com.zaldara.thettalos;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zaldara.thettalos";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.3.2";
    public static final int VERSION_CODE = 6;
}
