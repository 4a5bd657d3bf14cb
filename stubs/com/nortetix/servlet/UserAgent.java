package com.nortetix.servlet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's shared servlet library, which cannot be had:
 * the User-Agent header parsed into operating system, browser and browser version,
 * as KitchenSink needs them.
 */
public class UserAgent {

    public enum OperatingSystemFamily { OSX, iOS, WindowsNT, ANDROID, LINUX, UNKNOWN }

    public enum BrowserFamily { IE, EDGE, CHROME, FIREFOX, SAFARI, OTHER }

    private final OperatingSystemFamily operatingSystemFamily;
    private final BrowserFamily browserFamily;
    private final String browserVersionNumber;

    public UserAgent(String userAgentHeader) {
        String ua = userAgentHeader == null ? "" : userAgentHeader;
        operatingSystemFamily = parseOperatingSystem(ua);

        // Order matters: Edge names Chrome and Safari too, Chrome names Safari.
        if (ua.contains("Edg/") || ua.contains("Edge/") || ua.contains("EdgiOS/") || ua.contains("EdgA/")) {
            browserFamily = BrowserFamily.EDGE;
            browserVersionNumber = version(ua, "(?:Edg|Edge|EdgiOS|EdgA)/");
        } else if (ua.contains("MSIE ") || ua.contains("Trident/")) {
            browserFamily = BrowserFamily.IE;
            String v = version(ua, "MSIE ");
            browserVersionNumber = v != null ? v : version(ua, "rv:");
        } else if (ua.contains("Firefox/") || ua.contains("FxiOS/")) {
            browserFamily = BrowserFamily.FIREFOX;
            browserVersionNumber = version(ua, "(?:Firefox|FxiOS)/");
        } else if (ua.contains("Chrome/") || ua.contains("CriOS/")) {
            browserFamily = BrowserFamily.CHROME;
            browserVersionNumber = version(ua, "(?:Chrome|CriOS)/");
        } else if (ua.contains("Safari/") && ua.contains("Version/")) {
            browserFamily = BrowserFamily.SAFARI;
            browserVersionNumber = version(ua, "Version/");
        } else {
            // e.g. an embedded WebKit view (a FileMaker web viewer) names no browser version
            browserFamily = BrowserFamily.OTHER;
            browserVersionNumber = version(ua, "Version/");
        }
    }

    private static OperatingSystemFamily parseOperatingSystem(String ua) {
        // iOS headers say "like Mac OS X" and Android ones say Linux, so those come first.
        if (ua.contains("iPhone") || ua.contains("iPad") || ua.contains("iPod")) {
            return OperatingSystemFamily.iOS;
        } else if (ua.contains("Android")) {
            return OperatingSystemFamily.ANDROID;
        } else if (ua.contains("Windows NT")) {
            return OperatingSystemFamily.WindowsNT;
        } else if (ua.contains("Macintosh") || ua.contains("Mac OS X")) {
            return OperatingSystemFamily.OSX;
        } else if (ua.contains("Linux")) {
            return OperatingSystemFamily.LINUX;
        }
        return OperatingSystemFamily.UNKNOWN;
    }

    /** Major.minor of the number after the token, or null when the token is absent. */
    private static String version(String ua, String tokenRegex) {
        Matcher m = Pattern.compile(tokenRegex + "(\\d+(?:\\.\\d+)?)").matcher(ua);
        return m.find() ? m.group(1) : null;
    }

    public OperatingSystemFamily getOperatingSystemFamily() {
        return operatingSystemFamily;
    }

    public BrowserFamily getBrowserFamily() {
        return browserFamily;
    }

    /** The browser's version, e.g. "120.0"; null when the header names none. */
    public String getBrowserVersionNumber() {
        return browserVersionNumber;
    }
}
