package com.nortetix.supercontainer.server;

/**
 * Thrown at startup when the user chooses not to start beside an instance that already answers.
 */
public class SuperContainerRunningException extends Exception {

    public SuperContainerRunningException(String message) {
        super(message);
    }
}
