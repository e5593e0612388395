/*
 * Message-only AuthException subtype that callers can catch apart from the rest.
 */
package com.garnolor.lib.authentication.api.exception;

import com.garnolor.lib.authentication.api.AuthException;

public class NotFoundException extends AuthException {

    public NotFoundException(String message) {
        super(message);
    }
}
