/*
 * Sends the bytes of one resource file, or of a scaled image derived from it, to the client. doGet
 * runs a fixed sequence: missing-file handling, authentication, a conditional-GET check, optional
 * thumbnail generation through a resizer cache, header assembly, pre-download hooks, optional
 * decryption, and finally a copy loop that honours a single byte range. parseRange turns the Range
 * header into inclusive offsets, and isDownloadOnly chooses between attachment and inline
 * disposition. Post-download hooks run only when the copy finishes without returning early or
 * throwing.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.io.AwsUrlEncoder;
import com.nortetix.shared.StringUtils;
import com.nortetix.supercontainer.config.ResourceConfig;
import com.nortetix.supercontainer.crypt.CipherFactory;
import com.nortetix.supercontainer.extensions.AbortException;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;
import com.nortetix.supercontainer.model.Configuration;
import com.nortetix.supercontainer.model.ImageResizer;
import com.nortetix.supercontainer.model.ImageResizerCache;
import com.nortetix.supercontainer.model.ImageResizerInterface;
import com.nortetix.supercontainer.model.ThumbnailParameters;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import org.apache.catalina.connector.ClientAbortException;

/**
 * Streams SuperContainer-managed resources into an HttpResponse, optionally scaled, decrypted
 * or limited to a requested byte range.
 * 
 * @see JSPModel
 */
public class RawData extends HttpServlet {
  private static final Logger log = Logger.getLogger(RawData.class.getName());
  /**
   * These are media types a browser can run script in. Responses of these types get a sandbox
   * Content-Security-Policy.
   */
  private static final Set<String> SCRIPTABLE_TYPES = Set.of("text/html", "application/xhtml+xml", "image/svg+xml",
      "text/xml", "application/xml");

  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // The header dump is built only when FINE logging is on, so the string work is skipped
    // otherwise.
    if (log.isLoggable(Level.FINE)) {
      String headers = "Request in thread " + Thread.currentThread().getName();
      @SuppressWarnings("unchecked")
      Enumeration<String> headerNames = request.getHeaderNames();
      while (headerNames.hasMoreElements()) {
        String header = headerNames.nextElement();
        String value = request.getHeader(header); 
        // keep credentials out of the log
        if ("authorization".equalsIgnoreCase(header) || "cookie".equalsIgnoreCase(header)) {
          value = "****";
        }
        headers += "\n" + header + ": " + value;
      }
      log.fine(headers);
    }
    // important for decoding parameters:
    request.setCharacterEncoding("UTF-8");

    JSPModel jspModel = (JSPModel) request.getAttribute(JSPModel.class.getName());

    ResourceConfig config = Configuration.getResourceConfig(jspModel.getResource());
    // The same invoker, built from the resource configuration's download hooks, later creates the
    // image resizer and runs the pre- and post-download hooks.
    ExtensionInvoker extensionInvoker = new ExtensionInvoker(config.getDownloadHooks());

    File theFile = jspModel.getResource().getResourceFile();
    // A missing file never reaches authentication. It redirects to the caller's defaultUrl only
    // when one is given and the application major version is at least 3; otherwise it answers 404.
    if (theFile == null || !theFile.exists()) {
      String defaultUrl = request.getParameter("defaultUrl");
      if (defaultUrl != null && DeploymentInfo.getApplicationInstance().getMajorVersion() >= 3) {
        response.sendRedirect(defaultUrl);
      } else {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
      }
      return;
    }

    // check authentication
    if (request.getSession().getAttribute("authenticated") != Boolean.TRUE && 
        jspModel.authenticateRequest(request, response).equals(AuthenticationTier.NOAUTH)) {
      response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }

    // getDateHeader returns -1 when the header is absent, and the > 0 test then skips the check.
    long ifModifiedSinceHeader = request.getDateHeader("If-Modified-Since");
    // HTTP dates carry whole seconds, so the file time is truncated to seconds before comparing. A
    // file modified at 1700000000750 ms compares as 1700000000000, and a header naming that same
    // second yields 304.
    if (ifModifiedSinceHeader > 0 && ifModifiedSinceHeader >= theFile.lastModified() / 1000 * 1000) {
      response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
      return;
    }

    // With a=1 and an Authorization header present, the client gets a 302 to the same URL.
    // getRequestURL omits the query string, so the a parameter is dropped from the target.
    if ("1".equals(request.getParameter("a")) && request.getHeader("Authorization") != null) {
      response.setHeader("Location", request.getRequestURL().toString());
      response.setStatus(HttpServletResponse.SC_FOUND);
      return;
    }

    String maxHeightString = request.getParameter("height");
    String maxWidthString = request.getParameter("width");
    String resolutionString = request.getParameter("resolution");
    String pageString = request.getParameter("page");
    boolean cropActive = "true".equals(request.getParameter("crop.enabled"));
    boolean hasPage = false;
    try {
      // A page counts as requested only for a positive integer. A non-numeric value is logged and
      // treated as no page.
      hasPage = (pageString != null && pageString.length() > 0 && Integer.parseInt(pageString) > 0);
    } catch (NumberFormatException e) {
      log.log(Level.FINE, "Invalid page parameter: " + pageString);
    }
    String doNotDownloadNonImage = request.getParameter("doNotDownloadNonImage");

