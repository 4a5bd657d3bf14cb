package com.nortetix.supercontainer.extensions;

/**
 * Thrown by a hook to stop an upload, delete, page or download. A nonzero HTTP error code is sent
 * to the client with the message; zero ends the action without touching the response status.
 */
public class AbortException extends Exception {
    private final int httpErrorCode;

    public AbortException(String message, int httpErrorCode) {
        super(message);
        this.httpErrorCode = httpErrorCode;
    }

    public int getHttpErrorCode() {
        return httpErrorCode;
    }
}
