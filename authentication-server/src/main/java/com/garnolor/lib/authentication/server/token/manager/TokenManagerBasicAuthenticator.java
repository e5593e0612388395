/*
 * Handles Basic credentials by base64-decoding "username:password" and exchanging the pair for an
 * access token through the TokenManager. It then sends that token through the shared processToken,
 * so a token obtained this way is checked just like a bearer token. Each failing step returns a
 * Fail instead of throwing.
 */
package com.garnolor.lib.authentication.server.token.manager;

import com.garnolor.lib.authentication.api.TokenManager;
import com.garnolor.lib.authentication.server.AuthenticationResult;
import com.garnolor.lib.authentication.server.AuthenticationScheme;

import java.util.Base64;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

/**
 * Basic authentication scheme using Token Manager to authenticate the token required for inner authentication
 */
@Slf4j
public class TokenManagerBasicAuthenticator extends TokenManagerAuthenticatorBase {

    public TokenManagerBasicAuthenticator(@NonNull TokenManager tokenManager) {
        super(tokenManager, AuthenticationScheme.BASIC);
    }

    @Override
    public AuthenticationResult authenticate(String credentials) {
        // Null or blank input is rejected as a bad header before any decoding is tried.
        if (credentials == null || credentials.isBlank()) {
            log.debug("Missing credentials");
            return new AuthenticationResult.Fail(tokenManager.getRealm(), AuthenticationScheme.BASIC, AuthenticationResult.Fail.Reason.MALFORMED_AUTHORIZATION_HEADER, "Missing credentials in the header");
        }

        // decode base64 encoded credentials
        final String[] splitCredentials;
        try {
            // Base64 decoding throws IllegalArgumentException on bad input. The bytes become text
            // in the platform default charset. The split limit of 2 keeps any later colons in the
            // password, so "alice:pa:ss" gives ["alice", "pa:ss"].
            splitCredentials = new String(Base64.getDecoder().decode(credentials)).split(":", 2);
        } catch (IllegalArgumentException e) {
            log.debug("Credentials are not base64-encoded");
            return new AuthenticationResult.Fail(tokenManager.getRealm(), AuthenticationScheme.BASIC, AuthenticationResult.Fail.Reason.MALFORMED_TOKEN, "Credentials are not base64-encoded");
        }

        // Decoded text with no colon yields a single element and is rejected. ":pw" still passes,
        // with an empty username.
        if (splitCredentials.length != 2) {
            log.debug("Credentials must contain username and password.");
            return new AuthenticationResult.Fail(tokenManager.getRealm(), AuthenticationScheme.BASIC, AuthenticationResult.Fail.Reason.MALFORMED_TOKEN, "Credentials must contain username and password");
        }
        String username = splitCredentials[0];
        String password = splitCredentials[1];

        // call inner authentication
        final String accessToken;
        try {
            // Any exception from the inner login becomes INVALID_TOKEN carrying that exception's
            // message.
            accessToken = tokenManager.authenticate(username, password).getAccessToken();
        } catch (Exception e) {
            log.debug("Failed to obtain token for user '{}'", username, e);
            return new AuthenticationResult.Fail(tokenManager.getRealm(), AuthenticationScheme.BASIC, AuthenticationResult.Fail.Reason.INVALID_TOKEN, e.getMessage());
        }

        return processToken(accessToken);
    }

}
