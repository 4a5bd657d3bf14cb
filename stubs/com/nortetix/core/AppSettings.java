package com.nortetix.core;

/**
 * Stand-in for the maker's core settings library, which cannot be had:
 * application settings, here backed by the Java system properties.
 */
public class AppSettings {

    private static final AppSettings sharedInstance = new AppSettings();

    public static AppSettings getSharedInstance() {
        return sharedInstance;
    }

    /** The system property of that name, or null when unset. */
    public String getProperty(String name) {
        return System.getProperty(name);
    }
}
