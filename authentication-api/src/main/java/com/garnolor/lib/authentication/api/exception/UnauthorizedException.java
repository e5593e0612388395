/*
 * AuthException subtype taking a message or a cause; the cause form uses the cause's toString as
 * its message.
 */
package com.garnolor.lib.authentication.api.exception;

import com.garnolor.lib.authentication.api.AuthException;

public class UnauthorizedException extends AuthException {

    public UnauthorizedException(String message) {
        super(message);
    }

    public UnauthorizedException(Throwable cause) {
        super(cause);
    }
}
