package com.nortetix.aws.exception;

/**
 * Stand-in for the maker's service-client library, which cannot be had:
 * the error for a server clock too far off for the report service to accept a request.
 */
public class ServerClockMismatchException extends Exception {

    public ServerClockMismatchException(String message) {
        super(message);
    }
}