    File resultFile = theFile;
    // Scaling is tried only for previewable resources, and then only when a size, resolution or
    // page is requested, or when the metadata holds crop bounds and crop.enabled is not "true".
    if (jspModel.hasPreview() &&
        (maxHeightString != null || maxWidthString != null || resolutionString != null || hasPage ||
            (!cropActive && !StringUtils.isEmpty(jspModel.getResource().getMetadata().getProperty("crop.bounds"))))) {

      ImageResizerInterface imageResizer = extensionInvoker.createImageResizerInterface(
          jspModel.getResource(), request, getServletContext(), response,
          new ImageResizer());

      ImageResizerCache resizerCache = new ImageResizerCache(
          getServletContext(), imageResizer);
      try {
        // If scaling throws, resultFile keeps the original file, and the unscaled file is sent.
        resultFile = resizerCache.getScaledImageFile(jspModel.getResource(), new ThumbnailParameters(request));
      } catch (Exception e) {
        log.log(Level.WARNING, "Couldn't generate thumbnail for file " + resultFile + "; displaying regular icon instead", e);
      }
    }

    // validate if doNotDownloadNonImage is enabled
    else if (doNotDownloadNonImage != null &&
        (maxHeightString != null || maxWidthString != null) && !jspModel.hasPreview()) {
      response.setStatus(HttpServletResponse.SC_NO_CONTENT);
      return;
    }

    //Content-disposition with an ASCII fallback and a UTF-8 encoded file name
    String fileName = resultFile.getName();
    // Every non-ASCII character becomes an underscore in the plain filename parameter, while
    // filename* carries the full name URL-encoded as UTF-8. For café.jpg the plain form is
    // filename="caf_.jpg".
    String filenameAscii = fileName.replaceAll("[^\\p{ASCII}]", "_");
    String contentDispositionString = "filename=\"" + filenameAscii + "\";filename*=utf-8''" + AwsUrlEncoder.encode(fileName);
    // isDownloadOnly matches a parameter named downloadonly in any letter case, whatever its
    // value.
    if (isDownloadOnly(request)) {
      contentDispositionString = "attachment;" + contentDispositionString;
      response.addHeader("Content-Description", "File Transfer");
    } else {
      contentDispositionString = "inline;" + contentDispositionString;
    }
    response.addHeader("Content-Disposition", contentDispositionString);
    response.addHeader("Accept-Ranges", "bytes");  // RFC 7233: advertise we accept Range headers
    response.setHeader("X-Content-Type-Options", "nosniff");


    //Determine the content type
    String contentType = resultFile.getName().contains(".eps") ? "application/x-postscript;charset=UTF-8" : getServletConfig().getServletContext().getMimeType(resultFile.getName().toLowerCase());

    // The fallback suffix checks use the original case of the name. So a name ending in ".MOV"
    // with no container mapping gets application/octet-stream.
    if (contentType == null) {
      // some file types aren't defined by all servlet environments, put special cases here that we want to support:
      if (fileName.endsWith(".mov")) {
        contentType = "video/quicktime";
      } else if (fileName.endsWith(".mp4")) {
        contentType = "video/mp4";
      } else if (fileName.endsWith(".m4v")) {
        contentType = "video/x-m4v";
      } else if (fileName.endsWith(".3gp")) {
        contentType = "video/3gpp";
      } else {
        contentType = "application/octet-stream";
      }
    }
    if (contentType.startsWith("text/")) {
      response.setCharacterEncoding("UTF-8");
    }
    response.addHeader("Content-Type", contentType);
    // sandbox content types that could run scripts in the browser
    String mimeType = contentType.split(";")[0].trim().toLowerCase();
    if (SCRIPTABLE_TYPES.contains(mimeType)) {
      response.setHeader("Content-Security-Policy", "sandbox");
    }

