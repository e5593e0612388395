package com.garnolor.lib.authclient.core.model;

/**
 * Tokens returned by {@link com.garnolor.lib.authclient.core.ITokenProvider#authenticate(String, String)}
 * get resolved as this interface.
 *
 */
public interface IAuthToken {

    /**
     * Get the encoded bearer access token.
     *
     * @return JWT string literal, never {@code null}
     */
    String getAccessToken();

    /**
     * Get the encoded bearer refresh token.
     *
     * @return JWT string literal, never {@code null}
     */
    String getRefreshToken();
}
