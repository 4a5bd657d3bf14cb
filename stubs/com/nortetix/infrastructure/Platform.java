package com.nortetix.infrastructure;

/**
 * Stand-in for the maker's shared infrastructure library, which cannot be had:
 * the platform check ActionFilter uses for Windows file names.
 */
public class Platform {

    /** True when running on Windows. */
    public static boolean isWin() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
