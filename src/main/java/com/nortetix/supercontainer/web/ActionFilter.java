/*
 * Intercepts HTTP requests for stored files and carries out write actions before the rest of the
 * chain runs: multipart POST uploads, PUT uploads, deletes, crop-driven thumbnail clearing, copy,
 * move, config-cache reload and a version probe. doFilter checks authorization first, then
 * dispatches on the HTTP method and on query parameters. Uploads and PUTs run the delete hooks
 * when they replace an existing file, write the new file under the files root, then clear
 * thumbnails, refresh metadata and run the post-upload hooks. Multipart file parts are written
 * through EncryptedFileItem, which layers pre-upload hooks, optional encryption and an optional
 * minimum-size image check over the temp file. Target paths are checked against the files root
 * with SCResource.checkWithinRoot wherever a target name is known.
 */
package com.nortetix.supercontainer.web;

import com.nortetix.infrastructure.Platform;
import com.nortetix.io.IOUtils;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.supercontainer.config.ResourceConfigCache;
import com.nortetix.supercontainer.crypt.CipherFactory;
import com.nortetix.supercontainer.extensions.AbortException;
import com.nortetix.supercontainer.extensions.ExtensionInvoker;
import com.nortetix.supercontainer.model.Configuration;
import com.nortetix.supercontainer.model.ImageResizer;
import com.nortetix.supercontainer.model.ImageResizerCache;
import com.nortetix.supercontainer.model.MetadataCache;
import com.nortetix.supercontainer.model.SCResource;
import com.nortetix.supercontainer.model.ThumbnailParameters;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItem;

public class ActionFilter implements Filter {
    /**
     * Set in init and cleared in destroy; passed to every extension hook call, and used to build
     * fresh Configuration objects for copy and move destinations.
     */
    private ServletContext context;
    /**
     * Built once from the servlet context in init; it supplies the files root and thumbnails root
     * for every action and is null after destroy.
     */
    private Configuration configuration;
    private static final Logger log = Logger.getLogger(ActionFilter.class.getName());
    /**
     * Byte limit for in-memory form fields: a form field larger than 1024 bytes is spilled to a
     * temp file by DiskFileItem. File parts do not use it; EncryptedFileItem passes 0, so their
     * content goes to a temp file.
     */
    private static final int SIZE_THRESHOLD = 1024;

    public void init(FilterConfig config) throws ServletException {
        // The context is kept separately because the extension hooks and the copy and move
        // destinations need it, not only the Configuration.
        context = config.getServletContext();
        configuration = new Configuration(config.getServletContext());

        log.log(Level.INFO, "SuperContainer version is " + Configuration.VERSION_STRING);

    }

    /**
     * Nulls out &quot;configuration&quot; and &quot;context&quot; class variables
     *
     */
    public void destroy() {
        context = null;
        configuration = null;
    }

