/*
 * Handles Bearer credentials by rejecting an empty token and passing any other token unchanged to
 * the shared validate-then-decode step.
 */
package com.garnolor.lib.authentication.server.token.manager;

import com.garnolor.lib.authentication.api.TokenManager;
import com.garnolor.lib.authentication.server.AuthenticationResult;
import com.garnolor.lib.authentication.server.AuthenticationScheme;

import lombok.extern.slf4j.Slf4j;

/**
 * Bearer authentication scheme using Token Manager
 */
@Slf4j
public class TokenManagerBearerAuthenticator extends TokenManagerAuthenticatorBase {

    public TokenManagerBearerAuthenticator(TokenManager tokenManager) {
        super(tokenManager, AuthenticationScheme.BEARER);
    }

    @Override
    public AuthenticationResult authenticate(String token) {
        // Null or blank input gets MALFORMED_AUTHORIZATION_HEADER rather than a token error, since
        // nothing was sent to check.
        if (token == null || token.isBlank()) {
            log.debug("Missing bearer token");
            return new AuthenticationResult.Fail(tokenManager.getRealm(), AuthenticationScheme.BEARER, AuthenticationResult.Fail.Reason.MALFORMED_AUTHORIZATION_HEADER, "Missing bearer authentication token in the header");
        }
        return processToken(token);
    }

}
