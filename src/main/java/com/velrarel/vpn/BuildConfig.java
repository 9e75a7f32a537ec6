package com.velrarel.vpn;

/** Compile-time build constants. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.velrarel.vpn";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 25;
    public static final String VERSION_NAME = "0.1.25";
    public static final String PANEL_URL = "http://203.0.113.10";
    public static final String UPDATE_REPO = "example-user/example-app";
}
