/*
 * A servlet that answers WebDAV-style requests. service() sends PROPFIND to a private handler and
 * every other method to the standard HttpServlet dispatch. OPTIONS advertises DAV class 1 and a
 * fixed method list. The PROPFIND, GET and POST handlers only print the request to standard output
 * and write no content. The remaining overrides just delegate to the base class.
 */
package com.nortetix.supercontainer.web;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class Edit extends HttpServlet {
    private static final Logger log = Logger.getLogger(Edit.class.getName());
    


    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        super.doPut(req, resp);
    }


    @Override
    protected long getLastModified(HttpServletRequest req) {
        return super.getLastModified(req);
    }


    /**
     * PROPFIND is not a standard HttpServlet method, so the base dispatcher would answer it as not
     * implemented; intercepting it here is what makes doPropFind reachable.
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String method = req.getMethod();
        if ("PROPFIND".equals(method)) {
            doPropFind(req, resp);

        } else
            super.service(req, resp);
    }

    /**
     * Reads the whole request body as a string, decoded with the platform default charset, and
     * prints it. No status or body is set, so the container's default response goes back. An
     * IOException is rethrown unchecked because this method declares no checked exceptions.
     */
    private void doPropFind(HttpServletRequest req, HttpServletResponse resp) {
        System.out.println("doPropFind: " + req);

        try {
            String requestBody = IOUtils.toString(req.getInputStream());
            System.out.println(requestBody);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * The base implementation casts to the HTTP types and calls the protected service above, so
     * PROPFIND routing applies to every request.
     */
    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        super.service(req, res);
    }

    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        super.doHead(req, resp);
    }

    @Override
    protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        super.doTrace(req, resp);
    }

    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Not calling super means the Allow header is exactly this fixed list, not one computed
        // from the overridden methods.
        log.info("DAV doOptions for path " + req.getAttribute("decodedPath"));
        resp.setHeader("DAV", "1");
        resp.setHeader("Allow", "GET, PUT, POST, OPTIONS, PROPFIND, PROPPATCH, MOVE, COPY, DELETE");
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        super.doDelete(req, resp);
    }

    /**
     * GET and POST only log to standard output and leave the response empty.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        System.out.println("doPost: " + req);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        System.out.println("doGet: " + req);
    }
}
