package com.nortetix.infrastructure;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Stand-in for the maker's shared infrastructure library, which cannot be had:
 * the class-path dump that SuperContainerServer prints at start.
 */
public class ClassUtils {

    /**
     * Lists, for each class loader from the given one up the parent chain, the URLs it loads from.
     * A loader that is not a URLClassLoader is named, and the java.class.path entries follow.
     */
    public static String dumpAllClassPaths(ClassLoader loader) {
        StringBuilder sb = new StringBuilder("Class paths:\n");
        boolean sawOtherLoader = false;
        for (ClassLoader cl = loader; cl != null; cl = cl.getParent()) {
            sb.append("ClassLoader ").append(cl).append('\n');
            if (cl instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) cl).getURLs()) {
                    sb.append("    ").append(url).append('\n');
                }
            } else {
                sawOtherLoader = true;
            }
        }
        if (sawOtherLoader) {
            sb.append("java.class.path:\n");
            String classPath = System.getProperty("java.class.path", "");
            for (String entry : classPath.split(File.pathSeparator)) {
                if (!entry.isEmpty()) {
                    sb.append("    ").append(entry).append('\n');
                }
            }
        }
        return sb.toString();
    }
}
