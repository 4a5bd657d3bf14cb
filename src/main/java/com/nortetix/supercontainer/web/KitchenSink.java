/*
 * Builds the HTML page for a single resource in doGet, and in doPost stores or clears a crop
 * rectangle for that resource. Both handlers read a JSPModel that must already be stored as a
 * request attribute under the class's name, and take the resource, URLs and user-agent data from
 * it. doGet first runs the download hooks' prePage step, then streams markup in document order
 * through one buffered writer. The page's inline script posts crop selections back to the same
 * URL, where doPost handles them. When a preview exists but the query has neither width nor
 * height, the body is only a script that reloads the page with the window size added.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.servlet.UserAgent;
import com.nortetix.shared.StringUtils;
import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.extensions.AbortException;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;
import com.nortetix.supercontainer.model.Configuration;
import com.nortetix.supercontainer.model.MetadataCache;
import com.nortetix.supercontainer.model.PollingLoadBalancer;
import com.nortetix.supercontainer.model.RegistrationModel;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Renders the file view page for a resource: preview or icon, file info, delete and upload forms.
 * A POST stores or clears the crop selection for the resource.
 */
public class KitchenSink extends HttpServlet {

    /**
     * Used only by doPost, to record each new crop rectangle.
     */
    private static final Logger log = Logger.getLogger(KitchenSink.class.getName());

    /**
     * Accepts a hex color of 3 to 8 digits, a bare word such as navy, or an rgb/rgba/hsl/hsla call
     * holding only digits, whitespace, dots, commas and percent signs; since matches() needs the
     * whole value to fit, a value like "red;}body{" is rejected and no style rule is written for
     * it.
     */
    private static final Pattern CSS_COLOR = Pattern.compile("#[0-9a-fA-F]{3,8}|[a-zA-Z]+|(rgb|rgba|hsl|hsla)\\([\\d\\s.,%]+\\)");

    /**
     * Boolean.valueOf yields false for a missing "embedded" context parameter or any text other
     * than a case-insensitive "true"; the result is handed to a static setter on Configuration, so
     * it is not held by this servlet instance.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        String embedEnabled = config.getServletContext().getInitParameter("embedded");

        Configuration.setStandalone(Boolean.valueOf(embedEnabled));
    }

    /**
     * Empty override: a PUT gets an empty response instead of the method-not-allowed error of the
     * default HttpServlet handler.
     */
    @Override
    protected void doPut(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
    }

