package com.nortetix.supercontainer.web;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.servlet.UserAgent;
import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.model.Configuration;
import com.nortetix.supercontainer.model.ImageResizer;
import com.nortetix.supercontainer.model.MetadataCache;
import com.nortetix.supercontainer.model.SCResource;
import com.nortetix.supercontainer.model.ThumbnailParameters;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * What the pages and RawData need to know about the resource of one request: the resource, its
 * URLs, the request's display parameters and the authentication check. JSPModelFilter stores one
 * as the request attribute named after this class.
 */
public class JSPModel {
    private static final Logger log = Logger.getLogger(JSPModel.class.getName());

    static final String ALLOW_POST = "com.nortetix.supercontainer.allow-post";

    /** Keys of applet.properties that supercontainer.js shows, handed over in {@link #scJson}. */
    private static final String[] SCRIPT_STRINGS = {"js.uploadFailed", "js.uploadNotAllowed", "js.oneFileOnly"};

    private final ServletContext context;
    private final HttpServletRequest request;
    private final Configuration config;
    private final String decodedPath;
    private final SCResource resource;

    /**
     * The model of the request's own resource. Sets the <code>decodedPath</code> request attribute
     * (the decoded path info, "" when there is none) that SCResource, ActionFilter, List and Edit read.
     */
    public JSPModel(ServletContext context, HttpServletRequest request, HttpServletResponse response) {
        this.context = context;
        this.request = request;
        String pathInfo = request.getPathInfo();
        this.decodedPath = pathInfo == null ? "" : pathInfo;
        request.setAttribute("decodedPath", decodedPath);
        this.config = new Configuration(context);
        this.resource = new SCResource(config, request);
    }

    /**
     * The model of the resource at the given path (relative to the files root), with the display
     * parameters of the request. Used by List for each resource below the listed folder.
     */
    public JSPModel(ServletContext context, HttpServletRequest request, HttpServletResponse response, String path) {
        this.context = context;
        this.request = request;
        this.decodedPath = path == null ? "" : path;
        this.config = new Configuration(context);
        this.resource = new SCResource(config.getFilesRoot(), decodedPath);
    }

    public SCResource getResource() {
        return resource;
    }

    public Configuration getConfig() {
        return config;
    }

    // ------------------------------------------------------------------ authentication

    /**
     * Checks the request's right to this resource. UNRESTRICTED when no user name and password are
     * configured, or when the <code>urlToken</code> parameter names an unexpired token covering this
     * path; AUTHENTICATED when Basic credentials or <code>username</code>/<code>password</code>
     * parameters are valid; otherwise a 401 Basic challenge is sent and NOAUTH returned.
     */
    public AuthenticationTier authenticateRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (!Configuration.isAuthRequired()) {
            return AuthenticationTier.UNRESTRICTED;
        }

        String token = request.getParameter("urlToken");
        if (token != null) {
            Object tokens = context.getAttribute("urlTokenList");
            if (tokens instanceof java.util.List) {
                // URLTokenServlet changes the list while holding its lock
                synchronized (tokens) {
                    for (Object each : (java.util.List<?>) tokens) {
                        if (each instanceof URLToken) {
                            URLToken urlToken = (URLToken) each;
                            if (urlToken.matchesToken(token) && !urlToken.isExpired() && urlToken.matchesPath(decodedPath)) {
                                return AuthenticationTier.UNRESTRICTED;
                            }
                        }
                    }
                }
            }
            log.log(Level.INFO, "URL token does not open " + decodedPath);
        }

        String authHeader = request.getHeader("Authorization");
        if (authHeader != null && authHeader.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String credentials = new String(Base64.getDecoder().decode(authHeader.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = credentials.indexOf(':');
                if (colon > 0 && config.isValidAuth(credentials.substring(0, colon), credentials.substring(colon + 1))) {
                    return AuthenticationTier.AUTHENTICATED;
                }
            } catch (IllegalArgumentException e) {
                log.log(Level.FINE, "Malformed Basic Authorization header", e);
            }
        }

        String username = request.getParameter("username");
        String password = request.getParameter("password");
        if (username != null && password != null && config.isValidAuth(username, password)) {
            return AuthenticationTier.AUTHENTICATED;
        }

        ServletUtil.sendCredentialsRequest(response, "SuperContainer", "A valid user name and password are required to access this file.");
        return AuthenticationTier.NOAUTH;
    }

    // ------------------------------------------------------------------ the resource

    private File existingResourceFile() {
        File file = resource.getResourceFile();
        return (file != null && file.exists()) ? file : null;
    }

