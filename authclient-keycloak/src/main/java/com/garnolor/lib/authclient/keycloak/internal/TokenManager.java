/*
 * Caches one access token per instance and hands it out through the synchronized getAccessToken.
 * The first call grants a token, and later calls refresh it once fewer than 30 seconds of validity
 * remain. Grants use the configured grant type and refreshes use the stored refresh token; both
 * add client authentication from the auth provider. A refresh falls back to a new grant when no
 * refresh token was issued or the server answers 400.
 */
package com.garnolor.lib.authclient.keycloak.internal;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Form;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.keycloak.OAuth2Constants;
import org.keycloak.common.util.Time;
import org.keycloak.representations.AccessTokenResponse;

/**
 * Gets an access token from the token endpoint, keeps it and renews it before it expires.
 */
public class TokenManager {
    /**
     * Seconds of remaining validity below which the token is renewed.
     */
    private static final long DEFAULT_MIN_VALIDITY = 30L;

    private final TokenService tokenService;
    private final String realm;
    private final String grantType;
    private final String username;
    private final String password;
    private final TokenServiceAuthProvider authProvider;

    private AccessTokenResponse currentToken;
    // token expiration time in seconds since epoch
    private long expirationTime;

    public TokenManager(ResteasyClient client, String serverUrl, String realm, String grantType, String username,
                        String password, TokenServiceAuthProvider authProvider) {
        this.tokenService = client.target(serverUrl).proxy(TokenService.class);
        this.realm = realm;
        this.grantType = grantType;
        this.username = username;
        this.password = password;
        this.authProvider = authProvider;
    }

    public synchronized AccessTokenResponse getAccessToken() {
        if (currentToken == null) {
            grantToken();
        } else if (Time.currentTime() + DEFAULT_MIN_VALIDITY >= expirationTime) {
            refreshToken();
        }
        return currentToken;
    }

    private void grantToken() {
        Form form = new Form().param(OAuth2Constants.GRANT_TYPE, grantType);
        if (OAuth2Constants.PASSWORD.equals(grantType)) {
            form.param(OAuth2Constants.USERNAME, username).param(OAuth2Constants.PASSWORD, password);
        }
        authProvider.setAuthParams(form);
        // Time is read before the request, so latency shortens, rather than lengthens, the assumed
        // lifetime.
        int requestTime = Time.currentTime();
        currentToken = tokenService.grantToken(realm, form);
        expirationTime = requestTime + currentToken.getExpiresIn();
    }

    private void refreshToken() {
        // Without a refresh token the only way to renew is a full grant.
        if (currentToken.getRefreshToken() == null) {
            grantToken();
            return;
        }
        Form form = new Form().param(OAuth2Constants.GRANT_TYPE, OAuth2Constants.REFRESH_TOKEN)
            .param(OAuth2Constants.REFRESH_TOKEN, currentToken.getRefreshToken());
        authProvider.setAuthParams(form);
        try {
            int requestTime = Time.currentTime();
            currentToken = tokenService.refreshToken(realm, form);
            expirationTime = requestTime + currentToken.getExpiresIn();
        } catch (BadRequestException e) {
            grantToken();
        }
    }
}