    /**
     * Writes nothing to the response; without the JSPModel attribute model is null and the first
     * getResource call throws.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSPModel model = (JSPModel) request.getAttribute(JSPModel.class.getName());

        // crop. save from a post.
        String cropBounds = request.getParameter("crop.bounds");
        // Sent as crop.release=true by the page's onCropRelease script, while crop.bounds comes
        // from onCropSelect.
        String cropRelease = request.getParameter("crop.release");
        // New bounds are saved only when non-empty and different from the stored value, so posting
        // the same selection again leaves the file untouched; when a request carries both
        // parameters, a new bound wins and the release is ignored.
        if (!StringUtils.isEmpty(cropBounds) &&
                !cropBounds.equals(MetadataCache.sharedInstance().getResourceProperty(model.getResource(), "crop.bounds"))) {
            // The message is built with string concatenation, so it also records the model's
            // toString output.
            log.log(Level.INFO, "Setting crop rect for " + model + " to " + cropBounds);
            MetadataCache.sharedInstance().setResourceProperty(model.getResource(), "crop.bounds", cropBounds);
            // Touching the modification time changes the lastModified value that doGet writes into
            // the upload date row and the schedulePoll call.
            model.getResource().getResourceFile().setLastModified(System.currentTimeMillis());
        } else if ("true".equals(cropRelease)) {
            // Passing null clears the stored bounds; the release only counts for the exact string
            // "true", and the file time is touched here too.
            MetadataCache.sharedInstance().setResourceProperty(model.getResource(), "crop.bounds", null);
            model.getResource().getResourceFile().setLastModified(System.currentTimeMillis());
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Each is null when the parameter is missing or not an integer after trimming: "640 "
        // gives 640, "640px" gives null.
        final Integer width = integerParam(request, "width");
        final Integer height = integerParam(request, "height");
        // Used only to build the direct download link further down, and only when a password is
        // present.
        final String username = request.getParameter("username");
        final String password = request.getParameter("password");
        Locale locale = request.getLocale();
        // The bundle for the client's locale supplies the SC JSON strings, the info table labels
        // and the button texts.
        ResourceBundle bundle = ResourceBundle.getBundle("com.nortetix.supercontainer.applet", locale);
        request.setCharacterEncoding("UTF-8");
        response.setContentType("text/html; charset=\"UTF-8\"");
        JSPModel model = (JSPModel) request.getAttribute(JSPModel.class.getName());
        // The hooks come from the resource's own configuration.
        ExtensionInvoker extensionInvoker = new ExtensionInvoker(model.getResource().getResourceConfig().getDownloadHooks());
        try {
            // A hook can stop the page by throwing AbortException; processAbortException then
            // writes the response and nothing else is sent.
            extensionInvoker.prePage(model.getResource(), request, getServletContext(), response);
        } catch (AbortException e) {
            extensionInvoker.processAbortException(e, response);
            return;
        }

        // All later output is held in this buffer and reaches the client when close() flushes it
        // at the end.
        Writer out = new BufferedWriter(response.getWriter());

        out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
        out.write("<html>\n");
        out.write("<head>");
        // These three meta tags ask the browser not to cache the page.
        out.write("<META HTTP-EQUIV=\"cache-control\" CONTENT=\"no-cache\">\n" +
                "<META HTTP-EQUIV=\"pragma\" CONTENT=\"no-cache\">\n" +
                "<META HTTP-EQUIV=\"expires\" CONTENT=\"-1\">\n"
        );

        out.write("<META http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n");

        // Put the SC JSON into the page so page scripts can use it.
        out.write("<script type=\"text/javascript\">" +
                "SC = " + model.scJson(bundle) + ";" +
                "\n</script>\n");

        // jQuery is included before supercontainer.js
        out.write("<script type=\"text/javascript\" src=\"" + model.urlForResource("jquery.min.js") + "\"></script>\n");

        // The same flag adds the Jcrop script here, the crop functions inside bodyLoaded and the
        // Jcrop stylesheet below.
        boolean crop = model.isCrop();
        if (crop) {
            out.write("<script type=\"text/javascript\" src=\"" + model.urlForResource("jcrop/js/jquery.Jcrop.min.js") + "\"></script>\n");
        }

        // The main script is included after jQuery and, when cropping, after the Jcrop plugin.
        out.write("<script type=\"text/javascript\" src=\"" + model.urlForResource("supercontainer.js") + "\"></script>\n");


        // For each setting the camelCase property name is tried before the lowercase one.
        ResourceConfig config = Configuration.getResourceConfig(model.getResource());

        // A configured onUpload takes precedence, and then the request value is never consulted.
        String onUpload = config.getProperty("onUpload");
        if (onUpload == null) {
            onUpload = config.getProperty("onupload");
        }
        if (onUpload == null) {
            onUpload = request.getParameter("onUpload");
            // From the request only the call of a named function, e.g. parent.uploadDone(), is
            // taken: other script in a link would run in the page of whoever opens it.
            if (onUpload != null && !onUpload.matches("[\\w$.]+\\(\\)")) {
                // A value such as top.done() is kept, while x();y() or done(1) fail the pattern
                // and leave onUpload null, so no call is written.
                onUpload = null;
            }
        }

        // onLoad is taken only from the configuration, never from the request; an empty value is
        // treated as absent below.
        String onLoad = config.getProperty("onLoad");
        if (onLoad == null) {
            onLoad = config.getProperty("onload");
        }

        // The bodyLoaded function is assembled as a string and run by the body's onload attribute
        // written further down.
        out.write("<script type=\"text/javascript\">\n" +
                "function bodyLoaded() {\n" +
                "l();\n" +
                "var h = actualWindowHeight();\n" +
                "//if (h>0) { document.body.style.height=h + 'px'; }\n" +
                "//alert('body loaded, h=' + h);\n" +
                "// enforces max-width on windows IE\n" +
                "var img = document.getElementById('preview');\n");
        // Since width is an Integer, only a number reaches the script; width=640 gives "if (img !=
        // null && img.width>640) { img.width=640; }".
        if (width != null) {
            out.write("if (img != null && img.width>" + width + ") { img.width=" + width + "; }\n");
        }
        // Same limit for the height, written only when the height parameter parsed.
        if (height != null) {
            out.write("if (img != null && img.height>" + height + ") { img.height=" + height + "; }\n");
        }

        // onUpload only runs right after an upload
        if (onUpload != null && "1".equals(request.getParameter("didUpload"))) {
            // Needs didUpload to be exactly "1"; the call is placed inside bodyLoaded, so it runs
            // once the page has loaded.
            out.write("\n" + onUpload + ";\n");
        }
        // The configured script runs on every load, after any onUpload call.
        if (onLoad != null && onLoad.length() != 0) {
            out.write("\n" + onLoad + ";\n");
        }

        if (crop) {
            // Joins the raw parameters, so a missing one appears as null: width 640 without height
            // gives "640,null", posted back as crop.viewSize.
            String viewSize = width + "," + height;
            // The crop options are taken from the model as they are and passed to the Jcrop plugin
            // on the preview image.
            out.write("var cropOptions = " + model.getCropParameters() + ";\n");
            out.write("$('#preview').Jcrop(cropOptions);\n");
            // onCropSelect turns the selection into fractions of the displayed image: on an
            // 800x600 image, a selection from (200,150) to (600,450) posts
            // crop.bounds=[0.25,0.25,0.5,0.5], the string doPost stores. onCropRelease posts
            // nothing when the options fix an aspect ratio.
            out.write("function onCropSelect(evt) {\n" +
                    "var img = document.getElementById('preview');\n" +
                    "var imgWidth=img.width;\n" +
                    "var imgHeight=img.height;\n" +
                    "$.post('?', 'crop.viewSize=" + viewSize + "&crop.bounds=[' + (evt.x/imgWidth) + ',' + (evt.y/imgHeight) + ',' + (evt.x2-evt.x)/imgWidth + ',' + (evt.y2-evt.y)/imgHeight + ']').fail(function() {alert('Could not update selection on server');}).done();\n" +
                    "}\n" +
                    "function onCropRelease() {\n" +
                    "if (cropOptions.aspectRatio) return; // do not allow clearing selection. \n" +
                    "$.post('?', 'crop.release=true').fail(function(){alert('Could not release selection on server, try again later.');});\n" +
                    "}");
        }
        // Everything written since the function header, crop functions included, lies inside
        // bodyLoaded.
        out.write("}\n"); // end of bodyLoaded function
        out.write("</script>\n");

        out.write("<title>" + model.getTitle() + "</title>\n");
        out.write("\t<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        out.write(model.urlForResource("supercontainer.css"));
        out.write("\" media=\"all\" />\n");
        out.write("\t<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        // custom.css follows the main stylesheet, so its rules override equally specific ones
        // there.
        out.write(model.urlForResource("custom.css"));
        out.write("\" media=\"all\" />\n");
        if (crop) {
            out.write("\t<link rel=\"stylesheet\" type=\"text/css\" href=\"");
            out.write(model.urlForResource("jcrop/css/jquery.Jcrop.min.css"));
            out.write("\" media=\"all\" />\n");
        }
        out.write("<link rel=\"icon\" type=\"image/png\" href=\"" + model.urlForResource("favicon.png") + "\" />");
        // The body color is written only when the whole value passes CSS_COLOR; otherwise the
        // style block is left without it.
        String bgColor = request.getParameter("background-color");
        out.write("\t<style type=\"text/css\">");
        if (bgColor != null && CSS_COLOR.matcher(bgColor).matches()) {
            out.write("body{background-color:" + bgColor + ";}");
        }
        // The preview's background is set here, as its style attribute holds the size limits.
        String backgroundColor = request.getParameter("thumbnail-background-color");
        // Checked with the same pattern as the body color.
        if (backgroundColor != null && CSS_COLOR.matcher(backgroundColor).matches()) {
            out.write("#preview{background-color:" + backgroundColor + ";}");
        }

        // add the style for listview,
        // so it is the correct size.
        if (model.isListView()) {
            // In list view the download link and title area take their size from the model's width
            // and height values.
            out.write("body.listview a#download {width:" + model.getWidthParam() + "px;}");
            out.write("body.listview div#title { height:" + model.getHeightParam() + "px; min-height:" + model.getHeightParam() + "px;}");
        }
        out.write("</style>\n");


        // Extra header markup from the model goes in just before the head closes.
        out.write(model.getHtmlHeaderContent());


        out.write("</head>\n");
        out.write("<body class=\"");
        // The body class comes from the model, and the onload attribute starts bodyLoaded.
        out.write(model.getCssClassForBody("Custom"));
        out.write("\" onload=\"bodyLoaded();\">\n");


        // hidden license level: 2 Enterprise, 1 Standard, 0 other
        out.write("<div id=\"l1\" style=\"display: none;\">");
        // A registration text containing both words counts as Enterprise, because that check comes
        // first.
        RegistrationModel regModel = new RegistrationModel(getServletConfig(), request);
        if (regModel.getRegistrationInfo().contains("Enterprise")) {
            out.write("2");
        } else if (regModel.getRegistrationInfo().contains("Standard")) {
            out.write("1");
        } else {
            out.write("0");
        }
        out.write("</div>\n");

        // The value is 1 for macOS or iOS clients whose browser version number is null, -1 for
        // Windows NT, and 0 for all others.
        out.write("<div id=\"l2\" style=\"display: none;\">");
        if ((model.getUserAgent().getOperatingSystemFamily() == UserAgent.OperatingSystemFamily.OSX || model.getUserAgent().getOperatingSystemFamily() == UserAgent.OperatingSystemFamily.iOS) && null == model.getUserAgent().getBrowserVersionNumber()) {
            out.write("1");
        } else {
            if (model.getUserAgent().getOperatingSystemFamily() == UserAgent.OperatingSystemFamily.WindowsNT) {
                out.write("-1");
            } else {
                out.write("0");
            }
        }
        out.write("</div>\n");
        // Written hidden; nothing in this method makes it visible.
        out.write("<div id=\"licenseError\" style=\"display:none;\"><a href=\"https://store.vendor.example/Store.woa/wa/add?product=SuperContainer\" style=\"color:red;font-weight:bold;font-size:8pt;position:absolute;top:10px;left:10px;text-align:center;\">Please purchase an upgrade. Workgroup license only allows use in FileMaker Pro webviewers.</a></div>\n");

        // URL-encoded so it can be appended to the generated links
        String urlToken = request.getParameter("urlToken") == null ? null : URLEncoder.encode(request.getParameter("urlToken"), StandardCharsets.UTF_8);


        // If the incoming request does not have the width/height in the
        // query string, then we need to redirect to something that will.
        if (model.hasPreview() &&
                (request.getQueryString() == null || (!request.getQueryString().contains("width") && !request.getQueryString().contains("height")))
        ) {
            // The query gets a trailing "&" so the script can append width and height: "poll=1"
            // becomes "poll=1&", while no query gives an empty string.
            String newQuery = request.getQueryString();
            if (newQuery == null) {
                newQuery = "";
            } else {
                newQuery += "&";
            }
            // A missing path info is treated as empty so the URL does not contain "null".
            String pathInfo = request.getPathInfo();
            if (pathInfo == null) {
                pathInfo = "";
            }
            // With context /SuperContainer, servlet /Files, path /a and query poll=1, this is
            // "/SuperContainer/Files/a?poll=1&"; a 1024x768 window then loads
            // "...poll=1&width=1024&height=738", because 30 is taken off the height. The defaults
            // of 630 and 460 apply when the app version is 3 or lower.
            String redirectUrl = request.getContextPath() + request.getServletPath() +
                    pathInfo + "?" + newQuery;
            // JavaScript that redirects you to the same URL but with window height/width properties
            String javaScriptRedirect = "<script>\n" +
                    "var winW = 630, winH = 460;\n" +
                    "\n" +
                    "if (parseInt(navigator.appVersion)>3) {\n" +
                    "  winW = $(window).width();\n" +
                    "  winH = $(window).height() - 30;\n" +
                    "}\n" +
                    "document.location='" + model.escapeJavaScript(redirectUrl) + "width=' + winW + '&height=' + winH +'';\n" +
                    "</script>";
            // This branch writes only the script; the wrapper table, preview and forms are left
            // out until the reload.
            out.write(javaScriptRedirect);
        } else {
            // total wrapper element
            out.write("<table id=\"wrapper\" summary=\"wrapper\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\" class=\"");

            // The wrapper's class comes from the model.
            out.write(model.cssClassForWrapperDiv());
            out.write('"');
            out.write('>');
            out.write("<tr><td>");
            out.write('\n');

            // preview header if resource file is not null
            if (model.getResource().getResourceFile() != null) {
                // The whole header block needs a resource file, since the link, name, size and
                // date all read it.
                out.write('\n');
                // link text
                out.write("<a id=\"download\" href=\"");

                // The link is chosen in order: username and password when a password is present (a
                // missing username turns into "null"), then the already encoded urlToken, then the
                // model's own raw data URL.
                if (password != null) {
                    String embeddedURL = request.getContextPath() + "/RawData" + request.getPathInfo()
                            + "?username=" + URLEncoder.encode(String.valueOf(username), StandardCharsets.UTF_8)
                            + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
                    out.write(embeddedURL);
                } else if (urlToken != null) {
                    String embeddedURL = request.getContextPath() + "/RawData" + request.getPathInfo()
                            + "?urlToken=" + urlToken;
                    out.write(embeddedURL);
                } else {
                    out.write(model.getRawDataUrl());
                }

                out.write("\"");
                // With noLink the click is cancelled; otherwise downloads open in a window named
                // filedownload, except on iOS.
                if (model.isNoLink()) {
                    out.write(" onclick=\"javascript:return false;\"");
                } else {
                    if (model.getUserAgent().getOperatingSystemFamily() != UserAgent.OperatingSystemFamily.iOS) {
                        out.write(" target=\"filedownload\"");
                    }
                }
                out.write(">");
                // A previewable file shows its thumbnail image; anything else shows an icon span
                // styled by file name.
                if (model.hasPreview()) {
                    out.write("<img id=\"preview\" src=\"");
                    // the /SingleFile servlet uses the thumbnail URL that includes the file name
                    if (request.getServletPath().equalsIgnoreCase("/SingleFile")) {
                        String variableThumbUrlWithFilename = model.getVariableThumbUrlWithFilename();
                        if (urlToken != null) {
                            // The token was encoded once when read, so it is appended as it
                            // stands.
                            variableThumbUrlWithFilename += "&urlToken=" + urlToken;
                        }
                        out.write(variableThumbUrlWithFilename);
                    } else {
                        String variableThumbUrl = model.getVariableThumbUrl();
                        if (urlToken != null) {
                            variableThumbUrl += "&urlToken=" + urlToken;
                        }
                        out.write(variableThumbUrl);
                    }
                    out.write("\" alt=\"");
                    out.write(model.escapeHtml(model.getResource().getResourceFile().getName()));
                    out.write("\" title=\"");
                    out.write(model.escapeHtml(model.getResource().getResourceFile().getName()));
                    out.write("\"");
                    // Any value of resolution, even an empty one, asks the model for a display
                    // size; when that is null, the width and height limits are written as style
                    // instead.
                    String resolution = request.getParameter("resolution");
                    if (resolution != null) {
                        Dimension d = model.getDisplayDimension();
                        if (d != null) {
                            out.write(" width=\"");
                            out.write(String.valueOf(d.width));
                            out.write("\"");
                            out.write(" height=\"");
                            out.write(String.valueOf(d.height));
                            out.write("\"");
                        } else {
                            writeImageWidthAndHeight(request, out);
                        }
                    } else {
                        writeImageWidthAndHeight(request, out);
                    }
                    // Extra image attributes from the model follow the size attributes.
                    out.write(model.getHtmlImageAttributes());
                    out.write(" />\n");
                    out.write("	");
                } else {
                    out.write("<span id=\"icon\" class=\""); // icon
                    // The icon's look comes only from this class, as the span holds a non-breaking
                    // space.
                    out.write(model.getCssClassForResourceName());
                    out.write("\">&nbsp;</span>");
                }
                out.write("</a>");

                // metadata
                out.write("<div id=\"title\">");
                // The file name is HTML-escaped at each place it appears on the page.
                out.write(model.escapeHtml(model.getResource().getResourceFile().getName()));
                out.write("</div>\n");

                // information table
                out.write("<table summary=\"SuperContainer File Info\" id=\"info\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");
                out.write("	<tr id=\"filename\"><td class=\"label\"><label>" + bundle.getString("FilePreviewPanel.filename") + "</label></td><td>");
                out.write(model.escapeHtml(model.getResource().getResourceFile().getName()));
                out.write("</td></tr>\n");
                out.write("	<tr id=\"filesize\"><td class=\"label\"><label>" + bundle.getString("FilePreviewPanel.fileSize") + "</label></td><td>");
                // The size is shown in plain bytes with no unit scaling.
                out.write("" + model.getResource().getResourceFile().length());
                out.write(" bytes</td></tr>\n");
                out.write("	<tr id=\"upload_date\"><td class=\"label\"><label>" + bundle.getString("FilePreviewPanel.uploadDate") + "</label></td><td>");
                // Short date and medium time in the client's locale, taken from the file's
                // modification time, which a crop change in doPost also moves.
                out.write("" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale).format(new Date(model.getResource().getResourceFile().lastModified())));
                out.write("</td></tr>\n");
                out.write("</table>\n");

                // delete file button
                if (model.isUploadAllowed()) {
                    // The delete form posts delete=true with the other request parameters to the
                    // same URL, after a browser confirm dialog whose text comes from the bundle.
                    out.write("<form id=\"delete_form\" action=\"#\" accept-charset=\"UTF-8\" method=\"post\" onsubmit=\"return confirm('" + bundle.getString("FileViewPanel.confirmDeleteMessage") + "')\"><input type=\"hidden\" name=\"delete\" value=\"true\"/>" + model.hiddenInputsForRequestParams() + "<input class=\"primary-button\" type=\"submit\" value=\"" + bundle.getString("FileViewPanel.deleteButtonText") + "\" /></form>\n");
                }
            }


            // upload file form

            out.write('\n');

            // The form is opened in every non-redirect case, whether or not the upload inputs
            // below are shown.
            out.write("<form id=\"upload_form\" action=\"#\" method=\"post\" accept-charset=\"UTF-8\" enctype=\"multipart/form-data\" onsubmit=\"sc_wait();\">\n");

            UserAgent userAgent = model.getUserAgent();
            // The drag hint is left out for Internet Explorer, iOS and Android clients.
            if (userAgent.getBrowserFamily() != UserAgent.BrowserFamily.IE &&
                    userAgent.getOperatingSystemFamily() != UserAgent.OperatingSystemFamily.iOS &&
                    userAgent.getOperatingSystemFamily() != UserAgent.OperatingSystemFamily.ANDROID) {
                out.write("<p style=\"color:#ccc\" id=\"dragMessage\">[Drag a file to upload]</p>\n");
            }

            // These hidden form inputs carry the other request parameters along with the upload.
            out.write(model.hiddenInputsForRequestParams());

            // The file input and submit button appear only when the model allows uploads and
            // no-upload is not set; otherwise the form holds just the hidden inputs.
            if (model.canUpload() && !model.isNoUploadSet()) {
                out.write("	<table summary=\"Upload Form\" id=\"upload_table\"><tr id=\"upload_input\"><td><input type=\"file\" id=\"upload\" name=\"upload\" /></td></tr>\n");

                out.write("	<tr id=\"upload_submit\"><td><input class=\"primary-button\" type=\"submit\" value=\"" + bundle.getString("FileViewPanel.uploadButtonText") + "\" /></td></tr>\n");
                out.write("	</table>\n");
            }
        }

        out.write("</form>\n");
        out.write("</td></tr></table>\n");

        // post ajax polling watcher
        boolean pollingIsEnabled = "1".equals(request.getParameter("poll"));
        // Polling is enabled only when poll is exactly "1".
        if (pollingIsEnabled) {
            out.write("<script type=\"text/javascript\" src=\"" + model.urlForResource("/poll.js") + "\"></script>\n");
            out.write("<script type=\"text/javascript\">\n");
            out.write("schedulePoll('");
            // schedulePoll gets the JavaScript-escaped resource id, then the file's modification
            // time as a quoted string (or the number 0 with no file), then the balancer's load
            // factor.
            out.write(model.escapeJavaScript(model.getResource().getResourceId()));
            out.write("', ");
            if (model.getResource().getResourceFile() != null) {
                out.write("'" + model.getResource().getResourceFile().lastModified() + "'");
            } else {
                out.write("0");
            }
            out.write(", ");
            out.write(PollingLoadBalancer.getInstance().adjustedLoadFactor());
            out.write(");\n");
            out.write("</script>\n");
        }


        // The box starts hidden; the upload form's onsubmit calls sc_wait.
        out.write("<div id=\"wait\" style=\"display:none;margin:auto;display:none;position:fixed;border:1px solid grey;background:white;padding:10px;text-align:center;width: 140px;top: 12px;left: 12px;\">\n" +
                "<img src=\"" + model.urlForResource("images/spinner.gif") + "\" width=\"16\" height=\"16\" border=\"0\" alt=\"wait\" />\n" +
                "<p style=\"margin:0;\">File is uploading...</p>\n" +
                "</div>\n");

        // The attribute is compared by identity with Boolean.TRUE, so the marker shows only when
        // that boxed instance was stored, as autoboxing true does.
        if (request.getAttribute("isdemo") == Boolean.TRUE) {
            out.write("<a href=\"/SuperContainer/Registration\" target=\"_new\" style=\"visibility:visible;display:block;color:red;font-weight:bold;font-size:8pt;position:absolute;top:10px;right:10px;text-align:center;\" title=\"SuperContainer is registered with a DEMO license key.\">DEMO LICENSE</a>");
        }

        out.write("</body>\n");
        out.write("</html>");
        // Closing the buffered writer flushes the whole page to the response writer and closes it.
        out.close();
    }

    /**
     * Returns null rather than throwing, so callers treat a malformed number the same as a missing
     * one.
     */
    private static Integer integerParam(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parses width and height again from the request; with width=640 only, it writes
     * style="max-width:640px;", and with neither, it writes nothing.
     */
    private void writeImageWidthAndHeight(final HttpServletRequest request, Writer out)
            throws IOException {
        Integer width = integerParam(request, "width");
        Integer height = integerParam(request, "height");
        if (width != null || height != null) {
            out.write(" style=\"");
            if (width != null) {
                out.write("max-width:" + width + "px;");
            }
            if (height != null) {
                out.write("max-height:" + height + "px;");
            }
            out.write("\"");
        }
    }


}
