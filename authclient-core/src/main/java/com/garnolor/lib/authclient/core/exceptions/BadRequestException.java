/*
 * Checked AuthException subtype built from a message and a cause.
 */
package com.garnolor.lib.authclient.core.exceptions;

public class BadRequestException extends AuthException {

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
