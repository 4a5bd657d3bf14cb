/*
 * A filter that gates the file-serving servlet paths. It requires an earlier filter to have marked
 * the request, adds CORS and version headers, authenticates once per session through a JSPModel,
 * and exposes the model to later components. It then describes the requested resource in
 * X-SuperContainer-* headers, or marks the response uncacheable when there is no file, and copies
 * "x-" metadata entries as headers. init prepares the shared servlet context and resource
 * configuration cache. Every request that is not stopped by authentication continues down the
 * chain.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.supercontainer.config.ResourceConfigCache;
import com.nortetix.supercontainer.model.Configuration;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.internet.MimeUtility;

/**
 * For requests to the file-serving paths, this stores a new JSPModel object as a request variable.
 */
public class JSPModelFilter implements Filter {

    /**
     * Set in init and cleared in destroy. It is shared by all requests and passed into each
     * JSPModel.
     */
    private ServletContext context;
    private static final Logger log = 
            Logger.getLogger(JSPModelFilter.class.getName());
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        context = filterConfig.getServletContext();
        context.setAttribute("urlTokenList", new ArrayList<String>());
        System.setProperty("java.awt.headless", "true");
        // Any failure here, including Errors, is swallowed, so the filter still starts even if the
        // configuration cache cannot be set up.
        try {
            ResourceConfigCache.init(new Configuration(context));
        } catch (Throwable t) {
            // ignore
        }
    }

    @Override
    public void destroy() {
        context = null;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp,
            FilterChain chain) throws ServletException, IOException {
        // RegistrationFilter must run before this filter in the chain and leave an attribute under
        // its class name; otherwise every request fails here.
        if (req.getAttribute(RegistrationFilter.class.getName()) == null) {
            throw new ServletException("Registration Filter"
                    + " has been disabled!");
        }
        HttpServletRequest httpRequest = (HttpServletRequest) req;
        HttpServletResponse httpResponse = (HttpServletResponse) resp;

        // From major version 3 on, any origin is allowed, and the requested headers and method are
        // echoed back unchanged.
        if (DeploymentInfo.getApplicationInstance().getMajorVersion() >= 3) {
            httpResponse.setHeader("Access-Control-Allow-Origin", "*");
            httpResponse.setHeader("Access-Control-Allow-Headers",
                    httpRequest.getHeader("Access-Control-Request-Headers"));
            httpResponse.setHeader("Access-Control-Allow-Methods",
                    httpRequest.getHeader("Access-Control-Request-Method"));
        }
        httpResponse.addHeader("X-SuperContainer-Version",
                Configuration.VERSION_STRING);
        String servletPath = httpRequest.getServletPath();
        // Only a null or empty servlet path and the five listed paths get a model and
        // authentication; every other path just gets the headers above and goes on down the chain.
        if (servletPath == null || servletPath.isEmpty() 
                    || "/Poll".equals(servletPath)
                    || "/Files".equals(servletPath)
                    || "/RawData".equals(servletPath)
                    || "/SingleFile".equals(servletPath)
                    || "/List".equals(servletPath)) {
                
            JSPModel model = new JSPModel(context, httpRequest, httpResponse);
             // The identity comparison works because only the Boolean.TRUE constant is stored
             // below. getSession() creates a session if none exists, so anonymous callers also get
             // one.
             if (httpRequest.getSession().getAttribute("authenticated") 
                    != Boolean.TRUE) {

                AuthenticationTier tierOfAuthentication
                        = model.authenticateRequest(httpRequest, httpResponse);
                // AUTHENTICATED is remembered for the session. NOAUTH ends the request without
                // calling the chain. Any other tier is let through for this request only, so it is
                // checked again next time.
                if (tierOfAuthentication.equals(AuthenticationTier.AUTHENTICATED)) {
                    httpRequest.getSession().setAttribute("authenticated", Boolean.TRUE);
                } else if (tierOfAuthentication.equals(AuthenticationTier.NOAUTH)) {
                    return;
                }
            }
            httpRequest.setAttribute(JSPModel.class.getName(), model);

            Map<String, String> scHeaders = new HashMap<>(8);
            if (model.getResource().getResourceFile() != null) {
                // The US locale and GMT zone give the English day and month names and zone that
                // HTTP date headers use, whatever the server's default locale.
                DateFormat httpHeaderFormat = new SimpleDateFormat(
                    "E, dd MMM yyyy HH:mm:ss z", Locale.US);
                httpHeaderFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                scHeaders.put("Last-Modified", httpHeaderFormat.format(new Date(
                        model.getResource().getResourceFile().lastModified())));
                String filename = model.getResource().getResourceFile()
                        .getName();
                // MimeUtility leaves a plain ASCII name as is and wraps non-ASCII names in an
                // encoded word, so the value stays ASCII.
                scHeaders.put("X-SuperContainer-Filename",
                        MimeUtility.encodeText(filename));
                try {
                    byte[] bytes = filename.getBytes(StandardCharsets.UTF_8);
                    // For example, the name "a.txt" becomes "YS50eHQ=".
                    scHeaders.put("X-SuperContainer-Filename-Base64",
                            Base64.getEncoder().encodeToString(bytes)
                                    .replaceAll("\\s", ""));
                } catch (Throwable t) {
                    Logger.getAnonymousLogger().log(Level.WARNING,
                        "Could not add X-SuperContainer-Filename-Base64 header",
                        t);
                }
                scHeaders.put("X-SuperContainer-Filesize",
                        String.valueOf(model.getResource()
                                .getResourceFile().length()));
                String iconUrl = model.getIconUrl();
                if (iconUrl != null) {
                    scHeaders.put("X-SuperContainer-IconURL", iconUrl);
                }
                scHeaders.put("X-SuperContainer-Preview",
                        Boolean.toString(model.hasPreview()));
                // MD5, dimension and page count are opt-in, and each needs its parameter to be
                // exactly "true". Dimension and page count also need a preview, e.g. a 640 by 480
                // image gives "640x480".
                if ("true".equals(req.getParameter("md5"))) {
                    scHeaders.put("X-SuperContainer-MD5",
                            model.getResource().getMD5());
                }
                if ("true".equals(req.getParameter("dimension"))
                        && model.hasPreview()) {
                    Dimension dimensions = model.getResource().getDimensions();
                    if (dimensions != null) {
                        scHeaders.put("X-SuperContainer-dimension",
                                dimensions.width + "x" + dimensions.height);
                    }
                }
                if ("true".equals(req.getParameter("pagecount"))
                        && model.hasPreview()) {
                    Integer pageCount = model.getResource().getPageCount(
                            context, httpRequest, httpResponse);
                    if (pageCount != null) {
                        scHeaders.put("X-SuperContainer-pagecount",
                                "" + pageCount);
                    }
                }

            } else {
                // Without a resource file the response is made uncacheable; Expires 0 is the
                // epoch, so it is already expired.
                httpResponse.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
                httpResponse.setHeader("Pragma", "no-cache");
                httpResponse.setDateHeader("Expires", 0);
            }
            // Upload is reported as allowed unless the resource's ALLOW_POST setting is exactly
            // "false"; a missing setting yields "true".
            if ("false".equals(model.getResource().getResourceConfig()
                    .getProperty(JSPModel.ALLOW_POST))) {
                scHeaders.put("X-SuperContainer-toUpload", "false");
            } else {
                scHeaders.put("X-SuperContainer-toUpload", "true");
            }

            if (req.getParameter("frameOptions") != null) {
                httpResponse.setHeader("X-Frame-Options", req.getParameter("frameOptions"));
            }
            // addHeader appends rather than replaces, and HashMap order is unspecified, so these
            // headers can appear in any order.
            for (String key : scHeaders.keySet()) {
                httpResponse.addHeader(key, scHeaders.get(key));
            }

            Properties metadata = model.getResource().getMetadata();
            // Metadata keys are cast to String. The "x-" prefix check is case-sensitive, so a key
            // starting with "X-" is not copied.
            for (Object o : metadata.keySet()) {
                String eachKey = (String) o;
                if (eachKey != null && eachKey.startsWith("x-")) {
                    String eachValue = metadata.getProperty(eachKey);
                    httpResponse.addHeader(eachKey, eachValue);
                }
            }
        }
        // Reached by every request except one that authentication answered with NOAUTH.
        chain.doFilter(req, resp);
    }
}
