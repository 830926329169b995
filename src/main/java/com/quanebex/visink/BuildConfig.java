package com.quanebex.visink;

/** Build constants; this Maven build makes release builds only. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quanebex.visink";

    private BuildConfig() {}
}
