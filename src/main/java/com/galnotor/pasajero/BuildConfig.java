package com.galnotor.pasajero;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.rivera.pasajero";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "rivera";
    public final static int VERSION_CODE = 47;
    public final static String VERSION_NAME = "1.29";
}