    private String extension() {
        File file = resource.getResourceFile();
        if (file == null) {
            return null;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    /** True when the resource file exists and ImageIO can read files of its extension. */
    public boolean hasPreview() {
        if (existingResourceFile() == null) {
            return false;
        }
        String ext = extension();
        return ext != null && !ext.isEmpty() && ImageIO.getImageReadersBySuffix(ext).hasNext();
    }

    private ResourceConfig resourceConfig() {
        return resource.getResourceConfig();
    }

    /** False when the resource configuration sets <code>com.nortetix.supercontainer.allow-post=false</code>. */
    public boolean isUploadAllowed() {
        ResourceConfig resourceConfig = resourceConfig();
        return !"false".equals(resourceConfig.getProperty(ALLOW_POST));
    }

    public boolean canUpload() {
        return isUploadAllowed();
    }

    public boolean isNoUploadSet() {
        return request.getParameter("noUpload") != null;
    }

    /** True when the page shows the uncropped image with Jcrop to choose the crop. */
    public boolean isCrop() {
        return "true".equals(request.getParameter("crop.enabled"));
    }

    /**
     * The stored crop as fractions [x, y, width, height] of the image, or null when there is none
     * or it cannot be read.
     */
    private double[] storedCropBounds() {
        String bounds;
        try {
            bounds = MetadataCache.sharedInstance().getResourceProperty(resource, "crop.bounds");
        } catch (Exception e) {
            log.log(Level.WARNING, "Could not read the crop bounds of " + resource.getResourceId(), e);
            return null;
        }
        return bounds == null ? null : ImageResizer.parseCropBounds(bounds);
    }

    /**
     * The Jcrop options as a JavaScript object literal. The stored selection is given back in
     * pixels of the displayed image, through the <code>img</code> variable of the page's bodyLoaded.
     */
    public String getCropParameters() {
        StringBuilder js = new StringBuilder("{onSelect: onCropSelect, onRelease: onCropRelease");
        double[] b = storedCropBounds();
        if (b != null) {
            js.append(", setSelect: [")
                    .append(b[0]).append("*img.width, ")
                    .append(b[1]).append("*img.height, ")
                    .append(b[0] + b[2]).append("*img.width, ")
                    .append(b[1] + b[3]).append("*img.height]");
        }
        js.append("}");
        return js.toString();
    }

    // ------------------------------------------------------------------ URLs

    /** A URL for a file of this web application: the context path, "/" and the name. */
    public String urlForResource(String name) {
        String path = name == null ? "" : name;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return request.getContextPath() + "/" + path;
    }

    private static String encodePathSegment(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String encodePath(String path) {
        StringBuilder result = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (result.length() > 0) {
                result.append('/');
            }
            result.append(encodePathSegment(segment));
        }
        return result.toString();
    }

    /** The RawData URL of this resource, e.g. /SuperContainer/RawData/photos/12 */
    public String getRawDataUrl() {
        return request.getContextPath() + "/RawData/" + encodePath(resource.getResourceId());
    }

    /**
     * The query string for a scaled image: the request's width, height, resolution, page and
     * crop.enabled parameters and <code>t=</code> the file's modification time, so the URL changes
     * with the file.
     */
    private String thumbQuery() {
        StringBuilder query = new StringBuilder("?");
        for (String name : new String[]{"width", "height", "resolution", "page", "crop.enabled"}) {
            String value = request.getParameter(name);
            if (value != null) {
                query.append(encodePathSegment(name)).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append('&');
            }
        }
        File file = resource.getResourceFile();
        query.append("t=").append(file == null ? 0 : file.lastModified());
        return query.toString();
    }

    public String getVariableThumbUrl() {
        return getRawDataUrl() + thumbQuery();
    }

    /** Like {@link #getVariableThumbUrl()}, with the file name after the resource path. */
    public String getVariableThumbUrlWithFilename() {
        File file = resource.getResourceFile();
        String url = getRawDataUrl();
        if (file != null) {
            url += (url.endsWith("/") ? "" : "/") + encodePathSegment(file.getName());
        }
        return url + thumbQuery();
    }

    /** Null when the file has a preview (or there is no file); else the placeholder file icon. */
    public String getIconUrl() {
        if (hasPreview() || resource.getResourceFile() == null) {
            return null;
        }
        return urlForResource("images/icons/file.png");
    }

    // ------------------------------------------------------------------ page content

    /** The page title, HTML-escaped: the file name, else the resource id. */
    public String getTitle() {
        File file = resource.getResourceFile();
        if (file != null) {
            return escapeHtml(file.getName());
        }
        String id = resource.getResourceId();
        return escapeHtml(id == null || id.isEmpty() ? "SuperContainer" : "SuperContainer - " + id);
    }

    public String getCssClassForBody(String customClass) {
        StringBuilder css = new StringBuilder(customClass == null ? "" : customClass);
        css.append(resource.getResourceFile() != null ? " hasfile" : " nofile");
        if (isListView()) {
            css.append(" listview");
        }
        return css.toString().trim();
    }

    public String cssClassForWrapperDiv() {
        if (resource.getResourceFile() == null) {
            return "empty";
        }
        return hasPreview() ? "preview" : "icon";
    }

    /** The class of the icon span: "file" and the file's extension, e.g. "file pdf". */
    public String getCssClassForResourceName() {
        String ext = extension();
        if (ext == null || ext.isEmpty()) {
            return "file";
        }
        return "file " + encode(ext);
    }

    /**
     * The size the image is displayed at: the stored crop applied unless cropping is on, fitted
     * within the width and height parameters. Null when the size is unknown.
     */
    public Dimension getDisplayDimension() {
        if (!hasPreview()) {
            return null;
        }
        Dimension size = resource.getDimensions();
        if (size == null) {
            return null;
        }
        double[] crop = isCrop() ? null : storedCropBounds();
        if (crop != null && crop[2] > 0 && crop[3] > 0) {
            size = new Dimension(Math.max(1, (int) Math.round(size.width * Math.min(crop[2], 1))),
                    Math.max(1, (int) Math.round(size.height * Math.min(crop[3], 1))));
        }
        return ImageResizer.fitWithin(size, getWidthParam(), getHeightParam());
    }

    public Integer getWidthParam() {
        return ThumbnailParameters.integerParameter(request, "width");
    }

    public Integer getHeightParam() {
        return ThumbnailParameters.integerParameter(request, "height");
    }

    private String resourceConfigProperty(String name) {
        ResourceConfig resourceConfig = resourceConfig();
        String value = resourceConfig.getProperty(name);
        return value == null ? "" : value;
    }

    /** The <code>htmlHeaderContent</code> of the resource configuration, written into the page head. */
    public String getHtmlHeaderContent() {
        return resourceConfigProperty("htmlHeaderContent");
    }

    /** The <code>htmlImageAttributes</code> of the resource configuration, added to the preview img tag. */
    public String getHtmlImageAttributes() {
        String attributes = resourceConfigProperty("htmlImageAttributes");
        if (!attributes.isEmpty() && !attributes.startsWith(" ")) {
            attributes = " " + attributes;
        }
        return attributes;
    }

    /**
     * Hidden inputs carrying the request's parameters along with a form, except delete, didUpload,
     * upload and the crop.* parameters.
     */
    public String hiddenInputsForRequestParams() {
        StringBuilder html = new StringBuilder();
        for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements(); ) {
            String name = names.nextElement();
            if ("delete".equals(name) || "didUpload".equals(name) || "upload".equals(name) || name.startsWith("crop.")) {
                continue;
            }
            for (String value : request.getParameterValues(name)) {
                html.append("<input type=\"hidden\" name=\"").append(encode(name))
                        .append("\" value=\"").append(encode(value)).append("\"/>");
            }
        }
        return html.toString();
    }

    public boolean isListView() {
        return "true".equals(request.getParameter("listview"));
    }

    public boolean isNoLink() {
        return request.getParameter("nolink") != null;
    }

    public static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                case '\'': result.append("&#39;"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }

    /** Escapes text for a single-quoted JavaScript string in a script element. */
    public static String escapeJavaScript(String text) {
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c");
    }

    /** HTML-escapes text for an attribute value. */
    public String encode(String text) {
        return escapeHtml(text);
    }

    public UserAgent getUserAgent() {
        String header = request.getHeader("User-Agent");
        return new UserAgent(header == null ? "" : header);
    }

    /**
     * A JSON object for the page scripts (supercontainer.js): the resource id, whether it has a
     * file, whether uploads are allowed, the context path and the strings the scripts show.
     */
    public String scJson(ResourceBundle bundle) {
        JsonObject json = new JsonObject();
        json.addProperty("resourceId", resource.getResourceId());
        json.addProperty("hasFile", existingResourceFile() != null);
        json.addProperty("uploadAllowed", canUpload() && !isNoUploadSet());
        json.addProperty("contextPath", request.getContextPath());
        JsonObject strings = new JsonObject();
        for (String key : SCRIPT_STRINGS) {
            if (bundle.containsKey(key)) {
                strings.addProperty(key.substring("js.".length()), bundle.getString(key));
            }
        }
        json.add("strings", strings);
        // Gson escapes <, >, & and quotes by default, so the JSON is safe inside a script element
        return new Gson().toJson(json);
    }

    @Override
    public String toString() {
        return "JSPModel[" + resource.getResourceId() + "]";
    }
}
