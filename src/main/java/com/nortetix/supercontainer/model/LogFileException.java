package com.nortetix.supercontainer.model;

/**
 * Thrown when the SuperContainer log file cannot be opened.
 */
public class LogFileException extends Exception {
    public LogFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
