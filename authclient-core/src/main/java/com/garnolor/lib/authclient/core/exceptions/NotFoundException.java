/*
 * Checked AuthException subtype; the tests expect it for HTTP 404 answers.
 */
package com.garnolor.lib.authclient.core.exceptions;

public class NotFoundException extends AuthException {

    public NotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
