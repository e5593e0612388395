/*
 * Authentication error for a token that fails validation, with or without a cause.
 */
package com.garnolor.lib.authentication.api;

public class TokenValidationException extends AuthException {

    public TokenValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public TokenValidationException(String message) {
        super(message);
    }
}
