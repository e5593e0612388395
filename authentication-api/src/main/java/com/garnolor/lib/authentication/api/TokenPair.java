/*
 * Immutable Lombok value, made through its builder, pairing an access and a refresh token, each
 * with a Duration expiration.
 */
package com.garnolor.lib.authentication.api;

import java.time.Duration;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class TokenPair {

    String accessToken;
    Duration accessTokenExpiration;
    String refreshToken;
    Duration refreshTokenExpiration;
}
