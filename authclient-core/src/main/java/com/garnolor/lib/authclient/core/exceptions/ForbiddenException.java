/*
 * Checked AuthException subtype; the tests expect it for HTTP 403 answers.
 */
package com.garnolor.lib.authclient.core.exceptions;

public class ForbiddenException extends AuthException {

    public ForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }
}
