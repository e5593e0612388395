/*
 * Unchecked exception for a failed authentication, with a message and an optional underlying
 * cause.
 */
package com.garnolor.lib.authentication.grpc.client.core;

public class AuthenticationFailedException extends RuntimeException {
    public AuthenticationFailedException(final String msg) {
        super(msg);
    }

    public AuthenticationFailedException(final String msg, final Throwable t) {
        super(msg, t);
    }
}
