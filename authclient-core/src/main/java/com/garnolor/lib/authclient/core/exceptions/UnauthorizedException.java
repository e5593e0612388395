/*
 * Checked AuthException subtype; the tests expect it when token requests get 401.
 */
package com.garnolor.lib.authclient.core.exceptions;

public class UnauthorizedException extends AuthException {

    public UnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }
}
