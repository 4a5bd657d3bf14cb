/*
 * Adapts a jakarta HttpServletRequest to the RequestContext that commons-fileupload parses uploads
 * from. Each of the four calls is passed straight through to the wrapped request. Nothing is
 * cached, so every call sees the request as it is at that moment.
 */
package com.nortetix.supercontainer.web;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.RequestContext;

/**
 * commons-fileupload's {@link RequestContext} over a jakarta {@link HttpServletRequest}
 * (commons-fileupload 1.2.2 only knows the javax servlet API).
 */
public class JakartaServletRequestContext implements RequestContext {
    private final HttpServletRequest request;

    public JakartaServletRequestContext(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public String getCharacterEncoding() {
        return request.getCharacterEncoding();
    }

    @Override
    public String getContentType() {
        return request.getContentType();
    }

    @Override
    public int getContentLength() {
        // Per the servlet API this is -1 when the request gives no length.
        return request.getContentLength();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The request's body stream can be consumed only once, so only the upload parser should
        // read it.
        return request.getInputStream();
    }

    @Override
    public String toString() {
        // Uses only the header values, so logging this object never touches the body.
        return "ContentLength=" + getContentLength() + ", ContentType=" + getContentType();
    }
}
