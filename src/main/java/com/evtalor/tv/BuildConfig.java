package com.evtalor.tv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.evtalor.tv";
    public static final String BUILD_TYPE = "release";
    public static final String CAST_APP_ID = "";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "androidtv";
    public static final String OPERATIONS_BASE_URL = "https://www.operations.example/evtalor";
    public static final int VERSION_CODE = 66;
    public static final String VERSION_NAME = "1.8.40-androidtv";

    /** The fixed server, or the one the system property of that name sets (a stand-in on this machine). */
    public static String serverUrl(String property, String fixed) {
        return System.getProperty(property, fixed);
    }
}