    /**
     * Handles requests leading to SuperContainer actions. The following outcomes are possible:
     *
     * <ul>
     *    <Li>The {@link #doUpload} method is called if this HTTP POST request is asking us to upload a file</Li>
     *    <li>The {@link #doDelete} method is called if this HTTP POST request includes a &quot;delete&quot; query parameter </li>
     *    <li>The thumbnail cache is cleared (via {@link #deleteThumbnails}) if this is a POST and crop parameters are passed in </li>
     *    <li>If this is an HTTP PUT request, then {@link #doPut} is called to deal with streaming the new file to disk.</li>
     *    <li>{@link #redirectResponse} is called if the action is successful.</li>
     * </ul>
     *
     * @param req the servlet request
     * @param resp the servlet response
     * @param chain the filter to continue to if we do not need to handle the request
     * @throws IOException if data cannot be transferred from req to resp
     * @throws ServletException If the request should be aborted early via a <code>ServletException</code>
     */
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws ServletException, IOException {


        // The casts assume an HTTP container; any other request type would fail here with a
        // ClassCastException before authorization runs.
        HttpServletRequest httpRequest = (HttpServletRequest) req;
        HttpServletResponse httpResponse = (HttpServletResponse) resp;

        // When authorization fails the method returns at once, so no action runs and the chain is
        // not called.
        if (!ActionAuthenticator.authorize(httpRequest, httpResponse, context)) {
            return;
        }

        // Only an upload failing with an IOException returns (after running the chain), so after a
        // POST or PUT the copyto, moveto, reload and setbase parameters are still checked, and the
        // chain still runs unless copyto, moveto or setbase is present.
        if (httpRequest.getMethod().equals("POST")) {
            // Multipart POST bodies are always treated as uploads. Other POSTs are tested for
            // delete, then crop.bounds, then crop.release, and only the first parameter found
            // acts.
            if (FileUploadBase.isMultipartContent(new JakartaServletRequestContext(httpRequest))) {
                try {
                    // Any AbortException or IOException thrown here is caught below, so neither
                    // reaches the container; a FileUploadException becomes a ServletException.
                    doUpload(httpRequest, httpResponse);
                } catch (FileUploadException e) {
                    log.log(Level.WARNING, "Could not process the file upload", e);

                    // Write the error message and commit the response before canceling the request

                    String message = e.getMessage();
                    // The length counts the line separator that println appends and uses the
                    // response's own charset, so it matches the bytes written; for example, a
                    // 9-character ASCII message with a one-byte separator gives 10.
                    resp.setContentLength((message + System.lineSeparator()).getBytes(resp.getCharacterEncoding()).length);
                    resp.getWriter().println(message);
                    // Flushing commits the status, headers and message, so the client receives
                    // them even though the ServletException below ends processing.
                    resp.flushBuffer();
                    resp.getWriter().close();

                    assert resp.isCommitted();
                    // Throwing here skips the copyto, moveto, reload and setbase checks, and the
                    // chain never runs for this request.
                    throw new ServletException("Canceling request", e);
                } catch (AbortException e) {
                    log.log(Level.WARNING, "Could not process the file upload", e);
                    // The message is added to the body and no status is set here; processing falls
                    // through to the parameter checks and the chain below.
                    resp.getWriter().println(e.getMessage());

                } catch (IOException e) {
                    log.log(Level.INFO, "You cant upload files to this location");
                    log.log(Level.INFO, String.valueOf(e));
                    // The message goes into the body, and the chain then runs on the same
                    // response; the return skips copy, move, reload and setbase handling.
                    resp.getWriter().println(e.getMessage());
                    chain.doFilter(req, resp);
                    return;
                }
            } else if (httpRequest.getParameter("delete") != null) {
                // An IOException from doDelete, such as the one raised for a missing resource
                // file, is not caught here and propagates out of doFilter.
                doDelete(httpRequest, httpResponse);
            } else if (httpRequest.getParameter("crop.bounds") != null) {
                //
                // We only clear thumbnails for crop processing if we set the bounds on a crop
                //
                deleteThumbnails(new SCResource(configuration, httpRequest));
            } else if ("true".equals(httpRequest.getParameter("crop.release"))) {
                //
                // You can also release a crop, in which case we also want to remove the thumbnail
                //
                deleteThumbnails(new SCResource(configuration, httpRequest));
            }
        } else if (httpRequest.getMethod().equals("PUT")) {
            // doPut's IOExceptions, including the one for a path with no filename, are not caught
            // and propagate out of doFilter.
            doPut(httpRequest, httpResponse);
        }

        // copyto is checked before moveto, so a request carrying both only copies. Either branch
        // returns without running the chain, and any IOException is turned into a 412 status.
        if (httpRequest.getParameter("copyto") != null) {
            try {
                doCopy(httpRequest, httpResponse);
            } catch (IOException e) {
                log.log(Level.WARNING, "Copy operation failed: " + e, e);
                httpResponse.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
            }
            return;
        }
        if (httpRequest.getParameter("moveto") != null) {
            try {
                doMove(httpRequest, httpResponse);
            } catch (IOException e) {
                log.log(Level.WARNING, "Move operation failed: " + e, e);
                httpResponse.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
            }
            return;
        }
        if (httpRequest.getParameter("reload") != null) {
            // Clearing the shared resource-config cache does not end the request; it still goes on
            // to the setbase check or the chain.
            ResourceConfigCache.sharedInstance().clearCache();
        }
        if (httpRequest.getParameter("setbase") != null) {
            // Lets clients verify that this URL is served by SuperContainer and read its version
            httpResponse.addHeader("X-SuperContainer-Version", Configuration.VERSION_STRING);
            // A setbase request is answered here with 200 and never reaches the chain; every other
            // request that gets this far is passed on.
            httpResponse.setStatus(HttpServletResponse.SC_OK);
        } else {
            chain.doFilter(req, resp);
        }
    }

    private void doCopy(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        // The source is the resource named by the request itself; the destination is the copyto
        // path resolved against the files root.
        SCResource originalResource = new SCResource(configuration, httpRequest);
        String copyto = httpRequest.getParameter("copyto");
        SCResource destinationResource = new SCResource(new Configuration(context).getFilesRoot(), copyto);
        // The destination is validated before anything is copied, so a name that escapes the files
        // root throws IOException, which doFilter maps to 412.
        checkDestinationWithinRoot(originalResource, destinationResource, httpRequest.getParameter("filename"));
        if (httpRequest.getParameter("filename") != null) {
            // A filename parameter gives the copy a new name at the destination; without it moveTo
            // receives null. The boolean is true here and false in doMove.
            originalResource.moveTo(destinationResource, true, httpRequest.getParameter("filename"));
        } else {
            originalResource.moveTo(destinationResource, true, null);
        }
        httpResponse.addHeader("X-SuperContainer-Version", Configuration.VERSION_STRING);

        // Run the postUpload hooks for the copied file at its destination
        destinationResource = new SCResource(new Configuration(context).getFilesRoot(), copyto);
        ExtensionInvoker uploadInvoker = new ExtensionInvoker(destinationResource.getResourceConfig().getUploadHooks());
        uploadInvoker.postUpload(destinationResource, httpRequest, context);
    }

