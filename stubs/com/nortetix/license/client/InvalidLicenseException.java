package com.nortetix.license.client;

/**
 * Stand-in for the maker's license client, which cannot be had:
 * thrown when a license key does not check out.
 */
public class InvalidLicenseException extends Exception {

    public InvalidLicenseException(String message) {
        super(message);
    }
}
