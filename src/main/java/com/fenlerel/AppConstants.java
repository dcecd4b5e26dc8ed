package com.fenlerel;

/** A mutable long holder used to return a value through a parameter. */
public class AppConstants {
    /** Shared holder passed when only the presence of the table-of-contents range matters. */
    public static final AppConstants TOC_ENTRY = new AppConstants();

    public long value;

    public AppConstants() {
    }

    public AppConstants(long value) {
        this.value = value;
    }
}
