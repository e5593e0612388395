package com.garnolor.lib.authclient.core;

import com.garnolor.lib.authclient.core.exceptions.AuthException;
import com.garnolor.lib.authclient.core.model.IAuthToken;
import com.garnolor.lib.authclient.core.model.JWK;

import java.util.List;

/**
 * Every method except getRealm can throw AuthException. getPublicKeys may return an empty list,
 * and any decoding that relies on those keys then has nothing to check against. The token from
 * getToken is never null. The impersonate and authenticate methods return tokens for other users.
 * After close the provider must not be used again.
 */
public interface ITokenProvider {

    /**
     * Get current access token of the token provider
     * @return currently used access token, never {@code null}
     */
    IAuthToken getToken() throws AuthException;

    /**
     * Authenticates as given user by impersonating him
     * @param username IDP username to authenticate as
     * @return token authenticated as the user
     */
    IAuthToken impersonate(String username) throws AuthException;

    /**
     * Authenticates the given user using his password.
     * @param username IDP username to authenticate as
     * @param password user password
     * @return new token for the user
     */
    IAuthToken authenticate(String username, String password) throws AuthException;

    /**
     * Get public keys held by this token provider. Those can be used by external system or
     * token decoders to decode given access token.
     *
     * @return list of matching public keys, never null, can be empty
     */
    List<JWK> getPublicKeys() throws AuthException;

    /**
     * Get realm of this token provider (can be useful for performing additional operations).
     *
     * @return realm of this provider
     */
    String getRealm();

    /**
     * Close this token provider. This object is no longer valid and should not be used anymore.
     * @throws AuthException any exceptions thrown during the shutdown
     */
    void close() throws AuthException;
}
