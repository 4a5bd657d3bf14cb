package com.nortetix.supercontainer.web;

/**
 * The outcome of {@link JSPModel#authenticateRequest}.
 */
public enum AuthenticationTier {
    /** Valid credentials were sent (Basic Authorization header or username/password parameters). */
    AUTHENTICATED,
    /** Refused: a 401 with a Basic challenge has already been sent. */
    NOAUTH,
    /** No login is configured, or the request carries a valid unexpired URL token for this path. */
    UNRESTRICTED
}
