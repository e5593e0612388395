package com.garnolor.lib.authentication.server;

/**
 * Authentication provider represents part of a chain of authentication providers. It determines if request to be authenticated is applicable to this provider
 * (typically request contains type of authentication, supported by this provider). It returns {@link AuthenticationResult} on authentication attempt.
 *
 * @param <R> type of request to be authenticated
 */
public interface AuthenticationProvider<R> {

    /**
     * Determines if this authentication provider can authenticate the request.
     * <p>{@link #authenticate(Object)} must not be called if this method returns false
     *
     * @param request the request to be authenticated
     * @return true if this provider can authenticate the request, false otherwise
     */
    boolean isApplicable(R request);

    /**
     * Authenticate the request.
     *
     * @param request the request to be authenticated
     * @return {@link AuthenticationResult} - the result of authentication attempt
     */
    AuthenticationResult authenticate(R request);
}
