package com.sellavex.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.sellavex.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String FLAVOR = "sideload";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.1.0";
    public static final boolean PLAY_DISTRIBUTION = false;
    public static final boolean SIDELOAD_UPDATES = true;
}
