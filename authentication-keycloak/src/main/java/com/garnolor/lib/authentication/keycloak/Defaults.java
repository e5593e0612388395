/*
 * Default settings for the package: the expected signing algorithm, key cache timings, and the
 * signed JWT lifetime that builders use when none is given.
 */
package com.garnolor.lib.authentication.keycloak;

import java.time.Duration;

import lombok.experimental.UtilityClass;

@UtilityClass
final class Defaults {
    static final String EXPECTED_ALGORITHM = "RS256";

    static final Duration KEY_CACHE_TTL = Duration.ofMinutes(5);
    static final Duration KEY_CACHE_MIN_TIME_BETWEEN_REQUEST = Duration.ofSeconds(10);

    static final Duration JWT_EXPIRATION = Duration.ofSeconds(15);
}