    /**
     * Same flow as doCopy, except moveTo is passed false; the destination check, the version
     * header and the post-upload hooks at the destination are identical.
     */
    private void doMove(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        SCResource originalResource = new SCResource(configuration, httpRequest);

        String moveto = httpRequest.getParameter("moveto");
        SCResource destinationResource = new SCResource(new Configuration(context).getFilesRoot(), moveto);
        checkDestinationWithinRoot(originalResource, destinationResource, httpRequest.getParameter("filename"));
        if (httpRequest.getParameter("filename") != null) {
            originalResource.moveTo(destinationResource, false, httpRequest.getParameter("filename"));
        } else {
            originalResource.moveTo(destinationResource, false, null);
        }
        httpResponse.addHeader("X-SuperContainer-Version", Configuration.VERSION_STRING);

        // Run the postUpload hooks for the moved file at its destination
        destinationResource = new SCResource(new Configuration(context).getFilesRoot(), moveto);
        ExtensionInvoker uploadInvoker = new ExtensionInvoker(destinationResource.getResourceConfig().getUploadHooks());
        uploadInvoker.postUpload(destinationResource, httpRequest, context);
    }


    /**
     * Validates the file that a copy or move would create: the name is the filename parameter, or
     * else the source file's name. For example, a filename of "../x.txt" is checked as
     * destinationDir/../x.txt. When neither name exists, no check is made.
     */
    private void checkDestinationWithinRoot(SCResource originalResource, SCResource destinationResource, String filename) throws IOException {
        File originalFile = originalResource.getResourceFile();
        String name = filename != null ? filename : (originalFile != null ? originalFile.getName() : null);
        if (name != null) {
            SCResource.checkWithinRoot(configuration.getFilesRoot(), new File(destinationResource.getResourceDir(), name));
        }
    }

    /**
     * Sends a 302 back to the same URI with the request's parameters rebuilt, leaving out delete
     * and adding didUpload=1. For example, /files/a/ called with delete=x.jpg&view=list redirects
     * to /files/a/?view=list&didUpload=1.
     */
    private void redirectResponse(HttpServletResponse response, HttpServletRequest request) {
        StringBuilder params = new StringBuilder();
        String delim = "?";

        try {
            // Only values are URL-encoded; keys are appended as they arrive.
            for (Enumeration<String> enumeration = request.getParameterNames(); enumeration.hasMoreElements();) {
                String eachKey = enumeration.nextElement();
                if ("delete".equals(eachKey)) {
                    continue;
                }
                // getParameter returns only the first value, so a multi-valued parameter is
                // carried into the redirect with one value.
                String eachValue = request.getParameter(eachKey);
                params.append(delim).append(eachKey).append('=').append(URLEncoder.encode(eachValue, "UTF-8"));
                delim = "&";
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; it exists only because URLEncoder declares the checked exception.
            throw new RuntimeException(e);
        }
        params.append(delim).append("didUpload=1");

        response.setHeader("Location", request.getRequestURI() + params);
        response.setStatus(HttpServletResponse.SC_FOUND);
    }

    private void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException {

        if (request.getParameter("delete") != null) {

            // The resource is resolved from the request, and its resource config supplies the
            // delete hooks that run around the removal.
            SCResource resource = new SCResource(configuration, request);

            ExtensionInvoker extensionInvoker = new ExtensionInvoker(resource.getResourceConfig().getDeleteHooks());
            try {
                // preDelete can veto the deletion. An AbortException with a nonzero code sets that
                // status and writes the message; with code 0 the method returns silently, leaving
                // the status untouched and sending no redirect.
                extensionInvoker.preDelete(resource, request, context, response);
            } catch (AbortException e) {
                if (e.getHttpErrorCode() != 0) {
                    response.setStatus(e.getHttpErrorCode());
                    try {
                        response.getWriter().println(e.getMessage());
                    } catch (IOException e1) {
                        log.log(Level.WARNING, "Could not print error to response", e1);
                    }
                }
                return;
            }

            File resourceFile = resource.getResourceFile();
            if (resourceFile == null) {
                // A resource without a file throws after the pre-delete hooks have already run;
                // doFilter does not catch it.
                throw new IOException(resource.getResourceId() + " does not exist.");
            }
            log.log(Level.INFO, "Deleting {0} at the request of the user", resourceFile);

            // The file is deleted before the cache, hooks and metadata are touched, so the steps
            // below run only after the delete call has returned.
            resource.delete();

            try {
                // Failures to clear the resized-image cache or the metadata are logged and
                // ignored, so they never stop postDelete or the redirect.
                new ImageResizerCache(context, null).deleteCache(resource);
            } catch (Exception e1) {
                log.log(Level.WARNING, "Could not delete cache files", e1);
                //continue anyway; this is ok
            }
            extensionInvoker.postDelete(resource, request, context);

            try {
                MetadataCache.sharedInstance().clearResourceProperties(resource);
            } catch (Exception e1) {
                log.log(Level.WARNING, "Unable to clear metadata for " + resource, e1);
            }
            // The redirect drops the delete parameter, so reloading the redirected page does not
            // repeat the deletion.
            redirectResponse(response, request);
        }
    }

    /**
     * Streams a raw PUT body to the file named by the last segment of the decoded path; for
     * example, /a/b/photo.jpg gives folder /a/b and file photo.jpg. Responds 201 on success.
     */
    private void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        req.setCharacterEncoding("UTF-8");

        // The decodedPath attribute has to be set on the request before this filter runs; if it is
        // null, endsWith below throws a NullPointerException.
        String decodedPath = (String) req.getAttribute("decodedPath");

        // A trailing slash means no filename was given. A path with no slash at all leaves
        // lastSlash at -1, and substring(0, -1) below then throws.
        if (decodedPath.endsWith("/")) {
            throw new IOException("Missing filename for PUT request");
        }

        int lastSlash = decodedPath.lastIndexOf("/");


        String newName;
        if (Platform.isWin()) {
            // colons are not allowed in Windows file names, so just remove them
            newName = decodedPath.substring(lastSlash + 1).replace(":", "");
        } else {
            newName = decodedPath.substring(lastSlash + 1);
        }
        String dirName = decodedPath.substring(0, lastSlash);
        // The resource is the containing folder; its resource config supplies the hooks, and its
        // current file, if any, is the one a new upload replaces.
        SCResource resource = new SCResource(configuration.getFilesRoot(), dirName);
        File folder = resource.getResourceDir();
        File newFile = new File(folder, newName);
        // The target is checked before the folder is created or any byte is written, so a path
        // escaping the files root leaves nothing on disk.
        SCResource.checkWithinRoot(configuration.getFilesRoot(), newFile);
        ExtensionInvoker uploadInvoker = new ExtensionInvoker(resource.getResourceConfig().getUploadHooks());

        ExtensionInvoker deleteInvoker = null;
        // When the folder already holds a file, the delete hooks run with the overwrite flag set.
        // An abort returns before anything is written, setting the status only if the code is
        // nonzero.
        if (resource.getResourceFile() != null && resource.getResourceFile().exists()) {
            deleteInvoker = new ExtensionInvoker(resource.getResourceConfig().getDeleteHooks());
            deleteInvoker.setIsOverwrite(true);
            // If we plan to overwrite, then do what whatever we'd do if we deleted.
            try {
                deleteInvoker.preDelete(resource, req, context, resp);
            } catch (AbortException e) {
                if (e.getHttpErrorCode() != 0) {
                    resp.setStatus(e.getHttpErrorCode());
                }
                return;
            }
        }

        // The folder is created before the file is opened for writing, because opening a file in a
        // missing directory would fail.
        IOUtils.mkdirs(folder);

        // Both streams are closed when the block ends, so the file is complete before its length
        // is logged and the hooks run.
        try (
                BufferedOutputStream stream = new BufferedOutputStream(Files.newOutputStream(newFile.toPath()));
                ServletInputStream inStream = req.getInputStream()
        ) {

            // Request headers are only logged at FINE level; they are written to the metadata file
            // later by storeUploadFileMetadata.
            log.fine("Got headers:");
            Enumeration<String> names = req.getHeaderNames();
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                String value = req.getHeader(name);
                log.fine(name + "=" + value);
            }

            // The body is copied in 8192-byte chunks until the input stream ends; no size limit is
            // applied here.
            IOUtils.writeInputToOutput(inStream, stream, 8192);
        }

