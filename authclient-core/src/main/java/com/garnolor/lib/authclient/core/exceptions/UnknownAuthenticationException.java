/*
 * Checked AuthException subtype that wraps only a cause, with no message.
 */
package com.garnolor.lib.authclient.core.exceptions;

public class UnknownAuthenticationException extends AuthException {

    public UnknownAuthenticationException(Throwable cause) {
        super(cause);
    }
}
