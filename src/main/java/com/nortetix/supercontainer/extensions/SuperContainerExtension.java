package com.nortetix.supercontainer.extensions;

import com.nortetix.supercontainer.model.ImageResizerInterface;
import com.nortetix.supercontainer.model.SCResource;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A hook that a folder's configuration names (upload-hooks, delete-hooks, download-hooks). Each
 * method does nothing by default; a pre-method may throw AbortException to stop the action.
 */
public interface SuperContainerExtension {
    /** @return the stream the uploaded bytes are written to, possibly wrapping the given one */
    default OutputStream preUpload(SCResource resource, HttpServletRequest request, ServletContext context,
                                   OutputStream out, String fileName) throws AbortException, IOException {
        return out;
    }

    default void postUpload(SCResource resource, HttpServletRequest request, ServletContext context) throws IOException {
    }

    /** @param isOverwrite true when the file is about to be replaced by an upload */
    default void preDelete(SCResource resource, HttpServletRequest request, ServletContext context,
                           HttpServletResponse response, boolean isOverwrite) throws AbortException {
    }

    default void postDelete(SCResource resource, HttpServletRequest request, ServletContext context, boolean isOverwrite) {
    }

    default void prePage(SCResource resource, HttpServletRequest request, ServletContext context,
                         HttpServletResponse response) throws AbortException {
    }

    default void preDownload(SCResource resource, HttpServletRequest request, ServletContext context,
                             HttpServletResponse response) throws AbortException {
    }

    default void postDownload(SCResource resource, HttpServletRequest request, ServletContext context) {
    }

    /** @return the resizer to scale this resource with, by default the one given */
    default ImageResizerInterface createImageResizerInterface(SCResource resource, HttpServletRequest request,
                                                              ServletContext context, HttpServletResponse response,
                                                              ImageResizerInterface resizer) {
        return resizer;
    }
}
