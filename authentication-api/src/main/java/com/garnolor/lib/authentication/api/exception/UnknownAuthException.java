/*
 * AuthException subtype that adds no state; each of its four constructors passes its message and
 * cause straight to the matching AuthException constructor.
 */
package com.garnolor.lib.authentication.api.exception;

import com.garnolor.lib.authentication.api.AuthException;

public class UnknownAuthException extends AuthException {

    public UnknownAuthException() {
    }

    public UnknownAuthException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnknownAuthException(String message) {
        super(message);
    }

    public UnknownAuthException(Throwable cause) {
        super(cause);
    }
}
