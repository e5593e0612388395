/*
 * Serves as the base for token providers: subclasses supply the request's authorization values
 * keyed by scheme, and authenticate hands the value for the authenticator's own scheme to that
 * authenticator. When no value exists for that scheme, it returns a NotAttempted result with one
 * challenge for the authenticator's realm and scheme, which a chain can collect.
 */
package com.garnolor.lib.authentication.server.token;

import com.garnolor.lib.authentication.server.AuthenticationProvider;
import com.garnolor.lib.authentication.server.AuthenticationResult;
import com.garnolor.lib.authentication.server.AuthenticationScheme;

import java.util.Map;
import java.util.Set;

/**
 * Base implementation of token based authentication provider. It reads Authorization header and delegates to {@link TokenAuthenticator}.
 *
 * @param <R> type of request to be authenticated
 */
public abstract class TokenAuthenticationProviderBase<R> implements AuthenticationProvider<R> {

    private final TokenAuthenticator tokenAuthenticator;
    private final AuthenticationResult.NotAttempted notAttemptedResult;

    protected TokenAuthenticationProviderBase(TokenAuthenticator tokenAuthenticator) {
        this.tokenAuthenticator = tokenAuthenticator;

        AuthenticationResult.Challenge challenge = new AuthenticationResult.Challenge(tokenAuthenticator.getRealm(), tokenAuthenticator.getScheme());
        // Built once in the constructor and returned as the same instance for every request that
        // has no matching header.
        this.notAttemptedResult = new AuthenticationResult.NotAttempted(Set.of(challenge));
    }

    @Override
    public AuthenticationResult authenticate(R request) {
        Map<AuthenticationScheme, String> authorizationHeaders = getAuthorizationHeaders(request);
        // The returned map must not be null, and a key that is present with a null value is still
        // passed on as a null token.
        if (authorizationHeaders.containsKey(tokenAuthenticator.getScheme())) {
            return tokenAuthenticator.authenticate(authorizationHeaders.get(tokenAuthenticator.getScheme()));
        }

        return notAttemptedResult;
    }

    protected abstract Map<AuthenticationScheme, String> getAuthorizationHeaders(R request);
}
