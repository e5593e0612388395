/*
 * Checked AuthException subtype; the tests expect it for HTTP 409 conflicts.
 */
package com.garnolor.lib.authclient.core.exceptions;

public class AlreadyExistsException extends AuthException {

    public AlreadyExistsException(String message, Throwable cause) {
        super(message, cause);
    }
}
