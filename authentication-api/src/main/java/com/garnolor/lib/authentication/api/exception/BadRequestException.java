/*
 * Message-only AuthException subtype that callers can catch apart from the others.
 */
package com.garnolor.lib.authentication.api.exception;

import com.garnolor.lib.authentication.api.AuthException;

public class BadRequestException extends AuthException {

    public BadRequestException(String message) {
        super(message);
    }
}
