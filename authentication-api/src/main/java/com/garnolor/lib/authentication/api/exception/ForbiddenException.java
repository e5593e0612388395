/*
 * Message-only AuthException subtype, catchable apart from the other authentication errors.
 */
package com.garnolor.lib.authentication.api.exception;

import com.garnolor.lib.authentication.api.AuthException;

public class ForbiddenException extends AuthException {

    public ForbiddenException(String message) {
        super(message);
    }
}
