package com.nortetix.supercontainer.web;

import java.time.LocalDateTime;

/**
 * A token issued by {@link URLTokenServlet} that opens one path (and everything below it) without
 * credentials until it expires. Kept in the "urlTokenList" ServletContext attribute.
 */
public class URLToken {
    private final String path;
    private final String token;
    private final LocalDateTime expires;

    public URLToken(String path, String token, LocalDateTime expires) {
        this.path = path;
        this.token = token;
        this.expires = expires;
    }

    public boolean matchesToken(String candidate) {
        return token != null && token.equals(candidate);
    }

    public boolean isExpired() {
        return !LocalDateTime.now().isBefore(expires);
    }

    /**
     * True when the given resource path is this token's path or lies below it: a token for
     * <code>/photos/12</code> covers <code>/photos/12</code> and <code>/photos/12/pic.jpg</code>,
     * but not <code>/photos/123</code>.
     */
    public boolean matchesPath(String resourcePath) {
        if (resourcePath == null || path == null) {
            return false;
        }
        String tokenPath = normalize(path);
        String candidate = normalize(resourcePath);
        if (tokenPath.isEmpty()) {
            return true; // a token for "/" covers every resource
        }
        return candidate.equals(tokenPath) || candidate.startsWith(tokenPath + "/");
    }

    /** Leading slash, no duplicate or trailing slashes: "photos//12/" gives "/photos/12"; "/" gives "". */
    private static String normalize(String p) {
        String result = ("/" + p).replaceAll("/+", "/");
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public String toString() {
        return "URLToken[path=" + path + ", expires=" + expires + "]";
    }
}
