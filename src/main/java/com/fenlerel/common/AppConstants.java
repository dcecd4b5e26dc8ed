package com.fenlerel.common;

public final class AppConstants {
    /** Application id reported to the registration code. */
    public static final int APP_ID = 0;

    private AppConstants() {
    }
}
