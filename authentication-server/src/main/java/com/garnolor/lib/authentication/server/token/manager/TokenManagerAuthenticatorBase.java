/*
 * Turns a token string into an AuthenticationResult by first validating it with the shared
 * TokenManager and then decoding it into a user Identity. Subclasses pull the token out of their
 * own header credentials and call processToken, which never throws. Every failure becomes a Fail
 * that carries the manager's realm and the subclass's scheme.
 */
package com.garnolor.lib.authentication.server.token.manager;

import com.garnolor.lib.authentication.api.DecodedToken;
import com.garnolor.lib.authentication.api.InvalidTokenFormatException;
import com.garnolor.lib.authentication.api.TokenManager;
import com.garnolor.lib.authentication.api.TokenValidationException;
import com.garnolor.lib.authentication.commonapi.Identity;
import com.garnolor.lib.authentication.server.AuthenticationResult;
import com.garnolor.lib.authentication.server.AuthenticationScheme;
import com.garnolor.lib.authentication.server.token.TokenAuthenticator;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Common authentication code for common authentication schemes using Token Manager
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PROTECTED)
abstract class TokenManagerAuthenticatorBase implements TokenAuthenticator {
    protected final TokenManager tokenManager;
    protected final AuthenticationScheme scheme;

    @Override
    public String getRealm() {
        return tokenManager.getRealm();
    }

    @Override
    public AuthenticationScheme getScheme() {
        return scheme;
    }

    protected AuthenticationResult processToken(String token) {
        try {
            // Validation runs before decoding so that different errors get different reasons: a
            // format error gives MALFORMED_TOKEN and a validation error gives INVALID_TOKEN. The
            // catch clauses are tried in order, so the generic Exception handler only sees other
            // failures.
            tokenManager.validate(token);
        } catch (InvalidTokenFormatException e) {
            log.debug("Malformed JWT token", e);
            return new AuthenticationResult.Fail(tokenManager.getRealm(), scheme, AuthenticationResult.Fail.Reason.MALFORMED_TOKEN, "JWT validation fails: " + e.getMessage());
        } catch (TokenValidationException e) {
            log.debug("JWT is not valid", e);
            return new AuthenticationResult.Fail(tokenManager.getRealm(), scheme, AuthenticationResult.Fail.Reason.INVALID_TOKEN, "Token is not valid JWT: " + e.getMessage());
        } catch (Exception e) {
            // Any other failure is reported as INVALID_TOKEN with a fixed message, so its cause
            // text does not reach the result.
            log.debug("Unexpected token validation error");
            return new AuthenticationResult.Fail(tokenManager.getRealm(), scheme, AuthenticationResult.Fail.Reason.INVALID_TOKEN, "Unexpected token validation error");
        }
        // Decoding happens only after validation succeeds. A decode failure is reported as
        // MALFORMED_TOKEN with a null message.
        try {
            DecodedToken decodedToken = tokenManager.decode(token);
            return new AuthenticationResult.Success(mapIdentity(decodedToken));
        } catch (Exception e) {
            log.debug("Cannot decode bearer token", e);
            return new AuthenticationResult.Fail(tokenManager.getRealm(), scheme, AuthenticationResult.Fail.Reason.MALFORMED_TOKEN, null);
        }
    }

    /**
     * Copies the user id, username and roles from the decoded token and keeps the whole token as
     * the identity source.
     */
    private Identity mapIdentity(DecodedToken decodedToken) {
        return Identity.SimpleUserIdentity.builder()
                .id(decodedToken.getUserId())
                .username(decodedToken.getUsername())
                .roles(decodedToken.getRoles())
                .identitySource(decodedToken)
                .build();
    }
}
