package com.nortetix.supercontainer.web;

import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.model.Configuration;
import com.nortetix.supercontainer.model.SCResource;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decides whether ActionFilter may carry out a request that changes files.
 */
public class ActionAuthenticator {
    private static final Logger log = Logger.getLogger(ActionAuthenticator.class.getName());

    private ActionAuthenticator() {
    }

    /**
     * A request that changes files (POST or PUT, or a delete, copyto or moveto parameter) on a
     * resource whose configuration sets <code>com.nortetix.supercontainer.allow-post=false</code>
     * is answered with 403.
     *
     * @return true when the request may go on; false when the 403 has been sent
     */
    public static boolean authorize(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException {
        String method = request.getMethod();
        boolean changesFiles = "POST".equals(method) || "PUT".equals(method)
                || request.getParameter("delete") != null
                || request.getParameter("copyto") != null
                || request.getParameter("moveto") != null;
        if (!changesFiles) {
            return true;
        }
        SCResource resource;
        JSPModel model = (JSPModel) request.getAttribute(JSPModel.class.getName());
        if (model != null) {
            resource = model.getResource();
        } else {
            resource = new SCResource(new Configuration(context), request);
        }
        ResourceConfig config = resource.getResourceConfig();
        if ("false".equals(config.getProperty(JSPModel.ALLOW_POST))) {
            log.log(Level.INFO, "Refused " + method + " to " + resource.getResourceId() + ": changes are not allowed there");
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Changes to files are not allowed at this location");
            return false;
        }
        return true;
    }
}