        log.log(Level.INFO, "Uploaded new file via PUT: {0} ({1} bytes)", new Object[]{newFile, newFile.length()});

        File oldFile = resource.getResourceFile();
        // If the folder's existing file has a different name (for example photo.jpg replaced by a
        // PUT of photo.png), the old file is removed. A failed delete is only logged, so both
        // files may remain.
        if (oldFile != null && !oldFile.equals(newFile)) {
            // delete the old file to handle new upload
            log.finer("Delete the old file to handle new upload: " + oldFile);
            if (!oldFile.delete()) {
                log.warning("Could not delete existing file in upload directory: " + oldFile);
            }
            // postDelete and the metadata clear run only when the pre-delete hooks ran, meaning an
            // existing file was found before writing.
            if (deleteInvoker != null) {
                deleteInvoker.postDelete(resource, req, context);

                try {
                    MetadataCache.sharedInstance().clearResourceProperties(resource);
                } catch (Exception e1) {
                    log.log(Level.WARNING, "Unable to clear metadata for " + resource, e1);
                }
            }
        }

        // store all of our custom headers our metadata
        storeUploadFileMetadata(req, folder);
        // Thumbnails are cleared and metadata refreshed before postUpload, so the hooks see the
        // resource in its updated state.
        deleteThumbnails(resource);
        resource.refreshMetadata();
        uploadInvoker.postUpload(resource, req, context);

