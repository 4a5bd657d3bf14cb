package com.nortetix.shared;

/**
 * Stand-in for the maker's shared utility library, which cannot be had:
 * the string checks the web classes use.
 */
public class StringUtils {

    /** True when the text is null or empty. */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** True when the text is null or empty, after trimming it when trim is set. */
    public static boolean isEmpty(String text, boolean trim) {
        return text == null || (trim ? text.trim() : text).isEmpty();
    }

    /**
     * The text before the first occurrence of the marker. When the marker is absent,
     * the whole text if wholeTextIfAbsent is set, else null.
     */
    public static String textBefore(String text, String marker, boolean wholeTextIfAbsent) {
        if (text == null) {
            return null;
        }
        int index = marker == null ? -1 : text.indexOf(marker);
        if (index < 0) {
            return wholeTextIfAbsent ? text : null;
        }
        return text.substring(0, index);
    }
}
