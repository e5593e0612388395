package com.garnolor.lib.authentication.servlet.filter;

/**
 * Thrown during authentication to answer the request with the given HTTP status.
 */
public class AuthenticationStatusException extends RuntimeException {
    /**
     * The status the filter sends, e.g. 400 for a malformed Authorization header.
     */
    private final int status;

    public AuthenticationStatusException(int status, Throwable cause) {
        super(cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
