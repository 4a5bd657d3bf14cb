package com.nortetix.infrastructure;

/**
 * Stand-in for the maker's shared infrastructure library, which cannot be had:
 * the system summary that SuperContainerServer prints at start.
 */
public class LogUtils {

    /** Java version and vendor, OS name, version and architecture, and memory of this JVM. */
    public static String getSystemInfo() {
        Runtime rt = Runtime.getRuntime();
        long mb = 1024L * 1024L;
        return "Java " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"
                + "; OS " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " (" + System.getProperty("os.arch") + ")"
                + "; memory: " + (rt.totalMemory() - rt.freeMemory()) / mb + " MB used, "
                + rt.totalMemory() / mb + " MB allocated, " + rt.maxMemory() / mb + " MB max"
                + "; processors: " + rt.availableProcessors();
    }
}