        // A successful PUT answers 201 with no redirect, unlike doUpload and doDelete.
        resp.setStatus(HttpServletResponse.SC_CREATED);
    }

    /**
     * Handles a multipart POST to the folder named by decodedPath: runs overwrite delete hooks,
     * parses the parts, moves each file part into the folder under a cleaned name, optionally
     * converts TIFF to JPEG, then redirects.
     */
    private void doUpload(HttpServletRequest req, HttpServletResponse resp) throws FileUploadException, IOException, AbortException {
        req.setCharacterEncoding("UTF-8");
        SCResource resource = new SCResource(configuration.getFilesRoot(), (String) req.getAttribute("decodedPath"));
        ExtensionInvoker uploadInvoker = new ExtensionInvoker(resource.getResourceConfig().getUploadHooks());


        ExtensionInvoker deleteInvoker = null;
        if (resource.getResourceFile() != null && resource.getResourceFile().exists()) {
            deleteInvoker = new ExtensionInvoker(resource.getResourceConfig().getDeleteHooks());
            deleteInvoker.setIsOverwrite(true);
            // If we plan to overwrite, then do what whatever we'd do if we deleted.
            try {
                // An abort from the delete hooks returns before the body is parsed and without a
                // redirect; the status is set only if the code is nonzero.
                deleteInvoker.preDelete(resource, req, context, resp);
            } catch (AbortException e) {
                if (e.getHttpErrorCode() != 0) {
                    resp.setStatus(e.getHttpErrorCode());
                }
                return;
            }
        }

        FileItemFactory itemFactory = createFileItemFactory(req, resp, resource, uploadInvoker);
        FileUpload uploadHandler = new FileUpload(itemFactory);

        // Each part's bytes are written through the factory's items during parsing, so the
        // pre-upload hooks, encryption and dimension checks all run inside this call.
        java.util.List<DiskFileItem> files = uploadHandler.parseRequest(new JakartaServletRequestContext(req));

        // realFileName only affects file parts that come after its form field in the body, because
        // parts are handled in body order.
        String realFileName = null;
        if (!files.isEmpty()) {
            File folder = resource.getResourceDir();
            IOUtils.mkdirs(folder);

            for (DiskFileItem fileItem : files) {
                if (fileItem.isFormField()) {
                    if ("realFileName".equals(fileItem.getFieldName())) {
                        try (InputStream fileItemInputStream = fileItem.getInputStream()) {
                            // The field value is decoded with the part's own charset; a read
                            // failure is logged and the browser-supplied name is used instead.
                            realFileName = org.apache.commons.io.IOUtils.toString(fileItemInputStream, fileItem.getCharSet());
                        } catch (IOException e) {
                            log.log(Level.SEVERE, "Could not get realFileName", e);
                        }
                    }
                } else if (fileItem.getName() != null && !fileItem.getName().isEmpty()) {
                    String newName = (fileItem.getName() != null ? fileItem.getName() : "upload");
                    if (realFileName != null) {
                        // A realFileName is used as given, without the path stripping below; the
                        // within-root check at 479 still applies to it.
                        newName = realFileName;
                    } else {



                        //
                        // Some browsers include the full path to the file that was uploaded.
                        // Remove any path information of the form "C:\something\whatever\dir.ext\"
                        //
                        // The first step is to remove everything up to the last backslash
                        //
                        int lastBackslash = newName.lastIndexOf('\\');
                        // For example, "C:\Users\me\pic.jpg" becomes "pic.jpg" here.
                        if (lastBackslash >= 0) {
                            newName = newName.substring(lastBackslash + 1);
                        }
                        //
                        // Now remove the drive letter and colon (e.g. C: )
                        //
                        int lastColon = newName.lastIndexOf(':');
                        if (lastColon >= 0) {
                            // A name such as "C:pic.jpg", with a drive letter but no backslash,
                            // becomes "pic.jpg".
                            newName = newName.substring(lastColon + 1);
                        }

                        //
                        // Any leading path information separated by forward slashes is removed as well.
                        //
                        int lastSlash = newName.lastIndexOf('/');
                        if (lastSlash >= 0) {
                            // For example, "/home/me/pic.jpg" becomes "pic.jpg".
                            newName = newName.substring(lastSlash + 1);
                        }

                        //
                        // Check whether we ended up with something like .jpg and not foo.jpg
                        //
                        if (newName.matches("\\.\\w+")) {
                            log.log(Level.INFO, "Invalid upload filename, using default name for '" + newName + "'");
                            // For example, ".jpg" becomes "upload.jpg". A name such as ".tar.gz"
                            // does not match the pattern and is kept.
                            newName = "upload" + newName;
                        }
                    }
                    File newFile = new File(folder, newName);

                    // make sure we don't have something tricky like a file named ../../../../outsidefilesroot.txt
                    SCResource.checkWithinRoot(configuration.getFilesRoot(), newFile);
                    // This is the temp file the part's bytes were written to during parsing,
                    // possibly encrypted.
                    File uploadedFile = fileItem.getStoreLocation();

                    if (uploadedFile.exists()) {
                        // A file with the same name is deleted first so the rename can take its
                        // place. If that delete fails, the rename will probably fail too, and the
                        // copy below overwrites the file instead.
                        if (newFile.exists()) {
                            log.log(Level.FINE, "Upload will overwrite file of same name: " + newFile);
                            if (!newFile.delete()) {
                                log.log(Level.WARNING, "Need to overwrite file at '" + newFile.getAbsolutePath() + "' but it coudln't be deleted");
                            }
                        }

                        if (!uploadedFile.renameTo(newFile)) {

                            log.fine("Couldn't move file '" + uploadedFile.getAbsolutePath() + "' to final destination '" + newFile.getAbsolutePath() + "' by renaming; will copy instead");

                            // renaming can fail, e.g. due to permissions or when the temp directory is on another file system

                            try (
                                    FileInputStream uploadFileStream = new FileInputStream(uploadedFile);
                                    FileOutputStream destFileStream = new FileOutputStream(newFile)
                            ) {
                                // The copy writes the bytes exactly as stored, so an encrypted
                                // temp file stays encrypted at its destination.
                                org.apache.commons.io.IOUtils.copy(uploadFileStream, destFileStream);
                            } catch (IOException e) {
                                // add diagnostics to help with support situations
                                String message = "Could not move " + uploadedFile + " to " + newFile;
                                // Only the first matching reason is added: an unwritable folder is
                                // reported before a missing temp file.
                                if (!folder.canWrite()) {
                                    message += ".  Parent directory " + folder + " is not writeable.";
                                } else if (!uploadedFile.exists()) {
                                    message += ".  Upload failed (no file at " + uploadedFile + ")";
                                }
                                throw new IOException(message, e);
                            } finally {
                                // remove the original uploaded temp file
                                if (!uploadedFile.delete()) {
                                    log.warning("Could not delete original uploaded temp file " + uploadedFile.getAbsolutePath());
                                }
                            }
                        }
                    } else {
                        log.log(Level.WARNING, "Uploaded file " + uploadedFile + " does not exist, attempting to use inputStream");
                        try (
                                FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                                InputStream inputStream = fileItem.getInputStream()
                        ) {
                            // Fallback when the store location has no file: the bytes are read
                            // back through the item's own input stream.
                            org.apache.commons.io.IOUtils.copy(inputStream, fileOutputStream);
                        }
                    }
                    log.log(Level.INFO, "Uploaded new file in doUpload: {0} ({1} bytes)", new Object[]{newFile, newFile.length()});

                    File oldFile = resource.getResourceFile();
                    // Each file part is compared with the folder's existing file; a different name
                    // causes that file to be removed, with postDelete and a metadata clear when
                    // delete hooks ran.
                    if (oldFile != null && !oldFile.equals(newFile)) {
                        // delete the old file to handle new upload
                        log.finer("Delete the old file to handle new upload: " + oldFile);
                        if (!oldFile.delete()) {
                            log.warning("Could not delete existing file in upload directory: " + oldFile);
                        }
                        if (deleteInvoker != null) {
                            deleteInvoker.postDelete(resource, req, context);

                            try {
                                MetadataCache.sharedInstance().clearResourceProperties(resource);
                            } catch (Exception e1) {
                                log.log(Level.WARNING, "Unable to clear metadata for " + resource, e1);
                            }
                        }
                    }
                    // The setting can come from the resource config or the request, lowercased,
                    // defaulting to "". A value containing "tif", or equal to "true", enables
                    // conversion of .tif and .tiff uploads.
                    String convertToJPG = resource.getResourceConfig().getPropertyOrRequestParameter("convertToJPG", req, "").toLowerCase();
                    if ((convertToJPG.contains("tif") || convertToJPG.equals("true"))
                            && newFile.exists()
                            && (newFile.getName().endsWith(".tiff") || newFile.getName().endsWith(".tif"))) {
                        try {
                            Thread.sleep(30);
                            log.log(Level.INFO, "Converting TIFF to JPEG for " + newFile);

                            // The pattern tif+ matches "tif" followed by any extra f's, so both
                            // "scan.tif" and "scan.tiff" map to "scan.jpg".
                            File jpgVersion = new File(newFile.getParentFile(), newFile.getName().replaceAll("\\.tif+$", ".jpg"));
                            ImageResizer imageResizer = new ImageResizer();
                            imageResizer.generateThumbnail(newFile, jpgVersion, new ThumbnailParameters(null, null));

                            // The TIFF is removed only if the JPEG was produced. If the TIFF
                            // cannot be deleted, the JPEG is deleted so only one version remains.
                            // Any exception is logged and the upload still counts as successful.
                            if (jpgVersion.exists()) {
                                if (!newFile.delete()) {
                                    log.log(Level.SEVERE, "Could not delete TIF version " + newFile + ", deleting JPG version " + jpgVersion);
                                    if (!jpgVersion.delete()) {
                                        log.log(Level.WARNING, "Could not delete JPG version " + jpgVersion.getAbsolutePath());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            log.log(Level.WARNING, "Could not convert to JPEG: " + newFile, e);
                        }
                    }

                    // store all of our custom headers our metadata
                    storeUploadFileMetadata(req, folder);
                }
            }
            // These run once after all parts, and only when the body had at least one part.
            deleteThumbnails(resource);
            resource.refreshMetadata();
            uploadInvoker.postUpload(resource, req, context);
        }
        // The redirect is sent even when the body had no parts.
        redirectResponse(resp, req);
    }

    /**
     * Deletes the thumbnail files of a resource, stored as files inside the subfolders of
     * thumbnailsRoot/resourceId. Only regular files one level down whose names do not start with
     * "." are removed.
     */
    private void deleteThumbnails(SCResource resource) {
        try {
            File thumbnailDir = new File(configuration.getThumbnailsRoot(), resource.getResourceId());
            // listFiles is used only to visit each entry; the filters always return false and the
            // result is ignored, so a missing directory, for which listFiles returns null, is
            // harmless.
            thumbnailDir.listFiles(thumbnailSubDir -> {
                if (thumbnailSubDir.isDirectory()) {
                    thumbnailSubDir.listFiles(thumbnailFile -> {
                        if (thumbnailFile.isFile() && !thumbnailFile.getName().startsWith(".")) {
                            if (!thumbnailFile.delete()) {
                                log.log(Level.WARNING, "Could not delete thumbnail file at " + thumbnailFile.getAbsolutePath());
                            }
                        }
                        return false;
                    });
                }
                return false;
            });
        } catch (Exception e1) {
            // Failures are logged and never propagated, so thumbnail cleanup cannot fail the
            // upload, PUT or crop request that called it.
            log.log(Level.WARNING, "Unable to delete thumbnail files", e1);
        }
    }

    /**
     * Builds the factory used by the upload parser: form fields become plain DiskFileItems, and
     * file parts become EncryptedFileItems bound to this request, its response, the target
     * resource and its upload hooks.
     */
    private FileItemFactory createFileItemFactory(final HttpServletRequest req,
                                                  final HttpServletResponse response,
                                                  final SCResource resource,
                                                  final ExtensionInvoker uploadExtensionInvoker) {
        // Parts are buffered in the JVM temp directory, which may be on a different file system
        // from the files root; this is one reason the later rename can fail.
        final File tmpDirRepository = new File(System.getProperty("java.io.tmpdir"));
        return new FileItemFactory() {
            public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName) {
                if (isFormField) {
                    return new DiskFileItem(fieldName, contentType, true, fileName, SIZE_THRESHOLD, tmpDirRepository);
                } else {
                    // The parent of the files root is passed on as the directory that
                    // CipherFactory receives when it creates the encryption and decryption
                    // ciphers.
                    return new EncryptedFileItem(req, response, fieldName, contentType, false, fileName, tmpDirRepository, configuration.getFilesRoot().getParentFile(), resource, context, uploadExtensionInvoker);
                }
            }
        };
    }

    /**
     * Writes the request headers that carry the checked prefix into the folder's metadata
     * properties file, using lowercased names. A request without any such header deletes an
     * existing metadata file, and each store replaces the whole file.
     */
    private void storeUploadFileMetadata(HttpServletRequest req, File folder) throws IOException {
        Properties properties = null;
        for (Enumeration<String> enumeration = req.getHeaderNames(); enumeration.hasMoreElements();) {
            String eachHeaderName = enumeration.nextElement();
            eachHeaderName = eachHeaderName.toLowerCase();
            if (eachHeaderName.startsWith("x-supercontainer")) {
                if (properties == null) {
                    properties = new Properties();
                }
                // Looking the header up by its lowercased name works because servlet header lookup
                // ignores case.
                properties.setProperty(eachHeaderName, req.getHeader(eachHeaderName));
            }
        }

        File metadata = new File(folder, ".supercontainer_meta.properties");

        if (properties == null) {
            // remove the file if it exists
            if (metadata.exists()) {
                if (!metadata.delete()) {
                    log.log(Level.WARNING, "Could not delete metadata file at " + metadata.getAbsolutePath());
                }
            }
        } else {
            // create/update the file
            try (FileOutputStream out = new FileOutputStream(metadata)) {
                properties.store(out, "Example Corp SuperContainer metadata");
            }
        }
    }


    /**
     * Upload item whose output stream runs through the upload hooks, optional encryption and an
     * optional minimum-dimension check. The size threshold of 0 sends its content to a temp file,
     * which doUpload later moves into place.
     */
    static private class EncryptedFileItem extends DiskFileItem {

        SCResource resource;
        HttpServletRequest req;
        ServletContext context;
        ExtensionInvoker extensionInvoker;
        private final File scRootDir;
        private final HttpServletResponse response;

        public EncryptedFileItem(HttpServletRequest req, HttpServletResponse response, String fieldName, String contentType, boolean formField, String fileName, File tmpDirRepository, File scRootDir, SCResource resource, ServletContext context, ExtensionInvoker uploadExtensionInvoker) {
            super(fieldName, contentType, formField, fileName, 0, tmpDirRepository);
            this.req = req;
            this.response = response;
            this.scRootDir = scRootDir;
            this.resource = resource;
            this.context = context;
            this.extensionInvoker = uploadExtensionInvoker;
        }

        public OutputStream getOutputStream() throws IOException {
            // Writes to the returned stream pass through the layers from the outside in: the
            // dimension wrapper, the cipher when the folder is encrypted, the stream returned by
            // preUpload, and then the item's own stream.
            OutputStream stream = super.getOutputStream();
            // must do this before encryption, since preUpload may need to modify
            // the OutputStream as well.
            try {
                stream = extensionInvoker.preUpload(resource, req, context, stream, getName());
            } catch (AbortException e) {
                // A hook abort with a nonzero code sets the status and an X-ErrorMessage header,
                // and a 401 also asks the client for credentials; every abort then becomes an
                // IOException that ends this part's writing.
                if (e.getHttpErrorCode() != 0) {
                    response.setStatus(e.getHttpErrorCode());
                    response.addHeader("X-ErrorMessage", e.getMessage());
                    if (e.getHttpErrorCode() == HttpServletResponse.SC_UNAUTHORIZED) {
                        // ask the client for credentials
                        ServletUtil.sendCredentialsRequest(response, "SuperContainer", e.getMessage());
                    }
                }
                throw new IOException(e.getMessage());
            }
            if (resource.getResourceConfig().isEncrypted()) {
                try {
                    log.log(Level.INFO, "Encrypting file " + getName());

                    Cipher cipher = CipherFactory.createCipher(scRootDir, resource.getResourceConfig(), true);

                    stream = new CipherOutputStream(stream, cipher);
                } catch (GeneralSecurityException e) {
                    // A cipher setup failure is rethrown unchecked, so it escapes the IOException
                    // handling on the upload path.
                    throw new RuntimeException("Could not initialize encryption cipher", e);
                }
            }

            // Each minimum comes from the resource config or the request parameter and is null
            // when neither sets it.
            final String minPixelWidth = resource.getResourceConfig().getPropertyOrRequestParameter("com.nortetix.supercontainer.min-pixel-width", req, null);
            final String minPixelHeight = resource.getResourceConfig().getPropertyOrRequestParameter("com.nortetix.supercontainer.min-pixel-height", req, null);

            // The check applies only to names ending in .gif, .png or .jpg in any case:
            // "PHOTO.JPG" is checked, but "photo.jpeg" is not.
            if ((minPixelWidth != null || minPixelHeight != null) && getName() != null && getName().toLowerCase().matches(".*\\.(gif|png|jpg)$")) {
                final File tmpFile = getTempFile();
                // This stream passes the bytes on to the item's stream, which ends in the file from
                // getTempFile(), and the dimension check runs in close(), so it reads the image only
                // after all of its bytes are on disk.
                stream = new FilterOutputStream(stream) {
                    @Override
                    public void close() throws IOException {
                        // Closing the wrapped chain first flushes the cipher's final block and
                        // completes the temp file before it is read.
                        super.close();

                        // In an encrypted folder the temp file holds the encrypted bytes, so the
                        // image is read through a decrypting cipher.
                        InputStream tmpFileStream = new FileInputStream(tmpFile);
                        if (resource.getResourceConfig().isEncrypted()) {
                            try {
                                tmpFileStream = new CipherInputStream(tmpFileStream, CipherFactory.createCipher(scRootDir, resource.getResourceConfig(), false));
                            } catch (GeneralSecurityException e) {
                                tmpFileStream.close();
                                throw new IOException("Could not initialize decryption cipher", e);
                            }
                        }
                        // When no ImageIO reader recognizes the data, no check is made and the
                        // upload is accepted.
                        try (InputStream in = tmpFileStream; ImageInputStream imageInputStream = ImageIO.createImageInputStream(in)) {
                            Iterator<ImageReader> readers = ImageIO.getImageReaders(imageInputStream);
                            if (readers.hasNext()) {
                                ImageReader reader = readers.next();
                                reader.setInput(imageInputStream);
                                int width = reader.getWidth(0);
                                int height = reader.getHeight(0);
                                // For example, a width of "800" with no height gives "800px wide",
                                // and both "800" and "600" give "800x600".
                                String minSizeDescription = (minPixelWidth == null) ? (minPixelHeight + "px tall") : (minPixelHeight == null) ? (minPixelWidth + "px wide") : (minPixelWidth + "x" + minPixelHeight);

                                log.log(Level.INFO, "Checking dimensions of " + getName() + ": " + width + "x" + height + " against minimum of " + minSizeDescription);

                                // A missing minimum counts as 0, so that dimension always passes;
                                // a non-numeric value makes parseInt throw NumberFormatException.
                                int minPixelWidthInt = (minPixelWidth == null) ? 0 : Integer.parseInt(minPixelWidth);
                                int minPixelHeightInt = (minPixelHeight == null) ? 0 : Integer.parseInt(minPixelHeight);

                                // For example, with minimums 800x600 a 1024x500 image fails on
                                // height and the upload is rejected with 400.
                                if ((width < minPixelWidthInt) || (height < minPixelHeightInt)) {
                                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                                    String msg = "Image must be at least " + minSizeDescription;
                                    // set Error Header
                                    if (!response.containsHeader("X-ErrorMessage")) {
                                        response.addHeader("X-ErrorMessage", msg);
                                    }
                                    throw new IOException(msg);
                                }
                            }
                        }
                    }
                };
            }
            return stream;
        }
    }
}
