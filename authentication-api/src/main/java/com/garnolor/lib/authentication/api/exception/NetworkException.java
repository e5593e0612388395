/*
 * Cause-only AuthException subtype; its message becomes the cause's toString.
 */
package com.garnolor.lib.authentication.api.exception;

import com.garnolor.lib.authentication.api.AuthException;

public class NetworkException extends AuthException {

    public NetworkException(Throwable cause) {
        super(cause);
    }
}
