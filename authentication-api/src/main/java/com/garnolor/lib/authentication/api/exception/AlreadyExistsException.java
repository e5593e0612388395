/*
 * Message-only AuthException subtype, so callers can catch this case on its own.
 */
package com.garnolor.lib.authentication.api.exception;

import com.garnolor.lib.authentication.api.AuthException;

public class AlreadyExistsException extends AuthException {

    public AlreadyExistsException(String message) {
        super(message);
    }
}
