/*
 * Authentication error that always carries both a message and its cause.
 */
package com.garnolor.lib.authentication.api;

public class InvalidTokenFormatException extends AuthException {

    public InvalidTokenFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