    //Cache headers
    DateFormat httpHeaderFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.US);
    httpHeaderFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    String formattedTime = httpHeaderFormat.format(new Date(resultFile.lastModified()));
    response.setHeader("Last-Modified", formattedTime);
    // Last-Modified is still sent for later If-Modified-Since checks, while these headers tell
    // clients and caches not to store the response.
    response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    response.setHeader("Pragma", "no-cache");
    response.setDateHeader("Expires", -1L);

    //Run download hooks; they may abort the download
    try {
      // The hooks run after the headers are set and before any body is written, so an abort can
      // still set its own response.
      extensionInvoker.preDownload(jspModel.getResource(), request, getServletContext(), response);
    } catch (AbortException e) {
      extensionInvoker.processAbortException(e, response);
      return;
    }

    InputStream in = new FileInputStream(resultFile);
    // For encrypted files the length stays unknown, because the decrypted size is not computed.
    // This also turns off range handling below.
    long contentSize = -1; //default is use chunked encoding since content size is unknown.
    if (jspModel.getResource().getResourceConfig() != null &&
        jspModel.getResource().getResourceConfig().isEncrypted()) {
      try {
        // The cipher is built from the parent directory of the files root and the resource's
        // configuration.
        Cipher cipher = CipherFactory.createCipher(jspModel.getConfig().getFilesRoot().getParentFile(),
            jspModel.getResource().getResourceConfig(), false);
        in = new CipherInputStream(in, cipher);
      } catch (GeneralSecurityException e) {
        log.log(Level.SEVERE, "Could not initialize cipher for decrypting " + jspModel.getResource(), e);
        // The file stream is closed here because the finally block below is not yet in effect.
        in.close();
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return;
      }
    } else {
      contentSize = resultFile.length();
    }

    @SuppressWarnings("resource")
    ServletOutputStream outputStream = response.getOutputStream();

    try {
      long maxBytes = -1;
      String requestedRange = request.getHeader("range");
      // Only a single range is honoured. A multi-range request with a comma, or any Range on an
      // encrypted stream, falls through to a full response.
      if (contentSize != -1 && requestedRange != null && requestedRange.startsWith("bytes=") && !requestedRange.contains(",")) {
        long[] range = parseRange(requestedRange.substring("bytes=".length()), contentSize);
        if (range == null) {
          // An unsatisfiable range gets 416 with the total size in Content-Range, and no body.
          response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
          response.setHeader("Content-Range", "bytes */" + contentSize);
          return;
        }
        in.skipNBytes(range[0]);
        // The skip moves the stream to the first requested byte, and maxBytes is the inclusive
        // length. For example, bytes=100-199 gives 100.
        maxBytes = range[1] - range[0] + 1;
        response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        response.setContentLengthLong(maxBytes);
        response.setHeader("Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + contentSize);
      } else if (contentSize != -1) {
        response.setContentLengthLong(contentSize);
      }
      // bytesRemaining stays -1 for a full send, so that loop ends only when read returns -1. With
      // a range it counts down, each read asks for at most the bytes left, and the loop ends at
      // zero.
      long bytesRemaining = maxBytes;
      byte[] buffer = new byte[8192];
      do {
        int bytesRead;
        if (maxBytes == -1) {
          bytesRead = in.read(buffer);
        } else {
          bytesRead = in.read(buffer, 0, (int) Math.min(buffer.length, bytesRemaining));
          bytesRemaining -= bytesRead;
        }
        if (bytesRead == -1) break;
        outputStream.write(buffer, 0, bytesRead);
      } while (bytesRemaining != 0);
    } finally {
      in.close();
      // A ClientAbortException on close means the client disconnected and is logged at CONFIG.
      // Other close failures are logged as warnings, and neither is rethrown.
      try { outputStream.close(); } catch (IOException e) { if (e instanceof ClientAbortException) { log.config("Client aborted IO operation, " + e);  } else { log.warning("Exception when closing output stream: " + e); } }
    }

    //Notify that download has come to an end.
    extensionInvoker.postDownload(jspModel.getResource(), request, getServletContext());
  }

  /**
   * Parses an RFC 7233 byte range spec ("start-end", "start-", or "-suffixLength") against a content
   * size. Returns the inclusive [start, endInclusive] or null if the request is unsatisfiable.
   */
  static long[] parseRange(String spec, long contentSize) {
    // With contentSize 1000: "0-499" gives [0,499], "500-" gives [500,999], "-200" gives
    // [800,999], "900-5000" is clamped to [900,999], and "1000-" is rejected because start is past
    // the end.
    int dash = spec.indexOf('-');
    if (dash == -1) return null;
    String startString = spec.substring(0, dash).trim();
    String endString = spec.substring(dash + 1).trim();
    long start, end;
    try {
      if (startString.isEmpty()) {
        // suffix range: last N bytes
        if (endString.isEmpty()) return null;
        long suffixLength = Long.parseLong(endString);
        if (suffixLength <= 0) return null;
        // A suffix longer than the content starts at 0, so "-5000" on 1000 bytes returns the whole
        // file.
        start = Math.max(0, contentSize - suffixLength);
        end = contentSize - 1;
      } else {
        start = Long.parseLong(startString);
        end = endString.isEmpty() ? contentSize - 1 : Math.min(Long.parseLong(endString), contentSize - 1);
      }
    } catch (NumberFormatException e) {
      return null;
    }
    // end < start rejects reversed ranges such as "500-100".
    if (start < 0 || start >= contentSize || end < start) return null;
    return new long[] {start, end};
  }

  private boolean isDownloadOnly(HttpServletRequest request) {
    @SuppressWarnings("unchecked")
    Enumeration<String> parameterNames = request.getParameterNames();
    while (parameterNames.hasMoreElements()){
      String next = parameterNames.nextElement();
      if ("downloadonly".equals(next.toLowerCase()))
        return true;
    }
    return false;
  }

  @SuppressWarnings("unused")
  private Boolean preserveTransparencyOverride(String styleString) {
    if (styleString == null)
      return null;
    else if (styleString.contains("transparent")) {
      return Boolean.TRUE;
    } else if (styleString.contains("opaque")) {
      return Boolean.FALSE;
    } else return null;
  }
}
