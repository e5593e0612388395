/*
 * Caches one Keycloak service token and hands out its access token. tokenLock makes concurrent
 * callers share a single grant or refresh. Expiry moments are kept in epoch seconds. When both
 * expiries are near, a new client-credentials grant is made, and when only the access token is
 * near, the refresh token is used. A refresh rejected with BadRequestException falls back to a
 * fresh grant.
 */
package com.garnolor.lib.authentication.keycloak.client;

import com.garnolor.lib.authentication.api.exception.BadRequestException;
import com.garnolor.lib.authentication.keycloak.client.model.KeycloakToken;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Gets and caches service tokens for purposes of this client.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
class ServiceTokenManager {

    private final TokenService tokenService;

    private final Object tokenLock = new Object();
    private KeycloakToken currentToken;
    private volatile long accessTokenExpirationTime;
    private volatile long refreshTokenExpirationTime;

    @Setter
    private int minTokenValidity = 30;

    public String getAccessToken() {
        return getToken().getToken();
    }

    private KeycloakToken getToken() {
        synchronized (tokenLock) {
            long currentTime = getCurrentTime();
            
            if(currentToken == null || (isTokenInvalid(currentTime, accessTokenExpirationTime) && isTokenInvalid(currentTime, refreshTokenExpirationTime))) {
                setCurrentToken(grantToken(), currentTime);
            }
            else if (isTokenInvalid(currentTime, accessTokenExpirationTime)) {
                setCurrentToken(refreshToken(currentToken.getRefreshToken()), currentTime);
            }
            
            return currentToken;
        }
    }

    private boolean isTokenInvalid(long currentTime, long expirationTime) {
        // With expiry at 1300 and the default margin of 30, the token is treated as invalid from
        // time 1270 on.
        return currentTime + minTokenValidity >= expirationTime;
    }

    private void setCurrentToken(KeycloakToken newToken, long currentTime) {
        this.currentToken = newToken;

        // Both lifetimes are counted from the time read before the request, not from when the
        // response arrived.
        accessTokenExpirationTime = currentTime + currentToken.getExpiresIn();
        refreshTokenExpirationTime = currentTime + currentToken.getRefreshExpiresIn();
    }

    private KeycloakToken grantToken() {
        return tokenService.grantServiceToken();
    }

    private KeycloakToken refreshToken(String refreshToken) {
        try {
            return tokenService.refresh(refreshToken);
        }
        catch (BadRequestException e) {
            return grantToken();
        }
    }

    private long getCurrentTime() {
        return System.currentTimeMillis()/1000;
    }
}
