/*
 * Unchecked root of the library's authentication errors, so callers need no throws clauses for
 * them.
 */
package com.garnolor.lib.authentication.api;

public class AuthException extends RuntimeException {

    public AuthException() {
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }

    public AuthException(String message) {
        super(message);
    }

    public AuthException(Throwable cause) {
        super(cause);
    }
}
