package com.nortetix.io;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's shared I/O library, which cannot be had:
 * RFC 3986 percent-encoding, used by RawData for the filename* of Content-Disposition.
 */
public class AwsUrlEncoder {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Percent-encodes the UTF-8 bytes of the text: the unreserved characters A-Z a-z 0-9 - _ . ~
     * are kept, every other byte becomes %XX (uppercase hex); a space becomes %20.
     */
    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() * 3 / 2);
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0x0F]);
            }
        }
        return sb.toString();
    }
}
