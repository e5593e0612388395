package com.garnolor.lib.authclient.core.exceptions;

/**
 * Base of the exceptions thrown by the auth client API.
 */
public class AuthException extends Exception {

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message comes from the cause's toString().
     */
    public AuthException(Throwable cause) {
        super(cause);
    }
}
