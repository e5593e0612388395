/*
 * Declares token operations: getting a TokenPair from credentials or a refresh token, decoding a
 * token, and naming the realm.
 */
package com.garnolor.lib.authentication.api;

import lombok.NonNull;

public interface TokenManager {

    TokenPair authenticate(@NonNull String username, @NonNull String password);

    TokenPair refresh(@NonNull String refreshToken);

    /**
     * Returns nothing, so a failed check shows up as one of the declared exceptions.
     */
    void validate(@NonNull String token) throws TokenValidationException, InvalidTokenFormatException;

    DecodedToken decode(@NonNull String token);

    String getRealm();
}
