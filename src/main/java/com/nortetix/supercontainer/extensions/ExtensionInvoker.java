/*
 * Runs a folder's hooks in list order for each stage of an upload, delete, page view or download,
 * giving every hook the same resource, request and context. Upload streams and image resizers are
 * passed along the chain, each hook receiving what the previous one returned. The overwrite flag
 * is state kept between calls, so set it before preDelete and postDelete to tell every delete hook
 * whether the delete belongs to an upload that replaces the file.
 */
package com.nortetix.supercontainer.extensions;

import com.nortetix.supercontainer.model.ImageResizerInterface;
import com.nortetix.supercontainer.model.SCResource;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Calls each configured hook in turn. The first AbortException stops the remaining hooks.
 */
public class ExtensionInvoker {
    /**
     * Held as given and walked in its order; an empty list makes every method do nothing and
     * return its input unchanged.
     */
    private final List<SuperContainerExtension> hooks;
    /**
     * False until setIsOverwrite is called, so a plain delete needs no setup.
     */
    private boolean isOverwrite;

    public ExtensionInvoker(List<SuperContainerExtension> hooks) {
        this.hooks = hooks;
    }

    /** Marks the delete hooks' calls as part of an upload that replaces the file. */
    public void setIsOverwrite(boolean isOverwrite) {
        this.isOverwrite = isOverwrite;
    }

    public OutputStream preUpload(SCResource resource, HttpServletRequest request, ServletContext context,
                                  OutputStream out, String fileName) throws AbortException, IOException {
        for (SuperContainerExtension hook : hooks) {
            // Each hook gets the stream the previous hook returned, so if hooks A then B both wrap
            // it, bytes written to the result pass through B's stream before A's.
            out = hook.preUpload(resource, request, context, out, fileName);
        }
        return out;
    }

    public void postUpload(SCResource resource, HttpServletRequest request, ServletContext context) throws IOException {
        for (SuperContainerExtension hook : hooks) {
            hook.postUpload(resource, request, context);
        }
    }

    public void preDelete(SCResource resource, HttpServletRequest request, ServletContext context,
                          HttpServletResponse response) throws AbortException {
        for (SuperContainerExtension hook : hooks) {
            // An AbortException from one hook leaves the loop at once, so later hooks never see
            // the delete.
            hook.preDelete(resource, request, context, response, isOverwrite);
        }
    }

    public void postDelete(SCResource resource, HttpServletRequest request, ServletContext context) {
        for (SuperContainerExtension hook : hooks) {
            hook.postDelete(resource, request, context, isOverwrite);
        }
    }

    public void prePage(SCResource resource, HttpServletRequest request, ServletContext context,
                        HttpServletResponse response) throws AbortException {
        for (SuperContainerExtension hook : hooks) {
            hook.prePage(resource, request, context, response);
        }
    }

    public void preDownload(SCResource resource, HttpServletRequest request, ServletContext context,
                            HttpServletResponse response) throws AbortException {
        for (SuperContainerExtension hook : hooks) {
            hook.preDownload(resource, request, context, response);
        }
    }

    public void postDownload(SCResource resource, HttpServletRequest request, ServletContext context) {
        for (SuperContainerExtension hook : hooks) {
            hook.postDownload(resource, request, context);
        }
    }

    public ImageResizerInterface createImageResizerInterface(SCResource resource, HttpServletRequest request,
                                                             ServletContext context, HttpServletResponse response,
                                                             ImageResizerInterface resizer) {
        for (SuperContainerExtension hook : hooks) {
            // The last hook's choice wins; a hook that returns the resizer it was given keeps the
            // earlier choice.
            resizer = hook.createImageResizerInterface(resource, request, context, response, resizer);
        }
        return resizer;
    }

    /** Sends the abort's error code (500 when it has none) and message to the client. */
    public void processAbortException(AbortException e, HttpServletResponse response) throws IOException {
        // A code of 0 is sent as 500; any other code, such as 403, is sent unchanged, with the
        // message as one line of the body.
        response.setStatus(e.getHttpErrorCode() != 0 ? e.getHttpErrorCode() : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.getWriter().println(e.getMessage());
    }
}
