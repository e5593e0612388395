package com.garnolor.lib.authentication.server;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.AllArgsConstructor;

/**
 * Chain of {@link AuthenticationProvider}s. Tries to authenticate a request by delegating to the authentication providers, one by one, until a successful or failed result is obtained.
 * <p>If all authentication providers are not applicable or have not attempted authentication, a not attempted result is returned containing all challenges reported by the authentication providers.
 *
 * @param <R> type of the request to be authenticated
 */
@AllArgsConstructor
public class AuthenticationChain<R> {
    private final Collection<AuthenticationProvider<R>> authenticationProviders;

    public AuthenticationResult authenticate(R request) {
        // A LinkedHashSet keeps challenges in provider order and drops duplicates reported by
        // several providers.
        Set<AuthenticationResult.Challenge> challenges = new LinkedHashSet<>();
        AuthenticationResult result = null;

        for (AuthenticationProvider<R> authenticationProvider : authenticationProviders) {
            if (authenticationProvider.isApplicable(request)) {
                AuthenticationResult attemptResult = authenticationProvider.authenticate(request);
                // A null result from a provider is skipped like a not-attempted one, but adds no
                // challenges.
                if (attemptResult instanceof AuthenticationResult.NotAttempted) {
                    challenges.addAll(((AuthenticationResult.NotAttempted) attemptResult).getChallenges());
                } else if (attemptResult != null) {
                    result = attemptResult;
                    // The first success or failure ends the chain, so later providers are never
                    // consulted.
                    break;
                }
            }
        }

        // An empty provider collection also ends here, giving a not-attempted result with no
        // challenges.
        if (result == null) {
            result = new AuthenticationResult.NotAttempted(challenges);
        }

        return result;
    }
}
