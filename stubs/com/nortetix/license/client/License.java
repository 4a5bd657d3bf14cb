package com.nortetix.license.client;

/**
 * Stand-in for the maker's license client, which cannot be had: a verified license.
 * Nothing creates one, since no key can be verified without the license server.
 */
public final class License {

    private final int variant;

    private License(int variant) {
        this.variant = variant;
    }

    /** The license variant; 0 is a demo license. */
    public int getVariant() {
        return variant;
    }
}
