package com.nortetix.servlet;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the maker's shared servlet library, which cannot be had:
 * the Basic credentials challenge and the request-parameter dump the web classes use.
 */
public class ServletUtil {

    /**
     * Answers 401 with a Basic challenge for the realm, the message as the plain-text body.
     */
    public static void sendCredentialsRequest(HttpServletResponse response, String realm, String message) throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        response.setContentType("text/plain;charset=UTF-8");
        if (message != null) {
            response.getWriter().write(message);
        }
    }

    /** The parameters as "name=value1,value2; name2=value". */
    public static String dumpRequestParameters(Map<String, String[]> parameters) {
        StringBuilder sb = new StringBuilder();
        if (parameters == null) {
            return "";
        }
        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(entry.getKey()).append('=');
            String[] values = entry.getValue();
            if (values != null) {
                sb.append(String.join(",", values));
            }
        }
        return sb.toString();
    }
}
