package com.garnolor.lib.authentication.server;

import com.garnolor.lib.authentication.commonapi.Identity;

/**
 * Implementation of extracting identity from service tickets.
 */
public interface IdentityExtractor<T> {

    /**
     * Extract identity using given service ticket.
     *
     * @param serviceTicket token to extract identity from
     * @return identity subject's identification data
     */
    Identity extractIdentity(T serviceTicket) throws IdentityExtractionFailedException;

    /**
     * Exception that is thrown when IdentityExtractor fails to extract identity from provided token.
     */
    class IdentityExtractionFailedException extends Exception {

        /**
         * This exception is checked, so callers must turn it into a result. The second constructor
         * keeps the underlying cause.
         */
        public IdentityExtractionFailedException(String msg) {
            super(msg);
        }

        public IdentityExtractionFailedException(String msg, Throwable t) {
            super(msg, t);
        }
    }
}
