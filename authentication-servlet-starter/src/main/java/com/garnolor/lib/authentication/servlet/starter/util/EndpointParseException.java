/*
 * Checked exception raised when an endpoint pattern list cannot be parsed.
 */
package com.garnolor.lib.authentication.servlet.starter.util;

public class EndpointParseException extends Exception {

    public EndpointParseException(final String message) {
        super(message);
    }

}
